// Stand-in for the maker's dialog helper com.game.engine.ui.dialog.spinner.SpinnerDialog (no registry serves it):
// the progress dialog in its spinner style.
package com.game.engine.ui.dialog.spinner;

import com.game.engine.ui.dialog.ProgressDialog;

public class SpinnerDialog extends ProgressDialog {
    /** style as android.app.ProgressDialog: 0 (STYLE_SPINNER) is the turning wheel. */
    public SpinnerDialog(int style) {
        super(style);
    }
}
