/*
 * Holds the shared dialog textures, nine-patches and font in static fields. loadAssets must run
 * before any DialogBox or FloatingNotice is built, because both read boxSkin, buttonSkin and
 * dialogFont.
 */
package app.ui.dialog;

import com.badlogic.gdx.graphics.g2d.NinePatch;
import com.badlogic.gdx.scenes.scene2d.utils.NinePatchDrawable;
import app.data.Texture;
import app.game.BitmapFont;

import java.io.IOException;

public class UiAssets {
    public static NinePatch boxRegion;
    public static com.badlogic.gdx.graphics.Texture boxPatch;
    public static com.badlogic.gdx.graphics.Texture buttonPatch;
    public static NinePatch buttonRegion;
    public static NinePatchDrawable buttonSkin;
    public static NinePatchDrawable boxSkin;
    public static BitmapFont dialogFont;

    public static void releaseAssets() {
        boxRegion = null;
        buttonSkin = null;
        dialogFont = null;
    }

    public static void loadAssets() {
        new Texture("Images\\GUI\\Buttons\\close");
        boxPatch = new com.badlogic.gdx.graphics.Texture("Images/boxpatch_9v3.png");
        buttonPatch = new com.badlogic.gdx.graphics.Texture("Images/buttonpatch.9.png");
        // The four numbers are the left, right, top and bottom split sizes of each nine-patch.
        boxRegion = new NinePatch(boxPatch, 182, 203, 90, 105);
        buttonRegion = new NinePatch(buttonPatch, 23, 24, 20, 19);
        boxSkin = new NinePatchDrawable(boxRegion);
        buttonSkin = new NinePatchDrawable(buttonRegion);
        try {
            dialogFont = new BitmapFont("fonts/dialogueBoxFont/font");
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
