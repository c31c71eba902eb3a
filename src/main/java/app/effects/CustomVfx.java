/*
 * Plays a level effect in one of two ways: as a timeline particle effect with its own sounds, or,
 * for non-timeline and fire animations, as an animation through a PhysicsActor, with a
 * CompositeShape display added when it deals damage. Settings come from the object's attributes,
 * and their numeric defaults come from a RainConfig that is loaded once and shared by every
 * instance. activate and deactivate gate drawing and updating, set the display's layer and start
 * or stop sounds. They can be driven by cinematic events, float switches or reloadEffect. Looping
 * sound ids are kept so they can later be stopped or have their volume refreshed.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Sound;
import app.editor.Logger;
import app.menu.levelselect.GameplayScreen;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.LevelManager;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import game.cinematic.Cinematic;
import app.ui.group.BoxShape;
import app.ui.group.CompositeShape;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.gamemanager.particleEngine.ParticleEffect;
import com.esotericsoftware.spine.Bone;

public class CustomVfx extends PhysicsActor2 {
    public ParticleEffect particleEffect;
    /**
     * Defaults to true and chooses the particle-effect path over the actor path in reloadEffect;
     * fire animations force it to false.
     */
    public boolean timelineFx;
    /**
     * When set, every active update moves position to this bone's world position.
     */
    public Bone followTarget;

    /**
     * Gates draw and most of update; also decides whether reloadEffect ends with activate or
     * deactivate.
     */
    public boolean activated;
    public String animationName;
    /**
     * -1 by default; passed both to the actor's setMode and to the particle effect factory.
     */
    public int loopCount;
    public boolean spawnedByEnemy;
    public boolean soundLooping;
    public boolean alwaysUpdate;
    /**
     * Counts active frames between sound volume refreshes.
     */
    public int frameCounter3;
    public boolean removeOnComplete;

    /**
     * A new renderer is created on each timeline activation; while it is non-empty, its extents
     * take priority in updateBounds.
     */
    public BoxShape particleBody;
    /**
     * -999 means no screen effect; otherwise it holds the hash of the "screenEffect" attribute.
     */
    public int screenEffectId = -999;
    public float maxDownwardVelocity;
    // Draws the animation additively (also forced on for some effects below).
    public boolean additiveAnim;
    /**
     * Created by the first loadConfig call. reset disposes it before dropping it, whereas
     * clearSharedConfig only drops the reference.
     */
    public static RainConfig sharedConfig;
    public boolean disposing = false;
    /**
     * Maps a sound hash to its playing instance id; only looping plays are recorded.
     */
    public SafeMap<Integer, Long> soundInstances = new SafeMap<Integer, Long>();

    @Override
    public boolean canLink(PhysicsActor2 other) {
        // Sends message 600 to the other entity unless that entity is mid-dispose, and always
        // refuses the link.
        if (!other.disposing)
            other.onMessage(600, this);
        return false;
    }

    @Override
    public void routeCinematicEvent(String s, String[] params, Cinematic cs) {
        if (s.equalsIgnoreCase("activate")) {
            activate();
        } else if (s.equalsIgnoreCase("deactivate")) {
            deactivate();
        }
    }

    public static void clearSharedConfig() {
        sharedConfig = null;
    }

    public static void reset() {
        if (sharedConfig != null)
            sharedConfig.dispose();
        sharedConfig = null;
    }

    @Override
    public void setup() {
        applyProperties(objectData.attributes);
        position.set(attributes);
    }

    public CustomVfx(LevelObjectData data) {
        super(342, data);
        // Order matters: applyProperties reads sharedConfig for its defaults, reloadEffect needs
        // the animationName and timelineFx it sets, and updateBounds then uses the display it may
        // have built.
        loadConfig();
        applyProperties(data.attributes);
        reloadEffect();
        updateBounds();
        collisionEnabled = false;
    }

    /**
     * Restarts the animation and picks the display layer by who spawned the effect. For timeline
     * effects it also gives the particle effect a new BoxShape renderer and starts its sounds,
     * after stopping those of an earlier activation.
     */
    public final void activate() {
        resetAnimation();
        activated = true;
        if (display != null) {
            if (spawnedByEnemy) {
                display.setLayerName("enemyExplosion");
            } else {
                display.setLayerName("environmentalDamage");
            }
        }
        if (timelineFx && particleEffect != null) {
            particleEffect.update();
            particleBody = new BoxShape(null);
            particleEffect.renderer = particleBody;
            stopParticleSounds();
            startParticleSounds();
        }
    }

    public final void deactivate() {
        // Returns at once when already inactive, so repeated calls do not pause or clear sounds
        // again.
        if (!activated) return;
        activated = false;
        if (display != null) {
            display.setLayerName("ignoreCollisions");
        }
        if (timelineFx && particleEffect != null) {
            particleEffect.pause();
            stopParticleSounds();
        }

        if (actor != null && actor.camera != null) {
            actor.camera.clearSoundHandles();
        }
    }

    @Override
    public void onEffectFinished(ParticleEffect effect) {
        if (removeOnComplete) {
            this.setSkipUpdate(true);
        }
    }

    public void reloadEffect() {
        // The timeline path drops any actor. The particle effect is built only once the game is
        // ready; until then particleEffect stays null, and update asks to skip.
        if (timelineFx) {
            actor = null;
            if (GameManager.gameReady) {
                // For the default animation "blast/small_blast" this is
                // "Images/GameObjects/particleEffects/blast/small_blast/".
                String fxPath = "Images/GameObjects/particleEffects/" + animationName + "/";
                try {
                    particleEffect = EffectCache.createParticleEffect(fxPath, animationName, position.posX, position.posY, rotation, loopCount, getScale(), getScaleY(), null, false, this);
                } catch (RuntimeException e) {
                    try {
                        Logger.warn("CustomVFX Effect Missing: " + animationName + " From  " + name, (short) 4);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else {
            if (isFireAnimation(animationName)) {
                actor = new PhysicsActor(this, AssetCache.fireVfxAnimation);
            } else {
                actor = new PhysicsActor(this, AssetCache.vfxAnimation);
            }
        }
        // Rebuilding resets the animation and display, then reapplies the current state. When
        // inactive, deactivate returns early, so the display keeps the layer setupSound chose.
        resetAnimation();
        setupSound();
        if (activated) activate();
        else deactivate();
    }

    @Override
    public void initKeepAlive() {
        // A missing attribute counts as true; keep-alive effects are removed from the level's name
        // registry.
        boolean keep = Boolean.parseBoolean(objectData.attributes.getOrDefault("keepAlive", "true"));
        this.keepAlive = keep;
        if (keepAlive) {
            LevelManager.getInstance().removeEntityName(this);
        }
    }

    public void loadConfig() {
        if (sharedConfig == null) {
            sharedConfig = new RainConfig("Configs/GameObjects/CustomVFX.csv");
        }
    }

    public final void applyProperties(SafeMap<String, String> schema) {
        // Each numeric attribute falls back to a sharedConfig field, turned into text with "" +
        // and parsed again; HP sets both the maximum and the current hit points.
        maxHitPoints = hitPoints = Float.parseFloat(objectData.attributes.getOrDefault("HP", "" + sharedConfig.spawnX));
        damage = Float.parseFloat(objectData.attributes.getOrDefault("damage", "" + sharedConfig.spawnY));
        Float.parseFloat(objectData.attributes.getOrDefault("gravity", "" + sharedConfig.spawnDelay));
        maxDownwardVelocity = Float.parseFloat(objectData.attributes.getOrDefault("maxDownwardVelocity", "" + sharedConfig.spawnInterval));
        Float.parseFloat(objectData.attributes.getOrDefault("damageMultiplier", "" + sharedConfig.spawnSpeed));
        speed = Float.parseFloat(objectData.attributes.getOrDefault("speed", "" + sharedConfig.spawnScale));
        additiveAnim = Boolean.parseBoolean(objectData.attributes.getOrDefault("isAdditiveAnim", "false"));
        timelineFx = Boolean.parseBoolean(objectData.attributes.getOrDefault("isTimelineFX", "true"));
        loopCount = Integer.parseInt(objectData.attributes.getOrDefault("loopCount", "-1"));
        // Unlike the other flags, this one is on only for the exact text "true", so "TRUE" leaves
        // the effect inactive.
        activated = schema.getOrDefault("activate", "true").equals("true");
        animationName = schema.getOrDefault("animationName", "blast/small_blast");
        // Fire animations always use the actor path and additive drawing, whatever the attributes
        // say.
        if (isFireAnimation(animationName)) {
            timelineFx = false;
            additiveAnim = true;
        }
        spawnedByEnemy = Boolean.parseBoolean(schema.getOrDefault("isSpawnedByEnemy", "false"));
        Boolean.parseBoolean(schema.getOrDefault("dontRotateWithParentBone", "false"));
        Boolean.parseBoolean(schema.getOrDefault("ignoreParentBoneScale", "false"));
        this.setSoundLooping(Boolean.parseBoolean(schema.getOrDefault("soundLooping", "false")));
        this.alwaysUpdate = Boolean.parseBoolean(schema.getOrDefault("alwaysUpdate", "false"));
        if (schema.containsKey("screenEffect")) {
            screenEffectId = PlatformService.hashString(schema.get("screenEffect"));
        }
        removeOnComplete = Boolean.parseBoolean(objectData.attributes.getOrDefault("shouldRemoveOnComplete", "true"));
    }

    public final void resetAnimation() {
        if (this.actor != null) {
            // The animation is chosen by the hash of its name, with loopCount passed as the last
            // argument.
            this.actor.setMode(PlatformService.hashString(animationName), true, loopCount);
            actor.flush();
        }
    }

    public final void setupSound() {
        // A display exists only for non-timeline effects with nonzero damage, and the two branches
        // differ only in layer name. On this path reloadEffect has already created the actor whose
        // camera is used.
        if (damage != 0.0f && !timelineFx) {
            if (spawnedByEnemy) {
                display = new CompositeShape(actor.camera.animState);
                display.setLayerName("enemyExplosion");
                actor.flush();
                display.update();
            } else {
                display = new CompositeShape(actor.camera.animState);
                display.setLayerName("environmentalDamage");
                actor.flush();
                display.update();
            }
        } else {
            display = null;
        }
    }

    @Override
    public void refreshTextures() {
        super.refreshTextures();
    }

    @Override
    public void releaseTextures() {
        super.releaseTextures();
    }

    public void setSoundLooping(boolean loopingSound) {
        soundLooping = loopingSound;
    }

    @Override
    public void onSignal(int i) {

    }

    @Override
    public void onChildrenChanged() {

    }

    @Override
    public void onUnhandledFloatSwitch(SwitchActor switchActor, ToggleSetting toggle, String prop, float value) {
        // A value of 1 asks to skip updates, and any other value clears the skip.
        if (prop.equalsIgnoreCase("remove")) {
            this.setSkipUpdate(value == 1.0f);
        } else if (prop.equalsIgnoreCase("activate")) {
            // 1 activates and shows the screen effect if one is configured, 0 deactivates, and
            // other values are ignored.
            if (value == 1.0f) {
                activate();
                if (screenEffectId != -999) {
                    GameplayScreen.instanceGetter().hud.showScreenEffect(screenEffectId, 1);
                }
            } else if (value == 0.0f) {
                deactivate();
            }
        }
    }

    @Override
    public void onUnhandledStringSwitch(SwitchActor switchActor, ToggleSetting toggle, String prop, String value) {
        if (prop.equals("animToSet")) {
            // The value has the form "name*loops": "fire/fire*3" gives animation fire/fire with 3
            // loops, and a value without '*' gives -1 loops. Only the animation is reset;
            // timelineFx and the actor type stay as they were.
            String[] parts = value.split("\\*");
            String name = parts[0];
            int loop = parts.length == 1 ? -1 : Integer.parseInt(parts[1]);
            animationName = name;
            loopCount = loop;
            this.resetAnimation();
        }
    }

    @Override
    public void onExit() {
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offset) {
        name.contains(".046");
        if (!activated) return;

        if (actor != null) {
            // Layers are drawn in this order: animation, display, particle renderer, track, then
            // the particle effect.
            AnimationPlayer.renderInternal(batch, actor.camera.animState, offset, additiveAnim);
        }

        if (display != null) {
            display.draw(batch, offset);
        }

        if (particleBody != null) {
            particleBody.draw(batch, offset);
        }

        if (track != null) {
            track.draw(batch, offset);
        }

        if (timelineFx && particleEffect != null) {
            particleEffect.draw(batch, offset);
        }
    }

    public final boolean isFireAnimation(String name) {
        // Exactly these four names count as fire animations.
        return name.equals("fire/bigFire") || name.equals("fire/bigFire_smoke") || name.equals("fire/fire") || name.equals("fire/fire_blue");
    }

    @Override
    public void updateBounds() {
        // Overly wide or tall particle extents are replaced by an 800-unit window centred on the
        // position; for example minX 0, maxX 1000 and posX 300 give x = -100 and y = 700.
        if (particleBody != null && !particleBody.isEmpty()) {
            this.x = particleBody.getMinX();
            this.y = particleBody.getMaxX();
            this.z = particleBody.getMinY();
            this.bottomY = particleBody.getMaxY();
            if (y - x > 800.0f) {
                x = position.posX - 400.0f;
                y = position.posX + 400.0f;
            }
            if (bottomY - z > 800.0f) {
                z = position.posY - 400.0f;
                bottomY = position.posY + 400.0f;
            }
            return;
        }
        if (display != null) {
            this.x = display.getMinX();
            this.y = display.getMaxX();
            this.z = display.getMinY();
            this.bottomY = display.getMaxY();
        } else {
            // With neither renderer nor display, the bounds default to a 200 by 200 square around
            // the position.
            this.x = position.posX - 100.0f;
            this.y = position.posX + 100.0f;
            this.z = position.posY - 100.0f;
            this.bottomY = position.posY + 100.0f;
        }
    }

    @Override
    public void update() {
        name.contains(".046");
        // A timeline effect with no game ready or no particle effect asks to skip, but the rest of
        // this frame still runs.
        if (timelineFx && !GameManager.gameReady || timelineFx && particleEffect == null) {
            setSkipUpdate(true);
        }
        if (!activated) return;
        if (particleEffect != null) {
            particleEffect.setPosition(position.posX, position.posY);
        }
        if (followTarget != null) {
            position.posX = followTarget.getWorldX();
            position.posY = followTarget.getWorldY();
        }
        updateHook();
        if (actor != null) actor.flush();
        if (display != null) {
            display.update();
        }
        if (timelineFx && particleEffect != null) {
            particleEffect.dispose();
            // The counter is incremented before the test, so volumes refresh on every 31st active
            // frame and the counter then starts again from 0.
            if (++frameCounter3 > 30) {
                updateSoundVolume();
                frameCounter3 = 0;
            }
        }
    }

    public final void updateHook() {
    }

    @Override
    public boolean intersects(Bounds bounds) {
        // alwaysUpdate bypasses the bounds test only while the effect is activated.
        if (alwaysUpdate && activated) return true;
        return super.intersects(bounds);
    }

    @Override
    public boolean isActiveNear(Bounds bounds) {
        if (alwaysUpdate && activated) return true;
        return super.isActiveNear(bounds);
    }

    @Override
    public void onMessage(int message, GameEntity sender) {
        super.onMessage(message, sender);
    }

    @Override
    public void setSkipUpdate(boolean skip) {
        super.setSkipUpdate(skip);
    }

    @Override
    public void dispose() {
        // disposing is true only during this call, so a nested dispose returns early and canLink
        // calls from other entities skip messaging this one.
        if (disposing) return;
        disposing = true;
        super.dispose();
        if (particleEffect != null)
            particleEffect.start();
        particleEffect = null;
        if (actor != null) actor.onLoad();
        actor = null;
        if (particleBody != null) particleBody.dispose();
        particleBody = null;
        soundInstances = null;
        followTarget = null;
        disposing = false;
    }

    public final void startParticleSounds() {
        if (particleEffect.indexTable != null) {
            // Picks one random group from indexTable and plays each of its sounds at speedScale.
            // An id of -1 means the sound did not play, and only looping plays are recorded.
            Integer[] group = particleEffect.indexTable[PlatformService.randomInt(particleEffect.indexTable.length)];
            for (int i = 0; i < group.length; i++) {
                Integer soundName = group[i];
                long soundId = SoundManager.playSound(soundName, speedScale, soundLooping);
                if (soundId != -1 && soundLooping) {
                    soundInstances.put(soundName, soundId);
                }
            }
        }
    }

    public final void stopParticleSounds() {
        // Every entry is stopped and removed, so the map ends up empty.
        PeekIterator<Integer> iterator = soundInstances.keyIterator();
        while (iterator.moveNext()) {
            Integer name = iterator.getCurrent();
            stopSound(name, soundInstances.get(name));
            iterator.removeCurrent();
        }
    }

    public final void updateSoundVolume() {
        PeekIterator<Integer> iterator = soundInstances.keyIterator();
        while (iterator.moveNext()) {
            Integer name = iterator.getCurrent();
            Long soundId = soundInstances.get(name);
            Sound sound = SoundManager.getSound(name);
            // A speedScale of zero or below stops and forgets each sound. Otherwise the volume
            // follows speedScale, and entries whose Sound is no longer cached are kept unchanged.
            if (speedScale <= 0) {
                stopSound(name, soundId);
                iterator.removeCurrent();
            } else if (sound != null) {
                sound.setVolume(soundId, speedScale);
            }
        }
    }

    public final void stopSound(Integer name, Long soundId) {
        // Stops just this one instance through the shared cache.
        SoundManager.updateSoundInstance(name, soundId);
    }

}
