/*
 * Holds an initDefaults hook whose body is empty.
 */
package app.game;

public class Defaults {
    public static void initDefaults() {
    }
}
