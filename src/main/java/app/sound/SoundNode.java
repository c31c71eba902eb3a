/*
 * Plays a sound effect from level properties when an activator enters a rectangular region, or on
 * cinematic events and float switches, and keeps the channel id that SoundManager returns.
 * Construction picks the path, looks up and preloads the sound id and builds the region; onLoaded
 * resolves a named activator. Each update refreshes the region, starts the sound once the
 * activator is inside, then runs tickFade. tickFade applies speedScale times volume to the channel
 * from time to time, stops the sound when that gain reaches zero and restarts a looping sound once
 * the gain is positive again, with resumePending linking the stop to the restart.
 */
package app.sound;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.menu.levelselect.GameplayScreen;
import app.camera.node.CameraManager;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Sound;
import app.data.Texture;
import app.editor.Logger;
import app.effects.LevelObjectData;
import app.effects.SoundManager;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import game.cinematic.Cinematic;

public class SoundNode extends GameEntity {

	public String filePath;
	public GameEntity activator;
	public boolean activatedByPlayer;
	public boolean activatedByOther;
	/**
	 * Every play, stop and isPlaying call goes through this id from SoundManager.soundIdForPath.
	 */
	public int soundId;
	/**
	 * -1 until the first play, and tickFade does nothing while it stays -1.
	 */
	public long channelId = -1L;
	/**
	 * Set when the sound was stopped by zero gain or by texture cleanup so tickFade can restart
	 * it; stops from a cinematic or a switch clear it.
	 */
	public boolean resumePending;
   /**
    * Set from startSound's result the first time the activator is inside; that result is true, so
    * the automatic start happens at most once.
    */
   public boolean started;
	public float volume;
	public int loopCount;
   /**
    * Frames counted since the last volume sync in tickFade.
    */
   public int frameCounter2;

	public Bounds bounds;

	public SoundNode(LevelObjectData levelObjectData) {
		super(levelObjectData);
      initFromProperties(levelObjectData.attributes);
	}

   public final void initFromProperties(SafeMap<String, String> props) {
		updateBounds();
		bounds = new Bounds(x, z, y - x, bottomY - z);

		String path = props.getOrDefault("filePath", "");
		// For a comma-separated list, one entry is picked at random, so "a,b" chooses between two
		// files per construction.
		if (path.contains(",")) {
			String paths[] = GeometryUtils.splitString(path, ",");
			int index = PlatformService.randomInt(paths.length);
			path = paths[index];
		}
		this.filePath = path;
		// The id is resolved and preloaded here, so later plays need only the id.
		soundId = SoundManager.soundIdForPath(path);

      SoundManager.preloadSound(soundId);

		this.volume = Float.parseFloat(props.getOrDefault("volume", "1"));
		this.loopCount = Integer.parseInt(props.getOrDefault("loopCount", "-1"));

		float pitch = Float.parseFloat(props.getOrDefault("pitch", "0"));

		// "player" tracks GameplayScreen.player, any other non-empty value is an entity name
		// resolved in onLoaded, and an empty value leaves only events and switches to start the
		// sound.
		String activateBy = props.getOrDefault("activateBy", "");
		activator = null;
		activatedByPlayer = false;
		if (activateBy.equals("player")) {
			activatedByPlayer = true;
		} else if (!activateBy.equals("")) {
			activatedByOther = true;
		}
	}

	public final void updateBounds() {
		x = position.posX + objectData.bounds[0] * getScale();
		y = position.posX + objectData.bounds[2] * getScale();
		z = position.posY + objectData.bounds[1] * getScaleY();
		bottomY = position.posY + objectData.bounds[3] * getScaleY();
	}

	@Override
   public void routeCinematicEvent(String eventName, String[] args, Cinematic cinematic) {
      super.routeCinematicEvent(eventName, args, cinematic);
      if (eventName.equals("playSound")) {
         playSound();
      } else if (eventName.equals("stopSound")) {
         stopSound();
         resumePending = false;
      }
   }

	/**
	 * Sets the playing channel's volume to the current gain speedScale times volume; a gain of 0
	 * or below stops the sound and marks it for resume.
	 */
	public final void fadeOut() {
		Sound sound = SoundManager.getSound(soundId);
		if (sound.isPlaying(channelId)) {
			float currentVolume = speedScale * volume;
			sound.setVolume(channelId, currentVolume);
			if (speedScale * volume <= 0) {
				stopSound();
				resumePending = true;
			}
		}
	}

	public final void stopSound() {
      SoundManager.updateSoundInstance(soundId, channelId);
	}

	public final boolean startSound() {
		boolean result = true;
		// A new channel starts only when the current one is not playing, so repeated calls do not
		// stack copies; loopCount -1 becomes the looping flag.
		if (!SoundManager.getSound(soundId).isPlaying(channelId)) {
			String tag = "SOUND from " + this + ", path: " + filePath;
			channelId = SoundManager.playSoundWithTag(soundId, speedScale * volume, loopCount == -1, tag);
		}

		return result;
	}


	@Override
	public boolean isActiveNear(Bounds bounds) {
		// Strict comparisons, so regions that only touch at an edge do not count as overlapping.
		boolean overlaps = (x < bounds.maxX && y > bounds.minX && z < bounds.maxY && bottomY > bounds.minY);
		return overlaps;
	}


	@Override
	public void cleanupTextures() {
		super.cleanupTextures();
		// A sound still playing at texture cleanup is stopped and flagged, so tickFade can restart
		// it later if it loops.
		if (SoundManager.isSoundPlaying(soundId, channelId)) {
			stopSound();
			resumePending = true;
		}
	}

	@Override
	public void update() {
		// The region is refreshed before the containment test on every frame.
		bounds.updateBounds();

      if (!started) {
         if (isActivatorInside()) {
            started = startSound();
         }
      }
		tickFade();
	}

	public final boolean isActivatorInside() {
		GameEntity activator1 = activator;
		if (activatedByPlayer) {
			activator1 = GameplayScreen.player;
		}
		boolean result = activator1 != null && bounds.containsPoint(activator1.position);
		return result;
	}

	// every 30 frames the channel volume is synced with the gain; a looping sound stopped at zero gain resumes once the gain is back
	public final void tickFade() {
		if (channelId != -1) {
			frameCounter2++;
			// The counter reaches 31 before fadeOut runs and it resets, so the volume sync happens
			// on every 31st call.
			if (frameCounter2 > 30) {
				fadeOut();
				frameCounter2 = 0;
			}

			if (resumePending) {
				// Only looping sounds resume; a sound with a finite loopCount that stopped at zero
				// gain stays stopped.
				if (loopCount == -1) {
					float currentVolume = speedScale * volume;
					if (currentVolume > 0f) {
						playSound();
						resumePending = false;
					}
				}
			}
		}
	}

	@Override
	public void onSignal(int i) {

	}


	@Override
	public void onUnhandledFloatSwitch(SwitchActor actor, ToggleSetting setting, String pName, float pValue) {
		// The name is matched case-insensitively; 0 stops the sound and cancels any pending
		// resume, and any other value plays it.
		if (pName.equalsIgnoreCase("playSound")) {
			if (pValue == 0) {
				stopSound();
				resumePending = false;
			} else {
				playSound();
			}
		}
	}

	public final void playSound() {
		// Inside a camera node flagged as a bonus area, paths containing bonus are not played.
		if (CameraManager.isActive()) {
			if (CameraManager.getCurrentNode().camConfig.isBonusArea) {
				if (filePath.contains("bonus")) {
					return;
				}
			}
		}
		if (!SoundManager.getSound(soundId).isPlaying(channelId)) {
			String tag = "SOUND from " + this + ", path: " + filePath;
			channelId = SoundManager.playSoundWithTag(soundId, speedScale * volume, loopCount == -1, tag);
		}
	}

	@Override
	public void draw(PolygonSpriteBatch spriteBatch, Vector3 cameraOffset) {
		if (Logger.debugMode && Logger.showBounds) {
			int r = 0x80;
			int g = 0x80;
			int b = 0x80;
			// Gray until the automatic start, then a different tint, both at alpha 100.
			if (started) {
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
		// Copies the region back into the edge fields without recomputing it; update already
		// refreshes bounds every frame.
		x = bounds.minX;
		y = bounds.maxX;
		z = bounds.minY;
		bottomY = bounds.maxY;
	}

	@Override
	public void onLoaded() {
		super.onLoaded();
		if (activatedByOther) {
			// The activateBy attribute is looked up by name among the scene entities, and a
			// missing name leaves activator null.
			activator = LevelManager.sceneEntities.get(objectData.attributes.get("activateBy"));
		}
	}

	@Override
	public void onEnter() {

	}

	@Override
	public boolean isOwned() {
		return false;
	}

	@Override
	public void onExit() {

	}

}
