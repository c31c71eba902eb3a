/*
 * Runs the credits screen. The constructor builds a tree of CreditGroup and CreditLine items. Each
 * onRecycle call moves scrollY, lays the tree out again from that value and wraps the list once it
 * leaves the screen, while renderOverlay draws the background, the credits and the buttons. The
 * touch handlers share pointer state (activePointer, lastDragY, dragDelta, pressedId): drags feed
 * dragDelta into the scroll, and a press that follows a release over the back button starts
 * exitTimer, whose tick returns to the menu. onResume also forces that return.
 */
package app.menu.levelselect;

import app.data.PlatformService;
import app.data.Texture;
import app.game.Actor;
import app.game.BitmapFont;
import app.game.Component;
import app.game.FrameTimer;
import app.game.GameInit;
import app.game.GameManager;
import app.game.Vector3;
import app.effects.FadeController;
import app.effects.InputStage;
import app.util.Utils2;
import app.permission.PermissionManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CreditsScreen extends Component {
    public CreditItem creditsRoot;
    public Texture background;
    /**
     * Starting offset for the credits, 70% of the screen height, computed once when the class
     * loads from the height known at that time.
     */
    public static final float startScroll = GameManager.screenHeight * 0.7f;
    /**
     * onRecycle subtracts scrollDecay from scrollY on each call, so the list drifts toward y = 0
     * by one unit per call unless it is dragged.
     */
    public float scrollDecay, scrollY;
    public Actor backButton, privacyButton;
    public Vector3 privacyPosition;
    public boolean exiting;
    public FrameTimer exitTimer;
    public FrameTimer clickTimer;
    public boolean disposing2 = false;
    public InputStage musicPlayer;
    public boolean showPrivacy;

    public CreditsScreen() {
        clickTimer = new FrameTimer(2.f);
        // Starts the menu track unless a fade is already playing a track whose path contains
        // "menu", so the music carries on without a restart.
        if (!FadeController.isFading()) {
            FadeController.fadeIn(1.0f, "audio/Music/menu.ogg", -1);
        } else if (!FadeController.fader.getTrackPath().contains("menu")) {
            FadeController.fadeIn(1.0f, "audio/Music/menu.ogg", -1);
        }
        layer = 502;

        scrollDecay = 1.0f;
        scrollY = startScroll;
        // Fonts must load before buildCredits, which lays the tree out and reads their cap
        // heights; scrollY must already hold startScroll for that first layout.
        loadFonts();
        buildCredits();
        // loadImages creates backButton, so it must run before the button is registered with
        // InputStage below.
        loadImages();
        exitTimer = new FrameTimer(0.05f);
        exiting = false;
        musicPlayer = new InputStage();
        // Resets InputStage before registering this screen's back button, which also serves as its
        // back action.
        InputStage.reset();
        InputStage.addButton(backButton);
        InputStage.setBackButton(backButton);
    }

    @Override
    public void onRecycle() {
        if (musicPlayer != null) InputStage.update();
        // clickTimer only debounces privacy taps; once it fires, it is stopped so the next tap can
        // start it again.
        if (clickTimer.tick()) {
            clickTimer.stop();
        }

        // Returning to the menu takes priority: when exiting is set or exitTimer fires, this call
        // skips scrolling entirely.
        if (exiting || exitTimer.tick()) {
            exitTimer.stop();
            returnToMenu();
            return;
        }
        scrollY -= scrollDecay;
        // Adds the drag distance recorded since the last call, then zeroes it so each movement is
        // applied once.
        scrollY += dragDelta * 1;
        dragDelta = 0;
        // Layout runs on every call and recomputes each item's top and bottom from the new
        // scrollY.
        creditsRoot.layout(scrollY);

        // Wraps the list: once its bottom falls below 0 or its top passes the screen height, the
        // next layout starts it again at screenHeight.
        if (creditsRoot.bottom < 0) {
            scrollY = GameManager.screenHeight;
        }
        if (creditsRoot.top > GameManager.screenHeight) {
            scrollY = GameManager.screenHeight;
        }
    }

    public final void returnToMenu() {
        app.effects.GameManager.dispatchEvent(508);
    }

    public final Actor createBackButton() {
        // Places the back button at 5% of the width and 90% of the height, e.g. (40, 432) on an
        // 800x480 screen.
        return Actor.create(1, (int) (GameManager.screenWidth * 0.05f), (int) (GameManager.screenHeight * 0.9f), new Texture("Images/GUI/carSelect/back.png"));
    }

    public final void loadImages() {
        background = new Texture("Images/GUI/credit/bg.png");
        Vector3 privacyButtonPosition = new Vector3();
        privacyButtonPosition.posX = (int) (GameManager.screenWidth * .1f);
        privacyButtonPosition.posY = (int) (GameManager.screenHeight * .9f);
        backButton = createBackButton();
        privacyPosition = new Vector3();
        privacyPosition.posX = (int) (GameManager.screenWidth * .09f);
        privacyPosition.posY = (int) (GameManager.screenHeight * .1f);
        privacyButton = Actor.createFrameSprite(13, (int) privacyPosition.posX, (int) privacyPosition.posY, new Texture("Images/privacyPolicy.png"), 100f, 100f);
    }

    public final void buildCredits() {
        CreditItem title = new CreditGroup("OffRoad Racing");
        // Version lines are added only on Android and iOS; the " " line above them adds one line
        // height of gap.
        if (PlatformService.isAndroid() || PlatformService.isIos()) {
            title.addChild(new CreditLine(" "));
            title.addChild(new CreditLine("Version " + Utils2.getVersion()));
        }

        CreditItem copyright = createCopyrightSection();
        CreditItem credit = createCreditsSection();

        //        credit
        creditsRoot = new CreditGroup("");
        // Children stack in the order they are added. Each empty-titled CreditGroup has no
        // children, so it ends at its start plus the heading cap height plus headingSpacing and
        // leaves a blank band that tall.
        creditsRoot.addChild(title);
        creditsRoot.addChild(new CreditGroup(""));
        creditsRoot.addChild(copyright);
        creditsRoot.addChild(new CreditGroup(""));
        creditsRoot.addChild(credit);
        creditsRoot.addChild(new CreditGroup(""));
        creditsRoot.addChild(new CreditGroup(""));
        creditsRoot.addChild(new CreditGroup("THANKS FOR PLAYING!!"));
        // First layout, so the tree has positions before the first onRecycle call.
        creditsRoot.layout((int) scrollY);
    }

    public final CreditItem createDisclaimerSection() {
        //        Disclaimer
        CreditItem disclaimer = new CreditGroup("Disclaimer");
        disclaimer.addChild(new CreditLine("This software is provided without"));
        disclaimer.addChild(new CreditLine("warranty of any kind. Developer"));
        disclaimer.addChild(new CreditLine("will not be liable to any damages"));
        disclaimer.addChild(new CreditLine("or loss relating to your use"));
        disclaimer.addChild(new CreditLine("of this software"));
        disclaimer.addChild(new CreditLine("Visit www.acmegames.example"));
        disclaimer.addChild(new CreditLine("for more details"));

        return disclaimer;
    }

    public final CreditItem createPrivacySection() {
        //        Privacy Policy
        CreditItem privacyPolicy = new CreditGroup("Privacy Policy");
        privacyPolicy.addChild(new CreditLine("www.acmegames.example/privacy"));

        return privacyPolicy;
    }

    public final CreditItem createCreditsSection() {
        CreditItem designBy = new CreditGroup("Design");
        designBy.addChild(new CreditLine("Alex Morgan"));
        // Each blank content line adds one line height (content cap height plus contentSpacing) of
        // gap after its section.
        designBy.addChild(new CreditLine(""));

        CreditItem programmingBy = new CreditGroup("Programming");
        programmingBy.addChild(new CreditLine("Sam Carter"));
        programmingBy.addChild(new CreditLine(""));

        CreditItem artBy = new CreditGroup("Art");
        artBy.addChild(new CreditLine("Jamie Lee"));
        artBy.addChild(new CreditLine(""));

        CreditItem animationBy = new CreditGroup("Animation");
        animationBy.addChild(new CreditLine("Chris Rowan"));
        animationBy.addChild(new CreditLine(""));

        CreditGroup testingBy = new CreditGroup("Testing");
        testingBy.addChild(new CreditLine("Taylor Reed"));
        testingBy.addChild(new CreditLine(""));

        CreditGroup musicSoundBy = new CreditGroup("Music & Sounds");
        musicSoundBy.addChild(new CreditLine("www.opengameart.org"));
        musicSoundBy.addChild(new CreditLine(""));

        CreditGroup qualityEngineeringAssuranceBy = new CreditGroup("Quality Assurance");
        qualityEngineeringAssuranceBy.addChild(new CreditLine("Morgan Blake"));
        qualityEngineeringAssuranceBy.addChild(new CreditLine("Taylor Reed"));
        qualityEngineeringAssuranceBy.addChild(new CreditLine(""));

        CreditGroup specialThanksTo = new CreditGroup("Special Thanks to");
        specialThanksTo.addChild(new CreditLine("Artwork By Jordan Vale"));
        specialThanksTo.addChild(new CreditLine("https://artist.example/users/jordanvale"));
        specialThanksTo.addChild(new CreditLine(""));
        specialThanksTo.addChild(new CreditLine("libGDX"));
        specialThanksTo.addChild(new CreditLine("Box2D"));
        specialThanksTo.addChild(new CreditLine("Blender"));
        specialThanksTo.addChild(new CreditLine("Audacity"));
        specialThanksTo.addChild(new CreditLine(""));

        // The CREDITS group stacks each role group under its own heading, with an empty spacer
        // group first.
        CreditItem credit = new CreditGroup("CREDITS");
        credit.addChild(new CreditGroup(""));
        credit.addChild(designBy);
        credit.addChild(programmingBy);
        credit.addChild(artBy);
        credit.addChild(animationBy);
        credit.addChild(testingBy);
        credit.addChild(musicSoundBy);
        credit.addChild(qualityEngineeringAssuranceBy);
        credit.addChild(specialThanksTo);
        return credit;
    }

    public final CreditItem createCopyrightSection() {
        CreditItem copyright = new CreditGroup("Copyright 2020");

        copyright.addChild(new CreditLine("Acme Games Studio Inc."));
        copyright.addChild(new CreditLine(""));

        copyright.addChild(new CreditLine("Game characters, Acme Games"));
        copyright.addChild(new CreditLine("and logo are copyrights of Acme Games"));
        copyright.addChild(new CreditLine(" Studio Inc. and are protected by"));
        copyright.addChild(new CreditLine("copyrights and trademark laws."));

        copyright.addChild(new CreditLine(""));
        copyright.addChild(new CreditLine("All rights reserved"));

        CreditGroup taltaVik = new CreditGroup("Acme Games");

        CreditItem infoAndSupport = new CreditGroup("Info and Support");
        infoAndSupport.addChild(new CreditLine("www.acmegames.example"));
        infoAndSupport.addChild(new CreditLine("support@acmegames.example"));

        createPrivacySection();
        CreditItem disclaimer = createDisclaimerSection();

        CreditItem copyrights = new CreditGroup("");
        copyrights.addChild(copyright);

        copyrights.addChild(new CreditGroup(""));

        copyrights.addChild(taltaVik);

        copyrights.addChild(new CreditGroup(""));

        copyrights.addChild(infoAndSupport);
        copyrights.addChild(new CreditGroup(""));
        copyrights.addChild(new CreditGroup(""));

        copyrights.addChild(disclaimer);
        return copyrights;
    }


    public final boolean isNearEdge(int x, int y) {
        // The outer 5% band on either axis counts as the edge; with a height of 480, any y below
        // 24 or above 456 qualifies.
        if (y < GameManager.screenHeight * 0.05f || y > GameManager.screenHeight * 0.95f) return true;
        if (x < GameManager.screenWidth * 0.05f || x > GameManager.screenWidth * 0.95f) return true;
        return false;
    }

    public float dragDelta, lastDragY;
    public int activePointer;

    public final void loadFonts() {
        try {
            // Heading spacing is 30 and content spacing is 10. If loading throws, the stack trace
            // is printed and the static fonts keep the values they already held.
            CreditGroup.setFonts(new BitmapFont("fonts/credits/headingFont"), 30);
            CreditLine.setFonts(new BitmapFont("fonts/credits/contentFont"), 10);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void dispose() {
        // Re-entrancy guard; the flag is cleared at the end so a later dispose can run again.
        if (disposing2) return;
        disposing2 = true;
        // Clearing walks the whole tree and drops each group's child list.
        if (creditsRoot != null) creditsRoot.clear();
        creditsRoot = null;
        if (background != null) background.dispose();
        background = null;
        if (privacyButton != null) privacyButton.dispose();
        privacyButton = null;
        if (privacyPosition != null) privacyPosition.touch();
        privacyPosition = null;
        if (clickTimer != null) clickTimer.pause();
        clickTimer = null;
        disposing2 = false;
    }

    @Override
    public void init() {
        // Releases this screen's resources first, then calls GameInit.release.
        dispose();
        GameInit.release();
    }

    @Override
    public void onResume() {
        // Makes the next onRecycle call return to the menu.
        exiting = true;
    }

    @Override
    public void renderOverlay(PolygonSpriteBatch batch) {
        // Centers the background; the credits and buttons are drawn over it in this order.
        Texture.draw(batch, background, GameManager.screenWidth / 2 - background.getWidth() / 2, GameManager.screenHeight / 2 - background.getHeight() / 2);
        creditsRoot.draw(batch);
        backButton.draw(batch);
        if (showPrivacy)
            privacyButton.draw(batch);
        if (musicPlayer != null) InputStage.render(batch);
    }

    @Override
    public void onDrag(int pointer, int x, int y) {
        // Only the pointer recorded by onRelease scrolls the credits; other pointers are ignored.
        if (activePointer != pointer)
            return;
        // dragDelta is overwritten, not summed, so when several drag events arrive before
        // onRecycle, only the latest movement is applied.
        dragDelta = y - lastDragY;
        lastDragY = y;
        // dragging into the screen border ends the touch
        if (isNearEdge(x, y)) {
            onPress(pointer, x, y);
        }
    }

    @Override
    public void onRelease(int pointer, int x, int y) {
        activePointer = -99;
        pressedId = -99;
        // Releasing over the back button records this pointer in pressedId, advances the button
        // frame and shows a banner; the exit itself waits for an onPress with the same pointer.
        if (backButton.containsPoint(x, y)) {
            pressedId = pointer;
            backButton.advanceFrame();
            app.effects.GameManager.showBanner();
        }
        // Whatever was hit, this pointer becomes the drag pointer, and lastDragY is reset so the
        // first drag measures from here.
        activePointer = pointer;
        lastDragY = y;
        dragDelta = 0;
        if(showPrivacy) {
            // clickTimer blocks repeat taps while it runs, so the dialog opens at most once per
            // timer period.
            if (privacyButton.containsPoint(x, y) && !clickTimer.isRunning()) {
                clickTimer.start();
                app.effects.GameManager.showBanner();
                PermissionManager.showPermissionDialog("https://acmegames.example/PrivacyPolicyGDPR/permission.php", true);
            }
        }
    }

    public int pressedId = -999;

    @Override
    public void onPress(int pointer, int x, int y) {
        // Only a pointer that was released over the back button starts exitTimer; onRecycle
        // returns to the menu when that timer fires.
        if (pointer == pressedId) {
            exitTimer.start();
        }
        dragDelta = 0;
        // -99 marks no pointer; resetting both fields stops drag tracking until the next release.
        pressedId = -99;
        activePointer = -99;
    }

    @Override
    public void onCommandArgs(int actorId, int commandID, String[] args) {
    }

    @Override
    public void setTag(String tag) {
    }

    @Override
    public void setLabel(String label) {
    }

    @Override
    public void onTouch(int x, int y) {
    }

    @Override
    public void onKey(int keyCode) {
    }

    @Override
    public void render(PolygonSpriteBatch batch, float alpha) {
    }

    @Override
    public void onAction(int actionType) {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onUpdate() {
    }
}
