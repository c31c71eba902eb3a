/*
 * Turns server JSON into MessageDialogs and routes their button presses back through
 * PushMessageManager's action runner. showDialog builds one runnable per button that has actions.
 * onDialogButton, the shared callback, runs the pressed button's runnable on a new thread.
 * processDialog saves a new dialog notification under the "dialog" preference, runs its actions,
 * then lets PushMessageManager process the "dialog" notifications. decrementLaunchCount keeps the
 * stored remaining count.
 */
package app.dialog;

import org.json.JSONArray;
import org.json.JSONObject;

import app.dialog.message.MessageDialog;
import app.editor.Logger;
import app.push.PushMessageManager;
import app.util.Utils2;

/**
 * Server-delivered dialogs: shows a "dialogbox" action, and stores and runs a "dialog"
 * notification with its own launch count under the preference "dialog".
 */
public class DialogBoxHandler implements ConsentCallback {
    /**
     * One shared callback: the runnables travel with each dialog, so no per-dialog state is kept
     * here.
     */
    public static final DialogBoxHandler instance = new DialogBoxHandler();

    /**
     * Shows {"id"?, "title", "message", "buttons": [{"text", "actions"?: [...]}]}; a button's
     * actions run like notification actions once it is pressed.
     */
    public static void showDialog(JSONObject dialogbox) {
        try {
            JSONArray buttonList = dialogbox.optJSONArray("buttons");
            // A missing button list gives empty arrays, not null, and a dialog with no buttons.
            int count = buttonList == null ? 0 : buttonList.length();
            String[] buttons = new String[count];
            Runnable[] runnables = new Runnable[count];
            for (int i = 0; i < count; i++) {
                JSONObject button = buttonList.getJSONObject(i);
                // A button without "text" throws JSONException. That is caught below, so no dialog
                // is shown at all.
                buttons[i] = button.getString("text");
                final JSONArray actions = button.optJSONArray("actions");
                if (actions != null) {
                    // Buttons without actions keep a null runnable, which onDialogButton skips.
                    runnables[i] = new Runnable() {
                        @Override
                        public void run() {
                            PushMessageManager.doActions2(actions, false);
                        }
                    };
                }
            }
            new MessageDialog(dialogbox.optInt("id", 0), dialogbox.optString("title", ""), dialogbox.optString("message", ""), buttons, runnables, instance).show();
        } catch (Exception e) {
            Logger.error("DialogBoxHandler->showDialog", e);
        }
    }

    /** Button actions run off the UI thread, as notification actions do. */
    @Override
    public void onDialogButton(int id, int index, final Runnable[] runnables) {
        // A null runnable array, an index past its end or a button without actions does nothing.
        if (runnables == null || index >= runnables.length || runnables[index] == null)
            return;
        final Runnable action = runnables[index];
        new Thread(action).start();
    }

    /**
     * Stores a dialog notification from the server and runs it if it is still due. A dialog with
     * the signature of the saved one keeps the saved copy and its remaining launch count.
     */
    public static void processDialog(JSONObject dialog) {
        try {
            String saved = getSavedDialog();
            // Signatures compare case-insensitively. A dialog without "signature" throws here,
            // which skips both the save and the actions but not the processing below.
            boolean same = saved != null && new JSONObject(saved).optString("signature").equalsIgnoreCase(dialog.getString("signature"));
            if (!same)
                Utils2.setPref("dialog", dialog.toString());
            // The actions always come from the incoming dialog, even when the saved copy is kept.
            PushMessageManager.doActions2(dialog.getJSONArray("actions"), true);
        } catch (Exception e) {
            Logger.error("DialogBoxHandler->processDialog", e);
        }
        // This is outside the try, so it runs even when reading the new dialog failed.
        PushMessageManager.processNotifications2("dialog");
    }

    /** The stored dialog notification, or null. */
    public static String getSavedDialog() {
        return Utils2.getPref("dialog", null);
    }

    /**
     * Reads the dialog's launch count and, with decrement, stores it one lower. Returns true when
     * the count was already used up (or cannot be read).
     */
    public static boolean decrementLaunchCount(JSONObject dialog, boolean decrement) {
        try {
            // A missing or non-numeric count throws and ends in the true return below.
            int maximum_launch_count = Integer.parseInt(dialog.getString("maximum_launch_count"));
            if (decrement) {
                dialog.put("maximum_launch_count", String.valueOf(maximum_launch_count - 1));
                Utils2.setPref("dialog", dialog.toString());
            }
            // The test uses the value from before the decrement. With "1" stored, the call stores
            // "0" and returns false; the next call stores "-1" and returns true.
            return maximum_launch_count <= 0;
        } catch (Exception e) {
            Logger.error("DialogBoxHandler->decrementLaunchCount", e);
        }
        return true;
    }
}
