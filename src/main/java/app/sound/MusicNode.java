/*
 * Plays a music track chosen from level properties when an activator enters a rectangular region,
 * or when a cinematic event or float switch asks for it. Construction reads the properties and
 * builds the region, onLoaded then resolves a named activator entity, and update checks each frame
 * whether that activator or the player is inside. Playback goes through FadeController, whose
 * static pendingFadeTrack is shared by every node: a node whose path already matches it does
 * nothing, and stopMusicPlayer clears it. The playing flag keeps the per-frame check from
 * restarting music until a switch resets it.
 */
package app.sound;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.menu.levelselect.GameplayScreen;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.Logger;
import app.effects.FadeController;
import app.effects.LevelObjectData;
import app.game.BaseScreen;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import game.cinematic.Cinematic;

public class MusicNode extends GameEntity {

   /**
    * Entity looked up by name in onLoaded when activateBy names something other than the player;
    * it stays null if activateBy is empty or the name is not found, and it is ignored when
    * activatedByPlayer is set.
    */
   public GameEntity activator;
   public boolean activatedByPlayer;
   public boolean activatedByOther;
   /**
    * Set once startIfIdle starts music, and from then on update stops checking the region; only
    * the playMusic switch with a value other than 1 or a switch name containing deactivate clears
    * it.
    */
   public boolean playing;
   public String filePath;
   public boolean playSuddenly;
   public float volume;
   /**
    * -1 when the property is missing.
    */
   public int loopCount;

   public Bounds bounds;

   @Override
   public void onEnter() {

   }

   public final void initFromProperties(SafeMap<String, String> props) {

      updateBounds();
      // Bounds takes min x, min y, width and height; updateBounds leaves x and y as the horizontal
      // edges and z and bottomY as the vertical edges, as refreshBounds shows, so the width is y -
      // x.
      bounds = new Bounds(x, z, y - x, bottomY - z);
      String path = props.getOrDefault("filePath", "");
      Logger.log("MUSIC NODE: FILE PATH: " + path);
      // A comma-separated list gives one entry per construction: "a,b,c" splits into three names
      // and PlatformService.randomInt(3) picks the index, after each candidate is logged.
      if (path.contains(",")) {
         String files[] = GeometryUtils.splitString(path, ",");
         for (int ix = 0; ix < files.length; ix++) {
            Logger.log("MUSIC NODE: SOUND NAME: " + files[ix]);
         }
         int index = PlatformService.randomInt(files.length);
         path = files[index];
      }
      this.filePath = path;
      // A non-numeric volume or loopCount makes the parse throw, which aborts construction.
      this.volume = Float.parseFloat(props.getOrDefault("volume", "1"));
      this.loopCount = Integer.parseInt(props.getOrDefault("loopCount", "-1"));

      // "player" tracks GameplayScreen.player, any other non-empty value is an entity name
      // resolved in onLoaded, and an empty value leaves the node to be started only by events and
      // switches.
      String activateBy = props.getOrDefault("activateBy", "");
      activator = null;
      activatedByPlayer = false;
      if (activateBy.equals("player")) {
         activatedByPlayer = true;
      } else if (!activateBy.equals("")) {
         activatedByOther = true;
      }
      // Only the presence of the playSuddenly key matters, not its value; paths containing
      // bossFight get the same behaviour.
      if (props.containsKey("playSuddenly") || filePath.contains("bossFight")) {
         playSuddenly = true;
      }
   }

   public final void updateBounds() {

      // Object-data bounds are offsets from the position, scaled by the entity scale: indices 0
      // and 2 give the horizontal edges, 1 and 3 the vertical edges.
      x = position.posX + objectData.bounds[0] * getScale();
      y = position.posX + objectData.bounds[2] * getScale();
      z = position.posY + objectData.bounds[1] * getScaleY();
      bottomY = position.posY + objectData.bounds[3] * getScaleY();
   }

   @Override
   public void routeCinematicEvent(String eventName, String[] args, Cinematic cinematic) {
      super.routeCinematicEvent(eventName, args, cinematic);
      if (eventName.equals("playMusic")) {
         playMusic();
      } else if (eventName.equals("stopMusic")) {
         FadeController.finishFade();
      }
   }

   /**
    * With no activator and no player flag the result is false, so the node never starts on its
    * own.
    */
   public final boolean isActivatorInside() {
      GameEntity activator1 = activator;
      if (activatedByPlayer) {
         activator1 = GameplayScreen.player;
      }
      boolean result = false;
      if (activator1 != null) {
         result = bounds.containsPoint(activator1.position);
      }
      return result;
   }

   @Override
   public void onLoaded() {
      super.onLoaded();
      if (activatedByOther) {
         activator = LevelManager.sceneEntities.get(objectData.attributes.get("activateBy"));
      }
   }

   @Override
   public boolean intersects(Bounds bounds2D) {

      // The comparisons are strict, so regions that only share an edge do not overlap: with this
      // node spanning x 0 to 10, a box starting at minX 10 makes y > minX false.
      boolean overlaps = (this.x < bounds2D.maxX && this.y > bounds2D.minX && this.z < bounds2D.maxY && this.bottomY > bounds2D.minY);
      return overlaps;
   }

   @Override
   public boolean isActiveNear(Bounds bounds2D) {
      return intersects(bounds2D);
   }

   @Override
   public void update() {
      if (!playing) {
         if (isActivatorInside()) {
            startIfIdle();
         }
      }
   }

   @Override
   public void onSignal(int i) {}

   // music is not started while the screen with id 415 is active
   public final boolean isBlocked() {
      BaseScreen activeScreen = GameplayScreen.activeScreen;
      if (activeScreen != null) {
         if (activeScreen.screenId == 415) {
            return true;
         }
      }
      return false;
   }

   public final void startIfIdle() {
      // When blocked, playing stays false, so update tries again on every later frame while the
      // activator stays inside.
      if (isBlocked()) {
         return;
      }
      playMusic();
      playing = true;
   }

   @Override
   public void onUnhandledFloatSwitch(SwitchActor actor, ToggleSetting setting, String pName, float pValue) {

      if (pName.equals("playMusic")) {
         // Only an exact 1 starts the music; any other value, such as 0 or 0.5, stops it and
         // clears pendingFadeTrack.
         if (pValue == 1f) {
            if (!playing) {
               startIfIdle();
            }
         } else {
            playing = false;
            stopMusicPlayer();
         }
      } else if (pName.contains("deactivate")) {
         playing = false;
      }
   }

   @Override
   public void draw(PolygonSpriteBatch spriteBatch, Vector3 cameraOffset) {

      if (Logger.debugMode && Logger.showBounds) {
         int r = 0x80;
         int g = 0x80;
         int b = 0x80;
         // Gray while idle and a different tint once playing; the box and the label share alpha
         // 100.
         if (playing) {
            r = 0x48;
            g = 0x3d;
            b = 0x8b;
         }

         int alpha = 100;
         Texture.drawPixelRect(spriteBatch, bounds.getScaledX() - cameraOffset.posX, bounds.getScaledY() - cameraOffset.posY, bounds.getScaledWidth(), bounds.getScaledHeight(), r, g, b, alpha);
         Texture.drawTextColoredScaled(spriteBatch, "path:  " + filePath, bounds.getScaledX() - cameraOffset.posX, bounds.getScaledY() - cameraOffset.posY, 0xff, 0xff, 0xff, alpha, 0.5f);
      }
   }

   @Override
   public void refreshBounds() {
      // Recomputes the Bounds object and copies its edges back into x, y, z and bottomY, reversing
      // the mapping used at construction.
      bounds.updateBounds();
      this.x = bounds.minX;
      this.y = bounds.maxX;
      this.z = bounds.minY;
      this.bottomY = bounds.maxY;
   }

   @Override
   public boolean isOwned() {
      return false;
   }

   @Override
   public void onExit() {

   }

   public MusicNode(LevelObjectData levelObjectData) {
      super(levelObjectData);
      initFromProperties(levelObjectData.attributes);
   }

   public void playMusic() {

      // Returns early when this path is already pending, so repeated triggers or several nodes
      // with the same file do not restart it.
      String fadePending = FadeController.pendingFadeTrack;
      if (fadePending != null) {
         if (fadePending.equals(filePath)) {
            return;
         }
      }

      // Recorded before playback starts so that the check above and stopMusicPlayer see it; the
      // volume is halved, so a volume property of 1 plays at 0.5.
      FadeController.pendingFadeTrack = filePath;
      if (playSuddenly) {
         FadeController.fadeIn(volume * 0.5f, filePath, loopCount);
      } else {
         // Without playSuddenly, the call depends on whether a fade is already running: fadeOut
         // when none is, onFadeStart while one is.
         if (!FadeController.isFading()) {
            FadeController.fadeOut(volume * 0.5f, filePath, loopCount);
         } else {
            FadeController.onFadeStart(volume * 0.5f, filePath, loopCount);
         }
      }
   }

   /**
    * Static, so it acts on the shared FadeController state whichever node calls it; clearing
    * pendingFadeTrack lets the next playMusic go ahead even for the same path.
    */
   public static void stopMusicPlayer() {
      FadeController.pendingFadeTrack = null;
      FadeController.stepFade();
   }
}
