/*
 * Java bridge behind the consent page's WebView that records the user's consent choice.
 * PermissionManager builds one for each consent dialog and registers it under the script name
 * "Android", so the page calls getConsentFromWebView. With no saved choice, the answer is stored
 * and the app is launched. With a saved choice, the dialog is closed and a changed answer may lead
 * to showRestartDialog. That dialog's button calls back into onDialogButton, which recreates the
 * activity.
 */
package app.permission;

import android.app.Activity;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import app.AppContext;
import app.dialog.ConsentCallback;
import app.dialog.GameDialog;
import app.dialog.message.MessageDialog;
import app.util.Utils2;

public class ConsentBridge implements ConsentCallback {
    public GameDialog alertDialog;
    public boolean unknownCountry = false;
    /**
     * Guards getConsentFromWebView so only the first call from the page has any effect, even if
     * the page reports its answer more than once.
     */
    public boolean consentHandled;

    public ConsentBridge(WebView _webView, boolean unknownCountry) {
        this.unknownCountry = unknownCountry;

        consentHandled = false;
    }

    // Restarts the activity a second after the restart button was pressed
    @Override
    public void onDialogButton(int id, int index, Runnable[] mRunnable) {
        // The one-second wait runs on a worker thread so the UI thread is not blocked. The
        // recreate is posted back to the UI thread because activities must be recreated there. The
        // button id, index and runnables are not read.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An interrupt only cuts the wait short; the restart still goes ahead.
                try {  Thread.sleep(1000);  } catch (InterruptedException e) {}
                Utils2.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        ((Activity)AppContext.context).recreate();
                    }
                });
            }
        }).start();
    }

    @JavascriptInterface
    public void openInBrowser(String url) { Utils2.openInBrowser(url); }

    @JavascriptInterface
    public void openInWebView(String url, boolean forPurchase) { return; }

    public void showRestartDialog() {
        // The consent is saved as the text "true" or "false" before the dialog appears, so the
        // value is stored even if the restart never happens.
        if (AppContext.userConsent == true)
            Utils2.setPref("userConsent", "true");
        else
            Utils2.setPref("userConsent", "false");
        alertDialog = new MessageDialog(1, "Game Restart", "Game needs to restart to apply settings.", new String[] { "Restart"}, null, this);
        alertDialog.show();

    }

    @JavascriptInterface
    public void getConsentFromWebView(boolean _userConsent) {
        if (consentHandled) return;
        consentHandled = true;

        AppContext.userConsent = _userConsent;

        //When dialog is shown first time(No earlier consent), Start the game
        if (Utils2.getPref("userConsent", "NA").equalsIgnoreCase("NA")) {
            //set preferences
            if (AppContext.userConsent == true)
                Utils2.setPref("userConsent", "true");
            else
                Utils2.setPref("userConsent", "false");

            // permissionDialog is the static dialog that PermissionManager.showPermissionDialog
            // creates, so it must have been shown before the page can answer.
            PermissionManager.permissionDialog.dismiss(); //Remove this dialog

            // The launch is posted to the UI thread because JavaScript interface calls arrive on a
            // WebView background thread.
            Utils2.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AppContext.launchApp(AppContext.context, AppContext.appUrl);
                }
            });
        } else {
            // When unknownCountry is false, this branch neither compares nor saves the new answer,
            // and it only closes the dialog.
            if (unknownCountry)
                Utils2.setPref("unknownCountry", "true");


            PermissionManager.permissionDialog.dismiss(); //Remove this dialog

            //Consent has been changed, restart is required
            if (Boolean.parseBoolean(Utils2.getPref("userConsent", "NA")) != _userConsent && unknownCountry) {
                // Here the saved text differs from the new answer, for example "false" against
                // true, and showRestartDialog then overwrites it.
                showRestartDialog();
            }

        }
    }
}
