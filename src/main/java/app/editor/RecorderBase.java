package app.editor;

import app.game.Component;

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

    public abstract void onStart(String tag);

    public abstract void onStop(String tag);
}
