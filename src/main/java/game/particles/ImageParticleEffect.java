/*
 * A particle effect that plays an array of sprite frames through a FrameAnimation and draws the
 * current frame itself. The animation is driven by an inner PhysicsActor2 whose onSignal marks the
 * effect finished and notifies listeners. update restarts playback with the looping count, and
 * dispose follows the emitter when looping and flushes the animation. draw renders the current
 * frame until finished is set.
 */
package game.particles;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.data.ItemList;
import app.data.SafeMap;
import app.data.SpriteFrame;
import app.data.Texture;
import app.game.FrameAnimation;
import app.game.PhysicsActor2;
import app.game.Vector3;

import com.taltavik.gamemanager.particleEngine.ParticleEffect;

public class ImageParticleEffect extends ParticleEffect{

    /**
     * Added to the drawn position after offsetPos is subtracted.
     */
    public Float offsetX = 0f;
    public Float offsetY = 0f;

    public float baseScale = 1.0f;

    public FrameAnimation animation;
    public boolean finished;
    public ItemList<ParticleEffectListener> listeners;

    public ImageParticleEffect(String particleID, int time, SpriteFrame[] frames, int looping, float baseScale) {
        super(particleID, 500);

        new SafeMap<>();
        effectData =  new Vector3();
        animation = new FrameAnimation(createAnimation());
        if(time == 0){
            // A time of 0 is derived from the frame count at 25 per frame, e.g. 12 frames give
            // 1500 * 12 / 60 = 300.
            time = (int)(1500.0f * (float)frames.length/60.0f);
        }
        animation.setPointsAt(frames, time);
        // particleCount keeps the looping value and is passed to setMode on each update.
        particleCount = looping;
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
    public void update() {
        // Clearing finished lets drawFrame draw again after a previous run signalled its end.
        finished = false;
        animation.setMode(0, true, particleCount);
    }

    @Override
    public void start(){}

    @Override
    public void pause() {
        notifyListeners();
    }

    @Override
    public void dispose() {
        if(looping){
            setPosition(emitter.getWorldX(), emitter.getWorldY());
        }
        animation.flush();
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

    @Override
    public void setTimeScale(float scale){
    }

    public final PhysicsActor2 createAnimation(){

        // The inner actor exists only to receive the animation's signal; its other hooks do
        // nothing.
        PhysicsActor2 obj = new PhysicsActor2(12){
            @Override
            public void onSignal(int actionID) {
                finished = true;
                notifyListeners();
            }

            @Override
            public boolean canLink(PhysicsActor2 obj){
                return false;
            }

            @Override
            public void setup() {

            }

            @Override
            public void update() {
            }

            @Override
            public void draw(PolygonSpriteBatch batch, Vector3 offsetPos){

            }

            @Override
            public void onExit() {

            }
        };
        return obj;
    }

    public void notifyListeners(){
        if(listeners == null){
            return;
        }
        int count = listeners.size();
        for(int i = 0; i < count; i ++){
            listeners.get(i).onEffectFinished(this);
        }
    }

    public void drawFrame(PolygonSpriteBatch batch, Vector3 offsetPos, float rotation, float scale){
        if(finished){
            return;
        }
        SpriteFrame frame = animation.grid[animation.vertexCount][animation.index];
        // Half of getIndex() and getCount() serve as both the offset and the rotation origin, so
        // the frame is centered on the effect position; rotation is negated.
        Texture.drawRotated(batch, frame, effectData.posX - animation.getIndex()/2 - offsetPos.posX + offsetX, effectData.posY - animation.getCount()/2 - offsetPos.posY + offsetY, animation.getIndex() / 2, animation.getCount() / 2, scale, scale, -rotation);
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offsetPos){
        // scaleX is passed as the rotation and baseScale * scaleY as the scale on both axes.
        drawFrame(batch, offsetPos, scaleX, baseScale * scaleY);
    }
}
