/*
 * Static service hub for the game. It forwards spinner, device and input calls to
 * MainGame.instance and its platform, opens dialogs, supplies random numbers and string hashes,
 * and performs blocking HTTP requests. Requests share the static responseReceived and
 * serverResponse fields: sendRequest claims the connecting flag so concurrent calls run one after
 * another, then busy-waits until a Gdx.net listener fills those fields in. reportError queues
 * deduplicated errors, and a thread started when the class loads posts them through sendRequest
 * every ten seconds. Most methods need MainGame.instance to be set first.
 */
package app.data;

import app.editor.Logger;
import app.ui.dialog.DialogBox;
import app.gameplay.scene.GameSettings;
import com.badlogic.gdx.Application;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.Net;
import com.badlogic.gdx.utils.BufferUtils;

import java.nio.IntBuffer;
import java.util.Calendar;

public class PlatformService{

	/**
	 * Set true by every listener outcome; the request methods poll it to know when to stop
	 * waiting.
	 */
	public static boolean responseReceived			= false;
	/**
	 * Body of the last 200 response, or null after a failed, cancelled or non-200 request.
	 */
	public static String serverResponse				= null;
	/**
	 * Checked by sendRequest's gate alongside connecting; in this class only resetRequestState
	 * writes it.
	 */
	public static boolean requestPending			= false;
	public static boolean connecting				= false;
	/**
	 * Reverse lookup from hashString results to the strings that produced them.
	 */
	public static SafeMap<Integer, String> hashLookup = new SafeMap<Integer, String>();
	/**
	 * Errors waiting for the reporter thread, which clears the list after each send.
	 */
	public static ItemList<LoadError> pendingErrors= new ItemList<LoadError>();
	
	
	public static void hideLoadingDialog()
	{
        MainGame.instance.platform.hideLoadingSpinner();
	}

	public static void initializeInput()
	{
		MainGame.instance.hud = new Hud();
	}
	
	public static void refreshState() {
		MainGame.instance.shutdown();
	}
	
	public static void resetState() {
		MainGame.instance.startLoadingThread();
	}
	
	public static void stopLoading() {
		// Clears the loading thread's run flag, then hides both loading indicators.
		MainGame.instance.loadingThreadRunning = false;
        MainGame.instance.platform.hideLoadingSpinner();
        MainGame.instance.platform.hideProgressBar();
	}

	public static void reportError(String title, Exception e)
	{
		LoadError error = new LoadError(title, e);
		
		// An error equal, by LoadError.equals, to one already queued is dropped.
		try {
			for(int i = 0; i < pendingErrors.size(); i++) {
				if(error.equals(pendingErrors.get(i))) {
					return;
				}
			}
		}
		catch(Exception ex) {
		
			Logger.error("PlatformService->reportError",ex);
		}
		
		// Caps the queue: adding stops only once it holds more than 10, so at size 10 one more is
		// still added and it can reach 11.
		if(pendingErrors.size() > 10) {
			return;
		}
		
		pendingErrors.add(error);
	}
	
	
	public static boolean isSupported()
	{
		return true;
	}
	
	public static void showTypedDialog(int type, String header, String desc)
	{
		new DialogBox(type, header, desc, new String[]{"Ok"}, null).open();
	}

	public static void showAlert(String header, String desc)
	{
		// Dialog of type 2 with a single Ok button and no option ids.
		new DialogBox(2, header, desc, new String[]{"Ok"}, null).open();
	}

	 public static void showOptionsDialog(int type, String header, String desc, String[] optionTitles)
	 {
	 		showDialogFull(type, header, desc, optionTitles, null);
	 }


	public static void showDialogFull(int type, String header, String desc, String[] optionTitles, String[] optionIds)
	{
		new DialogBox(type, header, desc, optionTitles, optionIds).open();
	}


	public static void vibrate(int duration)
	{
		try {
			// Vibrates only when the vibration setting is on; failures are logged, not thrown.
			if(GameSettings.vibrationEnabled ) {
				Gdx.input.vibrate(duration);
			}
		}
		catch(Exception e) {
			Logger.log("exception in PlatformService.vibrate:" + e,(short) 2);
		}
		
	}
	
	public static void showLoadingSpinner(int x, int y)
	{
		MainGame.instance.platform.showLoadingSpinner(x, y);
	}
	
	public static void sleepThread(int time)
	{
		try {
			Thread.sleep(time);
		} catch (Exception e) {
			Logger.error("platformservice->sleepthread",e);
		}
	}
	
	public static String setServerResponse(String response) {
		serverResponse = response;
		return response;
	}
	
	public static boolean setResponseReceived(boolean received) {
		responseReceived = received;
		return received;
	}
	
	static {
			// Starts the error reporter when the class is first used; it loops forever, checking
			// the queue every ten seconds.
			try{
				new Thread() {
					@Override
					public void run() {

						while(true) {
							try {
								if(pendingErrors.size() > 0) {
									
									// One form-encoded body carries every queued error as numbered
									// fields (title0, exception0, and so on), followed by
									// reportCount.
									String post = "name=" + MainGame.instance.getPlatformTag() + "&platform="+"android"+"&version="+MainGame.instance.getPlatformInfo() + "&device="+PlatformService.getDeviceId() + "&";
									int count = 0;
									for(int i = 0; i < pendingErrors.size(); i++) {
										LoadError error = pendingErrors.get(i);
										
										// Entries without a cause are skipped and use up no
										// number, so the numbering stays contiguous.
										if(error == null || error.cause == null) {
											continue;
										}
										
										post += "title"+count+"="+error.message+"&exception"+count+"="+error.cause+
												"&stacktrace"+count+"="+java.util.Arrays.toString(error.cause.getStackTrace())+"&innerexception"+count+"="+
												error.cause.getLocalizedMessage()+"&data"+count+"=&";
										count++;
									}
									
									post += "reportCount="+count;
									
									sendRequest("http://www.gamestudio.example/misc/reporterror.php" , post);
									// The queue is cleared only after sendRequest returns, which
									// blocks until the post completes or fails.
									pendingErrors.clear();
								}
								
								}
							catch(Exception e) {
								Logger.error("ReportError Thread",e);
								// A failure while building or sending the batch is reported as a
								// single ErrorReporting entry, and the queue is left for the next
								// pass.
								sendRequest("http://www.gamestudio.example/misc/reporterror.php" , "name=" + MainGame.instance.getPlatformTag() + "&platform="+"android"+"&version="+MainGame.instance.getPlatformInfo() + "&device="+PlatformService.getDeviceId() + "&title=" + "ErrorReporting" + "&exception=" + e + "&stacktrace=" + java.util.Arrays.toString(e.getStackTrace()) + "&innerexception=" + e.getLocalizedMessage() + "&data=");
							}
							
							sleepThread(10000);
						}
					}
				}.start();
			}
			catch(Exception e) {
				Logger.error("ReportErrorStart", e);
			}
	}
	
	public static String getDeviceId() {
		return MainGame.instance.platform.getDeviceIdValue();
	}
	/**
	 * Returns null for any hash that hashString has not produced.
	 */
	public static String getNameForHash(int hash) {
		return hashLookup.get(hash);
	}
	public  static int getDayOfMonth() {
		return Calendar.getInstance().get(Calendar.DAY_OF_MONTH); 
	}
	public static long currentTimeMillis() {
		return System.currentTimeMillis(); 
	}
	/**
	 * Starts at 17 and folds in each character as hash*31 plus its code, since a one-char string's
	 * hashCode is that char's value. For "ab": 17*31+97=624, then 624*31+98=19442. A negative
	 * result is negated, and the string is recorded in hashLookup, where a later string with the
	 * same hash replaces the earlier one.
	 */
	public static int hashString(String str)
	 {
		 int hash = 17;
		 for(int i=0; i<str.length(); i++) {
			 hash = hash*31+str.substring(i, i+1).hashCode();
			  
		 }
		 
		 if(hash < 0) {
			 hash = -hash;
		 }
		 
		 hashLookup.put(hash, str);
		 
		 return hash; 
	 }
	/**
	 * Concatenates three random ints, each in [0, length): 42, 7 and 93 give "42793". length must
	 * be positive.
	 */
	public static String randomString(int length)
	{
		String outStr = "";
		int i = 0;
		while (i < 3)
		{
			outStr += randomInt(length);
			i++;
		}
	
		return outStr;
	}
	public static String makeUniqueId(String str)
		{
			// Hashes str with a random suffix, so equal inputs usually give different ids;
			// hashString also records the combined string.
			return ""+hashString(str+randomString(100));
		}
	
	
	public static boolean randomBoolean() {
		return MainGame.instance.random.nextBoolean();
	}
	
	public static float randomFloat(float f) {
		return (float)(MainGame.instance.random.nextDouble()*f);
	}
	
	public static float randomRange(float upper, float lower) {
		// The result runs from upper toward lower without reaching lower: (2, 5) gives values in
		// [2, 5).
		return (float) (upper + MainGame.instance.random.nextDouble()*(lower-upper));
	}
	
	public static int randomInt(int upper) {
		return MainGame.instance.random.nextInt(upper);
	}

	public static int randomIntRange(int lower, int upper) {
		// The result lies in [lower, upper); upper must exceed lower or nextInt throws
		// IllegalArgumentException.
		int i = MainGame.instance.random.nextInt(upper - lower);
		i += lower;
		return i;
	}
	
	public static int getMaxTextureSize() {
		// Needs a current GL context; only the first int written is read.
		IntBuffer buf = BufferUtils.newIntBuffer(16);
		// 3379 is GL_MAX_TEXTURE_SIZE
		Gdx.gl20.glGetIntegerv(3379, buf);
		int mSize = buf.get();
		return mSize;
	}
	
	 public static String httpGet(String url) {
	    	try {
	    	// Resets the shared fields first so a result left from an earlier request is not
	    	// returned.
	    	responseReceived			= false;
			serverResponse				= null;
			
			Net.HttpRequest req2 = new Net.HttpRequest("GET");
	        req2.setUrl(url);
	        
	        Gdx.net.sendHttpRequest(req2, new Net.HttpResponseListener(){
	            @Override
	            public void handleHttpResponse(Net.HttpResponse arg0) {
	            	int status = -1;
	                try {
						status = arg0.getStatus().getStatusCode();
						
						if(status == 200){
							setServerResponse(arg0.getResultAsString());
							setResponseReceived(true);
						}else{
							// A non-200 status still ends the wait but leaves serverResponse null.
							setResponseReceived(true);
						}
					} catch (Exception e) {
						Logger.error("PlatformService->GetStringFromServerIN:"+ status,e);
						reportError("PlatformService->GetStringFromServerIN:"+ status,e);
						setServerResponse(null);
						setResponseReceived(true);
					}
					
	            	
	            }
	            @Override
	            public void failed(Throwable arg0 ) {
	            		setResponseReceived(true);
	            }
	            @Override
	            public void cancelled() {
	            		setResponseReceived(true);
	            }
	        });
	 		
			// Block until the listener reports a response.
			while (!responseReceived) {
				sleepThread(200);
			}

		} catch (Exception ex) {
			Logger.error("PlatformService->GetStringFromServer",ex);
			reportError("PlatformService->GetStringFromServer",ex);
			responseReceived = true;
		}
		
		
		Logger.log("Server response: " + serverResponse,(short) 64);
		return serverResponse;
	    }
	
	public static String sendRequest(String url, final String postData) 
	{
		// Rewritten first, so every request, including the reporter's, follows the game.server
		// setting.
		url = serverUrl(url);
		while(true) {
			// The class lock makes checking and claiming connecting one step, so two callers
			// cannot both pass; callers still waiting retry every 200 ms.
			synchronized (PlatformService.class) {
				if(!connecting && !requestPending) {
					connecting = true;
					break;
				}
			}
			sleepThread(200);
		}
		
	
		Logger.log("Connecting server: " + url,(short) 64);

		// If there is no postData passed then do simple get
		if (postData == null) {
			Logger.log("Doing HTTP_GET............",(short) 64);
			// Goes through httpGet, which resets and waits on the same shared fields.
			String data = httpGet(url);
			
			connecting = false;
			
			Logger.log("Server response: " + data,(short) 64);
			return data;
		}
		
		try {
			responseReceived			= false;
			serverResponse				= null;
			
			Net.HttpRequest req2 = new Net.HttpRequest("POST");
	        req2.setUrl(url);
	        req2.setContent(postData);
	        Gdx.net.sendHttpRequest(req2, new Net.HttpResponseListener(){
	            @Override
	            public void handleHttpResponse(Net.HttpResponse arg0) {
	            	int status = -1;
	                try {
						status = arg0.getStatus().getStatusCode();
						
						//Only a 200 status stores the response, anything else is reported as an error.
						if(status == 200){
							setServerResponse(arg0.getResultAsString());
							setResponseReceived(true);
						}else{
							Logger.error("PlatformService->Invalid Status code:"+status,new Exception());
							reportError("PlatformService->Invalid Status code:"+status,new Exception());
							setServerResponse(null);
							setResponseReceived(true);
						}
						
					} catch (Exception e) {
						Logger.error("PlatformService->GetStringFromServerPostIN:"+ status,e);
						reportError("PlatformService->GetStringFromServerPostIN:"+ status,e);
						setServerResponse(null);
						setResponseReceived(true);
					}
	            	
	            }
	            @Override
	            public void failed(Throwable arg0 ) {
	            		setResponseReceived(true);
	            }
	            @Override
	            public void cancelled() {
	            		setResponseReceived(true);
	            }
	        });
	    		
			// Block until the listener reports a response.
			while (!responseReceived) {
				sleepThread(200);
			}

		} catch (Exception ex) {
			Logger.error("PlatformService->GetStringFromServerPost",ex);
			reportError("PlatformService->GetStringFromServerPost",ex);
			responseReceived = true;
		}

		// Releases the gate for the next waiting caller; the GET branch does the same before
		// returning.
		connecting = false;
		
		Logger.log("Server response: " + serverResponse,(short) 64);
		return serverResponse;
	}
	
	/** The setting that points the code's requests at one server: the system property game.server. */
	public static final String SERVER_SETTING = "game.server";

	/**
	 * url with its scheme and host replaced by the game.server setting (e.g. http://127.0.0.1:8765)
	 * when it is set: "https://bundles.example/RemoteAssets/getAssetBundle.php" then goes to
	 * "http://127.0.0.1:8765/RemoteAssets/getAssetBundle.php". Unset, url is returned as written.
	 */
	public static String serverUrl(String url) {
		String server = System.getProperty(SERVER_SETTING);
		if (server == null || server.trim().isEmpty() || url == null) {
			return url;
		}
		// Everything from the first '/' after "://" is kept as the path, and a url with no path
		// maps to the bare setting. Trailing slashes are stripped from the setting so the path's
		// own slash is not doubled.
		int host = url.indexOf("://");
		int path = url.indexOf('/', host < 0 ? 0 : host + 3);
		return server.trim().replaceAll("/+$", "") + (path < 0 ? "" : url.substring(path));
	}

	/**
	 * Clears all request flags, which frees sendRequest's gate if it was left claimed.
	 */
	public static void resetRequestState()
	{
		responseReceived			= false;
		serverResponse				= null;
		requestPending				= false;
		connecting				= false;
	}
	
	
	
	public static boolean isAndroid() {
		if (Gdx.app.getType() == Application.ApplicationType.Android) return true;

		return false;
	}

	public static boolean isIos() {
		if (Gdx.app.getType() == Application.ApplicationType.iOS) return true;

		return false;
	}

	public static boolean isDesktop() {
		if (Gdx.app.getType() == Application.ApplicationType.Desktop) return true;

		return false;
	}

	public static void logMemoryUsage() {
		Runtime rt = Runtime.getRuntime();
		
		Logger.log("***** Heap utilization statistics [MB] *****",(short) 1);
	
		// Values are whole megabytes, truncated by integer division.
		Logger.log("Total Memory: "+rt.totalMemory()/(1024*1024),(short) 1);
		Logger.log("Free Memory: "+rt.freeMemory()/(1024*1024),(short) 1);
		Logger.log("Used Memory: "+(rt.totalMemory()-rt.freeMemory())/(1024*1024),(short) 1);
		Logger.log("Max Memory: "+rt.maxMemory()/(1024*1024),(short) 1);
	}
}
