package app.ui.dialog;

import c.c.a.s.l;
import c.c.a.s.r.b_2;
import c.c.a.w.a.a.c_2;
import app.data.Texture;
import app.game.BitmapFont;

import java.io.IOException;

/**
 * loadAssets must run before any DialogBox or FloatingNotice is built, because both read boxSkin,
 * buttonSkin and dialogFont.
 */
public class UiAssets {
    public static b_2 boxRegion;
    public static l boxPatch;
    public static l buttonPatch;
    public static b_2 buttonRegion;
    public static c_2 buttonSkin;
    public static c_2 boxSkin;
    public static BitmapFont dialogFont;

    public static void releaseAssets() {
        // Only these three fields are cleared; the others keep their values.
        boxRegion = null;
        buttonSkin = null;
        dialogFont = null;
    }

    public static void loadAssets() {
        new Texture("Images\\GUI\\Buttons\\close");
        boxPatch = new l("Images/boxpatch_9v3.png");
        buttonPatch = new l("Images/buttonpatch.9.png");
        boxRegion = new b_2(boxPatch, 182, 203, 90, 105);
        buttonRegion = new b_2(buttonPatch, 23, 24, 20, 19);
        boxSkin = new c_2(boxRegion);
        buttonSkin = new c_2(buttonRegion);
        try {
            dialogFont = new BitmapFont("fonts/dialogueBoxFont/font");
        } catch (IOException ex) {
            // On failure the error is only printed, and dialogFont keeps its previous value.
            ex.printStackTrace();
        }
    }
}
