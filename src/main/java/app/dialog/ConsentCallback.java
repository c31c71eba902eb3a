/*
 * Lets a dialog hand a button press to an owner that decides what runs.
 */
package app.dialog;

/**
 * Told which button closed a GameDialog; runnables are the per-button actions the dialog was given
 * (may be null).
 */
public interface ConsentCallback {
    void onDialogButton(int id, int index, Runnable[] runnables);
}
