package app.data;

import app.editor.FloatBuffer;
import app.editor.Log2;
import app.editor.Logger;
import app.game.BitmapFont;
import app.game.BundleManager;
import app.game.Color2;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.ResourceRegistry;
import app.game.TextureSource;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.GL20;
import com.badlogic.gdx.graphics.Texture.TextureFilter;
import com.badlogic.gdx.graphics.Texture.TextureWrap;
import com.badlogic.gdx.graphics.g2d.Sprite;
import com.badlogic.gdx.graphics.g2d.TextureAtlas;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.math.MathUtils;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import engine.render.Renderers;

import java.io.IOException;
import java.util.concurrent.Executors;

/**
 *	Handles a texture loaded from a file or from an atlas
 */
public class Texture {
	
	//Texture's path
	public String path;
	
	//Atlas loaded last by loadRegionSync
	public static TextureAtlas lastRegion;
	
	public static ConcurrentCache<Long, Boolean> loadDone;
	
	public static Color batchColor;
	public static int instances; //Instance Counter
	
	//Maps
	public static SafeMap<String, String> aliases; //Aliases of bitmap paths
	
	public static Texture protector; //Protector image loaded on init
	
	/**
	 *	Draws only a part of the image
	 */
	public static void drawPart(PolygonSpriteBatch batch, SpriteFrame frame, float x, float y, float originX, float originY, float rotation,
			float scaleX, float scaleY, Vector3 transOffset) {
		// For example, x 10.5, offsetX 4, scaleX 2 and posX 3 give 15.5, truncated to 15.
		drawInternal(batch, frame.texture, (int) (x + frame.offsetX * scaleX - transOffset.posX),
				(int) (y + frame.offsetY * scaleY - transOffset.posY), -1, -1, -1, -1,
				255, 255, 255, 255, originX, originY, rotation, scaleX, scaleY);
	}
	
	/**
	 *	Draws the image at position and rotates image around origin with angle
	 */
	public static void drawRotated(PolygonSpriteBatch batch, SpriteFrame frame, float x, float y, float originX, float originY,
			float scaleX, float scaleY, float angle) {
		// The frame offset is rotated by angle before it is added. For example, angle 90 with
		// offset (10, 0) and scale 1 draws at (x, y - 10).
		drawInternal(batch, frame.texture, 
				(int)(x + frame.offsetX * scaleX * GeometryUtils.cosDegrees(angle) + 
						(frame.offsetY * scaleY * GeometryUtils.sinDegrees(angle))),
				(int)(y - (frame.offsetX * scaleX * GeometryUtils.sinDegrees(angle)) + 
						frame.offsetY * scaleY * GeometryUtils.cosDegrees(angle)), -1, -1, -1, -1,
				255, 255, 255, 255, originX, originY, angle, scaleX, scaleY);
	}
	
	/** True while a bitmap of a map is loaded */
	public static boolean isMap;
	
	/** Draws text on position x and y */
	public static void drawText(PolygonSpriteBatch batch, String text, float x, float y) {
		drawTextAt(batch, text, (int) x, (int) y, 255, 0, 0, 255);
	}
	
	/** Draws text on position x and y */
	public static void drawTextScaled(PolygonSpriteBatch batch, String text, float x, float y, float scale) {
		font.drawTinted(text, batch, x, y, 255, 0, 0, 255, scale);
	}
	
	/** Draws text on position x and y with custom color */
	public static void drawTextColored(PolygonSpriteBatch batch, String text, float x, float y, int red,
			int green, int blue, int alpha) {
		font.drawColored(text, batch, (int) x, (int) y, red, green, blue, alpha);
	}
	
	/** Draws text on position x and y with custom color and scale */
	public static void drawTextColoredScaled(PolygonSpriteBatch batch, String text, float x, float y, int red,
			int green, int blue, int alpha, float scale) {
		font.drawTinted(text, batch, x, y, red, green, blue, alpha, scale);
	}
	
	/** Draws text on position x and y with custom color, scale and rotation */
	public static void drawTextWrapped(PolygonSpriteBatch batch, String text, float x, float y, int red, int green,
			int blue, int alpha, float scaleX, float scaleY, float angle, float wrapWidth) {
		font.drawRotatedPivot(text, batch, x, y, red, green, blue, alpha, scaleX, scaleY, angle, wrapWidth);
	}
	
	/** Draws text on position x and y with custom color */
	public static void drawLabel(PolygonSpriteBatch batch, String text, float x, float y, Color2 color) {
		drawTextAt(batch, text, (int) x, (int) y, color.red, color.green, color.blue, color.alpha);
	}
	
	/** Draws text on position x and y with custom color and scale */
	public static void drawLabelScaled(PolygonSpriteBatch batch, String text, float x, float y, Color2 color,
			float scale) {
		// Positions are truncated to whole pixels.
		drawTextColoredScaled(batch, text, (int) x, (int) y, color.red, color.green, color.blue,
				color.alpha, scale);
	}
	
	/** Draws red text on position x and y shifted by the given offset */
	public static void drawTextShadow(PolygonSpriteBatch batch, String text, float x, float y, Vector3 shadowColor) {
		drawTextColored(batch, text, (int) x - shadowColor.posX, (int) y - shadowColor.posY, 255, 0, 0, 255);
	}
	
	/** Draws text on position x and y with color */
	public static void drawTextAt(PolygonSpriteBatch batch, String text, int x, int y, int red, int green, int blue, int alpha) {
		font.drawColored(text, batch, x, y, red, green, blue, alpha);
	}
	
	/**
	 * Returns line height of the font used.
	 *
	 * @return line height in pixels
	 */
	public static int getFontLineHeight() {
		return font.getCapHeight();
	}
	
	/**
	 * Measures width of the given string.
	 *
	 * @param text
	 *            string to measure
	 * @return width in pixels
	 */
	public static int measureText(String text) {
		return font.measureWidth(text);
	}
	
	public static int textWidth(String text) {
		return measureText(text);
	}
	
	public static int lineHeight() {
		return getFontLineHeight();
	}
	
	/** drawTextColored / drawTextColoredScaled under the plain names, with a colour */
	public static void drawText(PolygonSpriteBatch batch, String text, float x, float y, int red, int green, int blue,
			int alpha) {
		drawTextColored(batch, text, x, y, red, green, blue, alpha);
	}
	
	public static void drawTextScaled(PolygonSpriteBatch batch, String text, float x, float y, int red, int green,
			int blue, int alpha, float scale) {
		drawTextColoredScaled(batch, text, x, y, red, green, blue, alpha, scale);
	}
	
	/**
	 * Draws a polygon
	 */
	public static void drawTriangle(PolygonSpriteBatch batch, float[] points, float x, float y, float originX, float rotation,
			float scaleX, float scaleY, short[] indices, Texture texture,
			int red, int green, int blue, int alpha) {
		// Exceptions from the render queue are logged and dropped, so the outline pass below still
		// runs.
		try {
			drawMesh(batch, points, x, y, MathUtils.sinDeg(rotation), MathUtils.cosDeg(rotation), scaleX, scaleY, indices, texture, red,
					green, blue, alpha);
		} catch (Exception e) {
			Logger.info("Test");
		}
		
		if (outlineEnabled && !texture.path.contains("pixel.png")) {
			// Cleared for the same reason as in drawInternal: the box and label go through calls
			// that would otherwise be outlined too.
			outlineEnabled = false;
			
			// For example, scale 0.5 gives 2 and scale 1 gives 1.
			int t = Math.round(1.0f / GameManager.resources.zoom); // 1 is desired thickness
			
			float minX = points[0];
			float maxX = points[0];
			// points holds 5 floats per vertex, x first and y second: x at 0, 5, 10... and y at 1,
			// 6, 11... Index 0 and 1 seed the minimum and maximum.
			for (int i = 5; i < points.length; i += 5) {
				if (points[i] < minX) {
					minX = points[i];
				} else if (points[i] > maxX) {
					maxX = points[i];
				}
			}
			
			float minY = points[1];
			float maxY = points[1];
			for (int i = 6; i < points.length; i += 5) {
				if (points[i] < minY) {
					minY = points[i];
				} else if (points[i] > maxY) {
					maxY = points[i];
				}
			}
			// The box is the raw points shifted by x and y; origin and scale are not applied.
			minX += x;
			maxX += x;
			minY += y;
			maxY += y;
			
			float[] vertices = { minX, minY, maxX, minY, maxX, maxY, minX, maxY };
			drawLines(batch, vertices, t, 4, 226, 70, 226, 255, 0, 0);
			
			// Each outlined draw is labelled with a running counter and the texture path.
			drawTextColoredScaled(batch, (drawnTextures++) + ": " + texture.path, x, y, 0, 0, 255, 255, 0.5f);
			outlineEnabled = true;
		}
	}
	
	/**
	 * Draws a polygon turned by the angle given as its sine and cosine
	 */
	public static void drawTriangleScaled(PolygonSpriteBatch batch, float[] points, float x, float y, float originX, float originY,
			float scaleX, float scaleY, short[] indices, Texture texture,
			int red, int green, int blue, int alpha, float sin, float cos) {
		drawMesh(batch, points, x, y, sin, cos, scaleX, scaleY, indices, texture,
				red, green, blue, alpha);
		
		if (outlineEnabled && !texture.path.contains("pixel.png")) {
			outlineEnabled = false;
			
			int t = Math.round(1.0f / GameManager.resources.zoom); // scaling thickness
			
			float minX = points[0];
			float maxX = points[0];
			for (int i = 5; i < points.length; i += 5) {
				if (points[i] < minX) {
					minX = points[i];
				} else if (points[i] > maxX) {
					maxX = points[i];
				}
			}
			
			float minY = points[1];
			float maxY = points[1];
			for (int i = 6; i < points.length; i += 5) {
				if (points[i] < minY) {
					minY = points[i];
				} else if (points[i] > maxY) {
					maxY = points[i];
				}
			}
			// Same box as in drawTriangle; the rotation is not applied to it either.
			minX += x;
			maxX += x;
			minY += y;
			maxY += y;
			
			float[] vertices = { minX, minY, maxX, minY, maxX, maxY, minX, maxY };
			drawLines(batch, vertices, t, 4, 226, 70, 226, 255, 0, 0);
			
			drawTextColoredScaled(batch, (drawnTextures++) + ": " + texture.path, x, y, 0, 0, 255, 255, 0.5f);
			outlineEnabled = true;
		}
	}
	
	/** Vertex buffer reused by drawMesh */
	public static float[] meshVertices = new float[0];
	
	/**
	 * Draws a textured mesh with PolygonSpriteBatch: points hold x, y, colour, u, v per vertex.
	 * Each vertex is scaled, turned by the angle given as its sine and cosine and moved by x and
	 * y; every vertex gets the tint.
	 */
	public static void drawMesh(PolygonSpriteBatch batch, float[] points, float x, float y, float sin, float cos,
			float scaleX, float scaleY, short[] indices, Texture texture, int red, int green, int blue, int alpha) {
		if (meshVertices.length < points.length) {
			meshVertices = new float[points.length];
		}
		float color = Color.toFloatBits(red, green, blue, alpha);
		for (int i = 0; i + 4 < points.length; i += 5) {
			float px = points[i] * scaleX;
			float py = points[i + 1] * scaleY;
			meshVertices[i] = x + px * cos - py * sin;
			meshVertices[i + 1] = y + px * sin + py * cos;
			meshVertices[i + 2] = color;
			meshVertices[i + 3] = points[i + 3];
			meshVertices[i + 4] = points[i + 4];
		}
		batch.draw(texture.texture, meshVertices, 0, points.length, indices, 0, indices.length);
	}
	
	/**
	 * Draws color filled rectangle
	 *
	 * @param x
	 *            , y
	 *            of the rectangle
	 * @param width
	 *            , height
	 *            of the rectangle
	 * @param red
	 *            , green, blue
	 *            color components of the rectangle
	 * @param alpha
	 *            transparency of the rectangle (0 = transparent, 255 = opaque)
	 */
	public static void drawPixelRect(PolygonSpriteBatch batch, float x, float y, float width, float height, int red, int green, int blue,
			int alpha) {
		// The pixel texture is scaled by width and height about origin 0,0.
		drawInternal(batch, pixel, (int) x, (int) y, -1, -1, -1, -1, red, green, blue, alpha, 0,
				0, 0, width, height);
	}
	
	/**
	 * Draws color filled rectangle
	 *
	 * @param x
	 *            , y
	 *            of the rectangle
	 * @param width
	 *            , height
	 *            of the rectangle
	 * @param red
	 *            , green, blue
	 *            color components of the rectangle
	 * @param alpha
	 *            transparency of the rectangle (0 = transparent, 255 = opaque)
	 */
	public static void drawPixelBox(PolygonSpriteBatch batch, int x, int y, int width, int height, int red,
			int green, int blue, int alpha) {
		drawInternal(batch, pixel, x, y, -1, -1, -1, -1, red, green, blue, alpha, 0,
				0, 0, width, height);
	}
	
	/** Makes a copy of the texture * */
	public static Texture copy(Texture toCopy, int offsetX, int offsetY, int width, int height) {
		Texture ret = new Texture();
		ret.path = toCopy.path;
		// The copy shares the GL texture with toCopy, so disposing either disposes it for both.
		ret.texture = toCopy.texture;
		// The source sprite is flipped in Y, so getRegionY reports its bottom edge; subtracting
		// the height gives the top. For example, a region with top 100 and height 50 reports 150,
		// and 150 - 50 + offsetY is used.
		ret.sprite = new Sprite(ret.texture, toCopy.sprite.getRegionX() + offsetX, toCopy.sprite.getRegionY()
				- toCopy.getHeight() + offsetY, width, height);
		ret.sprite.flip(false, true);
		ret.atlasType = toCopy.atlasType;
		
		ResourceRegistry.addDisposable(ret);
		
		return ret;
	}
	
	public static TextureAtlas.AtlasRegion findRegion(String pathToBitmap) {
		// Returns null before init or after disposeAtlases.
		if(atlases == null) return null;
		// For example, "ui\icons\a.png" becomes "ui/icons/a"; ".png" is removed wherever it
		// occurs.
		String searchPath = pathToBitmap.replace('\\', '/').replace(".png", "");
		Object[] keys = atlases.keysArray();
		for (int i = 0; i < keys.length; i++) {
			// The key's directory is removed from the path, so key "ui/pack.atlas" and path
			// "ui/icons/a" search for "icons/a". A key without "/" leaves the path unchanged. The
			// first atlas in key order holding the name wins.
			String searchName = searchPath.replace(
					((String) keys[i]).substring(0, ((String) keys[i]).lastIndexOf("/") + 1), "");
			TextureAtlas atlas = atlases.get((String) keys[i]);
			Logger.log("searching:" + searchName, (short) 1);
			if (atlas.findRegion(searchName) != null) {
				Logger.log("***Found in package: Bitmap: " + searchPath + ", Package:" + keys[i], (short) 64);
				return atlas.findRegion(searchName);
			}
		}
		return null;
	}
	
	public static MainGame engine;
	
	/** Initialise static attributes * */
	public static void init() {
		// The maps are created before any texture loads, since the constructors read aliases and
		// findRegion reads atlases.
		loadDone = new ConcurrentCache<Long, Boolean>();
		loadNanos = 0;
		instances = 0;
		batchColor = new Color(Color.WHITE);
		aliases = new SafeMap<String, String>();
		
		PlatformService.getMaxTextureSize();
		
		new SafeMap<>();
		// currentType starts null, so this sets NONE with previousType null; textures loaded below
		// get NONE.
		setType(AtlasType.NONE);
		atlasesByType = new SafeMap<AtlasType, AtlasHandle>();
		atlases = new SafeMap<String, TextureAtlas>();
		
		try {
			pixel = new Texture("donotdelete/pixel.png");
			font = new BitmapFont("/donotdelete/font");
			selection = new Texture("selectionCorner.png");
			engine = MainGame.instance;
			spriteBatch = new Sprite();
			outlineEnabled = false;
			protector = new Texture("/donotdelete/protector.png");
		} catch (IOException e) {
			// If one load throws, the fields assigned after it keep their previous values.
			Logger.error("Bitmap->static initializer", e);
			PlatformService.reportError("Bitmap->static initializer", e);
		}
	}
	
	/** Loads a new Package * */
	public static void loadAtlas(String pathToPackage) {
		if (atlases == null) atlases = new SafeMap<String, TextureAtlas>();
		// Normalization must match unloadAtlas so both use the same key: "/ui/pack.png" and
		// "ui/pack" both become "ui/pack.atlas".
		if (pathToPackage.endsWith(".png")) {
			pathToPackage = pathToPackage.replace(".png", "");
		}

		if (!pathToPackage.endsWith(".atlas")) {
			pathToPackage = pathToPackage + ".atlas";
		}
		if (pathToPackage.startsWith("/")) {
			pathToPackage = pathToPackage.substring(1);
		}

		if (atlases.containsKey(pathToPackage)) {
			Logger.log("***Package already loaded " + pathToPackage, (short) 2);
			return;
		}
		
		//Try to load from BundleManager
		if (BundleManager.prepareBundle(pathToPackage)) {
			// A package handled by BundleManager is neither stored in atlases nor registered.
			return;
		}

		if(!ConfigLoader.exists(pathToPackage)) {
			Logger.log("***Package does not exist***" + pathToPackage, (short) 2);
			return;
		}
		
		Logger.log("***Loading Package..." + pathToPackage, (short) 1);
		if (Thread.currentThread().getId() != MainGame.mainThreadId) {
			
			final long threadId = Thread.currentThread().getId();
			// The entry is written before the runnable is posted. Writing it afterwards could
			// overwrite a true already set by the main thread and leave the loop below waiting.
			// Keying by thread id lets several loader threads wait at once without sharing one
			// flag.
			loadDone.put(threadId, false);
			final String pathCopy = pathToPackage;
			// Creating a TextureAtlas uploads GL textures, which libGDX allows only on the
			// rendering thread, so other threads hand the work to it.
			Gdx.app.postRunnable(new Runnable() {
				
				@Override
				public void run() {
					long timeBefore = System.currentTimeMillis();
					FileHandle handle = BundleManager.getBundleFile(pathCopy);
					atlases.put(pathCopy, new TextureAtlas(handle));
					loadDone.put(threadId, true);
					long afterTime = System.currentTimeMillis();
					System.out.println("EndTime Package" + (afterTime - timeBefore) + " Path = " + pathCopy);
				}
			});
			
			// This thread sleeps in 1 ms steps until the posted runnable marks its entry true;
			// nothing else ends the wait.
			while (!loadDone.get(threadId)) {
				PlatformService.sleepThread(1);
			}
			// Removing the entry keeps loadDone from growing by one key per loader thread.
			loadDone.remove(threadId);
		} else {
			FileHandle handle = BundleManager.getBundleFile(pathToPackage);
			atlases.put(pathToPackage, new TextureAtlas(handle));
		}
		
		ResourceRegistry.addTexture(atlases.get(pathToPackage));
	}
	
	public static boolean hasAtlasRegion(String imgPath) {
		String regionPath = imgPath.replace('\\', '/');
		if (!skipAtlas && loader != null) {
			loader.loadRegion(regionPath);
			throw null;
		}
		
		String searchPath = regionPath.replace(".png", "");
		if (atlases == null) {
			return false;
		} else {
			Object[] keys = atlases.keysArray();
			for (int i = 0; i < keys.length; i++) {
				String searchName = searchPath.replace(
						((String) keys[i]).substring(0, ((String) keys[i]).lastIndexOf("/") + 1), "");
				TextureAtlas atlas = atlases.get((String) keys[i]);
				if (atlas.findRegion(searchName) != null) { return true; }
			}
			return false;
		}
	}
	
	public static BitmapFont font;
	
	static {
		Executors.newFixedThreadPool(4);
		Executors.newSingleThreadExecutor();
	}
	
	public Sprite sprite;
	public com.badlogic.gdx.graphics.Texture texture;
	public boolean disposed = false;
	public AtlasType atlasType;
	
	/**
	 * LOads the atlas synchronous (must be used when launching from another
	 * thread)
	 */
	public static TextureAtlas loadRegionSync(final String regionPath) {
		// lastRegion is reset first, so when BundleManager handles the path it holds null rather
		// than an earlier atlas.
		lastRegion = null;
		if (BundleManager.prepareBundle(regionPath)) { return null; }
		final TextureAtlas[] loaded = new TextureAtlas[1];
		if (Thread.currentThread().getId() != MainGame.mainThreadId) {
			final long threadId = Thread.currentThread().getId();
			// Same handshake as in loadAtlas: the flag is set before posting, and the atlas comes
			// back through a holder local to this call.
			loadDone.put(threadId, false);
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					loaded[0] = new TextureAtlas(BundleManager.getBundleFile(regionPath));
					loadDone.put(threadId, true);
				}
			});
			while (!loadDone.get(threadId)) {
				PlatformService.sleepThread(1);
			}
			loadDone.remove(threadId);
		} else {
			loaded[0] = new TextureAtlas(BundleManager.getBundleFile(regionPath));
		}
		lastRegion = loaded[0];
		ResourceRegistry.addTexture(loaded[0]);
		
		return loaded[0];
	}
	
	public static TextureAtlas loadAtlasRegion(String regionPath) {
		TextureAtlas atlas = loadRegionSync(regionPath);
		if (hasAtlasRegion(regionPath.replace(".atlas", ""))) {
			// Regions of an atlas packed into another atlas are moved onto the outer atlas' texture
			TextureRegion atlasInPackageRegion = findRegion(regionPath.replace(".atlas", ""));
			Array<TextureAtlas.AtlasRegion> regions = atlas.getRegions();
			for (int i = 0; i < regions.size; i++) {
				TextureRegion region = regions.get(i);
				// Inner coordinates are offset by the outer region's position. For example, outer
				// (256, 128) and inner (10, 20) give (266, 148).
				int x = atlasInPackageRegion.getRegionX() + region.getRegionX();
				int y = atlasInPackageRegion.getRegionY() + region.getRegionY();
				int width = region.getRegionWidth();
				int height = region.getRegionHeight();
				region.setTexture(atlasInPackageRegion.getTexture());
				region.setRegion(x, y, width, height);
			}
		}
		return atlas;
	}
	
	/** Clears all atlas handles */
	public static void disposeAll() {
		// Only empties the map; the handles are not disposed here.
		atlasesByType.clear();
	}
	
	/** Disposes all loaded packages * */
	public static void disposeAtlases() {
		if (loader != null) {
			loader.dispose();
			throw null;
		}

		if (atlases == null) {
			return;
		}

		// Keys are copied to an array first, so removing entries does not disturb the loop.
		Object[] keys = atlases.keysArray();
		for (int i = 0; i < keys.length; i++) {
			unloadAtlas((String) keys[i]);
			atlases.remove((String) keys[i]);
		}
		// Afterwards findRegion returns null until loadAtlas creates a new map.
		atlases = null;
	}
	
	/** Clears the screen */
	public static void clearScreen() {
		Gdx.gl.glClearColor(0, 0, 0, 1);
		Gdx.gl.glClear(GL20.GL_COLOR_BUFFER_BIT);
	}
	
	/** Frees the atlas * */
	public static void unloadAtlas(String pathToPackage) {
		if (pathToPackage.endsWith(".png")) {
			pathToPackage = pathToPackage.replace(".png", "");
		}
		
		if (!pathToPackage.endsWith(".atlas")) {
			pathToPackage = pathToPackage + ".atlas";
		}
		if (pathToPackage.startsWith("/")) {
			pathToPackage = pathToPackage.substring(1);
		}
		
		if (atlases == null) {
			return;
		}
		
		if (!atlases.containsKey(pathToPackage)) {
			Logger.log("***Package not found: " + pathToPackage, (short) 2);
			return;
		}
		
		try {
			// remove returns the atlas that is disposed; any exception is printed and not
			// rethrown.
			atlases.remove(pathToPackage).dispose();
			Logger.info("***Removed package");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Amount of time (in nanoseconds) spent looking up bitmaps in the loaded
	 * packages.
	 **/
	public static long loadNanos;
	
	/** Enables load time statistics **/
	public static boolean statsEnabled;
	
	/** Restores atlas type * */
	public static void restoreType() {
		// Only one level is kept; right after init previousType is null and this does nothing.
		if (previousType == null) return;
		currentType = previousType;
	}
	
	/** Unloads an atlas handle * */
	public static void disposeAtlas(final AtlasHandle toDispose) {
		if (toDispose == null) { return; }
		
		if (Thread.currentThread().getId() == MainGame.mainThreadId) {
			Logger.info("Disposing Atlas: " + toDispose.getName());
			toDispose.dispose();
			atlasDisposed = true;
		} else {
			atlasDisposed = false;
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					Logger.info("Disposing Atlas: " + toDispose.getName());
					toDispose.dispose();
					atlasDisposed = true;
				}
			});
			while (!atlasDisposed) {
				PlatformService.sleepThread(1);
			}
		}
	}
	
	/** Clear screen with color * */
	public static void clearColor(Color2 clear) {
		// For example, 255 gives 1.0. Only the clear color is set; the next glClear uses it.
		Gdx.gl.glClearColor(clear.red / 255f, clear.green / 255f, clear.blue / 255f, clear.alpha / 255f);
	}
	
	/** Disposes all default atlases** */
	public static void disposeDefaultAtlases() {
		disposeAtlas(atlasesByType.get(AtlasType.DEFAULT));
		disposeAtlas(atlasesByType.get(AtlasType.HUD));
	}
	
	/** Sets new atlas type * */
	public static void setType(final AtlasType newType) {
		// Setting the same type again leaves previousType alone, so restoreType goes back to the
		// last different type: NONE, HUD, HUD, restore gives NONE.
		if(newType == currentType) return;
		previousType = currentType;
		currentType = newType;
	}
	
	/** Draws a texture in position * */
	public static void draw(PolygonSpriteBatch batch, Texture texture, float x, float y) {
		drawInternal(batch, texture, x, y, -1, -1, -1, -1, 255, 255, 255, 255, 0,
				0, 0, 1, 1);
	}
	
	public static void setOutlineEnabled(boolean enabled) {
		outlineEnabled = enabled;
	}
	
	/** Draws a scaled texture * */
	public static void drawScaled(PolygonSpriteBatch batch, Texture texture, float x, float y, float originX,
			float originY, float angle, float scaleX, float scaleY) {
		drawInternal(batch, texture, x, y, -1, -1, -1, -1, 255, 255, 255, 255, originX,
				originY, angle, scaleX, scaleY);
	}
	
	/** Draws an alpha-texture * */
	public static void drawAlpha(PolygonSpriteBatch batch, Texture texture, float x, float y, float originX,
			float originY, float angle, float scaleX, float scaleY, float alpha) {
		drawInternal(batch, texture, x, y, -1, -1, -1, -1, 255, 255, 255, (int) alpha, originX,
				originY, angle, scaleX, scaleY);
	}
	
	/** Draws an alpha-texture centered * */
	public static void drawAlphaCentered(PolygonSpriteBatch batch, Texture texture, float x, float y, int alpha) {
		drawAlpha(batch, texture, x, y, texture.getWidth() / 2, texture.getHeight() / 2, 0, 1, 1, alpha);
	}
	
	/** Sets the names of the default atlas handles * */
	public static void loadDefaultAtlases() {
		// setAtlasName skips types without a handle.
		setAtlasName(atlasesByType.get(AtlasType.DEFAULT), "DEFAULT_ATLAS");
		setAtlasName(atlasesByType.get(AtlasType.HUD), "HUD_ATLAS");
	}
	
	public static Sprite spriteBatch;
	
	/**
	 * Draws the texture, or only the part given by srcX, srcY, width and height
	 * when these are not all -1.
	 */
	public static void drawInternal(PolygonSpriteBatch batch, Texture texture, float x, float y, int srcX, int srcY,
			int width, int height, int red, int green, int blue, int alpha, float pivotX,
			float pivotY, float rotation, float scaleX, float scaleY) {
		// When Renderers.batch is ready it draws everything. The source rectangle, pivot, outline
		// and profiling below are then not applied.
		if(Renderers.batch != null && Renderers.batch.isReady()) {
			Renderers.batch.drawSprite(batch, texture, x, y, rotation, scaleX, scaleY, red, green, blue, alpha);
			return;
		}
		// drawLine and drawArrow negate their atan2 angle beforehand, so here the sprite gets the
		// atan2 angle unchanged.
		rotation *= -1;
		
		float color = 255;
		// Channels 0..255 map to 0..1; for example, 128 gives about 0.502. batchColor is one
		// shared static instance.
		batchColor.r = red / color;
		batchColor.g = green / color;
		batchColor.b = blue / color;
		batchColor.a = alpha / color;
		
		// Draws entire region!
		if (srcX == -1 && srcY == -1 && width == -1 && height == -1) {
			texture.sprite.setColor(batchColor);
			texture.sprite.setPosition(x, y);
			// The setters are called only on change, since each marks the libGDX Sprite's vertices
			// for recomputation.
			if (texture.sprite.getOriginX() != pivotX || texture.sprite.getOriginY() != pivotY) {
				texture.sprite.setOrigin(pivotX, pivotY);
			}
			if (texture.sprite.getRotation() != rotation) {
				texture.sprite.setRotation(rotation);
			}
			if (texture.sprite.getScaleX() != scaleX || texture.sprite.getScaleY() != scaleY) {
				texture.sprite.setScale(scaleX, scaleY);
			}
			// With a null batch nothing is drawn; the texture and vertices are queued on
			// Log2.debugQueue.
			if(batch == null) {
				Log2.debugQueue.add(new FloatBuffer(texture.sprite.getTexture(), texture.sprite.getVertices()));
			}
			else {
				texture.sprite.draw(batch);
			}
			
			if (outlineEnabled && batch != null && !texture.path.contains("pixel.png") && !texture.path.contains("font")) {
				// outlineEnabled is cleared while the outline and label are drawn. drawLine and
				// the text calls come back through drawInternal and would otherwise outline their
				// own pixels.
				outlineEnabled = false;
				
				// Sprite vertices hold 5 floats per corner (x, y, color, u, v), so the corners' x
				// and y sit at 0/1, 5/6, 10/11 and 15/16.
				float[] vertices = texture.sprite.getVertices();
				
				if (srcX != -1 || srcY != -1 || width != -1 || height != -1) {
					vertices = spriteBatch.getVertices();
				}
				
				// For example, scale 0.5 gives 2 and scale 1 gives 1.
				int t = Math.round(1.0f / GameManager.resources.getZoom()); // 1 is desired thickness
				
				// corner positions of the sprite's vertices
				float[] newVertices = new float[] { vertices[0], vertices[1], vertices[5],
						vertices[6], vertices[10], vertices[11], vertices[15], vertices[16] };
				drawLines(batch, newVertices, t, 4, 226, 70, 226, 255, 0, 0);
				
				if (texture.path != null) {
					drawTextColoredScaled(batch, (drawnTextures++) + ": " + texture.path, x, y, 0, 0, 255, 255, 0.5f);
				}
				outlineEnabled = true;
			}
			
			if (Log2.profiling && batch != null) {
				if (srcX == -1 && srcY == -1 && width == -1 && height == -1) {
					// For a 64x32 texture at scale 2, pixelFill grows by 8192 and textureFill by
					// 2048.
					MainGame.fillRate += (double) (texture.getWidth() * scaleX * texture.getHeight() * scaleY);
				} else {
					MainGame.fillRate += width * height;
				}
				
				MainGame.physicalFillRate += (double) (texture.getWidth() * texture.getHeight());
			}
			
		} else { // Draws only a part of the region!
			// TextureRegion.flip swaps u/u2 and v/v2, so getRegionX/Y would report the opposite
			// edges while flipped. The flip is cleared to read the unflipped corner and restored
			// right after.
			boolean isXNeg = texture.sprite.isFlipX();
			boolean isYNeg = texture.sprite.isFlipY();
			texture.sprite.setFlip(false, false);
			// spriteBatch is one shared Sprite reused for every partial draw; each call overwrites
			// its texture, region and transform.
			spriteBatch.setTexture(texture.texture);
			// srcX and srcY are relative to the texture's region. For example, a region at x 128
			// with srcX 16 reads from x 144.
			spriteBatch.setRegion(texture.sprite.getRegionX() + srcX, texture.sprite.getRegionY() + srcY,
					width, height);
			// Negative width or height mirror the region, while the size stays positive.
			spriteBatch.setSize(Math.abs(width), Math.abs(height));
			spriteBatch.flip(false, true);
			texture.sprite.setFlip(isXNeg, isYNeg);
			spriteBatch.setColor(batchColor);
			
			spriteBatch.setPosition(x, y);
			if (spriteBatch.getOriginX() != pivotX || spriteBatch.getOriginY() != pivotY) {
				spriteBatch.setOrigin(pivotX, pivotY);
			}
			
			if (spriteBatch.getRotation() != rotation) {
				spriteBatch.setRotation(rotation);
			}
			if (spriteBatch.getScaleX() != scaleX || spriteBatch.getScaleY() != scaleY) {
				spriteBatch.setScale(scaleX, scaleY);
			}
			if(batch == null) {
				Log2.debugQueue.add(new FloatBuffer(spriteBatch.getTexture(), spriteBatch.getVertices()));
			}
			else {
				spriteBatch.draw(batch);
			}
		}
	}
	
	/** Sets an atlas name to AtlasHandle * */
	public static void setAtlasName(AtlasHandle handle, String name) {
		if (handle == null) {
			return;
		}
		handle.setName(name);
	}
	
	/** Draws a texture centered on x and y, shifted by screenDelta */
	public static void drawCentered(PolygonSpriteBatch batch, Texture texture, float x, float y, Vector3 screenDelta) {
		// The position moves left and up by half the size. For example, width 64 at x 100 with no
		// delta draws at 68.
		drawAlphaCentered(batch, texture, x - texture.getWidth() / 2 - screenDelta.posX,
				y - texture.getHeight() / 2 - screenDelta.posY, 255);
	}
	
	/** Draws a texture with Int parameters */
	public static void drawInts(PolygonSpriteBatch batch, Texture texture, int x, int y, int red, int green, int blue, int alpha) {
		drawInternal(batch, texture, x, y, -1, -1, -1, -1, red, green, blue, alpha, 0, 0, 0, 1, 1);
	}
	
	public static void drawTinted(PolygonSpriteBatch batch, Texture texture, int x, int y, int red, int green, int blue, int alpha) {
		drawInts(batch, texture, x, y, red, green, blue, alpha);
	}
	
	/**
	 * Draws outline rect
	 *
	 * @param x
	 *            , y
	 *            of the rect
	 * @param width
	 *            , height
	 *            of the rect
	 * @param red
	 *            , green, blue
	 *            color components of the rect
	 * @param alpha
	 *            transparency of the rect (0 = transparent, 255 = opaque)
	 * @param strokeThickness
	 */
	public static void drawRectF(PolygonSpriteBatch batch, float x, float y, float width, float height, int red, int green,
			int blue, int alpha, int strokeThickness) {
		drawRect(batch, (int) x, (int) y, (int) width, (int) height, red, green, blue, alpha, strokeThickness);
	}
	
	public static boolean outlineEnabled = false;
	
	/** Counter of textures labelled while outlines are drawn */
	public static int drawnTextures;
	
	/**
	 * Draws outline rect
	 *
	 * @param x
	 *            , y
	 *            of the rect
	 * @param width
	 *            , height
	 *            of the rect
	 * @param red
	 *            , green, blue
	 *            color components of the rect
	 * @param alpha
	 *            transparency of the rect (0 = transparent, 255 = opaque)
	 * @param strokeThickness
	 */
	public static void drawRect(PolygonSpriteBatch batch, int x, int y, int width, int height, int red, int green, int blue,
			int alpha, int strokeThickness) {
		float[] vertices = new float[8];
		// Corners go (x,y), (x+width,y), (x+width,y+height), (x,y+height); drawLines closes the
		// last back to the first.
		vertices[0] = x;
		vertices[1] = y;
		
		vertices[2] = x + width;
		vertices[3] = y;
		
		vertices[4] = x + width;
		vertices[5] = y + height;
		
		vertices[6] = x;
		vertices[7] = y + height;
		
		drawLines(batch, vertices, strokeThickness, 4, red, green, blue, alpha, 0, 0);
		
	}
	
	/**
	 * Draws outline circle
	 *
	 * @param pos
	 *            center of the circle
	 * @param radius
	 *            radius of circle
	 * @param strokeThickness
	 *            size of circle border
	 * @param numSegments
	 *            , number of point on circle, used for drawing
	 * @param red
	 *            , green, blue
	 *            color components of the rect
	 * @param alpha
	 *            transparency of the rect (0 = transparent, 255 = opaque)
	 */
	public static void drawCircle(PolygonSpriteBatch batch, Vector2 pos, float radius, int strokeThickness, int numSegments,
			int red, int green, int blue, int alpha) {
		Vector2 points[] = new Vector2[numSegments];
		
		// For example, numSegments 4 puts points at 0, 90, 180 and 270 degrees. With 0 the array
		// is empty and nothing is drawn; a negative count throws NegativeArraySizeException.
		double theta = 2.0d * Math.PI / numSegments;
		double currAngle = 0.0d;
		
		for (int i = 0; i < numSegments; i++) {
			points[i] = new Vector2((float) Math.cos(currAngle) * radius + pos.x, (float) Math.sin(currAngle) * radius
					+ pos.y);
			currAngle += theta;
		}
		drawPolyline(batch, points, strokeThickness, numSegments, red, green, blue, alpha);
	}
	
	/**
	 * Draws a line
	 *
	 * @param x1
	 *            , y1
	 *            of first point
	 * @param x2
	 *            ,y2
	 *            of second point
	 * @param red
	 *            , green, blue
	 *            color components of the rect
	 * @param alpha
	 *            transparency of the rect (0 = transparent, 255 = opaque)
	 * @param thickness
	 */
	public static void drawLine(PolygonSpriteBatch batch, float x1, float y1, float x2, float y2, int thickness, int red,
			int green, int blue, int alpha) {
		double ydiff = y2 - y1;
		double xdiff = x2 - x1;
		// For (0,0) to (10,10), atan2 gives 45 degrees and angle is -45; drawInternal negates it
		// back.
		float angle = (float) (Math.atan2(ydiff, xdiff) * 180 / Math.PI) * -1;
		float length = (float) Math.sqrt(Math.pow(x2 - x1, 2) + Math.pow(y2 - y1, 2));
		
		// The pixel texture is stretched to length by thickness about the start point. For the
		// example above, the length is about 14.1.
		drawInternal(batch, pixel, (int) x1, (int) y1, -1, -1, -1, -1, red, green, blue, alpha, 0, 0,
				angle, length, thickness);
	}
	
	/**
	 * Draws a line shifted by screenDelta
	 *
	 * @param x1
	 *            , y1
	 *            of first point (start)
	 * @param x2
	 *            ,y2
	 *            of second point (end)
	 * @param red
	 *            , green, blue
	 *            color components of the rect
	 * @param alpha
	 *            transparency of the rect (0 = transparent, 255 = opaque)
	 * @param thickness
	 */
	public static void drawArrow(PolygonSpriteBatch batch, float x1, float y1, float x2, float y2, int thickness, int red,
			int green, int blue, int alpha, Vector3 screenDelta) {
		x1 -= screenDelta.posX;
		y1 -= screenDelta.posY;
		// The differences use the shifted end point as well, so screenDelta moves the line without
		// changing its length.
		double ydiff = y2 - screenDelta.posY - y1;
		double xdiff = x2 - screenDelta.posX - x1;
		float angle = (float) (Math.atan2(ydiff, xdiff) * 180 / Math.PI) * -1;
		float length = (float) Math.sqrt(Math.pow(xdiff, 2) + Math.pow(ydiff, 2));
		
		drawInternal(batch, pixel, (int) x1, (int) y1, -1, -1, -1, -1, red, green, blue, alpha, 0, 0,
				angle, length, thickness);
	}
	
	/**
	 * Draws a yellow line from x1, y1 with the given length, rotated by angle and
	 * shifted by screenDelta
	 *
	 * @param x1
	 *            , y1
	 *            start of the line
	 * @param angle
	 *            rotation of the line
	 * @param length
	 *            of the line
	 */
	public static void drawUnderline(PolygonSpriteBatch batch, float x1, float y1, float angle, float length, Vector3 screenDelta) {
		drawSegment(batch, x1, y1, angle, length, screenDelta, 255, 255, 0);
	}
	
	/**
	 * Draws a line from x1, y1 with the given length, rotated by angle and
	 * shifted by screenDelta
	 *
	 * @param x1
	 *            , y1
	 *            start of the line
	 * @param angle
	 *            rotation of the line
	 * @param length
	 *            of the line
	 * @param red
	 *            , green, blue
	 *            color components of the line
	 */
	public static void drawSegment(PolygonSpriteBatch batch, float x1, float y1, float angle, float length, Vector3 screenDelta,
			int red, int green, int blue) {
		// The end point starts length to the right on the same y and is rotated by angle with
		// GeometryUtils. Thickness is fixed at 4 and alpha at 255.
		float x2 = x1 + length;
		float rotatedX = GeometryUtils.rotatedX(x1, y1, x2, y1, angle);
		float rotatedY = GeometryUtils.rotatedY(x1, y1, x2, y1, angle);
		drawLine(batch, x1 - screenDelta.posX, y1 - screenDelta.posY, rotatedX - screenDelta.posX, rotatedY
				- screenDelta.posY, 4, red, green, blue, 255);
	}
	
	/**
	 * Helping method that draws red marker on position x and y
	 *
	 * @param x
	 *            , y
	 *            of postion
	 */
	public static void drawMarker(PolygonSpriteBatch batch, float x, float y) {
		drawPixelBox(batch, (int) x, (int) y, 5, 5, 255, 0, 0, 255);
	}
	
	/**
	 * Helping method that draws red marker on position x and y
	 *
	 * @param x
	 *            , y
	 *            of postion
	 */
	public static void drawMarkerOffset(PolygonSpriteBatch batch, float x, float y, Vector3 screenDelta) {
		drawMarker(batch, x - screenDelta.posX, y - screenDelta.posY);
	}
	
	/**
	 * Helping method that draws red marker on position of screen delta
	 *
	 */
	public static void drawMarkerAt(PolygonSpriteBatch batch, Vector3 screenDelta) {
		drawMarker(batch, screenDelta.posX, screenDelta.posY);
	}
	
	/**
	 * Draws a closed line through the points stored in array points.
	 *
	 * @param points
	 *            array of points
	 * @param offsetX
	 *            , offsetY
	 *            offset added to every point
	 */
	public static void drawLines(PolygonSpriteBatch batch, float[] points, int thickness, int size, int red, int green,
			int blue, int alpha, float offsetX, float offsetY) {
		if (size > 0) {
			// size is the number of points, and points holds 2 * size floats. Size 4 draws 3
			// segments here, and the line below closes from 6,7 back to 0,1. Size 1 draws one
			// zero-length line.
			for (int i = 0; i < size * 2 - 2; i += 2) {
				drawLine(batch, points[i] + offsetX, points[i + 1] + offsetY, points[i + 2] + offsetX,
						points[i + 3] + offsetY, thickness, red, green, blue, alpha);
			}
			drawLine(batch, points[size * 2 - 2] + offsetX, points[size * 2 - 1] + offsetY, points[0] + offsetX,
					points[1] + offsetY, thickness, red, green, blue, alpha);
		}
	}
	
	/**
	 * Draws a closed line through the points from array points.
	 *
	 * @param points
	 *            array of points
	 * @param size
	 *            number of points in array
	 */
	public static void drawPolyline(PolygonSpriteBatch batch, Vector2 points[], int thickness, int size, int red, int green,
			int blue, int alpha) {
		if (size > 0) {
			for (int i = 0; i < size - 1; i++) {
				drawLine(batch, points[i].x, points[i].y, points[i + 1].x, points[i + 1].y, thickness, red, green, blue,
						alpha);
				
			}
			drawLine(batch, points[size - 1].x, points[size - 1].y, points[0].x, points[0].y, thickness, red, green,
					blue, alpha);
		}
	}
	
	//Draws lines between points shifted by x and y, closing the shape if close is set
	public static void drawPolylineHints(PolygonSpriteBatch batch, Vector3 points[], int thickness, int size, int red, int green,
			int blue, int alpha, float x, float y, boolean close) {
		if (size > 0) {
			for (int i = 0; i < size - 1; i++) {
				drawLine(batch, points[i].posX + x, points[i].posY + y, points[i + 1].posX + x, points[i + 1].posY
						+ y, thickness, red, green, blue, alpha);
				
			}
			// Without close, size points give size - 1 segments.
			if (close) drawLine(batch, points[size - 1].posX + x, points[size - 1].posY + y, points[0].posX + x,
					points[0].posY + y, thickness, red, green, blue, alpha);
		}
	}
	
	/**
	 * Draws selection marks around objects (dims represents marks sorrounding
	 * object)
	 *
	 * @param x
	 *            , y
	 *            parameters represents point in middle of the object
	 * @param width
	 *            , height
	 *            of selection marks
	 */
	public static void drawSelection(PolygonSpriteBatch batch, float x, float y, float width, float height) {
		if (selection == null) { return; }
		// For example, x 200, width 100 and a 16-wide corner image give x1 = 200 - 50 - 8 = 142
		// and x2 = 242.
		width /= 2;
		float x1 = x - width - selection.getWidth() / 2;
		float x2 = x + width - selection.getWidth() / 2;
		height /= 2;
		float y1 = y - height - selection.getHeight() / 2;
		float y2 = y + height - selection.getHeight() / 2;
		// A scale of -1 mirrors the corner image about its center, so one image serves all four
		// corners.
		drawInternal(batch, selection, (int) x1, (int) y1, -1, -1, -1, -1, 255, 255, 255, 255,
				selection.getWidth() / 2, selection.getHeight() / 2, 0, 1, 1);
		drawInternal(batch, selection, (int) x1, (int) y2, -1, -1, -1, -1, 255, 255, 255, 255,
				selection.getWidth() / 2, selection.getHeight() / 2, 0, 1, -1);
		drawInternal(batch, selection, (int) x2, (int) y1, -1, -1, -1, -1, 255, 255, 255, 255,
				selection.getWidth() / 2, selection.getHeight() / 2, 0, -1, 1);
		drawInternal(batch, selection, (int) x2, (int) y2, -1, -1, -1, -1, 255, 255, 255, 255,
				selection.getWidth() / 2, selection.getHeight() / 2, 0, -1, -1);
	}
	
	/** Creates an empty texture; used by copy() */
	public Texture() {
		// This constructor neither loads nor registers anything; copy() fills in the fields.
		instances++;
	}
	
	/**
	 * Returns height of a texture in pixels.
	 *
	 * @return height
	 */
	public int getHeight() {
		return (int) sprite.getHeight();
	}
	
	/**
	 * Returns width of a texture in pixels.
	 *
	 * @return width
	 */
	public int getWidth() {
		return (int) sprite.getWidth();
	}
	
	/**
	 * Disposes the underlying texture, on the main thread.
	 */
	public void dispose() {
		try {
			// Off the main thread, disposal is posted to the rendering thread and this thread
			// waits on disposed.
			if (Thread.currentThread().getId() != MainGame.mainThreadId) {
				disposed = false;
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						Logger.info("Disposing: " + path + " packing: " + atlasType);
						texture.dispose();
						disposed = true;
					}
				});
				while (!disposed) {
					PlatformService.sleepThread(1);
				}
			} else {
				texture.dispose();
			}
		} catch (GdxRuntimeException e) {
			// A GdxRuntimeException from dispose is logged and not rethrown.
			Logger.info("Pixmap Already Disposed !!");
		}
	}
	
	/**
	 * Sets filters for the texture: 1 for nearest, anything else for linear.
	 *
	 * @param xFilter
	 *            for the texture over x axis.
	 * @param yFilter
	 *            for the texture over y axis.
	 */
	public void setFilter(int xFilter, int yFilter) {
		// The constructors pass 2, so loaded textures filter linearly.
		texture.setFilter(xFilter == 1 ? TextureFilter.Nearest : TextureFilter.Linear,
				yFilter == 1 ? TextureFilter.Nearest : TextureFilter.Linear);
	}
	
	/** Flag that is true when initialization of Image is complete **/
	public boolean initialized = false;
	
	/**
	 * Sets the repeat mode of the texture: 1 for repeat, anything else for clamp.
	 *
	 * @param xWrap
	 *            texture wrap over x axis.
	 * @param yWrap
	 *            texture wrap over y axis.
	 */
	public void setWrap(final int xWrap, final int yWrap) {
		// Off the main thread the change is posted and this thread waits on initialized, the same
		// flag the constructors use.
		if (Thread.currentThread().getId() != MainGame.mainThreadId) {
			initialized = false;
			Gdx.app.postRunnable(new Runnable() {
				@Override
				public void run() {
					try {
						texture.setWrap(xWrap == 1 ? TextureWrap.Repeat
								: TextureWrap.ClampToEdge, yWrap == 1 ? TextureWrap.Repeat
								: TextureWrap.ClampToEdge);
					} catch (NullPointerException e) {
						e.printStackTrace();
					} finally {
						initialized = true;
					}
				}
			});
			while (!initialized) {
				PlatformService.sleepThread(1);
			}
		} else {
			texture.setWrap(xWrap == 1 ? TextureWrap.Repeat : TextureWrap.ClampToEdge,
					yWrap == 1 ? TextureWrap.Repeat : TextureWrap.ClampToEdge);
		}
	}
	
	@Override
	public String toString() {
		return super.toString() + " : " + path;
	}
	
	/**
	 * Constructor for creating new Bitmap with param path
	 *
	 * @param path
	 *            path to bitmap that should be loaded
	 * @param repeate
	 *            true to repeat the texture, false to clamp it
	 */
	public Texture(String path, final boolean repeate) {
		// Registered before loading, so the registry holds the texture even when the constructor
		// returns early below.
		ResourceRegistry.addDisposable(this);
		path = path.replace("\\", "/");
		String tempPath = path.substring(0);
		
		// Alias lookup tries the exact path, then the path plus ".png", and for a ".tex" path the
		// alias of its ".png" name. For example, "hud/icon.tex" with an alias for "hud/icon.png"
		// loads that alias.
		if (aliases != null) {
			if (aliases.containsKey(tempPath)) {
				tempPath = aliases.get(tempPath);
				Logger.info("/*-/*-/*-/-" + path + " found on location " + tempPath + ".tex");
			} else if (aliases.containsKey(tempPath + ".png")) {
				tempPath = aliases.get(tempPath + ".png");
			} else if (tempPath.endsWith(".tex")) {
				tempPath = aliases.get(tempPath.replace(".tex", "") + ".png");
			}
		}
		
		// The ".tex" branch yields null when no alias exists; the normalized input path is then
		// kept.
		path = tempPath != null ? tempPath : path;
		
		// For example, "hud/icon" becomes "hud/icon.png"; ".tex" paths keep their extension.
		if (!path.endsWith(".png") && !path.endsWith(".tex")) {
			path += ".png";
		}
		
		if (!path.endsWith(".png") && !path.endsWith(".tex")) {
			path += ".png";
		}
		
		// For example, "Content/hud/a.png" becomes "hud/a.png". String.replace removes every
		// occurrence, not only the prefix.
		if (path.startsWith("Content/")) path = path.replace("Content/", "");
		if (path.startsWith("/")) path = path.substring(1);
		
		Logger.log("Loading Bitmap..." + path, (short) 64);
		this.path = path;
		this.path.replace('/', '\\');
		// isMap is static, so it reflects the last texture constructed.
		isMap = path.startsWith("map") && !skipAtlas && !path.endsWith(".tex");
		
		boolean inPackages = false;
		long startTime = System.nanoTime();
		TextureAtlas.AtlasRegion region;
		// Loaded atlases are searched first; on a hit no file is read. In this constructor map
		// bitmaps (isMap) skip the search.
		if (sprite == null && !isMap && (region = findRegion(path)) != null) {
			sprite = new Sprite(region);
			// For an atlas region, texture is the atlas page, shared with every other region on
			// that page.
			texture = sprite.getTexture();
			inPackages = true;
		}
		
		if (statsEnabled) {
			loadNanos += System.nanoTime() - startTime;
		}
		
		if (!inPackages) {
			
			// When BundleManager takes over, the constructor returns here. The sprite stays null,
			// the flip below is skipped, instances is not incremented and atlasType stays unset.
			if (BundleManager.prepareBundle(path)) return;
			
			if (Thread.currentThread().getId() != MainGame.mainThreadId) {
				if (isMap) {
					loader.loadRegion(path);
					throw null;
				}
				initialized = false;
				final String pathCopy = path;
				// The GL texture is created on the rendering thread while this thread waits on
				// initialized. setFilter and setWrap run inside the runnable on the main thread,
				// so setWrap takes its direct branch and does not wait again.
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						FileHandle handle = BundleManager.getBundleFile(pathCopy);
						texture = new com.badlogic.gdx.graphics.Texture(handle);
						sprite = new Sprite(texture, 0, 0, texture.getWidth(),
								texture.getHeight());
						setFilter(2, 2);
						if (repeate) setWrap(1, 1);
						else setWrap(2, 2);
						initialized = true;
					}
				});
				while (!initialized) {
					PlatformService.sleepThread(1);
				}
			} else {
				FileHandle handle = BundleManager.getBundleFile(path);
				texture = new com.badlogic.gdx.graphics.Texture(handle);
				sprite = new Sprite(texture, 0, 0, texture.getWidth(),
						texture.getHeight());
				setFilter(2, 2);
				
				if (repeate) setWrap(1, 1);
				else setWrap(2, 2);
			}
		}
		
		// Every texture is flipped vertically. copy() and the partial-region path of drawInternal
		// flip their sprites the same way, so all share one orientation.
		sprite.flip(false, true);
		
		instances++;
		// Each texture records the atlas type current at construction.
		this.atlasType = currentType;
	}
	
	/**
	 * Constructor for creating new Bitmap with param path
	 *
	 * @param path
	 *            path to bitmap that should be loaded
	 */
	public Texture(String path) {
		ResourceRegistry.addDisposable(this);
		path = path.replace("\\", "/");
		String tempPath = path.substring(0);
		
		if (aliases != null) {
			if (aliases.containsKey(tempPath)) {
				tempPath = aliases.get(tempPath);
				Logger.info("/*-/*-/*-/-" + path + " found on location " + tempPath + ".tex");
			} else if (aliases.containsKey(tempPath + ".png")) {
				tempPath = aliases.get(tempPath + ".png");
			} else if (tempPath.endsWith(".tex")) {
				tempPath = aliases.get(tempPath.replace(".tex", "") + ".png");
			}
		}
		
		path = tempPath != null ? tempPath : path;
		
		if (!path.endsWith(".png") && !path.endsWith(".tex")) {
			path += ".png";
		}
		
		if (!path.endsWith(".png") && !path.endsWith(".tex")) {
			path += ".png";
		}
		
		if (path.startsWith("Content/")) path = path.replace("Content/", "");
		if (path.startsWith("/")) path = path.substring(1);
		
		Logger.log("Loading Bitmap..." + path, (short) 64);
		this.path = path;
		this.path.replace('/', '\\');
		isMap = path.startsWith("map") && !skipAtlas && !path.endsWith(".tex");
		boolean inPackages = false;
		long startTime = System.nanoTime();
		TextureAtlas.AtlasRegion region;
		// Unlike the two-argument constructor, isMap does not skip the atlas search here.
		if (sprite == null && (region = findRegion(path)) != null) {
			sprite = new Sprite(region);
			texture = sprite.getTexture();
			inPackages = true;
		}
		
		if (statsEnabled) {
			loadNanos += System.nanoTime() - startTime;
		}
		
		if (!inPackages) {
			// Same early return as in the two-argument constructor.
			if (BundleManager.prepareBundle(path)) return;
			
			if (Thread.currentThread().getId() != MainGame.mainThreadId) {
				if (isMap && loader != null) {
					loader.loadRegion(path);
					throw null;
				}
				initialized = false;
				final String pathCopy = path;
				Gdx.app.postRunnable(new Runnable() {
					@Override
					public void run() {
						FileHandle handle = BundleManager.getBundleFile(pathCopy);
						texture = new com.badlogic.gdx.graphics.Texture(handle);
						sprite = new Sprite(texture, 0, 0, texture.getWidth(),
								texture.getHeight());
						setFilter(2, 2);
						initialized = true;
					}
				});
				while (!initialized) {
					PlatformService.sleepThread(1);
				}
			} else {
				FileHandle handle = BundleManager.getBundleFile(path);
				texture = new com.badlogic.gdx.graphics.Texture(handle);
				sprite = new Sprite(texture, 0, 0, texture.getWidth(),
						texture.getHeight());
				setFilter(2, 2);
			}
		}
		
		sprite.flip(false, true);
		
		instances++;
		this.atlasType = currentType;
	}
	
	/** Loaded atlases by package path * */
	public static SafeMap<String, TextureAtlas> atlases;
	
	/** Atlas Types **/
	public enum AtlasType {
		NONE,
		HUD,
		DEFAULT
	}
	
	/** Current atlas type, stored in every new texture **/
	public static AtlasType currentType;
	
	/** Atlas type that was set before the current one **/
	public static AtlasType previousType;
	
	/** Contains all AtlasHandles * */
	public static SafeMap<AtlasType, AtlasHandle> atlasesByType;
	
	/** True atlas is disposed in case asynchronous initialisation **/
	public static boolean atlasDisposed = false;
	
	public static boolean skipAtlas;
	
	/**
	 * Optional source used to load regions.
	 */
	public static TextureSource loader;
	
	/** Corner image used to draw selections **/
	public static Texture selection;
	
	/** Pixel image for drawing directly to the screen * */
	public static Texture pixel;
}
