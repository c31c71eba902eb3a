/*
 * Places a fuel can that resets a touching player bike's fuel pressure. Each update re-centres the
 * bounding box on the texture size, draw paints the texture and the box, and canLink does the
 * refill.
 */
package app.effects;

import app.data.Texture;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.ui.group.BoxShape;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class FuelPickup extends PhysicsActor2 {


    /**
     * Every instance loads its own texture at construction and frees it in dispose.
     */
    public Texture fuelSprite=new Texture("Images/GameObjects/fuel/fuel.png");

    @Override
    public void dispose() {
        super.dispose();
        // texture is null when the bundle file was not there to load
        if (fuelSprite.texture != null) fuelSprite.dispose();
    }


    /**
     * Type id 30 goes to the base constructor, and the box shape sits on the layerCheckpoint
     * layer.
     */
    public FuelPickup(LevelObjectData lib) {
        super(30,lib);
        display = new BoxShape(this);
        display.setLayerName("layerCheckpoint");
    }

    @Override
    public boolean canLink(PhysicsActor2 coll1) {
        // Only the player triggers the pickup: it is cast to Bike and reset, the fuel sound
        // starts, and the pickup switches to skip-update. Returning false keeps it from linking.
        if (coll1.isPlayer) {
            ((Bike) coll1).resetFuelPressure();
            SoundManager.playSoundLooped(VehicleStates.SoundIds.fuel, false);
            setSkipUpdate(true);
        }
        return false;
    }

    /**
     * Box edges lie half the texture size either side of the position, truncated to int: a 40-wide
     * texture at posX 100.5 gives minX 80 and maxX 120.
     */
    public final void updateBounds2() {
        ((BoxShape) display).minX = (int) (position.posX - fuelSprite.getWidth() / 2.0f);
        ((BoxShape) display).maxX = (int) (position.posX + fuelSprite.getWidth() / 2.0f);
        ((BoxShape) display).minY = (int) (position.posY - fuelSprite.getHeight() / 2.0f);
        ((BoxShape) display).maxY = (int) (position.posY + fuelSprite.getHeight() / 2.0f);
    }


    @Override
    public void update() {
        updateBounds2();
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 zPlanes) {
        Texture.drawCentered(batch, fuelSprite, position.posX, position.posY, zPlanes);
        display.draw(batch, zPlanes);
    }

    @Override
    public void onSignal(int idx) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void setup() {

    }

    @Override
    public void onExit() {
    }
}
