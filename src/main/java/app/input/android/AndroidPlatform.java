/*
 * Implements the game's Platform interface on Android. The launching Activity is held in the
 * static appContext, and every method casts or queries it. Unless
 * EditorConfig.loadSoundLengthsFromFiles is set, the constructor preloads sound lengths from a CSV
 * asset; getSoundDuration then reads either that map or the audio asset itself. Spinner and
 * progress-bar methods post work to the UI thread and add or remove the launcher's shared static
 * bars on its rootLayout. requestRender invalidates the View that saveObject stored earlier, and
 * the input and network queries read system state fresh on each call.
 */
package app.input.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.InputDevice;
import android.view.View;

import app.data.Platform;
import app.data.SafeMap;
import app.editor.EditorConfig;
import app.editor.Logger;
import app.util.Utils2;
import app.game.GameManager;

import com.badlogic.gdx.utils.Array;
import com.buongiorno.wrapper.StartActivity;
import com.buongiorno.wrapper.util.Utils;
import com.taltavik.newgameproject.android.AndroidLauncher;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public class AndroidPlatform implements Platform {
    /**
     * Set by the constructor and read by every method. It must be an Activity, and it must be an
     * AndroidLauncher for the progress bar, spinner and runnable-queue methods, since they cast it
     * to that class.
     */
    public static Context appContext;

    // Sound lengths by asset path, read from the "path;length" lines of audioDurationMapping.csv
    public SafeMap<String, Integer> soundDurations = new SafeMap<>();
    public View view;

    /**
     * The context must be an Activity for the window-manager cast below. The CSV is only read when
     * sound lengths are not taken from the files themselves.
     */
    public AndroidPlatform(Context context) {
        appContext = context;
        DisplayMetrics displayMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        if (!EditorConfig.loadSoundLengthsFromFiles) {
            try {
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(appContext.getAssets().open("audioDurationMapping.csv")));
                while (true) {
                    String line = bufferedReader.readLine();
                    if (line == null) {
                        break;
                    } else if (!line.trim().equals("")) {
                        // Example: the line "sfx/horn.ogg;1840" puts key "sfx/horn.ogg" with 1840.
                        // A line with no ";" or a non-numeric length throws, which ends the loop;
                        // entries read before it are kept and the stack trace is printed.
                        String[] parts = line.split(";");
                        this.soundDurations.put(parts[0], Integer.valueOf(Integer.parseInt(parts[1])));
                    }
                }
                bufferedReader.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void hideProgressBar() {
        ((Activity) appContext).runOnUiThread(new Runnable() {
            public void run() {
                // isShown guards the removal, so the bar is only hidden and detached while it is
                // currently visible.
                if (AndroidLauncher.secondaryProgressBar.isShown()) {
                    AndroidLauncher.secondaryProgressBar.setVisibility(View.INVISIBLE);
                    ((AndroidLauncher) AndroidPlatform.appContext).rootLayout.removeView(AndroidLauncher.secondaryProgressBar);
                }
            }
        });
    }

    @Override
    public void dispose() {
    }

    @Override
    public void openStorePage() {
        // Builds a VIEW intent whose URI carries the application's package name after "p=", and
        // hands it to StartActivity.startActivity together with appContext.
        StartActivity.startActivity(appContext, new Intent(Intent.ACTION_VIEW, Uri.parse("amzn://apps/android?p=" + appContext.getApplicationContext().getPackageName())));
    }

    /**
     * Both branches return -1 when any step throws, so a caller cannot tell an unknown name from
     * an unreadable asset.
     */
    @Override
    public int getSoundDuration(String str) {
        String path;
        try {
            // Without file reading, lengths come from the preloaded CSV mapping
            if (!EditorConfig.loadSoundLengthsFromFiles) {
                // Normalises the name to the CSV key form. For example, "\sfx\horn\" becomes
                // "/sfx/horn/", then "sfx/horn/", then "sfx/horn". No extension is added in this
                // branch, so the CSV key must match the given name exactly.
                String key = str.replace('\\', '/');
                if (key.startsWith("/")) {
                    key = key.substring(1);
                }
                if (key.endsWith("/")) {
                    key = key.substring(0, key.length() - 1);
                }
                return this.soundDurations.get(key).intValue();
            }
            // File branch example: "/sfx/horn" becomes "sfx/horn", then "sfx/horn.ogg" because it
            // holds no dot. A name with a dot anywhere, even in a folder name, keeps what it has.
            if (str.startsWith("/")) {
                path = str.substring(1);
            } else {
                path = str;
            }
            if (!path.contains(".")) {
                path = path + ".ogg";
            }
            String assetPath = path.replace("\\", "/");
            Logger.log("Loading sound length: " + assetPath);
            // openFd gives a descriptor into the packaged asset, so the retriever is told the
            // start offset and length to read only that slice. openFd throws for assets stored
            // compressed, which lands in the -1 path.
            AssetFileDescriptor descriptor = appContext.getAssets().openFd(assetPath);
            long startOffset = descriptor.getStartOffset();
            long length = descriptor.getLength();
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            retriever.setDataSource(descriptor.getFileDescriptor(), startOffset, length);
            // A null or non-numeric metadata entry makes parseInt throw, which also returns -1.
            return Integer.parseInt(retriever.extractMetadata(9));
        } catch (Exception e) {
            return -1;
        }
    }

    @Override
    public String getDeviceIdValue() {
        // Returns the device's model name, so every device of the same model reports the same
        // value.
        return Build.MODEL;
    }

    @Override
    public String getVersionCode() {
        try {
            // Flag 0 requests no extra package details. The result passes through
            // Utils.filterPackageInfo before its versionCode is turned into a string, and any
            // exception gives "-1".
            PackageInfo packageInfo = appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0);
            Utils.filterPackageInfo(packageInfo);
            return packageInfo.versionCode + "";
        } catch (Exception e) {
            return "-1";
        }
    }

    @Override
    public Array<Runnable> getRunnableQueue() {
        return ((AndroidLauncher) appContext).getRunnables();
    }

    @Override
    public String getPlatformName() {
        // Returns the application's label text, resolved from its labelRes resource id.
        return appContext.getString(appContext.getApplicationInfo().labelRes);
    }

    /**
     * Rewrites GameManager.paused on every call. It is first cleared, then set when any input
     * device reports all DPAD source bits together with a non-alphabetic keyboard, and that flag
     * is returned. One such device among several is enough to make the result true.
     */
    @Override
    public boolean isReady() {
        int[] deviceIds = InputDevice.getDeviceIds();
        GameManager.paused = false;
        for (int deviceId : deviceIds) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device != null && (device.getSources() & InputDevice.SOURCE_DPAD) == InputDevice.SOURCE_DPAD && device.getKeyboardType() == InputDevice.KEYBOARD_TYPE_NON_ALPHABETIC) {
                GameManager.paused = true;
            }
        }
        return GameManager.paused;
    }

    @Override
    public boolean isJoystickConnected() {
        // Returns on the first device whose sources include all JOYSTICK bits. Ids whose device
        // lookup returns null are skipped.
        int[] deviceIds = InputDevice.getDeviceIds();
        for (int deviceId : deviceIds) {
            InputDevice device = InputDevice.getDevice(deviceId);
            if (device != null && (device.getSources() & InputDevice.SOURCE_JOYSTICK) == InputDevice.SOURCE_JOYSTICK) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isNetworkAvailable() {
        // False covers both cases: no active network, or an active network that is not connected.
        NetworkInfo activeNetworkInfo = ((ConnectivityManager) appContext.getSystemService("connectivity")).getActiveNetworkInfo();
        if (activeNetworkInfo == null || !activeNetworkInfo.isConnected()) {
            return false;
        }
        return true;
    }

    @Override
    public Object runCommand(String str) {
        Logger.log("runExternalProcess currently not supported on Android");
        return null;
    }

    @Override
    public void saveObject(Object obj) {
        // Stores the View that requestRender later invalidates; obj must be a View or the cast
        // throws.
        this.view = (View) obj;
    }

    @Override
    public void sendToProcess(Object obj, String str) {
        Logger.log("sendInputToProcess currently not supported on Android");
    }

    @Override
    public void showLoadingSpinner(final int x, final int y) {
        ((Activity) appContext).runOnUiThread(new Runnable() {
            public void run() {
                // Only acts while the bar is not shown, so repeated calls while it is visible keep
                // its first position.
                if (!AndroidLauncher.primaryProgressBar.isShown()) {
                    // Maps game coordinates to screen pixels and centres the spinner there. With x
                    // 640, GameManager.screenWidth 1280 and a 1920-pixel screen, 640*1920/1280 =
                    // 960, minus half the bar's width. Multiplying before dividing keeps integer
                    // precision.
                    LoadingSpinner.layoutParams.leftMargin = ((x * Utils2.getScreenWidth()) / GameManager.screenWidth) - (AndroidLauncher.primaryProgressBar.getWidth() / 2);
                    LoadingSpinner.layoutParams.topMargin = ((y * Utils2.getScreenHeight()) / GameManager.screenHeight) - (AndroidLauncher.primaryProgressBar.getHeight() / 2);
                    AndroidLauncher.primaryProgressBar.setVisibility(View.VISIBLE);
                    ((AndroidLauncher) AndroidPlatform.appContext).rootLayout.addView(AndroidLauncher.primaryProgressBar, LoadingSpinner.layoutParams);
                }
            }
        });
    }

    @Override
    public boolean isRemoteControl(String str, int i) {
        try {
            // "Virtual-Remote" also matches, since the compare ignores case. Otherwise a mask with
            // only DPAD bits counts as a remote, while one holding all GAMEPAD bits is a game
            // controller. A null str throws and is caught, returning false.
            if (str.equalsIgnoreCase("virtual-remote")) {
                System.out.println("Controller >>>>>>>>>>> Detected Virtual Remote");
                return true;
            }
            // Neither gamepad nor joystick source bits: treated as a TV remote
            if ((i & InputDevice.SOURCE_GAMEPAD) != InputDevice.SOURCE_GAMEPAD && (i & InputDevice.SOURCE_JOYSTICK) != InputDevice.SOURCE_JOYSTICK) {
                System.out.println("Controller >>>>>>>>>>> Detected Tv Remote");
                return true;
            }
            System.out.println("Controller >>>>>>>>>>> Detected Game Controller");
            return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    public void hideLoadingSpinner() {
        ((Activity) appContext).runOnUiThread(new Runnable() {
            public void run() {
                // Unlike hideProgressBar, this hides and removes the bar without first checking
                // isShown.
                AndroidLauncher.primaryProgressBar.setVisibility(View.INVISIBLE);
                ((AndroidLauncher) AndroidPlatform.appContext).rootLayout.removeView(AndroidLauncher.primaryProgressBar);
            }
        });
    }

    /**
     * Static accessor that the anonymous Runnable in requestRender uses to read view.
     */
    public static View getView(AndroidPlatform androidPlatform) {
        return androidPlatform.view;
    }

    @Override
    public void requestRender() {
        // view must have been set by saveObject before this runs, because invalidate is called on
        // it inside the posted Runnable.
        Utils2.runOnUiThread(new Runnable() {
            public void run() {
                getView(AndroidPlatform.this).invalidate();
            }
        });
    }
}
