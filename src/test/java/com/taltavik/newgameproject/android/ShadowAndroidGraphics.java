/*
 * Robolectric shadow that makes libGDX's Android graphics report GL ES 2.0 support, so the
 * launcher can start in tests without native EGL.
 */
package com.taltavik.newgameproject.android;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Test-only: Robolectric can't load the EGL natives that libGDX's GL 2.0 check asks for. */
@Implements(className = "com.badlogic.gdx.backends.android.AndroidGraphics", isInAndroidSdk = false)
public class ShadowAndroidGraphics {
    @Implementation
    protected boolean checkGL20() {
        return true;
    }
}
