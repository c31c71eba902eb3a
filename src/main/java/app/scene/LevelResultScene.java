/*
 * Runs the results screen shown after a race. The constructor builds it through dispose: a Spine
 * panel animation, a star-effect animation, bone lookups for the stars, time and rank slots, and
 * the fireworks marker. onShow locks input, plays the entry track, records the finish and picks
 * the medal. Animation events in handleMessage then reveal the stars and ranks, and handleKey
 * reacts to track and star ids. Taps reach onRelease and may pass through the rating overlay or
 * the buy dialog, answered in onCommandArgs. onHide then dispatches the event for the next level,
 * the credits or a restart.
 */
package app.scene;

import app.camera.node.CameraManager;
import app.AppContext;
import app.util.ParamMap;
import app.data.AnimationPlayer;
import app.data.GameConfig;
import app.data.PlatformService;
import app.data.Storage;
import app.data.StoreManager;
import app.data.Texture;
import app.editor.Logger;
import app.effects.AssetCache;
import app.effects.BikeActor;
import app.effects.EffectPool;
import app.effects.GameManager;
import app.effects.InputStage;
import app.effects.LevelManager;
import app.effects.RateMeDialog;
import app.effects.SoundManager;
import app.effects.VehicleStates.ResultsScreenStates;
import app.effects.VehicleStates.SoundIds;
import app.game.BaseScreen;
import app.game.BitmapFont;
import app.game.Component;
import app.game.FrameAnimation;
import app.game.GeometryUtils;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;
import app.ui.group.CompositeShape;
import analytics.AnalyticsManager;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Bone;

public class LevelResultScene extends BaseScreen {

    public CompositeShape medalPanel;
    public  AnimationPlayer uiStage;
    /**
     * The last tap sets these; goToNextOrRestart and onHide branch on them, with next taking
     * precedence.
     */
    public boolean nextRequested;
    public boolean restartRequested;
    public  AnimationPlayer rankStage;
    public Bone star1Label;
    public Bone star2Label;
    public Bone timeLabel;
    /**
     * Slots are indexed by rank minus one, so rank 1 uses index 0; createLabels fills them.
     */
    public Bone[] rankValueLabels;
    public Bone[] rankNameLabels;
    /**
     * Number of stars already lit, from 1 up to starCount and at most 3.
     */
    public int currentStars;
    public FrameAnimation playerAnimation;
    public Bone playerTarget;
    public boolean inputEnabled = true;
    /**
     * Target star count, set statically before the screen shows and reset to 0 by resetStarCount.
     */
    public  static int starCount;
    /**
     * Hashed "star" id, used both as a track on rankStage and as the id handleKey matches.
     */
    public final static int starKey = PlatformService.hashString("star");
    public RateMeDialog overlay;
    /**
     * These four hold track ids copied from ResultsScreenStates: the idle, next, replay and enter
     * keys.
     */
    public int scoreGold;
    public int scoreSilver;
    public int scoreBronze;
    public int scoreTimeout;
    /**
     * While true, updateScreen keeps running the race physics behind the panel.
     */
    public boolean coinsAnimating;
    public boolean showPlayerMarker;
    /**
     * Holds the formatted finish time, drawn at the time bone.
     */
    public String playerName;
    // whether the level just finished is the last one (read by onHide for next level or credits)
    public boolean finishedLast;


    public LevelResultScene(int screenId, Component bucket) {
        super(screenId, bucket);
        // dispose here builds the screen instead of releasing it.
        dispose();
    }

    public static void setStarCount(int stars) {
        starCount = stars;
    }

    public static void resetStarCount() {
        starCount = 0;
    }

    public static boolean setSceneActive(LevelResultScene scene, boolean value) {
        scene.showPlayerMarker = value;
        // Returns the value it was given, so callers can use the call in an expression.
        return value;
    }

    public static void clearStatics() {
    }

    /**
     * Plays the next or replay track once with input off; handleKey later closes the screen when
     * it receives that same id.
     */
    public void goToNextOrRestart() {
        if (nextRequested){
            inputEnabled  = false;
            GameManager.showBanner();
            uiStage.setTrack(scoreSilver, 1);
        }else if(restartRequested){
            inputEnabled = false;
            GameManager.showBanner();
            uiStage.setTrack(scoreBronze, 1);
        }
    }

    public void playerReachedRank(Bone label) {
        this.showPlayerMarker = true;
        this.playerTarget = label;
        // Anchors the fireworks marker at the given bone and restarts its frame animation.
        playerAnimation.setMode(0, true, 1);
    }



    public void createUi() {
        uiStage = new AnimationPlayer(this,AssetCache.multiplayerLevelClearAnimation);
        if (canContinue()) {
            // When canContinue holds, the next slot shows the "continue" attachment.
            uiStage.animState.setAttachment("next", "continue");
        }
        // medalPanel wraps the panel's animation state so onRelease can hit-test slots by name.
        medalPanel = new CompositeShape(uiStage.animState);
    }

    public void createLabels() {
        uiStage.animState.findBone("star1");
        // star1Label takes bone "star2" and star2Label takes bone "star3", so the effects in
        // handleKey appear over the second and third stars.
        star1Label = uiStage.animState.findBone("star2");
        star2Label = uiStage.animState.findBone("star3");
        timeLabel = uiStage.animState.findBone("time");
        // The four unrolled steps fill indexes 0 to 3 with bones "rank1Name"/"rank1" through
        // "rank4Name"/"rank4".
        int i = -1;
        i++;
        rankNameLabels[i] = uiStage.animState.findBone("rank" + (i + 1) + "Name");
        rankValueLabels[i] = uiStage.animState.findBone("rank" + (i + 1));
        i++;
        rankNameLabels[i] = uiStage.animState.findBone("rank" + (i + 1) + "Name");
        rankValueLabels[i] = uiStage.animState.findBone("rank" + (i + 1));
        i++;
        rankNameLabels[i] = uiStage.animState.findBone("rank" + (i + 1) + "Name");
        rankValueLabels[i] = uiStage.animState.findBone("rank" + (i + 1));
        i++;
        rankNameLabels[i] = uiStage.animState.findBone("rank" + (i + 1) + "Name");
        rankValueLabels[i] = uiStage.animState.findBone("rank" + (i + 1));
    }

    public void loadThresholds() {
        scoreGold = ResultsScreenStates.idleKey;
        scoreSilver = ResultsScreenStates.nextKey;
        scoreBronze = ResultsScreenStates.replayKey;
        scoreTimeout = ResultsScreenStates.enterKey;
    }

    public boolean shouldShowRating() {
        if (GameManager.showHints) return false;
        // Example: on level 3 with no rateApp key stored, this returns true; on level 2, or once
        // any rateApp value is stored, it returns false.
        if (LevelManager.getCurrentLevel().getLevelNumber() >= 3 && Storage.getString("rateApp", "NA").equals("NA")) {
            return true;
        }
        return false;
    }

    // Event 22 shows the earned stars; events 21 down to 18 handle rank slots 1 to 4
    @Override
    public void handleMessage(int state, float type, String message) {
        super.handleMessage(state, type, message);
        if (state == 22){
            if (currentStars == 1)
                uiStage.animState.setAttachment("star1", "star");
            else if (currentStars == 2)
                uiStage.animState.setAttachment("star2", "star");
            else if (currentStars == 3)
                uiStage.animState.setAttachment("star3", "star");
            // the first star is shown; the star effect then brings the others earned (handleKey)
            handleKey(starKey);
        } else if (state == 19){
            playerReachedRank(rankNameLabels[2]);
            if (GameplayScreen.player.sortKey == 3) awardRank(3);
        } else if (state == 20){
            playerReachedRank(rankNameLabels[1]);
            if (GameplayScreen.player.sortKey == 2) awardRank(2);
        } else if (state == 21){
            playerReachedRank(rankNameLabels[0]);
            if (GameplayScreen.player.sortKey == 1) awardRank(1);
        }
        else if (state == 18) {
            // Slot 4 moves no marker; a fourth-place finish only plays the losing sound through
            // awardRank.
            if (GameplayScreen.player.sortKey == 4) awardRank(4);
        }
    }

    @Override
    public void handleKey(int uiBtnId) {
        // Every id first re-enables input; the branches that close the screen turn it off again.
        inputEnabled = true;
        if (uiBtnId == scoreBronze) {
            inputEnabled = false;
            // The replay track's id closes the screen; onHide then sees restartRequested.
            GameplayScreen.setActiveScreen(null);
        }
        else if (uiBtnId == scoreSilver) {
            // True means the purchase dialog is open, so the screen stays.
            // showBuyPrompt moves the selection on, so whether the finished level was the last is
            // taken first.
            finishedLast = LevelManager.isCurrentLevelLast();
            if (showBuyPrompt()) return;
            inputEnabled = false;
            GameplayScreen.setActiveScreen(null);
        } else if (uiBtnId == scoreTimeout) {
            // The entry track's id starts the idle track looping.
            uiStage.setAnimationLoop(scoreGold, true);
        } else if (uiBtnId == starKey) {
            // Each star effect that ends brings the next star up to starCount. With starCount 3,
            // two effects take currentStars from 1 to 3.
            if (starCount > 1  && currentStars == 1) {
                rankStage.animState.setPosition(star1Label.getWorldX(), star1Label.getWorldY());
                rankStage.setTrack(starKey, 1);
                SoundManager.playSoundLooped(SoundIds.star, false);
                uiStage.animState.setAttachment("star2", "star");
                currentStars = 2;
            } else if (starCount > 2  && currentStars == 2) {
                rankStage.animState.setPosition(star2Label.getWorldX(), star2Label.getWorldY());
                rankStage.setTrack(starKey, 1);
                SoundManager.playSoundLooped(SoundIds.threeStars, false);
                uiStage.animState.setAttachment("star3", "star");
                currentStars = 3;
            }

        }
    }

    @Override
    public void onShow() {
        AssetCache.loadBurstConfetti();
        SoundManager.preloadSound(SoundIds.clapSound);
        SoundManager.preloadSound(SoundIds.loseSound);

        // Confetti stays off until awardRank turns it on for ranks 1 to 3.
        EffectPool.getInstance().setActive(false);
        inputEnabled = false;
        uiStage.setTrack(scoreTimeout, 1);
        nextRequested = false;
        GameplayScreen.player.resultShown = true;
        coinsAnimating = true;
        showPlayerMarker = true;
        playerName = GeometryUtils.formatTime(GameplayScreen.instanceGetter().elapsedSeconds);

        // The finishing rank is stored on the level before its number is recorded.
        LevelManager.getCurrentLevel().setOrder(GameplayScreen.player.sortKey);
        LevelManager.levelIndexes.record(LevelManager.getCurrentLevel().getLevelNumber());
        // The record count wraps to 0 each time it reaches 3.
        if (LevelManager.levelIndexes.getCount() == 3) {
            LevelManager.levelIndexes.setCount(0);
        }
        // An analytics failure is printed and does not stop the screen from showing.
        try {
            logLevelAnalytics();
        } catch (Exception e) {
            e.printStackTrace();
        }
        this.pause();
        // Ranks outside 1 to 3 leave medalName null for the medal slot.
        String medalName = null;
        if (GameplayScreen.player.sortKey == 1) {
            medalName = "goldPanel";
        } else if (GameplayScreen.player.sortKey == 2) {
            medalName = "silverPanel";
        } else if (GameplayScreen.player.sortKey == 3) {
            medalName = "bronzePanel";
        }

        uiStage.animState.setAttachment("medal", medalName);
    }

    @Override
    public void onHide() {
        GameplayScreen.player.resultShown = false;
        EffectPool.getInstance().setActive(false);
        if (nextRequested) {
            // With canContinue true, event 508 is dispatched after the inner checks.
            if (canContinue()) {
                inputEnabled = true;
                if (GameSettings.isTutorialPlayed()) {
                    if (!LevelManager.isCurrentLevelLast()) {
                        GameManager.firstRunDone = true;
                        GameManager.dispatchEvent(500);
                    }else{
                        GameManager.firstRunDone = true;
                        inputEnabled = true;
                        GameManager.dispatchEvent(502);
                    }
                }
                GameManager.dispatchEvent(508);

            } else if (!finishedLast) {
                GameManager.dispatchEvent(500);
            }else{
                inputEnabled = true;
                GameManager.dispatchEvent(502);
            }
        }else if (restartRequested) {
            // A restart only re-initializes the gameplay physics statics here.
            GameplayScreen.initPhysicsStatics();
        }
    }

    @Override
    public void dispose() {
        AssetCache.loadGamePlayView();
        createUi();
        // The panel is centred horizontally and placed 100 units below the vertical centre.
        uiStage.animState.setX(app.game.GameManager.screenWidth / 2.0f);
        uiStage.animState.setY(app.game.GameManager.screenHeight / 2.0f - 100.0f);
        loadThresholds();
        rankStage = new AnimationPlayer(this,AssetCache.additiveVfxAnimation);
        // Every finish earns the first star; taps add the others up to starCount.
        currentStars = 1;
        // The arrays must exist before createLabels fills them.
        rankValueLabels = new Bone[4];
        rankNameLabels = new Bone[4];
        createLabels();
        SoundManager.preloadSound(SoundIds.star);
        SoundManager.preloadSound(SoundIds.threeStars);
        playerAnimation = new FrameAnimation(new ResultListener());
        playerAnimation.setPointsAt(AssetCache.fireworksFrames, 30);
        new Texture("Images/GUI/MenuView/playerDP.png");
        overlay = new RateMeDialog();
    }

    @Override
    public void draw(PolygonSpriteBatch batch) {
        // A full-screen transparent texture dims the race behind the panel.
        Texture.drawScaled(batch, AssetCache.transparentScreenTexture, 0, 0, 0, 0, 0, app.game.GameManager.screenWidth, app.game.GameManager.screenHeight);
        AnimationPlayer.renderDefault(batch, uiStage.animState);
        // The blend functions are saved because the additive render may change them; restoring
        // them keeps the labels drawn after it normal.
        int oldSrc = batch.getBlendSrcFunc();
        int oldDst = batch.getBlendDstFunc();
        AnimationPlayer.renderWithFlag(batch, rankStage.animState,true);
        batch.setBlendFunction(oldSrc, oldDst);
        if (timeLabel != null) {
            drawLabel(batch, playerName, timeLabel.getWorldX(), timeLabel.getWorldY(), AssetCache.guiFontSet, 1.0f, 255, 255, 255, 255);
            // The "mm : ss" caption sits 5 units left of the time and one cap height plus 5 units
            // away vertically, drawn at scale 0.7.
            drawLabel(batch, "mm : ss", timeLabel.getWorldX() - 5, timeLabel.getWorldY() +  AssetCache.guiFontSet.capHeight + 5, AssetCache.guiFontSet, 0.7f, 255, 255, 255, 255);
        }

        if (playerTarget != null  && this.showPlayerMarker) {
            float targetX = playerTarget.getWorldX();
            float targetY = playerTarget.getWorldY();
            // Dividing by 2 and multiplying by 2 cancel, so fx is targetX minus the index: an
            // index of 10 draws the frame 10 units left of the bone.
            float fx = targetX - playerAnimation.getIndex() / 2.0f * 2.0f;
            float fy = targetY - playerAnimation.getCount() / 2.0f * 2.0f;
            Texture.drawPart(batch, playerAnimation.grid[playerAnimation.vertexCount][playerAnimation.index], fx, fy, 0, 0, 0, 2, 2, Vector3.ZERO);
        }


        if(GameplayScreen.instanceGetter().rivals!=null) {
            for (int i = 0; i < GameplayScreen.instanceGetter().rivals.length; i++) {
                BikeActor rival = GameplayScreen.instanceGetter().rivals[i];
                // A rival's slot is sortKey minus 1, so sortKey 2 writes its name at
                // rankNameLabels[1]; sortKeys must lie in 1 to 4.
                Bone label = rankNameLabels[rival.sortKey - 1];
                drawLabel(batch, rival.driverName, label.getWorldX(), label.getWorldY(),AssetCache.guiFontSet, label.getScaleX(), 255, 255, 255, 255);
            }
        }

        if(rankNameLabels[GameplayScreen.player.sortKey-1]!=null) {
            Bone label = rankNameLabels[GameplayScreen.player.sortKey - 1];
            // The player's own slot reads "You" in the tint 176, 104, 40 instead of white.
            drawLabel(batch, "You", label.getWorldX(), label.getWorldY(), AssetCache.guiFontSet, label.getScaleX(), 176,104,40,255);
        }

        EffectPool.getInstance().render(batch);

        // The overlay draws last, over a second dimming layer.
        if (overlay.isShowing) {
            Texture.drawScaled(batch, AssetCache.transparentScreenTexture, 0, 0, 0, 0, 0, app.game.GameManager.screenWidth, app.game.GameManager.screenHeight);
            overlay.render(batch);
        }
    }

    @Override
    public void onPress(int x, int y, int screenY) {
    }

    @Override
    public void onRelease(int pointer, int x, int y) {
        // While the overlay is open it takes every tap, even with input disabled.
        if (overlay.isShowing) {
            overlay.handleTouch(x, y, this);
            return;
        }
        if (!inputEnabled) return;

        String name = medalPanel.getNameAt(x, y);
        switch (name) {
            case "nextBox":
                nextRequested = true;
                // The rating overlay comes first; closing it sends 553 to onCommandArgs, which
                // goes on with goToNextOrRestart.
                if (shouldShowRating()) {
                    overlay.isShowing = true;
                    overlay.dispose();
                } else {
                    goToNextOrRestart();
                }
                break;
            case "restartBox":
                inputEnabled = false;
                restartRequested = true;
                if (shouldShowRating()) {
                    overlay.isShowing = true;
                    overlay.dispose();
                } else {
                    goToNextOrRestart();
                }
                break;
            // The resume slot only locks input.
            case "resumeBox":
                inputEnabled = false;
                break;
        }
    }
    @Override
    public void pause() {
        // After the reset, nextBox is the only slot registered with InputStage.
        InputStage.reset();
        InputStage.register(uiStage.animState, "nextBox");
    }

    @Override
    public void updateScreen() {
        // Physics keeps running until the player is more than 50 units past the camera's right
        // edge: with the edge at 800, x 851 stops it.
        if(coinsAnimating) {
            GameplayScreen.instanceGetter().stepPhysics();
            if (GameplayScreen.player.x -50> CameraManager.getCamRight()){
                coinsAnimating = false;
            }
        }
        // Unused rank slots are moved off-screen to -999. A rivalCount of 1 hides both slot 3 and
        // slot 4.
        if (GameplayScreen.rivalCount < 3 && rankValueLabels[3] != null) rankValueLabels[3].setPosition(-999, -999);
        if (GameplayScreen.rivalCount < 2 && rankValueLabels[2] != null) rankValueLabels[2].setPosition(-999, -999);
        EffectPool.getInstance().update();
        rankStage.update();
        uiStage.update();
        medalPanel.update();
        playerAnimation.flush();
    }

    @Override
    public void onDrag(int x, int y, int screenY) {
    }

    // 553 closes the rating overlay; 501 answers the dialog opened by showBuyPrompt
    @Override
    public void onCommandArgs(int code, int msgState, String[] data) {
        if(code == 553){
            overlay.isShowing = false;
            goToNextOrRestart();
        }else if(code == 501){
            // msgState 0 is the dialog's first button, "Yes", which starts the full-game purchase;
            // any other answer dispatches 508.
            if(msgState == 0){
                StoreManager.requestPurchase(StoreManager.fullGameSku, "");
            }else{
                GameManager.dispatchEvent(508);
            }
        }
    }

    public boolean showBuyPrompt() {
        // When the current level is not the last, the selection moves to the next level even if
        // the dialog then opens.
        if (!LevelManager.isCurrentLevelLast()) {
            LevelManager.selectLevelObject(LevelManager.getNextLevel());
            inputEnabled = true;
            // The dialog needs all four conditions; otherwise this returns false and the screen
            // closes normally.
            if (!GameManager.musicEnabled && LevelManager.getCurrentLevel().getLevelNumber() > GameConfig.levelLock && !GameConfig.removeAdsVariant && GameConfig.showIAP) {
                PlatformService.showOptionsDialog(501, "Buy Full Game",
                        "Please purchase full game to continue playing. Would you like to buy now? ", new String[]{"Yes", "No"});
                return true;
            }
        }
        return false;
    }

    public void logLevelAnalytics() {

        try {
            // Logs a LevelClear event with the level number and launch count; any exception is
            // logged and swallowed.
            ParamMap cntxObj = new ParamMap();

            cntxObj.put("CurrentLevel ", LevelManager.getCurrentLevel().getLevelNumber());

            cntxObj.put("LaunchCount ", AppContext.launchCount);
            AnalyticsManager.logEvent("LevelClear", cntxObj, false);
        } catch (Exception e) {
            Logger.log("Error While Creating Analytics Die Event");
        }
    }

    /**
     * Receives signals from playerAnimation; onSignal hides the fireworks marker, and the other
     * callbacks do nothing.
     */
    public class ResultListener extends PhysicsActor2 {

        public ResultListener() {
            super(29);
        }

        @Override
        public void setup() {
        }

        @Override
        public void onSignal(int steps) {
            LevelResultScene.setSceneActive(LevelResultScene.this, false);
        }

        @Override
        public void update() {
        }

        @Override
        public boolean canLink(PhysicsActor2 lootActor) {
            return false;
        }

        @Override
        public void draw(PolygonSpriteBatch batch, Vector3 camera) {
        }

        @Override
        public void onExit() {
        }
    }

    public void drawLabel(PolygonSpriteBatch batch, String text, float x, float y, BitmapFont font, float scale, int r, int g, int b, int a) {
        // Centres the text on (x, y): a text width of 100 at scale 0.7 starts 35 units left of x.
        font.drawTinted(text, batch, x - font.measureWidth(text)/2 * scale, y - font.getCapHeight()/2 * scale, r, g, b, a, scale);
    }

    public boolean canContinue() {
        // True on level 1 or later while the tutorial has not been played.
        return hasReachedLevelOne();
    }

    public boolean hasReachedLevelOne() {
        return LevelManager.getCurrentLevel().getLevelNumber() >= 1 && !GameSettings.isTutorialPlayed();
    }

    /**
     * Ranks 1 to 3 start every pooled effect, and rank 1 also claps; rank 4 plays the losing
     * sound; any other value does nothing.
     */
    public void awardRank(int rank) {
        switch (rank) {
        case 1:

            EffectPool.getInstance().setActive(true);
            EffectPool.getInstance().startAll(0);
            SoundManager.playSoundLooped(SoundIds.clapSound, false);
            break;

        case 2:

            EffectPool.getInstance().setActive(true);
            EffectPool.getInstance().startAll(0);
            break;

        case 3:

            EffectPool.getInstance().setActive(true);
            EffectPool.getInstance().startAll(0);
            break;
        case 4:
            SoundManager.playSoundLooped(SoundIds.loseSound, false);
        }

    }

}
