/*
 * Scene entity whose position follows a named bone of its parent's animation skeleton on each
 * update, with a 100-by-100 box centred on that point. onLoaded resolves the bone once from the
 * parentBone attribute. Until a bone is found, the entity keeps its placed position and
 * moveRelative moves it normally. drawEntity outlines the box.
 */
package app.effects;

import app.data.Texture;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.camera.node.CameraManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Bone;

public class BoneFollower extends PhysicsActor2 {
    public Bone parentBone;

    public BoneFollower(LevelObjectData levelObject) {
        super(9870, levelObject);

        // x and y are the left and right edges, and z and bottomY are the top and bottom, each 50
        // units from position.
        z = position.posY - 50;
        bottomY = position.posY + 50;
        y = position.posX + 50;
        x = position.posX - 50;
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // Looks the bone up only when none is assigned yet, so a bone set directly before loading
        // is kept.
        if(parentBone == null && objectData.attributes.containsKey("parentBone"))
            parentBone = parent.actor.camera.animState.findBone(String.valueOf(objectData.attributes.get("parentBone")));
    }

    @Override
    public void setup() {
        
    }

    @Override
    public void update() {
        if(parentBone != null)
        {
            // Copies the bone's world coordinates and rebuilds the box from them, so the box
            // tracks the bone on every update.
            position.posX = parentBone.getWorldX();
            position.posY = parentBone.getWorldY();
            z = position.posY - 50;
            bottomY = position.posY + 50;
            y = position.posX + 50;
            x = position.posX - 50;
        }
    }

    @Override
    public void updateBounds()
    {
        super.updateBounds();
        z = position.posY - 50;
        bottomY = position.posY + 50;
        y = position.posX + 50;
        x = position.posX - 50;
    }

    @Override
    public void draw(PolygonSpriteBatch g, Vector3 cameraPosition) {
        
    }

    @Override
    public void onSignal(int signalId) {
        
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        return false;
    }

    @Override
    public void onExit() {
       
    }

    @Override
    public void moveRelative(float dx, float dy, float dz)
    {
        // a bone-attached follower is moved by its bone only
        if(parentBone == null) {
            super.moveRelative(dx, dy, dz);
        }
    }

    @Override
    public void drawEntity(PolygonSpriteBatch g, Vector3 cameraPosition)
    {
        super.drawEntity(g, cameraPosition);
        // Outlines the box through the corners (x,z), (y,z), (y,bottomY), (x,bottomY), shifted by
        // the negated camera position.
        Texture.drawLines(g, new float[]{x, z, y, z, y, bottomY, x, bottomY}, (int) CameraManager.gridSpacing, 4, 255, 255, 255, 255, -cameraPosition.posX, -cameraPosition.posY);
    }
}
