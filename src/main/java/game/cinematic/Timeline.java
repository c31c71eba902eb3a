/*
 * Turns a cinematic JSON config into effect tracks and plays them frame by frame. create reads
 * each optional section, the load methods parse its quoted strings into Keyframe arrays, and
 * addTrack sorts each track and sets its cursor to its last keyframe time. computeDuration then
 * takes the largest cursor as endTime. Each advance call steps the non-excluded tracks at the
 * truncated currentTime, applies those whose step returns true, and moves currentTime by direction
 * times speed, notifying the owner once at either end.
 */
package game.cinematic;

import com.badlogic.gdx.utils.JsonValue;
import app.cinematic.effect.AnimationEffect;
import app.cinematic.effect.ActionEffect;
import app.cinematic.effect.CinematicEffect;
import app.cinematic.effect.ColorEffect;
import app.cinematic.effect.DialogueEffect;
import app.cinematic.effect.LocationEffect;
import app.cinematic.effect.RotationEffect;
import app.cinematic.effect.ScaleEffect;
import app.cinematic.effect.SoundEffect;
import app.cinematic.effect.UvEffect;
import app.cinematic.effect.VertexEffect;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.MeshData;
import app.effects.SoundManager;
import app.data.ItemList;
import app.data.PlatformService;
import app.data.SafeMap;
import app.data.Sound;

public class Timeline {
	/**
	 * Shared counter: each constructor takes its value and increments it, so timelines get ids 0,
	 * 1, 2 in creation order.
	 */
	public static int nextId = 0;
	public Cinematic owner;
	public ItemList<CinematicEffect> tracks;
	/**
	 * 1 plays forward and -1 backward; 0 makes advance return without stepping anything.
	 */
	public int direction;
	/**
	 * Largest cursor over all tracks, or Integer.MIN_VALUE when there are none.
	 */
	public int endTime;
	public float currentTime;
	/**
	 * Difference between the first U values of the first two UV keyframes, set by loadUvs.
	 */
	public float offsetX;
	/**
	 * Set by create after loadUvs; loadVertices reads it to keep UV meshes aligned when it
	 * reorders meshes by depth.
	 */
	public boolean hasUvTrack;
	public float speed;
	public boolean finished;
	public GameEntity scene;
	public final int id;
	/**
	 * When currentTime lands exactly on this value while reversePending is set, advance forces
	 * forward play and clears both.
	 */
	public float markTime;
	public boolean reversePending;

	public Timeline() {
		this.tracks = new ItemList<CinematicEffect>();
		this.direction = 1;
		// Starting at -1 makes the first advance step tracks at time -1 before currentTime reaches
		// 0 at speed 1.
		this.currentTime = -1.0f;
		this.speed = 1.0f;
		this.finished = false;
		this.reversePending = false;
		this.id = Timeline.nextId++;
	}

	/**
	 * Builds the generic action track from gameAction entries that mention neither animation nor
	 * dialogue. Quotes are stripped, time is truncated, and the action is split on '|': for
	 * shake|2|3 the name is shake and actionParts keeps all three parts. index counts only kept
	 * entries, so it is the position within this track, not within the section.
	 */
	public static void loadActions(final Timeline aTimeline, final JsonValue section) {
		CinematicEffect effect = new ActionEffect();
		Keyframe[] keyframes = new Keyframe[section.size];
		int count = 0;
		for (int i = 0; i < section.size; ++i) {
			String action = section.get(i).getString("action");
			action = action.replace("'", "");
			// Substring match, so an action containing animation or dialogue anywhere is left to
			// the other loaders.
			if (!action.contains("animation") && !action.contains("dialogue")) {
				float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
				String[] split = action.split("\\|");
				Keyframe keyframe = new Keyframe((int) time);
				keyframe.index = count;
				keyframe.actionName = split[0].trim();
				keyframe.actionParts = split;
				keyframes[count] = keyframe;
				++count;
			}
		}
		// No track is added when nothing matched, since addTrack reads keyframes[0].
		if (count == 0) {
			return;
		}
		effect.keyframes = new Keyframe[count];
		System.arraycopy(keyframes, 0, effect.keyframes, 0, effect.keyframes.length);
		addTrack(aTimeline, effect);
	}

	/**
	 * Builds the animation track from entries shaped animation|name|start|loop:
	 * animation|walk|10|1 gives name walk, animationStart 10 and loop true, and any loop value
	 * other than 1 gives false. Fewer than four parts throws ArrayIndexOutOfBoundsException; a
	 * non-integer start or loop throws NumberFormatException.
	 */
	public static void loadAnimations(final Timeline aTimeline, final JsonValue section) {
		CinematicEffect effect = new AnimationEffect();
		Keyframe[] keyframes = new Keyframe[section.size];
		int count = 0;
		for (int i = 0; i < section.size; ++i) {
			String action = section.get(i).getString("action");
			action = action.replace("'", "");
			if (action.contains("animation")) {
				float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
				String[] split = action.split("\\|");
				int parseInt = Integer.parseInt(split[2].trim());
				int parseInt2 = Integer.parseInt(split[3].trim());
				Keyframe keyframe = new Keyframe((int) time);
				keyframe.index = count;
				keyframe.animationName = split[1].trim();
				keyframe.animationRef = PlatformService.hashString(keyframe.animationName);
				keyframe.animationStart = parseInt;
				keyframe.loop = (parseInt2 == 1);
				keyframes[count] = keyframe;
				++count;
			}
		}
		if (count == 0) {
			return;
		}
		effect.keyframes = new Keyframe[count];
		System.arraycopy(keyframes, 0, effect.keyframes, 0, effect.keyframes.length);
		addTrack(aTimeline, effect);
	}

	/**
	 * Builds the sound track from every entry without filtering, so index equals the section
	 * position. Entries with both path and name get soundId and soundName; unless the action is
	 * exactly stop, the sound is also preloaded and stored under name, and loopCount, volume,
	 * pitch and pan become required. Other entries keep an empty map and soundId 0.
	 */
	public static void loadSounds(final Timeline timeline, final JsonValue section, final GameEntity gameEntity) {
		CinematicEffect effect = new SoundEffect();
		effect.keyframes = new Keyframe[section.size];
		for (int i = 0; i < section.size; ++i) {
			String action = section.get(i).getString("action");
			action = action.replace("'", "");
			float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
			Keyframe keyframe = new Keyframe((int) time);
			keyframe.index = i;
			keyframe.sounds = new SafeMap<String, Sound>();
			if (section.get(i).has("path") && section.get(i).has("name")) {
				String path = section.get(i).getString("path").replace("'", "");
				String name = section.get(i).getString("name").replace("'", "");
				int soundId = SoundManager.soundIdForPath(path);
				if (!action.equals("stop")) {
					SoundManager.preloadSound(soundId);
					keyframe.sounds.put(name, SoundManager.getSound(soundId));
					keyframe.loopCount = Integer
							.parseInt(section.get(i).getString("loopCount").replace("'", ""));
					keyframe.volume = Float.parseFloat(section.get(i).getString("volume").replace("'", ""));
					keyframe.pitch = Float.parseFloat(section.get(i).getString("pitch").replace("'", ""));
					keyframe.pan = Float.parseFloat(section.get(i).getString("pan").replace("'", ""));
				}
				keyframe.soundName = name;
				keyframe.soundId = soundId;
			}
			keyframe.actionType = action;
			effect.keyframes[i] = keyframe;
		}
		addTrack(timeline, effect);
	}

	/**
	 * Builds the color track; each entry must carry red, green, blue, alpha, time and
	 * interpolation, or getString throws.
	 */
	public static void loadColors(final Timeline aTimeline, final JsonValue section, final GameEntity gameEntity) {
		CinematicEffect effect = new ColorEffect();
		effect.keyframes = new Keyframe[section.size];
		for (int i = 0; i < section.size; ++i) {
			float red = Float.parseFloat(section.get(i).getString("red").replace("'", ""));
			float green = Float.parseFloat(section.get(i).getString("green").replace("'", ""));
			float blue = Float.parseFloat(section.get(i).getString("blue").replace("'", ""));
			float alpha = Float.parseFloat(section.get(i).getString("alpha").replace("'", ""));
			float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
			Keyframe keyframe = new Keyframe((int) time);
			// 0 only for the exact string LINEAR; any other value, lowercase linear included,
			// gives 1.
			keyframe.easing = (section.get(i).getString("interpolation").replace("'", "").equals("LINEAR") ? 0 : 1);
			keyframe.index = i;
			keyframe.red = red;
			keyframe.green = green;
			keyframe.blue = blue;
			keyframe.alpha = alpha;
			effect.keyframes[i] = keyframe;
		}
		addTrack(aTimeline, effect);
	}

	/**
	 * Builds the dialogue track from entries shaped dialogue|delay|text: dialogue|1.5|Hello gives
	 * dialogueDelay 1.5 and text Hello. The text is not trimmed, and anything after a further '|'
	 * is dropped.
	 */
	public static void loadDialogues(final Timeline aTimeline, final JsonValue section) {
		CinematicEffect effect = new DialogueEffect();
		Keyframe[] keyframes = new Keyframe[section.size];
		int count = 0;
		for (int i = 0; i < section.size; ++i) {
			String action = section.get(i).getString("action");
			action = action.replace("'", "");
			if (action.contains("dialogue")) {
				float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
				String[] split = action.split("\\|");
				Keyframe keyframe = new Keyframe((int) time);
				keyframe.index = count;
				keyframe.dialogueDelay = Float.parseFloat(split[1].trim());
				keyframe.dialogueText = split[2];
				keyframes[count] = keyframe;
				++count;
			}
		}
		if (count == 0) {
			return;
		}
		effect.keyframes = new Keyframe[count];
		System.arraycopy(keyframes, 0, effect.keyframes, 0, effect.keyframes.length);
		addTrack(aTimeline, effect);
	}

	/**
	 * Builds the location track, copying x, y and z straight into posX, posY and posZ.
	 */
	public static void loadPositions(final Timeline aTimeline, final JsonValue section) {
		CinematicEffect effect = new LocationEffect();
		effect.keyframes = new Keyframe[section.size];
		for (int i = 0; i < section.size; ++i) {
			float x = Float.parseFloat(section.get(i).getString("x").replace("'", ""));
			float y = Float.parseFloat(section.get(i).getString("y").replace("'", ""));
			float z = Float.parseFloat(section.get(i).getString("z").replace("'", ""));
			float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
			Keyframe keyframe = new Keyframe((int) time);
			keyframe.easing = (section.get(i).getString("interpolation").replace("'", "").equals("LINEAR") ? 0 : 1);
			keyframe.index = i;
			keyframe.posX = x;
			keyframe.posY = y;
			keyframe.posZ = z;
			effect.keyframes[i] = keyframe;
		}
		addTrack(aTimeline, effect);
	}

	/**
	 * Builds the rotation track; x and y are copied, while z is stored relative to the entity's
	 * current rotation, so z 90 with rotation 30 becomes 60.
	 */
	public static void loadRotations(final Timeline timeline, final JsonValue section, final GameEntity gameEntity) {
		CinematicEffect effect = new RotationEffect();
		effect.keyframes = new Keyframe[section.size];
		for (int i = 0; i < section.size; ++i) {
			float x = Float.parseFloat(section.get(i).getString("x").replace("'", ""));
			float y = Float.parseFloat(section.get(i).getString("y").replace("'", ""));
			float z = Float.parseFloat(section.get(i).getString("z").replace("'", ""));
			float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
			Keyframe keyframe = new Keyframe((int) time);
			keyframe.easing = (section.get(i).getString("interpolation").replace("'", "").equals("LINEAR") ? 0 : 1);
			keyframe.index = i;
			keyframe.posX = x;
			keyframe.posY = y;
			keyframe.posZ = z - gameEntity.rotation;
			effect.keyframes[i] = keyframe;
		}
		addTrack(timeline, effect);
	}

	/**
	 * Builds the scale track with each axis divided by the entity's current scale, so x 2 with
	 * scale.posX 0.5 becomes 4; a zero scale yields Infinity or NaN rather than an exception.
	 */
	public static void loadScales(final Timeline timeline, final JsonValue section, final GameEntity gameEntity) {
		CinematicEffect effect = new ScaleEffect();
		effect.keyframes = new Keyframe[section.size];
		for (int i = 0; i < section.size; ++i) {
			float x = Float.parseFloat(section.get(i).getString("x").replace("'", ""));
			float y = Float.parseFloat(section.get(i).getString("y").replace("'", ""));
			float z = Float.parseFloat(section.get(i).getString("z").replace("'", ""));
			float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
			Keyframe keyframe = new Keyframe((int) time);
			keyframe.easing = (section.get(i).getString("interpolation").replace("'", "").equals("LINEAR") ? 0 : 1);
			keyframe.index = i;
			keyframe.posX = x / gameEntity.scale.posX;
			keyframe.posY = y / gameEntity.scale.posY;
			keyframe.posZ = z / gameEntity.scale.posZ;
			effect.keyframes[i] = keyframe;
		}
		addTrack(timeline, effect);
	}

	public static void warmUp() {
	}

	public static Timeline create(final JsonValue config, final Cinematic cinematic,
			final GameEntity gameEntity) {
		Timeline timeline = new Timeline();
		timeline.owner = cinematic;

		// Each section is optional and skipped when missing or empty.
		JsonValue locationSection = config.get("Location");
		if (locationSection != null && locationSection.size > 0) {
			loadPositions(timeline, locationSection);
		}

		JsonValue rotationSection = config.get("ROTATION");
		if (rotationSection != null && rotationSection.size > 0) {
			loadRotations(timeline, rotationSection, gameEntity);
		}

		// "gameAction" drives dialogues, animations, and generic action events —
		// all three are filtered out of the same section node in turn.
		JsonValue actionSection = config.get("gameAction");
		if (actionSection != null && actionSection.size > 0) {
			loadDialogues(timeline, actionSection);
			loadAnimations(timeline, actionSection);
			loadActions(timeline, actionSection);
		}

		// Must load before Vertices: loadVertices finds the UV track through hasUvTrack so it can
		// swap that track's meshes.
		JsonValue uvSection = config.get("UVS");
		if (uvSection != null && uvSection.size > 0) {
			loadUvs(timeline, uvSection);
			timeline.hasUvTrack = true;
		}

		JsonValue verticesSection = config.get("Vertices");
		if (verticesSection != null && verticesSection.size > 0) {
			loadVertices(timeline, verticesSection, gameEntity);
		}

		JsonValue scaleSection = config.get("Scale");
		if (scaleSection != null && scaleSection.size > 0) {
			loadScales(timeline, scaleSection, gameEntity);
		}

		JsonValue colorSection = config.get("color");
		if (colorSection != null && colorSection.size > 0) {
			loadColors(timeline, colorSection, gameEntity);
		}

		JsonValue soundSection = config.get("sound");
		if (soundSection != null && soundSection.size > 0) {
			loadSounds(timeline, soundSection, gameEntity);
		}

		// Runs once every track exists; with no sections endTime stays Integer.MIN_VALUE.
		timeline.computeDuration();
		return timeline;
	}

	/**
	 * Builds the UV track from strings like [(0.1,0.2),(0.3,0.4)],[(0.5,0.6)], where each bracket
	 * group is one mesh and each pair one vertex. Each vertex takes five floats with u and v in
	 * slots 3 and 4: the first mesh gets length 10, holding 0.1, 0.2 at 3, 4 and 0.3, 0.4 at 8, 9,
	 * while slots 0 to 2 stay 0.
	 */
	public static void loadUvs(final Timeline aTimeline, final JsonValue section) {
		CinematicEffect effect = new UvEffect();
		effect.keyframes = new Keyframe[section.size];
		for (int i = 0; i < section.size; ++i) {
			float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
			Keyframe keyframe = new Keyframe(Math.round((int) time));
			keyframe.easing = (section.get(i).getString("interpolation").replace("'", "").equals("LINEAR") ? 0 : 1);
			keyframe.index = i;
			String[] split = section.get(i).getString("UVS").split("],\\[");
			split[0] = split[0].replace("[", "");
			split[split.length - 1] = split[split.length - 1].replace("]", "");
			keyframe.meshes = new MeshData[split.length];
			for (int j = 0; j < split.length; ++j) {
				keyframe.meshes[j] = new MeshData();
				String[] split2 = split[j].split("\\),\\(");
				split2[0] = split2[0].replace("[", "").replace("(", "");
				split2[split2.length - 1] = split2[split2.length - 1].replace("]", "")
						.replace(")", "");
				keyframe.meshes[j].vertexData = new float[split2.length * 5];
				for (int k = 0; k < keyframe.meshes[j].vertexData.length; k += 5) {
					String[] split3 = split2[k / 5].split(",");
					keyframe.meshes[j].vertexData[k + 3] = Float.parseFloat(split3[0]);
					keyframe.meshes[j].vertexData[k + 4] = Float.parseFloat(split3[1]);
				}
			}
			effect.keyframes[i] = keyframe;
		}
		// Needs at least two keyframes and uses file order, since addTrack sorts afterwards; a
		// first u of 0.5 and a second of 0.25 give 0.25.
		aTimeline.offsetX = effect.keyframes[0].meshes[0].vertexData[3]
				- effect.keyframes[1].meshes[0].vertexData[3];
		addTrack(aTimeline, effect);
	}

	/**
	 * Builds the vertex track from verts strings in the same bracket format, with x, y and depth
	 * per vertex. Each x, y is rotated and scaled about the origin by the entity's rotation and
	 * scale into slots 0 and 1 of a five-float vertex. A keyframe with a single mesh also keeps
	 * its raw vertex floats in vertexData, passed through chainSegments with the entity polygon.
	 */
	public static void loadVertices(final Timeline timeline, final JsonValue section, final GameEntity gameEntity) {
		CinematicEffect effect = new VertexEffect();
		effect.keyframes = new Keyframe[section.size];
		for (int i = 0; i < section.size; ++i) {
			float time = Float.parseFloat(section.get(i).getString("time").replace("'", ""));
			Keyframe keyframe = new Keyframe((int) time);
			keyframe.easing = (section.get(i).getString("interpolation").replace("'", "").equals("LINEAR") ? 0 : 1);
			keyframe.index = i;
			String[] split = section.get(i).getString("verts").split("],\\[");
			split[0] = split[0].replace("[", "");
			split[split.length - 1] = split[split.length - 1].replace("]", "");
			keyframe.meshes = new MeshData[split.length];
			float[] depths = new float[split.length];
			for (int j = 0; j < split.length; ++j) {
				keyframe.meshes[j] = new MeshData();
				String[] split2 = split[j].split("\\),\\(");
				split2[0] = split2[0].replace("[", "").replace("(", "");
				split2[split2.length - 1] = split2[split2.length - 1].replace("]", "")
						.replace(")", "");
				if (split.length == 1) {
					keyframe.vertexData = new float[split2.length][2];
					for (int k = 0; k < split2.length; ++k) {
						keyframe.vertexData[k] = GeometryUtils.splitFloats(split2[k], ",");
					}
					keyframe.vertexData = GeometryUtils.chainSegments(keyframe.vertexData,
							gameEntity.getPolygon());
				}
				// A mesh's depth is the third number of its first vertex only.
				depths[j] = Float.parseFloat(split2[0].split(",")[2]);
				keyframe.meshes[j].vertexData = new float[split2.length * 5];
				for (int l = 0; l < keyframe.meshes[j].vertexData.length; l += 5) {
					float[] splitFloats = GeometryUtils.splitFloats(split2[l / 5], ",");
					float x = splitFloats[0];
					float y = splitFloats[1];
					keyframe.meshes[j].vertexData[l + 0] = GeometryUtils.scaledRotatedX(0.0f, 0.0f, x, y,
							gameEntity.rotation, gameEntity.scale.posX, gameEntity.scale.posY);
					keyframe.meshes[j].vertexData[l + 1] = GeometryUtils.scaledRotatedY(0.0f, 0.0f, x, y,
							gameEntity.rotation, gameEntity.scale.posX, gameEntity.scale.posY);
				}
			}
			// Order meshes by depth; the UV track's meshes of this keyframe are swapped along.
			if (keyframe.meshes.length > 1) {
				// Exchange sort into ascending depth; each swap is mirrored on the UV keyframe at
				// array position index, which must exist with at least as many meshes.
				for (int lower = 0; lower < keyframe.meshes.length - 1; ++lower) {
					for (int upper = lower + 1; upper < keyframe.meshes.length; ++upper) {
						if (depths[lower] > depths[upper]) {
							float depth = depths[lower];
							depths[lower] = depths[upper];
							depths[upper] = depth;
							MeshData meshData = keyframe.meshes[lower];
							keyframe.meshes[lower] = keyframe.meshes[upper];
							keyframe.meshes[upper] = meshData;
							if (timeline.hasUvTrack) {
								CinematicEffect uvTrack = null;
								for (int t = 0; t < timeline.tracks.size(); ++t) {
									if (timeline.tracks.get(t) instanceof UvEffect) {
										uvTrack = timeline.tracks.get(t);
										break;
									}
								}
								MeshData meshData2 = uvTrack.keyframes[keyframe.index].meshes[lower];
								uvTrack.keyframes[keyframe.index].meshes[lower] = uvTrack.keyframes[keyframe.index].meshes[upper];
								uvTrack.keyframes[keyframe.index].meshes[upper] = meshData2;
							}
						}
					}
				}
			}
			effect.keyframes[i] = keyframe;
		}
		addTrack(timeline, effect);
	}

	/**
	 * Sorts the keyframes, starts the track on the first one and sets cursor to the last one's
	 * time, which computeDuration reads as the track's end. An empty keyframes array would throw
	 * here, so the filtering loaders return before calling it.
	 */
	public static void addTrack(final Timeline timeline, final CinematicEffect effect) {
		effect.sortKeyframes();
		effect.currentKeyframe = effect.keyframes[0];
		effect.cursor = effect.keyframes[effect.keyframes.length - 1].time;
		timeline.tracks.add(effect);
	}

	/**
	 * Cursors of 40, 120 and 75 give endTime 120.
	 */
	public final void computeDuration() {
		int endTime = Integer.MIN_VALUE;
		for (int i = 0; i < this.tracks.size(); ++i) {
			int cursor = tracks.get(i).cursor;
			if (endTime < cursor) {
				endTime = cursor;
			}
		}
		this.endTime = endTime;
	}

	public int getId() {
		return this.id;
	}

	/**
	 * Unlike computeDuration, first rewrites every cursor from its track's last keyframe time, so
	 * the result reflects keyframes changed since loading.
	 */
	public void refreshDuration() {
		int endTime = Integer.MIN_VALUE;
		for (int i = 0; i < this.tracks.size(); ++i) {
			CinematicEffect effect = this.tracks.get(i);
			effect.cursor = effect.keyframes[effect.keyframes.length - 1].time;
			if (endTime < tracks.get(i).cursor) {
				endTime = tracks.get(i).cursor;
			}
		}
		this.endTime = endTime;
	}

	/**
	 * Puts currentTime one unit outside the range on the side playback starts from: -1 forward, or
	 * endTime + 1 backward (121 for endTime 120). Tracks rewind using the current direction.
	 */
	public void reset() {
		this.finished = false;
		this.currentTime = -1.0f;
		if (this.direction == -1) {
			this.currentTime = this.endTime + 1;
		}
		for (int i = 0; i < this.tracks.size(); ++i) {
			CinematicEffect effect = this.tracks.get(i);
			effect.rewind(this.direction);
		}
	}

	/**
	 * Flips direction without moving currentTime; each track swaps its current and previous
	 * keyframe to match. A direction of 0 stays 0.
	 */
	public void reverse() {
		this.direction = -this.direction;
		for (int i = 0; i < this.tracks.size(); ++i) {
			this.tracks.get(i).swapCurrentAndPrevious();
		}
	}

	public void setScene(final GameEntity scene) {
		this.scene = scene;
	}

	/**
	 * Tracks whose type equals any excluded type are skipped for this call; with no arguments
	 * every track steps.
	 */
	public void advance(CinematicEffect.EffectType... excludedTypes) {
		// Already past the end in the playing direction, or stopped: nothing steps, and a forward
		// overshoot is pulled back to endTime.
		if (this.direction == 1 && this.currentTime > this.endTime
				|| this.direction == -1 && this.currentTime < 0.0f
				|| this.direction == 0) {
			if (this.currentTime > this.endTime) {
				this.currentTime = this.endTime;
			}
			return;
		}
		for (int i = 0; i < this.tracks.size(); ++i) {
			CinematicEffect effect = tracks.get(i);

			boolean match = true;
			for (final CinematicEffect.EffectType effectType : excludedTypes) {
				if (effect.type == effectType) {
					match = false;
					break;
				}
			}
			if (match) {
				// Only a track whose step returns true is applied and reported; scene must be set
				// by then, since apply and onEffectKeyframe receive it.
				if (effect.step((int) this.currentTime, this.direction, this.owner, scene)) {
					effect.apply(this.scene, (int) this.currentTime);
					this.scene.onEffectKeyframe(effect, this.currentTime, this.owner);
				}
			}
		}
		// For example, currentTime 10 with direction -1 and speed 2 gives 8.
		this.currentTime += this.direction * this.speed;

		// Reaching endTime forward or 0 backward notifies the owner once; the return skips the
		// clamps and the mark check on that call.
		if (!finished && (this.direction == 1 && this.currentTime >= this.endTime
				|| this.direction == -1 && this.currentTime <= 0.0f)) {
			finished = true;
			this.owner.onActorFinished(this.scene, this);
			return;
		}

		if (currentTime > this.endTime) {
			this.currentTime = this.endTime;
		}

		if (currentTime < 0.0f) {
			this.currentTime = 0.0f;
		}

		// Exact float equality, so markTime must be a value currentTime actually reaches in its
		// steps of speed.
		if (currentTime == markTime && reversePending) {
			this.direction = 1;
			reversePending = false;
			markTime = -1.0f;
		}
	}
}
