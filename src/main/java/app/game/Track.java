/*
 * Moves an entity along a polyline path built from string attributes, with one speed multiplier
 * per edge. One parsed Track is copied for each entity it belongs to: the copy shares the vertex
 * array but gets its own indices and speeds. placeAt chooses the first segment and the initial
 * velocity. After that, seek (snap or lerp) checks each frame whether the owner has come close
 * enough to vertex curIndex. stepIndex then moves prevIndex and curIndex according to the beat
 * mode and calls owner.onPathEnd at the ends. Every method that steps or recomputes velocity reads
 * and writes the shared state prevIndex, curIndex and direction.
 */
package app.game;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import app.data.ItemList;
import app.data.PeekIterator;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.Logger;

public class Track
{
	/**
	 * World offset that the constructor adds to every vertex.
	 */
	public float[]    origin;
	public float[][]  edges;
	/**
	 * The current segment runs from vertex prevIndex toward vertex curIndex.
	 */
	public int        prevIndex, curIndex;
	public float[][]  vertices;

	public GameEntity owner;
	public float      curSpeed;
	/**
	 * The starting segment recorded by placeAt, which restore returns to.
	 */
	public int        toIndex, fromIndex;
	public boolean    looped, paused;
	public Vector3    startPoint, endPoint;
	public float      lastOffset;
	/**
	 * The step along vertex indices, +1 or -1; placeAt, move and stepIndex flip or replace it.
	 */
	public int        direction = 1;
	/**
	 * Re-entry guard: a nested dispose call returns at once. The flag is cleared at the end, so a
	 * later call runs again.
	 */
	public boolean    disposing = false;
	public     float                        stepScale;
	public float                            lerpStep;
	/**
	 * Set when the isLerp attribute is present; it makes seek use seekLerp instead of seekSnap.
	 */
	public boolean                          lerping;
	/**
	 * The speed that smoothSpeed eases curSpeed toward.
	 */
	public float                            speedTarget;
	/**
	 * Set by stepIndex when it reaches a path end. seekLerp clears it instead of overwriting the
	 * end speed target.
	 */
	public boolean atEnd;
	public String name;
	/**
	 * One multiplier per edge, indexed by the smaller of prevIndex and curIndex; the closing edge
	 * of a loop uses index 0.
	 */
	public float[] speeds;
	public SafeMap<String, String> attributes;
	public float minX, maxX, minY, maxY;

	public Track (SafeMap<String, String> attrList)
	{
		origin = GeometryUtils.parseFloatArray(attrList.get("position"));
		float[][] vertices = GeometryUtils.parseFloatMatrix(GeometryUtils.splitString(attrList.get("vertices"), "),("));
		edges = GeometryUtils.parseFloatMatrix(GeometryUtils.splitString(attrList.get("edges"), "),("));
		SafeMap<String, String> attr = GeometryUtils.parseKeyValueMap(GeometryUtils.splitString(attrList.get("attributes"), ";"), "=");
		// The ordered vertex list comes from "verts" and its index order from "indices". The local
		// vertices hides the field, which is assigned from iVertices below.
		SafeMap<Object, Object> data = GeometryUtils.buildMeshData(vertices, edges);
		float[][] iVertices = (float[][]) data.get("verts");
		int[] vertIndices = (int[]) data.get("indices");
		float[] bounds = GeometryUtils.parseFloatArray(attrList.get("bounds"));
		// Bounds are the bounds attribute (minX, minY, maxX, maxY) offset by the origin. With
		// origin (10,5) and bounds (0,0,4,2), the box is x 10..14, y 5..7.
		this.minX = origin[0] + bounds[0];
		this.minY = origin[1] + bounds[1];
		this.maxX = origin[0] + bounds[2];
		this.maxY = origin[1] + bounds[3];
		attributes = attr;
		// Must run after attributes is assigned, because parseSpeeds reads the speed attribute
		// from it.
		speeds = computeSpeeds(vertIndices, edges);
		name = attrList.get("name");
		if (attr.containsKey("isLerp")) { lerping = true; }
		// Defaults to 0.05 when the attribute is absent; a non-numeric value throws
		// NumberFormatException.
		lerpStep = Float.parseFloat(attr.getOrDefault("lerpStep", "0.05"));
		// Shifts each vertex by the origin in place, so every vertex needs at least three
		// components.
		for (int i = 0; i < iVertices.length; i++)
		{
			float[] v = iVertices[i];
			v[0] += origin[0];
			iVertices[i][1] += origin[1];
			iVertices[i][2] += origin[2];
		}
		this.vertices = iVertices;
	}

	public static void attach (Track track, GameEntity target)
	{
		// The copy keeps this track's indices independent of other entities that use the same
		// parsed track.
		Track toAttach = new Track(track);
		target.path = toAttach;
		// the path the entity moves on (MovingPlatform, CollisionBoxEntity) and whose bounds keep it active
		target.track = toAttach;
		toAttach.placeOn(target);
		// owner is assigned before onPathCreated, so the callback can already reach the entity
		// through the track.
		toAttach.owner = target;
		target.onPathCreated(toAttach);
	}

	//for any vertex's edge index, returns the index of its corresponding edge in the array
	public static int[] matchEdges (int[] ind, float[][] edges)
	{
		// Edges match in either direction, and the last vertex pairs with the first. For ind
		// [0,1,2] and edges [[1,2],[0,1],[2,0]], the result is [1,0,2]. A slot with no match stays
		// 0, and writing at i % result.length lets extra entries in ind overwrite earlier slots.
		int[] result = new int[edges.length];
		for (int i = 0; i < ind.length; i++)
		{
			for (int j = 0; j < edges.length; j++)
			{
				if (edges[j][0] == ind[i] && edges[j][1] == ind[(i + 1) % ind.length] || edges[j][1] == ind[i] && edges[j][0] == ind[(i + 1) % ind.length])
				{
					result[i % result.length] = j;
				}
			}
		}
		return result;
	}

	/**
	 * Every entity named in the comma-separated belongsTo list gets its own copy; names that are
	 * not in the scene, and entities with an anchor, are skipped.
	 */
	public static void attachAll (SafeMap<String, Track> paths)
	{
		PeekIterator<String> it = paths.keyIterator();
		while (it.moveNext())
		{
			Track t = paths.get(it.getCurrent());
			String[] names = t.attributes.get("belongsTo").split(",");
			for (String entityName : names)
			{
				GameEntity e = LevelManager.sceneEntities.get(entityName);
				if (e != null && e.anchor == null)
				{
					attach(t, e);
				}
			}
		}
	}

	/**
	 * Like attachAll, but an entity is attached only if its id appears in entities. Each matching
	 * list entry calls attach again, and each call replaces path and track with a new copy.
	 */
	public static void attachMatching (SafeMap<String, Track> paths, ItemList<GameEntity> entities)
	{
		PeekIterator<String> it = paths.keyIterator();
		while (it.moveNext())
		{
			Track t = paths.get(it.getCurrent());
			String[] names = t.attributes.get("belongsTo").split(",");
			for (String entityName : names)
			{
				GameEntity e = LevelManager.sceneEntities.get(entityName);
				if (e != null && e.anchor == null)
				{
					PeekIterator<GameEntity> others = entities.iterator();
					while (others.moveNext())
					{
						GameEntity other = others.getCurrent();
						if (e.id == other.id)
						{
							attach(t, e);
						}
					}
				}
			}
		}
	}

	public static void attachAt (GameEntity entity, Track of, Track initialPath, int dir)
	{
		// Only the first path is kept as track.
		if (entity.track == null)
		{
			entity.track = of;
		}
		// dir is passed to placeAt as a vertex index; a negative value makes placeAt start from
		// the vertex nearest the entity.
		Track toAttach = new Track(initialPath);
		entity.path = toAttach;
		toAttach.owner = entity;
		toAttach.placeAt(entity, dir);
	}

	/**
	 * The entity's current path is passed as of, so it becomes track only when the entity has no
	 * track yet.
	 */
	public static void attachToNamed (GameEntity entity, String name, int dir)
	{
		if (LevelManager.getInstance() != null)
			attachAt(entity, entity.path, LevelManager.getInstance().paths.get(name), dir);
	}

	/**
	 * Touches and drops the shared start, end and cursor vectors, and disposes the owner, before
	 * clearing references.
	 */
	public void dispose ()
	{
		if (disposing) { return; }
		disposing = true;
		attributes = null;
		if (startPoint != null) { startPoint.touch(); }
		startPoint = null;
		if (endPoint != null) { endPoint.touch(); }
		endPoint = null;
		if (owner != null) { owner.dispose(); }
		owner = null;
		if (cursor != null)
		{ cursor.touch(); }
		cursor = null;
		disposing = false;
	}

	//reverses the indices and returns the direction vector along the reversed line
	public Vector3 advance ()
	{

		// When prevIndex equals curIndex, only prevIndex moves, to the last vertex; otherwise the
		// two indices swap. The returned velocity is scaled by the speed of the resulting segment.
		int oldIndex = curIndex;
		direction = -direction;
		if (oldIndex == prevIndex)
		{
			prevIndex = vertices.length - 1;
		}
		else
		{
			curIndex = prevIndex;
			prevIndex = oldIndex;
		}
		Vector3 dir = GeometryUtils.directionBetween(new Vector3(vertices[prevIndex][0], vertices[prevIndex][1]), new Vector3(vertices[curIndex][0], vertices[curIndex][1]));
		dir.posX *= speeds[Math.min(prevIndex, curIndex)];
		dir.posY *= speeds[Math.min(prevIndex, curIndex)];
		return dir;
	}

	//changes the direction of movement.  a direction of 1 or -1, which way to move along the line index
	public void move (int dir)
	{
		// Under manual control, nothing changes unless dir differs from the current direction.
		// Java % keeps the sign, so with 4 vertices, curIndex 0 and dir -1, (0-1)%4 is -1,
		// curIndex wraps to 3, and prevIndex becomes (3+1)%4 = 0.
		if (owner.manualControl)
		{
			if (direction != dir)
			{
				direction = dir;
				curIndex = (curIndex + dir) % vertices.length;
				if (curIndex < 0)
				{
					curIndex = vertices.length - 1;
					speedTarget = speeds[vertices.length - 2];
				}
				prevIndex = (curIndex - dir) % vertices.length;
				if (prevIndex < 0)
				{
					prevIndex = vertices.length - 1;
					speedTarget = speeds[vertices.length - 2];
				}
			}
		}
		else
		{
			int oldIndex = curIndex;
			direction = dir;
			if (oldIndex == prevIndex)
			{
				prevIndex = vertices.length - 1;
			}
			else
			{
				curIndex = prevIndex;
				prevIndex = oldIndex;
			}
		}
		updatePosition();
	}

	// tries to direct the entity according to the direction, which is one of 'left, right, up, down'.
	public void tryStep (String dir)
	{
		// Reverses only when the current segment runs the opposite way: left reverses when the
		// target vertex has the larger x. A segment with equal x never reverses for left or right.
		if (dir.equalsIgnoreCase("left"))
		{
			if (vertices[curIndex][0] > vertices[prevIndex][0]) { owner.velocity = advance(); }
		}
		else if (dir.equalsIgnoreCase("right"))
		{
			if (vertices[curIndex][0] < vertices[prevIndex][0]) { owner.velocity = advance(); }
		}
		else if (dir.equalsIgnoreCase("up"))
		{
			if (vertices[curIndex][1] > vertices[prevIndex][1]) { owner.velocity = advance(); }
		}
		else if (dir.equalsIgnoreCase("down"))
		{
			if (vertices[curIndex][1] < vertices[prevIndex][1]) { owner.velocity = advance(); }
		}
	}

	//returns a float array of the specific speed values for each edge, or null if the input is null
	public final float[] parseSpeeds ()
	{
		// Values are listed in edges order, because computeSpeeds looks them up through the edge
		// index that matchEdges returns.
		String input = attributes.get("speed");
		if (input == null) { return null; }
		return GeometryUtils.splitFloats(input, ",");
	}

	//returns a float array, the same size as the edge array, with the actual speed multipliers for each line
	public final float[] computeSpeeds (int[] index, float[][] edges)
	{
		// For a speed attribute of "2,3,4" and mapped [1,0,2], the result is [3,2,4]. Without the
		// attribute, every segment gets 1.
		int[] mapped = matchEdges(index, edges);
		float[] inputSpeeds = parseSpeeds();

		float[] result = new float[mapped.length];
		if (inputSpeeds != null)
		{
			for (int i = 0; i < result.length; i++)
			{
				result[i] = inputSpeeds[mapped[i]];
			}
		}
		else
		{
			for (int i = 0; i < result.length; i++)
			{
				result[i] = 1;
			}
		}
		return result;
	}

	public void draw (PolygonSpriteBatch spriteBatch, Vector3 viewPort)

	{
		// The path is drawn only in debug mode, shifted by the viewport into screen space. Red and
		// green are speed*10+100, so a speed of 2 draws (120,120,0).
		if (!Logger.debug) { return; }
		if (this.looped)
		{
			// A looped path also draws the closing line from the last vertex to the first, which
			// uses speeds[0].
			for (int i = 0; i < this.vertices.length; i++)
			{
				Texture.drawLine(spriteBatch, this.vertices[i][0] - viewPort.posX, this.vertices[i][1] - viewPort.posY, this.vertices[(i + 1) % this.vertices.length][0] - viewPort.posX, this.vertices[(i + 1) % this.vertices.length][1] - viewPort.posY, 3, (int) (speeds[Math.min(i, (i + 1) % vertices.length)] * 10 + 100), (int) (speeds[Math.min(i, (i + 1) % this.vertices.length)] * 10 + 100), 0, 255);
			}
			return;
		}
		for (int i = 0; i < this.vertices.length - 1; i++)
		{
			Texture.drawLine(spriteBatch, this.vertices[i][0] - viewPort.posX, this.vertices[i][1] - viewPort.posY, this.vertices[(i + 1) % this.vertices.length][0] - viewPort.posX, this.vertices[(i + 1) % this.vertices.length][1] - viewPort.posY, 3, (int) (speeds[Math.min(i, (i + 1) % vertices.length)] * 10 + 100), (int) (speeds[Math.min(i, (i + 1) % this.vertices.length)] * 10 + 100), 0, 255);
		}
	}

	public void attachTo (GameEntity entity)
	{
		placeOn(entity);
	}

	public void restore ()
	{
		// Snaps the owner back to the starting vertex and starting segment recorded by placeAt,
		// then recomputes its velocity.
		owner.position.posX = vertices[fromIndex][0];
		owner.position.posY = vertices[fromIndex][1];
		prevIndex = fromIndex;
		curIndex = toIndex;
		updatePosition();
	}

	public void placeOn (GameEntity entity)
	{
		placeAt(entity, -1);
	}

	public void placeAt (GameEntity entity, int atIndex)
	{
		if (entity.objectData.properties != null)
		{
			if (entity.objectData.properties.containsKey("direction"))
			{
				direction = GeometryUtils.signOrOne(Float.parseFloat(entity.objectData.properties.get("direction")));
			}
			if (entity.objectData.properties.containsKey("isLooped"))
			{
				looped = true;
			}
		}
		// The isLooped property only needs to be present. The start vertex is the nearest one when
		// atIndex is negative.
		if (atIndex < 0) { prevIndex = GeometryUtils.nearestVertex(vertices, entity.position); }
		else { prevIndex = atIndex; }
		// An out-of-range target either wraps (looped) or reverses direction. With 5 vertices,
		// start 4 and direction 1, curIndex is 5; a looped path wraps to 0, and an open path turns
		// to direction -1 and curIndex 3.
		curIndex = prevIndex + direction;
		if (curIndex < 0)
		{
			if (looped)
			{
				curIndex = vertices.length - 1;
			}
			else
			{
				direction = -direction;
				curIndex = prevIndex + direction;
			}
		}
		if (curIndex >= vertices.length)
		{
			if (looped)
			{
				curIndex = (prevIndex + direction) % vertices.length;
			}
			else
			{
				direction = -direction;
				curIndex = prevIndex + direction;
			}
		}
		fromIndex = prevIndex;
		toIndex = curIndex;
		// dir is the same object as entity.velocity, so the scaling below changes the entity's
		// velocity directly.
		Vector3 dir = GeometryUtils.directionBetween(entity.position, new Vector3(vertices[curIndex][0], vertices[curIndex][1]));
		entity.velocity = dir;
		// In lerp mode the velocity stays unscaled and speedTarget starts at speeds[1]. Otherwise,
		// a segment touching vertex 0 uses speeds[0].
		if (lerping && speeds.length >= 2)
		{
			this.speedTarget = speeds[1];
		}
		else
		{
			if (prevIndex > 0 && curIndex > 0)
			{
				dir.posX *= speeds[Math.min(prevIndex, curIndex)];
				dir.posY *= speeds[Math.min(prevIndex, curIndex)];
			}
			else
			{
				dir.posX *= speeds[0];
				dir.posY *= speeds[0];
			}
		}
		// cursor, startPoint and endPoint are separate copies of the initial velocity; cursor is
		// the direction that smoothSpeed multiplies by curSpeed.
		cursor = new Vector3();
		cursor.posY = entity.velocity.posY;
		cursor.posX = entity.velocity.posX;
		startPoint = new Vector3();
		startPoint.posX = entity.velocity.posX;
		startPoint.posY = entity.velocity.posY;
		endPoint = new Vector3();
		endPoint.posX = startPoint.posX;
		endPoint.posY = startPoint.posY;
	}

	public void updatePosition ()
	{
		owner.velocity = GeometryUtils.directionBetween(owner.position, new Vector3(vertices[curIndex][0], vertices[curIndex][1]));
		// Uses the same speed choice as placeAt: speeds[0] whenever either index is 0.
		if (this.prevIndex > 0 && this.curIndex > 0)
		{
			owner.velocity.posX *= speeds[Math.min(prevIndex, curIndex)];
			owner.velocity.posY *= speeds[Math.min(prevIndex, curIndex)];
		}
		else
		{
			owner.velocity.posX *= speeds[0];
			owner.velocity.posY *= speeds[0];
		}
	}

	/**
	 * Replaced at each step by seekLerp, and zeroed when stepIndex refuses to advance.
	 */
	public Vector3 cursor;

	//fills result with the movement that should be added to the entity's position
	public final void smoothSpeed (Vector3 result)
	{
		// curSpeed is eased toward speedTarget through GeometryUtils.lerp with factor lerpStep.
		curSpeed = GeometryUtils.lerp(curSpeed, speedTarget, lerpStep);
		result.posX = cursor.posX * curSpeed;
		result.posY = cursor.posY * curSpeed;
	}

	/**
	 * seekSnap can return a new vector instead of result, so callers must use the return value.
	 */
	public Vector3 seek (Vector3 entityPos, Vector3 result, float maxPathError, int beatMode)
	{
		if (!lerping)
		{
			return seekSnap(entityPos, result, maxPathError, beatMode);
		}
		seekLerp(entityPos, result, maxPathError, beatMode);
		return result;
	}

	@Override public String toString ()
	{
		return this.name + " belonging to " + owner;
	}

	public final Vector3 seekLerp (Vector3 entityPos, Vector3 result, float maxPathError, int beatMode)
	{
		float distanceSqr = (entityPos.posX - vertices[curIndex][0]) * (entityPos.posX - vertices[curIndex][0]) + (entityPos.posY - vertices[curIndex][1]) * (entityPos.posY - vertices[curIndex][1]);
		// The arrival tolerance grows with speed: with maxPathError 2 and curSpeed 3, arrival
		// means distanceSqr at most 36. While curSpeed is 0, only an exact hit counts.
		if (distanceSqr > maxPathError * maxPathError * curSpeed * curSpeed)
		{
			smoothSpeed(result);
			return result;
		}
		owner.setPositionIfPinned(vertices[curIndex][0], vertices[curIndex][1]);
		if (stepIndex(beatMode))
		{
			// Right after a path end, stepIndex has already set speedTarget; this keeps that value
			// and clears atEnd.
			if (!atEnd)
			{
				speedTarget = speeds[Math.min(prevIndex, curIndex)];
			}
			else { atEnd = false; }
			cursor = GeometryUtils.directionVector(entityPos.posX, entityPos.posY, vertices[curIndex][0], vertices[curIndex][1]);
		}
		else
		{
			cursor.posX = 0;
			cursor.posY = 0;
		}
		smoothSpeed(result);
		return result;
	}

	public final Vector3 seekSnap (Vector3 entityPos, Vector3 result, float maxPathError, int beatMode)
	{
		float distanceSqr = (entityPos.posX - vertices[curIndex][0]) * (entityPos.posX - vertices[curIndex][0]) + (entityPos.posY - vertices[curIndex][1]) * (entityPos.posY - vertices[curIndex][1]);

		// curSpeed is set before the check, so the tolerance uses the current segment's speed.
		curSpeed = speeds[Math.min(prevIndex, curIndex)];
		if (distanceSqr > maxPathError * maxPathError * curSpeed * curSpeed)
		{
			// While the owner is still travelling, the caller's result is returned unchanged.
			return result;
		}
		owner.setPositionIfPinned(vertices[curIndex][0], vertices[curIndex][1]);
		if (stepIndex(beatMode))
		{
			// got to end of a line
			curSpeed = speeds[Math.min(prevIndex, curIndex)];
			result = GeometryUtils.directionVector(entityPos.posX, entityPos.posY, vertices[curIndex][0], vertices[curIndex][1]);
			result.posX *= curSpeed;
			result.posY *= curSpeed;
			// Subtracts one frame of the new velocity (result times deltaTime) from the owner's
			// position.
			if (owner.correctOvershoot)
			{
				owner.position.posX -= result.posX * owner.deltaTime;
				owner.position.posY -= result.posY * owner.deltaTime;
			}
		}
		else
		{
			result.posX = 0;
			result.posY = 0;
		}
		return result;
	}

	public Track (Track etc)
	{
		this.minX = etc.minX;
		this.maxX = etc.maxX;
		this.maxY = etc.maxY;
		this.minY = etc.minY;
		// vertices, startPoint, endPoint and owner are shared by reference, and speeds is copied.
		// attributes, edges, origin, cursor, speedTarget and atEnd keep their default values.
		vertices = etc.vertices;
		speeds = new float[etc.speeds.length];
		System.arraycopy(etc.speeds, 0, speeds, 0, speeds.length);
		prevIndex = etc.prevIndex;
		curIndex = etc.curIndex;
		this.fromIndex = etc.fromIndex;
		this.toIndex = etc.toIndex;
		this.direction = etc.direction;
		this.looped = etc.looped;
		this.paused = etc.paused;
		this.startPoint = etc.startPoint;
		this.endPoint = etc.endPoint;
		this.owner = etc.owner;
		this.curSpeed = etc.curSpeed;
		this.lastOffset = etc.lastOffset;
		this.stepScale = etc.stepScale;
		this.lerping = etc.lerping;
		this.lerpStep = etc.lerpStep;
		this.name = etc.name;
	}

	/**
	 * Returns false only when mode 2 stops at an end. Any mode other than 0, 1 or 2 leaves the
	 * indices unchanged and returns true. Every end case sets speedTarget to speeds[length-2].
	 */
	public final boolean stepIndex (int mode)
	{
		switch (mode)
		{
			case 0://wraps around the ends of the vertex list
				// Going backward from 0 with 4 vertices gives -1, which wraps to 3. Going forward
				// from 3 gives 4%4 = 0 silently, then prevIndex is (0-1)%4 = -1, so the end is
				// reported through the prevIndex branch.
				curIndex = (curIndex + direction) % vertices.length;
				if (curIndex < 0)
				{
					curIndex = vertices.length - 1;
					owner.onPathEnd();
					atEnd = true;
					speedTarget = speeds[vertices.length - 2];
				}
				prevIndex = (curIndex - direction) % vertices.length;
				if (prevIndex < 0)
				{
					prevIndex = vertices.length - 1;
					owner.onPathEnd();
					atEnd = true;
					speedTarget = speeds[vertices.length - 2];
				}
				break;

			case 1://turns back at either end
				// With 4 vertices, prev 2, cur 3 and direction 1: cur becomes 4, direction flips
				// to -1, cur becomes 2, and the line after the if sets prev to (2+1)%4 = 3, so the
				// owner now travels from 3 to 2.
				curIndex = curIndex + direction;
				if (curIndex >= vertices.length || curIndex < 0)
				{
					direction = -direction;
					int overshoot = curIndex;
					curIndex = prevIndex;
					prevIndex = overshoot;
					owner.onPathEnd();
					speedTarget = speeds[vertices.length - 2];
					atEnd = true;
				}
				prevIndex = (curIndex - direction) % vertices.length;
				break;

			case 2://stops at either end
				if (!owner.manualControl)
				{
					curIndex = curIndex + direction;
					prevIndex = curIndex - direction;
					if (curIndex < 0)
					{
						curIndex = prevIndex = 0;
						owner.onPathEnd();
						atEnd = true;
						speedTarget = speeds[vertices.length - 2];
						return false;
					}
					else if (curIndex >= vertices.length)
					{
						// With 4 vertices, both indices stop at 2.
						curIndex = prevIndex = vertices.length - 2;
						owner.onPathEnd();
						atEnd = true;

						speedTarget = speeds[vertices.length - 2];
						return false;
					}
				}
				else
				{
					// Under manual control, only curIndex moves, and only when the new index stays
					// in range; prevIndex is left unchanged.
					int newindex = curIndex + direction;
					if (newindex < 0)
					{
						speedTarget = speeds[vertices.length - 2];
						atEnd = true;
						return false;
					}
					else if (newindex >= vertices.length)
					{
						speedTarget = speeds[vertices.length - 2];
						atEnd = true;
						return false;
					}
					else
					{
						curIndex += direction;
					}
				}
				break;
		}
		return true;
	}
}
