/*
 * Declares pause, scale, position, alpha and readiness accessors for an effect.
 */
package app.effects;

public interface EffectControl {
    void setPaused(boolean b);
    float getScale();
    float getLeft();
    float getTop();
    float getAlpha();
    void setScale(float v);
    boolean isReady();
}
