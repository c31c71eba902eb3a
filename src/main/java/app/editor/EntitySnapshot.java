/*
 * Records an editor entity's position, rotation, scale and tint when created, so edits can be
 * reverted, checked for change, or written out as a delta. The recorded origin is the baseline.
 * The getOrigin* methods supply a base that a "scene_0_values" attribute may override, and toDelta
 * and toString add the entity's movement since the snapshot to that base. capture and restore form
 * a second, separate slot that holds the transform only.
 */
package app.editor;

import app.data.SafeMap;
import app.effects.LevelObjectData;
import app.game.GameEntity;
import app.game.GeometryUtils;

public class EntitySnapshot {
    public float originX, originY, originZ, originRotation, originScaleX, originScaleY;
    public float tintR, tintG, tintB, tintA;
    public GameEntity entity;

    public float savedX, savedY, savedZ, savedRotation, savedScaleX, savedScaleY;

    /**
     * Appended verbatim after the alpha value in toDelta with no separator, so non-empty content
     * needs its own leading comma to stay a separate field.
     */
    public String changes = "";

    /**
     * Any non-null value makes isUnchanged report false.
     */
    public String originDirectory = null;

    /**
     * A null name, object data or attribute map is filled in on the entity itself first, because
     * every getOrigin* call reads entity.objectData.attributes.
     */
    public EntitySnapshot(GameEntity entity) {
        if (entity.name == null) {
            entity.name = "null";
        }

        if (entity.objectData == null) {
            entity.objectData = new LevelObjectData();
        }

        if (entity.objectData.attributes == null) {
            entity.objectData.attributes = new SafeMap<String, String>();
        }

        originX = entity.position.posX;
        originY = entity.position.posY;
        originZ = entity.position.posZ;
        originRotation = entity.rotation;
        originScaleX = entity.getScale();
        originScaleY = entity.getScaleY();
        tintR = entity.color.r;
        tintG = entity.color.g;
        tintB = entity.color.b;
        tintA = entity.color.a;

        this.entity = entity;
    }

    public void reset() {
        entity.position.posX = originX;
        entity.position.posY = originY;
        // depthKey gets the same value as posZ, so both return to the origin together.
        entity.depthKey = entity.position.posZ = originZ;
        EntityEditor.updateSpeed(entity);
        entity.rotation = originRotation;
        entity.setScaleXY(originScaleX, originScaleY);

        entity.color.r = tintR;
        entity.color.g = tintG;
        entity.color.b = tintB;
        entity.color.a = tintA;
    }

    /**
     * When the attribute exists it holds "|"-separated fields read by index; across these getters,
     * 0 to 5 are x, y, z, rotation, scaleX and scaleY. A string with fewer fields or a non-number
     * throws from the index or from parseFloat. Without the attribute, the snapshot's own origin
     * is returned.
     */
    public float getOriginX() {
        if (entity.objectData.attributes.get("scene_0_values") != null)
            return Float.parseFloat(GeometryUtils.splitString(entity.objectData.attributes.get("scene_0_values"), "|")[0]);
        return originX;
    }

    public float getOriginY() {
        if (entity.objectData.attributes.get("scene_0_values") != null)
            return Float.parseFloat(GeometryUtils.splitString(entity.objectData.attributes.get("scene_0_values"), "|")[1]);
        return originY;
    }

    public float getOriginZ() {
        if (entity.objectData.attributes.get("scene_0_values") != null)
            return Float.parseFloat(GeometryUtils.splitString(entity.objectData.attributes.get("scene_0_values"), "|")[2]);
        return originZ;
    }

    public float getOriginRotation() {
        if (entity.objectData.attributes.get("scene_0_values") != null)
            return Float.parseFloat(GeometryUtils.splitString(entity.objectData.attributes.get("scene_0_values"), "|")[3]);
        return originRotation;
    }

    public float getOriginScaleX() {
        if (entity.objectData.attributes.get("scene_0_values") != null)
            return Float.parseFloat(GeometryUtils.splitString(entity.objectData.attributes.get("scene_0_values"), "|")[4]);
        return originScaleX;
    }

    public float getOriginScaleY() {
        if (entity.objectData.attributes.get("scene_0_values") != null)
            return Float.parseFloat(GeometryUtils.splitString(entity.objectData.attributes.get("scene_0_values"), "|")[5]);
        return originScaleY;
    }

    /**
     * Position and rotation are offset additively and scale multiplicatively: with base x 10,
     * originX 4 and current x 7, positionX is 10 + 7 - 4 = 13; with base scaleX 2, originScaleX 1
     * and current 1.5, scaleX is 3. Without the attribute these reduce to the current values. A
     * zero origin scale gives Infinity or NaN, since float division does not throw.
     */
    public String toDelta() {
        return "positionX=" + (getOriginX() + entity.position.posX - originX)
                + ",positionY=" + (getOriginY() + entity.position.posY - originY)
                + ",rotation=" + (getOriginRotation() + entity.rotation - originRotation)
                + ",scaleX=" + (getOriginScaleX() * ((entity.getScale() / originScaleX)))
                + ",scaleY=" + (getOriginScaleY() * ((entity.getScaleY() / originScaleY)))
                + ",positionZ=" + (getOriginZ() + entity.position.posZ - originZ) + ",tintColor="
                + entity.color.r
                + "|"
                + entity.color.g
                + "|"
                + entity.color.b
                + "|"
                + entity.color.a
                + changes;
    }

    /**
     * Transform differences are rounded to two decimals, so 0.004 counts as no change while 0.006
     * (rounded to 0.01) does; tint components must match exactly. An entity with no position
     * always counts as unchanged.
     */
    public boolean isUnchanged() {
        if (entity.position != null)
            return (round2(entity.position.posX - originX) == 0 &&
                    round2(entity.position.posY - originY) == 0
                    && round2(entity.position.posZ - originZ) == 0
                    && round2(entity.rotation - originRotation) == 0
                    && round2(entity.getScale() - originScaleX) == 0
                    && round2(entity.getScaleY() - originScaleY) == 0
                    && entity.color.r == tintR
                    && entity.color.g == tintG
                    && entity.color.b == tintB
                    && entity.color.a == tintA
                    && originDirectory == null);
        return true;
    }

    /**
     * Writes only the saved* fields, so tint and the origin values used by reset and toDelta stay
     * as they were.
     */
    public void capture() {
        savedX = entity.position.posX;
        savedY = entity.position.posY;
        savedZ = entity.position.posZ;
        savedRotation = entity.rotation;
        savedScaleX = entity.getScale();
        savedScaleY = entity.getScaleY();
    }

    public void restore() {
        entity.position.posX = savedX;
        entity.position.posY = savedY;
        entity.depthKey = entity.position.posZ = savedZ;
        EntityEditor.updateSpeed(entity);
        entity.rotation = savedRotation;
        entity.setScaleXY(savedScaleX, savedScaleY);
    }

    /**
     * For example, 1.236 times 100 is 123.6, Math.round gives the int 124, and dividing by 100.0f
     * yields 1.24.
     */
    public float round2(float f) {
        return Math.round(f * 100) / 100.0f;
    }

    /**
     * Gives the same transform values as toDelta, rounded to two decimals, without tint or
     * changes.
     */
    @Override
    public String toString() {
        return "x = " + round2(getOriginX() + entity.position.posX - originX)
                + " y = " + round2(getOriginY() + entity.position.posY - originY)
                + " z = " + round2(getOriginZ() + entity.position.posZ - originZ)
                + " rot = " + round2(getOriginRotation() + entity.rotation - originRotation)
                + " sx = " + round2((getOriginScaleX() * ((entity.getScale() / originScaleX))))
                + " sy = " + round2((getOriginScaleY() * ((entity.getScaleY() / originScaleY))));
    }
}
