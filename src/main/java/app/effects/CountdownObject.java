/*
 * Plays the level-start countdown animation and starts the gameplay timer when it reaches its last
 * stage. onLoaded puts the animation in the stop mode. A signal equal to stopId switches it to
 * start, and one equal to startId switches it to go, sets the screen's timer running and zeroes
 * its grace ticks. update flushes the animation actor each frame, and draw renders its animation
 * state.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.menu.levelselect.GameplayScreen;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CountdownObject extends PhysicsActor2
{
    public CountdownObject(LevelObjectData levelObject)
    {
        super(16, levelObject);
        // The shared start-signal animation has to be loaded before the actor below wraps it.
        AssetCache.loadLevelStartSignal();

        actor = new PhysicsActor(this, AssetCache.levelStartSignalAnimation);
    }

    @Override
    public void dispose()
    {
        super.dispose();

        if(actor != null) {
            actor.onLoad();
        }
        actor = null;

        if(display != null) {
            display.clearReferences();
        }
        display = null;
    }

    @Override
    public void setup() {
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        actor.setMode(stopId, false, 6);
    }

    @Override
    public void onSignal(int signalId) {
        if(signalId == stopId)
        {
            actor.setMode(startId, false, 1);
        }
        else if(signalId == startId)
        {
            actor.setMode(goId, false, -1);
            GameplayScreen.instanceGetter().timerRunning = true;
            GameplayScreen.instanceGetter().graceTicks = 0;
        }
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        return false;
    }

    @Override
    public void draw(PolygonSpriteBatch g, Vector3 cameraPosition) {
        AnimationPlayer.renderInternal(g, actor.camera.animState, cameraPosition, true);
    }

    @Override
    public void update() {
        actor.flush();
    }

    @Override
    public void onExit() {
    }



    /**
     * Hashes of the mode names, computed once; onSignal advances the countdown only when a signal
     * id equals one of these hashes.
     */
    public static final int stopId = PlatformService.hashString("stop");
    public static final int startId = PlatformService.hashString("start");
    public static final int goId = PlatformService.hashString("go");
}
