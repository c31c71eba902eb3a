/*
 * Drives a camera shake from a skeleton animation: the "Images/cameraShake" skeleton is played,
 * and while the static active flag is set, each update copies the frame-to-frame change in the
 * "cameraBone" bone's rotation and position onto an OrthographicCamera, and sets zoom from its
 * scale. Skeleton events named "small", "medium" or "big" list comma-separated keys, hashed into
 * sizeMap as shake levels 1 to 3. startShake picks the animation for a key and resets the
 * counters. Each onStatus callback from the player counts one frame and replays the animation
 * until totalFrames is reached.
 */
package app.game;

import app.data.AnimationPlayer;
import app.data.EventListener;
import app.data.PlatformService;
import app.data.SafeMap;
import app.editor.Logger;
import app.entity.bone.SkeletonAnimation;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.EventData;

public class CameraShake implements EventListener {
	
	public float prevX = 0f;
	public float strength;
	public AnimationPlayer shakeModel;
	public Bone cameraBone;
	public SafeMap<Integer, Integer> sizeMap = new SafeMap<Integer, Integer>();
	public int totalFrames;
	public int elapsedFrames;
	public int level;
	public float savedX = 0f;
	public float savedY = 0f;
	public static boolean active = false;

	public CameraShake() {
		shakeModel = new AnimationPlayer(this, new SkeletonAnimation("Images/cameraShake", 1f));
		cameraBone = shakeModel.animState.findBone("cameraBone");
		shakeModel.animState.setX(GameManager.screenWidth / 2);
		shakeModel.animState.setY(GameManager.screenHeight / 2);
		shakeModel.animState.getRootBone().setScale(1.0f);
		loadSizes(sizeMap);
	}
	
	/**
	 * Any other event name gives -1, which loadSizes uses to skip that event.
	 */
	public final int parseSize(String size) {
		switch (size) {
		case "small": return 1;
		case "medium": return 2;
		case "big": return 3;
		}
		return -1;
	}
	
	public final void loadSizes(SafeMap<Integer, Integer> map) {
        for (EventData ad : shakeModel.animState.getData().getEvents()) {
            int s = parseSize(ad.getName());
            if (s == -1) continue;
            // A "big" event whose string is "a,b" maps the hashes of both "a" and "b" to level 3;
            // a key listed under several events keeps the level of the last one read.
            String[] hashes = GeometryUtils.splitString(ad.getString(), ",");
            for (int i = 0; i < hashes.length; i++) {
                map.put(PlatformService.hashString(hashes[i]), s);
            }
        }
	}
	
	public void setStrength(float s) {
		strength = s;
	}
	
	public void startShake(int key, int frames, OrthographicCamera camera, float zoom) {
		// A frame count of 0 cancels rather than starts: the next onStatus raises elapsedFrames
		// past totalFrames and clears active.
		if (frames == 0) {
			elapsedFrames = totalFrames;
			return;
		}
		// Unknown keys count as level 1, and a running shake is only replaced by one of equal or
		// higher level.
		int newlevel = sizeMap.getOrDefault(key, 1);
		if (active && level > newlevel) return;
		active = true;
		
		// Records the bone's current pose as the baseline, so the first update applies only
		// movement made after this point.
		savedX = cameraBone.getWorldX();
		savedY = cameraBone.getWorldY();
		prevX = cameraBone.getWorldRotationX();
		shakeModel.setAnimationLoop(key, false);
		level = newlevel;
		totalFrames = frames;
		elapsedFrames = 0;
		setStrength(zoom);
	}
	
	public void update(OrthographicCamera camera) {
		if (active) {
			shakeModel.update();
			float x = cameraBone.getWorldRotationX();
			// The camera is rotated by the change since the last update, not to an absolute angle,
			// so prevX must always hold the last applied rotation.
			camera.rotate(prevX - x);
			prevX = x;
			// For example, a strength of 2 and a bone scale of 1.1 give a zoom of 2.2.
			GameManager.resources.setCameraZoom(strength * cameraBone.getWorldScaleX());
			float translateX = cameraBone.getWorldX();
			float translateY = cameraBone.getWorldY();
			float x_ = savedX - translateX;
			float y_ = savedY - translateY;
            // A jump over 100 units on either axis is logged and skipped, but the baseline still
            // moves, so the next delta starts from the new position.
            if (Math.abs(x_) > 100 || Math.abs(y_) > 100) {
                Logger.debug("Ignored_CamShake: x: " + x_ + ", shake: y: " + y_);
            } else {
                camera.translate(x_, y_);
            }
			savedX = translateX;
			savedY = translateY;
		}
	}

	@Override
	public void onEvent(int trackIndex, float time, String name) {
	}

	@Override
	public void onStatus(int trackIndex) {
		elapsedFrames++;
		// When the count reaches totalFrames the shake ends; otherwise the remaining count goes to
		// debugValue and the animation is queued again on the same track.
		if (elapsedFrames >= totalFrames) active = false;
		else {
			GameplayScreen.debugValue = totalFrames - elapsedFrames;
			shakeModel.setAnimationLoop(trackIndex, false);
		}
	}

}
