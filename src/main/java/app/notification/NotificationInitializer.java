/*
 * Logs an initialization message and does nothing with either string argument.
 */
package app.notification;

import app.editor.Logger;

public class NotificationInitializer {

    public static void init(String id,String id2) {
        Logger.info("NotificationCenter Init");
    }
}
