package app.effects;

import app.data.Texture;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.ui.group.BoxShape;
import c.c.a.s.r.d_2;

/**
 * Fuel item that refills the player's fuel on contact.
 */
public class FuelPickup extends PhysicsActor2 {


    /**
     * Every instance loads its own texture at construction.
     */
    public Texture fuelSprite=new Texture("Images/GameObjects/fuel/fuel.png");


    public FuelPickup(LevelObjectData lib) {
        super(30,lib);
        shape = new BoxShape(this);
        shape.setLayerName("layerCheckpoint");
    }

    @Override
    public boolean canLink(PhysicsActor2 coll1) {
        // On player contact, fuel is reset, the sound plays, and updates stop. It returns false,
        // so no link is formed.
        if (coll1.isPlayer) {
            ((Bike) coll1).resetFuelPressure();
            SoundManager.playSoundLooped(VehicleStates.SoundIds.fuel, false);
            setSkipUpdate(true);
        }
        return false;
    }

    /**
     * The box is centred on the sprite: a 40-wide sprite at x 100 spans 80 to 120.
     */
    public final void updateBounds2() {
        ((BoxShape) shape).minX = (int) (position.posX - fuelSprite.getWidth() / 2.0f);
        ((BoxShape) shape).maxX = (int) (position.posX + fuelSprite.getWidth() / 2.0f);
        ((BoxShape) shape).minY = (int) (position.posY - fuelSprite.getHeight() / 2.0f);
        ((BoxShape) shape).maxY = (int) (position.posY + fuelSprite.getHeight() / 2.0f);
    }


    @Override
    public void update() {
        updateBounds2();
    }

    @Override
    public void draw(d_2 batch, Vector3 zPlanes) {
        Texture.drawCentered(batch, fuelSprite, position.posX, position.posY, zPlanes);
        shape.draw(batch, zPlanes);
    }

    @Override
    public void onAnimationComplete(int idx) {

    }

    @Override
    public void onReset() {

    }

    @Override
    public void setup() {

    }

}
