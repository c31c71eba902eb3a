package app.input.android;

import android.app.Activity;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import app.util.Utils2;

import com.taltavik.newgameproject.android.AndroidLauncher;
import com.taltavik.offroadracing.R;

public class ProgressBarInflater {
    // Size of the secondary bar (740x57 on a 1280x720 screen), used where the bar is added to the layout
    public static RelativeLayout.LayoutParams layoutParams;

    /**
     * Creates the determinate secondary bar at progress 0. It is inflated without a parent, so it
     * shows only once added to a layout, and clearCache detaches it.
     */
    public static void inflateProgressBar(Context context) {
        AndroidLauncher.secondaryProgressBar = (ProgressBar) ((Activity) context).getLayoutInflater().inflate(R.layout.progress_bar_res, null);
        AndroidLauncher.secondaryProgressBar.setIndeterminate(false);
        float width = Utils2.getScreenWidth() * 740 / 1280.0F;
        float height = Utils2.getScreenHeight() * 57 / 720.0F;
        layoutParams = new RelativeLayout.LayoutParams((int) width, (int) height);
        AndroidLauncher.secondaryProgressBar.setProgress(0);
    }
}
