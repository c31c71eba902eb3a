/*
 * Process-wide static settings; AnalyticsClient's load methods overwrite adInterval, levelLock,
 * showIAP and removeAdsVariant from remote config.
 */
package app.data;

public class GameConfig {
	
	public static boolean removeAdsVariant;
	public static boolean defaultFlag =true;
	public static int adInterval=0;
	public static int adIntervalDefault = 60;
	public static int levelLock = 5;
	public static boolean showIAP=false;
	public static boolean showIAPDefault=true;
	public static boolean unlockAll = false;
}
