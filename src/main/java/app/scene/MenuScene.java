/*
 * Holds a static rewardPending flag that clearRewardPending resets; clearState does nothing.
 */
package app.scene;

import app.editor.RecorderBase;

public class MenuScene extends RecorderBase {

    
    public static boolean rewardPending = false;


    public static void clearRewardPending() {
        rewardPending = false;
    }


    public static void clearState() {
    }
}
