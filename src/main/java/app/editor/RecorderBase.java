package app.editor;

import app.game.Component;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public abstract class RecorderBase extends Component {
    public boolean active = false;

    /**
     * final, so active is always updated before the callback runs. Subclasses can't skip it.
     */
    public final void start(String tag) {
        active = true;
        onStart(tag);
    }

    public final void stop(String tag) {
        active = false;
        onStop(tag);
    }

    public void toggle(String tag) {
        if (active)
            stop(tag);
        else
            start(tag);
    }

    public void onStart(String tag) {
        onStart();
    }

    public void onStop(String tag) {
        onStop();
    }

    // Debug-module hooks: Logger forwards frames, input and console text to every active module;
    // a module overrides the ones it handles.
    public void onStop() {
    }

    public void onCommand(String command) {
    }

    public void onMessage(String message) {
    }

    /** Logger's per-module overlay pass (renderDebugInfo). */
    public void render(PolygonSpriteBatch batch) {
        renderOverlay(batch);
    }

    /**
     * Logger passes (pointer, x, y), as GameManager passes them to the Component hooks, whose
     * names are swapped: onRelease hears the press and onPress the release.
     */
    public void touchDown(int pointer, int x, int y) {
        onRelease(pointer, x, y);
    }

    public void touchUp(int pointer, int x, int y) {
        onPress(pointer, x, y);
    }

    public void touchDragged(int pointer, int x, int y) {
        onDrag(pointer, x, y);
    }

    @Override
    public void onRecycle() {
    }

    @Override
    public void onCommandArgs(int id, int state, String[] value) {
    }

    @Override
    public void init() {
    }

    @Override
    public void onTouch(int screenX, int screenY) {
    }

    @Override
    public void onKey(int code) {
    }

    @Override
    public void onAction(int msg) {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void render(PolygonSpriteBatch batch, float delta) {
    }

    @Override
    public void renderOverlay(PolygonSpriteBatch batch) {
    }

    @Override
    public void onUpdate() {
    }

    @Override
    public void onDrag(int screenX, int screenY, int pointer) {
    }

    @Override
    public void onEnd() {
    }

    @Override
    public void onRelease(int x, int y, int pointer) {
    }

    @Override
    public void onPress(int screenX, int screenY, int pointer) {
    }
}
