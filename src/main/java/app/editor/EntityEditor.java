/*
 * An in-game level editor built on the RecorderBase hooks: onKey turns key codes into a mode
 * string (SELECT, GRAB, ROTATE or SCALE), onRecycle applies pointer motion since lastX/lastY to
 * the selection in that mode, and onRelease ends a transform or picks entities under the pointer.
 * Each entity the editor touches gets an EntitySnapshot in the static entityInfos map. Those
 * snapshots back escape (capture/restore), revert (reset) and saveDelta, which writes changed
 * entities and moved cinematic keyframes to a delta text file. createEntity adds images, skeleton
 * animations or effect timelines from a dropped file into the level's spatial grid. While
 * editedCinematic is set, onRecycle, render and selection work on that cinematic's keyframe
 * timeline instead of on entities.
 */
package app.editor;

import app.data.ConfigLoader;
import app.data.ItemList;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Sound;
import app.data.Texture;
import app.effects.LevelObjectData;
import app.scene.MenuScene;
import app.game.Color2;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.PhysicsActor;
import app.game.Vector3;
import app.camera.node.CameraManager;
import game.cinematic.Cinematic;
import game.cinematic.CinematicManager;
import game.cinematic.Keyframe;
import game.cinematic.Timeline;
import app.cinematic.effect.CinematicEffect;
import app.entity.bone.BoneEntity;
import app.entity.bone.MeshSprite;
import app.entity.bone.MovingPlatform;
import app.entity.bone.PlayerBoundSprite;
import app.entity.bone.SkeletonAnimation;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.viewport.Viewport;
import com.esotericsoftware.spine.Animation;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringBufferInputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.Collections;

import javax.swing.AbstractAction;
import javax.swing.JColorChooser;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.colorchooser.AbstractColorChooserPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Used as a singleton through getInstance. The static active2 flag gates the input and draw hooks:
 * while it is false, onKey reacts to 245 alone, and onRecycle, onPress, onRelease, onAction,
 * render and renderOverlay return at once.
 */
public class EntityEditor extends RecorderBase
{
	/**
	 * Set lazily by getInstance; the constructor does not assign it, so an editor built with new
	 * is not the one the static helpers reach.
	 */
	public static EntityEditor instance;

	/**
	 * Entities being edited, in selection order; the last element counts as the current one for
	 * centring, for Alt+E cinematic editing and for the overlay's name label.
	 */
	public ItemList<GameEntity> selection = new ItemList<GameEntity>();

	/**
	 * Flipped by toggleActive, which mirrors it into MenuScene.rewardPending.
	 */
	public static boolean active2;

	/**
	 * Compared by string switch in onKey, onRecycle and onRelease; it is "" after construction,
	 * which matches no case until toggleActive sets SELECT.
	 */
	public static String mode;

	/**
	 * One snapshot per entity the editor has touched. Grab, rotate and scale call capture on an
	 * entry without a null check, so every selection path creates one first. saveDelta walks the
	 * keys of this map, so an entity removed from it is never written.
	 */
	public static SafeMap<GameEntity, EntitySnapshot> entityInfos = new SafeMap<GameEntity, EntitySnapshot>();

	/**
	 * Flipped by command 244 and read by renderOverlay to choose between the help list and the
	 * one-line hint.
	 */
	public boolean helpVisible;

	/**
	 * The chooser opened most recently; showColorTint hides it before opening another.
	 */
	public JColorChooser colorChooser;

	public JFrame findFrame;

	/**
	 * When non-null, pointer drags move keyframe times, render draws the timeline, and clicks and
	 * box selection pick keyframes instead of entities.
	 */
	public Cinematic editedCinematic;

	/**
	 * World coordinates of the pointer at the start or last step of a drag, used for deltas; -1 in
	 * both means a box selection has no anchor yet.
	 */
	public float lastX;
	public float lastY;

	/**
	 * Set one at a time by commands 52, 53 and 54 in GRAB or SCALE. In GRAB, X moves only when Y
	 * and Z are clear, and Y moves only when X and Z are clear.
	 */
	public boolean constrainX;
	public boolean constrainY;
	public boolean constrainZ;

	public Texture animDiamondIcon = new Texture("/donotdelete/anim_diamond.png");
	public Texture timelineIcon = new Texture("/donotdelete/anim_timeline.png");
	/**
	 * Per cinematic, the selected keyframes keyed by "actor,track,keyframe" indices, for example
	 * "0,2,5" for the sixth keyframe of the third track of the first actor.
	 */
	public SafeMap<GameEntity, SafeMap<String, Keyframe>> selectedKeyframes = new SafeMap<GameEntity, SafeMap<String, Keyframe>>();
	/**
	 * Same keys as selectedKeyframes. saveDelta writes one line for each key here, and render
	 * tints these keyframes red.
	 */
	public SafeMap<GameEntity, SafeMap<String, Keyframe>> movedKeyframes = new SafeMap<GameEntity, SafeMap<String, Keyframe>>();

	public Texture cinematicIcon = new Texture("/donotdelete/cinematic_icon.png");
	public Texture entityIcon = new Texture("/donotdelete/entity_icon.png");

	/**
	 * onKey stamps it with the current time for commands that get past the global chain; onAction
	 * sets it back to -1, which means nothing is pending.
	 */
	public long pendingTime = -1L;

	public boolean boxSelecting = false;

	/**
	 * World point where a shift-release began a pan; -1 means no pan. onRelease sets it and
	 * onPress clears it.
	 */
	public float panStartX = -1.0F;
	public float panStartY = -1.0F;

	public Texture moveGizmo = new Texture("/donotdelete/gizmo_move.png");
	public Texture rotateGizmo = new Texture("/donotdelete/gizmo_rotate.png");
	public Texture scaleGizmo = new Texture("/donotdelete/gizmo_scale.png");

	/**
	 * Leaves menuFrame and contextMenu null on Android and when no display is available, so
	 * showContextMenu can only work on a desktop with a screen.
	 */
	public EntityEditor()
	{
		mode = "";

		// no Swing without a display (a headless run): there is no context menu then
		if (!PlatformService.isAndroid() && !java.awt.GraphicsEnvironment.isHeadless())
		{
			// Dispatches on the item's label text, so each label below must match its string here
			// exactly. Actions that change the level are posted to the game thread with
			// postRunnable, because this listener runs on the Swing event thread. Tint,
			// properties, save and find run directly on the Swing thread.
			ActionListener contextMenuListener = new ActionListener()
			{
				@Override
				public void actionPerformed(ActionEvent event)
				{
					String command = event.getActionCommand();

					if (command.equals("Color Tint (C)"))
					{
						showColorTint();
					}
					else if (command.equals("Duplicate (Shift+D)"))
					{
						Gdx.app.postRunnable(() -> duplicateSelection());
					}
					else if (command.equals("Properties (P)"))
					{
						showAttributes();
					}
					else if (command.equals("Delete (X)"))
					{
						Gdx.app.postRunnable(() -> deleteSelected());
					}
					else if (command.equals("Save (Ctrl+S)"))
					{
						saveDelta();
					}
					else if (command.equals("Revert (Ctrl+Z)"))
					{
						Gdx.app.postRunnable(() -> resetSelection());
					}
					else if (command.equals("Find (Ctrl+F)"))
					{
						showFindDialog();
					}

					// Hides the host frame after any item, so the invisible frame does not stay on
					// screen once the menu closes.
					menuFrame.setVisible(false);
				}
			};

			// An invisible host for the popup; showContextMenu moves it so the menu appears under
			// the pointer.
			menuFrame = new JFrame("Right click menu");

			contextMenu = new JPopupMenu("Menu");

			JMenuItem yamcsItem = new JMenuItem("Color Tint (C)");
			contextMenu.add(yamcsItem);
			yamcsItem.addActionListener(contextMenuListener);

			JMenuItem duplicateItem = new JMenuItem("Duplicate (Shift+D)");
			contextMenu.add(duplicateItem);
			duplicateItem.addActionListener(contextMenuListener);

			JMenuItem propertiesItem = new JMenuItem("Properties (P)");
			contextMenu.add(propertiesItem);
			propertiesItem.addActionListener(contextMenuListener);

			JMenuItem deleteItem = new JMenuItem("Delete (X)");
			contextMenu.add(deleteItem);
			deleteItem.addActionListener(contextMenuListener);

			JMenuItem saveItem = new JMenuItem("Save (Ctrl+S)");
			contextMenu.add(saveItem);
			saveItem.addActionListener(contextMenuListener);

			JMenuItem resetItem = new JMenuItem("Revert (Ctrl+Z)");
			contextMenu.add(resetItem);
			resetItem.addActionListener(contextMenuListener);

			JMenuItem animateItem = new JMenuItem("Animate");
			contextMenu.add(animateItem);
			animateItem.addActionListener(contextMenuListener);

			JMenuItem findItem = new JMenuItem("Find (Ctrl+F)");
			contextMenu.add(findItem);
			findItem.addActionListener(contextMenuListener);

			menuFrame.add(contextMenu);
			menuFrame.setLayout(null);

			contextMenu.addPopupMenuListener(new PopupMenuListener()
			{
				@Override
				public void popupMenuWillBecomeVisible(PopupMenuEvent event)
				{
				}

				@Override
				public void popupMenuWillBecomeInvisible(PopupMenuEvent event)
				{
				}

				@Override
				public void popupMenuCanceled(PopupMenuEvent event)
				{
				}

			});
		}
	}

	/**
	 * Builds the editor on the first call and returns that same object on every later call.
	 */
	public static EntityEditor getInstance()
	{
		if (instance == null)
		{
			instance = new EntityEditor();
		}

		return instance;
	}

	/**
	 * Adds an entity from a file dropped at the pointer and returns it, or returns null when
	 * editing is off, no level is loaded, the user cancels or loading fails. The kind is chosen
	 * from the file's folder, not from the file alone: any .json or .skel in the folder gives
	 * decorationAnimation and any .xml gives decorationVFX, taking the first match in listing
	 * order. Otherwise a .png gives decorationImage, and anything else reaches the unknown-type
	 * alert.
	 */
	public static GameEntity createEntity(String[] paths)
	{
		if (Logger.editorEnabled && LevelManager.getInstance() != null)
		{
			if (!active2)
			{
				return null;
			}
			// Backslashes are normalised so the lastIndexOf("/") splits work on Windows paths; for
			// example "C:\art\tree\tree.png" gives path "C:/art/tree/tree.png", folder
			// "C:/art/tree" and parent "tree".
			String path = paths[0].replace("\\", "/");
			String folder = path.substring(0, path.lastIndexOf("/"));
			String parent = folder.substring(folder.lastIndexOf("/") + 1);

			File[] list = new File(folder).listFiles();

			String lookFor;

			if (path.endsWith(".png"))
			{
				lookFor = "decorationImage";
			}
			else
			{
				lookFor = "default";
			}

			// File.listFiles does not promise an order, so a folder holding both .json and .xml
			// files may resolve to either kind.
			for (int j = 0; j < list.length; j++)
			{
				if (list[j].getAbsolutePath().endsWith(".json") || list[j].getAbsolutePath().endsWith(".skel"))
				{
					lookFor = "decorationAnimation";
					break;
				}

				if (list[j].getAbsolutePath().endsWith(".xml"))
				{
					lookFor = "decorationVFX";
					break;
				}
			}

			switch (lookFor)
			{
				case "decorationImage":
				{
					Viewport camera = GameManager.resources.viewport;
					// Turns the pointer's window position into viewport coordinates and then into
					// world coordinates, so the new entity lands under the cursor.
					Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
					camera.unproject(pos);

					float x = GeometryUtils.viewToWorldX(pos.x);
					float y = GeometryUtils.viewToWorldY(pos.y);

					String name = path;

					// Finds a free scene name by appending a counter: if "…/tree.png" and
					// "…/tree.png1" are both taken, the entity is named "…/tree.png2".
					int i = 0;
					while (LevelManager.sceneEntities.get(name) != null)
					{
						i++;
						name = path + i;
					}

					String simpleName = path.substring(path.lastIndexOf("/") + 1);

					// The level-record fields as strings, in the same form the level loader reads,
					// with position "(x,y,0)"; the map is sealed once all fields are put.
					SafeMap attributes = new SafeMap();
					attributes.put("type", "decorationImage");
					attributes.put("name", name);
					attributes.put("position", "(" + x + "," + y + ",0)");
					attributes.put("rotation", "(0,0,0)");
					attributes.put("scale", "(1,1,1)");
					attributes.put("texture", simpleName);
					// every level record has an attributes line, which loadSprite splits, and the
					// path of its map, from which the texture lookup starts
					attributes.put("attributes", "");
					attributes.put("mapPath", LevelManager.getInstance().mapPaths[0]);
					attributes.seal();

					// The texture is registered under the same simple name the attributes carry in
					// "texture", before createDecorationImage runs.
					LevelManager.getInstance().textures.put(simpleName, new Texture(path));
					GameEntity entity = LevelManager.getInstance().createDecorationImage(attributes);
					// finishMove runs before the grid insert. gridCells is read only after
					// insertAndUpdate, and each of those cells then gets its staticNodes array
					// grown by one, with the entity placed in the new last slot.
					entity.finishMove();
					LevelManager.getInstance().spatialGrid.insertAndUpdate(entity);

					for (int j = 0; j < entity.gridCells.length; j++)
					{
						LevelManager.getInstance().spatialGrid.cells[entity.gridCells[j]].staticNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[entity.gridCells[j]].staticNodes, 1);
						LevelManager.getInstance().spatialGrid.cells[entity.gridCells[j]].staticNodes[LevelManager.getInstance().spatialGrid.cells[entity.gridCells[j]].staticNodes.length - 1] = entity;
					}

					// The change string holds comma-led key=value pairs that toDelta uses.
					// originDirectory is the .png path itself, which duplicateEntity and saveDelta
					// rely on.
					EntitySnapshot snapshot = new EntitySnapshot(entity);
					snapshot.changes = ",type=decorationImage,texture=" + simpleName + ",hashCode=" + entity.hashCode();
					snapshot.originDirectory = path;
					entityInfos.put(entity, snapshot);

					return entity;
				}
				case "decorationAnimation":
				{
					// path2 ends as the last .json or .skel in the listing. animName ends as the
					// name of the last file whose path relative to the folder does not contain
					// "skeleton". For a folder with "skeleton.json", "skeleton.atlas" and
					// "hero.png", that gives path2 = skeleton.json and animName = "hero.png".
					String path2 = null;

					String animName = null;

					for (int i = 0; i < list.length; i++)
					{
						if (list[i].getAbsolutePath().endsWith(".json"))
						{
							path2 = list[i].getAbsolutePath();
						}

						else if (list[i].getAbsolutePath().endsWith(".skel"))
						{
							path2 = list[i].getAbsolutePath();
						}

						if (list[i].getAbsolutePath().replace("\\", "/").replace(folder, "").contains("skeleton"))
						{
							continue;
						}

						animName = list[i].getName();
					}

					SkeletonAnimation animation;

					try
					{
						// The skeleton is loaded from the folder, as JSON or binary according to
						// path2's extension; any failure is printed, reported in a dialog, and
						// ends with null.
						animation = new SkeletonAnimation(folder, 1.0F, path2.endsWith(".json"));
					}
					catch (Exception e)
					{
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "decorationAnimation could not be loaded. Look in console...");
						return null;
					}

					// A throwaway actor is built only to reach the skeleton's animation list
					// through its animState data.
					PhysicsActor dummyActor = new PhysicsActor(null, animation);

					Array anims = dummyActor.camera.animState.getData().getAnimations();

					int count = anims.size;

					String[] stranims = new String[count];

					for (int i = 0; i < count; i++)
					{
						stranims[i] = ((Animation) anims.get(i)).getName();
					}

					// Cancelling or choosing nothing aborts the creation; with a multi-row
					// selection, only the first chosen animation is used.
					String[] strs = pickAnimations(stranims);

					if (strs == null || strs.length == 0)
					{
						return null;
					}

					String strToUse = strs[0];

					Viewport camera = GameManager.resources.viewport;
					Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
					camera.unproject(pos);

					float x = GeometryUtils.viewToWorldX(pos.x);
					float y = GeometryUtils.viewToWorldY(pos.y);

					int i = 0;
					String name = animName;

					while (LevelManager.sceneEntities.get(name) != null)
					{
						i++;
						name = animName + i;
					}

					SafeMap attributes = new SafeMap();
					attributes.put("type", "decorationAnimation");
					attributes.put("name", name);
					attributes.put("position", "(" + x + "," + y + ",0)");
					attributes.put("rotation", "(0,0,0)");
					attributes.put("scale", "(1,1,1)");
					// For animations, "texture" is the folder's last path component, and the
					// animation is cached in polygonCache under that same key before
					// createDecorationAnimation runs.
					attributes.put("texture", parent);
					attributes.put("attributes", "animToSet=" + strToUse);
					attributes.seal();

					LevelManager.getInstance().polygonCache.put(parent, animation);
					GameEntity body = LevelManager.getInstance().createDecorationAnimation(attributes);
					body.finishMove();
					LevelManager.getInstance().spatialGrid.insertAndUpdate(body);

					// Animated entities also go into each cell's dynamicNodes (ticked), unlike images.
					for (int j = 0; j < body.gridCells.length; j++)
					{
						LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].staticNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].staticNodes, 1);
						LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].dynamicNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].dynamicNodes, 1);
						LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].staticNodes[LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].staticNodes.length - 1] = body;
						LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].dynamicNodes[LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].dynamicNodes.length - 1] = body;
					}

					EntitySnapshot snapshot = new EntitySnapshot(body);
					// ref records animName. originDirectory is the folder, which does not end in
					// .png, so duplicateEntity appends a file name before passing it back here.
					snapshot.changes = ",type=decorationAnimation,texture=" + parent + ",animToSet=" + strToUse + ",ref=" + animName + ",hashCode=" + body.hashCode();
					snapshot.originDirectory = folder;

					entityInfos.put(body, snapshot);

					return body;
				}
				// gameReady is forced true while the effect is built and set back to its earlier
				// value on both the failure return and the success return.
				case "decorationVFX":
				{
					String simpleName = new File(path).getName();

					boolean wasReady = app.effects.GameManager.gameReady;

					app.effects.GameManager.gameReady = true;

					String strToUse;

					GameEntity body;

					try
					{
						DocumentBuilderFactory builderFactory = DocumentBuilderFactory.newInstance();

						Document doc;

						try
						{
							// External general and parameter entities are switched off on the
							// factory before data.xml is parsed.
							builderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
							builderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);

							// data.xml is read from the folder whatever .xml file triggered this
							// branch. A parse failure leaves doc null, so the next call throws
							// into the outer catch, which reports the failure and returns null.
							String strXml = ConfigLoader.readAsText(folder + "/data.xml");

							doc = builderFactory.newDocumentBuilder().parse(new StringBufferInputStream(strXml));
						}
						catch (Exception e)
						{
							e.printStackTrace();
							doc = null;
						}

						NodeList effects = doc.getElementsByTagName("EFFECT");

						NodeList foldermodels = doc.getElementsByTagName("FOLDER");

						int length = effects.getLength();

						String[] items = new String[length];

						// Each choice is the first FOLDER element's NAME plus the effect's NAME;
						// for example FOLDER "fx" with EFFECT "spark" gives "fx/spark".
						for (int temp = 0; temp < length; temp++)
						{
							String effectName = ((Element) effects.item(temp)).getAttribute("NAME");

							items[temp] = ((Element) foldermodels.item(0)).getAttribute("NAME") + "/" + effectName;
						}

						strToUse = pickAnimations(items)[0];

						Viewport camera = GameManager.resources.viewport;
						Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
						camera.unproject(pos);

						float x = GeometryUtils.viewToWorldX(pos.x);
						float y = GeometryUtils.viewToWorldY(pos.y);

						String name = simpleName;
						int i = 0;
						while (LevelManager.sceneEntities.get(name) != null)
						{
							i++;
							name = simpleName + i;
						}

						SafeMap attributes = new SafeMap();
						// Recorded as a decorationAnimation with isTimelineFX=true in its
						// attributes line. Unlike the skeleton branch, "texture" holds the full
						// folder path.
						attributes.put("type", "decorationAnimation");
						attributes.put("name", name);
						attributes.put("position", "(" + x + "," + y + ",0)");
						attributes.put("rotation", "(0,0,0)");
						attributes.put("scale", "(1,1,1)");
						attributes.put("texture", folder);
						attributes.put("attributes", "animToSet=" + strToUse + ";isTimelineFX=true");
						attributes.seal();

						// loadSimpleSprite turns the sealed attributes into LevelObjectData, which
						// createDecorationTimelineFX then builds the entity from.
						LevelObjectData objectData = new LevelObjectData();
						objectData.loadSimpleSprite(LevelManager.getInstance(), attributes);

						body = LevelManager.getInstance().createDecorationTimelineFX(objectData);
						body.finishMove();

						LevelManager.getInstance().spatialGrid.insertAndUpdate(body);

						for (int j = 0; j < body.gridCells.length; j++)
						{
							LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].staticNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].staticNodes, 1);
							LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].dynamicNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].dynamicNodes, 1);
							LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].staticNodes[LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].staticNodes.length - 1] = body;
							LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].dynamicNodes[LevelManager.getInstance().spatialGrid.cells[body.gridCells[j]].dynamicNodes.length - 1] = body;
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
						JOptionPane.showMessageDialog(null, "decorationVFX could not be loaded. Look in console...");
						app.effects.GameManager.gameReady = wasReady;
						return null;
					}

					EntitySnapshot snapshot = new EntitySnapshot(body);
					snapshot.changes = ",type=decorationAnimation,texture=" + parent + ",animToSet=" + strToUse + ",ref=" + simpleName + ",hashCode=" + body.hashCode();
					snapshot.originDirectory = folder;

					entityInfos.put(body, snapshot);

					// Appended after the snapshot is stored; the map holds this same object, so
					// the stored entry includes the flag.
					snapshot.changes += ",isTimelineFX=true";

					app.effects.GameManager.gameReady = wasReady;

					return body;
				}

				default:
				{
					// Reached only when the dropped file is not a .png and its folder holds no
					// .json, .skel or .xml.
					PlatformService.showAlert("Unknown", "Unknown entity type");
					return null;
				}
			}
		}

		return null;
	}

	/**
	 * Scales the zoom by (100 - 5 × intensity) / 100: intensity 1 multiplies it by 0.95, -1 by
	 * 1.05, and 20 by 0.
	 */
	public static void adjustZoom(int intensity)
	{
		if (!active2)
		{
			return;
		}

		GameManager.resources.setZoom(GameManager.resources.getZoom() * ((100 - (intensity * 5)) / 100f));
	}

	/**
	 * Turning the editor on also resets mode to SELECT. Turning it off leaves mode as it was.
	 */
	public static void toggleActive()
	{
		if (active2)
		{
			active2 = false;

			MenuScene.rewardPending = false;
		}
		else
		{
			active2 = true;

			MenuScene.rewardPending = true;
			mode = "SELECT";
		}

		Logger.log("show controls");
	}

	/**
	 * Derives the parallax factor from depth: for |z| ≤ 20 it is 0, otherwise it is -z / 1000, so
	 * z = 300 gives -0.3 and z = -500 gives 0.5. The field written differs by type
	 * (parallaxFactor, moveSpeed or parallax), and screenPosition reads the same field back.
	 */
	public static void updateSpeed(GameEntity entity)
	{
		if (entity instanceof PlayerBoundSprite)
		{
			PlayerBoundSprite platform = ((PlayerBoundSprite) entity);

			if (Math.abs(entity.position.posZ) > 20)
			{
				platform.parallaxFactor = -entity.position.posZ / 1000f;
			}
			else
			{
				platform.parallaxFactor = 0;
			}
		}
		else if (entity instanceof MeshSprite || entity instanceof MovingPlatform)
		{
			MeshSprite platform = ((MeshSprite) entity);

			if (Math.abs(entity.position.posZ) > 20)
			{
				platform.moveSpeed = -entity.position.posZ / 1000f;
			}
			else
			{
				platform.moveSpeed = 0;
			}
		}
		else if (entity instanceof BoneEntity)
		{
			BoneEntity bone = ((BoneEntity) entity);

			if (Math.abs(entity.position.posZ) > 20)
			{
				bone.parallax = -entity.position.posZ / 1000f;
			}
			else
			{
				bone.parallax = 0;
			}
		}
	}

	/**
	 * Applies pointer movement according to the current mode. The context menu check comes first,
	 * then shift panning, then keyframe dragging when a cinematic is open, which returns before
	 * any entity transform.
	 */
	@Override
	public void onRecycle()
	{
		if (!active2)
		{
			return;
		}

		// right mouse button without shift opens the context menu
		if (!isShiftDown() && Gdx.input.isButtonPressed(1))
		{
			showContextMenu();
			return;
		}

		if (pendingTime != -1L)
		{
			PlatformService.currentTimeMillis();
		}

		if (LevelManager.getInstance() == null)
		{
			return;
		}

		Viewport camera = GameManager.resources.viewport;
		Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
		camera.unproject(pos);

		float x = GeometryUtils.viewToWorldX(pos.x);
		float y = GeometryUtils.viewToWorldY(pos.y);

		// Shifts the camera by the gap between the pan anchor and the pointer's current world
		// position; for example, an anchor at x = 100 and a pointer now at x = 90 adds 10 to the
		// offset. The anchor itself stays fixed until onPress clears it.
		if (isShiftDown() && LevelManager.getInstance() != null && panStartX != -1.0F)
		{
			LevelManager.getInstance().cameraOffset.posX += (panStartX - x);
			LevelManager.getInstance().cameraOffset.posY += (panStartY - y);
		}

		if (editedCinematic != null)
		{
			if (mode.equals("GRAB"))
			{
				// The map exists here because editCinematic creates it. Each selected keyframe's
				// time moves by the horizontal world delta, truncated to int and clamped to
				// 0..1799: a time of 100 with a delta of 12.7 becomes 112. Copying the keyframe
				// into movedKeyframes is what makes saveDelta write it.
				Object[] keys = selectedKeyframes.get(editedCinematic).keys();

				for (int i = 0; i < keys.length; i++)
				{
					Keyframe frame = selectedKeyframes.get(editedCinematic).get((String) keys[i]);
					frame.time = (int) (frame.time + (x - lastX));
					frame.time = (int) GeometryUtils.clamp(0.0F, 1799.0F, frame.time);

					movedKeyframes.get(editedCinematic).put((String) keys[i], frame);
				}

				lastX = x;
			}

			return;
		}

		switch (mode)
		{
			// Adds the change in the pointer's angle around each entity since the last step, in
			// degrees. atan2 takes dx first, so angles are measured from the +Y axis: with an
			// entity at (0,0), going from (0,10) to (10,0) adds 90. No wrapping is applied.
			case "ROTATE":
			{
				Viewport camera2 = GameManager.resources.viewport;
				Vector2 pos2 = new Vector2(Gdx.input.getX(), Gdx.input.getY());
				camera2.unproject(pos2);

				float x2 = GeometryUtils.viewToWorldX(pos2.x);
				float y2 = GeometryUtils.viewToWorldY(pos2.y);

				for (int j = 0; j < selection.size(); j++)
				{
					GameEntity entity = selection.get(j);

					float rotation = (float) (Math.atan2(x2 - entity.position.posX, y2 - entity.position.posY) * 180.0 / Math.PI);
					float output = (float) (Math.atan2(lastX - entity.position.posX, lastY - entity.position.posY) * 180.0 / Math.PI);

					entity.rotation += (rotation - output);
				}

				lastX = x2;
				lastY = y2;
			}

			break;
			case "GRAB":
			{
				for (int j = 0; j < selection.size(); j++)
				{
					GameEntity entity = selection.get(j);

					if (!constrainY && !constrainZ)
					{
						entity.position.posX += x - lastX;
					}
					if (!constrainX && !constrainZ)
					{
						entity.position.posY += y - lastY;
					}

					// Under a Z constraint, vertical pointer motion changes depth, clamped to
					// ±1000. depthKey follows it and the parallax factor is recomputed.
					if (constrainZ)
					{
						entity.position.posZ += (y - lastY);
						entity.position.posZ = GeometryUtils.clamp(-1000.0F, 1000.0F, entity.position.posZ);
						entity.depthKey = entity.position.posZ;

						updateSpeed(entity);
					}
				}
			}

			// Updated after every entity has moved, so all of them share the same delta for this
			// step.
			lastX = x;
			lastY = y;
			break;

			// lastX and lastY are not updated in SCALE, so diff is measured against the distance
			// at the start of the drag and added to the scale captured then, instead of
			// accumulating per step. Subtracting the camera offset from both points does not
			// change the distances. Example: start 100 units away, now 150, captured scale 1 gives
			// 1 + 50 / 500 = 1.1. The abs(s)/s factor makes a negative scale grow away from zero
			// too.
			case "SCALE":
			{
				for (int j = 0; j < selection.size(); j++)
				{
					GameEntity entity = selection.get(j);

					float relativeX = entity.position.posX - LevelManager.getInstance().cameraOffset.posX;
					float relativeY = entity.position.posY - LevelManager.getInstance().cameraOffset.posY;
					float relativeX2 = x - LevelManager.getInstance().cameraOffset.posX;
					float relativeY2 = y - LevelManager.getInstance().cameraOffset.posY;

					float relativeX3 = lastX - LevelManager.getInstance().cameraOffset.posX;
					float relativeY3 = lastY - LevelManager.getInstance().cameraOffset.posY;

					float distance = GeometryUtils.distance(relativeX, relativeY, relativeX2, relativeY2);
					float distance2 = GeometryUtils.distance(relativeX, relativeY, relativeX3, relativeY3);

					float diff = distance - distance2;

					Logger.log("selected Entity: " + entity.position.posY + ", entityScreenY: " + relativeY + ", distance: " + distance + ", distance2: " + distance2);

					// A Y constraint freezes X scaling, and an X constraint freezes Y scaling.
					if (!constrainY)
					{
						entity.setScaleXY(entityInfos.get(entity).savedScaleX + diff / 500f * Math.abs(entity.getScale()) / entity.getScale(), entity.getScaleY());
					}

					if (!constrainX)
					{
						entity.setScaleXY(entity.getScale(), entityInfos.get(entity).savedScaleY + diff / 500f * Math.abs(entity.getScaleY()) / entity.getScaleY());
					}
				}

				break;
			}

			default:
				break;
		}
	}

	/**
	 * Moves the entity far off the level instead of removing it from the scene. An entity the
	 * editor created or duplicated has its snapshot dropped, so no delta line is written for it.
	 * An entry in entityInfos must already exist.
	 */
	public final void deleteEntity(GameEntity entity)
	{
		entity.position.posX = -999999.0F;
		entity.position.posY = -999999.0F;

		EntitySnapshot entitySnapshot = entityInfos.get(entity);

		if (entitySnapshot.originDirectory == null && !entitySnapshot.changes.contains("duplicateOf"))
		{
			// entities without an origin directory that are not duplicates are marked with delete=true
			entitySnapshot.changes = ",delete=true";
		}
		else
		{
			entityInfos.remove(entity);
		}
	}

	/**
	 * An entity created by the editor is rebuilt through createEntity from its origin. A folder
	 * origin gets a dummy "any_name.png" appended so that createEntity takes the folder as the
	 * path's parent, for example "C:/art/tree" becomes "C:/art/tree/any_name.png". That path
	 * places the copy at the pointer and asks for the animation again. A level entity is rebuilt
	 * from its objectData by the factory for its type. Any other type returns null.
	 */
	public GameEntity duplicateEntity(GameEntity entity)
	{
		if (entityInfos.get(entity).originDirectory != null)
		{
			if (!entityInfos.get(entity).originDirectory.endsWith(".png"))
			{
				return createEntity(new String[]
				{ entityInfos.get(entity).originDirectory + "/any_name.png" });
			}

			return createEntity(new String[]
			{ entityInfos.get(entity).originDirectory });
		}
		else
		{
			if (entity instanceof PlayerBoundSprite)
			{
				GameEntity duplicate = LevelManager.getInstance().createDecorationImage(entity.objectData.properties);
				duplicate.finishMove();
				LevelManager.getInstance().spatialGrid.insertAndUpdate(duplicate);

				for (int i = 0; i < duplicate.gridCells.length; i++)
				{
					LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes, 1);
					LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes[LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes.length - 1] = duplicate;
				}

				EntitySnapshot snapshot = new EntitySnapshot(duplicate);
				// duplicateOf marks the copy for the delta and also makes deleteEntity drop its
				// snapshot instead of recording a delete.
				snapshot.changes = ",duplicateOf=" + entity.name + ",hashCode=" + duplicate.hashCode();

				entityInfos.put(duplicate, snapshot);

				return duplicate;
			}
			else if (entity instanceof MeshSprite)
			{
				GameEntity duplicate = LevelManager.getInstance().createDecorationPolygon(entity.objectData);
				duplicate.finishMove();
				LevelManager.getInstance().spatialGrid.insertAndUpdate(duplicate);

				for (int i = 0; i < duplicate.gridCells.length; i++)
				{
					LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes, 1);
					LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes[LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes.length - 1] = duplicate;
				}

				EntitySnapshot snapshot = new EntitySnapshot(duplicate);
				snapshot.changes = ",duplicateOf=" + entity.name + ",hashCode=" + duplicate.hashCode();

				entityInfos.put(duplicate, snapshot);

				return duplicate;
			}
			else if (entity instanceof BoneEntity)
			{
				GameEntity duplicate = LevelManager.getInstance().createDecorationAnimation(entity.objectData.properties);
				duplicate.finishMove();
				LevelManager.getInstance().spatialGrid.insertAndUpdate(duplicate);

				for (int i = 0; i < duplicate.gridCells.length; i++)
				{
					LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes, 1);
					LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].dynamicNodes = GeometryUtils.expand(LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].dynamicNodes, 1);

					LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes[LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].staticNodes.length - 1] = duplicate;
					LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].dynamicNodes[LevelManager.getInstance().spatialGrid.cells[duplicate.gridCells[i]].dynamicNodes.length - 1] = duplicate;
				}

				EntitySnapshot snapshot = new EntitySnapshot(duplicate);
				snapshot.changes = ",duplicateOf=" + entity.name + ",hashCode=" + duplicate.hashCode();

				entityInfos.put(duplicate, snapshot);

				return duplicate;
			}

			return null;
		}
	}

	/**
	 * Entities that are not Cinematic are ignored. Both keyframe maps are created on first use
	 * because onRecycle, render and the selection methods read them without null checks. The maps
	 * persist per cinematic, so moved keyframes survive leaving and re-entering edit mode.
	 */
	public final void editCinematic(GameEntity entity)
	{
		Logger.log("Edit cinematic:" + entity);

		if (!(entity instanceof Cinematic))
		{
			return;
		}

		editedCinematic = (Cinematic) entity;

		if (selectedKeyframes.get(editedCinematic) == null)
		{
			selectedKeyframes.put(editedCinematic, new SafeMap<String, Keyframe>());
		}

		if (movedKeyframes.get(editedCinematic) == null)
		{
			movedKeyframes.put(editedCinematic, new SafeMap<String, Keyframe>());
		}

	}

	/**
	 * Returns the chosen names, an empty array when OK is pressed with nothing chosen, or null on
	 * cancel or interruption. Off the Swing thread, it re-enters itself on the Swing thread
	 * through invokeAndWait, so the dialog is always built there and the caller blocks until the
	 * user answers. SINGLE_INTERVAL_SELECTION allows one contiguous range.
	 */
	public static String[] pickAnimations(String[] animations)
	{
		String[] output = null;

		if (EventQueue.isDispatchThread())
		{
			JPanel mainPanel = new JPanel();
			mainPanel.add(new JLabel("Select"));

			JList list = new JList(animations);
			list.setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);

			mainPanel.add(new JScrollPane(list));

			int result = JOptionPane.showConfirmDialog(null, mainPanel, "Select Animation", JOptionPane.OK_CANCEL_OPTION, JOptionPane.QUESTION_MESSAGE);

			if (result != JOptionPane.OK_OPTION)
			{
				return null;
			}

			output = new String[list.getSelectedValuesList().size()];

			for (int i = 0; i < output.length; i++)
			{
				output[i] = (String) list.getSelectedValuesList().get(i);
			}

			return output;
		}
		else
		{
			AnimationSelector animationSelector = new AnimationSelector(animations);

			try
			{
				SwingUtilities.invokeAndWait(animationSelector);
				output = animationSelector.getResult();
			}
			catch (InterruptedException | InvocationTargetException e)
			{
				e.printStackTrace();
			}

		}

		return output;
	}

	/**
	 * Hides any open find window, then builds a new one later on the Swing thread with the entity
	 * names as they are at that moment.
	 */
	public final void showFindDialog()
	{
		Logger.log("find entity");

		if (findFrame != null && findFrame.isShowing())
		{
			findFrame.setVisible(false);
		}

		SwingUtilities.invokeLater(new Runnable()
		{
			@Override
			public void run()
			{
				findFrame = new JFrame();
				findFrame.setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);

				JTextField field = new JTextField(100);

				final FindPopup popup = new FindPopup(field, findFrame, entityNames(), Color.WHITE.brighter(), Color.BLUE, Color.RED, .75f)
				{
				};
				JTextField label = popup.getTextField();

				// Bound to key release, so the search runs when Enter comes up, not when it goes
				// down.
				label.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0, true), "Enter released");
				label.getActionMap().put("Enter released", new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent a)
					{
						// the first match is found on the game's thread
						final ArrayList<String> found = FindPopup.filter(popup.items, label.getText());
						if (!found.isEmpty())
						{
							Gdx.app.postRunnable(() -> findEntity(found.get(0)));
							popup.window.setVisible(false);
							findFrame.setVisible(false);
						}
					}
				});

				label.getInputMap(JComponent.WHEN_FOCUSED).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0, true), "Escape released");
				label.getActionMap().put("Escape released", new AbstractAction()
				{
					@Override
					public void actionPerformed(ActionEvent a)
					{
					}
				});

				JPanel mainPanel = new JPanel();

				mainPanel.add(new JLabel("Find"));
				mainPanel.add(field);

				findFrame.add(mainPanel);

				findFrame.pack();
				findFrame.requestFocus();

				Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();

				// Centred horizontally on the screen; the vertical position is half the frame's
				// own height from the top.
				findFrame.setLocation(dim.width / 2 - findFrame.getSize().width / 2, findFrame.getSize().height / 2);

				findFrame.setVisible(true);
			}
		});
	}

	/** The names of the level's entities, sorted: the items Ctrl+F finds among. */
	public static ArrayList<String> entityNames()
	{
		ArrayList<String> names = new ArrayList<String>();
		// With no scene map, the result is an empty list.
		if (LevelManager.sceneEntities != null)
		{
			for (Object name : LevelManager.sceneEntities.keys())
			{
				names.add((String) name);
			}
		}
		Collections.sort(names);
		return names;
	}

	/** Selects the entity of that name, as a click would, and centres the view on it as "." does. */
	public final void findEntity(String name)
	{
		GameEntity entity = LevelManager.sceneEntities.get(name);
		if (entity == null)
		{
			return;
		}
		selection.clear();
		selection.add(entity);
		// A snapshot is made so that grab, revert and save work on the found entity. onKey(56)
		// reuses the centring branch, which does nothing while the editor is inactive.
		if (entityInfos.get(entity) == null)
		{
			entityInfos.put(entity, new EntitySnapshot(entity));
		}
		onKey(56);
	}

	public static void copyFile(File sourceFile, File destFile)
	{
		InputStream in = null;
		OutputStream out = null;
		// the import folder is made only after the copies in saveDelta; unmade, the first save's
		// copy failed and closing the unopened stream threw on the game's thread
		destFile.getAbsoluteFile().getParentFile().mkdirs();

		try
		{
			in = new FileInputStream(sourceFile);
			out = new FileOutputStream(destFile);

			// Copies in 1024-byte chunks until read returns -1 at end of file.
			byte[] buffer = new byte[1024];
			int len;
			while ((len = in.read(buffer)) > 0)
			{
				out.write(buffer, 0, len);
			}
		}
		catch (Exception e)
		{
		}
		finally
		{
			// Each stream is closed in its own try, so a failure closing the input still lets the
			// output close.
			try
			{
				if (in != null)
				{
					in.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
			try
			{
				if (out != null)
				{
					out.close();
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mirrors a directory tree, creating folders as needed and copying each plain file through
	 * copyFile.
	 */
	public static void copyRecursive(File srcFile, File dstFile)
	{
		if (srcFile.isDirectory())
		{
			if (!dstFile.exists())
			{
				dstFile.mkdirs();
			}

			String files[] = srcFile.list();

			for (String file : files)
			{
				File srcFile1 = new File(srcFile, file);
				File dstFile1 = new File(dstFile, file);

				copyRecursive(srcFile1, dstFile1);
			}
		}
		else
		{
			copyFile(srcFile, dstFile);
		}
	}

	public Texture iconFor(GameEntity thisItem)
	{
		if (thisItem instanceof Cinematic)
		{
			return cinematicIcon;
		}
		else
		{
			return entityIcon;
		}
	}

	/**
	 * Maps an effect type to the timeline name written in the delta's "timeline=" field, for
	 * example ROTATION gives "rotation_euler". ANIMATION and ACTION share one name, and any other
	 * type gives "".
	 */
	public String timelineName(CinematicEffect.EffectType type)
	{
		switch (type)
		{

			case LOCATION:
			{
				return "location";
			}
			case ROTATION:
			{
				return "rotation_euler";
			}
			case SCALE:
			{
				return "scale";
			}
			case UV:
			{
				return "uv_layers";
			}
			case VERTEX:
			{
				return "vertices";
			}
			case COLOR:
			{
				return "color";
			}
			case AUDIO:
			{
				return "soundKey";
			}

			case ANIMATION:
			case ACTION:
			{
				return "plugin_cine_action";
			}
			default:
				return "";
		}
	}

	/**
	 * Draws an arrow from the given centre to the pointer's world position; the Vector3 passed in
	 * as label is the camera offset in every call shown.
	 */
	public final void drawRotationMarker(PolygonSpriteBatch batch, float boxCenterX, float boxCenterY, Vector3 label)
	{
		Viewport camera = GameManager.resources.viewport;
		Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
		camera.unproject(pos);

		Texture.drawArrow(batch, boxCenterX, boxCenterY, GeometryUtils.viewToWorldX(pos.x), GeometryUtils.viewToWorldY(pos.y), 3, 0, 0, 0, 255, label);
	}

	/**
	 * Draws a box of entitySize centred on screenPosition, shifted by the camera offset; for
	 * example, centre (100,50) and size (40,20) give left 80, right 120, top 40 and bottom 60.
	 */
	public void drawBounds(PolygonSpriteBatch batch, Vector3 cameraOffset, GameEntity entity, Color2 color)
	{
		Vector3 center = screenPosition(entity);
		Vector3 size = entitySize(entity);

		float left = center.posX - size.posX / 2.0F;
		float right = center.posX + size.posX / 2.0F;
		float top = center.posY - size.posY / 2.0F;
		float bottom = center.posY + size.posY / 2.0F;

		Texture.drawLines(batch, new float[]
		{ left, top, right, top, right, bottom, left, bottom }, 3, 4, color.red, color.green, color.blue, color.alpha, -cameraOffset.posX, -cameraOffset.posY);
	}

	/**
	 * Size by type: texture size for PlayerBoundSprite, padding extents (padding[2] - padding[0],
	 * padding[3] - padding[1]) for mesh sprites, scaled bounds for bones, and otherwise the y - x
	 * and z - bottomY fields of GameEntity.
	 */
	public Vector3 entitySize(GameEntity selection)
	{
		if (selection instanceof PlayerBoundSprite)
		{
			PlayerBoundSprite platform = (PlayerBoundSprite) selection;

			return new Vector3(platform.texture.getWidth(), platform.texture.getHeight());
		}
		else if (selection instanceof MeshSprite || selection instanceof MovingPlatform)
		{
			MeshSprite platform = (MeshSprite) selection;

			return new Vector3(platform.padding[2] - platform.padding[0], platform.padding[3] - platform.padding[1]);
		}
		else if (selection instanceof BoneEntity)
		{
			BoneEntity moving = (BoneEntity) selection;

			return new Vector3(moving.bounds.getScaledWidth(), moving.bounds.getScaledHeight());
		}
		else
		{
			return new Vector3(selection.y - selection.x, selection.z - selection.bottomY);
		}
	}

	/**
	 * Applies parallax as pos + (cameraCentre - pos) × factor on each axis, with the factor forced
	 * to 0 on a locked axis. For example, centre x = 500, pos x = 300 and factor 0.2 give 340.
	 * Other types return the raw position. Hit tests, icons, bounds and the timeline layout all go
	 * through this.
	 */
	public Vector3 screenPosition(GameEntity selection)
	{
		Vector3 output = new Vector3(selection.position.posX, selection.position.posY);

		if (selection instanceof PlayerBoundSprite)
		{
			PlayerBoundSprite platform = (PlayerBoundSprite) selection;

			output.posX = (CameraManager.getCenterX() - platform.position.posX) * (platform.lockX ? 0 : platform.parallaxFactor);
			output.posY = (CameraManager.getCenterY() - platform.position.posY) * (platform.lockY ? 0 : platform.parallaxFactor);

			output.posX += selection.position.posX;
			output.posY += selection.position.posY;

		}
		else if (selection instanceof MeshSprite || selection instanceof MovingPlatform)
		{
			MeshSprite platform = (MeshSprite) selection;

			output.posX = (CameraManager.getCenterX() - platform.position.posX) * (platform.lockX ? 0 : platform.moveSpeed);
			output.posY = (CameraManager.getCenterY() - platform.position.posY) * (platform.lockY ? 0 : platform.moveSpeed);

			output.posX += selection.position.posX;
			output.posY += selection.position.posY;

		}
		else if (selection instanceof BoneEntity)
		{
			BoneEntity moving = (BoneEntity) selection;

			output.posX = (CameraManager.getCenterX() - moving.position.posX) * (moving.lockX ? 0 : moving.parallax);
			output.posY = (CameraManager.getCenterY() - moving.position.posY) * (moving.lockY ? 0 : moving.parallax);

			output.posX += selection.position.posX;
			output.posY += selection.position.posY;

		}

		return output;
	}

	/**
	 * Returns start unchanged on cancel (a null string makes parseFloat throw) and on text that is
	 * not a number.
	 */
	public float promptFloat(String title, float start)
	{
		float rotated = start;

		String result = JOptionPane.showInputDialog(null, title, Float.valueOf(rotated));

		try
		{
			rotated = Float.parseFloat(result);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return rotated;
	}

	/**
	 * Carries names in and the result out of invokeAndWait; run calls pickAnimations on the Swing
	 * thread, which takes its dialog branch.
	 */
	public static class AnimationSelector implements Runnable
	{
		public String[] result;
		public String[] names;

		public AnimationSelector(String... preset)
		{
			this.names = preset;
		}

		public String[] getResult()
		{
			return result;
		}

		@Override
		public void run()
		{
			result = EntityEditor.pickAnimations(names);
		}
	}

	/**
	 * Each of these three checks is true while either of its two key codes is held.
	 */
	public boolean isAltDown()
	{
		return (Gdx.input.isKeyPressed(57) || Gdx.input.isKeyPressed(58));
	}

	public boolean isCtrlDown()
	{
		return (Gdx.input.isKeyPressed(129) || Gdx.input.isKeyPressed(130));
	}

	public boolean isShiftDown()
	{
		return (Gdx.input.isKeyPressed(59) || Gdx.input.isKeyPressed(60));
	}

	/**
	 * Selects everything inside the box between the anchor in lastX/lastY and the pointer, and
	 * ends box mode. The paired comparisons make the box inclusive whichever way it was dragged.
	 * The selection is added to, not cleared. The keyframe branch must repeat render's layout:
	 * rows start at the cinematic's y + 20, each actor header and each track row add lineHeight ×
	 * 0.5 + 10, each actor adds 50 more, and a keyframe sits at x = left + 150 + time.
	 */
	public void selectInBox()
	{
		boxSelecting = false;

		Viewport camera = GameManager.resources.viewport;
		Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
		camera.unproject(pos);

		float anchorInitX = lastX;
		float anchorInitY = lastY;

		float anchorX2 = GeometryUtils.viewToWorldX(pos.x);
		float anchorY2 = GeometryUtils.viewToWorldY(pos.y);

		if (editedCinematic != null)
		{
			int left = (int) screenPosition(editedCinematic).posX - timelineIcon.getWidth() / 2 - 75;
			int totalY = (int) screenPosition(editedCinematic).posY + 20;

			for (int j = 0; j < editedCinematic.actors.size(); j++)
			{
				Timeline timelineEntity = editedCinematic.actors.get(j).switchTargets.get(editedCinematic.getId());
				totalY += Texture.lineHeight() * .5f + 10;

				for (int k = 0; k < timelineEntity.tracks.size(); k++)
				{
					CinematicEffect track = timelineEntity.tracks.get(k);

					for (int l = 0; l < track.keyframes.length; l++)
					{
						Keyframe keyframe = track.keyframes[l];

						float x = (left + 150 + keyframe.time);
						float y = totalY;

						if ((x >= anchorInitX && x <= anchorX2) || (x >= anchorX2 && x <= anchorInitX))
						{
							if ((y >= anchorInitY && y <= anchorY2) || (y >= anchorY2 && y <= anchorInitY))
							{
								// Uses the same "actor,track,keyframe" key as selectKeyframesAt,
								// so a keyframe picked both ways is stored once.
								selectedKeyframes.get(editedCinematic).put(j + "," + k + "," + l, keyframe);
							}
						}
					}

					totalY += Texture.lineHeight() * 0.5f + 10;
				}

				totalY += 50;
			}
		}
		else
		{
			Array drawList = LevelManager.getInstance().drawQueue;

			// Only drawQueue entities are tested here; active cinematics are not, unlike in
			// selectEntityAt.
			for (int i = 0; i < drawList.size; i++)
			{
				GameEntity thisItem = (GameEntity) drawList.get(i);
				Vector3 pos2 = screenPosition(thisItem);

				float x = pos2.posX;

				if ((x >= anchorInitX && x <= anchorX2) || (x >= anchorX2 && x <= anchorInitX))
				{
					float y = pos2.posY;

					if ((y >= anchorInitY && y <= anchorY2) || (y >= anchorY2 && y <= anchorInitY))
					{
						selection.add(thisItem);

						if (entityInfos.get(thisItem) == null)
						{
							entityInfos.put(thisItem, new EntitySnapshot(thisItem));
						}
					}
				}
			}
		}
	}

	/**
	 * Needs an existing snapshot for the entity; resetSelection calls this for each non-null
	 * selected entity.
	 */
	public final void resetEntity(GameEntity entity)
	{
		EntitySnapshot snapshot = entityInfos.get(entity);
		snapshot.reset();
	}

	public final void resetSelection()
	{
		for (int j = 0; j < selection.size(); j++)
		{
			GameEntity selected1 = selection.get(j);
			if (selected1 != null)
			{
				resetEntity(selected1);
			}
		}
	}

	/**
	 * Builds the delta text and replaces delta.txt with it. Each changed snapshot gives a
	 * "name-->delta" line, and each moved keyframe gives a line such as
	 * "intro-->importtype=cinematic,actor=hero,timeline=location,index=3,frameNumber=120". Assets
	 * of entities created in the editor are copied into the import folder next to it.
	 */
	public final void saveDelta()
	{
		Object[] keys = entityInfos.keys();
		String output = "";

		for (int i = 0; i < keys.length; i++)
		{
			GameEntity selected1 = (GameEntity) keys[i];

			if (!(entityInfos.get(selected1).isUnchanged()))
			{
				output += selected1.name + "-->" + entityInfos.get(selected1).toDelta() + "\n";

				if (entityInfos.get(selected1).originDirectory != null)
				{
					// A bone entity made from a folder copies that whole folder to Import/<folder
					// name>/. An image copies its file, so "C:/art/tree/tree.png" goes to
					// Import/tree.png.
					if (selected1 instanceof BoneEntity)
					{
						String name = entityInfos.get(selected1).originDirectory;
						name = name.substring(name.lastIndexOf("/") + 1);
						copyRecursive(new File(entityInfos.get(selected1).originDirectory), new File("c:/Blender/Import/" + name + "/"));
					}
					else if (selected1 instanceof PlayerBoundSprite)
					{
						String name = entityInfos.get(selected1).originDirectory;
						name = name.substring(name.lastIndexOf("/") + 1);

						copyFile(new File(entityInfos.get(selected1).originDirectory), new File("c:/Blender/Import/" + name));
					}
				}
			}
		}

		Object[] cines = movedKeyframes.keys();

		for (int i = 0; i < cines.length; i++)
		{
			Cinematic cine = (Cinematic) cines[i];

			for (int j = 0; j < cine.actors.size(); j++)
			{
				GameEntity actor = cine.actors.get(j);
				Timeline timelineEntity = actor.switchTargets.get(cine.getId());

				for (int k = 0; k < timelineEntity.tracks.size(); k++)
				{
					CinematicEffect track = timelineEntity.tracks.get(k);

					for (int l = 0; l < track.keyframes.length; l++)
					{
						Keyframe keyframe = track.keyframes[l];

						// frameNumber is the keyframe's current time, so a keyframe dragged
						// several times is written once, with its final value.
						if (movedKeyframes.get(cine).get(j + "," + k + "," + l) != null)
						{
							output += cine.name + "-->importtype=cinematic,actor=" + actor.name + ",timeline=" + timelineName(track.type) + ",index=" + keyframe.index + ",frameNumber=" + keyframe.time + "\n";
						}
					}

				}
			}
		}

		PrintWriter writer;
		try
		{
			new File("c:/Blender/Import/").mkdirs();

			writer = new PrintWriter("c:/Blender/Import/delta.txt");
			writer.write(output);

			writer.close();
		}
		catch (FileNotFoundException e)
		{
			e.printStackTrace();
			Log2.show("Error saving file, look in console...", 3000);
			return;
		}

		Log2.show("Saved", 3000);
	}

	/**
	 * The x and y arguments are not used; the pointer is read from Gdx input and unprojected like
	 * elsewhere. Without shift, earlier keyframe picks are cleared. Every keyframe whose diamond
	 * icon contains the pointer is added, not just the first.
	 */
	public final void selectKeyframesAt(int x, int y)
	{
		if (LevelManager.getInstance() == null)
		{
			return;
		}

		// left mouse button
		if (!Gdx.input.isButtonPressed(0))
		{
			return;
		}

		if (!isShiftDown())
		{
			mode = "SELECT";
			selectedKeyframes.get(editedCinematic).clear();
		}

		int left = (int) screenPosition(editedCinematic).posX - timelineIcon.getWidth() / 2 - 75;
		int totalY = (int) screenPosition(editedCinematic).posY + 20;

		for (int j = 0; j < editedCinematic.actors.size(); j++)
		{
			Timeline timelineEntity = editedCinematic.actors.get(j).switchTargets.get(editedCinematic.getId());
			totalY += Texture.lineHeight() * .5f + 10;

			for (int k = 0; k < timelineEntity.tracks.size(); k++)
			{
				CinematicEffect track = timelineEntity.tracks.get(k);

				for (int l = 0; l < track.keyframes.length; l++)
				{
					Keyframe keyframe = track.keyframes[l];

					Viewport camera = GameManager.resources.viewport;
					Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
					camera.unproject(pos);

					float x2 = GeometryUtils.viewToWorldX(pos.x);
					float y2 = GeometryUtils.viewToWorldY(pos.y);

					float x3 = (left + 150 + keyframe.time);
					float y3 = totalY;

					// The hit box is the diamond icon's size centred on the keyframe point,
					// matching where render draws it.
					if (x2 >= x3 - animDiamondIcon.getWidth() / 2 && x2 <= x3 + animDiamondIcon.getWidth() / 2 && y2 >= y3 - animDiamondIcon.getHeight() / 2 && y2 <= y3 + animDiamondIcon.getHeight() / 2)
					{
						selectedKeyframes.get(editedCinematic).put(j + "," + k + "," + l, keyframe);
					}
				}

				totalY += Texture.lineHeight() * 0.5f + 10;
			}

			totalY += 50;
		}
	}

	/**
	 * Converts the given x and y straight to world coordinates without unprojecting, unlike the
	 * other pointer reads. Candidates are the draw queue followed by the active cinematics. The
	 * first within ±15 world units on both axes is added and the search stops; for example, an
	 * entity at (200,100) is hit by a click at (210,92).
	 */
	public final void selectEntityAt(int x, int y)
	{
		if (LevelManager.getInstance() == null)
		{
			return;
		}

		// left mouse button
		if (!Gdx.input.isButtonPressed(0))
		{
			return;
		}

		if (!isShiftDown())
		{
			selection.clear();
		}

		float x2 = GeometryUtils.viewToWorldX(x);
		float y2 = GeometryUtils.viewToWorldY(y);

		Array itemsToSelect = LevelManager.getInstance().drawQueue;
		ItemList<GameEntity> items = new ItemList<GameEntity>();

		for (int i = 0; i < itemsToSelect.size; i++)
		{
			items.add((GameEntity) itemsToSelect.get(i));
		}

		Object[] translateFrom = CinematicManager.activeById.values();

		for (int i = 0; i < translateFrom.length; i++)
		{
			items.add((GameEntity) translateFrom[i]);
		}

		for (int i = 0; i < items.size(); i++)
		{
			GameEntity item = items.get(i);

			Vector3 pos2 = screenPosition(item);

			float x3 = pos2.posX;

			if (x2 >= x3 - 15 && x2 <= x3 + 15)
			{
				float y3 = pos2.posY;

				if (y2 >= y3 - 15 && y2 <= y3 + 15)
				{
					selection.add(item);

					if (entityInfos.get(item) == null)
					{
						entityInfos.put(item, new EntitySnapshot(item));
					}

					return;
				}
			}
		}
	}

	/**
	 * Asks once per entity. After a deletion, j steps back so that the element that moved into
	 * slot j is not skipped.
	 */
	public final void deleteSelected()
	{
		for (int j = 0; j < selection.size(); j++)
		{
			GameEntity selected = selection.get(j);

			if (JOptionPane.showConfirmDialog(null, "Delete " + selected.name + "?", "Delete", JOptionPane.YES_NO_OPTION) == JOptionPane.YES_OPTION)
			{
				deleteEntity(selected);
				selection.remove(selected);
				j--;
			}

		}
	}

	/**
	 * Returns true and stops early when an entity cannot be duplicated; the earlier copies stay in
	 * the level and the selection is unchanged. Otherwise each copy takes its source's position,
	 * depth, rotation, scale and colour, and updateSpeed runs after the depth copy so its parallax
	 * matches. The selection is then replaced by the copies.
	 */
	public final boolean duplicateSelection()
	{
		ItemList<GameEntity> duplicates = new ItemList<GameEntity>();

		for (int j = 0; j < selection.size(); j++)
		{
			GameEntity selected = selection.get(j);

			constrainZ = false;
			constrainY = false;
			constrainX = false;
			GameEntity duplicate = duplicateEntity(selected);

			if (duplicate == null)
			{
				return true;
			}

			duplicate.position.posX = selected.position.posX;
			duplicate.position.posY = selected.position.posY;
			duplicate.position.posZ = (selected.position.posZ);
			duplicate.rotation = (selected.rotation);
			duplicate.setScaleXY(selected.getScale(), selected.getScaleY());
			duplicate.depthKey = (selected.depthKey);
			updateSpeed(duplicate);
			duplicate.color.r = selected.color.r;
			duplicate.color.g = selected.color.g;
			duplicate.color.b = selected.color.b;
			duplicate.color.a = selected.color.a;

			duplicates.add(duplicate);

		}

		selection.clear();

		for (int j = 0; j < duplicates.size(); j++)
		{
			selection.add(duplicates.get(j));
		}

		// start grabbing the duplicates
		onKey(35);
		return false;
	}

	/**
	 * Opens one dialog per selected entity, listing its attributes as key=value text fields;
	 * entities without objectData or attributes are skipped.
	 */
	public final void showAttributes()
	{
		for (int j = 0; j < selection.size(); j++)
		{
			GameEntity selected = selection.get(j);

			if (selected.objectData != null && selected.objectData.attributes != null)
			{
				Object[] keys = selected.objectData.attributes.keys();
				JTextField[] values = new JTextField[keys.length];

				for (int i = 0; i < values.length; i++)
				{
					values[i] = new JTextField();
					values[i].setText(keys[i] + "=" + selected.objectData.attributes.get((String) keys[i]));
				}

				JOptionPane.showMessageDialog(null, values, "Attributes: " + selected.name, JOptionPane.INFORMATION_MESSAGE);
			}
		}
	}

	/**
	 * Both stay null when the constructor skipped the Swing setup.
	 */
	public JPopupMenu contextMenu;
	public JFrame menuFrame;

	/**
	 * The frame is placed 9999 pixels up and left of the pointer and the menu shown 9999 pixels
	 * into it, so the menu lands at the pointer: pointer (300,200) puts the frame at
	 * (-9699,-9799).
	 */
	public final void showContextMenu()
	{
		menuFrame.setLocation(Gdx.input.getX() - 9999, Gdx.input.getY() - 9999);
		menuFrame.setVisible(true);

		contextMenu.show(menuFrame, 9999, 9999);
	}

	/**
	 * Handled in stages: command 245 always toggles the editor, then the editor must be active,
	 * then a chain of global commands (several of which return), then the pendingTime stamp, then
	 * the mode-starting commands, and last a switch on the mode as it stands at that point.
	 * Commands 244, 29 and 66 do not return, so they also reach the mode switch. After 66 has set
	 * SELECT, the ROTATE and SCALE 66 branches are not reached from a key press.
	 */
	@Override
	public void onKey(int command)
	{
		// F2 toggles the editor
		if (command == 245)
		{
			// start(null) runs on the singleton before the flag flips, on every press, whichever
			// way it flips.
			EntityEditor.getInstance().start(null);
			EntityEditor.toggleActive();
			return;
		}

		if (!active2)
		{
			return;
		}

		// F1 toggles the help
		if (command == 244)
		{
			helpVisible = !helpVisible;
		}

		else if (command == 29)
		{
			selection.clear();
		}

		else if (command == 66)
		{
			mode = "SELECT";
			constrainZ = false;
			constrainY = false;
			constrainX = false;

			// Command 66 during a box selection completes it with the pointer as the second
			// corner.
			if (boxSelecting)
			{
				selectInBox();
			}
		}

		else if (command == 47 && isCtrlDown())
		{
			saveDelta();
			return;
		}

		else if (command == 34 && isCtrlDown())
		{
			showFindDialog();
			return;
		}

		//undo last saved edit
		else if (command == 54 && isCtrlDown())
		{
			resetSelection();
			return;
		}

		else if (command == 33 && isAltDown())
		{
			// Alt+E opens the timeline of the last selected entity, if it is a cinematic.
			if (selection.size() > 0)
			{
				editCinematic(selection.get(selection.size() - 1));
			}

			return;
		}

		else if (command == 51 && isAltDown())
		{
			// Alt+W recomputes the cinematic's duration before leaving timeline mode.
			if (editedCinematic != null)
			{
				editedCinematic.resetDuration();
				editedCinematic = null;
				mode = "SELECT";
			}

			return;
		}

		else if (command == 33)
		{
			// E without Alt switches each selected cinematic on or off.
			for (int j = 0; j < selection.size(); j++)
			{
				GameEntity entity = selection.get(j);

				if (entity instanceof Cinematic)
				{
					Cinematic cinematic = ((Cinematic) entity);

					if (cinematic.active)
					{
						cinematic.deactivate();
					}
					else
					{
						cinematic.activate();
					}
				}

			}

			return;
		}

		// center the view on the last selected entity
		else if (command == 56)
		{
			if (selection.size() > 0)
			{
				GameEntity thisItem = selection.get(selection.size() - 1);

				// Sets the offset so that the entity sits at the centre of the screen; for
				// example, position (1500,800) on a 1920×1080 screen gives offset (540,260).
				LevelManager.getInstance().cameraOffset.posX = thisItem.position.posX - GameManager.screenWidth / 2;
				LevelManager.getInstance().cameraOffset.posY = thisItem.position.posY - GameManager.screenHeight / 2;
			}

			return;
		}

		pendingTime = PlatformService.currentTimeMillis();

		// G starts a move: the pointer becomes the delta anchor and each selected entity's state
		// is captured so escape can restore it. constrainZ is not cleared here, and an empty
		// selection leaves the mode unchanged.
		if (command == 35)
		{
			for (int j = 0; j < selection.size(); j++)
			{
				GameEntity selected = selection.get(j);
				mode = "GRAB";
				Viewport camera = GameManager.resources.viewport;
				Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
				camera.unproject(pos);

				lastX = GeometryUtils.viewToWorldX(pos.x);
				lastY = GeometryUtils.viewToWorldY(pos.y);

				entityInfos.get(selected).capture();

				constrainY = false;
				constrainX = false;
			}

			Logger.grabPending = false;
		}

		//z axis move
		else if (command == 71)
		{
			for (int j = 0; j < selection.size(); j++)
			{
				GameEntity selected = selection.get(j);
				selected.position.posZ -= 1;
				selected.position.posZ = GeometryUtils.clamp(-1000.0F, 1000.0F, selected.position.posZ);
				// depthKey follows the depth and the parallax factor is recomputed, as in a
				// Z-constrained drag.
				selected.depthKey = selected.position.posZ;

				updateSpeed(selected);
			}
		}

		//z axis move
		else if (command == 72)
		{
			for (int j = 0; j < selection.size(); j++)
			{
				GameEntity selected = selection.get(j);
				selected.position.posZ += 1;
				selected.position.posZ = GeometryUtils.clamp(-1000.0F, 1000.0F, selected.position.posZ);
				selected.depthKey = selected.position.posZ;

				updateSpeed(selected);
			}
		}

		else if (command == 46 && !mode.equals("ROTATE"))
		{
			if (selection.size() > 0)
			{
				GameEntity selected = selection.get(0);
				mode = "ROTATE";
				Viewport camera = GameManager.resources.viewport;
				Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
				camera.unproject(pos);

				lastX = GeometryUtils.viewToWorldX(pos.x);
				lastY = GeometryUtils.viewToWorldY(pos.y);

				for (int j = 0; j < selection.size(); j++)
				{
					entityInfos.get(selection.get(j)).capture();
				}

				constrainY = false;
				constrainX = false;
				return;
			}
		}

		else if (command == 47)
		{
			for (int j = 0; j < selection.size(); j++)
			{
				GameEntity selected = selection.get(j);
				mode = "SCALE";
				Viewport camera = GameManager.resources.viewport;
				Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
				camera.unproject(pos);

				lastX = GeometryUtils.viewToWorldX(pos.x);
				lastY = GeometryUtils.viewToWorldY(pos.y);

				entityInfos.get(selected).capture();

				constrainY = false;
				constrainX = false;
			}
		}

		else if (command == 31)
		{
			// The Logger's tint flag is cleared once the tint chooser has been opened.
			showColorTint();
			Logger.tintPending = false;
		}

		else if (command == 44)
		{
			showAttributes();
		}

		else if (command == 32 && isShiftDown())
		{
			duplicateSelection();
			return;
		}

		switch (mode)
		{
			case "ROTATE":
			{
				// Codes 22 and 19 turn the selection back one degree, and 21 and 20 turn it
				// forward one.
				if (command == 22)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						selection.get(j).rotation -= 1;
					}
				}

				else if (command == 21)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						selection.get(j).rotation += 1;
					}
				}

				else if (command == 19)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						selection.get(j).rotation -= 1;
					}
				}
				else if (command == 20)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						selection.get(j).rotation += 1;
					}
				}

				// escape restores the captured state
				else if (command == 131)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						GameEntity selected = selection.get(j);
						mode = "SELECT";
						constrainZ = false;
						constrainY = false;
						constrainX = false;

						entityInfos.get(selected).restore();
					}
				}

				else if (command == 66)
				{
					mode = "SELECT";
					constrainZ = false;
					constrainY = false;
					constrainX = false;
				}

				else if (command == 46)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						GameEntity selected = selection.get(j);
						// onKey(66) inside the loop sets SELECT after each prompt, but the loop
						// goes on, so every selected entity is prompted.
						selected.rotation = promptFloat("Enter rotation: " + selected.name, selected.rotation);
						onKey(66);
					}
				}
			}
				break;
			case "SELECT":
			{

				// B starts a box selection. The -1 anchor makes render draw a crosshair until
				// onRelease stores the first corner.
				if (command == 30)
				{
					boxSelecting = true;

					lastY = -1;
					lastX = -1;
				}
				else if (command == 67 || command == 112 || command == 52)
				{
					deleteSelected();
					return;
				}
			}
				break;
			case "GRAB":
			{
				// While a cinematic is open, commands 21 and 22 shift the selected keyframes' time
				// by one frame instead of moving entities.
				if (command == 21)
				{
					if (editedCinematic != null)
					{
						Object[] keys = selectedKeyframes.get(editedCinematic).values();
						for (int j = 0; j < keys.length; j++)
						{
							((Keyframe) keys[j]).time--;
						}
					}
					else
					{
						for (int j = 0; j < selection.size(); j++)
						{
							selection.get(j).position.posX -= 1;
						}
					}
				}
				else if (command == 22)
				{
					if (editedCinematic != null)
					{
						Object[] keys = selectedKeyframes.get(editedCinematic).values();
						for (int j = 0; j < keys.length; j++)
						{
							((Keyframe) keys[j]).time++;
						}
					}
					else
					{
						for (int j = 0; j < selection.size(); j++)
						{
							selection.get(j).position.posX += 1;
						}
					}
				}
				else if (command == 19)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						selection.get(j).position.posY -= 1;
					}
				}
				else if (command == 20)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						selection.get(j).position.posY += 1;
					}
				}
				// escape restores the captured state
				else if (command == 131)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						GameEntity selected = selection.get(j);
						mode = "SELECT";
						constrainZ = false;
						constrainY = false;
						constrainX = false;

						entityInfos.get(selected).restore();

					}
				}

				// first press constrains the axis, second press asks for the value
				else if (command == 52)
				{
					if (constrainX)
					{
						for (int j = 0; j < selection.size(); j++)
						{
							GameEntity selected = selection.get(j);
							selected.position.posX = promptFloat("Enter x: " + selected.name, selected.position.posX);
							onKey(66);
						}
						break;
					}

					constrainX = true;
					constrainY = false;
					constrainZ = false;
				}
				else if (command == 53)
				{
					if (constrainY)
					{
						for (int j = 0; j < selection.size(); j++)
						{
							GameEntity selected = selection.get(j);
							selected.position.posY = promptFloat("Enter y: " + selected.name, selected.position.posY);
							onKey(66);
						}
						break;
					}

					constrainY = true;
					constrainX = false;
					constrainZ = false;
				}
				else if (command == 54)
				{
					// A typed Z goes through the same clamp, depthKey update and parallax update
					// as dragging.
					if (constrainZ)
					{
						for (int j = 0; j < selection.size(); j++)
						{
							GameEntity selected = selection.get(j);
							selected.position.posZ = promptFloat("Enter z: " + selected.name, selected.position.posZ);
							selected.position.posZ = GeometryUtils.clamp(-1000.0F, 1000.0F, selected.position.posZ);
							selected.depthKey = selected.position.posZ;

							updateSpeed(selected);
							onKey(66);
						}
						break;
					}

					constrainX = false;
					constrainY = false;
					constrainZ = true;
				}
			}

			break;

			case "SCALE":
			{
				// Commands 21 and 22 change scale X by 0.01, and 19 and 20 change scale Y. capture
				// runs after each change, so a later drag and escape both start from the changed
				// value.
				if (command == 21)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						GameEntity selected = selection.get(j);
						selected.setScaleXY(selected.getScale() - .01f, selected.getScaleY());
						entityInfos.get(selected).capture();
					}
				}

				else if (command == 22)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						GameEntity selected = selection.get(j);
						selected.setScaleXY(selected.getScale() + .01f, selected.getScaleY());
						entityInfos.get(selected).capture();
					}
				}

				else if (command == 19)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						GameEntity selected = selection.get(j);
						selected.setScaleXY(selected.getScale(), selected.getScaleY() + .01f);
						entityInfos.get(selected).capture();
					}
				}

				else if (command == 20)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						GameEntity selected = selection.get(j);
						selected.setScaleXY(selected.getScale(), selected.getScaleY() - .01f);
						entityInfos.get(selected).capture();
					}
				}

				// escape restores the captured state
				else if (command == 131)
				{
					for (int j = 0; j < selection.size(); j++)
					{
						GameEntity selected = selection.get(j);
						mode = "SELECT";
						constrainZ = false;
						constrainY = false;
						constrainX = false;

						entityInfos.get(selected).restore();
					}
				}

				else if (command == 66)
				{
					mode = "SELECT";
					constrainZ = false;
					constrainY = false;
					constrainX = false;
				}

				// first press constrains the axis, second press asks for the value
				else if (command == 52)
				{
					if (constrainX)
					{
						for (int j = 0; j < selection.size(); j++)
						{
							GameEntity selected = selection.get(j);
							selected.setScaleXY(promptFloat("Enter scale x: " + selected.name, selected.getScale()), selected.getScaleY());
							onKey(66);
						}
						break;
					}

					constrainX = true;
					constrainY = false;
					constrainZ = false;
				}

				else if (command == 53)
				{
					if (constrainY)
					{
						for (int j = 0; j < selection.size(); j++)
						{
							GameEntity selected = selection.get(j);
							selected.setScaleXY(selected.getScale(), promptFloat("Enter scale y: " + selected.name, selected.getScaleY()));
							onKey(66);
						}
						break;
					}

					constrainY = true;
					constrainX = false;
					constrainZ = false;
				}
			}
				break;

			default:
				break;
		}

		// Reached by every command that does not return earlier.
		Texture.setOutlineEnabled(false);
	}

	/**
	 * Opens a modeless chooser for each selected entity; each new one hides the previous chooser
	 * if it is showing. The entity's colour must be in 0..1 for the Color constructor, and edits
	 * are applied live, converting 0..255 back to 0..1 (128 gives about 0.502).
	 */
	public final void showColorTint()
	{
		for (int j = 0; j < selection.size(); j++)
		{
			final GameEntity selected = selection.get(j);

			if (colorChooser != null && colorChooser.isShowing())
			{
				colorChooser.setVisible(false);
			}

			colorChooser = new JColorChooser(new Color(selected.color.r, selected.color.g, selected.color.b, selected.color.a));

			// only the HSL and RGB panels are kept
			for (AbstractColorChooserPanel panel : colorChooser.getChooserPanels())
			{
				if (panel.getDisplayName().equals("HSL") || panel.getDisplayName().equals("RGB"))
				{
					continue;
				}
				colorChooser.removeChooserPanel(panel);
			}
			JDialog dialog = new JOptionPane(colorChooser, JOptionPane.WARNING_MESSAGE).createDialog(null, "Color Tint: " + selected.name);
			dialog.setModal(false);
			dialog.setVisible(true);

			// The listener captures this final copy because the colorChooser field is replaced on
			// the next loop pass.
			final JColorChooser chooser = colorChooser;

			colorChooser.getSelectionModel().addChangeListener(new ChangeListener()
			{
				@Override
				public void stateChanged(ChangeEvent event)
				{
					Color color = chooser.getColor();

					selected.color.r = color.getRed() / 255f;
					selected.color.g = color.getGreen() / 255f;
					selected.color.b = color.getBlue() / 255f;
					selected.color.a = color.getAlpha() / 255f;
				}
			});
		}
	}

	@Override
	public void onAction(int command)
	{
		if (!active2)
		{
			return;
		}

		// Clears the stamp that onKey set.
		pendingTime = -1L;
	}

	@Override
	public void onPress(int x, int y, int k)
	{
		if (!active2)
		{
			return;
		}

		// Dropping the pan anchor stops onRecycle from panning until a shift release sets a new
		// one.
		panStartY = -1;
		panStartX = -1;

		if (boxSelecting)
		{
			selectInBox();
		}
	}

	@Override
	public void onDrag(int a, int b, int c)
	{
	}

	@Override
	public void onUpdate()
	{
	}

	/**
	 * Draws in world space, shifted by the camera offset. With a cinematic open, the screen is
	 * dimmed and the timeline is drawn: a diamond per keyframe, yellow with its time when hovered
	 * or selected, red when moved, faint otherwise. In every other case, icons are drawn for the
	 * draw queue and the active cinematics, with gizmos, labels, bounds and axis guides for the
	 * selection and a hover highlight in SELECT mode.
	 */
	@Override
	public void render(PolygonSpriteBatch b, float a)
	{
		if (!active2)
		{
			return;
		}

		if (LevelManager.getInstance() == null)
		{
			return;
		}

		Vector3 cameraOffset = LevelManager.getInstance().cameraOffset;

		if (editedCinematic != null)
		{
			Texture.drawPixelRect(b, -9999, -9999, 99999, 99999, 0, 0, 0, 150);

			// The layout origin and offsets here must match selectKeyframesAt and selectInBox, or
			// clicks will not land on the drawn diamonds.
			int x = (int) screenPosition(editedCinematic).posX - timelineIcon.getWidth() / 2 - 75;
			int y = (int) screenPosition(editedCinematic).posY + 20;

			Texture.drawText(b, editedCinematic.name, (x + 150 + (timelineIcon.getWidth() / 2) - Texture.textWidth(editedCinematic.name)) - cameraOffset.posX, y - Texture.lineHeight() * 1.5f - timelineIcon.getHeight() - cameraOffset.posY, 0, 255, 0, 255);
			Texture.draw(b, timelineIcon, x + 150 - cameraOffset.posX, y - timelineIcon.getHeight() - cameraOffset.posY);

			int totalY = y;

			for (int j = 0; j < editedCinematic.actors.size(); j++)
			{
				GameEntity actor = editedCinematic.actors.get(j);
				Texture.drawTextScaled(b, actor.name, x - cameraOffset.posX, totalY - cameraOffset.posY - 5, 255, 255, 255, 255, .5f);

				totalY += Texture.lineHeight() * .5f + 10;

				Timeline timelineEntity = actor.switchTargets.get(editedCinematic.getId());

				for (int k = 0; k < timelineEntity.tracks.size(); k++)
				{
					CinematicEffect track = timelineEntity.tracks.get(k);
					String label = "" + track.type;
					Texture.drawTextScaled(b, label, x + 20 - cameraOffset.posX, totalY - cameraOffset.posY - 5, 255, 255, 255, 255, .5f);
					Texture.drawLine(b, x + 20 - cameraOffset.posX, totalY - cameraOffset.posY + Texture.lineHeight() - 12, timelineIcon.getWidth() + x + 150 - cameraOffset.posX, totalY - cameraOffset.posY + Texture.lineHeight() - 12, 2, 128, 128, 128, 100);

					for (int l = 0; l < track.keyframes.length; l++)
					{
						Keyframe keyframe = track.keyframes[l];

						Viewport camera = GameManager.resources.viewport;
						Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
						camera.unproject(pos);

						float x2 = GeometryUtils.viewToWorldX(pos.x);
						float y2 = GeometryUtils.viewToWorldY(pos.y);

						float x3 = keyframe.time + (x + 150);
						float y3 = totalY;

						if ((x2 >= x3 - animDiamondIcon.getWidth() / 2 && x2 <= animDiamondIcon.getWidth() / 2 + x3) && (y2 >= y3 - animDiamondIcon.getHeight() / 2 && y2 <= y3 + animDiamondIcon.getHeight() / 2) || (selectedKeyframes.get(editedCinematic).get(j + "," + k + "," + l) != null))
						{
							Texture.drawTinted(b, animDiamondIcon, (int) (((x3) - animDiamondIcon.getWidth() / 2) - cameraOffset.posX), (int) (y3 - animDiamondIcon.getHeight() / 2 - cameraOffset.posY), 255, 255, 0, 255);
							Texture.drawTextScaled(b, "" + keyframe.time, (int) (((x3) - animDiamondIcon.getWidth() / 2) - cameraOffset.posX), (int) (y3 + animDiamondIcon.getHeight() - cameraOffset.posY), 255, 255, 0, 255, .4f);
						}
						else if (movedKeyframes.get(editedCinematic).get(j + "," + k + "," + l) != null)
						{
							Texture.drawTinted(b, animDiamondIcon, (int) (((x3) - animDiamondIcon.getWidth() / 2) - cameraOffset.posX), (int) (y3 - animDiamondIcon.getHeight() / 2 - cameraOffset.posY), 255, 0, 0, 255);
						}
						else
						{
							Texture.drawTinted(b, animDiamondIcon, (int) (((x3) - animDiamondIcon.getWidth() / 2) - cameraOffset.posX), (int) (y3 - animDiamondIcon.getHeight() / 2 - cameraOffset.posY), 255, 255, 255, 100);
						}

						if (track.type == CinematicEffect.EffectType.AUDIO)
						{
							Sound sound = keyframe.sounds.get(keyframe.soundName);
							if (sound != null)
							{
								// sound length in frames at 60 fps
								int frames = (int) (sound.getDuration() / 1000f * 60f);
								int calced = (int) (((x3) - animDiamondIcon.getWidth() / 2) - cameraOffset.posX);

								int y4 = (int) (y3 + animDiamondIcon.getHeight() / 2 - cameraOffset.posY);

								// The time axis is one world unit per frame, so the green bar ends
								// where a keyframe at time + frames would sit; for example, a 2500
								// ms sound gives 150 frames.
								Texture.drawLine(b, calced, y4, calced + frames, y4, 1, 0, 255, 0, 255);
								Texture.drawTextScaled(b, "" + (keyframe.time + frames), calced + frames, y4, 0, 255, 0, 255, .4f);

							}
						}

					}

					totalY += Texture.lineHeight() * 0.5f + 10;
				}

				totalY += 50;
			}
		}
		else
		{
			Array<GameEntity> items2 = new Array<GameEntity>();

			Array itemsToRender = LevelManager.getInstance().drawQueue;

			for (int i = 0; i < itemsToRender.size; i++)
			{
				items2.add((GameEntity) itemsToRender.get(i));
			}

			Object[] translateTo = CinematicManager.activeById.values();

			for (int i = 0; i < translateTo.length; i++)
			{
				items2.add((GameEntity) translateTo[i]);
			}

			for (int i = 0; i < items2.size; i++)
			{
				GameEntity thisItem = items2.get(i);

				Vector3 pos = screenPosition(thisItem);

				float x = pos.posX;
				float y = pos.posY;

				if (selection.contains(thisItem))
				{
					if (mode.equals("GRAB"))
					{
						Texture.drawTinted(b, moveGizmo, (int) (x - cameraOffset.posX - 15), (int) (y - cameraOffset.posY - (moveGizmo.getHeight()) + 15), 255, 255, 0, 255);
					}
					else if (mode.equals("ROTATE"))
					{
						Texture.drawTinted(b, rotateGizmo, (int) (x - cameraOffset.posX - 15), (int) (y - cameraOffset.posY - (moveGizmo.getHeight()) + 15), 255, 255, 0, 255);
						drawRotationMarker(b, x, y, cameraOffset);
					}
					else if (mode.equals("SCALE"))
					{
						Texture.drawTinted(b, scaleGizmo, (int) (x - cameraOffset.posX - 15), (int) (y - cameraOffset.posY - (moveGizmo.getHeight()) + 15), 255, 255, 0, 255);
						drawRotationMarker(b, x, y, cameraOffset);
					}
					else
					{
						Texture.drawTinted(b, iconFor(thisItem), (int) (x - cameraOffset.posX - iconFor(thisItem).getWidth() / 2), (int) (y - cameraOffset.posY - iconFor(thisItem).getHeight() / 2), 255, 255, 0, 255);
					}

					Texture.drawLabel(b, thisItem.name, (int) (x - cameraOffset.posX - 15), (int) (y - cameraOffset.posY - (moveGizmo.getHeight()) + 15 + (moveGizmo.getHeight() * 1.5f)), Color2.TEXT);

					// With exactly one entity selected, its snapshot text, class name and bounds
					// are also shown.
					if (selection.size() == 1)
					{
						if (entityInfos.get(thisItem) != null)
						{
							Texture.drawLabel(b, entityInfos.get(thisItem).toString(), (int) (x - cameraOffset.posX - 15), (int) (y - cameraOffset.posY - (moveGizmo.getHeight()) + 15 + (moveGizmo.getHeight() * 1.5f)) + 50, Color2.TEXT);
						}
						Texture.drawLabel(b, "entityType: " + thisItem.getClass().getSimpleName(), (int) (x - cameraOffset.posX - 15), (int) (y - cameraOffset.posY - (moveGizmo.getHeight()) + 15 + (moveGizmo.getHeight() * 1.5f)) + 100, Color2.TEXT);

						drawBounds(b, cameraOffset, thisItem, Color2.TEXT);
					}

					// Guide lines for the active constraint: red horizontal for X, green vertical
					// for Y, and blue toward (0,1080) for Z.
					if (constrainX)
					{
						Texture.drawLine(b, -1000, (y - cameraOffset.posY), 2000, (y - cameraOffset.posY), 1, 255, 0, 0, 255);
					}
					else if (constrainY)
					{
						Texture.drawLine(b, (x - cameraOffset.posX), -1000, (x - cameraOffset.posX), 2000, 1, 0, 255, 0, 255);
					}
					else if (constrainZ)
					{
						Texture.drawLine(b, (x - cameraOffset.posX), (y - cameraOffset.posY), 0, (1080), 1, 0, 0, 255, 255);
					}
				}
				else if (mode.equals("SELECT"))
				{
					Viewport camera = GameManager.resources.viewport;
					Vector2 pos2 = new Vector2(Gdx.input.getX(), Gdx.input.getY());
					camera.unproject(pos2);

					float X2 = GeometryUtils.viewToWorldX(pos2.x);
					float Y2 = GeometryUtils.viewToWorldY(pos2.y);

					Vector3 pos128 = screenPosition(thisItem);

					if (X2 >= pos128.posX - 15 && X2 <= pos128.posX + 15 && Y2 >= pos128.posY - 15 && Y2 <= pos128.posY + 15)
					{
						// Bounds are drawn on hover only outside box selection and when lastX is
						// not the -1 no-anchor value.
						if (!boxSelecting && lastX != -1)
						{
							drawBounds(b, cameraOffset, thisItem, Color2.HOVER);
						}
						Texture.drawTinted(b, iconFor(thisItem), (int) (x - cameraOffset.posX - iconFor(thisItem).getWidth() / 2), (int) (y - cameraOffset.posY - iconFor(thisItem).getHeight() / 2), 255, 255, 255, 255);
						Texture.drawLabel(b, "" + thisItem.name, (int) (x - cameraOffset.posX - 15), (int) (y - cameraOffset.posY - (moveGizmo.getHeight()) + 15 + (moveGizmo.getHeight() * 1.5f)), Color2.TEXT);
					}
					else
					{
						// changed entities are drawn red
						if (entityInfos.get(thisItem) != null && !entityInfos.get(thisItem).isUnchanged() || movedKeyframes.get(thisItem) != null && movedKeyframes.get(thisItem).size() > 0)
						{
							// A cinematic counts as changed when its movedKeyframes map is not
							// empty.
							Texture.drawTinted(b, iconFor(thisItem), (int) (x - cameraOffset.posX - iconFor(thisItem).getWidth() / 2), (int) (y - cameraOffset.posY - iconFor(thisItem).getHeight() / 2), 255, 0, 0, 255);
						}
						else
						{
							Texture.drawTinted(b, iconFor(thisItem), (int) (x - cameraOffset.posX - iconFor(thisItem).getWidth() / 2), (int) (y - cameraOffset.posY - iconFor(thisItem).getHeight() / 2), 255, 255, 255, 100);
						}
					}
				}
			}
		}

		// With an anchor, a translucent rectangle is drawn from the anchor to the pointer; without
		// one, a crosshair is drawn through the pointer.
		if (boxSelecting)
		{
			Viewport camera = GameManager.resources.viewport;
			Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
			camera.unproject(pos);

			float x2 = GeometryUtils.viewToWorldX(pos.x);
			float y2 = GeometryUtils.viewToWorldY(pos.y);

			if (lastX != -1)
			{
				Texture.drawPixelRect(b, lastX - LevelManager.getInstance().cameraOffset.posX, lastY - LevelManager.getInstance().cameraOffset.posY, x2 - lastX, y2 - lastY, 57, 247, 23, 100);
			}
			else
			{
				Texture.drawLine(b, -9999, y2 - cameraOffset.posY, (9999), y2 - cameraOffset.posY, 5, 57, 247, 23, 255);
				Texture.drawLine(b, x2 - cameraOffset.posX, (-9999), x2 - cameraOffset.posX, (9999), 5, 57, 247, 23, 255);
			}
		}
	}

	/**
	 * Screen-space text, skipped while a cinematic is open. The help and hint lines are drawn at
	 * half scale, so half their width is halved again to centre them: a text width of 400 shifts
	 * the line left by 100.
	 */
	@Override
	public void renderOverlay(PolygonSpriteBatch batch)
	{
		if (!active2)
		{
			return;
		}

		if (editedCinematic != null)
		{
			return;
		}

		Texture.drawLabelScaled(batch, "MODE: " + mode, GameManager.screenWidth * .05f, GameManager.screenHeight * .85f, Color2.TEXT, .5f);

		if (selection.size() > 0)
		{
			Texture.drawLabelScaled(batch, selection.get(selection.size() - 1).name, GameManager.screenWidth * .05f, GameManager.screenHeight * .9f, Color2.TEXT, .5f);
		}

		if (helpVisible)
		{
			int lineSpacing = (int) (Texture.lineHeight() * 1.5f);
			int y = 100;

			Texture.drawLabel(batch, "1. Translate, Rotate, Scale - Hotkeys: G, R, S", 100, y, Color2.HELP_TEXT);
			y += lineSpacing;
			Texture.drawLabel(batch, "2. Type values - Hotkeys: G-XX, G-YY, G-ZZ, RR, S-XX, S-YY", 100, y, Color2.HELP_TEXT);
			y += lineSpacing;
			Texture.drawLabel(batch, "3. Draw order change - Hotkeys: [, ], G-Z", 100, y, Color2.HELP_TEXT);
			y += lineSpacing;
			Texture.drawLabel(batch, "4. View PAN or Zoom like blender - Hotkeys: Shift + Mouse Drag, Mouse Scroll", 100, y, Color2.HELP_TEXT);
			y += lineSpacing;
			Texture.drawLabel(batch, "5. Multiple object selection - Hotkeys: Hold Shift", 100, y, Color2.HELP_TEXT);
			y += lineSpacing;
			Texture.drawLabel(batch, "6. Box select - Hotkeys: B + Mouse Drag", 100, y, Color2.HELP_TEXT);
			y += lineSpacing;
			Texture.drawLabel(batch, "7. Right click - more options", 100, y, Color2.HELP_TEXT);
			Texture.drawLabel(batch, "7. Cinematic Edit - Hotkeys: Alt+E, Alt+W", 100, y + lineSpacing, Color2.HELP_TEXT);

			Texture.drawLabelScaled(batch, "Press f1 to dismiss help", GameManager.screenWidth / 2 - Texture.textWidth("Press f1 to dismiss help") / 2 * .5f, GameManager.screenHeight - (Texture.lineHeight() * 2), Color2.TEXT, .5f);
		}
		else
		{
			Texture.drawLabelScaled(batch, "Cinematic edit support added, press f1 to see", GameManager.screenWidth / 2 - Texture.textWidth("Cinematic edit support added, press f1 to see") / 2 * .5f, GameManager.screenHeight - (Texture.lineHeight() * 2), Color2.TEXT, .5f);
		}
	}

	@Override
	public void onResume()
	{
	}

	@Override
	public void init()
	{
	}

	@Override
	public void onEnd()
	{

	}

	@Override
	public void onStart(String command)
	{

	}

	@Override
	public void onCommandArgs(int a, int b, String[] command)
	{

	}

	@Override
	public void onStop(String command)
	{

	}

	@Override
	public void onTouch(int command, int a)
	{

	}

	/**
	 * A release with shift stores the pan anchor. During a box selection, it stores the box's
	 * first corner and stops. Otherwise it clears the constraints, ends any transform by returning
	 * to SELECT, or in SELECT picks keyframes or an entity at the release point.
	 */
	@Override
	public void onRelease(int a, int x, int y)
	{
		if (!active2)
		{
			return;
		}

		// remember where a shift drag pan starts
		if (isShiftDown() && LevelManager.getInstance() != null)
		{
			Viewport camera = GameManager.resources.viewport;
			Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
			camera.unproject(pos);

			panStartX = GeometryUtils.viewToWorldX(pos.x);
			panStartY = GeometryUtils.viewToWorldY(pos.y);
		}

		if (boxSelecting)
		{
			Viewport camera = GameManager.resources.viewport;
			Vector2 pos = new Vector2(Gdx.input.getX(), Gdx.input.getY());
			camera.unproject(pos);

			lastX = GeometryUtils.viewToWorldX(pos.x);
			lastY = GeometryUtils.viewToWorldY(pos.y);

			return;
		}

		constrainZ = false;
		constrainY = false;
		constrainX = false;

		switch (mode)
		{
			case "GRAB":
			case "SCALE":
			case "ROTATE":
				mode = "SELECT";
				break;
			case "SELECT":
			{
				if (editedCinematic != null)
				{
					selectKeyframesAt(x, y);
				}
				else
				{
					selectEntityAt(x, y);
				}
			}

			break;
			default:
				break;
		}
	}
}
