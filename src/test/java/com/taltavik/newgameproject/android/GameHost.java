// Test helper: starts AndroidLauncher under Robolectric and drives the libGDX frames itself, since no GL surface ever appears there.
package com.taltavik.newgameproject.android;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.android.AndroidGraphics;
import com.badlogic.gdx.graphics.GL20;

import java.lang.reflect.Method;

import javax.microedition.khronos.opengles.GL10;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import app.util.KeyValueStore;
import testsupport.FakeGL;

class GameHost {
    /**
     * One FakeGL object serves as both GL10 and GL20 and is cast to whichever each call needs.
     */
    static final Object gl = FakeGL.GL;
    /**
     * The graphics that were set up last; a new activity's AndroidGraphics is a different object,
     * so each launcher is set up once and later calls only draw frames.
     */
    static AndroidGraphics started;

    /** Starts the activity as on a device where the consent page was answered before. */
    static AndroidLauncher startWithConsent() {
        // Robolectric's media player plays only what it is told about: every music file is a silent second here
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // commit writes synchronously, so the consent is already stored when the activity is built
        // and reads it.
        RuntimeEnvironment.getApplication().getSharedPreferences(KeyValueStore.NAME, Context.MODE_PRIVATE).edit().putString("userConsent", "true").commit();
        return Robolectric.buildActivity(AndroidLauncher.class).setup().get();
    }

    /** What the GL surface does once it exists: sets GL up, reports its size (create, resize), then draws frames (render). */
    static void runGame(AndroidLauncher launcher, int frames) throws Exception {
        AndroidGraphics graphics = (AndroidGraphics) launcher.getGraphics();
        if (graphics != started) {
            started = graphics;
            // setupGL is private, so it is called through reflection.
            Method setupGL = AndroidGraphics.class.getDeclaredMethod("setupGL", GL10.class);
            setupGL.setAccessible(true);
            setupGL.invoke(graphics, (GL10) gl);
            graphics.setGL20((GL20) gl);
            // Gdx's static GL fields are set as well, so code that reads Gdx.gl gets the same
            // fake.
            Gdx.gl = Gdx.gl20 = (GL20) gl;
            // 1280x720 is the size the game is told its surface has.
            graphics.onSurfaceChanged((GL10) gl, 1280, 720);
        }
        for (int i = 0; i < frames; i++)
            graphics.onDrawFrame((GL10) gl);
        // Runs the UI-thread work that the frames posted before returning.
        idle();
    }

    /** Runs what was posted to the UI thread. */
    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
