/*
 * Keeps a drawn mesh and an optional Box2D body in step while the piece moves along a track,
 * rotates between angles, bounces between limits, fades, casts a ray-traced shadow and plays a
 * sound tied to visibility. update() records the previous position, eases alpha, stores the body
 * position in the shared GeometryUtils.originVector and calls updateMotion. For dynamic or
 * kinematic bodies, updateMotion copies the body pose into position and rotation; for static
 * bodies it steps rotation and position itself and then pushes the change into the body through
 * syncBodyToPosition. The shadow ray fills rayFraction, shadowAngle and contactPoint for
 * drawShadow, and draw and onDeactivate set the visibility flag that updateSoundPlayback turns
 * into start and stop calls. Within this class only setReverseDelay creates reverseTimer, yet
 * onReset, the rotation steps and the delayed limit paths dereference it.
 */
package app.entity.bone;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

import app.editor.Logger;
import app.effects.SoundManager;
import app.game.FrameTimer;
import app.game.LevelManager;
import app.camera.node.CameraManager;
import app.game.GeometryUtils;
import app.game.MeshData;
import app.game.SceneNode;
import app.game.Track;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.game.Bounds;
import app.ui.group.PolygonShape2;
import app.ui.group.Shape2;
import app.effects.LevelObjectData;
import app.menu.levelselect.GameplayScreen;
import app.data.Sound;
import app.data.Texture;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.BodyDef.BodyType;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.RayCastCallback;

/**
 * Implementing RayCastCallback lets updateShadowRay pass this object to world.rayCast and get
 * every fixture hit back through reportRayFixture.
 */
public class MovingPlatform extends MeshSprite implements RayCastCallback
{
	
	/**
	 * Set by captureBounds; moveRelative sets it on the first nonzero rotation, and onReset
	 * recomputes the rotated bounds while it is true.
	 */
	public boolean boundsComputed;
	/**
	 * loadSettings sets this from whether the attribute key is present; its value is never read.
	 */
	public boolean applyRotationForShadow;
	
	public boolean castShadow;
	
	/**
	 * Last nonzero body angular velocity, kept so a body stopped by updateRotationWithPause can
	 * restart with the opposite sign.
	 */
	public float lastAngularSpeed;
	
	/**
	 * When true, moveRelative drops any rotation passed down from the parent.
	 */
	public boolean lockRotation;
	public Body body;
	
	/**
	 * Last nonzero linear velocity on the movement axis, so the sign survives the stop at a limit;
	 * onReset sets it to 0.
	 */
	public float lastVelocity;
	/**
	 * 0 selects the instant-reversal paths; any other value selects the paths that pause on
	 * reverseTimer.
	 */
	public float reverseDelay;
	public FrameTimer reverseTimer;
	/**
	 * Set by the "maxAngle" switch; stepAngleLimited then clamps rotation at maxAngle.
	 */
	public boolean clampAngle;
	public int startAngle;
	public int destinationAngle;
	public int maxAngle;
	
	/**
	 * Used as a float modulus: rotation holds while the angle is within one velocity step of a
	 * multiple of it. If it is 0, float % gives NaN, the comparison is false and nothing holds.
	 */
	public float angleStep;
	public float angularVelocity;
	/**
	 * When true, isActiveNear reports this platform active whatever its body or track.
	 */
	public boolean ignoreCollisions;
	/**
	 * Track queued to replace track at the next onReset.
	 */
	public Track pendingTrack;
	
	public int soundId;
	/**
	 * -1 means no instance has been started; updateSoundTimers skips its volume and loop work
	 * until startSound returns an id.
	 */
	public long soundInstanceId = -1L;
	public int soundLoopCount;
	public float soundVolume;
	public FrameTimer soundDelayTimer;
	
	/**
	 * 1 swings between startAngle and destinationAngle, 2 turns toward a limit and stops, 4 faces
	 * the travel direction when a track exists; any other value spins continuously in stepAngle.
	 */
	public int movementType;
	
	/**
	 * Compared with playOnEnterType or playOnSwitchType; soundStopMode is compared with the two
	 * stop types below.
	 */
	public int soundStartMode;
	public int soundStopMode;
	public int playOnEnterType = 1;
	public int playOnSwitchType = 2;
	public int stopOnExitType = 1;
	public int stopOnSwitchType = 2;
	/**
	 * Set by draw when the mesh is visible and cleared by onDeactivate; updateSoundPlayback
	 * compares it with soundWasActive.
	 */
	public boolean visibleThisFrame;
	
	public float initialRotation;
	
	/**
	 * Position before this tick's movement; syncBodyToPosition shifts the body by position minus
	 * these values.
	 */
	public float previousX;
	public float previousY;
	
	/**
	 * Field initializers run after super(data2), so this is built from the position the superclass
	 * constructor left; onReset and the posX/posY switches use it as the home point.
	 */
	public Vector3 initialPosition = new Vector3(position);
	
	/**
	 * Four scratch points reused by updateRotatedBounds for the rotated corners.
	 */
	public Vector3[] corners;
	
	public Texture shadowSprite;
	
	/**
	 * 0 turns the shadow off in update, lateUpdate and draw.
	 */
	public float shadowScale;
	public float shadowAngle;
	/**
	 * Fraction of the shadow ray at the nearest marked hit; 1 means nothing was hit and drawShadow
	 * fades the shadow to zero alpha.
	 */
	public float rayFraction;
	public float shadowRotation;
	
	/**
	 * Horizontal limits: applyPlatformMotion compares x with leftLimit and y with rightLimit.
	 */
	public float leftLimit;
	public float rightLimit;
	
	/**
	 * Scratch vectors reused by the shadow ray cast each tick.
	 */
	public Vector2 rayStart, rayEnd, tempVectorOne, tempVectorTwo, rayDirection, edgeStart, edgeEnd, contactPoint;
	/**
	 * Vertical limits, stored negated like position.posY, which updateMotion fills from the
	 * negated body y.
	 */
	public float lowerLimit;
	public float upperLimit;
	/**
	 * Added to both scales when drawing; loadSettings defaults it to 0.02.
	 */
	public float scaleOffset;
	/**
	 * Fraction of the remaining alpha gap closed per tick while fadeActive is true.
	 */
	public float alphaLerpSpeed = 0.04f;
	/**
	 * Set when a sound is stopped for zero volume or texture cleanup; updateSoundTimers restarts a
	 * looping sound when it sees this.
	 */
	public boolean soundPending;
	/**
	 * 1 applies the horizontal limits, 2 the vertical ones; the default 0 skips
	 * applyPlatformMotion's work.
	 */
	public int movementAxis;
	public int soundTickCounter;
	public float alphaTarget;
	
	/**
	 * Visibility seen by the previous updateSoundPlayback call, so play and stop fire only on a
	 * change.
	 */
	public boolean soundWasActive;
	public boolean fadeActive;
	/**
	 * Passed to track.seek when steering along the track.
	 */
	public int layer;
	
	public MovingPlatform(LevelObjectData data2)
	{
		super(data2);
		typeId = 9991;
		// Corners must exist before any bounds computation uses them.
		initCorners();
		soundWasActive = false;
		loadSound(data2);
		fadeActive = false;
		loadAngles();
		// Starting previous equal to current makes the first syncBodyToPosition delta zero, so the
		// body is not pushed on the first tick.
		setLastPosition(position.posX, position.posY);
		
		// Platforms can be limited to a vertical or horizontal range
		String behaviourType = objectData.attributes.getOrDefault("behaviourType", "");
		// Matched with contains, and platformY is tested first, so a value naming both gets
		// vertical limits. The two limit attributes must be present, since Float.parseFloat throws
		// on null.
		if (behaviourType.contains("platformY"))
		{
			movementAxis = 2;
			upperLimit = -Float.parseFloat(objectData.attributes.get("upperLimit"));
			lowerLimit = -Float.parseFloat(objectData.attributes.get("lowerLimit"));
		}
		else if (behaviourType.contains("platformX"))
		{
			movementAxis = 1;
			leftLimit = Float.parseFloat(objectData.attributes.get("leftLimit"));
			rightLimit = Float.parseFloat(objectData.attributes.get("rightLimit"));
		}
		
		rayStart = new Vector2();
		rayEnd = new Vector2();
		tempVectorOne = new Vector2();
		tempVectorTwo = new Vector2();
		rayDirection = new Vector2();
		edgeStart = new Vector2();
		edgeEnd = new Vector2();
		contactPoint = new Vector2();
		// One texture per instance, released in dispose.
		shadowSprite = new Texture("shadow.png");
		// Runs last because its default shadowScale is derived from padding.
		loadSettings();
	}
	 
	/**
	 * Casts a ray from the body position of length shadowScale / 1.5 world units; resetting
	 * rayFraction to 1 first makes reportRayFixture keep only the nearest hit of this cast. With
	 * the fixed angle 270 the direction is (0, -1); shadowScale 3 gives a ray 2 units long.
	 */
	public void updateShadowRay()
	{
	   // Find an angle from rotation
	   rayFraction = 1.0f;

	  // The angle comes from the same converted body.getAngle() value that updateMotion copies into
	  // rotation, less 90 degrees. Without applyRotationForShadow it is fixed at 270.
	  float   a = (applyRotationForShadow ? GeometryUtils.radiansToDegrees(body.getAngle()) - 90 : 270);
	  rayDirection.set(GeometryUtils.cosDegrees(a), GeometryUtils.sinDegrees(a));
	  
	  float height = (shadowScale / 1.5f);
	  
	  
	  // This reads the shared GeometryUtils.originVector, which update() and setBodyTransform
	  // overwrite. It must be set for this body before the cast.
	  rayStart.set(GeometryUtils.originVector.x, GeometryUtils.originVector.y);
	  rayEnd.set(rayStart.x + (height) * rayDirection.x, rayStart.y + (height) * rayDirection.y);
	  // Box2D calls reportRayFixture for each fixture on the segment.
	  GameplayScreen.instanceGetter().world.rayCast(this, rayStart.x, rayStart.y, rayEnd.x,  rayEnd.y);
	}

	/**
	 * Returning 1 keeps the ray at full length, so every fixture is reported and the fraction <
	 * rayFraction test picks the closest one. The body user data must be a SceneNode, and flipped
	 * fixtures must have an EdgeShape for the cast.
	 */
	@Override
	public float reportRayFixture(Fixture f, Vector2 point, Vector2 normal, float fraction) {

		SceneNode shadowTestNode = (SceneNode)f.getBody().getUserData();
		
		// Only marked fixtures receive the shadow
		if(!shadowTestNode.flipped)
        return 1;
	
		if (fraction < rayFraction)
		{
			rayFraction = fraction;
			((EdgeShape) f.getShape()).getVertex1(edgeStart);
			((EdgeShape) f.getShape()).getVertex2(edgeEnd);
			
			float len=0f;
			// The edge vector always runs from the left vertex to the right one, so an edge gives
			// the same shadowAngle whichever vertex order it was built with.
			if(edgeStart.x<edgeEnd.x) {
				len=GeometryUtils.angleDeg(edgeEnd.x-edgeStart.x, edgeEnd.y-edgeStart.y);
				shadowAngle = len;  
			}
			
			else {
				len = GeometryUtils.angleDeg(edgeStart.x-edgeEnd.x, edgeStart.y-edgeEnd.y); 
				  shadowAngle = len;  
			}
			      
			// Copied by value so the contact survives after the callback returns.
			contactPoint.set(point);
		}
		return 1f;
	}

	/**
	 * Swing with a pause at each end. A static body is stepped by hand through rotation; a moving
	 * body is steered through its angular velocity.
	 */
	public final void updateRotationWithPause()
	{
	   if (body.getType() == BodyType.StaticBody)
	   {
	      float potentialAngle = GeometryUtils.normalizeAngle(rotation);
	      
	      // Hold the angle while the reverse timer is running
		  if (reverseTimer.isRunning() && potentialAngle % angleStep < Math.abs(angularVelocity) && !reverseTimer.tick())
		  {
		  	return;
		  }
	      
	      float currentAngle = GeometryUtils.normalizeAngle(rotation += angularVelocity);
	      // Reversal fires once the angle is within one step of the target: start 0, destination
	      // 90, velocity 2; rotation 88 becomes 90, the difference is below 2, so destination
	      // becomes 0, startAngle 90 and velocity -2.
	      if (GeometryUtils.angleDifference(currentAngle, destinationAngle) < Math.abs(angularVelocity))
	      {
	         reverseTimer.start();
	         destinationAngle = startAngle;
             // The int cast truncates the reached angle, so the next swing ends at a whole degree.
             startAngle = (int) currentAngle;
             angularVelocity = -angularVelocity;
	      }
	   }
	   else
	   {
	      // We want to know the last rotational speed
	      lastAngularSpeed = body.getAngularVelocity() != 0 ? body.getAngularVelocity() : lastAngularSpeed;
	 
	      // Truncated to whole degrees and compared with == below, so the pause starts only on a
	      // tick where the truncated angle equals destinationAngle exactly.
	      int currentAngle = (int)GeometryUtils.normalizeAngle(GeometryUtils.radiansToDegrees(body.getAngle()));
	 
	      // Start counting
	      if (!reverseTimer.isRunning() && currentAngle == destinationAngle)
	      {
	         reverseTimer.start();
	 
	         // Swap values
	         destinationAngle = startAngle;
	         startAngle = (currentAngle);
	 
	         // Stop rotation
	         body.setAngularVelocity(0);
	      }
	 
	      // Reset timer and set rotation back to we had before
	      if (reverseTimer.tick())
	      {
	         reverseTimer.stop();
	         // Uses lastAngularSpeed because the body's own velocity was set to 0 when the pause
	         // began.
	         body.setAngularVelocity(-lastAngularSpeed);
	      }
	   }
	}

	/**
	 * Swing with no pause, reversing only when the truncated angle lands exactly on
	 * destinationAngle; velocity 3 from 0 reaches 90 on its thirtieth step and turns back.
	 */
	public final void updateRotationSimple()
	{
	   if (body.getType() == BodyType.StaticBody)
	   {
	      // Add to rotation
	      rotation += angularVelocity;
	 
	      int currentAngle = (int)GeometryUtils.normalizeAngle(rotation);
	      if (currentAngle == destinationAngle)
	      {
	         // Swap out
	         destinationAngle = startAngle;
	         startAngle = currentAngle;
	 
	         // Reverse speed
	         angularVelocity = -angularVelocity;
	      }
	   }
	   else
	   {
	      // Get current angle
	      int currentAngle = (int)GeometryUtils.normalizeAngle(GeometryUtils.radiansToDegrees(body.getAngle()));
	 
	      // Reverse angle and change rotational speed
	      if (currentAngle == destinationAngle)
	      {
	         destinationAngle = startAngle;
	         startAngle = currentAngle;
	         // Negating the body's current angular velocity keeps its magnitude and reverses it.
	         body.setAngularVelocity(-body.getAngularVelocity());
	      }
	   }
	}

	/**
	 * Keeps a body between its limits by flipping its linear velocity on the movement axis; with a
	 * reverse delay it first stops the body, waits for reverseTimer, then sends it back with
	 * -lastVelocity.
	 */
	public final void applyPlatformMotion()
	{
	   if (movementAxis == 2)// Moving vertically
	   {
	      if (reverseDelay == 0f)
	      {
	         // Reverse
	         if (body.getLinearVelocity().y > 0 && z < upperLimit)
	         {
	            body.setLinearVelocity(body.getLinearVelocity().x, -body.getLinearVelocity().y);
	         }
	         else if (body.getLinearVelocity().y < 0 && bottomY > lowerLimit)
	         {
	            body.setLinearVelocity(body.getLinearVelocity().x, -body.getLinearVelocity().y);
	         }
	      }
	      else
	      {
	         // Track velocity
	         lastVelocity = body.getLinearVelocity().y != 0 ? body.getLinearVelocity().y : lastVelocity;
	 
	         // Start timer
	         if (lastVelocity > 0)
	         {
	            // Start timer
	            if (!reverseTimer.isRunning() && z < upperLimit)
	            {
	               reverseTimer.start();
	               body.setLinearVelocity(body.getLinearVelocity().x, 0);
	            }
	 
	            if (reverseTimer.tick())
	            {
	               reverseTimer.stop();
	               body.setLinearVelocity(body.getLinearVelocity().x, -lastVelocity);
	            }
	         }
	         else if (lastVelocity < 0)
	         {
	            // Start timer
	            if (!reverseTimer.isRunning() && bottomY > lowerLimit)
	            {
	               reverseTimer.start();
	               body.setLinearVelocity(body.getLinearVelocity().x, 0);
	            }
	 
	            if (reverseTimer.tick())
	            {
	               reverseTimer.stop();
	               body.setLinearVelocity(body.getLinearVelocity().x, -lastVelocity);
	            }
	         }
	      }
	   }
	   else if (movementAxis == 1)// Moving horizontally
	   {
	      if (reverseDelay == 0f)
	      {
	         // Reverse
	         if (body.getLinearVelocity().x < 0)
	         {
	            // x is the left extent and y the right extent of the bounds, so each direction is
	            // checked against the edge that leads.
	            if (x < leftLimit)
	               body.setLinearVelocity(-body.getLinearVelocity().x, body.getLinearVelocity().y);
	         }
	         else if (body.getLinearVelocity().x > 0 && y > rightLimit)
	         {
	            body.setLinearVelocity(-body.getLinearVelocity().x, body.getLinearVelocity().y);
	         }
	      }
	      else
	      {
	         // Track velocity
	         lastVelocity = body.getLinearVelocity().x != 0 ? body.getLinearVelocity().x : lastVelocity;
	 
	         // Start timer
	         if (lastVelocity < 0)
	         {
	            // Start timer
	            if (!reverseTimer.isRunning() && x < leftLimit)
	            {
	               reverseTimer.start();
	               body.setLinearVelocity(0, body.getLinearVelocity().y);
	            }
	 
	            if (reverseTimer.tick())
	            {
	               reverseTimer.stop();
	               body.setLinearVelocity(-lastVelocity, body.getLinearVelocity().y);
	            }
	         }
	         else if (lastVelocity > 0)
	         {
	            // Start timer
	            if (!reverseTimer.isRunning() && y > rightLimit)
	            {
	               reverseTimer.start();
	               body.setLinearVelocity(0, body.getLinearVelocity().y);
	            }
	 
	            if (reverseTimer.tick())
	            {
	               reverseTimer.stop();
	               body.setLinearVelocity(-lastVelocity, body.getLinearVelocity().y);
	            }
	         }
	      }
	   }
	}

	@Override
	public void resetChildren()
	{
		super.resetChildren();
	}
	

	// Not the per-tick onExit hook: update() already moves the platform and its body once a tick; run again, a dynamic body drifts on by its last step even while asleep.
	public void lateUpdate()
	{
		// movement
		   moveAlongDirection();
		   // syncBodyToPosition moves the body by the gap between position and
		   // previousX/previousY, which lateUpdate does not refresh.
		   syncBodyToPosition();
		 
		   updateSoundTimers();
		   updateSoundPlayback();
		 
		 if(body != null && shadowScale != 0 && castShadow)
		   updateShadowRay();
	}

	@Override
	public void update()
	{
		Vector3 pos = position;
		// Recorded before any movement so syncBodyToPosition later sees only this tick's change.
		previousX = pos.posX;
		previousY = pos.posY;

		if (fadeActive) {
			color.a = GeometryUtils.lerp(color.a, alphaTarget, (float) alphaLerpSpeed);
		}
		super.update();
		if (body != null) {
			// updateMotion reads the shared originVector, so it is set from this body first.
			GeometryUtils.originVector = body.getPosition();
			updateMotion();
		}

		// A fade to 0.02 alpha or less is treated as gone.
		if (fadeActive && color.a <= 0.02f) {
			// Once the fade reaches 0.02 alpha or less, the body gets the same body.setActive(false) call
			// the setActivation switch makes.
			if (body != null && body.isActive()) {
				body.setActive(false);
			}
		}

		// The ray is cast after the motion step so the shadow follows this tick's movement.
		if (body != null && (shadowScale != 0 && castShadow))
			updateShadowRay();

		// Sound runs on visibleThisFrame from the last draw.
		updateSoundTimers();
		updateSoundPlayback();
	}
	
	

	/**
	 * Parallax shift: (camera center x - posX) * moveSpeed, or 0 when lockX. Camera center 500,
	 * posX 300, moveSpeed 0.1 gives x + 20.
	 */
	@Override
	public float getPosX() {
		float p =(CameraManager.getCenterX() - position.posX) * (lockX ? 0 : moveSpeed);
		return x + p;
	}
	
	
	@Override
	public float getPosY() {
		// y is the right horizontal extent, so it takes the same horizontal shift as getPosX.
		float p =(CameraManager.getCenterX() - position.posX) * (lockX ? 0 : moveSpeed);
		return y + p;
	}

	@Override
	public float getPosZ() {
		// z is the top vertical extent and takes the vertical shift, zeroed by lockY.
		float p = (CameraManager.getCenterY() - position.posY) * (lockY ? 0 : moveSpeed);
		return z +p;
	}


	@Override
	public float getBottomY() {
		float p = (CameraManager.getCenterY() - position.posY) * (lockY ? 0 : moveSpeed);
		return bottomY + p;
	}

	/**
	 * Overlap uses strict comparisons, so bounds that only touch at an edge do not intersect.
	 */
	@Override
	public boolean intersects(Bounds bounds2) {
		return x < bounds2.maxX && y > bounds2.minX && z < bounds2.maxY && bottomY > bounds2.minY;
	}


	/**
	 * The argument must be a PolygonShape2; the cast throws for any other Shape2.
	 */
	@Override
	public boolean accepts(Shape2 a_) {
		return x < ((PolygonShape2)a_).maxX && y > ((PolygonShape2)a_).minX && z < ((PolygonShape2)a_).maxY && bottomY > ((PolygonShape2)a_).minY;
	}


	@Override
	public boolean isActiveNear(Bounds cameraBounds) {
		// Kept active while collisions are ignored, while the body is awake, or while its track's
		// extent overlaps the camera bounds.
		return (ignoreCollisions || (body != null && body.isAwake())) || (this.track!=null && overlapsRectangle(cameraBounds));
	}
	
	/**
	 * Reads track without a null check; isActiveNear tests track first.
	 */
	public final boolean overlapsRectangle(Bounds bounds2) {
		 return (track.minX < bounds2.getScaledX() + bounds2.getScaledWidth() && track.maxX > bounds2.getScaledX() && track.maxY < bounds2.getTop() && track.minY > bounds2.getBottom());
	
	}
	
	@Override
	public void onLoaded() {
		super.onLoaded();
	 
		// We need to connect this object to a Body object if one exists
		if (body == null && objectData.attributes.containsKey("belongsTo"))
		{
			body = LevelManager.getInstance().physicsContainer.getBody(objectData.attributes.get("belongsTo"));
		}
	 
		if (body != null)
		{
			// The Body's node takes this bone's depth layer
			((SceneNode)body.getUserData()).zOrder = lane;
			((SceneNode)body.getUserData()).rootNode = this;
		}
	}
	
	/**
	 * The shadow is drawn first so the mesh covers it, and the debug lines and track are drawn
	 * last on top.
	 */
	@Override
	public void draw(PolygonSpriteBatch d_, Vector3 camera) {

		if (body != null && shadowScale != 0 && castShadow) {
			drawShadow(d_, camera);
		}

		if (visible) {
			visibleThisFrame = true;
			// Render!
			if (Logger.enabled) {
				// With Logger enabled, alpha is fixed at 100 of 255 whatever the fade.
				alpha = 100;
			} else {
				alpha = (int) (color.a * 255);
			}

			// Computed once and shared by every mesh draw below.
			float sin = GeometryUtils.sinDegrees(rotation);
			float cos = GeometryUtils.cosDegrees(rotation);

			// Lane 4 draws the meshes four times, 0, 50, 100 and 150 units higher on screen.
			if (lane == 4) {
				for (int i = 0; i < 4; i++)
					for (MeshData n : meshes) {
						Texture.drawTriangleScaled(d_, n.vertexData, position.posX - camera.posX, position.posY - i * 50 - camera.posY, position.posZ, rotation, getScale() + scaleOffset, getScaleY() + scaleOffset, n.indexData, n.mesh, (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255), alpha, sin, cos);
					}
			} else {
				for (MeshData n : meshes) {
					Texture.drawTriangleScaled(d_, n.vertexData, position.posX - camera.posX, position.posY - laneOffset - camera.posY, position.posZ, rotation, getScale() + scaleOffset, getScaleY() + scaleOffset, n.indexData, n.mesh, (int) (color.r * 255), (int) (color.g * 255), (int) (color.b * 255), alpha, sin, cos);
				}
			}
		}
		
		drawDebugLines(d_, camera);

		if (track != null) {
			track.draw(d_, camera);
		}
	}

	/**
	 * Draws the shadow texture at the ray contact, fading and shrinking as the hit gets farther
	 * down the ray.
	 */
	public final void drawShadow(PolygonSpriteBatch batch, Vector3 camera) {
		// what fraction of a full alpha should our shadow be? Closer the shape is to
		// the edge the more transparent it is
		float alpha = (1f - rayFraction) * 0.5f;

		// center contact pos onscreen
		float shadowHorizontalPos = contactPoint.x * 100 - shadowSprite.getWidth() / 2.0f - camera.posX;
		float shadowVerticalPos;

		if (hasLaneOverride)
			shadowVerticalPos = -(contactPoint.y * 100) - shadowSprite.getHeight() / 2.0f - 75 - camera.posY;
		else
			shadowVerticalPos = -(contactPoint.y * 100) - shadowSprite.getHeight() / 2.0f - (lane != -1 ? (lane / 2.0f) * 100 : 0) - camera.posY;

		// Work out what rotation the shadow texture should be
		shadowRotation = GeometryUtils.lerpAngle(shadowRotation, shadowAngle, 0.1f);

		// Render shadow texture to the screen adjusted so centered to the position

		Texture.drawAlpha(batch, shadowSprite, shadowHorizontalPos, shadowVerticalPos, shadowSprite.getWidth() / 2.0f, shadowSprite.getHeight() / 2.0f, shadowRotation, alpha * shadowScale,
				alpha * shadowScale, color.a * 255);
	}

	
	
	@Override
	public void renderLabel(PolygonSpriteBatch d_, Vector3 camera) {
		super.renderLabel(d_, camera);
		Texture.drawTextShadow(d_, name, position.posX, position.posY, camera);
	}

	/**
	 * Returns the platform to its loaded state: pose, speed, track, angles, bounds, settings and
	 * alpha.
	 */
	@Override
	public void onReset() {
		rotation = initialRotation;
		position.posX = initialPosition.posX;
		position.posY = initialPosition.posY;
		// Sets both speed and speedScale from the attribute, so switch changes to either are
		// undone.
		speed = speedScale = Float.parseFloat(objectData.attributes.getOrDefault("speed", "0"));
				
		if (track != null && pendingTrack == null)
			track.attachTo(this);

		// A queued track replaces the current one; the previous branch only reattaches when
		// nothing is queued.
		if (this.pendingTrack != null) {
			track = pendingTrack;
			track.attachTo(this);
			this.pendingTrack = null;
		}

		// Reloading restores angularVelocity and both angles, undoing reversals and switch changes
		// made during play.
		loadAngles();
		reverseTimer.stop();
		lastVelocity = 0;
		resetBounds();
		LevelManager.getInstance().reinsertEntity(this);
		// Previous equals the restored position, so the next syncBodyToPosition delta starts from
		// here.
		saveLastPosition();

		if (boundsComputed)
			captureBounds();

		loadSettings();

		// Reset alpha
		fadeActive = false;
		color.a = 1f;

		// Lane 2 gives depthKey 15.05; lanes -1 and 4 keep their existing depthKey.
		if (lane != -1 && lane != 4)
			depthKey = (float) (15.25 - lane * 0.1);
	}
	

	/**
	 * The body type decides which side leads: a moving body drives position, while for a static
	 * body position drives the body.
	 */
	public final void updateMotion()
	{
	   // Apply movement to a dynamic object
	   if (body.getType() == BodyType.DynamicBody || body.getType() == BodyType.KinematicBody)
	   {
	      // World units ×100 with y negated: a body at (1.5, 2) places the platform at (150,
	      // -200).
	      position.posX = GeometryUtils.originVector.x * 100;
	      position.posY = -GeometryUtils.originVector.y * 100;
	      rotation = GeometryUtils.radiansToDegrees(body.getAngle());
	 
	      updateSpinning();
		  
	   }
	   else
	   {
	      // Move bone
	      updateMovement();
		  
		  // Moving before syncing lets syncBodyToPosition carry this step's move into the body.
		  moveAlongDirection();
	      // Apply transform
	      syncBodyToPosition();
		  
	   }
	 
	   // Limit handling runs for every body type, after the position update.
	   applyPlatformMotion();
	}
	
/**
 * For a dynamic or kinematic body only type 1 steers rotation; other types leave it to physics.
 */
public final void updateSpinning()
{
   if (movementType == 1)// Rotating slowly towards the start
   {
      	// Just rotate to the next angle
        if(reverseDelay != 0)
      	{
      		updateRotationWithPause();
      	}
        else
        {
        	updateRotationSimple();
        }
   }
}

/**
 * Type 4 without a track falls through to stepAngle.
 */
public final void updateMovement()
{
   if (movementType == 1)
   {
      stepRotation();
   }
   else if (movementType == 2)// Rotate then stop at the end
   {
      stepAngleLimited();
   }
   else if (movementType == 4 && track != null)
   {
      // Face moving position
      rotateTowardDirection();
   } 
   else
   {
      // Rotate normally
      stepAngle();
   }
}

public final void stepRotation() {
	      if(reverseDelay!=0)
	      {
	    	  updateRotationWithPause();
	      }
	      else
	      {
	    	  updateRotationSimple();
	      }
}

/**
 * Spins continuously, holding at multiples of angleStep while reverseTimer is still counting.
 */
public final void stepAngle() {
	float currentAngle = GeometryUtils.normalizeAngle(rotation);
    if (reverseTimer.isRunning() && currentAngle % angleStep < Math.abs(angularVelocity) && !reverseTimer.tick())
    {
    	return;
    }
    rotation  += angularVelocity;
}

/**
 * Turns toward destinationAngle and stops there by zeroing angularVelocity; later calls leave
 * rotation fixed until a switch sets a new velocity.
 */
public final void stepAngleLimited()
{
   float currentAngle = GeometryUtils.normalizeAngle(rotation);
   if (reverseTimer.isRunning() && currentAngle % angleStep < Math.abs(angularVelocity) && !reverseTimer.tick())
   {
   	 return;
   }
    
   // Add to rotation
   currentAngle = GeometryUtils.normalizeAngle(rotation += angularVelocity);
 

   // Clamp rotation at the limit
   if (clampAngle)
   {
      // Compares the raw rotation, not the normalized one: maxAngle 90 and velocity 2 take
      // rotation 88 to 90, then to 92, which is clamped back to 90 with velocity 0.
      if ((rotation <= maxAngle && angularVelocity < 0) || (rotation > maxAngle && angularVelocity > 0))
      {
         rotation = maxAngle;
         angularVelocity = 0;
      }
   }
   
   if (GeometryUtils.angleDifference(currentAngle,destinationAngle) < Math.abs(angularVelocity))
   {
	   angularVelocity= 0;
   }

}

public final void rotateTowardDirection()
{
   float rotate;
 
   // velocity.posX of 0 is handled apart, facing -90 for positive y and 90 otherwise.
   if (velocity.posX == 0)
   {
      if (velocity.posY > 0)
         rotate = -90;
      else
         rotate = 90;
   }
   else
   {
      // Negated so the facing matches the flipped y of position.
      rotate = -GeometryUtils.angleDeg(velocity.posX,velocity.posY);
   }
 
   // Eases 10% of the remaining angle per call instead of turning at once.
   rotation = GeometryUtils.lerpAngle(rotation, rotate, 0.1f);
}

public final void loadAngles()
{
   // startAngle and destinationAngle go through Integer.parseInt, so a decimal value such as
   // "45.5" throws; the defaults are 0, 360 and 0.
   startAngle = Integer.parseInt(objectData.attributes.getOrDefault( "startAngle", "0"));
   destinationAngle = Integer.parseInt(objectData.attributes.getOrDefault( "destinationAngle", "360"));
   angularVelocity = Float.parseFloat(objectData.attributes.getOrDefault( "angularVelocity", "0"));
}

public void setMovementType(int type)
{
   this.movementType= type;
}

@Override
public void saveLastPosition()
{
   super.saveLastPosition();
   // Keeping previous in step with the saved position makes the next syncBodyToPosition delta
   // zero.
   previousX = position.posX;
   previousY = position.posY;
}


/**
 * Without a soundPath attribute no sound fields are set and no delay timer is made.
 */
public final void loadSound(LevelObjectData data2)
{
	String soundPath = data2.attributes.get("soundPath");
	if (soundPath == null)
	  return;
	soundId = SoundManager.soundIdForPath(soundPath);
	SoundManager.preloadSound(soundId);
   
	// Configure sound
	soundStartMode =  data2.attributes.getOrDefault ("soundPlayType",  "switch").equals("enterScreen") ? playOnEnterType : playOnSwitchType;
	
	// Configure sound
	soundStopMode = data2.attributes.getOrDefault ("soundStopType",  "switch").equals("exitScreen") ? stopOnExitType : stopOnSwitchType;
   
	// -1 marks a looping sound in startSound and updateSoundTimers.
	soundLoopCount = Integer.parseInt(data2.attributes.getOrDefault ( "soundLoopCount", "1"));
	soundVolume = Float.parseFloat(data2.attributes.getOrDefault ( "soundVolume", "1"));
	// The pitch is parsed but not applied
	Float.parseFloat(data2.attributes.getOrDefault ( "soundPitch", "0"));
   
	// Sound delay
	float delay = Float.parseFloat(data2.attributes.getOrDefault ( "soundPlayDelayTime", "0"));
	// With a nonzero delay, triggerSound starts this timer and updateSoundTimers plays the sound
	// when it finishes.
	if (delay != 0)
		soundDelayTimer = new FrameTimer(delay);
}


/**
 * Acts only on a visibility change: entering view may start the sound, leaving may stop it.
 */
public final void updateSoundPlayback()
{
   if (soundWasActive)
   {
      if (!visibleThisFrame)
      {
         stopSoundOnExit();
         soundWasActive = false;
      }
   }
   else
   {
      if (visibleThisFrame)
      {
         playSoundOnEnter();
         soundWasActive = true;
      }
   }
}



/**
 * Moves the body by a pixel delta scaled to world units with y negated, and sets the absolute
 * angle in radians: xMove 50, yMove 20 from (1, 1) gives (1.5, 0.8). It also overwrites the shared
 * originVector.
 */
public void setBodyTransform(float xMove, float yMove, float rotation)
{
   // Move the attached shape as well
   body.getAngle();
   GeometryUtils.originVector = body.getPosition();
   body.setTransform(GeometryUtils.originVector.x + xMove * 0.01f, GeometryUtils.originVector.y - yMove * 0.01f, rotation);
   body.getAngle();
}

//////////////HELPER METHODS/////////////////////////////
public final void onMove(float dX, float dY, float dRotation){}

public void setSpeed(float speed)
{
   // speedScale sets the step size in stepAlongDirection and scales the sound volume.
   this.speedScale = speed;
}

public void setLayer (int layer)
{
	this.layer=layer;
}

public final void moveBy(float xMove, float yMove)
{
	position.posX += xMove;
	position.posY += yMove;
    // Bounds are rebuilt from the new position at once so overlap tests see the move.
    updateBounds();
}

public final void setLastPosition(float x, float y)
{
   previousX = x;
   previousY = y;
}

public final void stopSound()
{
   SoundManager.updateSoundInstance(soundId, soundInstanceId);
}

/**
 * Widens the extents to cover the platform at 0, 90, 180 and 270 degrees, then stores each extent
 * as an offset from position in padding for updateBounds.
 */
public final void captureBounds()
{
   boundsComputed = true;
   updateRotatedBounds(0);
   updateRotatedBounds(90);
   updateRotatedBounds(180);
   updateRotatedBounds(270);
   
   padding[0] = x - position.posX;
   padding[2] = y - position.posX;
   padding[1] = z - position.posY;
   padding[3] = bottomY - position.posY;
}

public final void initCorners()
{
	corners = new Vector3[4];
	for (int i = 0; i < corners.length; i++)
		corners[i] = new Vector3();
}

/**
 * Rotates the four initial corners about position by rotation_ and grows x, y, z and bottomY to
 * contain them; extents are never shrunk here.
 */
public final void updateRotatedBounds(float rotation_)
{
	// Work out rotated bounds
	corners[0].posX = GeometryUtils.rotatedX(position.posX, position.posY, initLeft, initBottom, rotation_);
	corners[0].posY = GeometryUtils.rotatedY(position.posX, position.posY, initLeft, initBottom, rotation_);

	corners[1].posX = GeometryUtils.rotatedX(position.posX, position.posY, initRight, initBottom, rotation_);
	corners[1].posY = GeometryUtils.rotatedY(position.posX, position.posY, initRight, initBottom, rotation_);

	corners[2].posX = GeometryUtils.rotatedX(position.posX, position.posY, initRight, initTop, rotation_);
	corners[2].posY = GeometryUtils.rotatedY(position.posX, position.posY, initRight, initTop, rotation_);

	corners[3].posX = GeometryUtils.rotatedX(position.posX, position.posY, initLeft, initTop, rotation_);
	corners[3].posY = GeometryUtils.rotatedY(position.posX, position.posY, initLeft, initTop, rotation_);

	float minX = corners[0].posX;
	float maxX = minX;
	float minY = corners[0].posY;
	float maxY = minY;

	for (int i = 1; i < corners.length; i++) {
		minX = Math.min(minX, corners[i].posX);
		maxX = Math.max(maxX, corners[i].posX);
		minY = Math.min(minY, corners[i].posY);
		maxY = Math.max(maxY, corners[i].posY);
	}

	x = Math.min(x, minX);
	y = Math.max(y, maxX);
	z = Math.min(z, minY);
	bottomY = Math.max(bottomY, maxY);

}

public final void stopSoundOnExit()
{
   // Stops only in exit mode; switch mode waits for a "playSound" switch of 0.
   if (soundStopMode == stopOnExitType)
   {
      stopSound();
   }
}



public final void loadSettings()
{
   // Default shadow size is the larger absolute of padding[0] and padding[1] times 2/80: offsets
   // -40 and -30 give 1.0. The shadowScale attribute overrides it.
   shadowScale = Math.abs(Math.abs(padding[0]) > Math.abs(padding[1]) ? padding[0] : padding[1]) * 2f / 80f;
   shadowScale = Float.parseFloat(objectData.attributes.getOrDefault ("shadowScale", shadowScale + ""));
   
   // castShadow is set from whether the key is present; its value is never read.
   castShadow = objectData.attributes.containsKey("castShadow");
   
   applyRotationForShadow = objectData.attributes.containsKey("applyRotationForShadow");
   
   alphaLerpSpeed = Float.parseFloat(objectData.attributes.getOrDefault ("alphaLerpSpeed", "0.04"));
   
   scaleOffset = Float.parseFloat(objectData.attributes.getOrDefault ("scaleOffset", "0.02"));
}

@Override
public void dispose() {
	super.dispose();
	if (initialPosition != null)
		initialPosition.touch();

	initialPosition = null;

	if (reverseTimer != null)
		reverseTimer.stop();
	reverseTimer = null;

	if (soundDelayTimer != null)
		soundDelayTimer.stop();
	soundDelayTimer = null;

	if (corners != null) {
		for (Vector3 v :
				corners) {
			v.touch();
		}
	}
	corners = null;

	if (body != null)
		((SceneNode) body.getUserData()).dispose();
	body = null;

	if (rayStart != null)
		rayStart = null;

	if (rayEnd != null)
		rayEnd = null;

	if (tempVectorOne != null)
		tempVectorOne = null;

	if (tempVectorTwo != null)
		tempVectorTwo = null;

	if (rayDirection != null)
		rayDirection = null;

	if (edgeStart != null)
		edgeStart = null;

	if (edgeEnd != null)
		edgeEnd = null;

	if (contactPoint != null)
		contactPoint = null;

	if (shadowSprite != null)
		shadowSprite.dispose();
	shadowSprite = null;
}

/**
 * Rebuilds current and initial extents from the loaded object position plus the stored padding
 * offsets.
 */
public final void resetBounds()
{
	float[] coords = objectData.position;
	x = initLeft = coords[0] + padding[0];
	y = initRight = coords[0] + padding[2];
	z = initBottom = coords[1] + padding[1];
	bottomY = initTop = coords[1] + padding[3];
}

/**
 * Recomputes the extents from position and padding; when boundsSet is true it grows them to
 * include the stored bounds array.
 */
public final void updateBounds()
{
	 float midX = position.posX;
	 float midY = position.posY;

	 float left = x = padding[0] + midX;
	 y = midX + padding[2];
	 z = padding[1] + midY;
	 bottomY = midY + padding[3];

	 if (boundsSet)
	 {
	    x = Math.min(bounds[0], left);
	    y = Math.max(bounds[2], y);
	    z = Math.min(bounds[1], z);
	    bottomY = Math.max(bounds[3], bottomY);
	 }
}

/**
 * Called every tick: fires the delayed start once, refreshes volume and restarts a pending looping
 * sound.
 */
public final void updateSoundTimers()
{
   // Tick the delay timer and check if it's finished
   if (soundDelayTimer != null && soundDelayTimer.tick())
   {
      // Stopped after firing so the delayed start happens once per triggerSound.
      soundDelayTimer.stop();
      startSound();
   }
 
   // Update the sound every 30 ticks
   if (soundInstanceId != -1 )
   {
      soundTickCounter++;
      // The counter goes 1 to 31 before passing 30, so the volume is refreshed every 31 calls.
      if (soundTickCounter > 30)
      {
         updateSoundVolume();
         soundTickCounter = 0;
      }
 
      // If this sound is supposed to be looping and was stopped last frame we should start it again
      if (soundPending && soundLoopCount == -1 && speedScale*soundVolume > 0)
      {
          triggerSound();
         soundPending = false;
      }
   }
}


public final void triggerSound()
{
	if (soundDelayTimer != null)
		soundDelayTimer.start();// Start timer
	else
		startSound();
}

/**
 * Volume follows speedScale * soundVolume, so a platform slowed to 0 goes silent and is marked
 * pending to resume.
 */
public final void updateSoundVolume()
{
	Sound sound = SoundManager.getSound(soundId);
   if (sound.isPlaying(soundInstanceId))
   {
      sound.setVolume(soundInstanceId, speedScale* soundVolume);
 
      if (speedScale * soundVolume <= 0)
      {
         stopSound();
         soundPending = true;
      }
   }
}

public final void startSound()
{
	Sound sound = SoundManager.getSound(soundId);
	// Skips playing when this instance is still running, so repeated triggers do not stack sounds.
	if (!sound.isPlaying(soundInstanceId))
	{
		String soundType= "ONCE DECOPOLY SOUND from "+ this +", path: ";
		soundInstanceId = SoundManager.playSoundLogged(soundId, speedScale * soundVolume, soundLoopCount == -1, soundType);
	}
}


public final void playSoundOnEnter()
{
   if (soundStartMode == playOnEnterType)
      triggerSound();
}


public void setReverseDelay(float delay)
{
   reverseDelay = delay;
   // A new timer replaces any running one on each call.
   reverseTimer = new FrameTimer(delay);
}

@Override
public void onUnhandledStringSwitch(SwitchActor dt, ToggleSetting dataSource, String target, String setValue)
{
   super.onUnhandledStringSwitch(dt, dataSource, target, setValue);
 
   // Targets are matched with contains; unrecognised body type values are ignored. Only
   // setActivation checks for a null body.
   if (target.contains("bodyType"))
   {
       switch (setValue)
       {
           case "kinematic":
               body.setType(BodyDef.BodyType.KinematicBody);
               break;
 
           case "dynamic":
               body.setType(BodyDef.BodyType.DynamicBody);
               break;
 
           case "static":
               body.setType(BodyDef.BodyType.StaticBody);
               break;
       }
   }
   else if (target.contains("setActivation"))
   {
      if (body != null)
         body.setActive(Boolean.parseBoolean(setValue));
   }
   else if (target.contains("awake"))
   {
      boolean awake = Boolean.parseBoolean(setValue);
      // Apply this state (wake up or put to sleep)
      body.setAwake(awake);
   }
   else if (target.contains("linearVelocity"))
   {
      // The value is two numbers split on "/", such as "2/-1" for x 2 and y -1.
      float[] linearVector = GeometryUtils.splitFloats(setValue, "/");
 
      // Apply linear velocity
	   body.setLinearVelocity(linearVector[0], linearVector[1]);
   }
}

@Override
public void onUnhandledFloatSwitch(SwitchActor dt, ToggleSetting dataSource, String target, float setValue)
{
   // Apply setValue velocity
   if (body != null)
   {
      // Torque only for positive values; "force" is matched case-insensitively.
      if (target.toLowerCase().contains("force") && setValue > 0)
      {
         body.applyTorque(setValue, true);
      }
      else if (target.contains("angularVelocity"))
      {
         // Switch values are in degrees. A target of exactly "angularVelocity" also reaches the
         // field update below, so the body and the manual step both change.
         body.setAngularVelocity(GeometryUtils.degreesToRadians( setValue));
      }
   }
   
   if (target.equalsIgnoreCase("setAlpha"))
   {
      fadeActive = true;
      alphaTarget = setValue;
   }
   if (target.equalsIgnoreCase("alphaLerpSpeed"))
      alphaLerpSpeed = setValue;
   
   if (target.equalsIgnoreCase("setAlpha"))
   {
      fadeActive = true;
      alphaTarget = setValue;
   }
   
   // Sets speed, not speedScale, which stepAlongDirection uses.
   if (target.equalsIgnoreCase("speed"))
   {
      speed = setValue;
   }
 
   if (target.equalsIgnoreCase("angularVelocity"))
      angularVelocity = setValue;
 
   if (target.equalsIgnoreCase("sweepAngle"))
      destinationAngle = (int)setValue;
 
   if (target.equalsIgnoreCase("maxAngle"))
   {
      clampAngle = true;
      maxAngle = (int)setValue;
      // Also becomes the destination, so stepAngleLimited stops at the clamp angle.
      destinationAngle = maxAngle;
   }
   
   if (target.equalsIgnoreCase("reverseDirection") && velocity != null)
   {
	   if (track != null)
		   velocity = track.advance();
   }
   
   if (target.equalsIgnoreCase("direction") && velocity != null)
   {
      if (track != null)
      {
         int setDir = (int)setValue;
         // Values other than 1 or -1 are logged but still passed to the track.
         if (Math.abs(setDir) != 1)
         {
             Logger.logWithLevel(dt.name + " is setting direction of " + name + " as " + setDir + ". Can either be 1 or -1", (short) 1);
         }
         track.move(setDir);
      }
   }
   
   target.equalsIgnoreCase("ignoreEnemy");
   
   // When the same switch also sets posY, the posY branch does the save and move once with both
   // values.
   if (target.equalsIgnoreCase("posX"))
   {
      // Move right away only if the same trigger does not also set posY
      boolean applySweep = true;
 
      for (int i = 0; i < dt.getActorDefs().length; i++)
      {
         if (dt.getActorDefs()[i].getAttribute().equals("posY"))
         {
            applySweep = false;
         }
      }
      
      if (applySweep)
         saveLastPosition();
 
      initialPosition.posX = setValue;
      
       if (applySweep)
       {
           propagateMovement();
          
           if (track != null)
               track.attachTo(this);
 
           // Make sure we set the body to the position
           if (body != null)
               syncBodyToPosition(); 
       }
   }
   
   if (target.equalsIgnoreCase("posY"))
   {
      // Value for posY
	   saveLastPosition();
 
	   // Negated to match the stored orientation of posY.
	   initialPosition.posY = -setValue;
       propagateMovement();
       if (track != null)
           track.attachTo(this);
        
       // Make sure we set the body to the position
       if (body != null)
       {
           syncBodyToPosition();
       }
   }
   
   if (target.equalsIgnoreCase("playSound"))
   {
      // 0 stops the sound and clears pending so no loop restart follows; any other value starts
      // it, after the delay if one is set.
      if (setValue == 0)
      {
         stopSound();
         soundPending = false;
      }
      else
      {
         triggerSound();
      }
   }
   
   // -999 is ignored by this target.
   if (track != null && target.equalsIgnoreCase("changePos") && setValue != -999f)
   {
      saveLastPosition();
      track.restore();
      propagateMovement();
      if (body != null)
         syncBodyToPosition();
   }
}

public final void syncBodyToPosition()
{
    if (body != null)
    	{
    		// Passes the move since previousX/previousY and the normalized rotation in radians.
    		setBodyTransform(position.posX-previousX, position.posY-previousY,GeometryUtils.degreesToRadians(GeometryUtils.normalizeAngle( rotation)));
    	}
}

@Override
public void onDeactivate()
{
   // Cleared so the next updateSoundPlayback sees the platform leave view.
   visibleThisFrame = false;
}


public final void moveAlongDirection()
{
   // Let the track update the direction first
   if (track != null)
      velocity = track.seek(position, velocity, speedScale, layer);
   stepAlongDirection();
}

/**
 * Step is velocity times speedScale: velocity (1, 0) with speedScale 3 moves 3 units right.
 */
public final void stepAlongDirection()
{
   // Work out movement velocity for moving object around level
   float movement = speedScale;
 
   // Apply the transform
   moveBy(velocity.posX * movement, movement * velocity.posY);
}

/**
 * On the first nonzero rotation the rotated bounds are captured, then the moved position is
 * rotated about the parent using the parent's sin and cos.
 */
@Override
public void moveRelative(float xMove, float yMove, float rotationDelta)
{
   if (!boundsComputed && rotationDelta != 0)
   {
      boundsComputed = true;
      captureBounds();
   }
   saveLastPosition();
   float movedX = position.posX += xMove;
   float movedY = position.posY += yMove;

   // Rotate the moved position around the parent
   float rotatedX = GeometryUtils.affineX(parent.position.posX, parent.position.posY, movedX, movedY, parent.sin, parent.cos);
   float rotatedY = GeometryUtils.affineY(parent.position.posX, parent.position.posY, position.posX, position.posY, parent.sin, parent.cos);
   position.posX = rotatedX;
   position.posY = rotatedY;

   // Extents shift by the change from lastX/lastY so bounds follow the parent without a rebuild.
   float deltaX = rotatedX - lastX;
   float deltaY = rotatedY - lastY;
   x += deltaX;
   y += deltaX;
   z += deltaY;
   bottomY += deltaY;
   initLeft += deltaX;
   initRight += deltaX;
   initBottom += deltaY;
   initTop += deltaY;

   if (lockRotation)
      rotationDelta = 0;
   rotation += rotationDelta;
   onMove(deltaX, deltaY, rotationDelta);
   propagateMovement();
   // Re-registers the platform in the spatial grid after its bounds move.
   LevelManager.getInstance().spatialGrid.addToCellsUpdate(this);
}

@Override
public void refreshBounds()
{
   updateBounds();
}

@Override
public void cleanupTextures ()
{
   super.cleanupTextures();
   // Stop the sound from playing
   if (SoundManager.isSoundPlaying(soundId, soundInstanceId))
   {
      stopSound();
      // Marked pending so a looping sound can restart through updateSoundTimers.
      soundPending = true;
   }
}

public void fadeOut()
{
   fadeActive = true;
   // update eases alpha toward 0 and turns off the body at 0.02 or less.
   alphaTarget = 0f;
}
}
