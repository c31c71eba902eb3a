/*
 * A level object that ties a set of named physics bodies to one polygon display. Its belongsTo
 * attribute lists body names, comma separated, that are looked up in the level's physicsContainer.
 * Construction marks each body's callback dirty, refreshTextures reactivates the bodies and moves
 * them back to their stored positions, and releaseTextures deactivates them. The display sits on
 * the ignoreCollisions layer and is updated each frame.
 */
package app.effects;

import app.game.LevelManager;
import app.game.GeometryUtils;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.physics.BodyHolder;
import app.ui.group.PolygonShape2;

public class VehicleEntity extends PhysicsActor2 {

    public String[] belongsTo;

    public VehicleEntity(LevelObjectData data) {
        super(23, data);
        disposing = false;
        display = new PolygonShape2(this);
        display.setLayerName("ignoreCollisions");
        String names = (String) data.attributes.get("belongsTo");
        belongsTo = GeometryUtils.splitString(names, ",");
        // A name absent from physicsContainer gives a null holder, and reading its callback throws
        // NullPointerException.
        for (int i = 0; i < belongsTo.length; i++) {
            ((BodyHolder) LevelManager.getInstance().physicsContainer.bodies.get(belongsTo[i])).callback.dirty = true;
        }
        display.update();
        this.updateBounds();
    }

    @Override
    public void setup() {

    }

    public boolean disposing;

    @Override
    public void refreshTextures() {
        super.refreshTextures();

        for (int i = 0; i < belongsTo.length; i++) {
            BodyHolder holder = ((BodyHolder) LevelManager.getInstance().physicsContainer.bodies.get(belongsTo[i]));
            holder.body.setActive(true);
            // Resets the position to the one in bodyData and keeps the body's current angle.
            holder.body.setTransform(holder.bodyData.position.x, holder.bodyData.position.y, holder.body.getAngle());
        }
    }

    @Override
    public void dispose() {

        if (disposing) return;
        // The flag blocks re-entry while super.dispose runs; belongsTo is null afterwards, so the
        // texture methods must not run after dispose.
        disposing = true;
        super.dispose();
        belongsTo = null;
        disposing = false;
    }

    @Override
    public void onEvent(int eventId, float value, String payload) {

    }

    @Override
    public void update() {
        display.update();
    }

    @Override
    public void onExit() {

    }

    @Override
    public boolean canLink(PhysicsActor2 item) {
        return false;
    }

    @Override
    public void releaseTextures() {
        super.releaseTextures();
        for (int i = 0; i < belongsTo.length; i++) {
            ((BodyHolder) LevelManager.getInstance().physicsContainer.bodies.get(belongsTo[i])).body.setActive(false);
        }
    }

    @Override
    public void draw(com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch batch, Vector3 offset) {

        display.draw(batch, offset);
    }

    @Override
    public void updateBounds() {
        // Fields are filled by the names as they stand: posX 100 and width 40 give x 80 and y 120,
        // and posY with the height fills z and bottomY the same way.
        y = (int) (position.posX + display.getWidth() / 2);
        x = (int) (position.posX - display.getWidth() / 2);

        bottomY = (int) (position.posY + display.getHeight() / 2);
        z = (int) (position.posY - display.getHeight() / 2);
    }

    @Override
    public void onSignal(int signal) {
    }
}
