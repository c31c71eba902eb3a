// View ids the service code looks up, taken from the generated R of the app.
package app;

import com.taltavik.offroadracing.R;

public class ResourceIds {
    /** The WebView of the consent dialog (LayoutIds.permissionDialog). */
    public static final int webView = R.id.webView;
}
