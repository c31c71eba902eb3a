package app.effects;

import app.game.FrameTimer;
import app.game.GameEntity;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.ui.group.CollisionManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.newgameproject.EntityCreator;

/**
 * After its wave spawns, moves the spawned actors to the ignoreCollisions layer until the timer
 * runs out, then restores them.
 */
public class WaveSpawner extends PhysicsActor2 {
    protected WaveSpawner() {
        super(0);
    }

    /**
     * A "waveSpawner" object of the level (typeId 1113, which a switch's belongsTo looks for):
     * once its children have left it, it turns on the switch that belongs to it and keeps that
     * switch's actors off collisions for ignoreCollisionsTime seconds (default 1).
     */
    public WaveSpawner(LevelObjectData data) {
        super(1113, data);
        position4 = new Vector3();
        waitStatus = new FrameTimer(Float.parseFloat(data.attributes.getOrDefault("ignoreCollisionsTime", "1")));
        // as setup leaves them; setup itself runs only when the level restarts
        spawned = false;
        forceSpawn = true;
        // the record's bounds around it: the level updates it while they are near the view
        x = position.posX + data.bounds[0];
        y = position.posX + data.bounds[2];
        z = position.posY + data.bounds[1];
        bottomY = position.posY + data.bounds[3];
    }

    public Vector3 position4;
    public SwitchActor spawner;
    public FrameTimer waitStatus;
    public boolean spawned, forceSpawn;
    public int[] savedCollisionGroups;
    public boolean isDisposing;

    @Override
    public boolean canBeRemoved() {
        // Never removed, so the timer can finish and restore the layers.
        return false;
    }

    @Override
    public void setup() {
        // Only top-level waves register themselves with the level; child waves carry a
        // "parentWave" attribute.
        if (!objectData.attributes.containsKey("parentWave")) {
            EntityCreator.addToList(LevelManager.getInstance(), this, this.name);
            LevelManager.getInstance().reinsertEntity(this);
        }

        spawned = false;
        // forceSpawn makes the first empty-children update disable collisions whatever position4
        // holds.
        forceSpawn = true;
    }

    public final void disableCollisions() {
        this.spawner.activate();

        ToggleSetting[] actorDefs = this.spawner.getActorDefs();
        // Same indexing as the actor defs; skipped entries stay 0.
        savedCollisionGroups = new int[actorDefs.length];
        for (int i = 0; i < actorDefs.length; i++) {
            GameEntity entity = actorDefs[i].getEntity();

            // Each actor's current layer is saved, so one already on ignoreCollisions is
            // restored to it.
            if (entity.physics != null && entity.physics.display != null) {
                savedCollisionGroups[i] = entity.physics.display.getLayerIndex();
                entity.physics.display.setLayerName("ignoreCollisions");
            }
        }
        this.waitStatus.start();
    }

    @Override
    public void dispose() {
        if (isDisposing) return;
        isDisposing = true;

        super.dispose();
        this.spawner = null;
        position4 = null;

        isDisposing = false;
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        return false;
    }

    @Override
    public void updateSpeedIfEnabled() { }

    @Override
    public void onSignal(final int animationId) { }

    @Override
    public void update() {

        // The spawned latch makes this run only once.
        if (children.size() == 0 && !spawned) {
            spawned = true;
            if ((position4.posX == 0 && position4.posY == 0) || forceSpawn) {
                disableCollisions();
            }
        }

        // Restore the saved collision layers once the timer has run out
        if (this.waitStatus.tick()) {
            ToggleSetting[] toggleSettings = this.spawner.getActorDefs();
            for (int j = 0; j < toggleSettings.length; j++) {
                GameEntity toggleSetting = toggleSettings[j].getEntity();

                // Only actors still on ignoreCollisions are restored, so a layer changed meanwhile
                // is left alone.
                if (toggleSetting.physics != null && toggleSetting.physics.display != null && toggleSetting.physics.display.getLayerIndex() == CollisionManager.getLayerIndex("ignoreCollisions")) {
                    toggleSetting.physics.display.setLayerIndex(savedCollisionGroups[j]);
                }
            }

            this.waitStatus.stop();
            // Stops updating, so the restore runs once.
            setSkipUpdate(true);
        }
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 cameraPos) {
    }

    @Override
    public void onExit() {
    }
}
