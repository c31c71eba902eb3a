/*
 * Provides static effect start and end hooks with empty bodies.
 */
package app.effects;

public class EffectHooks {

    public static void onEffectStart(){}

    public static void onEffectEnd(){}
}
