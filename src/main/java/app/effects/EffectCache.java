/*
 * Holds per-effect tuning tables keyed by effect names such as "levelVFX/checkpoint", a cache of
 * sprite sheets keyed by "<folder>/frames", and builds particle effects from them. The tables are
 * static but only the constructor fills them, so getInstance must run before createParticleEffect
 * or its lookups find null maps. loadFrames also needs frameSets and storage, which only preload
 * or reset create. preload normalizes a folder path and loads its sheet once, recording the
 * outcome in storage so later calls skip the file check. reset and releaseAll tear this state down
 * to different depths.
 */
package app.effects;

import com.taltavik.gamemanager.particleEngine.ParticleEffect;

import app.data.ConfigLoader;
import app.data.PeekIterator;
import app.data.SafeMap;
import app.data.SpriteFrame;
import app.entity.bone.SkeletonAnimation;
import game.particles.FrameParticleEffect;
import game.particles.ImageParticleEffect;
import game.particles.ParticleEffectListener;
import game.particles.SkeletonParticleEffect;
import com.esotericsoftware.spine.Bone;

import java.io.IOException;

public class EffectCache {
    /**
     * Created lazily by getInstance; reset and releaseAll set it back to null, so the next
     * getInstance rebuilds every tuning table.
     */
    public static EffectCache instance;
    /**
     * Start value per effect key, passed as the second ImageParticleEffect constructor argument;
     * keys absent here get 0.
     */
    public static SafeMap<String, Integer> startAnimation;
    /**
     * Run count per effect key; absent keys get 1 in createParticleEffect, and every entry here
     * replaces that with -1.
     */
    public static SafeMap<String, Integer> animationRuns;
    /**
     * Size multiplier per effect key, passed to all three effect kinds; absent keys get 1.
     */
    public static SafeMap<String, Float> resizeValue;
    /**
     * Horizontal offset read only for image effects; absent keys get 0.
     */
    public static SafeMap<String, Float> vX;
    /**
     * Vertical offset read only for image effects; absent keys get 0, and skeleton and frame
     * effects never read it.
     */
    public static SafeMap<String, Float> vY;
    /**
     * Frame-effect argument fetched with no default, so each key in imageStrings needs an entry
     * here as well; all eleven present keys have one.
     */
    public static SafeMap<String, Integer> frameData;
    /**
     * Image names for frame effects; a key being present here is what makes createParticleEffect
     * fall through to a FrameParticleEffect.
     */
    public static SafeMap<String, String[]> imageStrings;
    /**
     * Delay passed to setDelayTimer and fetched with no default; only five of the frame keys have
     * one.
     */
    public static SafeMap<String, Float> frameRate;
    /**
     * Alpha for frame effects; absent keys get 0.5.
     */
    public static SafeMap<String, Float> frameAlpha;
    /**
     * Whether a sheet exists, keyed by "<folder>/frames": TRUE after a load, FALSE when no
     * ".sprites" file was found, and absent when unchecked or when loading threw.
     */
    public static SafeMap<String, Boolean> storage;
    public static SafeMap<String, Integer[][]> gridCache;
    /**
     * Loaded sprite sheets, keyed the same way as storage; releaseAll disposes every entry before
     * dropping the map.
     */
    public static SafeMap<String, SpriteFrame[]> frameSets;
    /**
     * Skeleton animation per effect key, read from AssetCache when initTables runs; reset empties
     * it until getInstance builds a new instance.
     */
    public static SafeMap<String, SkeletonAnimation> emitters;
    /**
     * Keyed by the normalized folder path with a slash at each end; preload skips any path already
     * present.
     */
    public static SafeMap<String, ParticleEffect> activeEffects = new SafeMap<String, ParticleEffect>();
    /**
     * Entries take the short form that isExcluded compares against; with the array empty,
     * isExcluded returns false for every path.
     */
    public static final String[] excludedPaths = {
    };

    /**
     * Set and cleared within cleanup, which returns at once while it is true.
     */
    public boolean running = false;

    public EffectCache() {
        initTables();
    }

    public static EffectCache getInstance() {
        if (instance == null) {
            instance = new EffectCache();
        }
        return instance;
    }

    /**
     * Compares a path below the 35-character "Images/GameObjects/particleEffects/" prefix, with
     * or without a slash at either end; a level's own effect folder is never excluded. Example:
     * "/Images/GameObjects/particleEffects/levelVFX/fire_screen/" is compared as
     * "levelVFX/fire_screen", so entries in excludedPaths must be written in that form.
     */
    public static boolean isExcluded(String path) {
        // Only one leading and one trailing slash are removed, so a path starting "//Images" fails
        // the prefix test and is not excluded.
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        if (path.endsWith("/")) {
            path = path.substring(0, path.length() - 1);
        }
        // drop the "Images/GameObjects/particleEffects/" prefix
        if (!path.startsWith("Images/GameObjects/particleEffects/")) return false;
        path = path.substring(35);
        // Exact, case-sensitive match on the whole remaining path, so an entry "levelVFX" does not
        // exclude "levelVFX/fire_screen".
        for (int i = 0; i < excludedPaths.length; i++) {
            if (excludedPaths[i].equals(path)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Called from the constructor and rebuilds every tuning table from scratch, discarding entries
     * added at runtime; frameSets, storage and activeEffects are left alone.
     */
    public final void initTables() {
        startAnimation = new SafeMap<String, Integer>();
        startAnimation.put("levelVFX/checkpoint", 0);
        startAnimation.put("levelVFX/checkpoint_day", 0);
        {
            startAnimation.put("levelVFX/boostPickup", 800);
        }

        animationRuns = new SafeMap<String, Integer>();
        animationRuns.put("levelVFX/ringFire_L", -1);
        animationRuns.put("levelVFX/ringFire_R", -1);
        animationRuns.put("levelVFX/WaterSpary", -1);
        animationRuns.put("fire/smoke_spark", -1);
        animationRuns.put("fire/smoke_spark1", -1);
        animationRuns.put("fire/smoke_left", -1);
        animationRuns.put("fire/smoke_up", -1);
        animationRuns.put("fire/steam_big", -1);
        {
            animationRuns.put("levelVFX/denceSmoke", -1);
            animationRuns.put("bike/nos_run", -1);
            animationRuns.put("bike/nos_idle", -1);
            animationRuns.put("levelVFX/wind", -1);
        }

        resizeValue = new SafeMap<String, Float>();
        resizeValue.put("levelVFX/fireworks_air", 2f);
        resizeValue.put("levelVFX/fireworks_air1", 2f);
        resizeValue.put("levelVFX/fireworks_air_day", 2f);
        resizeValue.put("levelVFX/fireworks_air1_day", 2f);
        resizeValue.put("levelVFX/fireworks_air2_day", 2f);
        resizeValue.put("levelVFX/level_clear1", 2.5f);
        resizeValue.put("levelVFX/level_clear2", 2.5f);
        resizeValue.put("levelVFX/level_clear1_day", 2.5f);
        resizeValue.put("levelVFX/level_clear2_day", 2.5f);
        resizeValue.put("levelVFX/level_clear3_day", 2.5f);
        resizeValue.put("blast/giant_pitBlast_fire", 6f);
        resizeValue.put("blast/giant_pitBlast_smoke", 6f);
        resizeValue.put("fire/pyro", 3f);
        resizeValue.put("fire/pyro_blue", 3f);
        resizeValue.put("fire/pyro_smoke", 3f);
        resizeValue.put("fire/smoke_spark", 3f);
        resizeValue.put("fire/smoke_spark1", 3f);
        resizeValue.put("fire/smoke_left", 3f);
        resizeValue.put("fire/smoke_up", 3f);
        resizeValue.put("fire/steam_big", 2f);
        resizeValue.put("levelVFX/denceSmoke", 4f);
        resizeValue.put("levelVFX/checkpoint", 1.4f);
        resizeValue.put("levelVFX/checkpoint_day", 1.4f);
        resizeValue.put("blast/small_blast", 3f);
        resizeValue.put("blast/smoke_blast", 2f);
        resizeValue.put("blast/smokeBlast_up", 3f);
        resizeValue.put("blast/smokeBlast_air", 2f);
        resizeValue.put("blast/smokeBlast_down", 3f);
        resizeValue.put("blast/smokeBlast_side", 2f);
        resizeValue.put("blast/finishLine_blast", 3f);
        resizeValue.put("levelVFX/WaterSpary", 7f);
        resizeValue.put("blast/fireyBlast", 3f);
        resizeValue.put("blast/fire_blast", 3f);
        resizeValue.put("blast/big_smokeBlast", 5f);
        resizeValue.put("blast/giant_smokeBlast", 4f);
        resizeValue.put("blast/big_blast", 3f);
        resizeValue.put("blast/ringBlast", 4f);
        resizeValue.put("blast/crash_impact", 5f);
        resizeValue.put("blast/crash_impact11", 5f);
        resizeValue.put("blast/landDust_big", 7f);
        resizeValue.put("blast/landDust_small", 7f);
        {
            resizeValue.put("levelVFX/stuntFont", 2.2f);
            resizeValue.put("levelVFX/boostPickup", 4f);
            resizeValue.put("bike/run_smoke", 0.2f);
            resizeValue.put("bike/idle_smoke", 0.2f);
            resizeValue.put("bike/run_fireSmoke", 0.2f);
            resizeValue.put("bike/land_bigDust", 0.4f);
            resizeValue.put("bike/land_bigDust_night", 0.4f);
            resizeValue.put("bike/land_mediumDust", 0.3f);
            resizeValue.put("bike/land_mediumDust_night", 0.3f);
            resizeValue.put("bike/land_smallDust", 0.2f);
            resizeValue.put("bike/land_smallDust_night", 0.2f);
        }

        vX = new SafeMap<String, Float>();
        vX.put("blast/giant_pitBlast_fire", -200f);
        vY = new SafeMap<String, Float>();
        vY.put("levelVFX/level_clear1", -200f);
        vY.put("levelVFX/level_clear2", -200f);
        vY.put("levelVFX/level_clear1_day", -100f);
        vY.put("levelVFX/level_clear2_day", -200f);
        vY.put("levelVFX/level_clear3_day", -100f);
        vY.put("levelVFX/stuntFont", -100f);
        vY.put("levelVFX/denceSmoke", -300f);
        vY.put("levelVFX/checkpoint", -400f);
        vY.put("levelVFX/checkpoint_day", -400f);
        vY.put("blast/smokeBlast_down", 300f);
        vY.put("levelVFX/WaterSpary", -500f);
        vY.put("blast/big_smokeBlast", -400f);
        vY.put("fire/smoke_spark", -300f);
        vY.put("fire/smoke_spark1", -300f);
        vY.put("fire/smoke_left", -300f);
        vY.put("fire/steam_big", -300f);
        vY.put("fire/denceSmoke", -300f);
        vY.put("fire/denceSmoke", -300f);
        frameData = new SafeMap<String, Integer>();
        frameData.put("bike/fireTrail", 1);
        frameData.put("levelVFX/fireTrail", 1);
        {
            frameData.put("bike/run_smoke", 2);
            frameData.put("bike/idle_smoke", 2);
            frameData.put("bike/run_fireSmoke", 2);
            frameData.put("levelVFX/smokeTrail", 2);
            frameData.put("levelVFX/waterTrail", 2);
            frameData.put("bike/dustTrail_slow", 2);
            frameData.put("levelVFX/wheel_dust", 2);
            frameData.put("levelVFX/jet_blue", 1);
            frameData.put("levelVFX/jet_red", 1);
        }

        imageStrings = new SafeMap<String, String[]>();
        imageStrings.put("bike/fireTrail", new String[]{"bike/fireTrail1", "bike/fireTrail2", "bike/fireTrail3", "bike/fireTrail4", "bike/fireTrail5"});
        imageStrings.put("levelVFX/fireTrail", new String[]{"levelVFX/fireTrail1", "levelVFX/fireTrail2", "levelVFX/fireTrail3", "levelVFX/fireTrail4", "levelVFX/fireTrail5"});
        imageStrings.put("bike/run_smoke", new String[]{"bike/run_smoke1", "bike/run_smoke2", "bike/run_smoke3", "bike/run_smoke4", "bike/run_smoke5"});
        // These two keys share run_smoke's image names, and their alpha, frame value and size
        // match run_smoke's too.
        imageStrings.put("bike/idle_smoke", new String[]{"bike/run_smoke1", "bike/run_smoke2", "bike/run_smoke3", "bike/run_smoke4", "bike/run_smoke5"});
        imageStrings.put("bike/run_fireSmoke", new String[]{"bike/run_smoke1", "bike/run_smoke2", "bike/run_smoke3", "bike/run_smoke4", "bike/run_smoke5"});
        imageStrings.put("levelVFX/smokeTrail", new String[]{"levelVFX/smokeTrail1", "levelVFX/smokeTrail2", "levelVFX/smokeTrail3", "levelVFX/smokeTrail4", "levelVFX/smokeTrail5"});
        imageStrings.put("levelVFX/waterTrail", new String[]{"levelVFX/waterTrail1", "levelVFX/waterTrail2", "levelVFX/waterTrail3", "levelVFX/waterTrail4", "levelVFX/waterTrail5"});
        imageStrings.put("bike/dustTrail_slow", new String[]{"bike/dustTrail_slow1", "bike/dustTrail_slow2", "bike/dustTrail_slow3", "bike/dustTrail_slow4", "bike/dustTrail_slow5"});
        imageStrings.put("levelVFX/wheel_dust", new String[]{"levelVFX/wheel_dust1", "levelVFX/wheel_dust2", "levelVFX/wheel_dust3", "levelVFX/wheel_dust4", "levelVFX/wheel_dust5"});
        imageStrings.put("levelVFX/jet_red", new String[]{"levelVFX/jet_red1", "levelVFX/jet_red2", "levelVFX/jet_red3", "levelVFX/jet_red4", "levelVFX/jet_red5"});
        imageStrings.put("levelVFX/jet_blue", new String[]{"levelVFX/jet_blue1", "levelVFX/jet_blue2", "levelVFX/jet_blue3", "levelVFX/jet_blue4", "levelVFX/jet_blue5"});
        frameRate = new SafeMap<String, Float>();
        frameRate.put("levelVFX/waterTrail", 2f);
        frameRate.put("levelVFX/smokeTrail", 2f);
        frameRate.put("levelVFX/fireTrail", 2f);
        frameRate.put("levelVFX/jet_red", 4f);
        frameRate.put("levelVFX/jet_blue", 4f);
        frameAlpha = new SafeMap<String, Float>();
        frameAlpha.put("bike/fireTrail", 0.1f);
        frameAlpha.put("bike/run_smoke", 0.1f);
        frameAlpha.put("bike/idle_smoke", 0.1f);
        frameAlpha.put("bike/run_fireSmoke", 0.1f);
        frameAlpha.put("levelVFX/jet_red", 0.1f);
        frameAlpha.put("levelVFX/jet_blue", 0.3f);
        // The AssetCache animations are captured now; one that is still null maps its keys to
        // null, and createParticleEffect then moves on to the frame check.
        emitters = new SafeMap<String, SkeletonAnimation>();
        emitters.put("levelVFX/ringFire_L", AssetCache.fireVfxAnimation);
        emitters.put("levelVFX/ringFire_R", AssetCache.fireVfxAnimation);
        emitters.put("levelVFX/fireSpray_orange", AssetCache.fireVfxAnimation);
        emitters.put("levelVFX/fireSpray_blue", AssetCache.fireVfxAnimation);
        emitters.put("bike/nos_run", AssetCache.additiveVfxAnimation);
        emitters.put("bike/nos_idle", AssetCache.additiveVfxAnimation);
        emitters.put("levelVFX/gas_green", AssetCache.vfxAnimation);
        emitters.put("levelVFX/gas_red", AssetCache.vfxAnimation);
        emitters.put("levelVFX/gas_red", AssetCache.vfxAnimation);
        emitters.put("levelVFX/boostPickup", AssetCache.vfxAnimation);
        emitters.put("bike/land_bigDust", AssetCache.vfxAnimation);
        emitters.put("bike/land_bigDust_night", AssetCache.vfxAnimation);
        emitters.put("bike/land_mediumDust", AssetCache.vfxAnimation);
        emitters.put("bike/land_mediumDust_night", AssetCache.vfxAnimation);
        emitters.put("bike/land_smallDust", AssetCache.vfxAnimation);
        emitters.put("bike/land_smallDust_night", AssetCache.vfxAnimation);
        emitters.put("levelVFX/wind", AssetCache.vfxAnimation);
    }

    /**
     * Does nothing until GameManager.gameReady is set. Example:
     * "Images\GameObjects\particleEffects\levelVFX\fire_screen" becomes
     * "/Images/GameObjects/particleEffects/levelVFX/fire_screen/", and the sheet is looked for
     * under "Images/GameObjects/particleEffects/levelVFX/fire_screen/frames".
     */
    public void preload(String filePath) {
        if (!GameManager.gameReady) {
            return;
        }
        // Backslashes become slashes and one slash is ensured at each end, so both separator
        // styles give the same activeEffects key and sheet path.
        String normalized = filePath.replace("\\", "/");
        if (!normalized.endsWith("/")) {
            normalized = normalized + "/";
        }
        if (!normalized.startsWith("/")) {
            normalized = "/" + normalized;
        }
        // isExcluded strips the slashes added above before comparing.
        if (EffectCache.isExcluded(normalized)) {
            return;
        }
        if (activeEffects.containsKey(normalized)) {
            return;
        }
        try {
            // Both outer slashes are dropped before "/frames" is appended, giving the same key
            // that loadFrames builds from a path without a leading slash.
            String spritePath = normalized.substring(1, normalized.length() - 1) + "/frames";
            if (storage == null) {
                storage = new SafeMap<String, Boolean>();
            }
            if (frameSets == null) {
                frameSets = new SafeMap<String, SpriteFrame[]>();
            }
            // The ".sprites" check runs once per sheet path: a stored FALSE stops later checks,
            // and an exception from loadSprites leaves the key unset so the next call retries.
            if (storage.get(spritePath) == null) {
                if (ConfigLoader.exists(spritePath + ".sprites")) {
                    SpriteFrame[] temp = SpriteFrame.loadSprites(spritePath);
                    frameSets.put(spritePath, temp);
                    storage.put(spritePath, Boolean.TRUE);
                } else {
                    storage.put(spritePath, Boolean.FALSE);
                }
            }
            if (storage.get(spritePath) == Boolean.TRUE) {
                return;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Returns the cached sheet for a folder, loading it on first use. Example:
     * "Images/GameObjects/particleEffects/levelVFX/fire_screen/" gives the key
     * "Images/GameObjects/particleEffects/levelVFX/fire_screen/frames", the same one preload
     * stores. A leading "/" is kept, so "/Images/..." would be a separate key. frameSets and
     * storage must already exist.
     */
    public static SpriteFrame[] loadFrames(String filePath) {
        String effectKey = filePath.endsWith("/") ? filePath.substring(0, filePath.length() - 1) : filePath;
        effectKey += "/frames";
        SpriteFrame[] sprites = frameSets.get(effectKey);
        if (sprites != null) {
            return sprites;
        }
        // Only unchecked keys reach the file system; a stored FALSE goes straight to returning
        // null.
        if (storage.get(effectKey) == null) {
            if (ConfigLoader.exists(effectKey + ".sprites")) {
                try {
                    SpriteFrame[] temp = SpriteFrame.loadSprites(effectKey);
                    frameSets.put(effectKey, temp);
                    storage.put(effectKey, Boolean.TRUE);
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            } else {
                storage.put(effectKey, Boolean.FALSE);
            }
        }
        return frameSets.get(effectKey);
    }

    public static String[] getFrameNames(String keyID) {
        return imageStrings.get(keyID);
    }

    public static SkeletonAnimation getEmitter(String keyID) {
        return emitters.get(keyID);
    }

    /**
     * Picks the effect kind by what exists: a sprite sheet under filePath comes first, then a
     * skeleton emitter for keyID, then named frames for keyID. An excluded path, or none of these,
     * returns null. Example: "levelVFX/jet_red" with no sheet and no emitter yields a
     * FrameParticleEffect with alpha 0.1, frame value 1, the five jet_red names, size 1 and delay
     * 4.
     */
    public static ParticleEffect createParticleEffect(String filePath, String keyID, float x, float y, float facing, int layer, float size, float speed, Bone emitter, boolean oneShot, ParticleEffectListener owner) {
        if (EffectCache.isExcluded(filePath)) {
            return null;
        }
        SpriteFrame[] sprites = loadFrames(filePath);
        if (sprites != null) {
            // The sheet is found through filePath while all tuning comes from keyID; the two are
            // looked up independently.
            ImageParticleEffect effect = new ImageParticleEffect(filePath, startAnimation.getOrDefault(keyID, 0), sprites, animationRuns.getOrDefault(keyID, 1), resizeValue.getOrDefault(keyID, 1f));
            // Only this branch applies the vX and vY offsets.
            effect.offsetX = vX.getOrDefault(keyID, 0f);
            effect.offsetY = vY.getOrDefault(keyID, 0f);
            effect.setPosition(x, y);
            effect.scaleX = facing;
            effect.scaleY = size;
            effect.looping = oneShot;
            effect.emitter = emitter;
            effect.addListener(owner);
            return effect;
        }
        if (getEmitter(keyID) != null) {
            // Example: "bike/nos_run" maps to AssetCache.additiveVfxAnimation with run count -1
            // and size 1, since it has no resizeValue entry.
            SkeletonAnimation animation = getEmitter(keyID);
            SkeletonParticleEffect effect = new SkeletonParticleEffect(filePath, animation, keyID, animationRuns.getOrDefault(keyID, 1), resizeValue.getOrDefault(keyID, 1f));
            effect.setPosition(x, y);
            effect.scaleX = facing;
            effect.scaleY = size;
            effect.looping = oneShot;
            effect.emitter = emitter;
            effect.addListener(owner);
            return effect;
        }
        if (getFrameNames(keyID) != null) {
            // The run count is fixed at -1 here instead of being read from animationRuns, and
            // frameData and frameRate are read without defaults.
            FrameParticleEffect temp = new FrameParticleEffect(filePath, frameAlpha.getOrDefault(keyID, 0.5f), frameData.get(keyID), EffectCache.getFrameNames(keyID), -1, resizeValue.getOrDefault(keyID, 1f));
            temp.setDelayTimer(frameRate.get(keyID));
            temp.setPosition(x, y);
            temp.scaleX = facing;
            temp.scaleY = size;
            temp.looping = oneShot;
            temp.emitter = emitter;
            temp.addListener(owner);
            return temp;
        }
        return null;
    }

    public void cleanup() {
        if (running == true) {
            return;
        }
        running = true;
        running = false;
    }

    /**
     * Drops the instance and empties the sheet, emitter, existence and active-effect caches
     * without disposing loaded sheets. The tuning tables stay, and the next getInstance rebuilds
     * them and refills emitters.
     */
    public static void reset() {
        instance = null;
        activeEffects = new SafeMap<String, ParticleEffect>();
        gridCache = null;
        frameSets = new SafeMap<String, SpriteFrame[]>();
        emitters = new SafeMap<String, SkeletonAnimation>();
        storage = new SafeMap<String, Boolean>();
    }

    /**
     * Frees the resources held by loaded sheets and emitters, then nulls every static table.
     * Afterwards static lookups need getInstance to rebuild the tuning tables, and frameSets and
     * storage stay null until preload or reset creates them.
     */
    public static void releaseAll() {
        if (instance != null) {
            instance.cleanup();
        }
        instance = null;
        gridCache = null;
        if (frameSets != null) {
            for (Object key : frameSets.keysArray()) {
                SpriteFrame.disposeFrames(frameSets.get((String) key));
            }
        }
        frameSets = null;
        if (emitters != null) {
            PeekIterator<String> it = emitters.keyIterator();
            while (it.moveNext()) {
                // Null entries come from AssetCache animations that were still null when
                // initTables ran.
                if (emitters.get(it.getCurrent()) != null) {
                    emitters.get(it.getCurrent()).releaseResources();
                }
            }
            emitters.clear();
        }
        emitters = null;
        frameData = null;
        frameRate = null;
        frameAlpha = null;
        imageStrings = null;
        storage = null;
        startAnimation = null;
        animationRuns = null;
        resizeValue = null;
        vX = null;
        vY = null;
    }
}
