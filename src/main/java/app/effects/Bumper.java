/*
 * A lane-bound marker that stays hidden at its level position until the player passes it, then
 * follows the player each frame at a fixed depth below, offset by lane, and draws only while it
 * follows. An optional owner entity, named by the belongsTo attribute, supplies the lane and
 * switches the marker off once the player is past the owner. setup restores the starting state,
 * and dispose clears references behind a reentrancy guard.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.game.GameEntity;
import app.game.LevelManager;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.SceneNode;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.RayCastCallback;

public class Bumper extends PhysicsActor2 implements RayCastCallback {
    private Vector3 lastContact;
    private boolean active;
    private GameEntity owner;

    private boolean disposing = false;

    @Override
    public void dispose() {
        // Stops dispose from running twice if super.dispose calls back into it; the flag is
        // cleared at the end so a later dispose still works.
        if (disposing)
            return;
        disposing = true;
        super.dispose();
        owner = null;
        lastContact = null;
        disposing = false;
    }

    public Bumper(LevelObjectData e) {
        super(27, e);
        AssetCache.loadWarningSign();
        actor = new PhysicsActor(this, AssetCache.warningSignAnimation);
        // Uses whatever laneOffset holds before the lane rules below assign it; setup applies the
        // final value again.
        position.posY -= laneOffset;
        lastContact = new Vector3();
        active = false;
        // take the index of the entity this bumper belongs to
        if (e.attributes.containsKey("belongsTo")) {
            // The owner must already be registered in sceneEntities under that key, because its
            // lane is read at once.
            owner = LevelManager.sceneEntities.get(e.attributes.get("belongsTo"));
            lane = owner.lane;
        }
        if (hasLaneOverride) {
            laneOffset = 75f;
            actor.setMode(PlatformService.hashString("idle"), false, -1);
        } else if (lane > -1 && lane < 4) {
            laneOffset = 15 * lane;
            // For example lane 2 gives a 30-unit extra drop and the animation mode hashed from
            // idle3.
            actor.setMode(PlatformService.hashString("idle" + (lane + 1)), false, -1);
        }

        // Lane 2 gives depthKey 15.05, so higher lanes get slightly smaller keys; lanes -1 and 4
        // keep the inherited value.
        if (lane != -1 && lane != 4)
            depthKey = (float) (15.25 - (0.1 * lane));
    }

    @Override
    public void setup() {
        active = false;
        position.set(attributes);
        position.posY -= laneOffset;
        lastContact.setXY(0, 0);
    }

    @Override
    public float reportRayFixture(Fixture fixture, Vector2 point, Vector2 normal, float fraction) {
        SceneNode info = (SceneNode) fixture.getBody().getUserData();
        if (info.flipped) {
            lastContact.setFromVector2(point);
        }
        // Returning 1 keeps the ray at full length, so every fixture along it is reported and each
        // flipped hit overwrites lastContact.
        return 1;
    }

    @Override
    public void update() {

        // Once the player is past the owner, the marker is deactivated and flagged to skip later
        // updates.
        if (owner != null && owner.position.posX < GameplayScreen.player.position.posX) {
            active = false;
            this.setSkipUpdate(true);
        }

        // starts following the player once the player has passed it
        if (!active && position.posX < GameplayScreen.player.position.posX) {
            active = true;
        }

        if (active) {
            position.posX = GameplayScreen.player.position.posX;
            // For example with laneOffset 30 the marker sits 180 units below the player's y.
            position.posY = GameplayScreen.player.position.posY - 150 - laneOffset;
            actor.flush();
        }

    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offset) {
        // Nothing is drawn before activation, so the marker is invisible while parked.
        if (active) {
            AnimationPlayer.renderWithSkin(batch, actor.camera.animState, offset);
        }
    }

    @Override
    public boolean canLink(PhysicsActor2 subject) {
        return false;
    }

    @Override
    public void onSignal(int frame) {

    }

    @Override
    public void onExit() {

    }
}
