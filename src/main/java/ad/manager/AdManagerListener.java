/*
 * Callbacks from AdManager: onAdCached or onAdFailed end downloads, and onAdDismissed, onReset and
 * onAdHidden report cleared show state.
 */
package ad.manager;

import app.util.ParamMap;

public abstract interface AdManagerListener {
    public abstract void onAdCached(String s);

    public abstract void onAdFailed(String s);

    public abstract void onAdHidden();

    public abstract void onAdDismissed();

    public abstract void onError();

    public abstract void onReset();

    public abstract void onDataReceived(ParamMap paramMap);
}
