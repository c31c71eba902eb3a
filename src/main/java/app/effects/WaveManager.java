/*
 * Scene entity that spawns its waves one after another, either in sorted order or in a random
 * order drawn from a bag, under control of switch messages. linkWaves and linkObjects attach waves
 * and objects whose belongsTo attribute names this manager. setup then resets every wave. An
 * activation switch sorts the waves by maxSpawn and spawns the first of the pass. After that,
 * update waits for spawnDelay to fire, advances, and spawns the next wave, loops or stops.
 */
package app.effects;

import app.data.ItemList;
import app.data.PlatformService;
import app.data.SafeMap;
import app.editor.Logger;
import app.game.Bounds;
import app.game.LevelManager;
import app.game.FrameTimer;
import app.game.GameEntity;
import app.game.PhysicsActor2;
import app.game.RandomBag;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.camera.node.CameraManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.taltavik.newgameproject.EntityCreator;

public class WaveManager extends PhysicsActor2 {
    /**
     * Loaded once by the first manager constructed and shared by all of them; reset disposes it,
     * so the next manager constructed loads it again.
     */
    public static RainConfig waveConfig;
    public boolean activated;
    public FrameTimer spawnDelay;
    /**
     * spawnIndex counts the waves spawned in the current pass, and nextSequenceIndex picks the
     * wave in sequence mode; update increments the two together.
     */
    public int spawnIndex;
    public int waveCounter = 0;
    public boolean activatedFromWaveSwitch;
    public int startWave;

    /**
     * Pass counter starting at 1; waves are added to the entity list only during pass 1, so later
     * loops do not add them again.
     */
    public int waveNumber;
    public String[] intervalRange;
    public ItemList<Wave> waves;
    public boolean isLoop;
    public boolean isSequence;
    public int nextSequenceIndex;
    public RandomBag<Integer> randomOrder;
    public EntityCreator entityCreator;
    public GameEntity waveSwitch;
    public ItemList<PhysicsActor2> linkedObjects;
    public Wave currentSpawnedWave;

    public WaveManager(LevelObjectData levelObject){
        super(-1, levelObject);
        loadWaveConfig();
        readWaveSettings(levelObject.attributes);

        waves = new ItemList<>();
        linkedObjects = new ItemList<>();
        // The initial delay uses only the lower bound of intervalRange.
        spawnDelay = new FrameTimer(Float.parseFloat(intervalRange[0]));
        waveNumber = 1;
        entityCreator = new EntityCreator();

        // startWaveAt counts from 1, so a value of 3 starts a sequence at index 2.
        if(startWave > 1 && isSequence){
            nextSequenceIndex = startWave - 1;
            spawnIndex = nextSequenceIndex;
        }
    }

    public static void reset(){
        if(waveConfig != null)
            waveConfig.dispose();
        waveConfig = null;
    }

    public static void linkWaves(SafeMap<String, Wave> waves){
        Object[] keys = waves.keysArray();

        for(Object key : keys){
            Wave wave = waves.get((String)key);
            String spawnerName = wave.objectData.attributes.get("belongsTo");
            // The named entity is cast, so a belongsTo that names something other than a
            // WaveManager throws ClassCastException.
            WaveManager spawner = (WaveManager) LevelManager.sceneEntities.get(spawnerName);
            // These attributes are applied to the wave even when no manager with that name exists;
            // waveNumber is stored as maxSpawn, the key the waves are later sorted by.
            if (wave.objectData.attributes.get("delayForNextWave") != null) {
                wave.spawnDelay = Float.parseFloat(wave.objectData.attributes.get("delayForNextWave"));
            }
            if (wave.objectData.attributes.get("waveNumber") != null) {
                wave.maxSpawn = Integer.parseInt(wave.objectData.attributes.get("waveNumber"));
            }
            if(spawner != null){
                spawner.addWave(wave, spawner);
            }
        }
    }

    public static void linkObjects(SafeMap<String, PhysicsActor2> objects){
        Object[] keys = objects.keysArray();

        for(Object key : keys){
            PhysicsActor2 object = objects.get((String)key);
            String spawnerNameList = object.objectData.attributes.get("belongsTo");
            // belongsTo can list several managers separated by commas, and the object is linked to
            // each one found, so "a,b" links it to both a and b.
            String[] spawnerNames = spawnerNameList.split(",");
            for(String spawnerName : spawnerNames) {
                WaveManager spawner = (WaveManager) LevelManager.sceneEntities.get(spawnerName);
                if(spawner != null) {
                    spawner.addLinkedObject(object);
                }
            }
        }
    }

    public static void sortWavesByNumber(ItemList<Wave> waves){
        int len = waves.size();

        // Ascending bubble sort on maxSpawn; the strict comparison keeps equal keys in their
        // original order. Example: in the first pass [3, 1, 2] becomes [1, 3, 2] and then [1, 2,
        // 3].
        for (int i = 0; i < len; i++)
        {
            // Last i elements are already in place
            for (int j = 1; j < len-i; j++)
            {
                if (waves.get(j-1).maxSpawn > waves.get(j).maxSpawn)
                {
                    Wave temp = waves.get(j-1);
                    Wave temp1 = waves.get(j);
                    // Swaps the pair by removing and inserting: after the first two steps the
                    // later wave briefly appears twice, and the last two steps replace that
                    // duplicate with the earlier wave, so the list size is the same afterwards.
                    waves.removeAt(j - 1);
                    waves.insert(j - 1, temp1);
                    waves.removeAt(j);
                    waves.insert(j, temp);
                }
            }
        }
    }

    @Override
    public void setup() {
        activated = false;
        // activated is cleared here, so waves start only on a later activation switch; each wave
        // then gets initObjects followed by reinitialize.
        EntityCreator.addToList(LevelManager.getInstance(), this, name);
        spawnIndex = 0;
        nextSequenceIndex = 0;
        for (int i = 0; i < waves.size(); i++) {
            waves.get(i).initObjects();
            waves.get(i).reinitialize();
        }
    }

    public final void addLinkedObject(PhysicsActor2 object){
        linkedObjects.add(object);
    }

    public final void addWave(Wave wave, WaveManager parent){
        wave.spawner = parent;
        waves.add(wave);
    }

    @Override
    public boolean isActiveNear(Bounds b) {
        return this.intersects(b);
    }

    @Override
    public boolean intersects(Bounds other) {
        // Reports overlap only while activated, so isActiveNear depends on activation alone and
        // not on any geometry.
        return activated;
    }

    @Override
    public void update() {
        if(activated){
            // Advances only when spawnDelay fires, which requires it to have been started through
            // resetSpawnDelay.
            if(spawnDelay.tick()){
                spawnDelay.stop();

                ++nextSequenceIndex;
                ++spawnIndex;

                // A true result means the pass ended and was already handled, sometimes by
                // spawning the next pass's first wave, so spawning again here would start two
                // waves.
                if(!updateWaveProgress()) {
                    spawnCurrentWave();
                }
            }
        }
    }

    public final boolean updateWaveProgress(){
        // Without looping, running past the last wave either stops the manager or, when it was
        // triggered from a wave switch, refreshes the waves and deactivates, so a later activation
        // replays them from index 0.
        if(!isLoop && spawnIndex >= waves.size()){
            if(!activatedFromWaveSwitch){
                stopWaves();
            } else {
                for(int i = 0; i < waves.size(); i++){
                    waves.get(i).refreshObjects();
                }

                spawnIndex = 0;
                nextSequenceIndex = 0;

                activated = false;
            }
            return true;
        } else {
            // With looping, passing the end raises the pass counter and restarts from index 0.
            // Example with 3 waves: after the third wave, spawnIndex 3 resets to 0, waveNumber
            // goes from 1 to 2 and wave 0 spawns.
            if(spawnIndex >= waves.size()){
                waveNumber++;
                spawnIndex = 0;
                nextSequenceIndex = 0;
                for(int i = 0; i < waves.size(); i++){
                    waves.get(i).refreshObjects();
                }
                spawnCurrentWave();
                return true;
            }
        }
        return false;
    }

    public final void spawnCurrentWave(){
        // Sequence mode picks the wave by nextSequenceIndex; otherwise the index comes from
        // randomOrder, which buildSequenceOrder must have created first, as startWaves does.
        if(isSequence && nextSequenceIndex < waves.size()){
            Wave currentWave = waves.get(nextSequenceIndex);
            if (waveNumber == 1)
                EntityCreator.addToList(LevelManager.getInstance(), currentWave, name);
            currentWave.reinitialize();
            currentWave.setSkipUpdate(false);
            currentWave.startSequence();
            currentSpawnedWave = currentWave;
        } else if(spawnIndex < waves.size()){
            Wave currentWave = waves.get(randomOrder.take());
            if (waveNumber == 1)
                EntityCreator.addToList(LevelManager.getInstance(), currentWave, name);
            currentWave.reinitialize();
            currentWave.setSkipUpdate(false);
            currentWave.startSequence();
            currentSpawnedWave = currentWave;
        }
    }

    public final void spawnCurrentWavePaused(){
        if(isSequence && nextSequenceIndex < waves.size()){
            Wave currentWave = waves.get(nextSequenceIndex);
            if (waveNumber == 1)
                EntityCreator.addToList(LevelManager.getInstance(), currentWave, name);
            currentWave.reinitialize();
            currentWave.setSkipUpdate(false);
            // Picks the wave the same way as spawnCurrentWave, but starts it through
            // startSimultaneous instead of startSequence.
            currentWave.startSimultaneous();
            currentSpawnedWave = currentWave;
        } else if(spawnIndex < waves.size()){
            Wave currentWave = waves.get(randomOrder.take());
            if (waveNumber == 1)
                EntityCreator.addToList(LevelManager.getInstance(), currentWave, name);
            currentWave.reinitialize();
            currentWave.setSkipUpdate(false);
            currentWave.startSimultaneous();
            currentSpawnedWave = currentWave;
        }
    }

    @Override
    public void initKeepAlive() {
        // keepAlive defaults to true when the attribute is absent, and a manager that is kept
        // alive has its name removed from the level's entity names.
        String keepAlive = objectData.attributes.getOrDefault("keepAlive", "true");
        this.keepAlive = Boolean.parseBoolean(keepAlive);
        if (this.keepAlive)
            LevelManager.getInstance().removeEntityName(this);
    }

    public final void buildSequenceOrder(){
        int sequenceLength = waves.size();
        Integer[] sequence = new Integer[sequenceLength];
        for(int i = 0; i < sequenceLength; i++){
            sequence[i] = i;
        }
        // Holds the indices 0 to n-1 of the waves as they are ordered at call time, so the waves
        // must be sorted before this runs.
        randomOrder = new RandomBag<>(sequence);
    }

    public void resetSpawnDelay(){
        spawnDelay.start();
    }

    public void setSpawnDelay(float delay){
        spawnDelay = createSpawnDelay(delay);
    }

    @Override
    public void draw(PolygonSpriteBatch g, Vector3 cameraPosition) {
    }

    @Override
    public void onExit() {
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        return false;
    }

    @Override
    public void onUnhandledFloatSwitch(SwitchActor origin, ToggleSetting setting, String extraParam, float intensity) {
        if (extraParam.equalsIgnoreCase("activation")) {
            if (intensity == 1f) {
                if (activated) {
                } else {
                    activated = true;
                    startWaves();
                }
            } else if (intensity == 0f) {
                if (activated) {
                    stopWaves();
                }
            }
        } else if (extraParam.equalsIgnoreCase("activationAndPause")) {
            if (intensity == 1f) {
                if (!activated) {
                    activated = true;
                    // Spawns the first wave and then clears activated so that update does not
                    // advance; the wave is stopped straight away unless the delay timer is
                    // running.
                    sortWaves();
                    if (!isSequence) {
                        buildSequenceOrder();
                    }
                    spawnCurrentWavePaused();
                    activated = false;
                    if (currentSpawnedWave != null && !spawnDelay.isRunning())
                        currentSpawnedWave.stop();
                }
            } else if(intensity == 0f) {
                if(activated){
                    stopWaves();
                }
            }
        } else if (extraParam.equalsIgnoreCase("pause")) {
            if(intensity == 1.0){
                activated = false;
                if(currentSpawnedWave != null && !spawnDelay.isRunning())
                    currentSpawnedWave.stop();
            }
        } else if (extraParam.equalsIgnoreCase("resume")) {
            if(intensity == 1.0){
                activated = true;
                if(currentSpawnedWave != null && !spawnDelay.isRunning())
                    currentSpawnedWave.activate();
            }
        } else if (extraParam.equalsIgnoreCase("restart")) {
            // Any intensity other than 1 leaves the manager deactivated; 1 reactivates it and
            // restarts currentSpawnedWave, which must already exist.
            activated = false;
            if(intensity == 1.0){
                activated = true;
                currentSpawnedWave.start();
            }
        } else if (extraParam.equalsIgnoreCase("lockScreenAndPlayer")) {
            if(intensity == 1.0){
                CameraManager.pause();
            } else if(intensity == 0.0){
                CameraManager.resume();
            }
        } else if(extraParam.equalsIgnoreCase("scale")) {
            setScale(intensity);
        } else if(extraParam.equalsIgnoreCase("rotation")) {
            rotation = intensity;
        }
    }

    @Override
    public void onSignal(int signalId) {

    }

    public final void stopWaves(){
        // Resumes the camera in case lockScreenAndPlayer paused it, then notifies the switch named
        // by belongsTo and stops further updates of this manager.
        CameraManager.resume();
        findWaveSwitch();
        if(waveSwitch != null)
            waveSwitch.onMessage(604, this);
        setSkipUpdate(true);
    }

    public final void findWaveSwitch(){
        String parentSwitch = objectData.attributes.get("belongsTo");
        waveSwitch = LevelManager.sceneEntities.get(parentSwitch);
        if(waveSwitch == null){
            Logger.log("ERORR :Exist Switch Not Found!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!!! " + parentSwitch);
        }
    }

    public final FrameTimer createSpawnDelay(float delayInSeconds){
        // A value of -1 asks for a random delay within intervalRange, so "2-5" draws a value
        // between 2 and 5; any other value is used as given.
        if(delayInSeconds == -1)
            return new FrameTimer(PlatformService.randomRange(Float.parseFloat(intervalRange[0]), Float.parseFloat(intervalRange[1])));
        else
            return new FrameTimer(delayInSeconds);
    }

    public final void startWaves(){
        sortWaves();
        if(!isSequence)
            buildSequenceOrder();
        spawnCurrentWave();
    }

    public final void loadWaveConfig() {
        if(waveConfig == null){
            waveConfig = new RainConfig("Configs/GameObjects/WaveManager.csv");
        }
    }

    public final void readWaveSettings(SafeMap<String, String> attributes){
        // Each setting falls back to the shared config when its attribute is absent, which is why
        // the constructor calls loadWaveConfig before this method.
        String range = attributes.containsKey("intervalBetweenTwoWaves") ? attributes.get("intervalBetweenTwoWaves") : waveConfig.layerName;
        intervalRange = range.split("-");

        isLoop = attributes.containsKey("isLoop") ? Boolean.parseBoolean(attributes.get("isLoop")) : waveConfig.loopFlag;
        isSequence = attributes.containsKey("isSequence") ? Boolean.parseBoolean(attributes.get("isSequence")) : waveConfig.visibleFlag;
        activatedFromWaveSwitch = attributes.containsKey("isActivatedFromWaveSwitch") ? Boolean.parseBoolean(attributes.get("isActivatedFromWaveSwitch")) : waveConfig.randomFlag;
        startWave = Integer.parseInt(attributes.getOrDefault("startWaveAt", "1"));
    }

    public final void sortWaves(){
        sortWavesByNumber(waves);
    }
}
