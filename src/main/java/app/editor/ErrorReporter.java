/*
 * Routes messages by level: 0 stops any screen recording and then throws an Error, 1 shows a
 * platform alert, 2 and unlisted levels print through Logger, and 3 shows an on-screen message for
 * 100000 ms.
 */
package app.editor;

import app.data.PlatformService;

public class ErrorReporter {

    static public void fatal(String msg) {
        if (ScreenRecorder.isRecording()) {
            ScreenRecorder.stopRecording();
        }
        throw new Error(msg);
    }

    static public void error(String msg) {
        report(msg, 1);
    }

    static public void report(String msg, int level) {
        switch (level) {
            case 1:
                PlatformService.showAlert("GAME ERROR", msg);
                break;
            case 2:
                Logger.print(msg);
                break;
            case 3:
                Log2.showMessage(msg, 100000);
                break;
            default:
                Logger.print(msg);
                break;
            case 0:
                fatal(msg);
                break;
        }
    }
}
