/*
 * Holds one camera node's settings, parsed from string maps in the constructor, with each absent
 * setting stored as a sentinel (-999, or 0 for the scroll locks). applyConfig merges another
 * config into this one: most numeric fields are copied only when set, while the flags, delay,
 * activation, kill type and target are copied outright. Scales are stored as reciprocals of the
 * configured numbers, and hard limits as absolute coordinates around the node's origin. The copy
 * constructor duplicates a config and falls back to fixed defaults on a NullPointerException, and
 * drawDebugColored renders the set values as text beside the node.
 */
package app.camera.node;

import app.editor.ErrorReporter;
import app.editor.Logger;
import app.data.SafeMap;
import app.data.Texture;
import app.game.Bounds;
import app.game.LevelManager;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CameraConfig {
   /**
    * Tri-state: 1 when configured as "true", -1 for any other configured text, 0 when absent,
    * which applyConfig treats as unset.
    */
   public byte lockScrollX;
   public byte lockScrollY;
   public boolean trapPlayerX;
   public boolean trapPlayerY;
   public Vector3 camPosition;
   /**
    * Reciprocal of the configured scale, so "2" is stored as 0.5; -999 when absent.
    */
   public float camScale;
   public float scaleMax;
   /**
    * Index into CameraNode.scrollModes, or -999 when not configured.
    */
   public int scrollFunction;
   public float lerp;
   public float camOffsetX;
   public float camOffsetY;
   public float camOffsetYTop;
   public float camOffsetYBottom;
   /**
    * Configured lockDelay times 60; forced to 0 unless at least one axis lock is 1.
    */
   public int lockDelay;
   public int maxActivation;
   /**
    * Copied outright by applyConfig, but not by the copy constructor.
    */
   public CameraNode target;
   public boolean isBonusArea;
   public boolean isBossArea;
   public boolean continueMusic;
   /**
    * -999 means the option is absent; applyConfig copies it as-is, so an unset value clears the
    * receiving config's value.
    */
   public int killOutOfScreenType = -999;
   /**
    * After construction the four hard limits are absolute positions: offsets applied to the
    * origin, or level bounds when ignoreLimits is set.
    */
   public float hardLimitTop;
   public float hardLimitLeft;
   public float hardLimitBottom;
   public float hardLimitRight;
   public boolean ignoreLimits;
   public boolean keepAlive;

   /**
    * Reads the -999 sentinel as a zero offset so callers never see it; getCamOffsetYTop does the
    * same.
    */
   public float getCamOffsetYBottom() {
      return this.camOffsetYBottom == -999.0F ? 0.0F : this.camOffsetYBottom;
   }

   public float getCamOffsetYTop() {
      return this.camOffsetYTop == -999.0F ? 0.0F : this.camOffsetYTop;
   }

   // Takes over every value the new config sets; -999 marks an unset value.
   public void applyConfig(CameraConfig newConfig) {
      if (newConfig == null) {
         ErrorReporter.error("newConfig is null");
      }

      float value;
      // The position is copied component by component into this config's existing Vector3, so
      // this.camPosition must be non-null whenever newConfig has a position.
      if (newConfig.camPosition != null) {
         value = newConfig.camPosition.posX;
         this.camPosition.posX = value;
         value = newConfig.camPosition.posY;
         this.camPosition.posY = value;
         value = newConfig.camPosition.posZ;
         this.camPosition.posZ = value;
      }

      value = newConfig.hardLimitTop;
      if (value != -999.0F) {
         this.hardLimitTop = value;
      }

      value = newConfig.hardLimitBottom;
      if (value != -999.0F) {
         this.hardLimitBottom = value;
      }

      value = newConfig.hardLimitRight;
      if (value != -999.0F) {
         this.hardLimitRight = value;
      }

      value = newConfig.hardLimitLeft;
      if (value != -999.0F) {
         this.hardLimitLeft = value;
      }

      value = newConfig.camOffsetYTop;
      if (value != -999.0F) {
         this.camOffsetYTop = value;
      }

      value = newConfig.camOffsetYBottom;
      if (value != -999.0F) {
         this.camOffsetYBottom = value;
      }

      value = newConfig.camScale;
      if (value != -999.0F) {
         this.camScale = value;
      }

      // An unset scaleMax is not skipped but falls back to camScale, read after camScale may have
      // just been replaced; a new scale of 0.5 with no scaleMax gives scaleMax 0.5.
      value = newConfig.scaleMax;
      if (value == -999.0F) {
         this.scaleMax = this.camScale;
      } else {
         this.scaleMax = value;
      }

      // Zero marks an unset lock, so only 1 or -1 replaces the current value.
      byte lockValue = newConfig.lockScrollX;
      if (lockValue != 0) {
         this.lockScrollX = lockValue;
      }

      lockValue = newConfig.lockScrollY;
      if (lockValue != 0) {
         this.lockScrollY = lockValue;
      }

      int scrollValue = newConfig.scrollFunction;
      if (scrollValue != -999) {
         this.scrollFunction = scrollValue;
      }

      value = newConfig.lerp;
      if (value != -999.0F) {
         this.lerp = value;
      }

      value = newConfig.camOffsetX;
      if (value != -999.0F) {
         this.camOffsetX = value;
      }

      value = newConfig.camOffsetY;
      if (value != -999.0F) {
         this.camOffsetY = value;
      }

      // These are taken over even when unset in newConfig, so a missing flag resets to false, a
      // missing maxActivation or kill type to -999, and target may become null.
      this.trapPlayerX = newConfig.trapPlayerX;
      this.trapPlayerY = newConfig.trapPlayerY;
      this.lockDelay = newConfig.lockDelay;
      this.maxActivation = newConfig.maxActivation;
      this.killOutOfScreenType = newConfig.killOutOfScreenType;
      this.isBonusArea = newConfig.isBonusArea;
      this.isBossArea = newConfig.isBossArea;
      this.continueMusic = newConfig.continueMusic;
      this.target = newConfig.target;
   }

   public void drawDebug(PolygonSpriteBatch batch, Vector3 cameraPos, Vector3 nodePos) {
      this.drawDebugColored(batch, cameraPos, nodePos, 255, 0, 0, 255);
   }

   /**
    * Each line is placed at the node's position relative to the camera, stepping 12.5 units in Y
    * per line, so only set values take a row; with no position and no scales the two trap flags
    * land on rows 0 and 1.
    */
   public void drawDebugColored(PolygonSpriteBatch batch, Vector3 cameraPos, Vector3 nodePos, int red, int green, int blue, int alpha) {
      int row = 0;
      if (this.camPosition != null) {
         byte nextRow = 1;
         Texture.drawTextColoredScaled(batch, "camPosition: " + this.camPosition, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row * 12.5F, red, green, blue, alpha, 0.5F);
         row = nextRow;
      }

      if (this.camScale != -999.0F) {
         // Prints 1/camScale to show the number as written in the config: a stored 0.5 prints 2.0.
         Texture.drawTextColoredScaled(batch, "camScale: " + 1.0F / this.camScale, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row * 12.5F, red, green, blue, alpha, 0.5F);
         ++row;
      }

      if (this.scaleMax != -999.0F) {
         Texture.drawTextColoredScaled(batch, "scaleMax: " + 1.0F / this.scaleMax, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row * 12.5F, red, green, blue, alpha, 0.5F);
         ++row;
      }

      Texture.drawTextColoredScaled(batch, "isTrapPlayerX: " + this.trapPlayerX, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      Texture.drawTextColoredScaled(batch, "isTrapPlayerY: " + this.trapPlayerY, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      String label;
      // Lock rows appear only when set: 1 prints TRUE and -1 prints FALSE.
      if (this.lockScrollX != 0) {
         label = "FALSE";
         if (this.lockScrollX == 1) {
            label = "TRUE";
         }

         Texture.drawTextColoredScaled(batch, "lockX: " + label, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      }

      if (this.lockScrollY != 0) {
         label = "FALSE";
         if (this.lockScrollY == 1) {
            label = "TRUE";
         }

         Texture.drawTextColoredScaled(batch, "lockY: " + label, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      }

      if (this.scrollFunction != -999) {
         // Relies on scrollFunction being a valid index; the parsing constructor stores only an
         // index it matched, or -999.
         Texture.drawTextColoredScaled(batch, "scrollFunction: " + CameraNode.scrollModes[this.scrollFunction], nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      }

      if (this.lerp != -999.0F) {
         Texture.drawTextColoredScaled(batch, "lerp: " + this.lerp, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      }

      if (this.camOffsetX != -999.0F) {
         Texture.drawTextColoredScaled(batch, "camOffsetX: " + this.camOffsetX, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      }

      if (this.camOffsetY != -999.0F) {
         Texture.drawTextColoredScaled(batch, "camOffsetY: " + this.camOffsetY, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      }

      if (this.maxActivation != -999) {
         Texture.drawTextColoredScaled(batch, "maxActivation: " + this.maxActivation, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      }

      if (this.killOutOfScreenType != -999) {
         Texture.drawTextColoredScaled(batch, "killPlayerWhenOutOfScreen: " + this.killOutOfScreenType, nodePos.posX - cameraPos.posX, nodePos.posY - cameraPos.posY + row++ * 12.5F, red, green, blue, alpha, 0.5F);
      }

   }

   /**
    * Replaces all four hard limits with edges of the level's bounds from LevelManager, discarding
    * any per-node limits.
    */
   public void loadLimitsFromLevel() {
      Bounds bounds = LevelManager.getInstance().getLevelBounds();
      this.hardLimitTop = bounds.getBottom();
      this.hardLimitLeft = bounds.getLeft();
      this.hardLimitBottom = bounds.getTop();
      this.hardLimitRight = bounds.getRight();
   }

   @Override
   public String toString() {
      // Prints raw stored values, so sentinels show as -999 and scales as reciprocals.
      return "camPosition:" + this.camPosition + "\ncamScale:" + this.camScale + "\nscaleMax:" + this.scaleMax + "\nisTrapPlayerX:" + this.trapPlayerX + "\nisTrapPlayerY:" + this.trapPlayerY + "\nlockX:" + (int) this.lockScrollX + "\nlockY:" + (int) this.lockScrollY + "\nscrollFunction:" + this.scrollFunction + "\nlerp:" + this.lerp + "\ncamOffsetX:" + this.camOffsetX + "\ncamOffsetY:" + this.camOffsetY;
   }

   /**
    * Parses the node's config map; attributes is read only for its name in error messages, and
    * origin anchors the relative hard limits.
    */
   public CameraConfig(SafeMap<String, String> attributes, SafeMap<String, String> config, Vector3 origin) {
      // A scaleMax below 1 is reported but still stored; "2" becomes 0.5, the same as scale.
      if (config.containsKey("scaleMax")) {
         this.scaleMax = Float.parseFloat(config.get("scaleMax"));
         if (this.scaleMax < 1.0F) {
            ErrorReporter.error("Scale max cannot be less than 1 for " + (String)attributes.get("name"));
         }

         this.scaleMax = 1.0F / this.scaleMax;
      } else {
         this.scaleMax = -999.0F;
      }

      if (config.containsKey("lockScrollX")) {
         // Any text other than exactly "true" locks to -1.
         this.lockScrollX = (byte)(!config.get("lockScrollX").equals("true") ? -1 : 1);
      } else {
         this.lockScrollX = 0;
      }

      if (config.containsKey("lockScrollY")) {
         this.lockScrollY = (byte)(!config.get("lockScrollY").equals("true") ? -1 : 1);
      } else {
         this.lockScrollY = 0;
      }

      // Absent keys leave the trap flags false.
      if (config.containsKey("isTrapPlayerX")) {
         this.trapPlayerX = config.get("isTrapPlayerX").equals("true");
      }

      if (config.containsKey("isTrapPlayerY")) {
         this.trapPlayerY = config.get("isTrapPlayerY").equalsIgnoreCase("true");
      }

      String scrollName = config.get("scrollFunction");
      this.scrollFunction = -999;
      if (scrollName != null) {
         // Case-insensitive match against scrollModes; the loop stops at the first matching index,
         // and no match leaves -999 and reports an error.
         for(int index = 0; index < CameraNode.scrollModes.length; ++index) {
            if (scrollName.equalsIgnoreCase(CameraNode.scrollModes[index])) {
               this.scrollFunction = index;
            }

            if (this.scrollFunction != -999) {
               break;
            }
         }

         if (this.scrollFunction == -999) {
            ErrorReporter.error("Unrecognized scrollFunction " + scrollName + " for " + (String)attributes.get("name"));
         }
      }

      if (config.containsKey("lerp")) {
         this.lerp = Float.parseFloat(config.get("lerp"));
      } else {
         this.lerp = -999.0F;
      }

      // A "-999" default means an absent key yields the same sentinel as an explicit -999 value.
      this.camOffsetX = Float.parseFloat(config.getOrDefault("offsetX", "-999"));
      this.camOffsetY = Float.parseFloat(config.getOrDefault("offsetY", "-999"));
      this.camOffsetYTop = Float.parseFloat(config.getOrDefault("offsetY_top", "-999"));
      this.camOffsetYBottom = Float.parseFloat(config.getOrDefault("offsetY_bottom", "-999"));
      this.ignoreLimits = Boolean.parseBoolean(config.getOrDefault("ignoreLimits", "false"));
      // With ignoreLimits the level bounds replace any hardLimit_ keys; otherwise each given limit
      // is an offset from origin.
      if (this.ignoreLimits) {
         this.loadLimitsFromLevel();
      } else {
         this.hardLimitTop = Float.parseFloat(config.getOrDefault("hardLimit_top", "-999"));
         this.hardLimitLeft = Float.parseFloat(config.getOrDefault("hardLimit_left", "-999"));
         this.hardLimitBottom = Float.parseFloat(config.getOrDefault("hardLimit_bottom", "-999"));
         this.hardLimitRight = Float.parseFloat(config.getOrDefault("hardLimit_right", "-999"));
         // Top and left are subtracted, bottom and right added: with origin.posY 100,
         // hardLimit_top 30 gives 70 and hardLimit_bottom 30 gives 130.
         if (this.hardLimitTop != -999.0F) {
            this.hardLimitTop = origin.posY - this.hardLimitTop;
         }

         if (this.hardLimitBottom != -999.0F) {
            this.hardLimitBottom = origin.posY + this.hardLimitBottom;
         }

         if (this.hardLimitRight != -999.0F) {
            this.hardLimitRight = origin.posX + this.hardLimitRight;
         }

         if (this.hardLimitLeft != -999.0F) {
            this.hardLimitLeft = origin.posX - this.hardLimitLeft;
         }
      }

      if (config.containsKey("scale")) {
         this.camScale = Float.parseFloat(config.get("scale"));
         this.camScale = 1.0F / this.camScale;
      } else {
         this.camScale = -999.0F;
      }

      if (config.containsKey("maxActivation")) {
         // Parsed as a float and then truncated, so "2.9" yields 2.
         this.maxActivation = (int)Float.parseFloat(config.get("maxActivation"));
      } else {
         this.maxActivation = -999;
      }

      // The delay is kept only when an axis lock is 1; the configured value is multiplied by 60,
      // so "1.5" gives 90.
      if (this.lockScrollX != 1 && this.lockScrollY != 1) {
         this.lockDelay = 0;
      } else if (config.containsKey("lockDelay")) {
         this.lockDelay = (int)(Float.parseFloat(config.get("lockDelay")) * 60.0F);
      } else {
         this.lockDelay = 0;
      }

      if (config.containsKey("killPlayerWhenOutOfScreen")) {
         this.killOutOfScreenType = Integer.parseInt(config.get("killPlayerWhenOutOfScreen"));
      } else {
         this.killOutOfScreenType = -999;
      }

      // The key's presence alone sets these flags; its value is never read.
      this.isBonusArea = config.containsKey("isBonusArea");
      this.isBossArea = config.containsKey("isBossArea");
      this.continueMusic = config.containsKey("continueMusic");
      // The timer value goes straight into a new CountdownNode, which this config keeps no
      // reference to.
      if (config.containsKey("timer")) {
         int timer = Integer.parseInt(config.get("timer"));
         new CountdownNode(timer);
      }

      this.keepAlive = config.containsKey("keepAlive");
   }

   /**
    * Copies every field except target, ignoreLimits and keepAlive, with a new Vector3 for the
    * position.
    */
   public CameraConfig(CameraConfig other) {
      try {
         this.camPosition = new Vector3(other.camPosition);
         this.camScale = other.camScale;
         this.scaleMax = other.scaleMax;
         this.trapPlayerX = other.trapPlayerX;
         this.trapPlayerY = other.trapPlayerY;
         this.lockScrollX = other.lockScrollX;
         this.lockScrollY = other.lockScrollY;
         this.scrollFunction = other.scrollFunction;
         this.lerp = other.lerp;
         this.camOffsetX = other.camOffsetX;
         this.camOffsetY = other.camOffsetY;
         this.lockDelay = other.lockDelay;
         this.maxActivation = other.maxActivation;
         this.isBonusArea = other.isBonusArea;
         this.isBossArea = other.isBossArea;
         this.continueMusic = other.continueMusic;
         this.killOutOfScreenType = other.killOutOfScreenType;
         this.camOffsetYBottom = other.camOffsetYBottom;
         this.camOffsetYTop = other.camOffsetYTop;
         this.hardLimitLeft = other.hardLimitLeft;
         this.hardLimitRight = other.hardLimitRight;
         this.hardLimitTop = other.hardLimitTop;
         this.hardLimitBottom = other.hardLimitBottom;
      } catch (NullPointerException e) {
         Logger.log("SETTING CAMNODE DEFAULT VALUES BECAUSE OF NULLPOINTER EXCEPTION");
         this.camPosition = new Vector3(GameplayScreen.player.position);
         this.camScale = 1.0F;
         this.scaleMax = 1.0F;
         this.trapPlayerX = false;
         this.trapPlayerY = false;
         this.lockScrollX = -1;
         this.lockScrollY = -1;
         this.scrollFunction = 1;
         this.lerp = 0.1F;
         this.camOffsetX = 0.5F;
         this.camOffsetY = 0.7F;
         this.camOffsetYTop = 0.7F;
         this.camOffsetYBottom = 0.7F;
         this.isBonusArea = false;
         this.isBossArea = false;
         this.continueMusic = false;
         this.lockDelay = 0;
         this.maxActivation = -999;
         this.killOutOfScreenType = -999;
         this.loadLimitsFromLevel();
      }

   }
}
