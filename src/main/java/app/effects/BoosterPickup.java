/*
 * Booster pickup actor placed from level data that plays the booster animation and draws through a
 * ShapeGroup on the "switch" layer. When a bike with this pickup's playerIndex links with it,
 * canLink refills nitro, spawns the pickup particles, the nitro-filled effect and the sound, then
 * marks itself collected and stops updating. setup clears collected so the pickup can be taken
 * again.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import app.ui.group.ShapeGroup;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class BoosterPickup extends PhysicsActor2 {
    /**
     * Animation id computed once from "booster" and used as the body's mode.
     */
    public static final int boosterId = PlatformService.hashString("booster");
    /**
     * Set by the first qualifying pickup; blocks further refills until setup resets it.
     */
    public boolean collected;
    public boolean disposing = false;
    public BoosterPickup(LevelObjectData levelObjectData, int playerIndex) {
        super(16, levelObjectData);
        this.playerIndex = playerIndex;
        // Booster assets are loaded before boosterAnimation is read for the body.
        AssetCache.loadBooster();
        this.body = new PhysicsActor(this, AssetCache.boosterAnimation);
        this.body.setMode(boosterId, false, -1);
        this.display = new ShapeGroup(this.body.camera.animState, this);
        display.setLayerName("switch");
        // Preloads the pickup particle folder so the effect is at hand when canLink spawns it.
        EffectCache.getInstance().preload("Images/GameObjects/particleEffects/levelVFX/boostPickup/");
    }
    @Override
    public void computeDepthKey() {
        // Depth is the map z as it is, without the id tie-break that computeDepthKey adds.
        depthKey = objectData.position[2];
    }
    public @Override
    void onSignal(int i) {

    }
    public @Override
    boolean canLink(PhysicsActor2 physicsActor2) {
        // Only bikes count; any other actor falls through to return false.
        if (physicsActor2.isBike) {
            Bike bike = (Bike) physicsActor2;
            if (!collected) {
                // A bike with a different playerIndex leaves the pickup untouched.
                if (bike.playerIndex == playerIndex) {
                    // Fuel is set to GameplayScreen.player's maximum, filling the tank rather than
                    // adding a fixed amount.
                    bike.setNitroFuel(GameplayScreen.player.getMaxNitro());
                    collected = true;
                    ParticleEffectObject.obtain("levelVFX/boostPickup", this.position.posX, this.position.posY, 0.0F, 1.0F,
                            this, null,
                            0.0F, 0.0F);
                    // Placed at GameplayScreen.player's position, shifted in y by twice its
                    // display height; obtainTimed may return null, hence the check.
                    ParticleVfx nitroFilled = ParticleVfx.obtainTimed(ParticleVfx.nitroFilled, GameplayScreen.player.position.posX, GameplayScreen.player.position.posY - GameplayScreen.player.display.getHeight() * 2.0F, false, 1, 0.0F, 1.0F, this);
                    if (nitroFilled != null) {
                        nitroFilled.rememberRelative();
                    }
                    SoundManager.playSoundLooped(VehicleStates.SoundIds.boostPickUp,false);
                    // Once collected, the pickup stops being updated.
                    this.setSkipUpdate(true);
                }
            }
        }
        // Returns false whether or not the pickup happened.
        return false;
    }

    @Override
    public void setup() {
        collected = false;
    }

    public @Override
    void dispose() {
        if(disposing)
            return;
        super.dispose();
        disposing = true;
        disposing = false;
    }
    public @Override
    void update() {
        // Advances the animation, then refits the display bounds to it.
        this.body.flush();
        display.updateBounds();
    }
    public @Override
    void onExit() {

    }
    @Override
    public void draw(PolygonSpriteBatch spriteBatch, Vector3 offset) {
        AnimationPlayer.renderWithSkin(spriteBatch,this.body.camera.animState,offset);
    }
    @Override
    public void drawEntity(PolygonSpriteBatch spriteBatch, Vector3 offset) {
        // The base entity is drawn first, then the display on top.
        super.drawEntity(spriteBatch, offset);
        this.display.draw(spriteBatch, offset);
    }
}
