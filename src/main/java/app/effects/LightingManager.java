/*
 * Holds global lighting state: an ambient RGB color that eases from its current value toward a
 * target, and a frame buffer that light-emitting entities are drawn into and then multiplied over
 * the scene. Switch actors drive it through applyFloatProperty and applyStringProperty, which set
 * lerp speed and targets, while GameplayScreen.nitroActive records whether lighting is on.
 * initialize must run first to create the lists, id map and buffer. A frame binds and clears the
 * buffer in clearLightBuffer, draws lights into it in renderLights, unbinds with resetBufferState,
 * then drawLightBuffer multiplies it over the camera view. All state lives in static fields shared
 * by every caller.
 */
package app.effects;

import app.data.ItemList;
import app.data.MainGame;
import app.data.PeekIterator;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.Log2;
import app.editor.Logger;
import app.menu.levelselect.GameplayScreen;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.GridCell;
import app.game.LevelManager;
import app.game.NoRotateActor;
import app.game.Vector3;
import app.game.SwitchActor;
import app.camera.node.CameraManager;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.Pixmap;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.graphics.glutils.FrameBuffer;

public class LightingManager {
    /**
     * Region over the frame buffer's color texture, fixed at 1280x720 even after resizeBuffer
     * rebuilds the buffer at screen size; drawLightBuffer draws its whole texture.
     */
    public static TextureRegion lightBuffer;
    /**
     * Second region over the same texture, used as the debug thumbnail; resizeBuffer rebuilds only
     * lightBuffer, not this one.
     */
    public static TextureRegion tempBuffer;
    /**
     * Entities linkParents walks to attach children to their named parents.
     */
    public static ItemList<NoRotateActor> visibleEffects;
    /**
     * Actors queued while lighting is on; renderLights draws them with renderWithBlend and then
     * empties the list.
     */
    public static ItemList<GameEntity> deferredActors;
    /**
     * Reset at the start of each renderLights: renderedCount counts every draw, while totalCount
     * counts only deferred actors.
     */
    public static float renderedCount;
    public static float totalCount;
    /**
     * Targets the current color moves toward on each lerpLights call.
     */
    public static float targetRed;
    public static float targetGreen;
    public static float targetBlue;
    /**
     * Third argument to GeometryUtils.lerp; instant toggles set it to 1, and lerped toggles
     * replace 0 or 1 with 0.04.
     */
    public static float lerpSpeed = 0.2f;
    /**
     * Color the light buffer is cleared to; it starts at white.
     */
    public static float currentRed = 1.0f;
    public static float currentGreen = 1.0f;
    public static float currentBlue = 1.0f;
    /**
     * Last targets saved by cacheTargets; restoreCachedLights copies them back when lights are
     * switched on.
     */
    public static float cachedRed;
    public static float cachedGreen;
    public static float cachedBlue;
    public static FrameBuffer frameBuffer;
    /**
     * Set when a fade back to 1 starts; finishLerpIfSettled clears it, and while it is set the
     * setAmbient methods send targets back to white after caching.
     */
    public static boolean lightsToggled;
    public static Texture debugFont;
    /**
     * Ids already drawn in the current renderLights pass, so an entity listed in several grid
     * cells is drawn once.
     */
    public static SafeMap<Integer,Integer> drawnActorIds;
    // The light sprite GameEntity.drawLightBeam draws; nothing in the game loads it yet.
    public static Texture lightTexture;    /**
     * Boolean.parseBoolean yields true only for "true", ignoring case. Null or any other text
     * switches the lights off.
     */
    public static void setLightsEnabledFromString(String enabledStr) {
        boolean shouldEnable = Boolean.parseBoolean(enabledStr);

        if (shouldEnable) {
            // Switching on snaps current to white and aims at the cached targets; switching off
            // only sets the targets to white.
            restoreCachedLights();
            GameplayScreen.nitroActive = true;
        } else {
            resetTargets();
            GameplayScreen.nitroActive = false;
        }
    }

    public static void setLightsLevel(float targetLevel) {
        // Any level but 1 snaps current to white and aims all channels at the level, e.g. 0.3 for
        // each; exactly 1 clears nitroActive at once instead of waiting for finishLerpIfSettled.
        if (targetLevel != 1) {

            currentRed = 1.0f;
            currentGreen = 1.0f;
            currentBlue = 1.0f;
            setAllTargets(targetLevel);
            GameplayScreen.nitroActive = true;
        } else {
            resetTargets();
            GameplayScreen.nitroActive = false;
        }
    }

    public static void lerpLights() {

        currentRed = GeometryUtils.lerp(currentRed, targetRed, lerpSpeed);
        currentGreen = GeometryUtils.lerp(currentGreen, targetGreen, lerpSpeed);
        currentBlue = GeometryUtils.lerp(currentBlue, targetBlue, lerpSpeed);
        // The settle check runs after every step, so a fade back to white ends the call it reaches
        // the threshold.
        finishLerpIfSettled();
    }

    /**
     * Nulls frameBuffer, both regions and drawnActorIds, so initialize must run again before any
     * clear, render or draw call.
     */
    public static void resetAll() {
        frameBuffer = null;

        lightBuffer = null;
        tempBuffer = null;
        visibleEffects = new ItemList<>();
        deferredActors = new ItemList<>();
        renderedCount =  0f;
        totalCount =  0f;
        targetRed = 0f;
        targetGreen = 0f;
        targetBlue = 0f;
        lerpSpeed = 0.2f;
        currentRed = 1.0f;
        currentGreen = 1.0f;
        currentBlue = 1.0f;
        cachedRed = 0f;
        cachedGreen = 0f;
        cachedBlue = 0f;
        lightsToggled = false;
        debugFont = null;
        drawnActorIds = null;
    }
    public static FrameBuffer getFrameBuffer(){
        return frameBuffer;
    }
    public static void markLit(GameEntity component) {
        component.pendingLight = true;
    }
    public static void addDeferredActor(GameEntity component) {

        // Only add the component to the list if lighting is enabled
        if (!GameplayScreen.nitroActive) {
            return;
        }
        // Reached only while lighting is on; actors added while it is off are dropped.
        deferredActors.add(component);
    }

    public static void restoreCachedLights() {
        // Current snaps to white, so restoring always fades from full brightness toward the saved
        // targets.
        currentBlue = 1.0f;
        currentGreen = 1.0f;
        currentRed = 1.0f;
        targetRed = cachedRed;
        targetBlue = cachedBlue;
        targetGreen = cachedGreen;
    }

    public static void clearLightBuffer() {
        // Bind the frame buffer and clear its color bit
        frameBuffer.begin();
        // Clearing to the current ambient color makes it the base that lights are added onto; the
        // buffer stays bound for renderLights.
        Gdx.gl.glClearColor(currentRed, currentGreen, currentBlue, 1.0f);
        Gdx.gl.glClear(16384);
    }

    public static void cacheTargets() {
        // Saves targets so a later switch-on by string can restore them.
        cachedRed = targetRed;
        cachedGreen = targetGreen;
        cachedBlue = targetBlue;
    }

    public static void finishLerpIfSettled() {

        // Settled means each channel is within 0.05 below 1 while every target is exactly 1 and a
        // fade was toggled, e.g. 0.96 passes and 0.94 does not.
        if ((1 - currentRed) < 0.05 && targetRed == 1 &&
                (1 - currentGreen) < 0.05 && targetGreen == 1 &&
                (1 - currentBlue) < 0.05 && targetBlue == 1 && lightsToggled) {

            // Once the lerp is almost complete, reset the toggle flag
            lightsToggled = false;
            GameplayScreen.nitroActive = false;
        }

    }

    public static void resetBufferState() {
        // Returns drawing to the default framebuffer, ending the binding begun in
        // clearLightBuffer.
        FrameBuffer.unbind();
    }

    public static void initialize() {
        visibleEffects = new ItemList<>();
        deferredActors = new ItemList<>();
        drawnActorIds = new SafeMap<>();
        // Starts at a fixed 1280x720 size until resizeBuffer rebuilds it at screen size.
        frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, 1280, 720, false);
        lightBuffer = new TextureRegion(frameBuffer.getColorBufferTexture(), 1280, 720);
        lightBuffer.flip(false, false);
        lightBuffer.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
        tempBuffer = new TextureRegion(frameBuffer.getColorBufferTexture(), 1280, 720);
        tempBuffer.flip(false, false);
        tempBuffer.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
    }

    public static void lerpToggleLightsFromString(String value) {

        boolean shouldToggle = Boolean.parseBoolean(value);

        if (shouldToggle) {
            restoreCachedLights();
            GameplayScreen.nitroActive = true;
        } else {
            // Switching off fades instead of snapping: targets go to 1 and lightsToggled lets
            // finishLerpIfSettled clear nitroActive when the colors arrive.
            lightsToggled = true;
            setAllTargets(1);
        }
    }

    public static void lerpLightsLevel(float targetLevel) {


        // Level 1 fades out like a false string toggle; any other level snaps current to white
        // first, then aims at the level.
        if (targetLevel != 1) {

            currentRed = 1.0f;
            currentGreen = 1.0f;
            currentBlue = 1.0f;

            setAllTargets(targetLevel);
            GameplayScreen.nitroActive = true;
        } else {
            lightsToggled = true;
            setAllTargets(1);
        }
    }

    public static void applyFloatProperty(SwitchActor actor, String key, float value) {
        // Keys not listed match no case and change nothing.
        switch (key) {
            case "toggleLightsWithTarget"  -> {
                // Instant variant: lerp speed 1 is set before the level is applied.
                setLerpSpeedValue(1);
                setLightsLevel(value);
            }
            case "lerpToggleLightsWithTarget" -> {
                // Keeps a custom speed set through setLerpSpeed but replaces 0 and 1 with 0.04, so
                // a fade follows even after an instant toggle.
                if (lerpSpeed == 0 || lerpSpeed == 1) {
                    setLerpSpeedValue(0.04f);
                }
                lerpLightsLevel(value);
            }
            case "setLerpSpeed"  -> setLerpSpeedValue(value);
            case "setAmbientColorR"  -> setAmbientRed(value);
            case "setAmbientColorG"  -> setAmbientGreen(value);
            case "setAmbientColorB"  -> setAmbientBlue(value);
        }
    }

    public static void applyStringProperty(SwitchActor actor, String key, String value) {

        switch (key) {
            case "toggleLights" -> {
                setLerpSpeedValue(1);
                setLightsEnabledFromString(value);
            }
            case "lerpToggleLights" -> {
                if (lerpSpeed == 0 || lerpSpeed == 1) {
                    setLerpSpeedValue(0.04f);
                }

                lerpToggleLightsFromString(value);
            }

            // Expects dash-separated components, e.g. "0.2-0.3-0.5".
            case "setAmbientColor" -> setTargetColorFromString(value);
        }
    }

    public static void drawDebugOverlay(PolygonSpriteBatch batch) {
        if (Logger.enabled) {
            // Complementary values: under 8 draws gives 0 and 255, from 8 up gives 255 and 0,
            // passed as the first two color arguments.
            int renderedColorStatus = renderedCount < 8 ? 0 : 255;
            int renderedAlphaStatus = renderedCount < 8 ? 255 : 0;

            // Thumbnail of the light texture at 400x225, the same 16:9 ratio as the 1280x720
            // region.
            batch.draw(tempBuffer, 850, 20, 400, 225);
            Texture.drawTextColoredScaled(batch, "Rendered = " + renderedCount, 10, 10, renderedColorStatus, renderedAlphaStatus, 0, 255, 1);
            Texture.drawTextColoredScaled(batch, "Total = " + totalCount, 10, 50, 255, 0, 0, 255, 1);
            Texture.drawTextColoredScaled(batch, "R = " + String.format("%.2f", currentRed) + " targetR =  " + targetRed, 10, 100, 255, 0, 0, 255, 1);
            Texture.drawTextColoredScaled(batch, "G = " + String.format("%.2f", currentGreen) + " targetG =  " + targetGreen, 10, 150, 0, 255, 0, 255, 1);
            Texture.drawTextColoredScaled(batch, "B = " + String.format("%.2f", currentBlue) + " targetB =  " + targetBlue, 10, 200, 0, 0, 255, 255, 1);
            Texture.drawTextColoredScaled(batch, "LerpSpeed = " + lerpSpeed, 10, 250, 0, 0, 255, 255, 1);
            Texture.drawTextColoredScaled(batch, "Cached RGB = (" + cachedRed + " ," + cachedGreen + " ," + cachedBlue + ")", 10, 280, 0, 0, 255, 255, 1);
        }
    }

    /**
     * A zero screen width skips the resize and keeps the old buffer. Off the main thread, the whole
     * resize is posted as a Runnable, and this thread sleeps in 1 ms steps until it has
     * run. The main thread must not be waiting on this caller.
     */
    public static void resizeBuffer() {
        if (frameBuffer != null) {
            if (Gdx.graphics.getWidth() != 0) {
                // A one-element array lets the anonymous Runnable set the flag that the waiting
                // thread polls.
                final boolean[] isReady = {false};
                if (Thread.currentThread().getId() != MainGame.mainThreadId) {

                    Gdx.app.postRunnable(new Runnable() {
                        @Override
                        public void run() {
                            // On the main thread this nested call takes the else branch and does
                            // the real resize.
                            resizeBuffer();
                            isReady[0] = true;
                        }
                    });
                    while (!isReady[0]) {
                        PlatformService.sleepThread(1);
                    }
                    return;
                } else {
                    // The old buffer is disposed only on the main thread, just before it is
                    // replaced.
                    frameBuffer.dispose();
                    isReady[0] = true;
                }
                frameBuffer = null;
                // The new buffer takes the current screen size.
                frameBuffer = new FrameBuffer(Pixmap.Format.RGBA8888, Gdx.graphics.getWidth(),
                        Gdx.graphics.getHeight(), false);

                // Recreate the light region over the new frame buffer's color texture
                lightBuffer = new TextureRegion(frameBuffer.getColorBufferTexture(), 1280, 720);
                lightBuffer.flip(false, false);
                lightBuffer.getTexture().setFilter(TextureFilter.Linear, TextureFilter.Linear);
            }
        }
    }

    public static void renderLights(PolygonSpriteBatch batch) {
        // Cleared every pass so each entity can be drawn once per call.
        drawnActorIds.clear();
        batch.begin();
        // GL_SRC_ALPHA with GL_ONE gives additive blending, so overlapping lights brighten one
        // another.
        batch.setBlendFunction(770, 1);

        batch.setShader(GameManager.resources.shaders.lightShader);
        renderedCount = 0;
        totalCount = 0;
        Vector3 offset = LevelManager.getInstance().cameraOffset;

        // Grid cells to visit; when null, nothing is drawn, including deferred actors, though
        // deferredActors is still cleared below.
        int[] glowOnGrids = LevelManager.drawIndices;
        if (glowOnGrids != null) {
            for (int idx = 0; idx < glowOnGrids.length; idx++) {
                GridCell cell = LevelManager.getInstance().spatialGrid.getCell(glowOnGrids[idx]);

                for (int movableIdx = 0; movableIdx < cell.countMovables(); movableIdx++) {
                    GameEntity actor = cell.getMovable(movableIdx);
                    // A movable is drawn only if it intersects paintRect and was not already drawn
                    // from an earlier cell.
                    if (actor.intersects(LevelManager.paintRect)) {
                    if (!drawnActorIds.containsKey(actor.id)) {
                        renderedCount++;
                        actor.draw(batch,offset );
                        drawnActorIds.put(actor.id, 1 );
                    }
                }}

                // The cell's update map gets the same paintRect and duplicate filter as its
                // movables.
                SafeMap glownUpdatingObject = cell.getUpdateMap();

                PeekIterator updatingObjectIterator = glownUpdatingObject.keyIterator();
                while (updatingObjectIterator.moveNext()) {
                    GameEntity actor = (GameEntity) glownUpdatingObject.get(updatingObjectIterator.getCurrent());
                    if (actor.intersects(LevelManager.paintRect)) {
                    if(!drawnActorIds.containsKey(actor.id)) {
                        renderedCount++;
                        actor.draw(batch,offset);
                        drawnActorIds.put(actor.id, 1 );
                    }
                }}

            }

            // Deferred actors skip the paintRect and id checks and count toward both renderedCount
            // and totalCount.
            for (int i = 0; i < deferredActors.size(); i++) {
                GameEntity actor = deferredActors.get(i);
                renderedCount++;
                actor.renderWithBlend(batch, offset);
                totalCount++;
            }
        }
        // Emptied every call, so actors must be added again each frame to keep their light.
        deferredActors.clear();
        batch.end();
    }

    public static void drawLightBuffer(PolygonSpriteBatch batch) {
        batch.setBlendFunction(774, 0);   // the multiply blend mode
        // Placed at the camera's left and top minus the level's camera offset and stretched to the
        // camera size, so the buffer covers the visible area.
        batch.draw(lightBuffer.getTexture(), CameraManager.getCamLeft()
                - LevelManager.getInstance().cameraOffset.posX, CameraManager.getCamTop()- LevelManager.getInstance().cameraOffset.posY, CameraManager.getCamWidth(), CameraManager.getCamHeight());
        // Restores GL_SRC_ALPHA, GL_ONE_MINUS_SRC_ALPHA blending for the debug overlay and later
        // draws.
        batch.setBlendFunction(770, 771);
        drawDebugOverlay(batch);
    }


    public static void setTargetColorFromString(String colorStr) {
        // Parts past the third are ignored, and Float.parseFloat throws NumberFormatException on
        // text that is not a number.
        String[] rgb = colorStr.split("-");
        if (rgb.length < 3) {
            Log2.addMessage("One Of The RGB component is Missing", 2000);
            return;
        } else {
            targetRed = Float.parseFloat(rgb[0]);
            targetGreen = Float.parseFloat(rgb[1]);
            targetBlue = Float.parseFloat(rgb[2]);
        }
        // Cached so a later switch-on restores this color.
        cacheTargets();
    }


    /**
     * Aims only the blue channel at the brightness, e.g. 0.8 gives target (0, 0, 0.8), and caches
     * it; during a fade-out the targets go back to white while the cache keeps the new color.
     */
    public static void setAmbientBlue(float brightness) {
        targetBlue = brightness;
        targetRed = 0f;
        targetGreen = 0f;
        cacheTargets();
        if (lightsToggled) {
            resetTargets();
        }
    }

    public static void setAmbientGreen(float brightness) {
        targetGreen = brightness;
        targetRed = 0f;
        targetBlue = 0f;
        cacheTargets();
        if (lightsToggled) {
            resetTargets();
        }
    }

    public static void setAmbientRed(float brightness) {
        targetRed = brightness;
        targetGreen = 0f;
        targetBlue = 0f;
        cacheTargets();
        if (lightsToggled) {
            resetTargets();
        }
    }

    /**
     * A parent with the same name is skipped. A missing parent and a parent whose typeId is
     * -1 (the root) both end in the "no parent found" log.
     */
    public static void linkParents(SafeMap<String, GameEntity> nameMap) {
        for (int i = 0; i < visibleEffects.size(); i++) {
            GameEntity child = visibleEffects.get(i);
            if (child.parentName != null) {
                GameEntity parent = nameMap.get(child.parentName);
                // A parent sharing the child's name is left unlinked.
                if (parent != null && parent.name.equals(child.name)) {
                    // A parent with the same name is not linked
                } else if (parent != null && parent.typeId != -1) {
                    parent.addChild(child);
                    Logger.log(child + " added as child for " + child.parent);
                } else {
                    Logger.log("NO PARENT FOUND WITH NAME " + child.parentName, (short) 2);
                }
            }
        }
    }

    public static void resetTargets() {
        // White targets: with lighting on, the colors ease back to full brightness.
        targetBlue = 1.0f;
        targetGreen = 1.0f;
        targetRed = 1.0f;
    }

    public static void setLerpSpeedValue(float speed) {
        lerpSpeed = speed;
    }

    public static void setAllTargets(float target) {
        // One value for all three channels, giving a grey target.
        targetBlue = target;
        targetGreen = target;
        targetRed = target;
    }
}
