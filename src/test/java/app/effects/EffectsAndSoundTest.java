// Tests the effects and sound jobs on the desktop start, in level 2's race: the bike's exhaust, dust and boost trails from the VFX pools and the three particle effect kinds, the level's fire-trail switch with its fire screen, the level's own effects (CustomVfx from the map, the smoke decoration), sound effects and music with their settings, and the finish's confetti.
package app.effects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.data.BufferedList;
import app.data.PlatformService;
import app.entity.bone.EmitterSprite;
import app.game.GameEntity;
import app.game.SwitchActor;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;
import app.scene.LevelResultScene;

import com.badlogic.gdx.Input;
import com.taltavik.gamemanager.particleEngine.ParticleEffect;

import game.particles.ImageParticleEffect;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import testsupport.HeadlessGame;
import testsupport.RecordingAudio;

// The tests ride one race in order: start, the fire-trail switch, the booster's nitro, then the settings and the finish
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectsAndSoundTest {
    /**
     * One headless game serves all the tests in this class, so each test starts where the previous
     * one left the bike.
     */
    static HeadlessGame game;
    /**
     * Records the sounds and music the game starts and plays. It is installed before the game
     * starts.
     */
    static final RecordingAudio audio = new RecordingAudio();
    /** What the race has shown so far: "effect:kind" for the particle effects, "Pool:animation" for the pooled VFX, "hud:animation". */
    static final Set<String> seen = ConcurrentHashMap.newKeySet();

    @BeforeClass
    public static void race() throws Exception {
        // Must be set before start, so the game picks up the recorder instead of a real audio
        // device.
        HeadlessGame.audio = audio;
        game = HeadlessGame.start();
        game.run(() -> {
            // The level is selected first and the event is dispatched after it, both on the game's
            // thread.
            LevelManager.selectLevel(2);
            GameManager.dispatchEvent(500);
        });
        // The wait allows 60 seconds for loading. It ends only once the player exists and no
        // activeScreen is shown over the race.
        waitUntil("level 2's race is loaded", () -> app.game.GameManager.currentScreen instanceof GameplayScreen
                && GameplayScreen.player != null && GameplayScreen.activeScreen == null, 60000);
    }

    @AfterClass
    public static void exit() {
        if (game != null)
            game.exit();
        // Cleared so that later test classes start their games without this recorder.
        HeadlessGame.audio = null;
    }

    /**
     * A timeout fails with the collected names, which shows which effects did appear.
     */
    static void waitUntil(String what, BooleanSupplier condition, long millis) throws Exception {
        if (!game.waitFor(condition, millis))
            throw new AssertionError(what + "; seen " + seen);
    }

    /**
     * Trailing digits are removed so numbered variants count as one name. For example,
     * "bike/run_smoke12" becomes "bike/run_smoke". An unknown hash is returned as its decimal
     * text.
     */
    static String name(int hash) {
        String name = PlatformService.getNameForHash(hash);
        return name == null ? "" + hash : name.replaceAll("[0-9]+$", "");
    }

    /** Notes what is on show now, on the game's thread. */
    static void look() throws InterruptedException {
        // Runs on the game's thread, so the entity list isn't changing while it is walked.
        game.run(() -> {
            BufferedList<GameEntity> entities = app.game.LevelManager.getInstance().entities;
            for (int i = 0; i < entities.size(); i++) {
                GameEntity e = entities.get(i);
                // Entities that skip updating are not counted as shown.
                if (e.isSkipUpdate())
                    continue;
                if (e instanceof ParticleEffectObject && e.actor != null) {
                    ParticleEffect effect = ((ParticleObject) e.actor.shader).effect;
                    seen.add(((ParticleEffectObject) e).effectName + ":" + (effect == null ? "none" : effect.getClass().getSimpleName()));
                } else if (e instanceof FireVfx || e instanceof ParticleVfx || e instanceof AdditiveVfx) {
                    // For the pooled VFX, the actor's vertexCount is passed to name() as the hash
                    // of the animation.
                    seen.add(e.getClass().getSimpleName() + ":" + name(e.actor.vertexCount));
                }
            }
            // The HUD's animation is noted on every look. The fire screen tests its "enter" and
            // "loop" entries.
            seen.add("hud:" + name(GameplayScreen.instanceGetter().hud.actor.vertexCount));
        });
    }

    /** Lets the race run, looking at it every frame or two, until the condition holds. */
    static void rideUntil(String what, BooleanSupplier condition, long millis) throws Exception {
        // The deadline is fixed before the loop, so time spent in look() counts against the limit.
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before looking, so a condition that already holds returns at
        // once, with no look taken.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError(what + "; the bike is at " + GameplayScreen.player.position.posX + ", seen " + seen);
            look();
            // The race runs on between looks. Short effects stay in `seen` once they have been
            // noted, even after they end.
            Thread.sleep(25);
        }
    }

    static void assertSeen(String... shown) {
        for (String s : shown)
            assertTrue(s + " is shown; seen " + seen, seen.contains(s));
    }

    @Test
    public void aTheRideLeavesExhaustSmokeAndWheelDust() throws Exception {
        // A is pressed here and stays held until the nitro test releases it.
        game.run(() -> game.game.keyDown(Input.Keys.A));
        rideUntil("the bike rides on", () -> GameplayScreen.player.position.posX > 700, 10000);
        // exhaust: a frame effect spawning skeletal puffs from the particle pool
        assertSeen("bike/run_smoke:FrameParticleEffect", "ParticleVfx:bike/run_smoke");
        // rear wheel dust (fast or slow) from the same pool, front wheel dust from a sprite sheet
        assertTrue(seen.toString(), seen.contains("ParticleVfx:levelVFX/wheel_dust") || seen.contains("ParticleVfx:bike/dustTrail_slow"));
        // the exhaust is one emitter that rides with the bike (the puffs stay behind), not one left at every spot
        final int[] exhausts = new int[2];
        // Slot 0 counts every live run_smoke emitter. Slot 1 counts only those within 200 units of
        // the bike's x.
        game.run(() -> {
            BufferedList<GameEntity> entities = app.game.LevelManager.getInstance().entities;
            for (int i = 0; i < entities.size(); i++) {
                GameEntity e = entities.get(i);
                if (e instanceof ParticleEffectObject && !e.isSkipUpdate() && ((ParticleEffectObject) e).effectName.startsWith("bike/run_smoke")) {
                    exhausts[0]++;
                    if (Math.abs(e.position.posX - GameplayScreen.player.position.posX) < 200)
                        exhausts[1]++;
                }
            }
        });
        // Both counts go into one string, so a failure shows them together.
        assertEquals("exhausts, at the bike", "1, 1", exhausts[0] + ", " + exhausts[1]);
    }

    @Test
    public void bTheLevelsFireTrailSwitchShowsTheFireScreenAndAFireTrail() throws Exception {
        // switch.fireTrail at x 800 sets the player's particleFX to levelVFX/fireTrail
        rideUntil("the fire trail is shown", () -> seen.contains("FireVfx:levelVFX/fireTrail") && seen.contains("hud:loop"), 10000);
        assertSeen("levelVFX/fireTrail:FrameParticleEffect", "hud:enter");
        // at speed the front wheel throws dust from a sprite sheet
        assertSeen("bike/dustTrail_front:ImageParticleEffect");
    }

    @Test
    public void cNitroLightsTheExhaustAndLeavesAFireTrail() throws Exception {
        // a perfect start or the booster at x 1200 fills the nitro
        rideUntil("the bike has nitro", () -> GameplayScreen.player.hasNitro(), 10000);
        // SPACE fires the nitro. It is released in the finally block below.
        game.run(() -> game.game.keyDown(Input.Keys.SPACE));
        // The finally block always runs, so even a failed wait leaves the bike slowing with S held
        // rather than riding on to the explosion.
        try {
            rideUntil("nitro shows its flame and fire trail", () -> seen.contains("bike/nos_run:SkeletonParticleEffect")
                    && seen.contains("FireVfx:bike/fireTrail"), 3000);
        } finally {
            // slows down well before the explosion at x 3450
            game.run(() -> {
                game.game.keyUp(Input.Keys.SPACE);
                game.game.keyUp(Input.Keys.A);
                game.game.keyDown(Input.Keys.S);
            });
        }
        assertSeen("bike/fireTrail:FrameParticleEffect");
        // The nitro's looping sound must be among the sounds started.
        assertTrue(audio.started.contains("audio/Bike/nitroLooped.ogg"));
        rideUntil("the flame ends with a spark", () -> seen.contains("bike/release_spark:ImageParticleEffect"), 3000);
    }

    @Test
    public void dSoundEffectsPlayOnlyWithTheSoundSettingOn() throws Exception {
        // The engine idle sound's name is found through the hash held in the player's
        // collisionGroup.
        String idle = PlatformService.getNameForHash(GameplayScreen.player.collisionGroup);
        rideUntil("the engine idles", () -> audio.playing.containsValue(idle), 3000);
        // the settings panel's sound button
        game.run(() -> GameSettings.setSfxEnabled(false));
        assertTrue("every sound stops: " + audio.playing, audio.playing.isEmpty());
        // Cleared so that only sounds started after this point are counted.
        audio.started.clear();
        // A is tapped for about 300 ms, which would otherwise start sounds. It is then released
        // and the test waits 300 ms more.
        game.run(() -> game.game.keyDown(Input.Keys.A));
        Thread.sleep(300);
        game.run(() -> game.game.keyUp(Input.Keys.A));
        Thread.sleep(300);
        assertTrue("nothing plays: " + audio.started, audio.started.isEmpty());
        game.run(() -> GameSettings.setSfxEnabled(true));
        // Switching sound back on must bring the idle back within 3 seconds.
        rideUntil("the engine is heard again", () -> audio.playing.containsValue(idle), 3000);
    }

    @Test
    public void eMusicPlaysOnlyWithTheMusicSettingOn() throws Exception {
        // Exactly one music track is playing, and it is a gameplay track.
        assertEquals(1, audio.musicPlaying().size());
        assertTrue(audio.musicPlaying().get(0).startsWith("audio/Music/gameplay"));
        // the settings panel's music button
        game.run(() -> GameSettings.setMusicEnabled(false));
        assertTrue(audio.musicPlaying().isEmpty());
        // a race started now (its music) stays silent
        game.run(GameplayScreen::playGameplayMusic);
        assertTrue(audio.musicPlaying().toString(), audio.musicPlaying().isEmpty());
        // Switching music back on resumes exactly one gameplay track.
        game.run(() -> GameSettings.setMusicEnabled(true));
        assertEquals(1, audio.musicPlaying().size());
        assertTrue(audio.musicPlaying().get(0).startsWith("audio/Music/gameplay"));
    }

    @Test
    public void fTheLevelsEffectsComeFromTheirFoldersAndTheCinematicTurnsOneOnAndOff() throws Exception {
        final CustomVfx[] vfx = new CustomVfx[2];
        final ParticleEffect[] smoke = new ParticleEffect[1];
        // All three scene entities are looked up by name on the game's thread.
        game.run(() -> {
            vfx[0] = (CustomVfx) app.game.LevelManager.sceneEntities.get("customVfx.blast");
            vfx[1] = (CustomVfx) app.game.LevelManager.sceneEntities.get("customVfx.cine");
            smoke[0] = ((ParticleObject) ((EmitterSprite) app.game.LevelManager.sceneEntities.get("smoke.1")).actor.shader).effect;
        });
        // sprite-sheet effects from Images/GameObjects/particleEffects/<animationName>/ and the level's gameData/smoke/
        assertTrue(vfx[0].particleEffect instanceof ImageParticleEffect);
        assertTrue(vfx[1].particleEffect instanceof ImageParticleEffect);
        assertTrue(smoke[0] instanceof ImageParticleEffect);
        assertFalse(vfx[1].activated);
        // the bike reaches switch.cinematic: the plane cinematic turns customVfx.cine on at frame 60, off at 170
        game.run(() -> ((SwitchActor) app.game.LevelManager.sceneEntities.get("switch.cinematic")).collisionEnter());
        waitUntil("the cinematic turns the effect on", () -> vfx[1].activated, 5000);
        // While the effect is on, its renderer must be the CustomVfx's own particleBody, and that
        // body must not be null.
        assertTrue(vfx[1].particleEffect.renderer == vfx[1].particleBody && vfx[1].particleBody != null);
        waitUntil("the cinematic turns the effect off", () -> !vfx[1].activated, 8000);
    }

    @Test
    public void gTheFinishThrowsConfettiThatStopsByItself() throws Exception {
        // The screen is read outside the game thread. It is used inside the task below.
        final GameplayScreen race = (GameplayScreen) app.game.GameManager.currentScreen;
        // Cleared so that only audio started at the finish would be counted.
        audio.started.clear();
        // the bike touches the finish line, which ranks the racers, and its timer ends the level (the
        // line is far ahead, where the level does not update it)
        game.run(() -> {
            // canLink is passed the player, followed by finishLevel, in a single game-thread task.
            race.overlay.canLink(GameplayScreen.player);
            race.finishLevel();
        });
        // A timeout message includes the player's sortKey and activeScreen, to show how far the
        // finish got.
        waitUntil("the rank's confetti starts (rank " + GameplayScreen.player.sortKey + ", " + GameplayScreen.activeScreen + ")", () -> EffectPool.instance != null && EffectPool.instance.active, 15000);
        // one pass of the confetti frames, then its animations switch the pool off
        waitUntil("the confetti stops", () -> !EffectPool.instance.active, 5000);
        // Once the confetti stops, the result scene must be the activeScreen.
        assertTrue(GameplayScreen.activeScreen instanceof LevelResultScene);
    }
}
