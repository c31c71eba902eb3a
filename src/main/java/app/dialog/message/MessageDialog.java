/*
 * An AlertDialog with up to three buttons, mapped in array order. Each click dismisses the dialog
 * and then calls onButton with that button's index. onButton hands the press to the callback
 * together with the runnables, or runs the runnable itself when there is no callback.
 */
package app.dialog.message;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

import app.dialog.ConsentCallback;
import app.dialog.GameDialog;

/**
 * A title, a message and up to three buttons; a press closes the dialog and goes to the callback
 * with the button's index, or runs that button's runnable when there is no callback.
 */
public class MessageDialog extends GameDialog {
    public final String[] buttons;
    public final Runnable[] runnables;
    public final ConsentCallback callback;

    public MessageDialog(int id, String title, String message, String[] buttons, Runnable[] runnables, ConsentCallback callback) {
        super(id, title, message);
        this.buttons = buttons;
        this.runnables = runnables;
        this.callback = callback;
    }

    @Override
    protected Dialog createDialog(Activity activity) {
        // Not cancelable: back and outside touches do not close it, only a button does.
        AlertDialog.Builder builder = new AlertDialog.Builder(activity).setTitle(title).setMessage(message).setCancelable(false);
        // Android alerts hold at most three buttons: positive, negative and neutral, in array order.
        for (int i = 0; buttons != null && i < buttons.length && i < 3; i++) {
            // Copied to a final local so that each listener keeps its own index.
            final int index = i;
            DialogInterface.OnClickListener click = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface d, int which) {
                    // Dismissed before the action, which runs on the UI thread from inside the
                    // click.
                    d.dismiss();
                    onButton(index);
                }
            };
            if (i == 0)
                builder.setPositiveButton(buttons[i], click);
            else if (i == 1)
                builder.setNegativeButton(buttons[i], click);
            else
                builder.setNeutralButton(buttons[i], click);
        }
        return builder.create();
    }

    public void onButton(int index) {
        // With a callback the runnables are only passed on, and running them is up to the
        // callback; DialogBoxHandler starts them on a new thread.
        if (callback != null)
            callback.onDialogButton(id, index, runnables);
        else if (runnables != null && index < runnables.length && runnables[index] != null)
            runnables[index].run();
    }
}
