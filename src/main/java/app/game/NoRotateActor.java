/*
 * Mesh sprite that keeps its place in the level's spatial grid current. Entering, moving and
 * skipping each recompute its bounds and register it with the grid cells again. Drawing and moving
 * happen only while the gameplay screen's nitro flag is set. An attribute decides whether the
 * parent's rotation is applied, and dispose is guarded against re-entry.
 */
package app.game;

import app.effects.LevelObjectData;
import app.effects.LightingManager;
import app.menu.levelselect.GameplayScreen;
import app.entity.bone.MeshSprite;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class NoRotateActor
        extends MeshSprite {
    public boolean flushing = false;
    public boolean ignoreParentRotation;

    public NoRotateActor(LevelObjectData levelObjectData)
    {
        super(levelObjectData);
        typeId = 9998;
        // Only the presence of the key matters; its value is never read.
        ignoreParentRotation = levelObjectData.attributes.containsKey("dontRotateWithParent");
    }

    public final void unregisterSelf() {
        updateBounds();
        // Adds this actor to the grid cells covered by the bounds just recomputed, so updateBounds
        // must run first.
        LevelManager.getInstance().spatialGrid.addToCellsBounds(this);
    }

    // Registers this actor's id with every target cell; an out-of-range target stops updates instead
    public final void syncTargets() {
        if (gridCells != null) {
            for (int v = 0; v < gridCells.length; v++) {
                if (gridCells[v] < 0 || gridCells[v] > LevelManager.getInstance().spatialGrid.cells.length - 1 ) {
                    // Calls the superclass directly, because this class's override would call
                    // syncTargets again and recurse on the same bad index.
                    super.setSkipUpdate(true);
                    LightingManager.visibleEffects.remove(this);
                    return;
                }
                LevelManager.getInstance().spatialGrid.getCell(gridCells[v]).getUpdateMap().put(this.uid, this);
            }
        }
    }

    @Override
    public void onEnter() {
        // Bounds are refreshed before the cell update maps are filled and the grid registration is
        // made.
        super.onEnter();
        updateBounds();
        syncTargets();
        unregisterSelf();
    }

    @Override
    public void setSkipUpdate(boolean skip) {
        super.setSkipUpdate(skip);

        // Clearing the skip flag leaves grid state untouched; setting it also drops the actor from
        // visible effects.
        if (skip) {
            LightingManager.visibleEffects.remove(this);
            syncTargets();
        }
    }

    @Override
    public void dispose() {
        // If super.dispose leads back here, the nested call returns at once; the flag is cleared
        // afterward, so a later dispose runs in full.
        if (flushing) {
            return;
        }
        flushing = true;
        super.dispose();

        flushing = false;
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offset) {
        // Nothing is drawn unless nitro is active.
        if (!GameplayScreen.nitroActive) {
            return;
        }
        super.draw(batch, offset);
    }

    @Override
    public void moveRelative(float dx, float dy, float dRotation) {
        if (!GameplayScreen.nitroActive) {
            return;
        }
        // Cell maps are synced before the move; grid registration is refreshed after it.
        syncTargets();
        super.moveRelative(dx, dy, dRotation);

        // For a parent of type 11, the actor snaps to the parent's position and rebuilds its edge
        // fields from the padding offsets.
        if (parent.typeId == 11) {
            position.posX = parent.position.posX;
            position.posY = parent.position.posY;
            x = position.posX + padding[0];
            z = position.posY + padding[1];
            y = position.posX + padding[2];
            bottomY = position.posY + padding[3];
        }

        // Position still follows the parent; only the rotation is held when ignoreParentRotation
        // is set.
        rotation += ignoreParentRotation ? 0 : dRotation;

        unregisterSelf();
    }

}
