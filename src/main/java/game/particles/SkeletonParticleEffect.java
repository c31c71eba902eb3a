/*
 * A particle effect that plays one named animation of a shared SkeletonAnimation through an
 * AnimationPlayer. update sets the track from the hashed animation name and the looping count.
 * Each dispose call follows the emitter when looping, applies scale, rotation and position to the
 * root bone, and advances the player. draw then hands the result to the additive manager or draws
 * it directly.
 */
package game.particles;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.data.AnimationPlayer;
import app.data.EventListener;
import app.data.ItemList;
import app.data.PlatformService;
import app.data.SafeMap;
import app.effects.AdditiveObjectManager;
import app.entity.bone.SkeletonAnimation;
import app.game.Vector3;

import com.taltavik.gamemanager.particleEngine.ParticleEffect;

public class SkeletonParticleEffect extends ParticleEffect implements EventListener{

    public float baseScale = 1.0f;

    public String animationName;
    public SkeletonAnimation skeleton;
    public ItemList<ParticleEffectListener> listeners;
    public AnimationPlayer renderer2;

    public SkeletonParticleEffect(String particleID, SkeletonAnimation skeletonAnimation, String  animName, int looping, float baseScale) {
        super(particleID, 500);

        new SafeMap<>();
        this.skeleton = skeletonAnimation;
        this.baseScale = baseScale;
        effectData =  new Vector3();
        // The player receives this effect, which implements EventListener, and the skeleton data
        // it animates.
        renderer2 = new AnimationPlayer(this,skeleton);

        particleCount = looping;
        animationName = animName;
        scaleX = 0;
        scaleY = 1;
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
        // Both onStatus and pause only forward to listeners; they do not stop the player.
        notifyListeners();
    }

    @Override
    public void update() {
        renderer2.setTrack(PlatformService.hashString(animationName), particleCount);
    }

    @Override
    public void start(){

    }

    @Override
    public void pause() {
        notifyListeners();
    }

    @Override
    public void dispose() {
        if(looping){
            setPosition(emitter.getWorldX(), emitter.getWorldY());
        }
        // scaleX is used as the root bone rotation and baseScale * scaleY as its scale, e.g.
        // baseScale 0.5 and scaleY 2 give scale 1.
        renderer2.animState.getRootBone().setScale(baseScale* scaleY);
        renderer2.animState.getRootBone().setRotation(scaleX);
        renderer2.animState.setPosition(effectData.posX, effectData.posY);
        renderer2.update();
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

    @Override
    public void onEvent(int a, float b, String c) {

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

    public void draw(PolygonSpriteBatch batch, Vector3 offsetPos, float rotation, float scale) {
        // Skeletons with any additive slot are queued with AdditiveObjectManager under key 1
        // rather than drawn into this batch. The rotation and scale arguments are not read,
        // because the transform was set in dispose.
        if(skeleton.hasAdditive) {
            AdditiveObjectManager.addSprite(1, renderer2);
        }
        else{
            AnimationPlayer.renderWithSkin(batch, renderer2.animState, offsetPos);
        }
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offsetPos){
        draw(batch, offsetPos, scaleX, baseScale * scaleY);
    }
}
