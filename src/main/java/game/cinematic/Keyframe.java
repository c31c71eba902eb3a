/*
 * Holds one timestamped keyframe as a flat set of public fields. Each Timeline loader fills only
 * the fields its track kind uses and leaves the rest at their defaults.
 */
package game.cinematic;

import app.game.MeshData;
import app.data.Sound;
import app.data.SafeMap;

public class Keyframe {
	public float posX;
	public float posY;
	public float posZ;
	public MeshData[] meshes;
	public float[][] vertexData;
	/**
	 * Whole time units; the loaders truncate the parsed float time into this.
	 */
	public int time;
	public float red;
	public float green;
	public float blue;
	public float alpha;
	public String dialogueText;
	public float dialogueDelay;
	public String animationName;
	public int animationStart;
	public boolean loop;
	public String actionName;
	public String[] actionParts;
	public String soundName;
	public int soundId;
	public int loopCount;
	public float volume;
	public float pitch;
	public float pan;
	public String actionType;
	public SafeMap<String, Sound> sounds;
	public int easing;
	public int animationRef;
	public int index;

	public Keyframe(final int time) {
		this.time = time;
	}
}
