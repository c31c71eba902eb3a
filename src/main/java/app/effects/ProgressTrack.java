/*
 * Draws a horizontal race-progress bar on the HUD, centred at 75% of screen width and 8% of screen
 * height. The constructor takes the start x from the spare list's start checkpoint and measures
 * totalDistance from there to the x of the GameplayScreen overlay. draw maps any world x to a
 * point on the bar: its distance from startX, divided by totalDistance, times trackLength. Markers
 * are drawn for the overlay and every spare-list entry, and for each rival and the player when
 * rivals is set.
 */
package app.effects;

import app.data.Texture;
import app.game.GameManager;
import app.game.LevelManager;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class ProgressTrack {

    public boolean disposed = false;
    public Texture startIcon;
    public Texture endIcon;
    public Texture playerIcon;
    public Texture stormIcon;
    public Texture boosterIcon;

    public float startX;
    public float totalDistance;
    public float iconScale;
    public float trackLength;
    public float trackX;
    public Vector3 bounds;
    public int objectCount;

    public ProgressTrack() {
        disposed = false;
        startIcon = AssetCache.miniMapPlayerTexture;
        endIcon = AssetCache.miniMapBotTexture;
        // playerIcon is the bar itself: its width sets trackLength, and draw stretches it by
        // iconScale.
        playerIcon = AssetCache.miniMapBarTexture;
        stormIcon = AssetCache.miniMapFinishTexture;
        boosterIcon = AssetCache.miniMapCheckPointTexture;
        bounds = new Vector3(GameManager.screenWidth * 0.75f, GameManager.screenHeight * 0.08f);
        // startX comes from the last spare-list entry flagged isStartCheckpoint and stays 0 if none is
        // found.
        objectCount = LevelManager.getInstance().spareList.size();
        for (int i = 0; i < objectCount; i++) {
            if (LevelManager.getInstance().spareList.get(i).isStartCheckpoint) {
                startX = LevelManager.getInstance().spareList.get(i).position.posX;
            }
        }
        // Distance from the start checkpoint to the overlay; every marker's place on the bar is a
        // fraction of it.
        this.totalDistance = Math.abs(startX - GameplayScreen.instanceGetter().overlay.position.posX);
        this.iconScale = 0.5f;
        // Example: a 400-pixel-wide playerIcon gives a 200-pixel track; with bounds.posX at 960,
        // trackX becomes 860, so the track spans 860 to 1060.
        this.trackLength = iconScale * playerIcon.getWidth();
        trackX = bounds.posX - trackLength / 2.0f;
    }

    /**
     * Disposes each icon texture and nulls it; bounds is nulled too, so draw cannot run after
     * this.
     */
    public void dispose() {
        if (disposed) {
            return;
        }
        disposed = true;
        if (startIcon != null) {
            startIcon.dispose();
        }
        startIcon = null;
        if (endIcon != null) {
            endIcon.dispose();
        }
        endIcon = null;
        if (playerIcon != null) {
            playerIcon.dispose();
        }
        playerIcon = null;
        if (boosterIcon != null) {
            boosterIcon.dispose();
        }
        boosterIcon = null;
        if (stormIcon != null) {
            stormIcon.dispose();
        }
        stormIcon = null;
        bounds = null;
        disposed = false;
    }

    public void draw(PolygonSpriteBatch spriteBatch) {
        Texture.drawScaled(spriteBatch, playerIcon, trackX,
                bounds.posY - (playerIcon.getHeight() * iconScale) / 2, 0, 0, 0, iconScale, iconScale);
        float distanceTraveled = Math.abs(GameplayScreen.instanceGetter().overlay.position.posX - startX);
        // Example: startX 0, totalDistance 1000 and the overlay at 250 put the stormIcon 50 pixels
        // along a 200-pixel track.
        float playerXProgress = distanceTraveled / totalDistance * trackLength;
        // stormIcon is placed a full icon height off bounds.posY and, unlike the other markers, is
        // not centred horizontally.
        Texture.draw(spriteBatch, stormIcon, trackX + playerXProgress, bounds.posY - stormIcon.getHeight());
        float checkPointX;
        for (int i = 0; i < objectCount; i++) {
            // Math.abs makes entries behind the start also land to the right of trackX.
            checkPointX = Math.abs(LevelManager.getInstance().spareList.get(i).position.posX - startX) / totalDistance * trackLength;
            Texture.draw(spriteBatch, boosterIcon, trackX + checkPointX - boosterIcon.getWidth() / 2.0f, bounds.posY - boosterIcon.getHeight() / 2.0f);
        }
        // Rival and player markers are drawn only when rivals is non-null.
        if (GameplayScreen.instanceGetter().rivals != null) {
            for (int i = 0; i < GameplayScreen.instanceGetter().rivals.length; i++) {
                float botXProgress = Math.abs(GameplayScreen.instanceGetter().rivals[i].position.posX - startX) / totalDistance * trackLength;
                Texture.draw(spriteBatch, endIcon,
                        trackX - endIcon.getWidth() / 2.0f + botXProgress,
                        bounds.posY - endIcon.getHeight() - 10.0f);
            }
            // playerXProgress is reused here for the player's own marker.
            playerXProgress = Math.abs(GameplayScreen.player.position.posX - startX) / totalDistance * trackLength;
            Texture.draw(spriteBatch, startIcon,
                    trackX + playerXProgress - startIcon.getWidth() / 2.0f,
                    bounds.posY - this.startIcon.getHeight() - 10.0f);
        }
    }
}
