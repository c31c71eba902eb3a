/*
 * Moves a rectangular box along an optional track at a switchable speed and adds angularVelocity
 * to its rotation every update. Its settings come from the level object's attributes, and its
 * edges are the object's bounds offsets added to the current position. It gets a do-nothing actor
 * whose index and count are the box's height and width. Switches change targetSpeed and
 * angularVelocity at run time. The normal draw is empty, while drawEntity outlines the box and
 * draws its track.
 */
package app.effects;

import app.data.Texture;
import app.game.ActorBase;
import app.game.Bounds;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.newgameproject.EntityCreator;

public class CollisionBoxEntity extends PhysicsActor2 {

    /**
     * Set by the mere presence of the "alwaysUpdate" attribute, whatever its value; when set,
     * isActiveNear reports true for any bounds.
     */
    public boolean alwaysUpdate;
    /**
     * Added to rotation once per update; the default of 0 means no spin.
     */
    public float angularVelocity;
    /**
     * Fallback answer for isOwned when the box is not moving along a track.
     */
    public boolean owned;
    public CollisionBoxEntity(LevelObjectData data) {
        super(8999, data);
        loadProperties();
    }

    @Override
    public void setup() {
        EntityCreator.addToList(LevelManager.getInstance(), this, name);
        LevelManager.getInstance().reinsertEntity(this);
        // speed and speedTarget start from the setting with default 2, as in loadProperties.
        targetSpeed = speed = Float.parseFloat(objectData.attributes.getOrDefault("speed", "2"));
        // With no track the box stays where it is; advancePosition uses track without a check, so
        // update only calls it when a track exists.
        if (track != null) {
            track.placeOn(this);
        }
    }

    @Override
    public void updateChildSwitches() {
        // Keep-alive boxes do not pass child switch updates on to the base class.
        if (!keepAlive) {
            super.updateChildSwitches();
        }
    }

    public void advancePosition() {
        // Moves by the step times speed. For example, step (1, 0) at speed 2 adds 2 to posX.
        // the step is the velocity the track set when it placed the box (Track.placeOn)
        velocity = track.seek(position, velocity, speed, pathType);
        position.posX += velocity.posX * speed;
        position.posY += velocity.posY * speed;
    }

    public void loadProperties() {
        // targetSpeed too: finishMove copies it into speed, and setup runs only on a restart
        targetSpeed = speed = Float.parseFloat(objectData.attributes.getOrDefault("speed", "2"));
        angularVelocity = Float.parseFloat(objectData.attributes.getOrDefault("angularVelocity", "0"));
        // containsKey means even "alwaysUpdate=false" turns the flag on.
        alwaysUpdate = objectData.attributes.containsKey("alwaysUpdate");
        updateBounds();
        actor = new ActorBase() {
            @Override
            public void setMode(int mode, boolean freeze, int fps) {

            }
            @Override
            public void flush() {
            }
            @Override
            public int getIndex() {
                // Truncated height of the box, bottomY minus z; for example z = 10 and bottomY =
                // 42.7 give 32. getCount likewise gives the width, y minus x.
                return (int) (CollisionBoxEntity.this.bottomY - CollisionBoxEntity.this.z);
            }
            @Override
            public int getCount() {
                return (int) (CollisionBoxEntity.this.y - CollisionBoxEntity.this.x);
            }
            @Override
            public void onLoad() {
            }
        };
        saveLastPosition();
    }

    @Override
    public void readCinematicUpdateType(LevelObjectData data) {
        super.readCinematicUpdateType(data);
    }

    @Override
    public void initKeepAlive() {
        // A missing attribute counts as true; any value other than "true" in any letter case
        // parses as false.
        boolean keep = Boolean.parseBoolean(objectData.attributes.getOrDefault("keepAlive", "true"));
        this.keepAlive = keep;
        if (keepAlive) {
            // Keep-alive boxes are taken out of the level's name registry.
            LevelManager.getInstance().removeEntityName(this);
        }
    }

    @Override
    public boolean canLink(PhysicsActor2 linkable) {
        return false;
    }

    @Override
    public void onSignal(int frame) {

    }

    @Override
    public boolean isOwned() {
        // A box with nonzero speed on a track always reports owned; a stopped box or one without a
        // track falls back to the owned field.
        if (speed != 0 && track != null) {
            return true;
        }
        return owned;
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 point) {

    }

    @Override
    public boolean isActiveNear(Bounds bounds) {
        if (alwaysUpdate) {
            return true;
        } else {
            return super.intersects(bounds);
        }
    }

    @Override
    public void stopMovement() {

    }

    @Override
    public void update() {
        if (track != null) {
            advancePosition();
        }
        rotation += angularVelocity;
        // Only an empty children list asks to skip updates; a null list does not.
        if (children != null && children.size() == 0) {
            setSkipUpdate(true);
        }
    }

    @Override
    public void onChildrenChanged() {
        super.onChildrenChanged();
        if (children != null && children.size() == 0) {
            setSkipUpdate(true);
        }
    }

    @Override
    public void onUnhandledFloatSwitch(SwitchActor switchActor, ToggleSetting toggle, String prop, float value) {
        // The "speed" key matches in any case but "angularVelocity" must match exactly. Speed goes
        // to targetSpeed rather than speed, while angular velocity takes effect on the next
        // update.
        if (prop.equalsIgnoreCase("speed")) {
            targetSpeed = value;
        }
        if (prop.equals("angularVelocity")) {
            angularVelocity = value;
        }
    }

    @Override
    public void onExit() {
    }

    @Override
    public void drawEntity(PolygonSpriteBatch batch, Vector3 offset) {
        if (track != null) track.draw(batch, offset);
        // Box edges are turned into screen coordinates by subtracting the offset, then the four
        // sides are drawn as 3-wide lines in one fixed colour.
        float leftXPos = x - offset.posX;
        final float bottomYPos = z - offset.posY;
        final float rightXPos = y - offset.posX;
        final float topYPos = bottomY - offset.posY;
        Texture.drawLine(batch, leftXPos, bottomYPos, leftXPos, topYPos, 3, 255,0,255, 255);
        Texture.drawLine(batch, leftXPos, bottomYPos, rightXPos, bottomYPos, 3, 255,0,255, 255);
        Texture.drawLine(batch, leftXPos, topYPos, rightXPos, topYPos, 3, 255,0,255, 255);
        Texture.drawLine(batch, rightXPos, topYPos, rightXPos, bottomYPos, 3, 255,0,255, 255);
    }

    @Override
    public void updateBounds() {
        // x and y are the left and right edges from offsets 0 and 2, and z and bottomY the lower
        // and upper edges from offsets 1 and 3. For example, position (100, 50) with bounds {-10,
        // -5, 10, 5} gives x = 90, y = 110, z = 45, bottomY = 55.
        this.x = this.position.posX + objectData.bounds[0];
        this.y = this.position.posX + objectData.bounds[2];
        this.z = this.position.posY + objectData.bounds[1];
        this.bottomY = this.position.posY + objectData.bounds[3];
    }
}
