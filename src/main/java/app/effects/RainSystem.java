/*
 * Screen-space rain made of a fixed set of 50 drops. Each drop's position, fall speed, scale,
 * alpha, texture and tilt sit in parallel arrays indexed by drop. Settings come first from the
 * level record, then from Rain.csv, then from built-in defaults. The arrays are built only after
 * that, since their size and random ranges depend on those settings. Each update moves every drop
 * against the player's velocity and respawns drops that pass the screen height. draw converts view
 * positions to world positions and subtracts the camera. Both update and draw do nothing until
 * setEnabled(true) is called.
 */
package app.effects;

import app.data.PlatformService;
import app.data.Texture;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class RainSystem {

    public RainConfig config;

    public Vector3[] positions;
    public float[] fallSpeeds;
    public float[] dropScales;
    public Texture[] textures;
    public float[] angles;
    public int[] alphas;

    public boolean enabled;
    public int alphaBase;
    public int count;
    public float speedX;
    public float speedY;
    public float scale;
    public LevelObjectData parent;
    public boolean isDisposing = false;

    public RainSystem(LevelObjectData data) {
        AssetCache.loadWaterParticles();

        parent = data;
        loadConfig();
        initParticles();
    }

    /**
     * This also disposes the level record passed to the constructor. The guard stops re-entry
     * while that runs.
     */
    public void dispose() {
        if (isDisposing) return;
        isDisposing = true;

        if (config != null)
            config.dispose();
        config = null;
        positions = null;
        fallSpeeds = null;
        dropScales = null;
        alphas = null;
        textures = null;
        angles = null;
        if (parent != null)
            parent.dispose();
        parent = null;

        isDisposing = false;
    }

    // Randomize positions
    public final int randomX(int i) {
        return PlatformService.randomIntRange(0, GameManager.screenWidth);
    }

    public final float randomY() {
        // Spawn heights are zero or negative multiples of 100, so respawned drops enter at
        // staggered times.
        int yCs = PlatformService.randomInt(5) * -100;
        return yCs;
    }

    public final float randomScale() {
        return PlatformService.randomRange(scale, scale + 0.2f);
    }

    public final float randomFallSpeed() {
        return PlatformService.randomRange(speedY, speedY + 5);
    }

    public final void initParticles() {
        positions = new Vector3[count];
        dropScales = new float[count];
        fallSpeeds = new float[count];
        textures = new Texture[count];
        angles = new float[count];
        alphas = new int[count];
        for (int i = 0; i < count; i++) {
            positions[i] = new Vector3();
            positions[i].posX = randomX(i);
            positions[i].posY = randomY();
            fallSpeeds[i] = randomFallSpeed();
            dropScales[i] = randomScale();
            angles[i] = 0.0f;
            // With the default alpha of 80, each drop's alpha falls between 80 and about 100.
            alphas[i] = PlatformService.randomIntRange(alphaBase, alphaBase + 20);
            chooseTexture(i);
        }
    }

    public void draw(PolygonSpriteBatch batch, Vector3 cameraPos) {
        if (!enabled) return;
        for (int i = 0; i < count; i++) {

            float xPos = positions[i].posX - (textures[i].getWidth() / 2) * dropScales[i];
            float yPos = positions[i].posY - (textures[i].getWidth() / 2) * dropScales[i];
            xPos = GeometryUtils.viewToWorldX(xPos);
            yPos = GeometryUtils.viewToWorldY(yPos);
            xPos -= cameraPos.posX;
            yPos -= cameraPos.posY;
            Texture.drawAlpha(batch, textures[i], xPos, yPos, textures[i].getWidth() / 2, textures[i].getHeight() / 2, angles[i], dropScales[i], dropScales[i], alphas[i]);
        }
    }

    public final void loadConfig() {

        if (config == null) config = new RainConfig("Configs/GameObjects/Rain.csv");

        // Each value tries the level record's attribute, then the CSV key, then the literal. With
        // neither set, speedY is 10.
        speedX = Float.parseFloat(parent.attributes.getOrDefault("speedX", config.csvData.getOrDefault("speedX", "5")));
        speedY = Float.parseFloat(parent.attributes.getOrDefault("speedY", config.csvData.getOrDefault("speedY", "10")));
        scale = Float.parseFloat(parent.attributes.getOrDefault("scale", config.csvData.getOrDefault("scale", "0.1")));
        // The drop count is fixed at 50; neither the record nor the CSV can change it.
        count = 50;
        alphaBase = Integer.parseInt(parent.attributes.getOrDefault("alpha", config.csvData.getOrDefault("alpha", "80")));
    }

    public final void chooseTexture(int i) {
        int t = PlatformService.randomInt(4);
        switch (t) {
            case 0:
                textures[i] = AssetCache.waterDrop1Texture;
                break;
            case 1:
                textures[i] = AssetCache.waterDrop2Texture;
                break;
            case 2:
                textures[i] = AssetCache.waterDrop3Texture;
                break;
            case 3:
                textures[i] = AssetCache.waterDrop4Texture;
                break;
        }
    }

    public void setEnabled(boolean b) {
        enabled = b;
    }

    public void update() {
        if (!enabled) return;
        for (int i = 0; i < count; i++) {
            Vector3 player = GameplayScreen.player.velocity;

            // Drops drift against the player's motion. For example, a player x velocity of 8 with
            // speedX 5 moves each drop 13 to the left per update.
            float xVel = -player.posX - speedX;

            positions[i].posX += xVel;
            positions[i].posY += (fallSpeeds[i]) - player.posY;

            // A drop that passes the bottom gets a new x, height and scale; its fall speed, alpha
            // and texture stay the same.
            if (positions[i].posY > GameManager.screenHeight) {
                positions[i].posX = randomX(i);
                positions[i].posY = randomY();
                dropScales[i] = randomScale();
            }


            // Wrap around horizontally
            if (positions[i].posX < 0) {
                positions[i].posX = GameManager.screenWidth;
            }

            // This tilts each drop along the motion vector it had in this update.
            angles[i] = 90 - GeometryUtils.angleDeg(xVel, fallSpeeds[i]);
        }
    }
}
