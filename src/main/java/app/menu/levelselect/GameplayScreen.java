/*
 * Runs one level of the vehicle game: the constructor shows a loading screen and loads analytics
 * and ad settings, initLevel then builds the Box2D world, the rivals, the controls, the level data
 * and the overlay screens, and onRecycle advances play one tick per call. The static activeScreen
 * is the hub: while it holds a screen (pause, results, coin purchase, loading), updates, touches
 * and most drawing go to that screen and the world stands still. While it is null, stepPhysics
 * steps the world, handles restart and slow motion, and can log body poses for saveRecording to
 * write as a CSV. dispose and init tear everything down, and resetStatics or clearState clear the
 * shared statics.
 */
package app.menu.levelselect;

import ad.manager.AdManager;
import app.data.AnalyticsClient;
import app.data.AnimationPlayer;
import app.data.EventListener;
import app.data.GameConfig;
import app.data.ItemList;
import app.data.MainGame;
import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.EntityEditor;
import app.editor.Log2;
import app.editor.Logger;
import app.effects.AdditiveVfx;
import app.effects.AssetCache;
import app.effects.BikeActor;
import app.effects.BikeContactListener;
import app.effects.CheckpointLayer;
import app.effects.FadeController;
import app.effects.FireScreenEffect;
import app.effects.FireVfx;
import app.effects.InputStage;
import app.effects.ParticleEffectObject;
import app.effects.ParticleVfx;
import app.effects.ProgressTrack;
import app.effects.SoundManager;
import app.effects.TextureHandle;
import app.effects.VehicleRegistry;
import app.gameplay.scene.GameSettings;
import app.gameplay.scene.PlayScene;
import app.physics.BodyHolder;
import app.scene.CoinPurchaseScreen;
import app.scene.LevelResultScene;
import app.scene.LoadingScreen;
import app.scene.PauseScreen;
import app.effects.VehicleStates.SoundIds;
import app.game.Actor;
import app.game.BaseScreen;
import app.game.Bounds;
import app.game.BundleManager;
import app.game.CameraShake;
import app.game.Component;
import app.game.EntityListener;
import app.game.FrameTimer;
import app.game.GameEntity;
import app.game.GameInit;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.SceneNode;
import app.game.ShakeCamera;
import app.game.Vector3;
import app.game.WorldLoader;
import app.camera.node.CameraManager;
import game.cinematic.CinematicManager;
import app.ui.group.CollisionManager;
import app.ui.group.CompositeShape;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;
import com.taltavik.newgameproject.EntityCreator;

import java.text.SimpleDateFormat;
import java.util.Date;

public class GameplayScreen extends Component implements EntityListener, EventListener {

    /**
     * Screen currently shown over the game, or null while the level is being played;
     * setActiveScreen is the normal way to change it.
     */
    public static BaseScreen activeScreen;
    public static PlayScene player;
    /**
     * Number of recorded runs loaded as rivals, capped at 3 in initRivals.
     */
    public static int rivalCount;
    public static GameplayScreen instance;
    public static String debugLabel;
    public static float debugValue;
    /**
     * Counts stepPhysics calls; reset to 0 only by resetStatics.
     */
    public static int frameCounter;
    /**
     * Throttles how often box2dStepNanos is refreshed in stepPhysics.
     */
    public static FrameTimer box2dTimer;
    public static boolean nitroActive;
    /**
     * While it runs, renderOverlay keeps debugLabel on screen; once it ticks (and the camera is
     * not shaking) the label is cleared.
     */
    public static FrameTimer debugLabelTimer;

    static {
        PlatformService.hashString("nitro_off");
        nitroActive = false;
        debugLabelTimer = new FrameTimer(1.0f);
    }

    // Control the state of the scene
    public boolean levelFinished;
    /**
     * When true, onRecycle counts frames toward elapsedSeconds; initLevel turns it on only for
     * levels without a "LevelStartSignal" entity.
     */
    public boolean timerRunning;
    /**
     * Gates gear changes in onKey and onTouch; initControls leaves it false.
     */
    public boolean controlsEnabled;
    /**
     * When true, and while timerRunning is also true, stepPhysics appends each frame's body poses
     * to recordingLog, and completeStage saves them.
     */
    public boolean autoDrive;
    /**
     * Cleared by restartLevel so the next stepPhysics deactivates bodies once more.
     */
    public boolean physicsInitialized;
    /**
     * While true, onRecycle skips the whole gameplay tick, physics included, until
     * decelerationTimer finishes (see startDeceleration).
     */
    public boolean slowMotionActive;

    public ProgressTrack background;
    public BikeActor[] rivals;
    public World world;
    public Actor autoDriveButton;
    public Actor musicButton;
    public Actor restartButton;
    public Actor pauseButton;
    public AnimationPlayer accelerateSprite;
    public AnimationPlayer brakeSprite;
    public CheckpointLayer overlay;
    public FileHandle recordingFile;
    public FireScreenEffect hud;
    public BaseScreen menuScreen;
    public BaseScreen garageScreen;
    public BaseScreen boostScreen;

    public CompositeShape accelerateTouchArea;
    public CompositeShape brakeTouchArea;
    public Texture fuelGaugeImage;
    /**
     * Set during dispose and cleared again at its end, so a nested call returns at once but a
     * later call disposes again.
     */
    public boolean disposing4 = false;// blocks re-entrant dispose

    /**
     * Current on-screen fuel bar length, eased toward the real fill by drawFuelGauge each draw.
     */
    public float fuelBarWidth;
    public float fuelBarMaxWidth = 250f;
    public FrameTimer slowMotionTimer;
    /**
     * Ramps between 0 and 1 during slow motion and drives the pitch of the slow-motion loop sound.
     */
    public float timeScale;
    /**
     * Physics steps per simulated second: world.step advances 1/stepRate each tick, so 60 is
     * normal speed and 160 gives 60/160 = 0.375 of it.
     */
    public float stepRate;

    /**
     * Ticks counted toward the next second; at 60 it wraps to 0 and elapsedSeconds goes up by one.
     */
    public int frameTicks;
    public int elapsedSeconds;
    /**
     * Remaining overlay draws of the "Perfect Start" text; -1 means none.
     */
    public int perfectStartTicks = -1;

    /**
     * Pointer id holding the accelerate control, -99 when no pointer holds it; onPress matches ids
     * against it to end the hold.
     */
    public int accelerateTouchId = -99;
    public int brakeTouchId = -99;

    /**
     * Started by pressing brake; when it finishes, onRecycle switches the player to reversing.
     */
    public FrameTimer accelerateTimer = new FrameTimer(0.15f);
    /**
     * Started when the brake pointer lets go; when it finishes, onRecycle switches the player back
     * to forward.
     */
    public FrameTimer brakeTimer = new FrameTimer(0.15f);

    /**
     * Pose lines added by recordFrame; saveRecording puts a header in front and writes it out.
     */
    public StringBuilder recordingLog;
    public long slowMotionHandle = -1; //active sound ID for slow motion sound
    public int recordCount;

    /**
     * -1 when off; once set to a non-negative value, onRecycle counts it up and turns it off again
     * at 30.
     */
    public int graceTicks;// grace period in which the player gets perfect starts


    public float lowFuelBlink;
    public float lowFuelTextWidth;

    public FrameTimer decelerationTimer;
    public FrameTimer lowFuelTimer;

    /**
     * Last sampled duration of one world.step, refreshed only when box2dTimer ticks.
     */
    public long box2dStepNanos;// the time required to go one step ahead with box2d

    /* Common Stage operations begins from here */
    public GameplayScreen(){
        // initLevel compares GameManager.updateCount with this layer value to tell whether loading
        // must stop for a bundle download.
        layer=500;
        instance = this;
        // The loading screen becomes activeScreen here, so until it is replaced onRecycle and
        // rendering go to it instead of the empty world.
        initSplashScreen();
        initAssets();

        slowMotionActive = false;
        decelerationTimer = new FrameTimer(1.0f);
        box2dTimer=new FrameTimer(0.1f);
        MainGame.instance.onExit();
        InputStage.reset();
        // Grace window starts off.
        graceTicks = -1;

        recordCount = 0;
        recordingLog = new StringBuilder();

        lowFuelTimer = new FrameTimer(5.0f);
    }

    /**
     * Returns every static to its starting value without disposing anything, unlike clearState,
     * which also disposes the player and the current instance.
     */
    public static void resetStatics(){

        activeScreen = null;

        player = null;
        rivalCount=0;
        instance = null;
        frameCounter = 0;
        nitroActive = false;
        debugLabel =null;
        debugLabelTimer = new FrameTimer(1.0f);
        debugValue = 0;
        box2dTimer =null;

    }

    public static GameplayScreen instanceGetter(){
        return instance;
    }
    /**
     * Compares the entity's x against bounds.maxX and its y against bounds.minX;
     * updateBodiesActivity uses it to decide which bodies stay awake.
     */
    public static boolean isOverlapping(GameEntity entity, Bounds bounds){
        return entity.x < bounds.maxX && entity.y > bounds.minX;
    }
    public static  void clearState(){
        activeScreen = null;
        nitroActive = false;
        if(player!=null) {player.dispose(); player=null;}
        if(instance!=null) {instance.dispose(); instance=null;}
        debugLabelTimer = null;
        box2dTimer =null;
    }

    /**
     * Silences all sounds, dispatches event 500 and resets camera zoom before physics starts.
     */
    public static void initPhysicsStatics(){
        SoundManager.resetAllSounds();
        app.effects.GameManager.dispatchEvent(500);
        CameraManager.clearZoom();
    }

    /**
     * Ad-related properties are loaded only for players without the no-ads purchase, and the ad
     * interval from GameConfig then becomes AdManager's minimum gap.
     */
    public static void initAssets(){
        AnalyticsClient.initSession();
        AnalyticsClient.loadLevelLock();
        AnalyticsClient.loadShowIAP();
        //load user properties for users without the no-ads purchase
        if (!app.effects.GameManager.noAdsPurchased) {
            AnalyticsClient.loadRemoveAds();
            AnalyticsClient.loadAdInterval();
            AdManager.minIntervalSeconds = GameConfig.adInterval;
        }
    }

    public static void playGameplayMusic(){
        // Index 0 picks the first track and any other value picks the second; the track fades in
        // over 1.0 and the -1 argument is passed through unchanged.
        int idx = PlatformService.randomInt(2);
        String gameplayTrack = (idx == 0) ?
                "audio/Music/gameplay1.ogg" :
                "audio/Music/gameplay2.ogg";
        FadeController.fadeIn(1.0f, gameplayTrack, -1);
    }

    /**
     * Hides the old screen before showing the new one; passing null ends the overlay and resumes
     * gameplay ticks, input and world drawing.
     */
    public static void setActiveScreen(BaseScreen stage){
        if (activeScreen != null) activeScreen.onHide();
        if (stage != null) stage.onShow();
        activeScreen = stage;
    }

    @Override
    public void onRecycle(){
        if (activeScreen != null) {
            activeScreen.resume();
        }else {
            if (slowMotionActive) {
                if (decelerationTimer.tick()){
                    slowMotionActive = false;
                    decelerationTimer.stop();
                }
            } else {
                // frameTicks is checked for 60 even when the clock is stopped; it only changes
                // while timerRunning is true. Example: 150 ticks give elapsedSeconds 2 with
                // frameTicks at 30.
                if (timerRunning) frameTicks = frameTicks + 1;
                if (frameTicks == 60) {
                    frameTicks = 0;
                    elapsedSeconds = elapsedSeconds + 1;//seconds recorded during level
                }
                if (accelerateTimer.tick()) { //true if finished.
                    player.reversing = true;
                    accelerateTimer.stop();
                }
                if (brakeTimer.tick()) { //true if finished.
                    player.reversing = false;

                    brakeTimer.stop();
                }

                // Once the window is open it counts up; at 30 it resets to -1, which closes the
                // window that onKey checks for a perfect start.
                if (graceTicks != -1) graceTicks++;
                if (graceTicks >= 30) graceTicks = -1;// grace period ends after 30 ticks

                stepPhysics();
                updateNitro();
            }
        }

    }

    @Override
    public void onCommandArgs(int cmdType, int targetID, String[] args){
        if (activeScreen != null) {
            activeScreen.onCommandArgs(cmdType,targetID,args);
        }
        if (cmdType == 123 && targetID == 0) {
            restartLevel();
        }
    }

    public final String formatPositionX(Body comp){
        return String.format("%.3f", comp.getPosition().x);
    }

    public final String formatPositionY(Body comp){
        return String.format("%.3f", comp.getPosition().y);
    }

    /**
     * Converts the body angle from radians to degrees, e.g. 1.5708 gives "90.00".
     */
    public final String formatAngle(Body body){
        return String.format("%.2f", 180 * body.getAngle() / Math.PI);
    }

    /**
     * Run from stepPhysics each tick. When slowMotionTimer finishes, stepping returns to 60 per
     * second.
     */
    public final void updateSlowMotion(){
        if (slowMotionTimer.tick()) {
            slowMotionTimer.stop();
            stepRate = 60.0f;
            SoundManager.updateSoundInstance(SoundIds.slowMoLoop, slowMotionHandle);
            Logger.log("***************SLOW_MOTION_DE-ACTIVATED****************************");
        }

        // While the loop sound plays, timeScale rises toward 1 by 1/(duration/3) per tick and, in
        // the last 40 frames of the timer, falls toward 0 by 0.025 per tick. Example: a duration
        // of 120 gives a rise of 1/40 per tick, so full pitch after 40 ticks.
        if (SoundManager.getSound(SoundIds.slowMoLoop).isPlaying(slowMotionHandle)) {
            if (slowMotionTimer.getFrames() > slowMotionTimer.getDuration() - 40) {
                timeScale = GeometryUtils.moveTowards(timeScale, 0.0f, 0.025f);
            } else {
                timeScale = GeometryUtils.moveTowards(timeScale, 1.0f, 1.0f / (slowMotionTimer.getDuration() / 3.0f));
            }

            SoundManager.getSound(SoundIds.slowMoLoop).setPitch(slowMotionHandle, timeScale);
        }
    }

    // Levels: finishLevel, completeStage, initLevel
    public void finishLevel(){
        if (levelFinished) return;
        levelFinished = true;

        // show a cached ad if one is available
        if (!app.effects.GameManager.adsDisabled && AdManager.isCachedAd("start")){
            // The same starsLimit value is set before either ad is shown.
            app.effects.GameManager.starsLimit = 53;
            AdManager.showAd("start");
            AdManager.downloadAd("middle");
            AdManager.downloadAd("end");
        }else if(!app.effects.GameManager.adsDisabled && AdManager.isCachedAd("middle")){
            app.effects.GameManager.starsLimit = 53;
            AdManager.showAd("middle");
            AdManager.downloadAd("start");
        }else {
            completeStage();
        }


    }

    /**
     * Stars come from elapsedSeconds against two per-level thresholds: below the getLevelId value
     * gives 3, below the getLevelStars value gives 2, else 1. Example: thresholds 40 and 60 and 45
     * seconds give 2 stars.
     */
    public void completeStage(){
        int starCount;
        if (elapsedSeconds<app.effects.LevelManager.getLevelId(app.effects.LevelManager.getCurrentLevel().getLevelNumber())){
            starCount=3;
        }else if (elapsedSeconds<app.effects.LevelManager.getLevelStars(app.effects.LevelManager.getCurrentLevel().getLevelNumber())){
            starCount=2;
        }else {
            starCount=1;
        }
        // The result is saved and the next level unlocked before the results screen is shown.
        app.effects.LevelManager.completeLevel(elapsedSeconds,player.scoreValue);
        app.effects.LevelManager.unlockNextLevel();
        if(app.effects.LevelManager.getCurrentLevel().getLevelNumber() ==1 )
        {
            GameSettings.isFirstLaunch = true;
        }
        SoundManager.stopSoundsExcept("stageClear.ogg");
        FadeController.finishFade();
        // garageScreen holds the LevelResultScene built in initScreens.
        setActiveScreen(instanceGetter().garageScreen);
        LevelResultScene.setStarCount(starCount);

        AnalyticsClient.logLevelClear(app.effects.LevelManager.getCurrentLevel().getLevelNumber(),app.effects.LevelManager.getLastUnlockedLevel());

        // A run driven with recording on is saved when the stage is cleared.
        if (autoDrive) {
            saveRecording();
        }

    }

    //initialization of game play components
    public void initBackground(){
        background = new ProgressTrack();
    }

    /**
     * Loads up to three recorded runs from the level's "Recordings" folder as rival handles; it
     * returns early if the bundle still has to be prepared or if the folder is missing or empty.
     */
    public final void initRivals(){
        String levelName = app.effects.LevelManager.getLevelFolder(app.effects.LevelManager.getCurrentLevel());
        String recordsFolder = levelName + "/Recordings";

        if (BundleManager.prepareBundle(recordsFolder)){
            return;
        }

        FileHandle recordsFile = BundleManager.getBundleFile(recordsFolder + "/");

        if (recordsFile == null || recordsFile.list().length == 0){
            return;
        }
        // Caps rivals at three, e.g. 5 files give 3 rivals, named "rival#0" to "rival#2" in list
        // order.
        rivalCount = recordsFile.list().length > 3 ? 3 : recordsFile.list().length;
        app.effects.GameManager.assetBundles = new TextureHandle[rivalCount];
        for (int i = 0; i < rivalCount; ++i) {
            TextureHandle bundle = new TextureHandle("rival#" + i, null, recordsFile.list()[i]);
            app.effects.GameManager.assetBundles[i] = bundle;
        }
        // Only the array is sized here; no rival actors are created in this method.
        rivals = new BikeActor[rivalCount];
    }

    /**
     * The numbers passed are screen ids; renderOverlay checks id 420, the coin purchase screen, to
     * keep the fuel gauge visible under it.
     */
    public void initScreens(){
        menuScreen = new PauseScreen(102,this);
        garageScreen = new LevelResultScene(103,this);
        boostScreen=new CoinPurchaseScreen(420,this);
    }

    /**
     * Loads the current level's map file through a fresh LevelManager, using EntityCreator to
     * build its entities, then reloads its assets.
     */
    public void loadLevelData(){
        LevelManager lvl = LevelManager.createInstance();
        String chunk = app.effects.LevelManager.getLevelFilePath(app.effects.LevelManager.getCurrentLevel());
        lvl.loadMaps(101, new String[]{chunk}, null,".tex", "gameData",new EntityCreator());
        lvl.reloadAssets();
    }

    /**
     * Builds the level in stages and advances the loading bar from 10 to 100 along the way. The
     * world must exist before initRivals and later steps, and initControls must run before the
     * first stepPhysics, which updates the control sprites.
     */
    public void initLevel(){

        AssetCache.loadVfx();
        AssetCache.loadGuiFonts();
        LoadingScreen.setTargetProgress(10);

        ParticleVfx.initPool();
        FireVfx.initPool();
        ParticleEffectObject.registerPool();
        AdditiveVfx.initPool();
        AssetCache.loadStuntFonts();
        LoadingScreen.setTargetProgress(20);

        app.effects.GameManager.logStarsAndRank();
        AssetCache.loadGuiFonts();
        // Gravity points down at 9.8, and the contact listener is attached before any body is
        // stepped.
        world = new World(new Vector2(0, -9.8f), false);
        world.setContactListener(BikeContactListener.getInstance());
        LoadingScreen.setTargetProgress(40);

        initRivals();
        // A level whose bundle must be downloaded first loads no further: prepareBundle has handed
        // this screen's state (updateCount) to the download and queued the wait screen in its place.
        if (GameManager.updateCount != layer) return;
        LoadingScreen.setTargetProgress(50);
        initControls();

        Texture.loadAtlas("Images/GameObjects/particleEffects/package");
        LoadingScreen.setTargetProgress(90);

        loadLevelData();
        initBackground();
        CameraManager.restart();
        onStart2();

        // Normal speed; slowMotionAt later raises it.
        stepRate = 60.0f;

        // slowMotionAt returns early while this timer is null, so slow motion cannot start before
        // this point.
        slowMotionTimer = new FrameTimer(2);
        // updateSlowMotion asks the slow-motion loop sound for its state every step
        SoundManager.preloadSound(SoundIds.slowMoLoop);

        PlatformService.initializeInput();
        // The level clock starts at zero on each load.
        elapsedSeconds = frameTicks = 0;
        hud = new FireScreenEffect();
        LoadingScreen.setTargetProgress(100);

        timerRunning = false;

        if (!LevelManager.sceneEntities.containsKey("LevelStartSignal")) timerRunning = true;
        initScreens();

        AnalyticsClient.logLevelStart(app.effects.LevelManager.getCurrentLevel().getLevelNumber(),app.effects.LevelManager.getLastUnlockedLevel());
    }

    /**
     * Disposes every entity in every pool of PhysicsActor2.componentPool, then drops the pool.
     */
    public void disposeEntities(){

        for (Object obj : PhysicsActor2.componentPool.Pools.keysArray()){
            ItemList<Object> list = PhysicsActor2.componentPool.Pools.get(obj);

            for (int i = 0; i< list.size(); ++i){
                GameEntity temp = (GameEntity) list.get(i);
                temp.dispose();
            }

        }

        PhysicsActor2.componentPool = null;

    }

    /**
     * Places the restart button at 95% of the width and the pause button at the centre, both at 5%
     * of the height, and the accelerate and brake sprites at 90% and 10% of the width. Each touch
     * area is built from its sprite's animation state after one update, and stepPhysics updates
     * them each tick so they keep matching the sprites.
     */
    public void initControls(){
        AssetCache.loadHud();// load hud components

        Texture t = AssetCache.restartTexture;
        restartButton = Actor.create(16, "RestartFromCheckpoint", (int) (GameManager.screenWidth * .95f),
                (int) (GameManager.screenHeight * .05f), t, 1);

        t = AssetCache.pauseTexture;
        pauseButton = Actor.create(123, "pause", (int) (GameManager.screenWidth * .5f),
                (int) (GameManager.screenHeight * .05f), t, 1);

        fuelGaugeImage = AssetCache.fuelBarTexture;
        fuelBarWidth = fuelBarMaxWidth;
        // Measured once so drawFuelGauge can centre the scaled warning text.
        lowFuelTextWidth = AssetCache.guiFontSet.measureWidth("Low Fuel");

        accelerateSprite = new AnimationPlayer(this, AssetCache.controlsAnimation);
        accelerateSprite.setAnimationByName("accelerate_idle",-1);
        accelerateSprite.animState.setPosition(GameManager.screenWidth*0.9f,GameManager.screenHeight*0.87f);
        accelerateSprite.update();

        accelerateTouchArea = new CompositeShape(accelerateSprite.animState);

        brakeSprite = new AnimationPlayer(this, AssetCache.controlsAnimation);
        brakeSprite.setAnimationByName("brake_idle",-1);
        brakeSprite.animState.setPosition(GameManager.screenWidth*0.1f,GameManager.screenHeight*0.87f);
        brakeSprite.update();

        brakeTouchArea = new CompositeShape(brakeSprite.animState);

        controlsEnabled = false;

        musicButton = Actor.createLayerButton(16, "M", (int) (GameManager.screenWidth * .8f),
                50,50,50);

    }

    /* Common Stage operations ends here */

    public final void updateNitro(){
        // A 5.0 timer starts once fuel reaches zero; refuelling stops it, and if it runs out the
        // coin purchase screen opens.
        if (player.fuel <= 0 && !lowFuelTimer.isRunning()){
            lowFuelTimer.start();
        }
        if (lowFuelTimer.isRunning() && player.fuel > 0){
            lowFuelTimer.stop();
        }

        if (lowFuelTimer.tick()){
            lowFuelTimer.stop();
            setActiveScreen(boostScreen);
        }

    }

    public final void resetPlayer(){
        player.updateSpeedLimit();
    }

    /**
     * Bodies whose scene node is flipped or dirty are left as they are; the rest are woken when
     * their root node passes isOverlapping against LevelManager.updateRect, and put to sleep
     * otherwise.
     */
    public final void updateBodiesActivity(){
        PeekIterator<String> iter = LevelManager.getInstance().physicsContainer.getBodies().keyIterator();
        while (iter.moveNext()){

            BodyHolder data = LevelManager.getInstance().physicsContainer.getBodies().get(iter.getCurrent());
            Body b = data.body;
            SceneNode callback = data.callback;

            if (callback.flipped || callback.dirty) {
                continue;
            }
            if (isOverlapping(callback.rootNode, LevelManager.updateRect)) {
                if (!b.isActive()) {
                    // A woken body gets back the velocities stored in its body data instead of
                    // starting at rest.
                    b.setActive(true);
                    b.setAngularVelocity(data.bodyData.angularVelocity);
                    b.setLinearVelocity(data.bodyData.linearVelocity);
                    data.callback.hidden = true;
                }
            } else {
                b.setActive(false);
                data.callback.hidden = false;

            }
        }
    }

    /**
     * One physics tick: it updates the player and body activity, steps the world, then runs the
     * level, camera, collisions, input saving, restart timer, slow motion, recording, HUD and
     * control updates, in that order.
     */
    public void stepPhysics(){

        resetPlayer();
        updateBodiesActivity();

        // The player's three touched-layer slots are reset to -1 before the step.
        for(int i=0; i<3; ++i) player.touchedLayers[i] = -1;

        long now = System.nanoTime();
        world.step( 1f/stepRate, 10, 6);

        if (!box2dTimer.isRunning()) {
            box2dTimer.start();
        }

        // The duration is sampled only when box2dTimer ticks, so the logged value can stay the
        // same across several steps.
        if (box2dTimer.tick()) {
            box2dStepNanos = System.nanoTime() - now;
        }

        // Logs the sampled step time divided by 100.
        Log2.record("box2dTime", box2dStepNanos / 100f);

        // deactivate all physics bodies once after a (re)start
        // (not the level's colliders, flipped: updateBodiesActivity leaves them alone, so they would stay off)
        if (!physicsInitialized){
            physicsInitialized = true;
            PeekIterator<String> iter = LevelManager.getInstance().physicsContainer.getBodies().keyIterator();
            while (iter.moveNext()){
                if (!LevelManager.getInstance().physicsContainer.getBodies().get(iter.getCurrent()).callback.flipped)
                LevelManager.getInstance().physicsContainer.getBodies().get(iter.getCurrent()).body.setActive(false);
            }

        }
        LevelManager.getInstance().updateLevel();
        CameraManager.update();

        CollisionManager.checkCollisions();

        player.saveInputState();

        // When the player's pause timer finishes, the level restarts.
        if (player.pauseTimer.tick()){
            restartLevel();
            player.pauseTimer.stop();
        }

        updateSlowMotion();

        if (autoDrive && timerRunning && frameCounter % 1 == 0) {
            recordFrame();
        }

        hud.update();
        frameCounter++;

        accelerateSprite.update();
        brakeSprite.update();
        accelerateTouchArea.update();
        brakeTouchArea.update();

    }

    /**
     * Writes the selected vehicle key, then the vertex row and the index row for each of nine body
     * parts, each block ended by "=====", in front of the logged frames. The file goes to the
     * level's "Recordings" folder, the folder name initRivals lists, and replaces any file of the
     * same name.
     */
    public void saveRecording(){
        String levelName = app.effects.LevelManager.getLevelFolder(app.effects.LevelManager.getCurrentLevel());
        recordingFile = com.badlogic.gdx.Gdx.files.local(levelName + "/Recordings/" + VehicleRegistry.getSelected().typeKey +timestamp()+".csv");
        StringBuilder data = new StringBuilder();
        data.append(VehicleRegistry.getSelected().typeKey).append("\n");
        data.append("=====\n");
        appendHeights(data,"chassis", (SceneNode) player.chassisBody.getUserData());
        appendHeights(data,"frontWheel", (SceneNode) player.frontWheelBody.getUserData());
        appendHeights(data,"rearWheel", (SceneNode) player.rearWheelBody.getUserData());
        appendHeights(data,"head", (SceneNode) player.headBody.getUserData());
        appendHeights(data,"lowerArm", (SceneNode) player.lowerArmBody.getUserData());
        appendHeights(data,"lowerLeg", (SceneNode) player.lowerLegBody.getUserData());
        appendHeights(data,"torso", (SceneNode) player.torsoBody.getUserData());
        appendHeights(data,"upperArm", (SceneNode) player.upperArmBody.getUserData());
        appendHeights(data,"upperLeg", (SceneNode) player.upperLegBody.getUserData());
        data.append("=====\n");
        appendWidths(data,"chassis", (SceneNode) player.chassisBody.getUserData());
        appendWidths(data,"frontWheel", (SceneNode) player.frontWheelBody.getUserData());
        appendWidths(data,"rearWheel", (SceneNode) player.rearWheelBody.getUserData());
        appendWidths(data,"head", (SceneNode) player.headBody.getUserData());
        appendWidths(data,"lowerArm", (SceneNode) player.lowerArmBody.getUserData());
        appendWidths(data,"lowerLeg", (SceneNode) player.lowerLegBody.getUserData());
        appendWidths(data,"torso", (SceneNode) player.torsoBody.getUserData());
        appendWidths(data,"upperArm", (SceneNode) player.upperArmBody.getUserData());
        appendWidths(data,"upperLeg", (SceneNode) player.upperLegBody.getUserData());
        data.append("=====\n");
        recordingLog.insert(0, data);
        recordingFile.writeString(recordingLog.toString(), false);
    }

    /**
     * Writes the vertices of the node's first child as one comma-terminated row.
     */
    public final void appendHeights(StringBuilder data, String name, SceneNode node) {
        int length = node.children.get(0).vertices.length;
        for (int i = 0; i < length; ++i) {
            data.append(node.children.get(0).vertices[i]).append(",");
        }
        data.append("\n");
    }

    /**
     * Writes the indices of the node's first child as one comma-terminated row.
     */
    public final void appendWidths(StringBuilder data, String name, SceneNode node) {
        int length = node.children.get(0).indices.length;
        for (int i = 0; i < length; ++i) {
            data.append(node.children.get(0).indices[i]).append(",");
        }
        data.append("\n");
    }

    /**
     * Adds one line per frame: "x;y;angle" for nine bodies in fixed order, with "#" between bodies
     * and a newline after the last; positions use 3 decimals and angles 2.
     */
    public final void recordFrame() {
        recordingLog = recordingLog.append(formatPositionX(player.chassisBody))
                .append(";").append(formatPositionY(player.chassisBody))
                .append(";").append(formatAngle(player.chassisBody)).append("#");
        recordingLog = recordingLog.append(formatPositionX(player.frontWheelBody))
                .append(";").append(formatPositionY(player.frontWheelBody))
                .append(";").append(formatAngle(player.frontWheelBody)).append("#");
        recordingLog = recordingLog.append(formatPositionX(player.rearWheelBody))
                .append(";").append(formatPositionY(player.rearWheelBody))
                .append(";").append(formatAngle(player.rearWheelBody)).append("#");
        recordingLog = recordingLog.append(formatPositionX(player.headBody))
                .append(";").append(formatPositionY(player.headBody))
                .append(";").append(formatAngle(player.headBody)).append("#");
        recordingLog = recordingLog.append(formatPositionX(player.lowerArmBody))
                .append(";").append(formatPositionY(player.lowerArmBody))
                .append(";").append(formatAngle(player.lowerArmBody)).append("#");
        recordingLog = recordingLog.append(formatPositionX(player.lowerLegBody))
                .append(";").append(formatPositionY(player.lowerLegBody))
                .append(";").append(formatAngle(player.lowerLegBody)).append("#");
        recordingLog = recordingLog.append(formatPositionX(player.torsoBody))
                .append(";").append(formatPositionY(player.torsoBody))
                .append(";").append(formatAngle(player.torsoBody)).append("#");
        recordingLog = recordingLog.append(formatPositionX(player.upperArmBody))
                .append(";").append(formatPositionY(player.upperArmBody))
                .append(";").append(formatAngle(player.upperArmBody)).append("#");
        recordingLog = recordingLog.append(formatPositionX(player.upperLegBody))
                .append(";").append(formatPositionY(player.upperLegBody))
                .append(";").append(formatAngle(player.upperLegBody)).append("\n");
    }

    public String timestamp() {
        // Day, month, hour and minute, so two saves in the same minute share a file name.
        return new SimpleDateFormat("dd-MM_HH-mm").format(new Date());
    }

    public final void drawScore(PolygonSpriteBatch batch){
        Texture.drawScaled(batch,AssetCache.hudCoinTexture,GameManager.screenWidth*.01f,GameManager.screenHeight*.01f,0,0,0,1,1);
        AssetCache.guiFontSet.drawTintedXY(GameSettings.getCoins()+"", batch,GameManager.screenWidth*.01f +60,GameManager.screenHeight*.03f,255,255,255,255,.7f,.7f);

    }

    /**
     * Fill is fuel over maxFuel, scaled to the 250 bar and eased by 0.2 per draw. Example: 30 of
     * 120 fuel is 25%, a 62.5 target and yellow, since red needs below 25; 70% and above is green.
     */
    public final void drawFuelGauge(PolygonSpriteBatch batch){

        Texture.draw(batch, fuelGaugeImage, GameManager.screenWidth * 0.05f - fuelGaugeImage.getWidth() / 2, GameManager.screenHeight * 0.35f - fuelGaugeImage.getHeight() / 2);

        // Draw fuel bar
        float percent = player.fuel / player.config.maxFuel * 100f;
        float fillWidth = fuelBarMaxWidth * percent / 100f;
        fuelBarWidth = GeometryUtils.lerp(fuelBarWidth, fillWidth, 0.2f);
        float markerX = GameManager.screenWidth * 0.05f - 7.5f;
        // The marker's y depends on fuelBarWidth, so its position moves as the bar eases.
        float markerY = GameManager.screenHeight * 0.35f - fuelGaugeImage.getHeight() / 2 + (fuelGaugeImage.getHeight() - fuelBarWidth) - 15f;

        int r;
        int g;
        int b;

        if (percent < 25) {
            // low fuel, draw red warning
            r = 255;
            g = 0;
            b = 0;
            // The text pulses with the absolute sine of an angle that gains 3 degrees per draw;
            // scale is kept at 0.75 or more, and it is centred at 15% of the screen width.
            float blinkScale = Math.abs(GeometryUtils.sinDegrees(lowFuelBlink) * 1.0f);

            lowFuelBlink +=3;
            if (blinkScale < 0.75f) blinkScale = 0.75f;

            float offset = GameManager.screenWidth * .15f - lowFuelTextWidth * blinkScale / 2;
            AssetCache.guiFontSet.drawTintedXY("Low Fuel", batch, offset, GameManager.screenHeight * .2f, r, g, b, 255, blinkScale, blinkScale);
        } else if (percent < 70) {
            r = 225;
            g = 221;
            b = 0;
        } else {
            r = 143;
            g = 242;
            b = 22;
        }
        Texture.drawPixelRect(batch, markerX, markerY, 15f, fuelBarWidth, r, g, b, 255);
    }

    /**
     * The "Air Time +" text shows while the player's air-time timer runs, and stops it when it
     * ticks; the running total is always drawn.
     */
    public final void drawAirTime(PolygonSpriteBatch batch){
        if (player.airTimeTimer.isRunning()) {

            if (player.airTimeTimer.tick()) player.airTimeTimer.stop();

            AssetCache.guiFontSet.drawScaledXY(batch, "Air Time +"+player.airTimeText, GameManager.screenWidth * 0.7f, GameManager.screenHeight * .2f, 1, 1);
        }
        AssetCache.guiFontSet.drawScaledXY(batch,player.formatAirTime(),GameManager.screenWidth*.8f,GameManager.screenHeight * .2f, 1, 1);
    }


    @Override
    public void dispose() {
        if (disposing4) return;
        disposing4 = true;

        // Dispose asset belongs to this scene
        if(background != null) background.dispose();
        background = null;

        rivals = null;

        // Dispose Box2D world
        if(world != null) world.dispose();
        world = null;

        // Dispose buttons

        autoDriveButton = null;
        musicButton = null;
        restartButton = null;
        pauseButton = null;

        // Dispose animators
        if(accelerateSprite != null) accelerateSprite.dispose();
        accelerateSprite = null;
        accelerateTouchArea = null;

        if(brakeSprite != null) brakeSprite.dispose();
        brakeSprite = null;
        brakeTouchArea = null;

        if(overlay != null) overlay.dispose();
        overlay = null;

        recordingFile = null;
        // dispose timers
        slowMotionTimer = null;
        accelerateTimer=null;
        brakeTimer=null;

        if(hud != null) hud.dispose();
        hud = null;

        menuScreen = null;
        garageScreen = null;
        decelerationTimer = null;
        recordingLog = null;

        disposing4 = false;
    }

    /**
     * Hides any screen already open and makes a new loading screen the active one.
     */
    public final void initSplashScreen() {
        if (activeScreen != null) activeScreen.onHide();
        activeScreen = new LoadingScreen(400, instance);
        activeScreen.dispose();
        activeScreen.onShow();
    }

    @Override
    public void init(){
        Texture.disposeAtlases();
        Texture.disposeDefaultAtlases();
        Texture.disposeAll();
        dispose();

        GameInit.release();
        SoundManager.resetAllSounds();
        SoundManager.disposeSounds();
        disposeEntities();
        CameraManager.pendingNodes = null;
        CameraManager.nodeList = null;
        CameraManager.clearZoom();
        CameraShake.active = false;
    }

    /**
     * Silences sounds, resets level physics, re-targets the camera on the player and resets camera
     * state; clearing physicsInitialized makes the next stepPhysics put bodies to sleep again, and
     * stepRate 60 ends slowed stepping.
     */
    public final void restartLevel(){
        SoundManager.resetAllSounds();
        LevelManager.getInstance().updatePhysics();
        physicsInitialized = false;
        CameraManager.resume();
        CameraManager.setTarget(player);
        CameraManager.reset(null);
        CameraManager.clearZoom();
        ShakeCamera.shaking = false;
        stepRate = 60;
    }

    /* -- Game View Callbacks starts here -- */

    public void onStart2(){
    }

    @Override
    public void onResume() {
        if (activeScreen != null) activeScreen.resumeGame();
        else setActiveScreen(menuScreen);
    }

    public void onResume2(){
        if (activeScreen == null) {
            InputStage.reset();
            InputStage.flush();
        } else {
            activeScreen.pause();
        }
    }

    /**
     * With no screen open, this starts holds: music fade, auto-drive toggle, accelerate (pointer
     * id kept), or brake, which starts accelerateTimer so reversing begins when it finishes.
     * Elsewhere, in debug mode and away from the pause button, nitro is requested.
     */
    @Override
    public void onRelease(int id, int x, int y) {
        if(Logger.debugEnabled && activeScreen == null){
            CinematicManager.selectAt(id,x,y);
        }
        if (activeScreen != null) {
            activeScreen.onRelease(id, x, y);
        } else {
            handlePointerPosition(x, y);
            // Ends a fade in progress, or stops the music fade otherwise.
            if(musicButton.containsPoint(x,y)){
                if(FadeController.isFading()) {FadeController.finishFade();}
                else {FadeController.stopFade();}
            }
            if (autoDriveButton != null && autoDriveButton.containsPoint(x, y)) {
                autoDrive = !autoDrive;
            } else if (accelerateTouchArea.containsPoint(x, y)) {
                accelerateSprite.setAnimationByName("accelerate_pressed",1);
                player.accelerating=true;
                accelerateTouchId=id;
            } else if (brakeTouchArea.containsPoint(x, y)) {
                brakeSprite.setAnimationByName("brake_pressed",1);
                accelerateTimer.start();// enable reversing
                brakeTouchId=id;
            } else if (!pauseButton.containsPoint(x, y) && GameManager.debugEnabled) {
                player.nitroRequested=true;
            }
        }
    }

    @Override
    public void onPress(int id, int x, int y) {
        if (activeScreen != null) {
            activeScreen.onPress(id, x, y);
        } else if(pauseButton.containsPoint(x, y)){
            setActiveScreen(menuScreen);
        }

        else if (id == accelerateTouchId){
            accelerateTouchId = -99;

            accelerateSprite.setAnimationByName("accelerate_idle",-1);
            player.accelerating=false;
        } else if (id == brakeTouchId){
            brakeTouchId = -99;
            brakeSprite.setAnimationByName("brake_idle",-1);
            brakeTimer.start();// return to forward mode when the timer ends
        }else if(!overlay.finished  && restartButton.containsPoint(x,y)) {
            restartLevel();
        }
        else{
            player.nitroRequested = false;
        }
    }

    @Override
    public void onDrag(int id, int x, int y) {
        if (activeScreen != null) activeScreen.onDrag(id, x, y);
    }

    @Override
    public void onUpdate() {

    }

    @Override
    public void onKey(int keyCode) {
        switch (keyCode) {
            case 153: {
                player.nitroActive = player.hasNitro() && !player.isControlled();
                break;
            }
            case 116: {
                player.tiltBack = true;
                PlatformService.vibrate(100);
                break;
            }

            case 117: {
                player.midair=true;
                PlatformService.vibrate(100);
                break;
            }
            case 114:
                if (controlsEnabled) player.changeGear(keyCode);
                break;
            case 115:
                if (controlsEnabled) player.changeGear(keyCode);
                break;
            case 150:
                player.accelerating = true;
                // Accelerating during the open grace window fills nitro fuel to 100 and shows
                // "Perfect Start" for 60 overlay draws.
                if (graceTicks != -1) {
                    player.setNitroFuel(100f);
                    perfectStartTicks = 60;
                }
                break;
            case 168:
                player.reversing = true;
                break;
            case 176:
                player.nitroRequested = true;
                break;
        }
    }

    @Override
    public void onTouch(int keyCode, int action) {
        // Any touch cancels a pending switch to reversing started by the brake control.
        accelerateTimer.stop();

        if ((keyCode == 120 || keyCode == 121) &&
                controlsEnabled) player.changeGear(keyCode);
    }

    @Override
    public void onAction(int keyCode) {
        switch (keyCode) {
            case 153: {
                player.nitroActive=false;
                break;
            }
            case 116: {
                player.tiltBack = false;
                break;
            }
            case 117: {
                player.midair = false;
                break;
            }
            case 150:
                player.accelerating = false;
                break;
            case 168:
                player.reversing = false;
                break;
            case 156:
                // G is also the editor's grab key, so it restarts only outside the editor, as R
                if(!EntityEditor.active2)restartLevel();
                break;
            case 176:
                player.nitroRequested = false;
                break;
            case 167:
                if(!EntityEditor.active2)autoDrive = !autoDrive;
                break;
            case 166:
                app.effects.GameManager.dispatchEvent(522);

                break;
        }
    }

    public final void handlePointerPosition(int screenX, int screenY) {
    }

    @Override
    public void onEvent(int event, float magnitude, String reference) {

    }

    @Override
    public void onEntityCreated(GameEntity obj) {
        Logger.log("Entity Create Event " + obj.getId());
    }

    @Override
    public void onEntityDestroyed(GameEntity obj) {
        Logger.log("Entity Destroy Event " + obj.getId());
    }

    /**
     * Freezes the gameplay tick for the given time; onRecycle clears slowMotionActive when
     * decelerationTimer finishes.
     */
    public void startDeceleration(float time){
        slowMotionActive = true;
        decelerationTimer.restart(time);
        decelerationTimer.start();
    }

    /**
     * The quality argument of 120 is passed on but not used by slowMotionAt.
     */
    public void slowMotion(float duration) {
        slowMotionAt(duration, 120.0f);
    }

    /**
     * Starts the loop sound only when it is not already playing, so repeated calls reuse one
     * handle. Stepping is set to 120 per second on first launch and 160 otherwise, and the timer
     * restarts with timeScale at 0, so the pitch ramps up from silence.
     */
    public void slowMotionAt(float duration, float quality) {

        if (slowMotionTimer == null) return;

        Logger.log("**********************SLOW_MOTION_ACTIVATED*********************************");
        if (!SoundManager.isSoundPlaying(SoundIds.slowMoLoop, slowMotionHandle)) {
            slowMotionHandle = SoundManager.playSoundLooped(SoundIds.slowMoLoop, true);
        }
        if(GameSettings.isFirstLaunch) {

            stepRate = 120;
        }

        else
            stepRate = 160;

        slowMotionTimer.restart(duration);
        slowMotionTimer.start();
        timeScale = 0.0f;
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onStatus(int state) {

    }

    /* -- Game View Callbacks ends here -- */

    @Override
    public void render(PolygonSpriteBatch batch,float alpha){

        // the level is drawn only once the loading thread has finished building it
        if(LevelManager.getInstance() != null && !MainGame.instance.loadingThreadRunning) LevelManager.getInstance().render(batch);

        if(activeScreen!=null) {
            activeScreen.drawBackground(batch);
            return;
        }

        WorldLoader.drawWorld(batch, instanceGetter().world,
                LevelManager.getInstance().cameraOffset.posX,
                LevelManager.getInstance().cameraOffset.posY,
                GameManager.screenWidth,GameManager.screenHeight,
                Logger.showPhysics, true, true);
    }

    @Override
    public void renderOverlay(PolygonSpriteBatch batch){
        if (activeScreen == null) {

            if (player != null && player.nitroActive) Texture.drawPixelBox(batch, 0, 0, GameManager.screenWidth, GameManager.screenHeight, 63, 31, 197, 51);
            LevelManager.getInstance().renderForeground(batch);
            CameraManager.drawDebug(batch);
            hud.render(batch);

            pauseButton.draw(batch);
            if(!overlay.finished) restartButton.draw(batch);

            if (!app.effects.GameManager.noAdsPurchased){
                AnimationPlayer.renderDefault(batch,accelerateSprite.animState);
                AnimationPlayer.renderDefault(batch,brakeSprite.animState);
            }

            if (Logger.debugEnabled){
                accelerateTouchArea.draw(batch,Vector3.ZERO);
                brakeTouchArea.draw(batch,Vector3.ZERO);
            }

            background.draw(batch);

            // Counts down once per overlay draw, so the text lasts 60 draws.
            if (perfectStartTicks != -1 && perfectStartTicks > 0) {
                AssetCache.guiFontSet.drawScaled(batch, "Perfect Start", GameManager.screenWidth*.7f, GameManager.screenHeight*.2f, 1);
                perfectStartTicks--;
            }
            drawAirTime(batch);
            drawScore(batch);

        } else {
            CameraManager.drawDebug(batch);
            activeScreen.draw(batch);
        }

        // The fuel gauge stays visible under the coin purchase screen, id 420, so the player sees
        // the fuel it refills.
        if(activeScreen == null || activeScreen.screenId== 420) {
            drawFuelGauge(batch);

        }

        if (autoDriveButton != null) {
            // A green square behind the button marks auto-drive as on.
            if (autoDrive) {
                float squareW = autoDriveButton.baseWidth;
                float squareH = autoDriveButton.baseHeight;
                float originX = autoDriveButton.getPosX() - squareW / 2;
                float originY = autoDriveButton.getPosY() - squareH / 2;
                Texture.drawPixelRect(batch, originX, originY, squareW, squareH, 0, 255, 0, 255);
            }
            autoDriveButton.draw(batch);
            autoDriveButton.drawDebug(batch);
        }

        if (Logger.debugEnabled) {
            Texture.drawText(batch, "Level     : " + app.effects.LevelManager.getCurrentLevel().getLevelNumber(), GameManager.screenWidth*.5f, GameManager.screenHeight*.04f);
            if (debugLabel != null) {
                Texture.drawText(batch, debugLabel + ": " + debugValue, GameManager.screenWidth*.2f, GameManager.screenHeight*.1f);
                if (debugLabelTimer.tick() && !ShakeCamera.shaking) {
                    debugLabel = null;
                }
            }
        }

    }


}
