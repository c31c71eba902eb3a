// Stand-in for androidx.core.content.ContextCompat (androidx.core ships only as an AAR from Google's
// repository, which the build cannot use): the one called member, done with the framework call it wraps.
package androidx.core.content;

import android.content.Context;
import android.os.Process;

public class ContextCompat {
    /** PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for this process. */
    public static int checkSelfPermission(Context context, String permission) {
        if (permission == null) {
            throw new IllegalArgumentException("permission is null");
        }
        return context.checkPermission(permission, Process.myPid(), Process.myUid());
    }
}
