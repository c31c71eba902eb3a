package app;

import com.taltavik.offroadracing.R;

/**
 * Layout ids the service code inflates, taken from the generated R of the app.
 */
public class LayoutIds {
    /** The consent dialog: a WebView (ResourceIds.webView) that shows permission.html. */
    public static final int permissionDialog = R.layout.permission_dialog;
}
