package app.editor;

import app.data.PlatformService;
import app.data.EventListener;
import app.data.ItemList;
import app.data.OrderedMap;
import app.data.SafeMap;
import app.data.Texture;
import app.game.Color2;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.PhysicsActor2;

/**
 * Static recording sink for debug data. Each recorder accepts input only while activeModule is
 * null or active.
 */
public class Log2 extends RecorderBase
{
	public static Log2 activeModule;
	
	public static ItemList<FloatBuffer> debugQueue = new ItemList<>();
	public static ItemList<EventListener> rectangles = new ItemList<>();
	
	public static ItemList<GameEntity> entities = new ItemList<>();
	public static ItemList<GameEntity> uniqueEntities  = new ItemList<>();
	public static ItemList<String> keys = new ItemList<>();
	public static SafeMap<Object, Object> pairs = new OrderedMap<>();
	public static SafeMap<Object, Object> entries = new OrderedMap<>();
	public static SafeMap<Object, Object> filteredEntries = new OrderedMap<>();

	static
	{
		new SafeMap<>();
	}

	public static ItemList<DisplayInitializer> messageQueue = new ItemList<DisplayInitializer>();

	public static int pendingCount, mode, frameIndex, lineIndex;
	public static boolean enabledRecording;

	// profiler switches and per-frame counters (reset by MainGame and LevelManager each frame)
	public static boolean enabled, overlayEnabled, profiling;
	public static int drawCount, updateCount, frameCount, particleCount, frameEntityCount;
	// the registered profiler module, if any
	public static Log2 instance;
	// colour (r, g, b, a) and background alpha of the on-screen messages
	public static int messageRed = 255, messageGreen = 255, messageBlue = 255, messageAlpha = 255, messageBackAlpha;

	public static void logPair(Object key, Object value)
	{
		if(!Logger.enabled)
		{
			return;
		}
			
		if(activeModule == null || activeModule.active) 
		{
			pairs.put(key, value);
		}
	}
	
	public static String[] filters = new String[0];
	public static boolean paused;
	
	/** Stores an entry unless the active module is inactive */
	public static void putEntry(Object key, Object value)
	{
		// Unlike the other recorders, this ignores Logger.enabled and records while the debug view
		// is off.
		if(activeModule != null && !activeModule.active)
		{
			return;
		}
		entries.put(key, value);
	}
	
	/**
	 @param key must be a String; if it contains any of the filters, the entry is not stored
	 */
	public static void putFilteredEntry(Object key, Object value) 
	{
		if(!Logger.enabled)
	    {
	  		return;
	  	}
	
		if(activeModule != null && !activeModule.active) 
		{
			return;
		}

		if(isFiltered(key)) 
		{
			return;
		}
		
		filteredEntries.put(key, value);
	}

	/** Records a link between two game objects by name, or by class and id when unnamed */
	public static void logLink(PhysicsActor2 go1, PhysicsActor2 go2)
	{
		if(!Logger.enabled)
	    {
	  		return;
	  	}

		if(activeModule != null && !activeModule.active) 
		{
			return;
		}
		
		// Unnamed objects use class name and id, e.g. "Box_7".
		String key1 = go1.name == null ? go1.getClass().getSimpleName() + "_" + go1.id : go1.name;
		String key2 = go2.name == null ? go2.getClass().getSimpleName() + "_" + go2.id : go2.name;
		// Repeated links are added again each time.
		keys.add("GO_1: " + key1 +  " <-> GO_2: " + key2);
	}
	
	/** Adds the entity to the unique entity list once */
	public static void trackAdded(GameEntity entity)
	{
		if(!Logger.enabled)
	    {
	  		return;
	  	}
		
		if(activeModule != null && !activeModule.active) 
		{
			return;
		}

		if(!uniqueEntities.contains(entity)) 
		{
			uniqueEntities.add(entity);
		}
	}
	
	public static void trackDrawn(GameEntity entity)
	{
		if(!Logger.enabled) 
	    {
	  		return;
	  	}
		
		if(activeModule != null && !activeModule.active) 
		{
			return;
		}

		// Keeps duplicates, unlike addUniqueEntity.
		entities.add(entity);
	}
	
	public static void trackFrame(EventListener rectangle)
	{
		if(!Logger.enabled)
		{
			return;
		}
		
		if(activeModule != null && !activeModule.active) 
		{
			return;
		}
			
		rectangles.add(rectangle);
	}
	
	public static boolean isFiltered(Object key)
	{
		for(int i = 0; i < filters.length; i++) 
		{
			// Keys must be Strings; any other type throws ClassCastException. An empty filter
			// matches every key, and with no filters nothing matches.
			if(((String) key).contains(filters[i])) 
			{
				return true;
			}
		}
		return false;
	}
	
	/** Resets the line index and clears the rectangles */
	public static void flush()
	{
		lineIndex = 0;
		rectangles.clear();
	}
	
	public static void clearFilteredEntries()
	{
		if(filteredEntries != null) 
		{
			filteredEntries.clear();
		}
	}
	
	/** Builds a bounds object from x, y, w, h; nothing is kept or drawn */
	public static void drawBounds(int x, int y, int w, int h, int v)
	{
		PlatformService.currentTimeMillis();
		new Color2(x, y, w, h);
	}
	
	public static void removeFilteredEntry(Object key)
	{
		if(filteredEntries != null) 
		{
			filteredEntries.remove(key);
		}
	}

	/** Queues a message; when the queue would not fit on screen, nothing is added (fails silently) */
	public static void addMessage(String message, int removeAfter)
	{
		if(!Logger.enabled)
	    {
	  		return;
	  	}
		// Caps the queue by screen height. With line height 20 and height 480, 30 × 14 = 420 ≤ 432
		// still admits a 31st message. At 31 × 14 = 434, further messages are refused.
		if(messageQueue.size() * (1 - 0.3f) * Texture.getFontLineHeight() > GameManager.screenHeight * (1 - 0.1f))
		{
			return;
		}
		
		messageQueue.add(new DisplayInitializer(message, removeAfter));
	}

	public static void showMessage(String message, int removeAfter)
	{
		addMessage(message, removeAfter);
	}

	public static void show(String message, int removeAfter)
	{
		addMessage(message, removeAfter);
	}

	/** Style of the messages queued after this call */
	public static void setMessageStyle(int red, int green, int blue, int alpha, int backAlpha)
	{
		messageRed = red;
		messageGreen = green;
		messageBlue = blue;
		messageAlpha = alpha;
		messageBackAlpha = backAlpha;
	}

	/** Named values shown by the profiler; all go to the pairs list */
	public static void logValue(Object key, Object value)
	{
		logPair(key, value);
	}

	public static void put(Object key, Object value)
	{
		logPair(key, value);
	}

	public static void logStat(Object key, Object value)
	{
		logPair(key, value);
	}

	public static void write(Object key, Object value)
	{
		logPair(key, value);
	}

	public static void record(Object key, Object value)
	{
		logPair(key, value);
	}

	public static void warn(String tag, String message)
	{
		Logger.logWithLevel(tag + ": " + message, Logger.LEVEL_WARNING);
	}

	/** Starts a profiling pass (frameIndex counts the passes) */
	public static void begin()
	{
		frameIndex++;
	}

	/** A running item (e.g. a sound and whether it loops), listed until end(id) */
	public static void begin(String id, String mode)
	{
		putFilteredEntry(id, mode);
	}

	public static void end(String id)
	{
		removeFilteredEntry(id);
	}
}
