/*
 * Holds one mutable on/off switch, false until a caller sets enabled.
 */
package app.data;

public class FeatureFlag {

    public boolean enabled;

}
