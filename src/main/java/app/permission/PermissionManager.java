/*
 * Checks and requests the app's runtime permissions, and shows the consent page in a modal dialog.
 * The required set is fixed, and requests go to AppContext.context, which must be an Activity. The
 * consent dialog is built on the UI thread: a WebView with JavaScript enabled is given a
 * ConsentBridge, and the page is loaded from htmlContent or from a bundled asset. The dialog is
 * kept in a static field so the bridge can dismiss it once the user answers.
 */
package app.permission;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.AppContext;
import app.LayoutIds;
import app.ResourceIds;
import app.editor.Logger;
import app.util.Utils2;

import java.util.ArrayList;

public class PermissionManager {
    /**
     * When null, the dialog loads the bundled permission.html asset; otherwise this HTML string is
     * shown instead.
     */
    public static String htmlContent;
    /**
     * Holds the most recent consent dialog; ConsentBridge dismisses it through this field, and
     * each call to showPermissionDialog replaces it.
     */
    public static Dialog permissionDialog;

    // Returns the required permissions that are not granted yet

    public static ArrayList<String> getMissingPermissions() {
        // The list is empty when all three permissions are granted, and it keeps the order in
        // which they are added below.
        ArrayList<String> requiredPermissions = new ArrayList<>();
        ArrayList<String> missingPermissions = new ArrayList<>();

        requiredPermissions.add(Manifest.permission.ACCESS_COARSE_LOCATION);
        requiredPermissions.add(Manifest.permission.RECORD_AUDIO);
        requiredPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);

        for (int i = 0; i < requiredPermissions.size(); i++) {
            String s = requiredPermissions.get(i);
            if (!hasPermission(s))
                missingPermissions.add(s);
        }

        return missingPermissions;
    }

    /**
     * Any result other than PERMISSION_GRANTED counts as missing.
     */
    public static boolean hasPermission(String p) {
        Context context = (Context) AppContext.context;
        if (ContextCompat.checkSelfPermission(context, p) != PackageManager.PERMISSION_GRANTED)
            return false;
        return true;
    }

    public static void requestPermissions() {
        Logger.info("Will request Permissions");
        // The null reason is passed on, but requestMissingPermissions never reads it.
        requestMissingPermissions(null);
    }


    public static void requestMissingPermissions(String reason) {
        try {
            ArrayList<String> missingPermissions = getMissingPermissions();
            // No request is made when nothing is missing, so repeated calls after all permissions
            // are granted do nothing.
            if (missingPermissions.size() > 0) {
                int sz = missingPermissions.size();
                String p[] = new String[sz];
                for (int i = 0; i < sz; i++)
                    p[i] = missingPermissions.get(i);

                // The cast assumes AppContext.context is an Activity; if it is not, the exception
                // is caught and only printed.
                ActivityCompat.requestPermissions((Activity) AppContext.context, p, 5); //Ask for permission

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    // Consent dialog: shows the html content in a WebView
    public static void showPermissionDialog(String reason, boolean unknownCountry) {

        // Everything below creates views, so it is posted to the UI thread; the caller returns
        // before the dialog exists.
        Utils2.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try {
                    LayoutInflater factory = LayoutInflater.from((Context) AppContext.context);

                    View dialogView = factory.inflate(LayoutIds.permissionDialog, null);
                    WebView webView = (WebView) dialogView.findViewById(ResourceIds.webView);
                    WebSettings webSettings = webView.getSettings();
                    // JavaScript must be on for the page's script to call the bridge added under
                    // the name "Android".
                    webSettings.setJavaScriptEnabled(true);

                    ConsentBridge consentBridge = new ConsentBridge(webView, unknownCountry);
                    webView.addJavascriptInterface(consentBridge, "Android");

                    // The asset base URL lets relative links in htmlContent resolve against the
                    // bundled assets, as the asset-file branch does.
                    if (htmlContent == null)
                        webView.loadUrl("file:///android_asset/permission.html");
                    else
                        webView.loadDataWithBaseURL("file:///android_asset/", htmlContent, "text/html", "UTF-8", null);

                    permissionDialog = new Dialog((Context) AppContext.context);
                    permissionDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    permissionDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    // The dialog cannot be cancelled, so it closes only when ConsentBridge
                    // dismisses it.
                    permissionDialog.setCancelable(false);

                    permissionDialog.setContentView(dialogView);

                    permissionDialog.show();

                    // The client is attached after loading starts; load errors are only logged and
                    // leave the dialog open.
                    webView.setWebViewClient(new WebViewClient() {
                        @Override
                        public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                            Logger.info("WebView error occured");
                        }
                    });

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
        });
    }


}
