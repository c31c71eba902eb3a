package app.input.android;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.engine.utils.Utils2;

import com.taltavik.newgameproject.android.AndroidLauncher;
import com.taltavik.offroadracing.R;

public class ProgressBarInflater {
    /**
     * Creates the determinate secondary bar at progress 0. It is inflated without a parent, so it
     * shows only once added to a layout, and clearCache detaches it.
     */
    public static void inflateProgressBar(Context context) {
        AndroidLauncher.secondaryProgressBar = (ProgressBar) ((Activity) context).getLayoutInflater().inflate(R.layout.progress_bar_res, null);
        AndroidLauncher.secondaryProgressBar.setIndeterminate(false);
        float width = Utils2.getScreenWidth() * 740 / 1280.0F;
        float height = Utils2.getScreenHeight() * 57 / 720.0F;
        new RelativeLayout.LayoutParams((int) width, (int) height);
        AndroidLauncher.secondaryProgressBar.setProgress(0);
    }
}
