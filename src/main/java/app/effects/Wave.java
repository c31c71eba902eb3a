/*
 * Wave is a level actor that holds a group of entities and lets them into the level under a
 * WaveManager spawner, one after another with a random pause between them. attachToWaves links
 * each scene entity to the wave named by its parentWave attribute and, for sequence waves, sorts
 * the members by order_in_wave. Once startSequence or startSimultaneous has run, update calls
 * updateSequence or updateSingle, which wait for the FrameTimer moveTask to tick and then call
 * advance to place the next entity. That entity is taken either in list order or from a RandomBag
 * of indices. Messages 606 and 607 adjust aliveCount and activeCount, which control the spawn
 * limit and the end check. Ending a wave stops the timer, activates the waveEndSwitches and resets
 * the spawner's delay, while waveConfig is one static config shared by every wave until reset
 * disposes it.
 */
package app.effects;

import app.data.ItemList;
import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.SafeMap;
import app.editor.ErrorReporter;
import app.editor.Log2;
import app.editor.Logger;
import app.game.Bounds;
import app.game.EntityListener;
import app.game.FrameTimer;
import app.game.GameEntity;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.RandomBag;
import app.game.SwitchActor;
import app.game.Track;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.newgameproject.EntityCreator;

public class Wave extends PhysicsActor2 implements EntityListener {

    /**
     * Loaded once by loadConfig and shared by every Wave; parseSettings reads its fields as
     * defaults for attributes a wave does not set.
     */
    public static RainConfig waveConfig;
    public boolean hasSpawnLimit = false;
    public WaveManager spawner;
    public float spawnDelay;
    public int maxSpawn;
    public boolean isSequence;
    public ItemList<GameEntity> objects;
    public int totalCount;
    public int remainingCount;
    public int currentIndex;
    public int spawnedCount;
    /**
     * Raised by message 606 and lowered by 607; when hasSpawnLimit is set, spawning pauses while
     * this is at or above spawnLimit.
     */
    public int activeCount;
    public boolean isRunning;
    public GameEntity currentEntity;
    public FrameTimer moveTask;
    /**
     * Only built for non-sequence waves; each spawnNext takes one index from it, so every member
     * is drawn in random order.
     */
    public RandomBag<Integer> orderQueue;
    public int aliveCount;
    public int spawnLimit;
    /**
     * Holds the two halves of a "min-max" setting, parsed as floats each time a timer is made; for
     * example "1.5-3" gives a pause drawn between 1.5 and 3.
     */
    public String[] intervalRange;
    public ItemList<SwitchActor> waveEndSwitches;

    /**
     * loadConfig must run before parseSettings, because the defaults parseSettings falls back on
     * come from waveConfig.
     */
    public Wave(LevelObjectData data) {
        super(-1, data);
        loadConfig();
        parseSettings(data.attributes);

        objects = new ItemList<>();

        listenerAdd(this);
    }
    /**
     * Besides returning the parentWave name (null when the attribute is absent), this applies the
     * comma-separated spawnlocations and the scale attribute to the entity as side effects.
     */
    public static String readParentWave(GameEntity entity) {

        String parentWave = entity.objectData.attributes.get("parentWave");
        String spawnLocs = entity.objectData.attributes.get("spawnlocations");
        if (spawnLocs != null)
            entity.spawnLocations = spawnLocs.split(",");

        if (entity.objectData.attributes.get("scale") != null)
            entity.setScale(Float.parseFloat(entity.objectData.attributes.get("scale")));

        return parentWave;
    }

    /**
     * A missing order_in_wave counts as 0; a non-numeric value throws NumberFormatException.
     */
    public static void readOrderInWave(GameEntity entity) {
        entity.orderInWave = Integer.parseInt(entity.objectData.attributes.getOrDefault("order_in_wave", "0"));
    }
    /**
     * Entities whose parentWave names no wave in LevelManager.waveMap are skipped. Sequence waves
     * are reordered only after the loop, so every member is present before its slot is checked.
     */
    public static void attachToWaves(SafeMap<String, PhysicsActor2> sceneEntities) {

        for (Object key : sceneEntities.keysArray()) {
            GameEntity entity = sceneEntities.get((String) key);

            String waveId = readParentWave(entity);

            Wave wave = LevelManager.waveMap.get(waveId);

            if (wave != null) {
                wave.addObject(entity);
                readOrderInWave(entity);
                entity.runStartupLogic();
            }
        }
        PeekIterator<String> waveIds = LevelManager.waveMap.keyIterator();
        while (waveIds.moveNext())
            if(LevelManager.waveMap.get(waveIds.getCurrent()).isSequence)
                LevelManager.waveMap.get(waveIds.getCurrent()).reorderObjects();

    }
    /**
     * Disposing and clearing the shared config makes the next Wave's loadConfig read the CSV
     * again.
     */
    public static void reset() {

        if (waveConfig != null)
            waveConfig.dispose();
        waveConfig = null;

    }

    /**
     * Clears every counter and stops the timer, but keeps the member list and orderQueue as they
     * are.
     */
    @Override
    public void setup() {
        aliveCount = 0;
        activeCount = 0;
        totalCount = 0;
        remainingCount = 0;
        currentIndex = 0;
        spawnedCount = 0;
        isRunning = false;
        if (moveTask != null) moveTask.stop();
    }

    public final void notifyWaveEnd() {
        if (waveEndSwitches != null) {
            PeekIterator<SwitchActor> it = waveEndSwitches.iterator();
            while (it.moveNext())
                it.getCurrent().activate();
        }
    }
    public final void addObject(GameEntity entity) {
        objects.add(entity);
    }
    /**
     * Compares the spawn count against the current list size; a null list counts as not all
     * spawned.
     */
    public final boolean isAllSpawned() {
        return objects != null && spawnedCount >= objects.size();
    }

    /**
     * The entity is reinserted into the level first; any type other than 9992 is then handed to
     * EntityCreator under this wave's name.
     */
    public final void spawnCurrent() {
        LevelManager.getInstance().reinsertEntity(currentEntity);
        // Type 9992 objects are not handed to EntityCreator; the wave moves on at once
        if (currentEntity.typeId == 9992) {
            if (remainingCount > 0) {
                moveTask.stop();
                advance();
            } else if (remainingCount <= 0) {
                checkWaveEnd();
            }

        } else {
            EntityCreator.addToList(LevelManager.getInstance(), currentEntity, name);
        }
    }
    /**
     * Fills the bag with every list index; for example three members give 0, 1 and 2.
     */
    public final void initOrder() {
        int size = objects.size();
        Integer[] items = new Integer[size];
        for (int i = 0; i < size; i++)
            items[i] = i;
        orderQueue = new RandomBag<>(items);
    }

    /**
     * Both branches prepare the entity the same way and differ only in where the index comes from:
     * currentIndex for sequences, orderQueue otherwise.
     */
    public final void spawnNext() {

        if (isSequence && currentIndex < objects.size()) {


            currentEntity = objects.get(currentIndex);

            float scale = currentEntity.scaleX;
            // Grows the current scale by waveNumber times waveCounter percent; for example scaleX
            // 1, waveNumber 2 and waveCounter 10 give 1 + 1 × 2 × 0.1 = 1.2.
            currentEntity.scaleY = currentEntity.scaleX = scale + scale * spawner.waveNumber * (spawner.waveCounter / 100f);

            currentEntity.setSkipUpdate(false);
            currentEntity.wave = this;
            currentEntity.onMessage(606, currentEntity);
            PhysicsActor2 spawnPos = pickSpawnPoint();
            // The entity is placed on a spawn point before message 604 and track attachment, so
            // both see the new position.
            currentEntity.position.set(spawnPos.position);
            currentEntity.onMessage(604, spawner);

            if(currentEntity.track !=null){
                currentEntity.track.attachTo(currentEntity);
            }



            // A fresh timer with a new random pause is made for every spawn; advance runs when
            // updateSequence sees it tick.
            moveTask = new FrameTimer(PlatformService.randomRange(Float.parseFloat(intervalRange[0]), Float.parseFloat(intervalRange[1])));
            moveTask.start();
            spawnCurrent();


        } else if (spawnedCount <= objects.size()) {
            int index = orderQueue.take();


            currentIndex = index;

            currentEntity = objects.get(currentIndex);


            float scale = currentEntity.scaleX;
            currentEntity.scaleY = currentEntity.scaleX = scale + scale * spawner.waveNumber * (spawner.waveCounter / 100f);

            currentEntity.setSkipUpdate(false);
            currentEntity.wave = this;
            currentEntity.onMessage(606, currentEntity);
            PhysicsActor2 spawnPos = pickSpawnPoint();
            currentEntity.position.set(spawnPos.position);

            currentEntity.onMessage(604, spawner);

            if(currentEntity.track !=null){
                currentEntity.track.attachTo(currentEntity);
            }
            moveTask = new FrameTimer(PlatformService.randomRange( Float.parseFloat(intervalRange[0]), Float.parseFloat(intervalRange[1]) ));
            moveTask.start();
            spawnCurrent();


        }
    }
    /**
     * Stops the pending timer before activating the switches so no further spawn fires after the
     * wave ends.
     */
    public final void endWave() {
        if (moveTask != null) moveTask.stop();
        notifyWaveEnd();
        spawner.resetSpawnDelay();
    }
    public final PhysicsActor2 pickSpawnPoint() {
        // A spawn location name is drawn at random and matched against the spawner's linked
        // objects, ignoring case.
        // An entity without spawnlocations matches no name and takes the fallback below.
        String name = currentEntity.spawnLocations == null ? null : currentEntity.spawnLocations[PlatformService.randomIntRange( 0, currentEntity.spawnLocations.length)];
        for (int i = 0; i < spawner.linkedObjects.size(); i++) {
            PhysicsActor2 actor = spawner.linkedObjects.get(i);


            if (actor.name.equalsIgnoreCase(name))
                return actor;
        }

        // no match: pick any linked object, else the spawner itself
        if(spawner.linkedObjects.size()>0 && spawner.linkedObjects.get(0)!=null) return spawner.linkedObjects.get(PlatformService.randomInt(spawner.linkedObjects.size()));

        // Reached when the spawner has no linked objects or its first linked object is null.
        return spawner;
    }
    public final void loadConfig() {
        // Only the first Wave built after a reset creates the config; later waves reuse it.
        if (waveConfig == null) waveConfig = new RainConfig("Configs/GameObjects/Wave.csv");
    }
    /**
     * remainingCount is derived from the counts, not decremented; for example totalCount 5 and
     * spawnedCount now 3 give 2 remaining.
     */
    public final void advance() {
        currentIndex++;
        spawnedCount++;
        remainingCount = totalCount - spawnedCount;
        spawnNext();
    }
    public void stop() {
        isRunning = false;
    }
    public final void parseSettings(SafeMap<String, String> attributes) {
        String temp;

        // The interval falls back on a config field and is split on "-", so a value without "-"
        // leaves a single-element array.
        temp = attributes.containsKey("intervalBetweenTwoObjects") ? attributes.get("intervalBetweenTwoObjects") : waveConfig.textureName;
        String[] splist = temp.split("-");
        intervalRange = splist;

        temp = attributes.containsKey("isLoop") ?  attributes.get("isLoop") : waveConfig.loopFlag+"";

        temp = attributes.containsKey("isSequence") ?  attributes.get("isSequence") : waveConfig.visibleFlag+"";
        // Boolean.parseBoolean gives true only for "true" in any case, so any other value makes a
        // random-order wave.
        isSequence = Boolean.parseBoolean(temp);

        attributes.containsKey("countAsSurvivalWave");

        // The limit is enforced only when this attribute is present; otherwise hasSpawnLimit stays
        // false.
        if (attributes.containsKey("limitSpawnedEnemies")) {
            hasSpawnLimit = true;
            spawnLimit = Integer.parseInt(attributes.get("limitSpawnedEnemies"));
        }
    }
    /**
     * Registers each member in the level's entity list and in the render, trigger or node map of
     * each grid cell it covers, then reinitializes it.
     */
    public void initObjects() {
        for (int i = 0; i < objects.size(); i++) {
            GameEntity go = objects.get(i);


            LevelManager.getInstance().entities.add(go);

            if(go.gridCells != null){
                for ( int cellCounter = 0 ; cellCounter < go.gridCells.length ; cellCounter++ ) {
                    // One out-of-range cell index marks the entity as skipped and stops the loop;
                    // cells registered before it keep the entity.
                    if (go.gridCells [ cellCounter ] < 0 || go.gridCells [ cellCounter ] > LevelManager.getInstance().spatialGrid.cells.length-1 ) {
                        go.setSkipUpdate(true);
                        break;
                    } else {
                        LevelManager.getInstance().spatialGrid.getCell(go.gridCells [ cellCounter ] ).getRenderMap().put(go.uid, go);

                        if ( go.physics != null ) {
                            // A trigger goes into the cell's trigger map, any other physics entity
                            // into its node map. An entity without physics goes only into the
                            // render map.
                            if ( go.physics.isTrigger ) {
                                LevelManager.getInstance().spatialGrid.getCell(go.gridCells [ cellCounter ] ).getTriggerMap().put(go.uid, go);
                            } else {
                                LevelManager.getInstance().spatialGrid.getCell(go.gridCells [ cellCounter ] ).getNodeMap().put(go.uid, go);
                            }
                        }
                    }
                }
            }

            objects.get(i).reinitialize();
            objects.get(i).updateCinematic();
            objects.get(i).updateBounds();
        }
    }

    /**
     * Each member is replaced at the same index with a new entity built from its own objectData,
     * so list order and order_in_wave hold.
     */
    public void refreshObjects() {

        for (int i = 0; i < objects.size(); i++) {

            // objects in special states and type 9992 objects are kept as they are
            if (!VehicleStates.isSpecialState(objects.get(i).typeId)) {

                if (objects.get(i).typeId != 9992) {
                    LevelObjectData levelObjectData = objects.get(i).objectData;
                    objects.removeAt(i);

                    GameEntity go = spawner.entityCreator.getGameObject(LevelManager.getInstance(), levelObjectData);
                    objects.insert(i, go);


                    // The replacement is registered in sceneEntities under its name, replacing any
                    // entry with that name.
                    LevelManager.sceneEntities.put(go.name, go);
                    objects.get(i).finishMove();
                    readParentWave(objects.get(i));
                    readOrderInWave(go);
                }

            }

        }
        // Startup logic runs for every member, including those kept unchanged, before tracks are
        // attached to the refreshed list.
        for (int j = 0; j < objects.size(); j++) {
            objects.get(j).runStartupLogic();
        }
        Track.attachMatching( LevelManager.getInstance().paths, objects );

        afterRefresh();

    }

    public final void afterRefresh() {
    }

    /**
     * Non-loop waves end and stop updating once all are spawned and none are alive. Loop waves
     * reset and end when none are alive, or even with live members when they are the spawner's
     * only wave.
     */
    public final void checkWaveEnd() {
        if (isAllSpawned() && !spawner.isLoop && aliveCount <= 0) {
            setSkipUpdate(true);
            endWave();
        } else if (isAllSpawned() && spawner.isLoop && aliveCount <= 0) {

            setup();
            endWave();
        } else if (isAllSpawned() && spawner.isLoop && spawner.waves.size() == 1) {
            setup();
            endWave();

        }
    }

    /**
     * Follows the same three end cases as checkWaveEnd, but tests remainingCount instead of
     * isAllSpawned; with members left it falls through to updateSequence.
     */
    public final void updateSingle() {
        if (hasSpawnLimit && activeCount >= spawnLimit) return;

        if (remainingCount <= 0) {
            if (!spawner.isLoop && aliveCount <= 0) {
                setSkipUpdate(true);
                endWave();
            } else if (spawner.isLoop && aliveCount <= 0) {
                setup();
                endWave();
            } else if (spawner.isLoop && spawner.waves.size() == 1) {
                setup();
                endWave();
            }
        } else {
            updateSequence();
        }
    }
    /**
     * Only resets counters and marks the wave running; no entity is spawned until startSequence or
     * startSimultaneous runs.
     */
    public void start() {

        setup();
        isRunning = true;
        if (moveTask != null) moveTask.stop();
        spawner.resetSpawnDelay();
    }

    public void activate() {
        isRunning = true;
    }

    /**
     * Places each member at the index given by its order_in_wave; for example orders 2, 0, 1
     * rebuild the list as the members with 0, 1 and 2.
     */
    public final void reorderObjects() {

        GameEntity[] orderedEntities = new GameEntity[objects.size()];
        GameEntity object;
        for (int j = 0; j < objects.size(); j++) {
            object = objects.get(j);
            try {
                // Each order_in_wave must be unique and lie in 0..size-1. A taken slot throws, and
                // that RuntimeException is not caught here. An out-of-range order is only
                // reported and the entity is left out; empty slots are not put in the rebuilt list.
                if (orderedEntities[object.orderInWave] != null) {
                    throw new RuntimeException("Order In Wave slot is not empty: " + object + ", " + name + ", order:" + object.orderInWave);
                }

                orderedEntities[object.orderInWave] = object;
            } catch (ArrayIndexOutOfBoundsException e) {
                ErrorReporter.error(name + ": invalid order_in_wave: " + object.orderInWave);
            }
        }
        objects.clear();
        for (int j = 0; j < orderedEntities.length; j++) {
            object = orderedEntities[j];
            if (object != null)
                objects.add(object);
        }
    }

    /**
     * Counts the first entity as spawned before spawnNext places it; for example 4 members give
     * spawnedCount 1 and remainingCount 3.
     */
    public void startSequence() {
        totalCount = objects.size();
        if (!isSequence) initOrder();
        spawnedCount++;
        remainingCount = totalCount - spawnedCount;

        isRunning = true;
        spawner.setSpawnDelay(spawnDelay);
        spawnNext();
    }
    /**
     * Spawns nothing at once: currentIndex -1 makes the first advance, after the timer ticks,
     * reach index 0, and spawnedCount is left as it was.
     */
    public void startSimultaneous() {

        totalCount = objects.size();
        if (!isSequence) initOrder();
        remainingCount = totalCount - spawnedCount;
        isRunning = true;
        spawner.setSpawnDelay(spawnDelay);
        moveTask = new FrameTimer(PlatformService.randomRange(Float.parseFloat(intervalRange[0]), Float.parseFloat(intervalRange[1])));
        moveTask.start();
        currentIndex = -1;

    }

    // Counts the objects of this wave that are alive
    @Override
    public void onMessage(int message, GameEntity source) {
        // Messages other than 606 and 607 go only to the parent handler.
        super.onMessage(message, source);

        switch (message) {
            case 607:
                aliveCount--;
                activeCount--;
                break;
            case 606:
                aliveCount++;
                activeCount++;
                break;
        }
    }
    @Override
    public void onSignal(int message) {
    }

    @Override
    public void onLoaded() {
        super.onLoaded();

        // Names are comma-separated and looked up in sceneEntities, so those entities must already
        // be registered when onLoaded runs.
        if (objectData.attributes.containsKey("waveEndSwitch")) {
            waveEndSwitches = new ItemList<>();
            String[] names = objectData.attributes.get("waveEndSwitch").split(",");
            for (String name2 : names) {
                SwitchActor sw = (SwitchActor) LevelManager.sceneEntities.get(name2);
                waveEndSwitches.add(sw);
            }
        }
    }
    @Override
    public void onEntityCreated(GameEntity entity) {

    }
    @Override
    public void onEntityDestroyed(GameEntity object) {
    }
    @Override
    public void update() {
        // Nothing happens until a start method sets isRunning; stop clears it without touching the
        // timer.
        if (!isRunning) return;

        // A single-member wave takes updateSingle, which can end a looping wave with its one
        // member still alive.
        if (objects.size() == 1)
            updateSingle();
        else {
            updateSequence();
        }
    }
    @Override
    public void onExit() {
    }
    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offset) {
        // Logs the alive count for running waves only, and only while logging is enabled.
        if (!Logger.enabled) return;
        if (isRunning)
            Log2.logPair(this, aliveCount);
    }

    public final void updateSequence() {
        // The spawn limit pauses spawning only; the end check below still runs once nothing
        // remains.
        if (remainingCount > 0) {
            if (hasSpawnLimit && activeCount >= spawnLimit) return;
            // advance runs only on the frame the timer reports a tick, and the timer is stopped
            // first so that tick is not handled twice.
            if (moveTask != null && moveTask.tick()) {
                moveTask.stop();
                advance();
            }

        } else {
            checkWaveEnd();
        }

    }

    @Override
    public boolean intersects(Bounds bounds) {
        // The bounds are ignored; the wave counts as intersecting exactly while its spawner is
        // activated.
        return spawner.activated;
    }
    @Override
    public boolean isActiveNear(Bounds bounds) {
        return true;
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        // Always false, so this actor is never linked to other objects.
        return false;
    }

    public void onPause() {

    }

}
