// Stand-in for the maker's SDK interface com.game.engine.ActivityCallbacks (no registry serves it):
// activity life-cycle events that the launcher hands to each listener in app.AppContext.activityListeners.
package com.game.engine;

public interface ActivityCallbacks {
    void onCreate(Object activity);

    void onStart();

    void onResume(Object activity);

    void onPause(Object activity);

    void onStop();

    void onDestroy(Object activity);

    void onActivityResult(int requestCode, int resultCode, Object data);
}
