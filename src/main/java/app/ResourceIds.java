package app;

import com.taltavik.offroadracing.R;

/**
 * View ids the service code looks up, taken from the generated R of the app.
 */
public class ResourceIds {
    /** The WebView of the consent dialog (LayoutIds.permissionDialog). */
    public static final int webView = R.id.webView;
}
