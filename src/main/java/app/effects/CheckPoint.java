/*
 * A level checkpoint. When another party touches it through canLink, it makes itself that party's
 * camera target. If it is visible, it also plays its switch-on animation, which hands over to an
 * idle animation once that animation signals back through onSignal. A visible checkpoint draws a
 * skinned animation plus a box shape scaled 2.25 by 10; an invisible one keeps only a polygon
 * shape, and both go on layerCheckpoint. The on-animation id is a static shared by all
 * checkpoints: the constructor switches it to a night variant in a night level, and
 * refreshCheckPointOn puts the day id back.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.gameplay.scene.PlayScene;
import app.ui.group.BoxShape;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CheckPoint extends PhysicsActor2 {
    /**
     * This is not final because a night level overwrites it for every checkpoint at once;
     * refreshCheckPointOn must run to get the day animation back.
     */
    public static int checkPointOnId = PlatformService.hashString("checkPoint_on");
    public static final int checkPointOffId = PlatformService.hashString("checkPoint_off");
    public static final int checkPointIdleId = PlatformService.hashString("checkPoint_idle");

    public boolean isStartCheckpoint;
    public boolean isVisible;

    public boolean isDisposing = false;

    public CheckPoint(final LevelObjectData data) {
        super(19, data);

        AssetCache.loadCheckpoint();

        isVisible = Boolean.parseBoolean(data.attributes.getOrDefault("visible", "true"));
        isStartCheckpoint = Boolean.parseBoolean(data.attributes.getOrDefault("isStartCheckpoint", "false"));

        if (LevelManager.isNight()) {
            checkPointOnId = PlatformService.hashString("checkPoint_on_night");
        }

        if (isVisible) {
            actor = new PhysicsActor(this, AssetCache.checkpointAnimation);
            ((PhysicsActor)actor).setMode(checkPointOffId, false, -1);

            display = new BoxShape(this);
            ((BoxShape)display).setScaleXY(2.25F, 10.0F);
        } else {
            display = new PolygonShape2(this);
        }
        display.setLayerName("layerCheckpoint");
    }

    public static void refreshCheckPointOn() {
        checkPointOnId = PlatformService.hashString("checkPoint_on");
    }
    @Override
    public void setup() {
    }

    @Override
    public boolean canLink(final PhysicsActor2 other) {
        if (isVisible) {
            // vertexCount holds the actor's current animation id here. Comparing it with the off
            // id means the switch to on happens once, not on every later touch.
            if (this.actor.vertexCount == checkPointOffId) {
                this.actor.setMode(checkPointOnId, false, 1);
            }
        }
        ((PlayScene) other).setCameraTarget(this);
        return (false);
    }

    @Override
    public void dispose() {
        if (isDisposing) return;
        // The flag stops re-entry while super.dispose and the steps below run. It is cleared at
        // the end, so a later dispose call is not blocked.
        isDisposing = true;

        super.dispose();
        if (actor != null)
            actor.onLoad();

        actor = null;

        if (display != null)
            display.clearReferences();

        display = null;

        isDisposing = false;
    }

    @Override
    public void onSignal(final int animationId) {
        if (animationId == checkPointOnId) {
            this.actor.setMode(checkPointIdleId, false, -1);
        }
    }

    @Override
    public void update() {
        if (isVisible) {
            actor.flush();
        }

        display.update();
    }

    @Override
    public void draw(final PolygonSpriteBatch batch, final Vector3 cameraPos) {
        if (isVisible) {
            AnimationPlayer.renderWithSkin(batch, actor.camera.animState, cameraPos);
        }

        display.draw(batch, cameraPos);
    }

    public static void reset() {
    }

    @Override
    public void onExit() {
    }
}
