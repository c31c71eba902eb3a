/*
 * Callback that particle effects invoke when they notify listeners of finishing.
 */
package game.particles;

import com.taltavik.gamemanager.particleEngine.ParticleEffect;

public interface ParticleEffectListener {
    void onEffectFinished(ParticleEffect particleEffect);
}
