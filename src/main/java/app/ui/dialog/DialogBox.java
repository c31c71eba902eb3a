/*
 * A modal dialog view that lays out a title, a wrapped message and a centred row of option buttons
 * inside a nine-patch box, fades them in, and reports the chosen option through
 * MainGame.instance.onActivityResult with the dialog's layer and payload. The constructor computes
 * every size and button position, then calls show(). showNow moves the controls registered in
 * InputStage into children and registers the buttons in their place, and hideAll later puts the
 * saved controls back. A button hit in isConvexTriple starts that button's dismiss animation, and
 * its FloatingNotice removes the dialog after ten frames. A closeButton hit reports code 555 and
 * sets closeRequested, so the next isReflexTriple removes the view.
 */
package app.ui.dialog;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import app.data.ItemList;
import app.data.MainGame;
import app.data.PeekIterator;
import app.data.Texture;
import app.editor.Log2;
import app.editor.Logger;
import app.effects.EffectControl;
import app.effects.InputStage;
import app.game.Actor;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.TextBox;
import app.game.TriangleTester;

public class DialogBox extends TriangleTester {
    /**
     * Passed back unchanged as the third argument of every onActivityResult call made by this
     * dialog or its buttons.
     */
    public String[] payload;
    /**
     * The constructor does not set this, and every use in this class checks it for null first.
     */
    public Actor closeButton;
    public int height;
    public int width;
    public float fadeProgress = 0.0f;
    public NinePatchDrawable backgroundImage;
    public NinePatchDrawable frameImage;
    public Color tint;
    /**
     * Set by isConvexTriple when closeButton is hit, and consumed by the next isReflexTriple,
     * which removes the view.
     */
    public boolean closeRequested;
    /**
     * Opacity on a 0 to 255 scale, shared by the box and both labels; renderOverlay divides it by
     * 255 to get the tint alpha.
     */
    public float alpha = 0.0f;
    public ItemList<EffectControl> children = new ItemList<>();
    public final String title;
    public FloatingNotice[] buttons;
    /**
     * Width bounds are taken from the screen width when the dialog is built: on a screen 1000 wide
     * they are 500 and 800.
     */
    public final int minWidth = ((int) (((float) GameManager.screenWidth) * 0.5f));
    public final int maxWidth = ((int) (((float) GameManager.screenWidth) * 0.8f));
    public TextBox titleLabel;
    public TextBox messageLabel;

    public DialogBox(int layer2, String title2, String message, String[] options, String[] selected) {
        this.layer = layer2;
        this.payload = selected;
        this.tint = new Color(Color.WHITE);
        this.backgroundImage = UiAssets.boxSkin;
        this.frameImage = UiAssets.buttonSkin;
        // The box width is the measured message width, bounded by minWidth and maxWidth through
        // GeometryUtils.clamp.
        this.width = (int) GeometryUtils.clamp((float) this.minWidth, (float) this.maxWidth, (float) UiAssets.dialogFont.measureWidth(message));
        this.titleLabel = new TextBox(UiAssets.dialogFont, this.width, title2, 1, 4, 1.0f, 5);
        // The message wraps at three quarters of the box width, which leaves side margins inside
        // the frame.
        this.messageLabel = new TextBox(UiAssets.dialogFont, (int) (((float) this.width) * 0.75f), message, 1, 4, 0.8f, 8);
        // title holds the message text, not title2; open() shows it through Log2 when there is no
        // current screen.
        this.title = message;
        // Vertical layout from the top: a 90 margin, the title, a 50 gap, the message, a 40 gap,
        // the 50-high button row, then a 90 margin. renderOverlay and the button positions below
        // use the same offsets, so a change here must be made in all three places.
        this.height = this.titleLabel.height + 90 + 50 + this.messageLabel.height + 40 + 50 + 90;
        this.buttons = new FloatingNotice[options.length];
        for (int i = 0; i < options.length; i++) {
            // Buttons are 150 wide and 50 high with 50 between them, so a row of n buttons is
            // n*150 + (n-1)*50 wide and is centred on screen; the 75 and 25 are half the button
            // size and place each coordinate at the button's centre. Example: two buttons on a
            // screen 1280 wide make a row 350 wide starting at 465, so the centres fall at x 540
            // and 740.
            this.buttons[i] = new FloatingNotice(i, options[i], Actor.createLayerButton(i, options[i], ((GameManager.screenWidth / 2) - ((options.length * 150) + ((options.length - 1) * 50)) / 2) + (i * 150) + (i * 50) + 75, (GameManager.screenHeight / 2) - (this.height / 2) + 90 + this.titleLabel.height + 50 + this.messageLabel.height + 40 + 25, 150, 50), this.frameImage, this);
        }
        // show() comes last because showNow reads the finished buttons array.
        show();
    }

    /**
     * Called by the runnable that show() posts, and runs showNow on whichever thread calls it.
     */
    public static void showOnUiThread(DialogBox dialog) {
        dialog.showNow();
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onRecycle() {
        // Each call adds one fixed step, and because the check comes before the add, fadeProgress
        // can pass 1 by up to one step.
        if (this.fadeProgress < 1.0f) {
            this.fadeProgress += GeometryUtils.lerp(0.0f, 0.95f, 0.09f);
        }
        // Starting from 0, alpha rises 15 per call and lands exactly on 255 after 17 calls, where
        // the check stops it.
        if (this.alpha < 255.0f) {
            this.alpha += 15.0f;
        }
    }

    /**
     * Hit-tests the pointer against each button and, inside the same loop, against closeButton. A
     * button hit starts that button's dismiss and restores the saved input controls; the option
     * result is sent later by FloatingNotice when its animation ends. A closeButton hit sends
     * result code 555 at once, calls app.effects.GameManager.showBanner and marks the view for
     * removal. Returns true when either one is hit.
     */
    @Override
    public boolean isConvexTriple(int action, int pointerId, int pointerCount) {
        FloatingNotice[] floatingNoticeArr = this.buttons;
        for (FloatingNotice button : floatingNoticeArr) {
            if (button.sprite.containsPoint(pointerId, pointerCount)) {
                button.startDismiss();
                hideAll();
                return true;
            } else if (this.closeButton != null && this.closeButton.containsPoint(pointerId, pointerCount)) {
                MainGame.instance.onActivityResult(this.layer, 555, this.payload);
                app.effects.GameManager.showBanner();
                this.closeRequested = true;
                hideAll();
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true while the pointer is over any button, without acting on it. Otherwise, if
     * isConvexTriple flagged the close button, it clears the flag and removes the view.
     */
    @Override
    public boolean isReflexTriple(int action, int pointerId, int pointerCount) {
        FloatingNotice[] floatingNoticeArr = this.buttons;
        for (FloatingNotice button : floatingNoticeArr) {
            if (button.sprite.containsPoint(pointerId, pointerCount)) {
                return true;
            }
        }
        if (this.closeRequested) {
            this.closeRequested = false;
            close();
            return true;
        }
        return false;
    }

    /**
     * Requires GameManager.currentScreen to be non-null.
     */
    public void close() {
        GameManager.currentScreen.removeView(this);
    }

    /**
     * Returns true when any view on the current screen has this dialog's layer, not only this
     * instance, so a second dialog on the same layer counts as already open.
     */
    public final boolean isOpen() {
        ItemList<TriangleTester> views = GameManager.currentScreen.getViews();
        for (int i = 0; i < views.size(); i++) {
            if (views.get(i).layer == this.layer) {
                return true;
            }
        }
        return false;
    }

    /**
     * Swaps the input controls over to this dialog's buttons.
     */
    public void show() {
        // Off the main thread, showNow is handed to Gdx.app.postRunnable instead of running here.
        if (Thread.currentThread().getId() != MainGame.mainThreadId) {
            Gdx.app.postRunnable(new Runnable() {
                @Override
                public void run() {
                    Logger.log("NOT ON UI THREAD");
                    DialogBox.showOnUiThread(DialogBox.this);
                }
            });
        } else {
            showNow();
        }
    }

    /**
     * Undoes showNow by putting the controls saved in children back into InputStage and focusing
     * the first of them. If InputStage is locked, it only unlocks and returns, and the buttons
     * stay registered.
     */
    public final void hideAll() {
        if (InputStage.locked) {
            InputStage.unlock();
            return;
        }
        boolean isFirst = true;
        Logger.log(this.children.size() + "\t" + InputStage.controls.size());
        InputStage.clear();
        PeekIterator<EffectControl> it = this.children.iterator();
        while (it.moveNext()) {
            InputStage.controls.add(it.getCurrent());
            if (isFirst) {
                InputStage.focus((EffectControl) it.getCurrent());
                isFirst = false;
            }
        }
    }

    /**
     * Copies every control currently in InputStage into children, then clears the stage and resets
     * focus before registering the buttons. Only the first button is added with true.
     */
    public final void showNow() {
        Logger.log(this.children.size() + "\t" + InputStage.controls.size());
        PeekIterator<EffectControl> it = InputStage.controls.iterator();
        while (it.moveNext()) {
            this.children.add(it.getCurrent());
        }
        Logger.log(this.children.size() + "\t" + InputStage.controls.size());
        InputStage.clear();
        InputStage.resetFocus();
        for (int i = 0; i < this.buttons.length; i++) {
            FloatingNotice note = this.buttons[i];
            if (i == 0) {
                InputStage.addControl(note, true);
            } else {
                InputStage.addControl(note, false);
            }
        }
    }

    /**
     * Adds the view only when no view with the same layer is on screen. With no current screen, it
     * falls back to a Log2 message that shows the text held in title.
     */
    public void open() {
        if (GameManager.currentScreen != null) {
            if (!isOpen()) {
                GameManager.currentScreen.addView(this);
                return;
            }
            return;
        }
        Log2.showMessage(this.title, 5000);
    }

    @Override
    public void init() {
    }

    @Override
    public void render(PolygonSpriteBatch spriteBatch, float deltaTime) {
    }

    @Override
    public void renderOverlay(PolygonSpriteBatch spriteBatch) {
        // Turns the 0 to 255 alpha into the 0 to 1 alpha that the tint uses.
        this.tint.a = ((float) this.alpha) / 255.0f;
        // Draws the box centred on screen with its origin at the box centre and a y scale of -1,
        // which mirrors it vertically about that centre.
        this.backgroundImage.tint(this.tint).draw(spriteBatch, (float) ((GameManager.screenWidth / 2) - (this.width / 2)), (float) ((GameManager.screenHeight / 2) - (this.height / 2)), (float) (this.width / 2), (float) (this.height / 2), this.width, this.height, 1.0f, -1.0f, 0.0f);
        // The title's centre sits 90 below the box top; it is drawn in colour 255, 201, 14 and
        // faded by alpha.
        this.titleLabel.draw(spriteBatch, GameManager.screenWidth / 2, ((GameManager.screenHeight / 2) - (this.height / 2)) + 90 + (this.titleLabel.height / 2), 1.0f, 255, 201, 14, (int) this.alpha);
        // The message's centre follows the constructor's layout: top margin, title, a 50 gap, then
        // half the message height.
        this.messageLabel.draw(spriteBatch, GameManager.screenWidth / 2, ((GameManager.screenHeight / 2) - (this.height / 2)) + 90 + this.titleLabel.height + 50 + (this.messageLabel.height / 2), 1.0f, 255, 255, 255, (int) this.alpha);
        FloatingNotice[] floatingNoticeArr = this.buttons;
        // Each FloatingNotice advances its own animation inside draw, so this loop also drives the
        // button fades and the delayed removal of the dialog.
        for (FloatingNotice button : floatingNoticeArr) {
            button.draw(spriteBatch);
        }
        if (this.closeButton != null) {
            this.closeButton.draw(spriteBatch);
        }
        if (Logger.debugDraw) {
            Texture.drawPixelBox(spriteBatch, (GameManager.screenWidth / 2) - (this.width / 2), (GameManager.screenHeight / 2) - (this.height / 2), this.width, this.height, 195, 0, 195, 150);
            Texture.drawText(spriteBatch, "DialogBoxView", (GameManager.screenWidth / 2) - (this.width / 2), (GameManager.screenHeight / 2) - (this.height / 2));
        }
    }

    @Override
    public void onTouch(int x, int y) {
    }

    @Override
    public void onCommandArgs(int command, int action, String[] args) {
    }

    @Override
    public void onPress(int pointerId, int pointerCount, int pressure) {
    }

    @Override
    public void onRelease(int pointerId, int pointerCount, int pressure) {
    }

    @Override
    public void onDrag(int pointerId, int pointerCount, int pressure) {
    }

    @Override
    public void onKey(int event) {
    }

    @Override
    public void onAction(int event) {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onResume() {
    }
}
