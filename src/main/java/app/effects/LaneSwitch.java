/*
 * Ties a trigger to the moving platforms whose scene names are listed, comma separated, in the
 * belongsTo attribute. It fades all of them out when a matching player touches it or once it falls
 * behind the camera's left edge. The platform slots stay null until onLoaded looks each name up in
 * LevelManager.sceneEntities, so canLink and update depend on onLoaded having run first.
 */
package app.effects;

import app.camera.node.CameraManager;
import app.entity.bone.MovingPlatform;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class LaneSwitch extends PhysicsActor2 {
    public String[] belongsTo;
    public MovingPlatform[] switchEffects;
    public boolean disposing = false;


    public LaneSwitch(LevelObjectData lib) {
        super(22,lib);
        display = new PolygonShape2(this);
        display.setLayerName("switch");
        String belongs=lib.attributes.get("belongsTo");
        this.belongsTo = GeometryUtils.splitString(belongs,",");
        switchEffects = new MovingPlatform[belongsTo.length];
       // A missing lane attribute gives -1, and a value that is not an integer makes parseInt
       // throw NumberFormatException.
       String laneNo= lib.attributes.getOrDefault("lane","-1");
        int lane=Integer.parseInt(laneNo);
        this.lane=lane;
        // posY drops by 15 per lane: lane 2 gives posY - 30, and lane -1 gives posY + 15.
        this.position.posY -= (float) (15 * lane);
    }



    @Override
    public void setup() {

    }

    @Override
    public boolean canLink(PhysicsActor2 coll1) {
        if (coll1.isPlayer) {
            Bike go = (Bike) coll1;
            // A player on the same lane fades every platform. Otherwise a switch with lane -1
            // fades them only when the player's typeId is 11.
            if (go.lane == lane) {
                MovingPlatform[] movingPlatformArr = this.switchEffects;
                for (MovingPlatform movingPlatform : movingPlatformArr) {
                    movingPlatform.fadeOut();
                }
            } else if (this.lane == -1 && coll1.typeId == 11) {
                MovingPlatform[] movingPlatformArr2 = this.switchEffects;
                for (MovingPlatform movingPlatform2 : movingPlatformArr2) {
                    movingPlatform2.fadeOut();
                }
            }
        }
        return false;
    }

    @Override
    public void onSignal(int idx) {

    }

    @Override
    public void dispose() {
        // While the flag is set, a nested dispose returns at once.
        if (this.disposing) {
            return;
        }
        this.disposing = true;
        super.dispose();
        this.switchEffects = null;
        this.disposing = false;
    }

    @Override
    public void onReset() {

    }

    @Override
    public void onLoaded() {
        // Fills slot i with the entity named belongsTo[i], cast to MovingPlatform.
        int i = 0;
        while (true) {
            MovingPlatform[] movingPlatformArr = this.switchEffects;
            if (i < movingPlatformArr.length) {
                movingPlatformArr[i] = (MovingPlatform) LevelManager.sceneEntities.get(this.belongsTo[i]);
                i++;
            } else {
                return;
            }
        }
    }

    @Override
    public void update() {
        // The fade runs on every frame that the switch stays left of the camera, not just once.
        if (this.position.posX < CameraManager.getCamLeft()) {

            for (MovingPlatform movingPlatform : this.switchEffects) {
                movingPlatform.fadeOut();
            }


        }
        display.update();
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 zPlanes) {
        display.draw(batch, zPlanes);
    }

    @Override
    public void updateBounds() {
        // x and y take posX minus and plus half the display width, and z and bottomY take posY
        // minus and plus half its height, each truncated to int.
        x = (int) (position.posX - display.getWidth() / 2.0f);
        y = (int) (position.posX + display.getWidth() / 2.0f);
        z = (int) (position.posY - display.getHeight() / 2.0f);
        bottomY = (int) (position.posY + display.getHeight() / 2.0f);
    }

    @Override
    public void onExit() {
    }
}
