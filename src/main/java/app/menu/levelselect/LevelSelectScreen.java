/*
 * Shows a sideways-scrolling level map built from Spine skeletons, with one LevelButton pinned to
 * each "levelN" bone of the map skeleton. The constructor builds the layers, then looks up the
 * bones, then creates the buttons, and that order matters: findBones reads mapLayer, and
 * createLevelButtons reads levelBones. On each onRecycle tick the arrow scroll and the drag
 * velocity move the map bone, the skeletons update, and every button moves back onto its bone;
 * renderOverlay then draws everything from back to front. Touch handlers share activePointer,
 * lastTouchX, dragDistance and scrollVelocity, and onCommandArgs handles the answers to the
 * dialogs with reason codes 123 (exit) and 501 (buy full game).
 */
package app.menu.levelselect;

import app.data.AnalyticsClient;
import app.data.AnimationPlayer;
import app.data.DownloadFilter;
import app.data.EventListener;
import app.data.GameConfig;
import app.data.MainGame;
import app.data.PlatformService;
import app.data.StoreManager;
import app.data.Texture;
import app.effects.AssetCache;
import app.effects.FadeController;
import app.effects.InputStage;
import app.effects.LevelManager;
import app.effects.SoundManager;
import app.effects.VehicleStates;
import app.game.Actor;
import app.game.BaseScreen;
import app.game.BitmapFont;
import app.game.Component;
import app.game.GameInit;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.LevelButton;
import app.game.ResourceRegistry;
import app.game.Vector3;
import app.gameplay.scene.GameSettings;
import app.scene.SettingsScreen;
import app.ui.group.CompositeShape;
import ad.manager.AdManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Bone;

import java.io.IOException;

public class LevelSelectScreen extends Component implements EventListener, DownloadFilter {

    /**
     * Hashes of animation names, computed in the static block at the end and compared with
     * tapLayer.currentTrack and with the status codes passed to onStatus.
     */
    public static final int IDLE_ANIM;
    public static final int MULTIPLAYER_ANIM;
    public static final int HAND_ANIM;
    public static final int LEVEL_GLOW_ANIM;
    public static final int TAP_TO_CONTINUE_ANIM;
    public static final int IN_GREAT_ANIM;
    public static final int OUT_GREAT_ANIM;
    /**
     * Fake x coordinate that updateScrollOffset feeds to onDrag: it rises by 10 per tick while
     * scrollLeft is set and falls by 10 while scrollRight is set.
     */
    public int scrollOffset;
    /**
     * Set in onRelease when an arrow button is hit and cleared in onPress on the same arrow, so
     * the map keeps scrolling between the two events.
     */
    public boolean scrollLeft;
    public boolean scrollRight;
    public Actor buyButton;
    /**
     * Shared across instances; while it is non-null it takes over updates (onRecycle resumes it
     * and returns), presses and input refresh, and it is drawn above the settings panel.
     */
    public static BaseScreen popup;
    public BitmapFont levelFont;
    public Bone comingSoonBone;
    public AnimationPlayer mapLayer;
    public AnimationPlayer backgroundLayer;
    public AnimationPlayer settingLayer;
    /**
     * Hit tester over the settings skeleton; onPress asks it for the name at a point, such as
     * "settingBox".
     */
    public CompositeShape hitTester;
    public Actor leftArrowButton;
    public Actor rightArrowButton;
    public Actor centerArrowButton;
    public AnimationPlayer handLayer;
    public AnimationPlayer glowLayer;
    public AnimationPlayer tapLayer;
    public Bone mapBone;
    public Bone settingBone;
    public Bone[] levelBones;
    /**
     * Pointer id whose drags move the map; -999 means no pointer is being tracked.
     */
    public int activePointer;
    public int lastTouchX;
    /**
     * Sum of the absolute velocity since tracking began; more than 10 counts as a drag rather than
     * a tap.
     */
    public int dragDistance;
    public LevelButton[] menuButtons;
    public boolean animating;
    /**
     * Map speed in pixels per tick; updateScroll moves it toward zero by friction each tick, so a
     * speed of 20 with friction 0.1 becomes 18.
     */
    public float scrollVelocity;
    public float friction;
    public float scale;
    public boolean disposed;
    /**
     * Set to 30 in the constructor before findBones and createLevelButtons, and it sizes both
     * levelBones and menuButtons.
     */
    public int levelCount;
    public Texture titleImage;
    public SettingsScreen settingsPanel;
    public Texture leftArrowImage;
    public Texture rightArrowImage;

    public LevelSelectScreen() {
        super();
        // -999 is the "no tracked pointer" value that onRelease, onPress and refreshInput check
        // and restore.
        this.activePointer = -999;
        this.scrollVelocity = 0.0f;
        this.friction = 0.1f;
        this.scale = 1.0f;
        this.disposed = false;

        this.layer = 508;
        AssetCache.loadMenuView();
        AssetCache.loadGuiFonts();
        AssetCache.loadAdditiveVfx();
        AssetCache.loadRivalImages();
        this.levelCount = 30;
        this.loadFont();
        this.createLayers();
        this.createTapLayer();
        // Runs before createBuyButton, which picks its image from noAdsPurchased and
        // GameConfig.removeAdsVariant.
        LevelSelectScreen.loadAssets();
        this.createBuyButton();
        this.findBones();
        this.createLevelButtons();
        // Starts the menu music only if no fade is running or the running fade is not on a track
        // whose path contains "menu", so a menu fade already under way keeps going.
        if (!FadeController.isFading() || !FadeController.fader.getTrackPath().contains("menu")) {
            FadeController.fadeIn(1.0f, "audio/Music/menu.ogg", -1);
        }
        this.titleImage = AssetCache.menuBackgroundTexture;
        this.settingsPanel = new SettingsScreen();
        SoundManager.preloadSound(VehicleStates.SoundIds.buttonForward);
        Texture.drawnTextures = 0;
        app.effects.GameManager.assetBundles = null;

        this.onCreate();
        // scroll the map so the last unlocked level is in view
        if (LevelManager.getSavedLastUnlockedLevel() > 2) {
            // Centres the last saved unlocked level: with screenWidth 1280 and level 5's bone at x
            // 900, offset = 640 - 900 = -260, so the map moves 260 px left.
            final float offset = GameManager.screenWidth / 2.0f - this.levelBones[LevelManager.getSavedLastUnlockedLevel() - 1].getWorldX();
            this.mapBone.setX(this.mapBone.getX() + offset);
        } else {
            // Up to level 2, level 1's bone is moved to 20% of the screen width instead, which
            // matches the right-hand limit in updateScroll.
            final float offset = GameManager.screenWidth * 0.2f - this.levelBones[0].getWorldX();
            this.mapBone.setX(this.mapBone.getX() + offset);
        }
        MainGame.instance.onExit();
        PlatformService.logMemoryUsage();
        LevelSelectScreen.instance = this;

        leftArrowImage = new Texture("Images/GUI/carSelect/left_arrow.png");
        rightArrowImage = new Texture("Images/GUI/carSelect/right_arrow.png");

        // Arrow buttons sit at 3% and 97% of the width and 30% of the height; onPress and
        // onRelease only act on them when noAdsPurchased is set.
        leftArrowButton = Actor.create(10, GameManager.screenWidth * 0.03f, GameManager.screenHeight * 0.3f, leftArrowImage);
        rightArrowButton = Actor.create(11, GameManager.screenWidth * 0.97f, GameManager.screenHeight * 0.3f, rightArrowImage);

        // The centre button reuses the right-arrow image and sits at half the width and 20% of the
        // height.
        Texture centerArrowImage = new Texture("Images/GUI/carSelect/right_arrow.png");

        centerArrowButton = Actor.create(1, GameManager.screenWidth * 0.5f, GameManager.screenHeight * 0.2f, centerArrowImage);

        // Must come after the buttons and settingsPanel exist, because refreshInput reads both.
        InputStage.init();
        this.refreshInput();
    }

    public static LevelSelectScreen instance;

    public static void clearPopup() {
        LevelSelectScreen.popup = null;
    }

    public static LevelSelectScreen getInstance() {
        return LevelSelectScreen.instance;
    }

    /**
     * Starts an analytics session and loads remote values; the remove-ads and ad-interval values
     * load only while no-ads has not been bought, and AdManager then takes the fetched interval.
     */
    public static void loadAssets() {
        AnalyticsClient.initSession();
        AnalyticsClient.loadLevelLock();
        AnalyticsClient.loadShowIAP();
        if (!app.effects.GameManager.noAdsPurchased) {
            AnalyticsClient.loadRemoveAds();
            AnalyticsClient.loadAdInterval();
            AdManager.minIntervalSeconds = GameConfig.adInterval;
        }
    }

    public static void clearState() {
        LevelSelectScreen.popup = null;
    }

    @Override
    public void onUpdate() {
    }

    /**
     * Per-tick update whose order matters: the velocity changes, the map bone moves, the skeletons
     * update so bone world positions are current, and only then do the buttons copy those
     * positions.
     */
    @Override
    public void onRecycle() {
        if (LevelSelectScreen.popup != null) {
            LevelSelectScreen.popup.resume();
            return;
        }
        this.updateScrollOffset();
        this.updateScroll();
        this.mapLayer.update();
        this.settingLayer.update();
        this.hitTester.update();
        this.settingsPanel.updateMenu();
        // Only during the tutorial, and only once the tap overlay has switched to out_great: the
        // hand and glow follow the last unlocked level's bone (levels are 1-based, hence the minus
        // one).
        if (this.handLayer != null && this.tapLayer.currentTrack == LevelSelectScreen.OUT_GREAT_ANIM) {
            final Bone bone = this.levelBones[LevelManager.getLastUnlockedLevel() - 1];
            this.handLayer.animState.setPosition(bone.getWorldX(), bone.getWorldY());
            this.handLayer.update();
            this.glowLayer.animState.setPosition(bone.getWorldX(), bone.getWorldY());
            this.glowLayer.animState.findBone("root").setScale(1.0f);
            this.glowLayer.update();
        }
        if (this.tapLayer != null) {
            this.tapLayer.update();
        }
        for (int i = 0; i < this.levelCount; ++i) {
            this.menuButtons[i].setPosition(this.levelBones[i].getWorldX(), this.levelBones[i].getWorldY());
            this.menuButtons[i].updateAnimation();
        }
        // Runs every tick, so the buy button can be hidden as soon as purchase or config flags
        // change.
        this.updateBuyButtonVisibility();
    }

    @Override
    public void onCommandArgs(final int reason, final int selection, final String[] args) {
        // Reason 123 comes from the exit dialog in onResume, where selection 0 is the first option
        // ("YES"). The current screen is unset before the registry is disposed, and then its init
        // releases its own assets.
        if (reason == 123) {
            if (selection == 0) {
                try {
                    final Component current = GameManager.currentScreen;
                    GameManager.currentScreen = null;
                    ResourceRegistry.disposeAll();
                    if (current != null) {
                        current.init();
                    }
                    ResourceRegistry.enabled = false;
                    AssetCache.releaseRivalImages();
                    InputStage.reset();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
                PlatformService.refreshState();
            }
        } else if (reason == 501 && selection == 0) {
            StoreManager.requestPurchase(StoreManager.fullGameSku, "");
        }
    }

    /**
     * Uses the buy-full-game image by default and the remove-ads image when no-ads is not owned
     * and the remove-ads variant is on. onPress later tells the two apart by the image path to
     * choose the product id.
     */
    public final void createBuyButton() {
        Texture removeAdImage = new Texture("Images/Menu/buyFullGame.png");

        if (!app.effects.GameManager.noAdsPurchased && GameConfig.removeAdsVariant) {
            removeAdImage = new Texture("Images/Menu/removeAds.png");
        }
        // Right-aligns the button: x = screenWidth minus the image width, and y is 10% of the
        // screen height.
        final Vector3 removeAdsBtnPos = new Vector3(GameManager.screenWidth - removeAdImage.getWidth(), GameManager.screenHeight * 0.1f);
        this.buyButton = Actor.create(7, removeAdsBtnPos.posX, removeAdsBtnPos.posY, removeAdImage);
    }

    /**
     * If loading fails the stack trace is printed and levelFont stays null, and that null font is
     * then passed to each button's drawContents.
     */
    public final void loadFont() {
        try {
            this.levelFont = new BitmapFont("fonts/levelNumberFont/fonts");
        }
        catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws the coin icon 1% in from the top-left corner and the coin count 60 px to its right,
     * white and opaque, at 0.7 scale.
     */
    public final void drawHud(final PolygonSpriteBatch batch) {
        Texture.drawScaled(batch, AssetCache.menuCoinIcon, GameManager.screenWidth * 0.01f, GameManager.screenHeight * 0.01f, 0.0f, 0.0f, 0.0f, 1.0f, 1.0f);
        AssetCache.guiFontSet.drawTintedXY("" + GameSettings.getCoins(), batch, GameManager.screenWidth * 0.01f + 60.0f, GameManager.screenHeight * 0.03f, 255, 255, 255, 255, 0.7f, 0.7f);
    }

    @Override
    public void render(final PolygonSpriteBatch batch, final float dt) {
    }

    @Override
    public void onTouch(int x, int y) {

    }

    @Override
    public void onKey(int keyCode) {

    }

    @Override
    public void onAction(int action) {

    }

    @Override
    public void onEvent(int id, float value, String data) {

    }

    /**
     * Moves the velocity halfway toward the finger's movement since the last event: from 0 with a
     * 40 px move it becomes 20. Speeds above 100 skip the drag-distance sum, while large negative
     * speeds still add their absolute value.
     */
    public void scrollBy(final int currentX, final int currentY) {
        this.scrollVelocity = GeometryUtils.lerp(this.scrollVelocity, currentX - this.lastTouchX, 0.5f);
        this.lastTouchX = currentX;
        if (this.scrollVelocity > 100.0f) {
            return;
        }
        this.dragDistance += (int)Math.abs(this.scrollVelocity);
    }

    /**
     * Stops leftward motion once the "coming soon" bone is left of 70% of the width, and rightward
     * motion once level 1 is right of 20%. A blocked move returns before the decay step, so the
     * velocity is kept.
     */
    public final void updateScroll() {
        if (this.scrollVelocity < 0.0f && this.comingSoonBone.getWorldX() < GameManager.screenWidth * 0.7f) {
            return;
        }
        if (this.scrollVelocity > 0.0f && this.levelBones[0].getWorldX() > GameManager.screenWidth * 0.2f) {
            return;
        }
        this.mapBone.setX(this.mapBone.getX() + this.scrollVelocity);
        this.scrollVelocity = GeometryUtils.lerp(this.scrollVelocity, 0.0f, this.friction);
    }

    @Override
    public void onDrag(final int id, final int x, final int y) {
        // Only the pointer recorded in activePointer moves the map; updateScrollOffset passes
        // activePointer itself, so its fake drags always get through.
        if (this.activePointer != id) {
            return;
        }
        this.scrollBy(x, y);
    }

    @Override
    public void onRelease(final int id, final int x, final int y) {
        // While the tutorial intro is running, the first release only starts the out_great
        // animation and does nothing else.
        if (this.animating && this.tapLayer != null && this.tapLayer.currentTrack != LevelSelectScreen.OUT_GREAT_ANIM) {
            this.tapLayer.setAnimationLoop(LevelSelectScreen.OUT_GREAT_ANIM, false);
            return;
        }

        if (app.effects.GameManager.noAdsPurchased && this.leftArrowButton.containsPoint(x, y)) {
            this.scrollLeft = true;
            return;
        } else if (app.effects.GameManager.noAdsPurchased && this.rightArrowButton.containsPoint(x, y)) {
            this.scrollRight = true;
            return;
        }

        // Begins tracking this pointer only if none is tracked, and resets the drag baseline.
        if (this.activePointer != -999) {
            return;
        }
        this.activePointer = id;
        this.lastTouchX = x;
        this.dragDistance = 0;
    }

    @Override
    public void onPress(final int id, final int x, final int y) {

        // Presses are ignored until onStatus clears animating at the end of out_great.
        if (this.animating) {
            return;
        }
        if (this.settingsPanel != null) {
            this.settingsPanel.handleTouch(id, x, y);
        }

        // The result is compared with equals, so getNameAt must return a non-null name here.
        final String hit = this.hitTester.getNameAt(x, y);
        if (hit.equals("settingBox")) {
            if (!this.settingsPanel.isOpen()) {
                this.settingsPanel.show(this.settingBone.getWorldX(), this.settingBone.getWorldY());
            }
        }
        else if (app.effects.GameManager.noAdsPurchased && this.leftArrowButton.containsPoint(x, y)) {
            this.scrollLeft = false;
        } else if (app.effects.GameManager.noAdsPurchased && this.rightArrowButton.containsPoint(x, y)) {
            this.scrollRight = false;
        } else {
            for (int i = 0; i < this.levelCount; ++i) {
                this.menuButtons[i].containsPoint(x, y);
            }
        }
        // An open popup takes the press and ends the handling, so the buy button check and the
        // pointer release below are skipped.
        if (LevelSelectScreen.popup != null) {
            LevelSelectScreen.popup.onPress(id, x, y);
            return;
        }
        if (this.buyButton.containsPoint(x, y)) {
            // The product id is chosen by which image createBuyButton loaded: "No_ads_or" for
            // removeAds, the full-game SKU for buyFullGame.
            if (this.buyButton.frames[0].path.contains("removeAds")) {
                StoreManager.requestPurchase("No_ads_or", "");

            } else if (this.buyButton.frames[0].path.contains("buyFullGame")) {

                StoreManager.requestPurchase(StoreManager.fullGameSku, "");
            }
        }
        // Ends tracking of this pointer so the next onRelease can track a new one.
        if (this.activePointer == id) {
            this.activePointer = -999;
            if (this.dragDistance > 10) {
                return;
            }
        }
    }

    /**
     * Centres the map and settings skeletons and builds the hit tester over the settings skeleton.
     * The single update gives bones their world positions before findBones and the first button
     * placement read them.
     */
    public final void createLayers() {
        (this.mapLayer = new AnimationPlayer(this, AssetCache.mainMenuAnimation)).animState.setPosition(GameManager.screenWidth * 0.5f, GameManager.screenHeight * 0.5f);
        (this.backgroundLayer = new AnimationPlayer(this, AssetCache.levelPaletteAnimation)).setAnimationLoop(LevelSelectScreen.IDLE_ANIM, true);
        (this.settingLayer = new AnimationPlayer(this, AssetCache.menuButtonsAnimation)).animState.setPosition(GameManager.screenWidth * 0.5f, GameManager.screenHeight * 0.5f);
        this.settingLayer.setAnimationLoop(LevelSelectScreen.IDLE_ANIM, false);
        this.hitTester = new CompositeShape(this.settingLayer.animState);
        this.mapLayer.update();
        this.backgroundLayer.update();
        this.settingLayer.update();
    }

    /**
     * Looks up bones by name, "level1" to "level30" for a count of 30, and "commingSoon" spelled
     * as it appears in the skeleton data.
     */
    public final void findBones() {
        this.mapBone = this.mapLayer.animState.findBone("map");
        this.settingBone = this.settingLayer.animState.findBone("setting");
        this.levelBones = new Bone[this.levelCount];
        int i = 0;
        while (i < this.levelCount) {
            this.levelBones[i] = this.mapLayer.animState.findBone("level" + (i + 1));
            ++i;
        }
        this.comingSoonBone = this.mapLayer.animState.findBone("commingSoon");
    }

    /**
     * Chooses each button's idle animation from its unlock state. With saved last unlocked level
     * 3, levels 1 and 2 show "idle", level 3 shows "idle_currentLevel", and locked levels show
     * "idle_lock". The four-entry array repeats the idle animation twice and then "clicked" twice.
     */
    public final void createLevelButtons() {
        int id = 0;
        this.menuButtons = new LevelButton[this.levelCount];
        final int lastUnLockedLevel = LevelManager.getSavedLastUnlockedLevel();
        while (id < this.levelCount) {
            String animation = null;
            if (!LevelManager.isLevelUnlocked(id + 1)) {
                animation = "idle_lock";
            }
            else if (id + 1 == lastUnLockedLevel) {
                animation = "idle_currentLevel";
            }
            else {
                animation = "idle";
            }
            this.menuButtons[id] = LevelButton.create(id + 1, new AnimationPlayer(this, AssetCache.levelPaletteAnimation), GameManager.screenWidth / 2.0f, GameManager.screenHeight / 2.0f, new String[] { animation, animation, "clicked", "clicked" }, this);
            final LevelButton[] menuButtons = this.menuButtons;
            final int n = id;
            menuButtons[n].levelIndex = id + 1;
            this.menuButtons[n].updateStarLabel();
            this.menuButtons[id].setPosition(this.levelBones[id].getWorldX(), this.levelBones[id].getWorldY());
            this.menuButtons[id].updateAnimation();
            ++id;
        }
    }

    /**
     * Only ever hides the button: when no-ads is owned and musicEnabled is set, when the
     * remove-ads variant is on and ads are disabled, when the variant is off and musicEnabled is
     * set, or whenever showIAP is off.
     */
    public final void updateBuyButtonVisibility() {
        if (app.effects.GameManager.noAdsPurchased) {
            if (app.effects.GameManager.musicEnabled) {
                this.buyButton.visible = false;
                InputStage.drawControl(this.buyButton);
            }
        }
        else if (GameConfig.removeAdsVariant && app.effects.GameManager.adsDisabled) {
            this.buyButton.visible = false;
        }
        else if (!GameConfig.removeAdsVariant && app.effects.GameManager.musicEnabled) {
            this.buyButton.visible = false;
        }
        if (!GameConfig.showIAP) {
            this.buyButton.visible = false;
        }
    }

    /**
     * With no popup, input is cleared and then, unless the settings panel is open, only the button
     * whose id equals the saved last unlocked level gets input. The settings skeleton is disabled,
     * both arrows are hidden and the pointer is released; with a popup open, the popup is only
     * paused.
     */
    public void refreshInput() {
        if (LevelSelectScreen.popup == null) {
            InputStage.clearInput();
            if (this.settingsPanel.isOpen()) {
                this.settingsPanel.refreshInput();
            }
            else {
                final LevelButton[] menuButtons = this.menuButtons;
                for (int length = menuButtons.length, i = 0; i < length; ++i) {
                    final LevelButton menuButton = menuButtons[i];
                    if (menuButton.getId() == LevelManager.getSavedLastUnlockedLevel()) {
                        InputStage.enableInput(menuButton.levelBox.animState);
                    }
                    else {
                        InputStage.setEnabled(menuButton.levelBox.animState, false);
                    }
                }
                InputStage.setEnabled(this.settingLayer.animState, false);

                InputStage.setVisible(leftArrowButton, false);
                InputStage.setVisible(rightArrowButton, false);
                if (GameConfig.showIAP && !app.effects.GameManager.musicEnabled) {
                    InputStage.showPanel(this.buyButton);
                }
                this.activePointer = -999;
            }
        }
        else {
            LevelSelectScreen.popup.pause();
        }
    }

    /**
     * Builds the hand, glow and tap overlays only while the tutorial has not been played;
     * otherwise these stay null, which is why other methods check them for null. The tap overlay
     * plays in_great once, and animating blocks presses until out_great.
     */
    public final void createTapLayer() {
        if (GameSettings.isTutorialPlayed()) {
            return;
        }
        AssetCache.loadHandAndTapToContinue();
        (this.handLayer = new AnimationPlayer(this, AssetCache.handAnimation)).setAnimationLoop(LevelSelectScreen.HAND_ANIM, true);
        AssetCache.loadAdditiveVfx();
        (this.glowLayer = new AnimationPlayer(this, AssetCache.additiveVfxAnimation)).setAnimationLoop(LevelSelectScreen.LEVEL_GLOW_ANIM, true);
        (this.tapLayer = new AnimationPlayer(this, AssetCache.tapToContinueAnimation)).animState.setPosition(GameManager.screenWidth / 2.0f, GameManager.screenHeight / 2.0f);
        this.tapLayer.setAnimationLoop(LevelSelectScreen.IN_GREAT_ANIM, false);
        this.animating = true;
    }

    /**
     * Produces a fake drag of 10 px per tick. With lastTouchX 0 and scrollOffset 10, scrollBy sees
     * a move of 10 and the velocity goes halfway toward it.
     */
    public void updateScrollOffset() {
        if (scrollLeft) {
            scrollOffset += 10;
            onDrag(activePointer, scrollOffset, 0);
        } else if (scrollRight) {
            scrollOffset -= 10;
            onDrag(activePointer, scrollOffset, 0);
        }
    }

    /**
     * Called with a LevelButton, since the actor is cast. A locked level returns at once;
     * otherwise the level is selected before the full-game check, so it stays selected even when
     * the purchase dialog appears. With levelLock 10, level 11 asks for the purchase when the
     * other flags allow it, and every path returns false.
     */
    @Override
    public boolean accepts(final Actor actor) {
        final int id = ((LevelButton)actor).levelIndex;
        if (!LevelManager.isLevelUnlocked(id)) {
            return false;
        }
        LevelManager.selectLevel(id);
        if (!app.effects.GameManager.musicEnabled && id > GameConfig.levelLock && !GameConfig.removeAdsVariant && GameConfig.showIAP) {
            PlatformService.showOptionsDialog(501, "Buy Full Game", "Please purchase full game to continue playing. Would you like to buy now? ", new String[] { "Yes", "No" });
            return false;
        }
        // Finishes the fade and dispatches event 525, then marks the tutorial as played.
        FadeController.finishFade();
        app.effects.GameManager.dispatchEvent(525);
        if (!GameSettings.isTutorialPlayed()) {
            GameSettings.markTutorialPlayed();
        }
        if (!GameSettings.isTutorialPlayed()) {
            GameSettings.markTutorialPlayed();
        }
        return false;
    }

    /**
     * The disposed flag turns a repeat call during teardown into a no-op. Each layer, texture,
     * panel and font is disposed if present and then set to null.
     */
    @Override
    public void dispose() {
        if (this.disposed) {
            return;
        }
        this.disposed = true;
        if (this.mapLayer != null) {
            this.mapLayer.dispose();
        }
        this.mapLayer = null;
        if (this.backgroundLayer != null) {
            this.backgroundLayer.dispose();
        }
        this.backgroundLayer = null;
        if (this.settingLayer != null) {
            this.settingLayer.dispose();
        }
        this.settingLayer = null;
        if (this.handLayer != null) {
            this.handLayer.dispose();
        }
        this.handLayer = null;
        if (this.glowLayer != null) {
            this.glowLayer.dispose();
        }
        this.glowLayer = null;
        if (this.tapLayer != null) {
            this.tapLayer.dispose();
        }
        this.tapLayer = null;
        this.hitTester = null;
        this.mapBone = null;
        this.settingBone = null;
        this.levelBones = null;
        this.menuButtons = null;
        if (this.titleImage != null) {
            this.titleImage.dispose();
        }
        this.titleImage = null;
        if (this.settingsPanel != null) {
            this.settingsPanel.dispose();
        }
        this.settingsPanel = null;
        if (this.levelFont != null) {
            this.levelFont.dispose();
        }
        this.levelFont = null;
        this.comingSoonBone = null;
        this.disposed = false;
    }

    /**
     * Status codes are the animation hashes: finishing "multiplayer" loops the settings idle
     * animation, finishing in_great loops the tap-to-continue idle animation, and finishing
     * out_great clears animating so presses work again.
     */
    @Override
    public void onStatus(final int status) {
        if (status == LevelSelectScreen.MULTIPLAYER_ANIM) {
            this.settingLayer.setAnimationLoop(LevelSelectScreen.IDLE_ANIM, true);
        }
        if (status == LevelSelectScreen.IN_GREAT_ANIM) {
            this.tapLayer.setAnimationLoop(LevelSelectScreen.TAP_TO_CONTINUE_ANIM, true);
        }
        else if (status == LevelSelectScreen.OUT_GREAT_ANIM) {
            this.animating = false;
        }
    }

    /**
     * Called on the outgoing screen during the exit path in onCommandArgs: releases atlases, this
     * screen's own resources, game init state and cached asset references.
     */
    @Override
    public void init() {
        Texture.disposeAtlases();
        this.dispose();
        GameInit.release();
        AssetCache.discardPlayAssetReferences();
        AssetCache.discardAssetReferences();
    }

    /**
     * The back action closes the settings panel if it is open; otherwise, with no popup, it asks
     * to quit using reason 123.
     */
    @Override
    public void onResume() {
        if (this.settingsPanel.isOpen()) {
            this.settingsPanel.close();
        }
        else if (LevelSelectScreen.popup == null) {
            PlatformService.showOptionsDialog(123, "Exit", "Are you sure you want to quit?", new String[] { "| YES", "~ NO" });
        }
    }

    /**
     * Draws from back to front: background, map, glow, level buttons, settings skeleton, arrows,
     * settings panel, hand, popup, tap overlay and HUD.
     */
    @Override
    public void renderOverlay(final PolygonSpriteBatch batch) {
        final Texture background = this.titleImage;
        // Centres the scaled background: with screen width 1280, image width 1000 and scale 1,
        // left = 640 - 500 = 140.
        final float left = GameManager.screenWidth * 0.5f - background.getWidth() * this.scale / 2.0f;
        final float centerY = GameManager.screenHeight * 0.5f;
        final float height = this.titleImage.getHeight();
        final float currentScale = this.scale;
        Texture.drawScaled(batch, background, left, centerY - height * currentScale / 2.0f, 0.0f, 0.0f, 0.0f, currentScale, currentScale);
        AnimationPlayer.drawSkeleton(batch, this.mapLayer.animState);
        if (this.glowLayer != null) {
            // the glow pass changes the blend function, so restore it afterwards
            final int srcFunc = batch.getBlendSrcFunc();
            final int dstFunc = batch.getBlendDstFunc();
            AnimationPlayer.drawSkeletonBlended(batch, this.glowLayer.animState, true);
            batch.setBlendFunction(srcFunc, dstFunc);
        }
        for (int i = 0; i < this.levelCount; ++i) {
            this.menuButtons[i].drawContents(batch, this.levelFont);
        }
        AnimationPlayer.drawSkeleton(batch, this.settingLayer.animState);
        // With no-ads owned the arrows are drawn directly; otherwise they are passed to
        // InputStage.drawControl.
        if (app.effects.GameManager.noAdsPurchased) {
            this.leftArrowButton.draw(batch);
            this.rightArrowButton.draw(batch);
        } else {
            InputStage.drawControl(this.leftArrowButton);
            InputStage.drawControl(this.rightArrowButton);
        }
        this.settingsPanel.drawMenu(batch);
        if (this.handLayer != null) {
            AnimationPlayer.drawSkeleton(batch, this.handLayer.animState);
        }
        if (LevelSelectScreen.popup != null) {
            LevelSelectScreen.popup.draw(batch);
        }
        // The tap overlay is drawn after the popup, so it stays on top during the tutorial.
        if (this.tapLayer != null) {
            AnimationPlayer.drawSkeleton(batch, this.tapLayer.animState);
        }
        this.drawHud(batch);
    }

    @Override
    public void onEnd() {
    }

    /**
     * No actor is refused here; level buttons are handled in accepts.
     */
    @Override
    public boolean rejects(final Actor actor) {
        return false;
    }

    public final void onCreate() {
    }

    static {
        // Hashes the animation names once, so the per-tick track and status checks compare
        // integers.
        IDLE_ANIM = PlatformService.hashString("idle");
        MULTIPLAYER_ANIM = PlatformService.hashString("multiplayer");
        HAND_ANIM = PlatformService.hashString("hand");
        LEVEL_GLOW_ANIM = PlatformService.hashString("levelGlow");
        TAP_TO_CONTINUE_ANIM = PlatformService.hashString("TapToContinueIdle_harderLevel");
        IN_GREAT_ANIM = PlatformService.hashString("in_great");
        OUT_GREAT_ANIM = PlatformService.hashString("out_great");
    }
}
