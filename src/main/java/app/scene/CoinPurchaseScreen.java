/*
 * An overlay that offers two choices: restart the level, or spend 100 coins to refuel the player
 * and carry on. onShow registers the two buttons with InputStage, and onPress acts on the chosen
 * button. After a purchase, updateScreen floats a "-100" label for 60 ticks and then
 * resumeAfterPurchase returns control to gameplay. A failed purchase opens a platform dialog with
 * id 123; its answer arrives in onCommandArgs, which restarts the level.
 */
package app.scene;

import app.data.PlatformService;
import app.data.Texture;
import app.effects.AssetCache;
import app.effects.FadeController;
import app.effects.InputStage;
import app.game.Actor;
import app.game.BaseScreen;
import app.game.BitmapFont;
import app.game.Component;
import app.game.GameManager;
import app.game.Vector3;
import app.gameplay.scene.GameSettings;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CoinPurchaseScreen extends BaseScreen {

    public BitmapFont font;

    public Texture coinIcon;

    public Actor confirmButton, cancelButton;

    public Vector3 textPosition;
    public Vector3 floatPosition;
    public int animationFrame;
    public boolean ignoreNextInput;
    public boolean buyPending;

    public CoinPurchaseScreen(int layer, Component parent) {
        super(layer, parent);
        AssetCache.loadOutOfFuelScreen();
        AssetCache.loadGuiFonts();
        font = AssetCache.guiFontSet;
        coinIcon = AssetCache.outOfFuelPanelTexture;
        // confirmButton sits at 42% of the screen width and cancelButton at 58%, both at 69% of
        // the height; onPress makes confirmButton restart and cancelButton buy.
        confirmButton = Actor.create(1, GameManager.screenWidth * 0.42f, GameManager.screenHeight * 0.69f, AssetCache.outOfFuelRestartTexture);
        cancelButton = Actor.create(1, GameManager.screenWidth * 0.58f, GameManager.screenHeight * 0.69f, AssetCache.purchaseButtonTexture);
        // The price label goes 60 pixels right of the buy button's left edge, offset in y by a
        // quarter of the cap height (half the cap height at the 0.5 draw scale, then halved).
        textPosition = new Vector3(cancelButton.getLeft2() + 60, cancelButton.getPosY() - ((font.getCapHeight() * 0.5f) / 2));
        // floatPosition holds the moving copy of the label and is reset to the label's spot on
        // each onShow.
        floatPosition = new Vector3();
        // -1 means no purchase animation is running; draw and updateScreen both test for it.
        animationFrame = -1;
    }

    @Override
    public void onShow() {
        floatPosition.setXY(cancelButton.getLeft2() + 60, cancelButton.getPosY() - ((font.getCapHeight() * 0.5f) / 2));
        animationFrame = -1;
        // Input is narrowed to these two buttons, with the buy button focused first.
        InputStage.clear();
        InputStage.add(confirmButton);
        InputStage.add(cancelButton);
        InputStage.focus(cancelButton);
        // Only this line re-enables input after a choice is made.
        buyPending = false;
        // The first touch up after showing is discarded (e.g. the release of a held pedal).
        ignoreNextInput = true;
    }

    @Override
    public void onHide() {

    }

    @Override
    public void dispose() {

    }

    @Override
    public void resumeGame() {

    }

    @Override
    public void drawBackground(PolygonSpriteBatch batch) {

    }

    @Override
    public void draw(PolygonSpriteBatch batch) {
        // A full-screen translucent layer is drawn over the game below.
        Texture.drawScaled(batch, AssetCache.transparentScreenTexture, 0,
                0, 0, 0, 0, GameManager.screenWidth, GameManager.screenHeight);
        // The panel is centred horizontally and shifted 200 pixels from the vertical centre; the
        // icon below is centred and shifted 100 pixels the other way.
        float emptyX = GameManager.screenWidth / 2.0f - AssetCache.outOfFuelTexture.getWidth() / 2.0f;
        float emptyY = GameManager.screenHeight / 2.0f - AssetCache.outOfFuelTexture.getHeight() / 2.0f - 200;
        Texture.draw(batch, AssetCache.outOfFuelTexture, emptyX, emptyY);
        Texture.draw(batch, coinIcon, GameManager.screenWidth / 2.0f - coinIcon.getWidth() / 2.0f, GameManager.screenHeight / 2.0f - coinIcon.getHeight() / 2.0f + 100);
        confirmButton.draw(batch);
        cancelButton.draw(batch);
        String text;
        // The fixed label reads "100" until a purchase starts, then "-100", and a second copy is
        // drawn at floatPosition.
        if (animationFrame == -1) {
            text = "100";
        } else {
            text = "-100";
        }
        font.drawScaled(batch, text, textPosition.posX, textPosition.posY, 0.5f);
        if (animationFrame != -1) {
            font.drawScaled(batch, text, floatPosition.posX, floatPosition.posY, 0.5f);
        }
        InputStage.draw(batch);
    }

    @Override
    public void onDrag(int pointer, int x, int y) {

    }

    @Override
    public void onRelease(int pointer, int x, int y) {

    }

    /**
     * Choices are made on touch up. After any choice, buyPending blocks further input until the
     * next onShow.
     */
    @Override
    public void onPress(int pointer, int x, int y) {
        if (buyPending) {
            return;
        }
        if (ignoreNextInput) {
            ignoreNextInput = false;
            return;
        }
        if (confirmButton.containsPoint(x, y)) {
            restartGame();
        } else if (cancelButton.containsPoint(x, y)) {
            // With exactly 100 coins the purchase goes through and leaves 0; the player is
            // refuelled before the coins are taken, and frame 0 starts the float.
            if (GameSettings.getCoins() >= 100) {
                GameplayScreen.player.refuel();
                GameSettings.spendCoins(100);
                animationFrame = 0;
            } else {
                // Id 123 links this dialog to onCommandArgs.
                PlatformService.showTypedDialog(123, "Insufficient coins", "Please restart game.");
            }
            // This is set on both outcomes, so a failed purchase also locks the buttons.
            buyPending = true;
        }
    }

    @Override
    public void updateScreen() {
        // Each tick lowers y by 5 and counts a frame; starting from 0, the 60th tick reaches 60
        // and calls resumeAfterPurchase after a 300-pixel drift.
        if (animationFrame != -1) {
            floatPosition.posY -= 5;
            animationFrame += 1;
            if (animationFrame >= 60) {
                resumeAfterPurchase();
            }
        }
    }

    @Override
    public void onCommandArgs(int msgId, int menuId, String[] args) {
        // Only the insufficient-coins dialog uses id 123; other messages are ignored.
        if (msgId == 123) {
            restartGame();
        }
    }

    /**
     * This runs the same steps as resumeAfterPurchase but also calls initPhysicsStatics before
     * gameplay resumes.
     */
    public final void restartGame() {
        GameplayScreen.setActiveScreen(null);
        FadeController.pauseFade();
        GameplayScreen.initPhysicsStatics();
        GameplayScreen.instanceGetter().onResume2();

    }

    public final void resumeAfterPurchase() {
        GameplayScreen.setActiveScreen(null);
        FadeController.pauseFade();
        GameplayScreen.instanceGetter().onResume2();
    }
}
