/*
 * Listens for the system close-dialogs broadcast and turns its "reason" extra into HomeKeyListener
 * calls. setListener must run before register, since register does nothing while no receiver
 * exists. The receiver looks up the monitor's current listener at each broadcast.
 */
package app.input.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;

public class HomeKeyMonitor {
    public Context context;
    public IntentFilter filter;
    public HomeKeyListener listener;
    public HomeKeyReceiver receiver;

    public HomeKeyMonitor(Context context) {
        this.context = context;
        // The filter matches this one action only, which onReceive checks again.
        this.filter = new IntentFilter("android.intent.action.CLOSE_SYSTEM_DIALOGS");
    }

    public static HomeKeyListener getListener(HomeKeyMonitor monitor) {
        return monitor.listener;
    }

    public void setListener(HomeKeyListener listener) {
        this.listener = listener;
        // Each call builds a new receiver. One registered earlier keeps working and still reaches
        // the latest listener, since it reads the listener through the monitor.
        this.receiver = new HomeKeyReceiver();
    }

    public void register() {
        HomeKeyReceiver homeKeyReceiver = this.receiver;
        if (homeKeyReceiver != null) {
            this.context.registerReceiver(homeKeyReceiver, this.filter);
        }
    }

    public class HomeKeyReceiver extends BroadcastReceiver {
        public HomeKeyReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.intent.action.CLOSE_SYSTEM_DIALOGS")) {
                // Broadcasts without a reason extra are ignored. Reasons other than "homekey" and
                // "recentapps" pass the checks but call nothing.
                String stringExtra = intent.getStringExtra("reason");
                if (stringExtra != null) {
                    Log.e("hg", "action:" + action + ",reason:" + stringExtra);
                    if (getListener(HomeKeyMonitor.this) != null) {
                        if (stringExtra.equals("homekey")) {
                            getListener(HomeKeyMonitor.this).onHomeKey();
                        } else if (stringExtra.equals("recentapps")) {
                            getListener(HomeKeyMonitor.this).onRecentAppsKey();
                        }
                    }
                }
            }
        }
    }
}
