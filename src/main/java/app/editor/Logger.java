/*
 * Acts as the debug hub: a static registry of named RecorderBase modules plus level-masked logging
 * that routes through LogConsole. Input, update and render calls fan out to every active module in
 * moduleKeys order, and they return early unless both active and enabled are set. The exceptions
 * are onKeyDown's toggle key and the attribute module renderDebugInfo draws while disabled. A
 * message is printed when its level shares a bit with logMask, and it is prefixed by
 * getLevelPrefix. moduleKeys must hold the registry's keys before any fan-out call, because each
 * loop looks modules up by the key's string form.
 */
package app.editor;

import app.camera.node.CameraManager;
import app.camera.node.CameraNode;
import app.data.ItemList;
import app.data.SafeMap;
import app.data.Texture;
import app.game.GameManager;
import app.game.LevelManager;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import app.scene.MenuScene;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class Logger
{
	public static Logger instance;
	/**
	 * Registry keyed by display name. Some lookups use fixed names such as "Screen Recorder" and
	 * "Relation Viewer (P)", so those keys are expected to be registered.
	 */
	public static SafeMap<String, RecorderBase> modules = new SafeMap<>();
	public ItemList<String> messages = new ItemList<>();
	/**
	 * Sets the iteration order for every fan-out; each entry's string form is used as a key into
	 * modules.
	 */
	public static Object[] moduleKeys;
	public static int selectedIndex;
	
	public static int frameCount;
	
	public static boolean showTiles = false;
	public static boolean	recordHits = false;
	public static boolean active;
	public static boolean showLog;
	public static boolean showBounds;
	public static boolean showFps;
	public static boolean showGrid;
	public static boolean logging;
	// if true, the pressed-key messages are drawn at the top right
	public static boolean showAttributes = false;
	public static boolean showEntities;
	public static boolean enabled;
	public static boolean showCrosshair = false;
	public static boolean showDebugLines = false;
	public static boolean showCollisions = false;
	/**
	 * update appends one player position here per call while recordHits is on.
	 */
	public static ItemList<Vector3> pendingEvents = new ItemList<>();
	// developer switches read by the game and the editor; all off in a normal run
	public static boolean debugMode;
	public static boolean debug;
	public static boolean debugEnabled;
	public static boolean debugDraw;
	public static boolean debugActors;
	public static boolean showLabels;
	public static boolean showPhysics;
	public static boolean showSideWarnings;
	public static boolean skipRender;
	public static boolean editorEnabled;
	public static boolean grabPending;
	public static boolean tintPending;
	public static boolean spawnEnabled;
	// level-select debug picks: the chosen camera key node and bot
	public static int keyNodeIndex;
	public static int botIndex;
	public static int version;
	/**
	 * Bit set of the LEVEL_ values that may print. Its default of zero passes no level until flush
	 * sets it.
	 */
	public static short logMask;
	/**
	 * Each level is one bit so levels can be OR-ed into logMask; 0xff covers all eight.
	 */
	public static final short LEVEL_INFO 			= 1 << 0,
			LEVEL_WARNING 		= 1 << 1,
			LEVEL_ERROR 		= 1 << 2,
			LEVEL_CAMERA		= 1 << 3,
			LEVEL_FILE_SIZE 	= 1 << 4,
			LEVEL_SOUND 		= 1 << 5,
			LEVEL_ENGINE 		= 1 << 6,
			LEVEL_AD_MANAGER	= 1 << 7;

	/**
	 * The first call also replaces modules with an empty map, so modules must be registered after
	 * it.
	 */
	public static Logger getInstance()
	{
		if (instance == null)
		{
			instance = new Logger();
			modules = new SafeMap<>();
		}
		return instance;
	}
	
	/**
	 * Adds the camera's left edge to winX divided by zoom: left 100, winX 50 and zoom 2 give 125.
	 */
	public static float toScreenX(float winX) 
	{
		return CameraManager.getCamLeft() +  winX  * 1 / GameManager.resources.zoom;
	}
	
	public static float toScreenY(float winY)
	{
		return CameraManager.getCamTop() + winY * 1 / GameManager.resources.zoom;
	}
	
	 /**
	  * Makes sure the instance exists and opens logMask to all eight level bits.
	  */
	 public static void flush() 
	 {
		Logger.getInstance();
		logMask = 0xff;
	}
	
	/** show my modules and debug drawings */
	public static void render(PolygonSpriteBatch batch)
	{
		if(!active)
		{
			return;
		}

		if(!enabled)
		{
			return;
		}

		// Each active module gets the two-argument render with a delta of 1; camera nodes and the
		// crosshair are drawn afterwards.
		for(int n = 0; n < moduleKeys.length; n++)
		{
			RecorderBase module = modules.get("" + moduleKeys[n]);

			if(module.active)
			{
				module.render(batch, 1);
			}
		}

		if(Logger.enabled && LevelManager.getInstance() != null)
		{
			CameraManager.drawNodes(batch, LevelManager.getInstance().cameraOffset);
		}

		if(showCrosshair)
		{
			// While WorldOverlay is active the pointer crosshair is skipped, since that overlay
			// draws its own at the touch point.
			if(WorldOverlay.getInstance().active) 
			{
				return;
			}

			// Centres the texture on the pointer at half size, rotated by -90.
			Texture.drawScaled(batch, Texture.protector, GameManager.getPointerX() - Texture.protector.getWidth() / 2, 
					GameManager.getPointerY() - Texture.protector.getHeight()/ 2, Texture.protector.getWidth() / 2, 
					Texture.protector.getHeight() / 2, -90, 0.5f, 0.5f);
		}
	}

	public static void setEnabled(boolean enable)
	{
		Logger.enabled = enable;
	}
	public static void logWithLevel(Object message, short level) 
	{
		logColored("" + message, level, "", "");
	}

	/** log */
	public static void log(String message)
	{
		logWithLevel(message, LEVEL_INFO);
	}

	/** log at the given level (one of the LEVEL_ bits) */
	public static void log(String message, short level)
	{
		logWithLevel(message, level);
	}

	public static void info(String message)
	{
		log(message);
	}

	public static void print(String message)
	{
		log(message);
	}

	public static void debug(String message)
	{
		log(message);
	}

	public static void warn(String message, short level)
	{
		logWithLevel(message, level);
	}

	public static void logAt(String message, short level)
	{
		logWithLevel(message, level);
	}

	public static void logLevel(String message, short level)
	{
		logWithLevel(message, level);
	}

	public static void printColored(String message, short level, String fore, String back)
	{
		logColored(message, level, fore, back);
	}

	public static void error(String message)
	{
		logWithLevel(message, LEVEL_ERROR);
	}

	public static void error(String tag, Throwable ex)
	{
		logException(tag, ex);
	}

	public static void logError(String tag, Throwable ex)
	{
		logException(tag, ex);
	}

	/** console lines with ANSI colours and the caller's source location */
	public static void setVerbose(boolean verbose)
	{
		LogConsole.verbose = verbose;
	}

	/** the input side of the module hub (key and pointer events recorded by the modules) */
	public static Logger getInputRecorder()
	{
		return getInstance();
	}

	public void recordKeyPress(int keyCode)
	{
		onKeyDown(keyCode);
	}

	public void recordKeyRelease(int keyCode)
	{
		onKeyUp(keyCode);
	}

	public void recordPress(int pointer, int x, int y)
	{
		touchDown(pointer, x, y);
	}

	public void recordRelease(int pointer, int x, int y)
	{
		touchUp(pointer, x, y);
	}

	public void recordDrag(int pointer, int x, int y)
	{
		touchDragged(pointer, x, y);
	}

	public void recordSwipe(int dir, int deltaMs)
	{
		onTouchMoved(dir, deltaMs);
	}

	public void recordGui(PolygonSpriteBatch batch)
	{
		renderDebugInfo(batch);
	}

	public static void drawOverlay(PolygonSpriteBatch batch)
	{
		render(batch);
	}

	public static void endFrame()
	{
		update();
	}



	/**
	 * A level passes when any of its bits is set in logMask, so a combined level prints if one
	 * part is enabled. getLevelPrefix has no case for combinations and returns null for them,
	 * which concatenates as the text "null".
	 */
	public static void logColored(String message, short level, String fore, String back)
	{
		if((logMask & level) != 0)
		{
			LogConsole.getInstance().print(Logger.getLevelPrefix(level) + message, fore, back);

		}
	}
	/**
	 * Writes a banner, the tag, the exception text and one line per stack frame, then a closing
	 * banner. Everything goes at LEVEL_ERROR, so the whole block prints or is dropped together.
	 */
	public static void logException(String tag, Throwable ex) 
	{
		logColored("=========================Exception==============================", LEVEL_ERROR, "\033[32m", "\033[41m");
		logColored("TAG:\t" + tag, LEVEL_ERROR, "\033[32m", "\033[0m");
		logColored("EXCEPTION:\t" + ex, LEVEL_ERROR, "\033[32m", "\033[0m");
		logColored("STACK_TRACE:\t", LEVEL_ERROR, "\033[32m", "\033[0m");
		StackTraceElement[] stackTrace = ex.getStackTrace();
		for(int i = 0; i < stackTrace.length; i++) 
		{
			logColored("" + stackTrace[i], LEVEL_ERROR, "\033[32m", "\033[0m");
		}
		logColored("====================================================================", LEVEL_ERROR, "\033[32m", "\033[41m");
	}
	public static void clearLog(String tag) 
	{

	}

	/**
	 * Runs once per frame. Each active module gets onRecycle, then, while recordHits is on, a
	 * player exists and no reward is pending, a Vector3 built from the player position is
	 * appended.
	 */
	public static void update()
	{
		if(!active)
		{
	  		return;
	  	}

		if(!enabled)
		{
	  		return;
	  	}

		for(int n = 0; n < moduleKeys.length; n++)
		{
			RecorderBase module = modules.get("" + moduleKeys[n]);

			if (module.active)
			{
				module.onRecycle();
			}
		}

		if (Logger.recordHits && GameplayScreen.player != null && !MenuScene.rewardPending)
		{
			pendingEvents.add(new Vector3(GameplayScreen.player.position));
		}
	}

	/**
	 * recordSwipe passes its direction and time through here as x and y to each active module's
	 * onTouch.
	 */
	public void onTouchMoved(int x, int y)
	{
		if(!active)
		{
			return;
		}
		
		if(!enabled)
		{
			return;
		}

		for(int n = 0; n < moduleKeys.length; n++)
		{
			RecorderBase module = modules.get("" + moduleKeys[n]);
			
			if (module.active)
			{
				module.onTouch(x, y);
			}
		}
	  }
	
	public void onKeyDown(int keyCode)
	{
		if(!active)
		{
			return;
		}

		// this key toggles the debug view
		if (keyCode == 112) 
		{
			Logger.enabled = !Logger.enabled;
		}
		
		if(!enabled)
		{
			return;
		}

		// Movement keys add a label to messages, which renderDebugInfo draws when showAttributes
		// is on; onKeyUp removes the same label. Holding two keys shows both labels.
		switch(keyCode) 
		{
		case 117:
			messages.add("RIGHT");
			break;
		case 153:
			messages.add("D");
			break;
		case 116:
			messages.add("LEFT");
			break;
		case 150:
			messages.add("A");
			break;
		case 114:
			messages.add("UP");
			break;
		case 115:
			messages.add("DOWN");
			break;
		case 168:
			messages.add("S");
			break;

		case 176:
			messages.add("SPACEBAR");
			break;

		case 152:
			toggleD();
			break;
		case 156:
			toggleC();
			break;
		case 161:
			showEntities = !showEntities;
			break;

		case 165:
			modules.get("Relation Viewer (P)").toggle("");
			break;

		case 172:
			// This key rebuilds physics statics and clears the entity infos only on the screen
			// whose layer is 500, and only while the entity editor is not active.
			if (GameManager.currentScreen.layer == 500 && !EntityEditor.active2)
			{
				GameplayScreen.initPhysicsStatics();
				EntityEditor.entityInfos.clear();
			}
			break;


			case 173:
						Texture.setOutlineEnabled(!Texture.outlineEnabled);
						break;
						
			case 174: 
			{
					CameraNode node = CameraManager.getCurrentNode();
					// Multiplying by -1 flips the sign in both the live camera state and its
					// config, so a second press restores it.
					node.camState.lockScrollY *= -1;
					node.camConfig.lockScrollY *= -1;
				}
			break;
			case 169: 
			{
				CameraNode node = CameraManager.getCurrentNode();
				node.camState.lockScrollX *= -1;
				node.camConfig.lockScrollX *= -1;
			}
			break;
		}

		// The camera and every active module see each key, including the ones handled above.
		CameraManager.handleKey(keyCode);

		for(int n = 0; n < moduleKeys.length; n++)
		{
			RecorderBase module = modules.get("" + moduleKeys[n]);
			
			if(module.active)
			{
				module.onKey(keyCode);
			}
		}
	}
	
	public void onKeyUp(int keyCode)
	{
		if(!active)
		{
			return;
		}
	
		if(!enabled)
		{
			return;
		}

		// Unlike key-down, the camera and the modules receive the release before the label is
		// removed.
		CameraManager.releaseKey(keyCode);

		for(int n = 0; n < moduleKeys.length; n++)
		{
			RecorderBase module = modules.get("" + moduleKeys[n]);
			
			if (module.active)
			{
				module.onAction(keyCode);
			}
		}

		switch(keyCode) 
		{
		case 117:
			messages.remove("RIGHT");
			break;
		case 153:
			messages.remove("D");
			break;
		case 116:
			messages.remove("LEFT");
			break;
		case 150:
			messages.remove("A");
			break;
		case 114:
			messages.remove("UP");
			break;
		case 115:
			messages.remove("DOWN");
			break;
		case 168:
			messages.remove("S");
			break;
			
		case 176:
			messages.remove("SPACEBAR");
			break;
		}
	}
	
	public void renderDebugInfo(PolygonSpriteBatch batch)
	{
		if(!active)
	    {
	  		return;
	  	}

		// With the debug view off, only the "Display All Attributes" module still renders, and
		// only if it is registered and active.
		if (!enabled)
		{
			RecorderBase mod = modules.get("Display All Attributes");
			
			if (mod != null && mod.active)
			{
				mod.render(batch);
			}
			return;
		}
		
		if (showAttributes)
		{
			for (int i = 0; i < messages.size(); i++) 
			{
				Texture.drawTextColoredScaled(batch, "" + messages.get(i), GameManager.screenWidth - 100, 20 + i * (20), 255, 0, 0, 255, 0.5f);
			}
		}
			
		// "Screen Recorder" is skipped here and rendered after every other module; the later
		// lookup expects it to be registered.
		for (int i = 0; i < moduleKeys.length; i++)
		{
			if("Screen Recorder".equals(moduleKeys[i]))
			{
				continue;
			}
			RecorderBase module = modules.get("" + moduleKeys[i]);
			if (module.active)
			{
				module.render(batch);
			}
		}
		
		RecorderBase moduleScreenDumpRecorder = modules.get("Screen Recorder");
		if(moduleScreenDumpRecorder.active)
		{
			moduleScreenDumpRecorder.render(batch);
		}
	}
	
	public void touchDown(int pointer, int x, int y)
	{
		if(!active)
	    {
	  		return;
	  	}
		
		if(!enabled)
	    {
	  		return;
	  	}

		for(int n = 0; n < moduleKeys.length; n++)
		{
			RecorderBase module = modules.get("" + moduleKeys[n]);
			if (module.active)
			{
				module.touchDown(pointer, x, y);
			}
		}
	}
	
	public void touchUp(int pointer, int x, int y)
	{
		if(!active)
	    {
	  		return;
	  	}
		
		if(!enabled)
	    {
	  		return;
	  	}

		for(int n = 0; n < moduleKeys.length; n++)
		{
			RecorderBase module = modules.get("" + moduleKeys[n]);
			if (module.active)
			{
				module.touchUp(pointer, x, y);
			}
		}
	}
	
	public void touchDragged(int pointer, int x, int y)
	{
		if(!active)
	    {
	  		return;
	  	}
		
		if(!enabled)
	    {
	  		return;
	  	}

		for(int n = 0; n < moduleKeys.length; n++)
		{
			RecorderBase module = modules.get("" + moduleKeys[n]);
			
			if (module.active)
			{
				module.touchDragged(pointer, x, y);
			}
		}
	}
	
	public static void toggleD() 
	{
		showCollisions = !showCollisions;
	}

	public static void toggleC() 
	{
		showDebugLines = !showDebugLines;
	}
	
	/**
	 * Maps a single level bit to its tag. Any other value, including a combination of bits,
	 * returns null.
	 */
	public static String getLevelPrefix(short level) 
	{
		switch (level) 
		{
		case LEVEL_INFO:
			return "[INFO] ";
		case LEVEL_WARNING:
			return "[WARNING] ";
		case LEVEL_ERROR:
			return "[ERROR] ";
		case LEVEL_ENGINE:
			return "[ENGINE] ";
		case LEVEL_FILE_SIZE:
			return "[FILE SIZE WARNING] ";
		case LEVEL_SOUND:
			return "[SOUND] ";
		case LEVEL_CAMERA:
			return "[CAMERA] ";
		case LEVEL_AD_MANAGER:
			return "[AD_MANAGER] ";
		}
		return null;
	}
}
