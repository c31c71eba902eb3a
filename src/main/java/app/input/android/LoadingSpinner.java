/*
 * Builds the shared indeterminate spinner that AndroidPlatform shows and hides, storing it in
 * AndroidLauncher.primaryProgressBar.
 */
package app.input.android;

import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.taltavik.newgameproject.android.AndroidLauncher;

import ui.widget.progress.drawable.ProgressDrawable;

public class LoadingSpinner {

    public static RelativeLayout.LayoutParams layoutParams;

    /**
     * Must run before AndroidPlatform.showLoadingSpinner or hideLoadingSpinner, which use
     * primaryProgressBar and layoutParams. showLoadingSpinner rewrites the shared layoutParams
     * margins on every call.
     */
    public static void createSpinner(RelativeLayout relativeLayout, Context context) {
        AndroidLauncher.primaryProgressBar = new ProgressBar(context);
        AndroidLauncher.primaryProgressBar.getIndeterminateDrawable().setColorFilter(-16711681, PorterDuff.Mode.MULTIPLY);
        // -2 is Android's WRAP_CONTENT for both sides, so the bar keeps its own size and only the
        // margins set later move it.
        layoutParams = new RelativeLayout.LayoutParams(-2, -2);
        ProgressBar progressBar = AndroidLauncher.primaryProgressBar;
        // The ProgressDrawable built here, with speed 1 and stroke width 12, replaces the bar's
        // indeterminate drawable.
        ProgressDrawable.Builder builder = new ProgressDrawable.Builder(context);
        builder.setSpeed((float) 1);
        builder.setStrokeWidth((float) 12);
        progressBar.setIndeterminateDrawable(builder.build());
    }
}
