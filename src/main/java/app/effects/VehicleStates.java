/*
 * Holds integer keys for animation states and sound ids, each produced when its class is first
 * initialized: state names pass through PlatformService.hashString and audio paths through
 * SoundManager.soundIdForPath. VehicleStates and each nested class initialize separately, on first
 * access to one of their own fields, so which strings reach these calls first depends on which
 * class the rest of the game touches first. isSpecialState is a plain range check.
 */
package app.effects;

import app.data.PlatformService;

/**
 * Every constant here comes from PlatformService.hashString at class initialization, so none is a
 * compile-time constant. Reading one triggers initialization of this class.
 */
public class VehicleStates {
    public static final int stateOff = PlatformService.hashString("off");
    public static final int stateOn = PlatformService.hashString("on");
    public static final int stateStuckerIn = PlatformService.hashString("StuckerIn");
    public static final int stateStuckerOut = PlatformService.hashString("StuckerOut");

    // The remaining state names are hashed without keeping the result.
    static {
        // Each name is passed to hashString in this exact order. Moving, adding or removing a line
        // changes the sequence of calls PlatformService.hashString receives.
        PlatformService.hashString("springNormal");
        PlatformService.hashString("spring");
        PlatformService.hashString("evilnormal");
        PlatformService.hashString("evilAttck");
        PlatformService.hashString("scare");
        PlatformService.hashString("scareBlast");
        PlatformService.hashString("in");
        PlatformService.hashString("out");
        PlatformService.hashString("a");
        PlatformService.hashString("a_landing");
        PlatformService.hashString("land");
        PlatformService.hashString("stand");
        PlatformService.hashString("l2R");
        PlatformService.hashString("parachute_idle");
        PlatformService.hashString("idle");
        PlatformService.hashString("parachute_landing");
        PlatformService.hashString("landing");
    }

    /**
     * True only for 3000 through 3011, twelve values; 2999 and 3012 both return false.
     */
    public static boolean isSpecialState(int i) {
        switch (i) {
            case 3000:
            case 3001:
            case 3002:
            case 3003:
            case 3004:
            case 3005:
            case 3006:
            case 3007:
            case 3008:
            case 3009:
            case 3010:
            case 3011:
                return true;
            default:
                return false;
        }
    }

    /**
     * Initializes on its own, without running the outer static block; "idle" is hashed here even
     * if VehicleStates has already hashed it.
     */
    public static class ResultsScreenStates {
        public static final int idleKey = PlatformService.hashString("idle");
        public static final int nextKey = PlatformService.hashString("nextPressed");
        public static final int replayKey = PlatformService.hashString("ReplayPressed");
        public static final int enterKey = PlatformService.hashString("enter");
    }

    public static class PauseMenuStates {
        /**
         * These finals are assigned only in the static block below, in the order written there.
         */
        public static final int pauseEnter;
        public static final int pauseExit;
        public static final int mainIdle;
        public static final int resume;
        public static final int restart;
        public static final int quit;
        public static final int settingsPressed;

        static {
            // Kept and discarded names are interleaved, so the order of these lines fixes the
            // order of calls to hashString.
            PlatformService.hashString("settingsOff");
            PlatformService.hashString("settingsOn");
            PlatformService.hashString("settingsOnIdle");
            PlatformService.hashString("settingsOffIdle");
            pauseEnter = PlatformService.hashString("pauseEnter");
            pauseExit = PlatformService.hashString("pauseExit");
            PlatformService.hashString("pauseOnExit");
            mainIdle = PlatformService.hashString("mainIdle");
            resume = PlatformService.hashString("resume");
            restart = PlatformService.hashString("restart");
            quit = PlatformService.hashString("quit");
            settingsPressed = PlatformService.hashString("settingsPressed");
            PlatformService.hashString("soundOn");
            PlatformService.hashString("soundOff");
            PlatformService.hashString("musicOn");
            PlatformService.hashString("musicOff");
            PlatformService.hashString("vibrationOn");
            PlatformService.hashString("vibrationOff");
            PlatformService.hashString("controlsPressed");
            PlatformService.hashString("feedBackPressed");
            PlatformService.hashString("ShopPressed");
        }
    }

    public static class SoundIds {

        // Registered without keeping the id.
        static {
            SoundManager.soundIdForPath("audio/Bike/rpm0.ogg");
            SoundManager.soundIdForPath("audio/Bike/rpmIdle2.ogg");
        }

        /**
         * Each field keeps the id returned for its path, and the calls run in the order the fields
         * are declared.
         */
        public static final int landSmall = SoundManager.soundIdForPath("audio/Bike/landSmall.ogg");
        public static final int landBig = SoundManager.soundIdForPath("audio/Bike/landBig.ogg");
        public static final int nitroLoop = SoundManager.soundIdForPath("audio/Bike/nitroLooped.ogg");
        public static final int smallBrake = SoundManager.soundIdForPath("audio/Bike/smallBrake.ogg");
        public static final int bigBrake = SoundManager.soundIdForPath("audio/Bike/bigBrake.ogg");
        public static final int tireScreech = SoundManager.soundIdForPath("audio/Bike/tireScreech.ogg");
        public static final int boostPickUp = SoundManager.soundIdForPath("audio/LevelSound/boostPickUp.ogg");
        public static final int slowMoLoop = SoundManager.soundIdForPath("audio/LevelSound/slowMoLooped.ogg");
        public static final int yeah = SoundManager.soundIdForPath("audio/Bike/yeah.ogg");
        public static final int yes = SoundManager.soundIdForPath("audio/Bike/yes.ogg");
        public static final int great = SoundManager.soundIdForPath("audio/Bike/great.ogg");
        public static final int bodyHit1 = SoundManager.soundIdForPath("audio/Bike/bodyhit_normal1.ogg");
        public static final int bodyHit2 = SoundManager.soundIdForPath("audio/Bike/bodyhit_normal2.ogg");
        public static final int bodyHit3 = SoundManager.soundIdForPath("audio/Bike/bodyhit_normal3.ogg");
        public static final int boneBreak1 = SoundManager.soundIdForPath("audio/Bike/bonebreak1.ogg");
        public static final int boneBreak2 = SoundManager.soundIdForPath("audio/Bike/bonebreak2.ogg");
        public static final int boneBreak3 = SoundManager.soundIdForPath("audio/Bike/bonebreak3.ogg");
        public static final int guyPain = SoundManager.soundIdForPath("audio/Bike/GuyPain_high2.ogg");

        /**
         * These interface and level sounds share the class with the bike sounds, so reading any
         * one of them registers every path in SoundIds.
         */
        public static final int clapSound = SoundManager.soundIdForPath("audio/gui/clapSound.ogg");
        public static final int loseSound = SoundManager.soundIdForPath("audio/gui/loseSound.ogg");
        public static final int buttonForward = SoundManager.soundIdForPath("audio/gui/buttonForward.ogg");
        public static final int soloRaceStart = SoundManager.soundIdForPath("audio/gui/soloRaceStart.ogg");
        public static final int star = SoundManager.soundIdForPath("audio/gui/star.ogg");
        public static final int threeStars = SoundManager.soundIdForPath("audio/gui/3stars.ogg");
        public static final int coin = SoundManager.soundIdForPath("audio/LevelSound/coin.ogg");
        public static final int fuel = SoundManager.soundIdForPath("audio/LevelSound/fuel.ogg");

    }
}
