package app.effects;

import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Sound;
import app.game.ActorBase;
import app.game.GameEntity;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.gamemanager.particleEngine.ParticleEffect;

/**
 * Wrapper/handler for particle effect sprites used in the game.
 * Manages loading/creation of a particle effect, sound linking, and lifecycle control.
 */
public class ParticleObject extends ActorBase {
    public ParticleEffect effect;
    public boolean loop;
    public int refs;
    public SafeMap<Integer, Long> expiryTimes;//sound index -> play id of the looping sounds started by this effect

    public ParticleObject(String particleEffectName, String particleEffectPath, GameEntity parent) {
        this.parent = parent;
        float scale = this.parent.getScale();
        float scaleY = this.parent.getScaleY();
        float rotation = this.parent.rotation;
        shader = this;
        // Before the game is ready no effect is created, so effect stays null and every method
        // below checks for that.
        if (GameManager.gameReady) {
            EffectCache.getInstance().preload(particleEffectName);
            Vector3 worldPos = this.parent.position;
            // The effect takes the parent's position, scale and scaleY as they are at construction
            // time.
            effect = EffectCache.createParticleEffect(particleEffectName, particleEffectPath, worldPos.posX, worldPos.posY, 0, -1, scale, scaleY, null, false, parent);
        }
        expiryTimes = new SafeMap<>();
    }

    @Override
    public void onLoad() {

    }

    @Override
    public void flush() {
        if (effect != null) {
            effect.dispose();
            //every 30 calls the looping sounds follow the parent's volume
            if (++refs > 30) {
                // refs is pre-incremented, so the sync runs on the 31st call, when refs reaches
                // 31, and the count then restarts from 0.
                tickTimers();
                refs = 0;
            }
        }
    }

    @Override
    public int getCount() {
        return 300;
    }

    @Override
    public int getIndex() {
        return 300;
    }

    public void render(PolygonSpriteBatch batch, Vector3 offset) {
        if (effect != null) {
            effect.draw(batch, offset);
        }
    }

    @Override
    public void setMode(int handler, boolean v, int noCare) {
    }

    public void setScale(float factor) {
        if (effect != null) effect.setTimeScale(factor);
    }

    public void setPosition(float x, float y) {
        if (effect != null) effect.setPosition(x, y);
    }

    public void setRotation(float rotation) {
        if (effect != null) effect.setScaleX(rotation);
    }

    public void setOpacity(float opacity) {
        if (effect != null) effect.setScaleY(opacity);
    }

    public void setLoop(boolean shouldLoop) {
        loop = shouldLoop;
    }

    /**
     * Updates the effect and plays the sounds of a random entry of its index table.
     */
    public void start() {
        if (effect != null) {
            effect.update();
            spawnRandomPart();
        }
    }

    /**
     * Plays the sounds of a random entry of the effect's index table;
     * when looping, their play ids are kept in expiryTimes
     */
    public final void spawnRandomPart() {
        Integer[][] table = effect.indexTable;
        if (table == null) return;
        Integer[] random = table[PlatformService.randomInt(table.length)];
        for (int i = 0; i < random.length; i++) {
            Integer z = random[i];
            long b = SoundManager.playSound(z, parent.speedScale, loop);
            // -1 means the sound did not start. Only looping sounds are tracked, with one play id
            // per sound index, so a repeated index keeps only its latest id.
            if (b != -1L && loop) {
                expiryTimes.put(z, b);
            }
        }
    }

    public void stop() {
        if (effect != null) {
            effect.pause();
            expireTimers();
        }
    }

    /**
     * Hands every tracked looping sound to expireTimer and clears the map
     */
    public final void expireTimers() {
        PeekIterator<Integer> ticker = expiryTimes.keyIterator();
        while (ticker.moveNext()) {
            Integer key = ticker.getCurrent();
            Long value = expiryTimes.get(key);
            expireTimer(key, value);
            // Removing through the iterator while walking leaves the map empty once stop returns.
            ticker.removeCurrent();
        }
    }

    public final void expireTimer(Integer emitMeta, Long boolValTime) {
        SoundManager.updateSoundInstance(emitMeta, boolValTime);
    }

    /**
     * Sets the tracked looping sounds to the parent's volume,
     * or expires them when that volume is zero or less
     */
    public final void tickTimers() {
        PeekIterator<Integer> ticker = expiryTimes.keyIterator();
        while (ticker.moveNext()) {
            Integer playIndex = ticker.getCurrent();
            Long playId = expiryTimes.get(playIndex);
            Sound formatPeer = SoundManager.getSound(playIndex);
            float targetVolume = parent.speedScale;
            // A parent volume of zero or less expires the sound and drops it from tracking.
            if (targetVolume <= 0) {
                expireTimer(playIndex, playId);
                ticker.removeCurrent();
            } else {
                // A missing Sound skips the volume change, but its id stays tracked.
                if (formatPeer != null) formatPeer.setVolume(playId, targetVolume);
            }
        }
    }
}
