/*
 * Wraps a libGDX sound loaded from a bundle file and tracks the ids it plays. playWithLimit
 * throttles plays with a duration-based count of active instances, then playInternal starts a
 * one-shot or looping play. Each successful one-shot play takes a slot in the static 25-slot ring
 * soundPool. initPool must run before the first one-shot play: it builds the slots and starts a
 * thread that every 100 ms finds expired slots and fires their sound's onFinish.
 */
package app.data;

import app.editor.Log2;
import app.editor.Logger;
import app.game.BundleManager;
import app.effects.GameManager;

public class Sound {
	 public static class SoundSlot {
		/**
		 * Wall-clock ms at which the play is expected to end; reset to -1 when the slot is freed.
		 */
		public long endTime = -1;
		public Sound sound;
		public String tag;
		/**
		 * Set to the backend play id by addToPool and handed back to onFinished.
		 */
		public long length;
		
		public void finish() {
			if (sound != null) {
				Sound.onSoundEnded(sound, length);
			}
		}

		public boolean isExpired(long time) {
			return time > endTime;
		}

		public void reset() {
			endTime = -1;
			sound = null;
		}
		
		@Override
		public String toString() {
			return " Sound = " + sound + " endTime " + endTime;
		}
	}
	 
	public com.badlogic.gdx.audio.Sound backend; //backend Libgdx
	/**
	 * Length in ms from the platform, or -1 when unknown; a value at or below zero turns off
	 * throttling.
	 */
	public int duration = -1;
	public static int loadedCount;
	public String name;
	/**
	 * Above zero, caps the number of concurrent plays; the default -1 means no cap.
	 */
	public long maxInstances = -1;
	/**
	 * Estimated number of plays still sounding, lowered by one for each full duration elapsed.
	 */
	public long activeCount = 0;
	public long lastPlayTime = 0;
	public SafeMap<Long, Boolean> loopingIds;
	public SafeMap<Long, Boolean> onceIds;
	public Callback onFinish;
	public static SoundSlot[] soundPool;
	public static int poolIndex;
	public static Thread updateThread;

	public Sound (String path)
	{
		if (path.startsWith("/")) {
			path = path.substring(1);
		}
		this.name = path;

		try {
			duration = MainGame.instance.platform.getSoundDuration(path);
		} catch (Exception e) {
			duration = -1;
			e.printStackTrace();
		}

		
		load(path);
		this.loopingIds = new SafeMap<Long, Boolean>(5);
		this.onceIds = new SafeMap<Long, Boolean>(5);
		Logger.log("Sound Loaded " + path + "  duration " + duration, (short) 64);
	}
	
	public int getDuration() {
		return duration;
	}
	
	public boolean dispose() {
		try {
			if (backend!=null) {
				backend.stop();
				backend.dispose();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		backend=null;
		loadedCount--;
		return true;
	}
	
	public long play(boolean loop) {
		return playWithLimit(1, 0, 0f, loop, null);
	}
	
	public long playAt(float pan, boolean loop, String panId) {
		return playWithLimit(pan, 0, 0f, loop, panId);
	}

	public final long playInternal(float vol, float speed, float pan, boolean loop, String panId) {
		long id;
		if (loop) {
			// speed is an offset from normal pitch: 0 plays at 1x, and anything below -0.5 is
			// clamped to 0.5x.
			id = backend.loop(vol, Math.max(0.5f, speed + 1), pan);
		} else {
			id = (backend.play(vol, Math.max(0.5f, speed + 1), pan));
			// Only successful one-shot plays enter the pool, so looping plays never fire onFinish.
			if (id != -1) {
				addToPool(this, panId, id);
			}
		}
		
		if (id != -1) {
			Log2.begin(id + " " + name, loop ? "looping" : "once");
		}
		
		return id;
	}

	public long playWithLimit(float pan, float speed, float pitchAdjust, boolean loop, String panId) {
		pan *= GameManager.cameraZoom;
		// Without a known duration there is no cooldown to measure, so the instance limit is
		// skipped.
		if (duration <= 0) {
			long id = playInternal(pan, speed, pitchAdjust, loop, panId);
			if (loop && id != -1) {
				loopingIds.put(id, true);
			} else { 
				onceIds.put(id, true);
			}
			
			return id;
		}

		// One instance counts as finished per elapsed duration. With duration 500 ms and 1200 ms
		// since the last play, that gives 2 cooldowns, so an activeCount of 3 drops to 1.
		long coolDowns = (PlatformService.currentTimeMillis() - lastPlayTime) / duration;
		activeCount -= coolDowns;

		if (activeCount < 0) {
			activeCount = 0;
		}

		if (maxInstances > 0 && activeCount >= maxInstances) {
			Logger.log("Cant play " + name + " as max exceeding max instances " + maxInstances + " current " + activeCount, (short) 32);
			return -1;
		}
		
		activeCount++;
		lastPlayTime = PlatformService.currentTimeMillis();
		long id = playInternal(pan, speed, pitchAdjust, loop, panId);
		if (loop && id != -1) {
			loopingIds.put(id, true);
		} else {
			// Every id not recorded as looping lands here, including -1 from a failed start.
			onceIds.put(id, true);
		}

		return id;
	}
	
	public void pauseAll() {
		PeekIterator<Long> it = onceIds.keyIterator();
		while (it.moveNext()) {
			backend.pause(it.getCurrent());
		}
		// Emptied after pausing, so a later releaseAll resumes only the looping ids.
		onceIds.clear();

		it = loopingIds.keyIterator();
		while (it.moveNext()) {
			backend.pause(it.getCurrent());
		}
	}

	public void releaseAll() {
		PeekIterator<Long> it = onceIds.keyIterator();
		while (it.moveNext()) {
			backend.resume(it.getCurrent());
		}
		
	
		it = loopingIds.keyIterator();
		while (it.moveNext()) {
			backend.resume(it.getCurrent());
		}
	}
	
	public boolean isPlaying(long id) {
		if (duration == -1) {
			Logger.log("Sound->isPlaying: Sound duration is not set!!! " + name, (short) 2);
		}
		Boolean status = loopingIds.get(id);
		// Only looping ids are tracked, so a one-shot id is absent and reports false.
		return status == null ? false : status;
	}

	public boolean load(String path) {
		if (!path.contains(".")) {
			path = path + ".ogg";
		}

		// When BundleManager.prepareBundle returns true, no backend is created and loadedCount is
		// unchanged.
		if (BundleManager.prepareBundle(path)) {
			return false;
		}

		Logger.log("Loading..." + path, (short) 64);

		com.badlogic.gdx.files.FileHandle file = BundleManager.getBundleFile(path);
		backend = com.badlogic.gdx.Gdx.audio.newSound(file);
		loadedCount++;
		return true;
	}

	public static void addToPool(Sound sound, String panId, long id) {
		String lastId = panId == null ? "" :  panId;
		// Overwrites the slot at poolIndex whether or not it has expired, so after 25 newer plays
		// a still-pending slot is replaced without its onFinish running.
		soundPool[poolIndex].sound = sound;
		soundPool[poolIndex].endTime = PlatformService.currentTimeMillis() + sound.duration;
		soundPool[poolIndex].tag = lastId;
		soundPool[poolIndex].length = id;
		poolIndex++;
		
		if (poolIndex >= soundPool.length) {
			poolIndex = 0;
		}
	}

	public static int getPriority(String name) {
		return 99;
	}

	public static void updatePool() {
		for(int i = 0; i < soundPool.length; i++) {
			
			long time = PlatformService.currentTimeMillis();
			if(soundPool[i].sound != null && soundPool[i].isExpired(time)) {
				try {
					soundPool[i].finish();
					soundPool[i].reset();
				}
				catch(Exception ex) {
					ex.printStackTrace();
				}
			}
		}
	}

	public static void initPool() {
		poolIndex = 0;
		int count = 25;

		soundPool = new SoundSlot[count];
		for(int i = 0; i < soundPool.length; i++) {
			soundPool[i] = new SoundSlot();
		}
		
		loadedCount = 0;
		
		updateThread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (true) {
					updatePool();
					PlatformService.sleepThread(100);
				}
			}
		});

		updateThread.start();
	}
	
	public static void onSoundEnded(Sound sound, long length) {
		sound.onFinished(length);
	}

	public void stopById(long id) {
		// -1, the id a failed play returns, stops every instance of this sound.
		if (id == -1) {
			stop();
		} else {
			Log2.end(id + " " + name);
			// Marks the id as stopped for isPlaying rather than removing it.
			loopingIds.put(id, false);
			backend.stop(id);
		}
	}

	public final void onFinished(long length) {
		if (onFinish != null) {
			onFinish.run();
		}
		Log2.end(length + " " + name);
	}

	public void stop() {
		if (backend!=null) {
			loopingIds.clear();
			onceIds.clear();
			
			backend.stop();
		}
	}
	
	public void setPitch(long id, float pitch) {
		backend.setPitch(id, Math.max(0.5f, pitch + 1));
	}

	public void setVolume(long id, float vol) {
		// Scaled by GameManager.cameraZoom, the same factor playWithLimit applies to its first
		// argument.
		backend.setVolume(id, vol * GameManager.cameraZoom);
	}

}
