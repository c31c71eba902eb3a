/*
 * Counts calls to tick as frames: setDuration stores the seconds times 60, and tick, while
 * running, adds a frame and returns true once frames exceeds that count, then starts again from
 * zero. A duration of 0.5 (30 frames) makes the 31st tick return true.
 */
package app.game;

public class FrameTimer {
	public boolean paused=false;
	public boolean running;
	public float duration;
	public int frames;

	public FrameTimer(float duration) {
		setDuration(duration);
	}
	
	public void pause(){
		if(paused) return;
		paused = true;
		running = false;
	}
	
	public void start() {
		running=true;
		resetFrames();
	}
	
	public void stop() {
		running=false;
		resetFrames();
	}

	public float getDuration() {
		return duration;
	}

	public int getFrames() {
		return frames;
	}

	public final void setDuration(float duration) {
		this.duration = duration*60;
		resetFrames();
	}

	public boolean isRunning() {
		return this.running;
	}
	
	public void restart(float duration) {
		this.setDuration(duration);
	}

	public final void resetFrames() {
		frames = 0;
	}

	public boolean tick() {
		if (running) {
			frames++;
			if (frames > duration) {
				resetFrames();
				return true;
			}
		}
		return false;
	}

}
