/*
 * One option button of a DialogBox: it draws a tinted nine-patch and a label at its Actor's
 * position, animates its scale and opacity each frame, and reports its slot index through
 * MainGame.instance.onActivityResult once dismissed. DialogBox.isConvexTriple calls startDismiss.
 * From then on, draw lowers alpha by 15 per frame, and on the tenth frame it sends the result and
 * removes the owning dialog from the current screen.
 */
package app.ui.dialog;

import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import app.data.MainGame;
import app.editor.Logger;
import app.effects.EffectControl;
import app.game.Actor;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.TextBox;

public class FloatingNotice implements EffectControl {
    public int alpha;
    public NinePatchDrawable icon;
    public Actor sprite;
    /**
     * Position in the dialog's button row, sent as the result code.
     */
    public int slot;
    public boolean dismissed = false;
    public TextBox label;
    public float offsetX = 0.0f;
    public float offsetY = 0.0f;
    public int frameCount = 0;
    public DialogBox dialog;
    public Color tint = new Color(Color.WHITE);

    public FloatingNotice(int index, String name, Actor img, NinePatchDrawable icon2, DialogBox dialog2) {
        this.slot = index;
        this.sprite = img;
        this.icon = icon2;
        this.label = new TextBox(UiAssets.dialogFont, img.baseWidth, name, 1, 4, 0.8f, 5);
        this.dialog = dialog2;
    }

    /**
     * Reports the sprite's horizontal extent to the EffectControl interface.
     */
    @Override
    public float getAlpha() {
        return sprite.getRight() - this.sprite.getLeft2();
    }

    public void draw(PolygonSpriteBatch spriteBatch) {
        advanceAnimation();
        if (this.dismissed) {
            this.frameCount++;
            this.alpha -= 15;
        }
        // Ten dismissed frames lower alpha by 150 in total before the result is sent.
        if (this.frameCount == 10) {
            this.frameCount = 0;
            sendDismiss();
            GameManager.currentScreen.removeView(this.dialog);
        }
        this.tint.a = ((float) this.alpha) / 255.0f;
        NinePatchDrawable sk = this.icon.tint(this.tint);
        // offsetX and offsetY are passed as the x and y scale, so the button grows from zero
        // toward 1 and -1 and is mirrored vertically in the same way as the dialog box.
        sk.draw(spriteBatch, ((float) this.sprite.getPosX()) - ((float) (this.sprite.baseWidth / 2)), ((float) this.sprite.getPosY()) - ((float) (this.sprite.baseHeight / 2)), (float) (this.sprite.baseWidth / 2), (float) (this.sprite.baseHeight / 2), this.sprite.baseWidth, this.sprite.baseHeight, this.offsetX, this.offsetY, 0.0f);
        // The label ignores the fade and always draws at full opacity, shifted 4 in y.
        this.label.draw(spriteBatch, this.sprite.getPosX(), this.sprite.getPosY() + 4.0f, 1.0f, 255, 255, 255, 255);
        if (Logger.debugActors) {
            this.sprite.draw(spriteBatch);
        }
    }

    @Override
    public float getLeft() {
        return this.sprite.getPosX();
    }

    @Override
    public float getTop() {
        return this.sprite.getPosY();
    }

    @Override
    public float getScale() {
        return sprite.getTop2() - this.sprite.getBottom();
    }

    public final void sendDismiss() {
        MainGame.instance.onActivityResult(this.dialog.layer, this.slot, this.dialog.payload);
    }

    /**
     * Scales of 1.2 and -1.2 lie outside advanceAnimation's thresholds, so the button keeps that
     * enlarged size while it fades.
     */
    public void startDismiss() {
        this.dismissed = true;
        this.offsetX = 1.2f;
        this.offsetY = -1.2f;
    }

    public final void advanceAnimation() {
        if (this.offsetX < 1.0f) {
            this.offsetX += GeometryUtils.lerp(0.0f, 0.95f, 0.09f);
        }
        if (this.offsetY > -1.0f) {
            this.offsetY += GeometryUtils.lerp(0.0f, -0.95f, 0.09f);
        }
        // The fade-in stops once the button is dismissed, so it cannot undo draw's per-frame
        // decrease.
        if (this.alpha < 255 && !this.dismissed) {
            this.alpha += 15;
        }
    }

    @Override
    public void setPaused(boolean z) {
    }

    @Override
    public void setScale(float s) {
    }

    @Override
    public boolean isReady() {
        return false;
    }
}
