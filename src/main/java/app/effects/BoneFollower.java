package app.effects;

import app.data.Texture;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.camera.node.CameraManager;
import c.c.a.s.r.d_2;
import c.d.a.e_2;

/**
 * Follows a named bone of the linked actor's skeleton, keeping a 100-unit box centered on its
 * position.
 */
public class BoneFollower extends PhysicsActor2 {
    public e_2 parentBone;

    public BoneFollower(LevelObjectData levelObject) {
        super(9870, levelObject);

        // For example, position (200,80) gives x 150, y 250, z 30, bottomY 130.
        z = position.posY - 50;
        bottomY = position.posY + 50;
        y = position.posX + 50;
        x = position.posX - 50;
    }

    @Override
    public void onLoaded() {
        super.onLoaded();
        // The bone is resolved once, only when the attribute is present. Without it, the follower
        // stays where placed.
        if(parentBone == null && config.attributes.containsKey("parentBone"))
            parentBone = availableActor.entity.actor.camera.animState.b(String.valueOf(config.attributes.get("parentBone")));
    }

    @Override
    public void setup() {
        
    }

    @Override
    public void update() {
        if(parentBone != null)
        {
            // Position is overwritten from the bone every update, and the box is rebuilt around
            // it.
            position.posX = parentBone.n();
            position.posY = parentBone.o();
            z = position.posY - 50;
            bottomY = position.posY + 50;
            y = position.posX + 50;
            x = position.posX - 50;
        }
    }

    @Override
    public void resetBounds()
    {
        super.resetBounds();
        // Recomputed after a reset so the box stays centered on position.
        z = position.posY - 50;
        bottomY = position.posY + 50;
        y = position.posX + 50;
        x = position.posX - 50;
    }

    @Override
    public void draw(d_2 g, Vector3 cameraPosition) {
        
    }

    @Override
    public void onSignal(int signalId) {
        
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        return false;
    }

    @Override
    public void onDestroy() {
       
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
    public void renderOverlay(d_2 g, Vector3 cameraPosition)
    {
        super.renderOverlay(g, cameraPosition);
        // Outlines the box through corners (x,z), (y,z), (y,bottomY), (x,bottomY), shifted by the
        // camera offset.
        Texture.drawLines(g, new float[]{x, z, y, z, y, bottomY, x, bottomY}, (int) CameraManager.gridSpacing, 4, 255, 255, 255, 255, -cameraPosition.posX, -cameraPosition.posY);
    }
}
