// Stand-in for androidx.core.app.ActivityCompat (androidx.core ships only as an AAR from Google's
// repository, which the build cannot use): the one called member, done with the framework call it wraps.
package androidx.core.app;

import android.app.Activity;

public class ActivityCompat {
    /** Asks for the permissions; the answer comes to the activity's onRequestPermissionsResult. */
    public static void requestPermissions(Activity activity, String[] permissions, int requestCode) {
        activity.requestPermissions(permissions, requestCode);
    }
}
