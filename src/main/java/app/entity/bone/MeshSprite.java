/*
 * Draws static textured meshes from level data, with depth-based parallax. The constructor packs
 * each vertex group into a `MeshData`, choosing per-vertex gradient colors, per-mesh colors or a
 * single tint. It derives `moveSpeed` from the depth in `position[2]` or from attributes and
 * widens the extents by the parallax reach. It then drops the raw geometry from the level data. At
 * runtime, position getters, visibility tests and drawing add (center − position) × `moveSpeed` on
 * each unlocked axis. Here `x` and `y` hold the left and right extents, and `z` and `bottomY` hold
 * the vertical extents.
 */
package app.entity.bone;

import app.data.Texture;
import app.editor.Logger;
import app.effects.LevelObjectData;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.LevelManager;
import app.game.MeshData;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.camera.node.CameraManager;
import game.cinematic.Cinematic;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class MeshSprite extends GameEntity {
	/**
	 * Union box written by `expandBounds`; indexes 0 and 2 are X limits, 1 and 3 are Y limits.
	 */
	public float[] bounds;
	/**
	 * Offsets of the box from the position, with the same index layout as `bounds`.
	 */
	public float[] padding;
	public boolean boundsSet;
	public MeshData[] meshes;
	/**
	 * Starting extents, shifted along with the entity by `moveRelative`.
	 */
	public float initLeft;
	public float initRight;
	public float initBottom;
	public float initTop;
	
	public boolean lockX, lockY;
	public float moveSpeed;
	public boolean moving, moveWithPlayer;

	public boolean visible;

	public MeshSprite(LevelObjectData data) {
		super(data);
		padding = data.bounds;
		bounds = new float[4];
		// The extents come from the level data position plus padding, before any parallax
		// widening.
		x = initLeft = data.position[0] + padding[0];
		this.y = initRight = data.position[0] + padding[2];
		z = initBottom = data.position[1] + padding[1];
		bottomY = initTop = data.position[1] + padding[3];

		// Gradient data takes priority over per-mesh colors, and both take priority over the
		// single tint.
		meshes = new MeshData[data.vertices.length];
		if (data.tintGradients != null) {
			buildGradientMeshes(data);
		} else if (data.tintColors != null) {
			buildColoredMeshes(data);
		} else {
			buildPlainMeshes(data);
		}
		// The attribute value replaces the depth in both the level data and posZ, so `moveSpeed`
		// and the parallax widening use it.
		if (data.attributes.containsKey("moveWithPlayer")) {
			moving = true;
			moveWithPlayer = true;
			data.position[2] = Float.parseFloat(data.attributes.get("moveWithPlayer"));
			position.posZ = data.position[2];
		} else {
			// A depth beyond ±20 counts as moving, unless the "move" attribute overrides it; the
			// derived flag is its default string.
			moving = Math.abs(data.position[2]) > 20;
			moving = Boolean.parseBoolean(data.attributes.getOrDefault("move", moving + ""));
		}

		// For example, depth 500 gives `moveSpeed` −0.5, and a non-moving mesh gets 0, which
		// removes every parallax offset.
		moveSpeed = moving ? -data.position[2] / 1000 : 0;

		lockX = Boolean.parseBoolean(data.attributes.getOrDefault("lockX", "false"));
		lockY = Boolean.parseBoolean(data.attributes.getOrDefault("lockY", "false"));

		if (Math.abs(data.position[2]) <= 1000) applyParallax(data);

		GeometryUtils.distance(padding[0], padding[1], padding[2], padding[3]);

		visible = true;

		// Cached for `draw`; `moveRelative` recomputes them after rotation can change.
		rotationSin = GeometryUtils.sinDegrees(rotation);
		rotationCos = GeometryUtils.cosDegrees(rotation);
		
		//clear all unnecessary bone data
		data.uvs = null; data.triangles = null; data.tintGradients = null; data.tintColors = null; data.vertices = null;
		// The texture array is kept because `onLinked` reads it again later, so the mesh builders
		// cannot run after this point.
		data.properties.remove("triangles"); data.properties.remove("uvs"); data.properties.remove("vertices");
		
	}

	/**
	 * Each index is narrowed to 16 bits, so values above 32767 wrap to negative.
	 */
	public static short[] toShortArray(int[] src) {
		short[] dest = new short[src.length];
		for (int i = 0; i < src.length; i++) {
			dest[i] = (short) src[i];
		}
		return dest;
	}

	/**
	 * Each vertex takes `INTERPOLATION` (5) floats: x, y, packed color, u and v. Three vertices
	 * fill 15 floats. Every vertex here shares the one tint.
	 */
	public final void buildPlainMeshes(LevelObjectData data) {
		for (int i = 0; i < data.vertices.length; i++) {
			int vc = data.vertices[i].length;
			float[] vertices = new float[vc * INTERPOLATION];
			for (int c = 0, vi = 0; c < vc; c += 1) {
				vertices[vi++] = data.vertices[i][c][0];
				vertices[vi++] = data.vertices[i][c][1];
				vertices[vi++] = Color.toFloatBits(data.tint[0], data.tint[1], data.tint[2], data.tint[3]);
				vertices[vi++] = data.uvs[i][c][0];
				vertices[vi++] = data.uvs[i][c][1];
			}
			meshes[i] = new MeshData(vertices, toShortArray(data.triangles[i]), data.textures[i]);
		}
	}

	/**
	 * Every vertex of mesh i takes the color at `tintColors[i]`.
	 */
	public final void buildColoredMeshes(LevelObjectData data) {
		for (int i = 0; i < data.vertices.length; i++) {
			int vc = data.vertices[i].length;
			float[] vertices = new float[vc * INTERPOLATION];
			if (data.tintColors != null) {
				for (int c = 0, vi = 0; c < vc; c += 1) {
					vertices[vi++] = data.vertices[i][c][0];
					vertices[vi++] = data.vertices[i][c][1];
					vertices[vi++] = Color.toFloatBits(data.tintColors[i][0], data.tintColors[i][1], data.tintColors[i][2], data.tintColors[i][3]);
					vertices[vi++] = data.uvs[i][c][0];
					vertices[vi++] = data.uvs[i][c][1];
				}
			}
			meshes[i] = new MeshData(vertices, toShortArray(data.triangles[i]), data.textures[i]);
		}
	}

	/**
	 * Each vertex c of mesh i takes its own color from `tintGradients[i][c]`.
	 */
	public final void buildGradientMeshes(LevelObjectData data) {
		for (int i = 0; i < data.vertices.length; i++) {
			int vc = data.vertices[i].length;
			float[] vertices = new float[vc * INTERPOLATION];
			if (data.tintGradients != null) {
				for (int c = 0, vi = 0; c < vc; c += 1) {
					vertices[vi++] = data.vertices[i][c][0];
					vertices[vi++] = data.vertices[i][c][1];
					vertices[vi++] = Color.toFloatBits(data.tintGradients[i][c][0], data.tintGradients[i][c][1], data.tintGradients[i][c][2], data.tintGradients[i][c][3]);
					vertices[vi++] = data.uvs[i][c][0];
					vertices[vi++] = data.uvs[i][c][1];
				}
			}
			meshes[i] = new MeshData(vertices, toShortArray(data.triangles[i]), data.textures[i]);
		}
	}

	@Override
	public void onEnter() {
		updateBounds();
	}

	@Override
	public float getBottomY() {
		// Vertical extents shift with the update rectangle's center. For example, center 600, posY
		// 400 and `moveSpeed` −0.2 give −40; lockY makes the shift 0.
		float parallaxMultiplier = (LevelManager.updateRect.getCenterY() - position.posY) * (lockY ? 0 : moveSpeed);
		return bottomY + parallaxMultiplier;
	}

	@Override
	public float getPosZ() {
		float parallaxMultiplier = (LevelManager.updateRect.getCenterY() - position.posY) * (lockY ? 0 : moveSpeed);
		return z + parallaxMultiplier;
	}

	@Override
	public float getPosX() {
		// Horizontal extents shift the same way, using the center X and lockX.
		float parallaxMultiplier = (LevelManager.updateRect.getCenterX() - position.posX) * (lockX ? 0 : moveSpeed);
		return x + parallaxMultiplier;
	}

	@Override
	public float getPosY() {
		float parallaxMultiplier = (LevelManager.updateRect.getCenterX() - position.posX) * (lockX ? 0 : moveSpeed);
		return this.y + parallaxMultiplier;
	}

	/**
	 * Floats per vertex in the packed vertex arrays.
	 */
	static final int INTERPOLATION = 5;

	@Override
	public MeshData[] getMeshes() {
		return meshes;
	}

	@Override
	public void initKeepAlive() {
		// Defaults to true; when it is set, the entity's name is removed from the level manager.
		keepAlive = Boolean.parseBoolean(objectData.attributes.getOrDefault("keepAlive", "true"));
		if(keepAlive) {
			LevelManager.getInstance().removeEntityName(this);
		}
	}

	@Override
	public void onSignal(int layerIndex) {}

	@Override
	public void onMessage(int message, GameEntity sender) {}

	@Override
	public void expandBounds(float[] neighbor) {
		// Replaces `bounds` with the union of the neighbor box and this entity's padded box.
		// `boundsSet` then makes `updateBounds` use it.
		bounds[0] = Math.min(neighbor[0], position.posX + padding[0]);
		bounds[2] = Math.max(neighbor[2], position.posX + padding[2]);
		bounds[1] = Math.min(neighbor[1], position.posY + padding[1]);
		bounds[3] = Math.max(neighbor[3], position.posY + padding[3]);
		boundsSet = true;
	}

	@Override
	public void routeCinematicEvent(String event, String[] args, Cinematic parent) {
		// `args[1]` carries the value; the two event checks are independent.
		if (event.equalsIgnoreCase("visible")) visible = args[1].equalsIgnoreCase("true");
		if (event.equalsIgnoreCase("setAlpha")) color.a = Float.parseFloat(args[1]);
	}

	@Override
	public void update() {}

	public boolean disposing = false;

	@Override
	public void dispose() {
		// The flag makes a nested `dispose` call return at once. It is cleared at the end, so a
		// later call runs again.
		if (disposing) return;
		super.dispose();
		disposing = true;
		meshes = null;
		padding = null;
		bounds = null;
		disposing = false;
	}

	@Override
	public void onLinked() {
		// Each mesh takes the texture at its own index.
		for(int i = 0; i < meshes.length; i++) {
			// Requires meshes that have not been disposed, and at least as many textures as
			// meshes.
			meshes[i].mesh = objectData.textures[i];
		}
	}
	
	@Override
	public void updateBounds() {
		// With a union box the extents can only grow, because each one takes the min or max with
		// its current value.
		if (boundsSet) {
			x = Math.min(bounds[0], x);
			this.y = Math.max(bounds[2], this.y);
			z = Math.min(bounds[1], z);
			bottomY = Math.max(bounds[3], bottomY);
		} else {
			// Otherwise they are rebuilt from position and padding, which discards any widening
			// from `applyParallax`.
			x = position.posX + padding[0];
			this.y = position.posX + padding[2];
			z = position.posY + padding[1];
			bottomY = position.posY + padding[3];
		}
	}

	@Override
	public boolean isActiveNear(Bounds bounds) {
		// GUI entities are tested against the screen rectangle, offset by gravityVector, with no
		// parallax.
		if(guiEntity && LevelManager.gravityVector != null) return x - LevelManager.gravityVector.posX < GameManager.screenWidth && this.y - LevelManager.gravityVector.posX > 0 && z - LevelManager.gravityVector.posY < GameManager.screenHeight && bottomY - LevelManager.gravityVector.posY > 0;
		// Parallax here is measured from the tested bounds' own center.
		float parallaxX = (bounds.getCenterX() - position.posX) * (lockX ? 0 : moveSpeed);
		float parallaxY = (bounds.getCenterY() - position.posY) * (lockY ? 0 : moveSpeed);
		return x + parallaxX < bounds.maxX && this.y + parallaxX > bounds.minX && z + parallaxY < bounds.maxY && bottomY + parallaxY > bounds.minY;
	}

	@Override
	public boolean intersects(Bounds range) {
		if(guiEntity) return x - LevelManager.gravityVector.posX < GameManager.screenWidth && this.y - LevelManager.gravityVector.posX > 0 && z - LevelManager.gravityVector.posY < GameManager.screenHeight && bottomY - LevelManager.gravityVector.posY > 0;
		// bounds on layer 1001 are offset by the camera center instead of their own center
		if (range.layer == 1001) {
			float parallaxX = (CameraManager.getCenterX() - position.posX) * (lockX ? 0 : moveSpeed);
			float parallaxY = (CameraManager.getCenterY() - position.posY) * (lockY ? 0 : moveSpeed);
			float bx = x + parallaxX;
			float by = this.y + parallaxX;
			float bz = z + parallaxY;
			float bw = bottomY + parallaxY;
			return bx < range.maxX && by > range.minX && bz < range.maxY && bw > range.minY;
		}

		// All other layers use the tested bounds' center through `isActiveNear`.
		return isActiveNear(range);

	}

	private final static float parallaxFactor = 1.8f;

	/**
	 * Each side moves out by (screenWidth × 1.8 / 2 ∓ padding × sign of `moveSpeed`) × d / (1000 −
	 * d), where d is the absolute depth. For example, screenWidth 800, depth 500 and padding[0]
	 * −50 give factor 1 and sign −1, so x moves left by 720 − 50 = 670.
	 */
	public final void applyParallax(LevelObjectData data) {
		// widen the bounds by the distance the layer can shift with the camera
		if (!lockX) {
			float left = ((GameManager.screenWidth * parallaxFactor) / 2 - padding[0] * Math.signum(moveSpeed)) * (Math.abs(data.position[2]) / (1000 - Math.abs(data.position[2])));
			x -= left;
			float right = ((GameManager.screenWidth * parallaxFactor) / 2 + padding[2] * Math.signum(moveSpeed)) * (Math.abs(data.position[2]) / (1000 - Math.abs(data.position[2])));
			this.y += right;
		}

		if (!lockY) {
			float left = ((GameManager.screenWidth * parallaxFactor) / 2 - padding[1] * Math.signum(moveSpeed)) * (Math.abs(data.position[2]) / (1000 - Math.abs(data.position[2])));
			z -= left;
			float right = ((GameManager.screenWidth * parallaxFactor) / 2 + padding[3] * Math.signum(moveSpeed)) * (Math.abs(data.position[2]) / (1000 - Math.abs(data.position[2])));
			bottomY += right;
		}
	}

	@Override
	public void onBeforeUpdate() {
		// Bounds refresh, and speed steering runs, only while a timeline is playing in some
		// direction.
		if (activeTimeline == null || activeTimeline.direction == 0) return;
		updateBounds();
		if (moveWithPlayer && activeTimeline != null && activeTimeline.hasUvTrack && activeTimeline.currentTime != 0) {
			LevelManager level = LevelManager.getInstance();
			// For example, timeline offsetX 10, mesh width 200 and endTime 20 give offsetx 100. A
			// camera distance of 50 gives calc 0.5, so direction 1 and speed 0.5. A distance of
			// 150 gives −0.5, so direction −1 and speed 0.5. A zero distance resets to speed 1,
			// forward.
			float camDist = (level.cameraOffset.posX - level.cameraTarget.posX);
			float distx = padding[2] - padding[0];
			float offsetx = (activeTimeline.offsetX * distx) / activeTimeline.endTime;
			float calc = (offsetx - camDist) / offsetx;
			if (Math.abs(camDist) > 0) {
				if (calc < 0) {
					activeTimeline.direction = -1;
				} else {
					activeTimeline.direction = 1;
				}
				activeTimeline.speed = Math.abs(calc);
			} else {
				activeTimeline.speed = 1;
				activeTimeline.direction = 1;
			}
		}
	}

	@Override
	public void onUnhandledFloatSwitch(SwitchActor source, ToggleSetting setting, String name, float val) {
		// These switch handlers mirror the "setAlpha" and "visible" cinematic events.
		if (name.equalsIgnoreCase("setAlpha")) color.a = val;
	}

	@Override
	public void onUnhandledStringSwitch(SwitchActor source, ToggleSetting setting, String name, String val) {
		if (name.equalsIgnoreCase("visible")) visible = val.equalsIgnoreCase("true");
	}
	
	public float rotationSin, rotationCos;
	/**
	 * Alpha from 0 to 255 sent to the draw call; it is forced to 100 while Logger is enabled.
	 */
	public int alpha;
	
	@Override
	public void draw(PolygonSpriteBatch batch, Vector3 offset) {
		if (!visible) return;
		// Drawing uses the camera center for parallax, while the visibility getters use the update
		// rectangle's center.
		float parallaxX = (CameraManager.getCenterX() - position.posX) * (lockX ? 0 : moveSpeed);
		float parallaxY = (CameraManager.getCenterY() - position.posY) * (lockY ? 0 : moveSpeed);
		if (Logger.enabled) alpha = 100;
		else alpha = (int) (color.a * 255);
		for (MeshData mesh : meshes) {
			// Each mesh is drawn at its position minus the offset plus parallax, with laneOffset
			// also subtracted on Y.
			Texture.drawTriangleScaled(batch, mesh.vertexData, position.posX - offset.posX + parallaxX, position.posY - laneOffset - offset.posY + parallaxY, position.posZ, rotation, getScale(), getScaleY(), 
				mesh.indexData, mesh.mesh, (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255), alpha, rotationSin, rotationCos);
		}
		drawDebugLines(batch, offset);
	}

	@Override
	public void onExit() {}
	
	@Override
	public void moveRelative(float x, float y, float z) {
		// The parent moves first, then the cached sin and cos are refreshed. The horizontal
		// extents shift by x and the vertical extents by y; the z argument changes no extent here.
		super.moveRelative(x, y, z);
		rotationSin = GeometryUtils.sinDegrees(rotation);
		rotationCos = GeometryUtils.cosDegrees(rotation);
		this.x += x;
		this.y += x;
		this.z += y;
		bottomY += y;
		initLeft += x;
		initRight += x;
		initBottom += y;
		initTop += y;
	}
	
}
