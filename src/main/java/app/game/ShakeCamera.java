/*
 * Owns the world and UI cameras, both y-down orthographic with stretch viewports, plus a
 * CameraShake for animation-driven shakes. shakeVertical and shakeHorizontal start a background
 * thread that nudges the camera in alternating, shrinking steps and then moves it back by their
 * sum, guarded by the static shaking flag. update ends a running shake after saving its remaining
 * time and parameters, which resume replays. syncCamera refreshes the matrices and then applies
 * the animation shake.
 */
package app.game;

import app.data.PlatformService;
import com.badlogic.gdx.graphics.OrthographicCamera;
import com.badlogic.gdx.utils.viewport.StretchViewport;

public class ShakeCamera {
	
	public int duration;
	public int interval;
	public float amplitude;
    public long startTime;
	public OrthographicCamera camera;
	public OrthographicCamera uiCamera;
	public StretchViewport viewport;
	public StretchViewport uiViewport;
	public CameraShake cameraShake;
	public ShaderSet shaders;

    public int remaining;
    public float savedAmplitude;
    public int savedInterval;
	
	public static boolean shaking = false;
	public Vector3 offset = new Vector3();
	public float zoom = 1.0f;

	public ShakeCamera() {
		camera = new OrthographicCamera(GameManager.screenWidth, GameManager.screenHeight);
		camera.setToOrtho(true);
		camera.near = -1000;
		camera.far = 1000;
		uiCamera = new OrthographicCamera(GameManager.screenWidth, GameManager.screenHeight);
		uiCamera.setToOrtho(true);
		viewport = new StretchViewport(GameManager.screenWidth, GameManager.screenHeight, camera);
        uiViewport = new StretchViewport(GameManager.screenWidth, GameManager.screenHeight, uiCamera);
		camera.update(false);
		cameraShake = new CameraShake();
		shaders = new ShaderSet();
	}
	
	public float getZoom() {
		return zoom;
	}
	
	public void update() {
		// update ends a shake on the first frame it sees one, keeping what is left for resume.
		if (!shaking) return;
        computeRemaining();
		stopShake();
	}

    public void resume() {
        shakeVertical(remaining, savedAmplitude, savedInterval);
    }

    public final void computeRemaining() {
        int elapsed = (int) (PlatformService.currentTimeMillis() - startTime);
        // Remaining time is duration minus elapsed, floored at 0; a 1000 ms shake started 300 ms
        // ago leaves 700.
        if (elapsed < duration) remaining = duration - elapsed;
        else remaining = 0;
        savedAmplitude = amplitude;
        savedInterval = interval;
    }

	public void setZoom(float val) {
		if (zoom == val) return;
		zoom = val;
		// camera.zoom is the inverse: setZoom(2) gives camera.zoom 0.5, so the world is drawn
		// twice as large.
		camera.zoom = 1.0f / zoom;
		camera.update(false);
		if (shaking) cameraShake.setStrength(val);
	}
	
	public void setCameraZoom(float val) {
		// Unlike setZoom, this does not store the value, so getZoom still returns the last setZoom
		// value.
		camera.zoom = 1.0f / val;
		camera.update(false);
	}
	
	public void shakeVertical(final int duration, final float amplitude, final int interval) {
		this.duration = duration;
		this.amplitude = amplitude;
		this.interval = interval;
		// While a thread is already shaking, only the parameters and start time change; the loop
		// reads these fields each pass, so it carries on with the new values from now.
		if (shaking) {
			startTime = PlatformService.currentTimeMillis();
			return;
		}
		shaking = true;
		Thread t = new Thread() {
			@Override
			public void run() {
				startTime = PlatformService.currentTimeMillis();
				float accum = 0f;
				int elapsed;
                float shakeV;
				int x = -1;
				// The first step is half the amplitude in the negative direction, held for 50 ms.
				// After that, each interval flips the sign and uses GeometryUtils.lerp from
				// amplitude toward 0 at elapsed over duration, so 500 ms into a 1000 ms shake the
				// fraction is 0.5.
				float shakeFactor = (-ShakeCamera.this.amplitude / 2);
				accum += shakeFactor;
				shiftCamera(0f, shakeFactor);
				PlatformService.sleepThread(50);
				while ((elapsed = (int) (PlatformService.currentTimeMillis() - startTime)) < ShakeCamera.this.duration) {
					x = x * -1;
					shakeV = (float) GeometryUtils.lerp(ShakeCamera.this.amplitude, 0, (elapsed / (float)ShakeCamera.this.duration));
					/* Round to two decimal places */
					shakeFactor = (float) (Math.round(x * shakeV  * 100.0f) / 100.0f);
					accum += shakeFactor;
					shiftCamera(0, shakeFactor);
					PlatformService.sleepThread(ShakeCamera.this.interval);
				}
				// accum holds the sum of every step, so moving by -accum returns the camera to its
				// start, and moveCamera also refreshes the matrices.
				moveCamera(0f, -accum);
				shaking = false;
			}
		};
		t.start();
	}
	
	/**
	 * Works like shakeVertical but on the x axis.
	 */
	public void shakeHorizontal(final int duration, final float amplitude, final int interval) {
		this.duration = duration;
		this.amplitude = amplitude;
		this.interval = interval;
		if (shaking) {
			startTime = PlatformService.currentTimeMillis();
			return;
		}
		shaking = true;
		Thread t = new Thread() {
			@Override
			public void run() {
				startTime = PlatformService.currentTimeMillis();
				float accum = 0f;
				int elapsed;
				float shakeV;
				int x = -1;
				float shakeFactor = (-ShakeCamera.this.amplitude / 2);
				accum += shakeFactor;
				shiftCamera(shakeFactor, 0);
				PlatformService.sleepThread(50);
				while ((elapsed = (int) (PlatformService.currentTimeMillis() - startTime)) < ShakeCamera.this.duration) {
					x = x * -1;
					shakeV = (float) GeometryUtils.lerp(ShakeCamera.this.amplitude, 0, (elapsed / (float)ShakeCamera.this.duration));
					/* Round to two decimal places */
					shakeFactor = (float) (Math.round(x * shakeV  * 100.0f) / 100.0f);
					accum += shakeFactor;
					shiftCamera(shakeFactor, 0);
					PlatformService.sleepThread(ShakeCamera.this.interval);
				}
				moveCamera(-accum, 0);
				shaking = false;
			}
		};
		t.start();
	}

	public void startCameraShake(int key, int frameCount) {
		// The current zoom is passed as the shake strength, so the animation's scale is applied
		// relative to it.
		cameraShake.startShake(key, frameCount, camera, getZoom());
	}
	
	public void stopShake() {
		// A duration of 0 makes a running loop exit at its next check and restore the camera. With
		// no shake running, it starts a thread that shifts by zero for 50 ms.
		shakeVertical(0, 0, 0);
	}
	
	public void moveCamera(float x, float y) {
		offset.posX += x;
		offset.posY += y;
		camera.translate(x, y);
		camera.update(false);
	}
	
	/**
	 * Unlike moveCamera, this leaves the matrices stale until the next camera.update, as in
	 * syncCamera.
	 */
	public void shiftCamera(float x, float y) {
		offset.posX += x;
		offset.posY += y;
		camera.translate(x, y);
	}
	
	public void syncCamera() {
		// The matrices are refreshed before the animation shake changes the camera, so its
		// rotation and translation take effect at the next syncCamera.
		camera.update(false);
		cameraShake.update(camera);
	}
	
	public static void noOp() {
		
	}

}
