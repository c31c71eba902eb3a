package app.game;

import app.data.EventListener;
import c.c.a.s.r.d_2;

public abstract class BaseScreen implements EventListener {

    public int screenId;

    /**
     * owner is not stored; only screenId is kept.
     */
    public BaseScreen(int screenId, Component owner) {
        this.screenId = screenId;
    }

    public abstract void init();

    public abstract void renderScreen(d_2 batch);

    public abstract void renderOverlay(d_2 batch);

    public abstract void clearState();

    public abstract void onPress(int x, int y, int pointer);

    public abstract void onDrag(int x, int y, int pointer);

    public abstract void onRelease(int x, int y, int pointer);

    public abstract void onCommandArgs(int command, int arg, String[] args);

    public abstract void dispose();

    public abstract void onEnd();

    @Override
    public void onEvent(int eventId, float value, String command) {
        // Listener callbacks forward to handleMessage and handleKey, so subclasses override those
        // no-op hooks instead.
        handleMessage(eventId, value, command);
    }

    public void handleMessage(int eventId, float value, String command) {
    }

    @Override
    public void onStatus(int code) {
        handleKey(code);
    }
    public void handleKey(int code) {
    }
    public void pause() {
    }
    public abstract void onResume();

    public void resume() {
        // pause() is a no-op, while resume() always reaches the subclass's onResume.
        onResume();
    }

    @Override
    public String toString() {
        return "Screen: " + screenId;
    }
}
