// Stand-in for com.buongiorno.wrapper.StartActivity (the distributor's app wrapper; no registry serves it):
// starts the intent with the plain Android call.
package com.buongiorno.wrapper;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

public class StartActivity {
    /** Starts intent from context; returns false when no app handles it. */
    public static boolean startActivity(Context context, Intent intent) {
        try {
            if (!(context instanceof Activity)) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            context.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            System.out.println("[stand-in wrapper] no activity for " + intent + ": " + e.getMessage());
            return false;
        }
    }
}
