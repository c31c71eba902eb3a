/*
 * Shows and removes the download progress bar on Android. show posts its work to the UI thread,
 * inflates the bar through ProgressBarInflater on first use and attaches it to the root layout
 * once. instance hands the downloader that same bar, and dismiss leaves removal to the platform.
 */
package app.platform.ui.widgets.progress;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.taltavik.newgameproject.android.AndroidLauncher;

import app.AppContext;
import app.data.MainGame;
import app.input.android.ProgressBarInflater;
import app.util.Utils2;

/**
 * The download progress bar on Android: the secondary bar of AndroidLauncher, shown centred at the
 * bottom of the root layout while bundles download.
 */
public class AndroidProgress {

    /** The bar whose progress (0-100) the downloader sets; null before the first show. */
    public static ProgressBar instance() {
        return AndroidLauncher.secondaryProgressBar;
    }

    /** Adds the bar at progress 0, inflating it on first use; may be called from any thread. */
    public static void show() {
        Utils2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The next line reads AndroidLauncher.secondaryProgressBar, so inflation must have
                // stored the new bar there.
                if (AndroidLauncher.secondaryProgressBar == null)
                    ProgressBarInflater.inflateProgressBar((Context) AppContext.context);
                ProgressBar bar = AndroidLauncher.secondaryProgressBar;
                bar.setProgress(0);
                bar.setVisibility(View.VISIBLE);
                // A bar still attached from an earlier show is only reset and shown again, so
                // repeated shows add it once.
                if (bar.getParent() == null) {
                    // The shared params object gets both rules on every attach; adding the same
                    // rule again only sets it again.
                    RelativeLayout.LayoutParams params = ProgressBarInflater.layoutParams;
                    params.addRule(RelativeLayout.CENTER_HORIZONTAL);
                    params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    ((AndroidLauncher) AppContext.context).rootLayout.addView(bar, params);
                }
            }
        });
    }

    /** Removes the bar again (the platform's clearCache does it on the UI thread). */
    public static void dismiss() {
        MainGame.instance.platform.hideProgressBar();
    }
}
