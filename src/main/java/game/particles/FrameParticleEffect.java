/*
 * A particle effect that plays a flip-book by spawning one pooled visual per frame, cycling
 * through frameIds. update starts the frame timer, and the delay timer if one was set, and spawns
 * the first frame at once. Each later dispose call follows the emitter when looping and spawns the
 * next frame on each frame-timer tick. When the delay timer ticks, it stops both timers and
 * notifies listeners through pause. frameType picks which pool spawns the frame.
 */
package game.particles;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.data.EventListener;
import app.data.ItemList;
import app.data.PlatformService;
import app.data.SafeMap;
import app.effects.AdditiveVfx;
import app.effects.FireVfx;
import app.effects.ParticleVfx;
import app.game.FrameTimer;
import app.game.Vector3;

import com.taltavik.gamemanager.particleEngine.ParticleEffect;

public class FrameParticleEffect extends ParticleEffect implements EventListener{

    public float baseScale = 1.0f;

    public String[] frameIds;
    public FrameTimer frameTimer;
    public FrameTimer delayTimer;
    public int frameIndex;
    public int frameType; // 1 - FireVfx, 2 - ParticleVfx, 3 - AdditiveVfx
    public ItemList<ParticleEffectListener> listeners;

    /**
     * scaleX starts at 0 and scaleY at 1; only scaleY is multiplied by baseScale when frames are
     * spawned.
     */
    public FrameParticleEffect(String particleID, float delay, int frameType, String[] frameIds, int looping, float baseScale) {
        super(particleID, 500);

        new SafeMap<>();
        effectData =  new Vector3();
        this.frameIds = frameIds;
        frameTimer = new FrameTimer(delay);
        this.frameType = frameType;

        frameIndex = 0;
        scaleX = 0;
        scaleY = 1;
        this.baseScale = baseScale;
    }

    @Override
    public void setPosition(float x, float y) {
        effectData.setXY(x, y);
    }

    @Override
    public void setScaleX(float x){
        scaleX = x;
    }

    @Override
    public void setScaleY(float x){
        scaleY = x;
    }

    @Override
    public void onStatus(int actionID) {
        notifyListeners();
    }

    @Override
    public void update() {
        // Without setDelayTimer the effect has no end of its own and keeps cycling until pause is
        // called.
        if(delayTimer != null){
            delayTimer.start();
        }
        frameTimer.start();
        drawCurrentFrame();
    }

    @Override
    public void start(){}

    @Override
    public void pause() {
        frameTimer.stop();
        notifyListeners();
    }

    @Override
    public void dispose() {
        // A looping effect tracks the emitter's world position each step.
        if(looping){
            setPosition(emitter.getWorldX(), emitter.getWorldY());
        }
        if(frameTimer.tick()){
            drawCurrentFrame();
        }
        if(delayTimer != null && delayTimer.tick()){
            frameTimer.stop();
            delayTimer.stop();
            pause();
        }
    }

    @Override
    public void load(String particleID, int zoom){
    }

    public void addListener(ParticleEffectListener listener){
        if(listeners == null){
            listeners = new ItemList<>();
        }
        listeners.add(listener);
    }

    /**
     * A null delay keeps the current delay timer, if any.
     */
    public void setDelayTimer(Float delay){
        if(delay != null){
            delayTimer = new FrameTimer(delay);
        }
    }

    @Override
    public void setTimeScale(float scale){
    }

    @Override
    public void onEvent(int a, float b, String c) {

    }

    public void notifyListeners(){
        if(listeners == null){
            return;
        }
        int count = listeners.size();
        // Listeners are called in the order they were added.
        for(int i = 0; i < count; i ++){
            listeners.get(i).onEffectFinished(this);
        }
    }
    /**
     * Spawns the current frame, keyed by the hash of its id, at the effect position, then advances
     * the index with wraparound, so three ids play 0, 1, 2, 0. A frameType outside 1 to 3 spawns
     * nothing but still advances.
     */
    public final void drawCurrentFrame(){
        if(frameType == 1){
            FireVfx.obtainFull(PlatformService.hashString(frameIds[frameIndex]), effectData.posX, effectData.posY, false, 1,scaleX, baseScale * scaleY,false,255,255,255,255, 1, null, null);
        }
        else if(frameType == 2){
            ParticleVfx.obtainStatic(PlatformService.hashString(frameIds[frameIndex]), effectData.posX, effectData.posY, false,1, scaleX, baseScale * scaleY, false, 255,255,255, 255, null);
        }
        else if(frameType == 3){
            AdditiveVfx.spawnWithOptions(PlatformService.hashString(frameIds[frameIndex]), effectData.posX, effectData.posY, false,1, scaleX, baseScale * scaleY, false, 255,255,255, 255,1, null, false, null, null);
        }
        frameIndex++;
        if(frameIndex >= frameIds.length){
            frameIndex = 0;
        }
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offsetPos){
    }
}
