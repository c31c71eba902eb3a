/*
 * Bridges the game to remote config and analytics. init builds the single instance once, registers
 * it as the config listener and seeds the inherited defaults map. The load methods then read
 * remote strings and parse them into GameConfig's static fields. The log methods each build a
 * ParamMap and pass it through sendEvent to AnalyticsManager.
 */
package app.data;

import app.editor.Logger;
import app.effects.LevelManager;
import analytics.AnalyticsManager;
import app.util.ParamMap;
import app.services.remote.push.firebase.FirebaseSetup;

public class AnalyticsClient extends FirebaseSetup implements FirebaseSetup.Listener{

	public static void log( String msg ){
		Logger.print("<<AnalyticsClient>> "+ msg );
	}
	
	public static AnalyticsClient instance = null;
	
	public static void initSession( ){
		initialize();
	}
	
	/**
	 * Falls back to defaultValue when the lookup yields null, so a non-null default always gives a
	 * non-null result.
	 */
	public static String getConfigValue(String key,String defaultValue)
	{
		String res = getString(key, defaultValue);
		if (res != null) {
			return res;
		}
		
		return defaultValue;
	}
	
	public static void init(){
		try {
			if( instance == null ){
				instance = new AnalyticsClient();
			}			
			setListener(instance);
			initAdConfig(); // set default values
		} catch ( Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * Does nothing when the inherited defaults map is null; the levelLock default of 5 matches the
	 * fallback in loadLevelLock.
	 */
	public static void initAdConfig(){
		// Set default values of ad config..

		if(defaults!= null)
		{
			defaults.put("adInterval", GameConfig.adIntervalDefault );
			defaults.put("removeAdsVariant",GameConfig.defaultFlag  );
			defaults.put("levelLock", 5 );
			defaults.put("showIAP", GameConfig.showIAPDefault );
		}
	}
	
	public static void sendEvent(String eventName, ParamMap paramMap)
	{
		try {
			// The name is trimmed first; any exception, including one from a null name, is caught
			// and only logged.
			AnalyticsManager.logEvent(eventName.trim(), paramMap, false);
		} catch (Exception e) {
			log("Error While Creating Analytics Event");
		}
	}
	
	
	public static void logHomePressed(int id)
	{
		String place = "Game" ;
		
		// Only ids 500, 508 and 516 map to a view name; any other id is reported with place
		// "Game".
		if(id == 500) place = "VIEW_GAMEPLAYVIEW" ;
		else if(id == 508) place = "VIEW_MENUVIEW" ;
		else if(id == 516) place = "VIEW_SPLASH" ;
		
		ParamMap extraparams = new ParamMap();
		extraparams.put("place", place);
		
		sendEvent("HomePressed", extraparams);
	}
	
	public static void logLevelClear(int level, int maxLevel)
	{
		ParamMap extraparams = new ParamMap();
		extraparams.put("level",level);
		extraparams.put("unlockedLevel",maxLevel);
		extraparams.put("rank",LevelManager.getLevelRank(level));
		
		sendEvent("Level_Clear", extraparams);
	}
	
	public static void logLevelStart(int level, int maxLevel)
	{
		ParamMap extraparams = new ParamMap();
		extraparams.put("level",level);
		extraparams.put("unlockedLevel",maxLevel);
		
		sendEvent("Level_Start", extraparams);
	}
	
	public static void logRateApp(int rating)
	{
		ParamMap extraparams = new ParamMap();
		extraparams.put("rating",rating);
		
		sendEvent("RateApp", extraparams);
	}
	
	public static void loadAdInterval()
	{
		// Integer.parseInt throws NumberFormatException if the remote value is not a plain
		// integer, and nothing here catches it.
		GameConfig.adInterval = Integer.parseInt(getConfigValue("adInterval",Integer.toString(GameConfig.adIntervalDefault)));
	}

	public static void loadLevelLock()
	{
		GameConfig.levelLock = Integer.parseInt(getConfigValue("levelLock",Integer.toString(5)));
	}

	
	@Override
	public void onComplete(){
	}
	
	public static void loadShowIAP()
	{
		// Boolean.parseBoolean yields true only for "true" in any letter case; any other remote
		// text gives false.
		GameConfig.showIAP = Boolean.parseBoolean(getConfigValue("showIAP",Boolean.toString(GameConfig.defaultFlag)));
	}

	
	public static void loadRemoveAds()
	{
		GameConfig.removeAdsVariant = Boolean.parseBoolean(getConfigValue("removeAdsVariant",Boolean.toString(GameConfig.defaultFlag)));
	}
}
