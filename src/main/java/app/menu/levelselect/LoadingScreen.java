/*
 * Shows a loading screen with a centered background and a progress bar. The bar's fill is cropped
 * to app.scene.LoadingScreen.progress, which each frame is eased toward its target value.
 * checkConnection is a static check that any code can call; it shows an alert only while a screen
 * on this class's layer is current.
 */
package app.menu.levelselect;

import app.data.MainGame;
import app.data.PlatformService;
import app.data.Texture;
import app.game.BitmapFont;
import app.game.Component;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class LoadingScreen extends Component {
    public Texture backgroundImage, fillImage, emptyBarImage;
    public BitmapFont tipsFont;
    public static float loadProgress = 0;
    public float fillSpeed;
    public Vector3 barPosition;
    public int frameCount;
    public boolean disposing3 = false;
    public float displayedProgress = 0;

    public LoadingScreen() {
        // checkConnection compares the current screen against layer 524 to tell whether this
        // screen is showing.
        layer = 524;
        Texture.setType(Texture.AtlasType.NONE);
        try {
            backgroundImage = new Texture("Images/GUI/LoadingScreen/background.png");
            fillImage = new Texture("Images/GUI/LoadingScreen/fill.png");
            emptyBarImage = new Texture("Images/GUI/LoadingScreen/emptybar.png");
            tipsFont = new BitmapFont("fonts/tipsFont/font");
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Centers the bar at 75% of the width and 20% of the height, e.g. (600, 96) on an 800x480
        // screen.
        barPosition = new Vector3(GameManager.screenWidth * .75f, GameManager.screenHeight * .2f);
        fillSpeed = frameCount * .001f;
    }

    @Override
    public void onRecycle() {
        // Grows fillSpeed by 10% on each call, compounding from its starting value.
        fillSpeed *= 1.1f;
    }

    @Override
    public void dispose() {
        // Re-entrancy guard, cleared at the end so dispose can run again.
        if (disposing3) return;
        disposing3 = true;
        if (barPosition != null) barPosition.touch();
        barPosition = null;
        if (backgroundImage != null) backgroundImage.dispose();
        backgroundImage = null;
        if (fillImage != null) fillImage.dispose();
        fillImage = null;
        if (emptyBarImage != null) emptyBarImage.dispose();
        emptyBarImage = null;
        if (tipsFont != null) tipsFont.dispose();
        tipsFont = null;
        super.dispose();
        disposing3 = false;
    }

    @Override
    public void init() {
        // Releases this screen's assets, then clears state and disposes the texture atlases.
        dispose();
        clearState();
        Texture.disposeAtlases();
    }

    @Override
    public void renderOverlay(PolygonSpriteBatch batch) {
        // The target is loadProgress divided by 1.8, so 90 gives 50; displayedProgress is blended
        // toward it with weight 0.2 on each frame.
        float lp = loadProgress / 1.8f;
        displayedProgress = GeometryUtils.lerp(displayedProgress, lp, 0.2f);

        Texture.draw(batch, backgroundImage, GameManager.screenWidth / 2 - backgroundImage.getWidth() / 2, GameManager.screenHeight / 2 - backgroundImage.getHeight() / 2);
        // Eases the shared progress toward getTargetProgress at progressSpeed before the bar reads
        // it.
        app.scene.LoadingScreen.progress = GeometryUtils.lerp(app.scene.LoadingScreen.progress, app.scene.LoadingScreen.getTargetProgress(), app.scene.LoadingScreen.progressSpeed);
        float progress = app.scene.LoadingScreen.progress;
        float x = barPosition.posX;
        float y = barPosition.posY;

        Texture.drawInternal(batch, emptyBarImage, x - emptyBarImage.getWidth() / 2.0f, y - emptyBarImage.getHeight() / 2.0f, -1, -1, -1, -1, 255, 255, 255, 255, emptyBarImage.getWidth() / 2, emptyBarImage.getHeight() / 2, 0, 1, 1);
        // The fill draws a source region that starts at x 0 and is fillWidth * progress / 100
        // wide, from the same left edge as the centered full image, so progress 0 to 100 reveals
        // it left to right. With a width of 400 and progress 25, the region is 100 pixels wide.
        Texture.drawInternal(batch, fillImage, x - fillImage.getWidth() / 2.0f, y - fillImage.getHeight() / 2.0f, 0, 0, (int) (fillImage.getWidth() * (progress / 100f)), fillImage.getHeight(), 255, 255, 255, 255, fillImage.getWidth() / 2, fillImage.getHeight() / 2, 0, 1, 1);
    }

    public static boolean checkConnection() {
        // Returns false without a network; the alert appears only when the current screen is on
        // layer 524, so other screens get the false result silently.
        if (!MainGame.instance.platform.isNetworkAvailable()) {
            if (GameManager.currentScreen != null) {
                if (GameManager.currentScreen.layer == 524) {
                    PlatformService.showAlert("No Internet Connection", "Please check your internet connection and try again later. ");
                }
            }
            return false;
        }
        return true;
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
    public void onAction(int actionType) {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void render(PolygonSpriteBatch batch, float alpha) {
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onDrag(int ptr, int x, int y) {
    }

    @Override
    public void onRelease(int ptr, int x, int y) {
    }

    @Override
    public void onPress(int ptr, int x, int y) {
    }
}
