package app.data;

/**
 * Host-specific services reached through MainGame.instance.platform. PlatformService forwards
 * stop, clearCache, setSize and getDeviceIdValue here, and Sound uses getCount as a duration in
 * ms.
 */
public interface Platform {
	public abstract String getPlatformName();
	public abstract String getDeviceIdValue();
	public abstract boolean setIntPreference(String aKey, int aValue);
	public abstract boolean isConnected();
	public abstract void flush();
	public abstract boolean isReady();
	public abstract void start();
	public abstract void stop();
	public abstract String getLocale();
	public abstract void dispose();
	public abstract Object runCommand(String data);
	public abstract void saveObject(Object data);
	public abstract boolean isNetworkAvailable();
	public abstract void sendToProcess(Object value, String aKey);
	public void setSize(int channel , int value);
	public abstract int getCount(String aSound);
	public abstract com.badlogic.gdx.utils.Array<Runnable> getRunnableQueue();
	public abstract void clearCache();
	
}
