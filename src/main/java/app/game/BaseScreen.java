/*
 * Abstract base for screens that combines input, drawing and lifecycle hooks. Subclasses must
 * supply drawing, show and hide, touch press, drag and release, command handling, disposal and
 * updateScreen; the other hooks do nothing unless overridden. Events arriving through the
 * EventListener interface are routed to overridable handlers, so a subclass reacts by overriding
 * handleMessage or handleKey rather than the interface methods.
 */
package app.game;

import app.data.EventListener;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public abstract class BaseScreen implements EventListener {

    public int screenId;

    public BaseScreen(int screenId, Component owner) {
        this.screenId = screenId;
    }

    public void init() {
    }

    public void drawBackground(PolygonSpriteBatch batch) {
    }

    public abstract void draw(PolygonSpriteBatch batch);

    public abstract void onShow();

    public abstract void onHide();

    public void resumeGame() {
    }

    public void clearState() {
    }

    public abstract void onPress(int x, int y, int pointer);

    public abstract void onDrag(int x, int y, int pointer);

    public abstract void onRelease(int x, int y, int pointer);

    public abstract void onCommandArgs(int command, int arg, String[] args);

    public abstract void dispose();

    public void onEnd() {
    }

    @Override
    public void onEvent(int eventId, float value, String command) {
        // Forwarded unchanged; the base handleMessage ignores it.
        handleMessage(eventId, value, command);
    }

    public void handleMessage(int eventId, float value, String command) {
    }

    @Override
    public void onStatus(int code) {
        // Status codes are treated as keys and passed on to handleKey.
        handleKey(code);
    }
    public void handleKey(int code) {
    }
    public void pause() {
    }
    public abstract void updateScreen();

    public void resume() {
        // pause() is a no-op, while resume() always reaches the subclass's updateScreen.
        updateScreen();
    }

    @Override
    public String toString() {
        return "Screen: " + screenId;
    }
}
