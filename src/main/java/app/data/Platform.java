package app.data;

/**
 * Host-specific services reached through MainGame.instance.platform. PlatformService forwards
 * hideLoadingSpinner, hideProgressBar, showLoadingSpinner and getDeviceIdValue here, and Sound uses
 * getSoundDuration as a duration in ms.
 */
public interface Platform {
	public abstract String getPlatformName();
	public abstract String getDeviceIdValue();
	public abstract boolean isRemoteControl(String name, int sources);
	public abstract boolean isJoystickConnected();
	public abstract void openStorePage();
	public abstract boolean isReady();
	public abstract void requestRender();
	public abstract void hideLoadingSpinner();
	public abstract String getVersionCode();
	public abstract void dispose();
	public abstract Object runCommand(String data);
	public abstract void saveObject(Object data);
	public abstract boolean isNetworkAvailable();
	public abstract void sendToProcess(Object value, String aKey);
	public void showLoadingSpinner(int x, int y);
	public abstract int getSoundDuration(String aSound);
	public abstract com.badlogic.gdx.utils.Array<Runnable> getRunnableQueue();
	public abstract void hideProgressBar();
	
}
