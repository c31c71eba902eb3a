/*
 * Builds a physics scene from a JSON file and draws its bodies as outlines for debugging.
 * loadLevel reads the file in three passes. First it creates bodies, with their mass data and
 * fixtures. Then it attaches images and joints, which find their bodies by index in the file's
 * body list, so bodies must exist before either pass runs. Each created body, fixture and joint
 * gets a SceneNode as user data and goes into the actor's cache when an actor is given, or the
 * LevelManager's physics container otherwise. drawWorld and drawBody use the static scratch
 * buffers, so initTempBuffers must run before any polygon is drawn.
 */
package app.game;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.CircleShape;
import com.badlogic.gdx.physics.box2d.EdgeShape;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.Joint;
import com.badlogic.gdx.physics.box2d.JointDef;
import com.badlogic.gdx.physics.box2d.MassData;
import com.badlogic.gdx.physics.box2d.PolygonShape;
import com.badlogic.gdx.physics.box2d.Shape;
import com.badlogic.gdx.physics.box2d.World;
import com.badlogic.gdx.physics.box2d.joints.DistanceJointDef;
import com.badlogic.gdx.physics.box2d.joints.FrictionJointDef;
import com.badlogic.gdx.physics.box2d.joints.MotorJointDef;
import com.badlogic.gdx.physics.box2d.joints.PrismaticJointDef;
import com.badlogic.gdx.physics.box2d.joints.RevoluteJointDef;
import com.badlogic.gdx.physics.box2d.joints.RopeJointDef;
import com.badlogic.gdx.physics.box2d.joints.WeldJointDef;
import com.badlogic.gdx.physics.box2d.joints.WheelJointDef;
import app.data.ConfigLoader;
import app.data.SafeMap;
import app.data.Texture;
import app.editor.Logger;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.Color;
import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.utils.Array;
import java.io.IOException;
import com.badlogic.gdx.utils.JsonReader;
import com.badlogic.gdx.utils.JsonValue;

/**
 * Loads bodies, fixtures, images and joints from a JSON scene file and draws bodies for debugging.
 */
public class WorldLoader
{
  /**
   * Scratch buffer that drawBody fills with a polygon's local vertices; it stays null until
   * initTempBuffers runs and holds 100 entries, so a polygon must not have more vertices than
   * that.
   */
  public static Vector2[] tmpVertices;
  /**
   * Second scratch buffer, the same length as tmpVertices, holding each polygon vertex after it is
   * moved into pixel space for drawPolyline.
   */
  public static Vector2[] tmpPoints;
  /**
   * Outline colors chosen per fixture in drawBody: kinematicColor is the same object as
   * dynamicColor, so those two body types draw alike, and sensorColor wins over both because it is
   * checked last.
   */
  public static final Color2 defaultColor = Color2.GREEN, dynamicColor = Color2.RED, kinematicColor = dynamicColor, sensorColor = Color2.MAROON;
  
  static
  {
    Color2 lightGray = Color2.LIGHT_GRAY;
    Color2 black = Color2.BLACK;
  }
  
  /**
   * Allocates both scratch arrays with a fresh Vector2 in every slot; calling it again replaces
   * the arrays, and drawBody reads them without a null check.
   */
  public static void initTempBuffers()
  {
    tmpVertices = new Vector2[100];
    tmpPoints = new Vector2[tmpVertices.length];
    for (int i = 0; i < tmpVertices.length; i++)
    {
      tmpVertices[i] = new Vector2();
      tmpPoints[i] = new Vector2();
    }
  }
  
  /**
   * Creates every body, image and joint described in the JSON file at path, shifting each body by
   * a pixel offset. It returns the last body created, or null when the body list is empty.
   */
  public static Body loadLevel(PhysicsActor2 actor, World world, String path, float offsetX, float offsetY, boolean flag) throws IOException
  {
    Logger.log("Loading... " + path, (short)64);
    int bodyIndex = 0;
    
    String json = ConfigLoader.readAsText(path);
    JsonReader reader = new JsonReader();
    JsonValue root = reader.parse(json);
    
    // The bodies array keeps file order because images and joints refer to bodies by their index
    // in this list.
    int bodyCount = root.get("body").size;
    Body[] bodies = new Body[bodyCount];
    Body body = null;
    for (int n = 0; n < bodyCount; n++)
    {
      JsonValue bodyJson = root.get("body").get(n);
      String name = orEmpty(bodyJson.getString("name", null));
      // Missing keys fall back to the parser defaults: type 0 means static, 1 kinematic and any
      // other value dynamic, so a body without a type becomes static.
      int type = parseInt(bodyJson.getString("type", null));
      float angle = parseFloat(bodyJson.getString("angle", null));
      float angularDamping = parseFloat(bodyJson.getString("angularDamping", null));
      float angularVelocity = parseFloat(bodyJson.getString("angularVelocity", null));
      boolean awake = parseBool(bodyJson.getString("awake", null));
      boolean bullet = parseBool(bodyJson.getString("bullet", null));
      boolean fixedRotation = parseBool(bodyJson.getString("fixedRotation", null));
      float linearDamping = parseFloat(bodyJson.getString("linearDamping", null));
      Vector2 linearVelocity = readVector(bodyJson.get("linearVelocity"));
      float mass = parseFloat(bodyJson.getString("massData-mass", null));
      Vector2 massCenter = readVector(bodyJson.get("massData-center"));
      float inertia = parseFloat(bodyJson.getString("massData-I", null));
      Vector2 position = readVector(bodyJson.get("position"));
      // The unshifted file position is copied before the offset is applied; after creation it goes
      // into the node's transform, while the Box2D body itself sits at the shifted position.
      Vector2 initialPosition = new Vector2(position);
      // offsets are given in pixels, 100 pixels per world unit
      position.x += offsetX * 0.01F;
      // offsetY is negated to match the y flip drawBody uses between world and pixel space; for
      // example offsetX 250 and offsetY 100 move the body by (+2.5, -1.0) world units.
      position.y += -offsetY * 0.01F;
      
      // Holds null when the body has no customProperties entry, and that null is passed on to the
      // body's SceneNode.
      SafeMap<String, String> properties = readCustomProperties(bodyJson.get("customProperties"));
      // Sleeping is always allowed here, since allowSleep is passed as true.
      body = createBody(actor, world, name, 
        type == 0 ? BodyDef.BodyType.StaticBody : type == 1 ? BodyDef.BodyType.KinematicBody : BodyDef.BodyType.DynamicBody, angle, angularDamping, angularVelocity, awake, bullet, fixedRotation, linearVelocity, linearDamping, position, flag, true, path, properties);
      
      ((SceneNode)body.getUserData()).transform.set(initialPosition);
      // Only bodies whose name begins with "#" are reported to the actor, and only when an actor
      // was given.
      if (actor != null && name.startsWith("#")) {
        actor.onBodyCreated(body);
      }
      // bodyIndex advances once per body, so it always equals n and each body lands at its file
      // index.
      bodies[bodyIndex++] = body;
      // The file's mass, center and rotational inertia are put on the body after creation; every
      // fixture helper passes this same MassData to the body again just before it adds its
      // fixture.
      MassData massData = new MassData();
      massData.I = inertia;
      massData.center.set(massCenter);
      massData.mass = mass;
      body.setMassData(massData);
      
      ((SceneNode)body.getUserData()).rootNode = actor;
      // A body may have no fixtures at all, in which case only its mass data is set.
      if (bodyJson.get("fixture") != null) {
        for (int f = 0; f < bodyJson.get("fixture").size; f++)
        {
          JsonValue fixtureJson = bodyJson.get("fixture").get(f);
          String fixtureName = orEmpty(fixtureJson.getString("name", null));
          float density = parseFloat(fixtureJson.getString("density", null));
          // A missing category defaults to 1 and a missing mask defaults to 65535, which is all
          // sixteen bits set, so the fixture collides with every category; a missing groupIndex
          // becomes 0.
          int categoryBits = fixtureJson.getString("filter-categoryBits", null) == null ? 1 : parseInt(fixtureJson.getString("filter-categoryBits", null));
          int maskBits = fixtureJson.getString("filter-maskBits", null) == null ? 65535 : parseInt(fixtureJson.getString("filter-maskBits", null));
          int groupIndex = parseInt(fixtureJson.getString("filter-groupIndex", null));
          float friction = parseFloat(fixtureJson.getString("friction", null));
          float restitution = parseFloat(fixtureJson.getString("restitution", null));
          boolean sensor = parseBool(fixtureJson.getString("sensor", null));
          
          SafeMap<String, String> fixtureProperties = readCustomProperties(fixtureJson.get("customProperties"));
          // A fixture entry is a circle, polygon or chain, checked in that order; an entry with
          // none of the three is skipped without creating anything.
          if (fixtureJson.get("circle") != null)
          {
            createCircleFixture(body, fixtureName, readVector(fixtureJson.get("circle").get("center")), parseFloat(fixtureJson.get("circle").getString("radius", null)), 
              density, categoryBits, maskBits, groupIndex, 
              friction, restitution, sensor, massData, 
              path, fixtureProperties, actor);
          }
          else if (fixtureJson.get("polygon") != null)
          {
            Vector2[] polygonVertices = readVertices(fixtureJson.get("polygon").get("vertices"));
            createPolygonFixture(body, fixtureName, polygonVertices, 
              density, categoryBits, maskBits, groupIndex, 
              friction, restitution, sensor, massData, 
              path, fixtureProperties, actor);
          }
          else if (fixtureJson.get("chain") != null)
          {
            // Chain vertices arrive as separate x and y arrays and are turned into one edge
            // fixture per neighbouring pair, with no closing edge: 4 vertices give edges 0-1, 1-2
            // and 2-3, and a single vertex gives none.
            Vector2[] chainVertices = readVertices(fixtureJson.get("chain").get("vertices"));
            
            // read but not used; the chain is built from separate edges
            parseBool(fixtureJson.get("chain").getString("hasNextVertex", null));
            parseBool(fixtureJson.get("chain").getString("hasPrevVertex", null));
            readVector(fixtureJson.get("chain").get("nextVertex"));
            readVector(fixtureJson.get("chain").get("prevVertex"));
            // Every edge of one chain shares the fixture's name, filter, material and properties
            // map.
            for (int v = 0; v < chainVertices.length - 1; v++)
            {
              createEdgeFixture(body, fixtureName, chainVertices[v], chainVertices[(v + 1)], 
                density, categoryBits, maskBits, groupIndex, 
                friction, restitution, sensor, massData, 
                path, fixtureProperties, actor);
            }
          }
        }
      }
    }
    // Images are optional; each one is drawn with the body found at its "body" index, and a
    // missing index means body 0.
    if (root.get("image") != null) {
      for (int n = 0; n < root.get("image").size; n++)
      {
        JsonValue imageJson = root.get("image").get(n);
        orEmpty(imageJson.getString("name", null));
        float opacity = parseFloat(imageJson.getString("opacity", null));
        float renderOrder = parseFloat(imageJson.getString("renderOrder", null));
        float scale = parseFloat(imageJson.getString("scale", null));
        float aspectScale = parseFloat(imageJson.getString("aspectScale", null));
        float angle = parseFloat(imageJson.getString("angle", null));
        
        int imageBody = parseInt(imageJson.getString("body", null));
        Vector2 center = readVector(imageJson.get("center"));
        Vector2[] corners = readVertices(imageJson.get("corners"));
        String file = orEmpty(imageJson.getString("file", null));
        
        int filter = parseInt(imageJson.getString("filter", null));
        boolean flip = parseBool(imageJson.getString("flip", null));
        // A missing colorTint means opaque white; each channel is later divided by 255, so a value
        // of 128 becomes about 0.502.
        int[] tint = imageJson.get("colorTint") == null ? new int[] { 255, 255, 255, 255 } : readIntArray(imageJson.get("colorTint"));
        // glDrawElements holds triangle indices into the vertex list, later narrowed to shorts for
        // the sprite.
        int[] drawElements = readIntArray(imageJson.get("glDrawElements"));
        Vector2[] texCoords = readPoints(imageJson.get("glTexCoordPointer"));
        Vector2[] vertices = readPoints(imageJson.get("glVertexPointer"));
        // Vertex positions have their y negated and are scaled by 100 through GeometryUtils,
        // taking them from world units into the y-down pixel space the renderer uses.
        for (int v = 0; v < vertices.length; v++)
        {
          vertices[v].y *= -1.0F;
          vertices[v] = GeometryUtils.scaleVector(vertices[v], 100.0F);
        }
        // Texture v is flipped to match the y flip above: a v of 0.2 becomes 0.8, and u is left as
        // it is.
        for (int v = 0; v < texCoords.length; v++) {
          texCoords[v].y = (1.0F - texCoords[v].y);
        }
        SafeMap<String, String> imageProperties = readCustomProperties(imageJson.get("customProperties"));
        
        // Only the text after the first "assets/" is kept as the texture path:
        // "levels/assets/img/box.png" gives "img/box.png". A file name without "assets/" throws
        // ArrayIndexOutOfBoundsException.
        String imagePath = file.split("assets/")[1];
        // The tint's four channels are converted from 0–255 integers to the 0–1 floats Color
        // expects.
        createSprite(world, imagePath, opacity, renderOrder, scale, aspectScale, angle, 
          bodies[imageBody], center, corners, new Texture(imagePath), filter, flip, 
          new Color(tint[0] / 255.0F, tint[1] / 255.0F, tint[2] / 255.0F, tint[3] / 255.0F), drawElements, texCoords, 
          vertices, imageProperties);
      }
    }
    if (root.get("joint") != null) {
      for (int n = 0; n < root.get("joint").size; n++)
      {
        JsonValue jointJson = root.get("joint").get(n);
        
        // orEmpty keeps the switch below from getting a null string, which would throw; a joint
        // with no type falls to the default branch and is skipped.
        String jointType = orEmpty(jointJson.getString("type", null));
        String jointName = orEmpty(jointJson.getString("name", null));
        Vector2 anchorA = readVector(jointJson.get("anchorA"));
        Vector2 anchorB = readVector(jointJson.get("anchorB"));
        // Joint ends are body indices from the body pass; a missing index becomes 0, the first
        // body.
        int bodyA = parseInt(jointJson.getString("bodyA", null));
        int bodyB = parseInt(jointJson.getString("bodyB", null));
        boolean collideConnected = parseBool(jointJson.getString("collideConnected", null));
        SafeMap<String, String> jointProperties = readCustomProperties(jointJson.get("customProperties"));
        // Each branch reads only the keys its joint type uses, then hands off to the matching
        // create method; unknown types create nothing.
        switch (jointType)
        {
        case "rope": 
        {
          float maxLength = parseFloat(jointJson.getString("maxLength", null));
          createRopeJoint(world, jointName, bodies[bodyA], bodies[bodyB], anchorA, anchorB, 
            collideConnected, maxLength, path, jointProperties, actor);
          break;
        }
        // A motor joint reads no anchors, because createMotorJoint derives the offsets from the
        // two bodies' current placement.
        case "motor": 
        {
          float maxForce = parseFloat(jointJson.getString("maxForce", null));
          float maxTorque = parseFloat(jointJson.getString("maxTorque", null));
          float correctionFactor = parseFloat(jointJson.getString("correctionFactor", null));
          createMotorJoint(world, jointName, bodies[bodyA], bodies[bodyB], 
            collideConnected, maxForce, maxTorque, correctionFactor, path, jointProperties, actor);
          break;
        }
        case "distance": 
        {
          float dampingRatio = parseFloat(jointJson.getString("dampingRatio", null));
          float frequency = parseFloat(jointJson.getString("frequency", null));
          float length = parseFloat(jointJson.getString("length", null));
          createDistanceJoint(world, jointName, bodies[bodyA], bodies[bodyB], anchorA, anchorB, 
            collideConnected, dampingRatio, frequency, length, path, jointProperties, actor);
          break;
        }
        case "weld": 
        {
          float refAngle = parseFloat(jointJson.getString("refAngle", null));
          float dampingRatio = parseFloat(jointJson.getString("dampingRatio", null));
          float frequency = parseFloat(jointJson.getString("frequency", null));
          createWeldJoint(world, jointName, bodies[bodyA], bodies[bodyB], anchorA, anchorB, 
            collideConnected, refAngle, dampingRatio, frequency, path, jointProperties, actor);
          break;
        }
        // The spring's damping ratio and frequency map to the wheel joint's dampingRatio and
        // frequencyHz.
        case "wheel": 
        {
          boolean enableMotor = parseBool(jointJson.getString("enableMotor", null));
          Vector2 localAxisA = readVector(jointJson.get("localAxisA"));
          float maxMotorTorque = parseFloat(jointJson.getString("maxMotorTorque", null));
          float motorSpeed = parseFloat(jointJson.getString("motorSpeed", null));
          float springDampingRatio = parseFloat(jointJson.getString("springDampingRatio", null));
          float springFrequency = parseFloat(jointJson.getString("springFrequency", null));
          createWheelJoint(world, jointName, bodies[bodyA], bodies[bodyB], anchorA, anchorB, 
            localAxisA, collideConnected, enableMotor, 
            maxMotorTorque, motorSpeed, 
            springDampingRatio, springFrequency, path, jointProperties, actor);
          break;
        }
        case "friction": 
        {
          float maxForce = parseFloat(jointJson.getString("maxForce", null));
          float maxTorque = parseFloat(jointJson.getString("maxTorque", null));
          createFrictionJoint(world, jointName, bodies[bodyA], bodies[bodyB], anchorA, anchorB, 
            collideConnected, maxForce, maxTorque, path, jointProperties, actor);
          break;
        }
        // For a revolute joint, lowerLimit and upperLimit are angles in radians.
        case "revolute": 
        {
          boolean enableLimit = parseBool(jointJson.getString("enableLimit", null));
          boolean enableMotor = parseBool(jointJson.getString("enableMotor", null));
          // read but not used
          parseFloat(jointJson.getString("jointSpeed", null));
          
          float lowerLimit = parseFloat(jointJson.getString("lowerLimit", null));
          float maxMotorTorque = parseFloat(jointJson.getString("maxMotorTorque", null));
          float motorSpeed = parseFloat(jointJson.getString("motorSpeed", null));
          float refAngle = parseFloat(jointJson.getString("refAngle", null));
          float upperLimit = parseFloat(jointJson.getString("upperLimit", null));
          
          createRevoluteJoint(world, jointName, bodies[bodyA], bodies[bodyB], anchorA, anchorB, 
            collideConnected, enableLimit, enableMotor, 
            lowerLimit, maxMotorTorque, 
            motorSpeed, refAngle, upperLimit, path, jointProperties, actor);
          break;
        }
        // For a prismatic joint, lowerLimit and upperLimit are translations along localAxisA, not
        // angles.
        case "prismatic": 
        {
          boolean enableLimit = parseBool(jointJson.getString("enableLimit", null));
          boolean enableMotor = parseBool(jointJson.getString("enableMotor", null));
          Vector2 localAxisA = readVector(jointJson.get("localAxisA"));
          float lowerLimit = parseFloat(jointJson.getString("lowerLimit", null));
          float maxMotorForce = parseFloat(jointJson.getString("maxMotorForce", null));
          float motorSpeed = parseFloat(jointJson.getString("motorSpeed", null));
          float refAngle = parseFloat(jointJson.getString("refAngle", null));
          float upperLimit = parseFloat(jointJson.getString("upperLimit", null));
          createPrismaticJoint(world, jointName, bodies[bodyA], bodies[bodyB], anchorA, anchorB, 
            localAxisA, collideConnected, enableLimit, enableMotor, 
            lowerLimit, maxMotorForce, 
            motorSpeed, refAngle, upperLimit, path, jointProperties, actor);
          break;
        }
        default:
          break;
        }
      }
    }
    // The body from the last loop pass is returned, so with several bodies only the last one in
    // file order comes back.
    return body;
  }
  
  /**
   * Wraps a new joint in a SceneNode and records it, together with its definition, in the actor's
   * cache when an actor is given, or in the level's shared physics container otherwise. This is
   * the same routing the body and fixture helpers use.
   */
  public static void registerJoint(String name, String path, SafeMap<String, String> properties, Joint joint, JointDef jointDef, PhysicsActor2 actor)
  {
    SceneNode node = new SceneNode(name, properties);
    joint.setUserData(node);
    if (actor != null) {
      actor.cache.addJoint(joint, jointDef, node);
    } else {
      LevelManager.getInstance().physicsContainer.addJoint(joint, jointDef, node);
    }
  }
  
  /**
   * Copies the given values into a BodyDef, creates the body in the world, tags it with a named
   * SceneNode and registers the body and its definition the same way registerJoint does.
   */
  public static Body createBody(PhysicsActor2 actor, World world, String name, BodyDef.BodyType bodyType, float angle, float angularDamping, float angularVelocity, boolean awake, boolean bullet, boolean fixedRotation, Vector2 linearVelocity, float linearDamping, Vector2 position, boolean flag, boolean allowSleep, String path, SafeMap<String, String> properties)
  {
    BodyDef bodyDef = new BodyDef();
    
    bodyDef.type = bodyType;
    bodyDef.angle = angle;
    bodyDef.angularDamping = angularDamping;
    bodyDef.angularVelocity = angularVelocity;
    bodyDef.awake = awake;
    bodyDef.bullet = bullet;
    bodyDef.fixedRotation = fixedRotation;
    bodyDef.linearVelocity.set(linearVelocity);
    bodyDef.linearDamping = linearDamping;
    bodyDef.position.set(position);
    bodyDef.allowSleep = allowSleep;
    Body body = world.createBody(bodyDef);
    SceneNode node = new SceneNode(name, properties);
    body.setUserData(node);
    if (actor != null) {
      actor.cache.addBody(body, bodyDef, node);
    } else {
      LevelManager.getInstance().physicsContainer.addBody(body, bodyDef, node);
    }
    Logger.log("Added body: " + path + ">" + name, (short)64);
    return body;
  }
  
  /**
   * Builds a textured sprite for a body as a PooledBody and adds it to the children of the body's
   * SceneNode. Its listener is that node's rootNode, which loadLevel sets before any image is
   * created.
   */
  public static PooledBody createSprite(World world, String imagePath, float opacity, float renderOrder, float scale, float aspectScale, float angle, Body body, Vector2 center, Vector2[] corners, Texture texture, int filter, boolean flip, Color tint, int[] indices, Vector2[] texCoords, Vector2[] vertices, SafeMap<String, String> properties)
  {
    PooledBody pooledBody = new PooledBody();
    // The float render order is truncated toward zero: 2.7 becomes 2 and -1.5 becomes -1.
    pooledBody.order = ((int)renderOrder);
    pooledBody.body = body;
    pooledBody.userData = texture;
    pooledBody.tint = tint;
    pooledBody.indices = toShortArray(indices);
    
    pooledBody.listener = ((SceneNode)body.getUserData()).rootNode;
    // interleaved x, y, packed color, u, v per vertex
    float[] vertexData = new float[vertices.length * 5];
    int i = 0;
    for (int j = 0; j < vertices.length; j++)
    {
      vertexData[(i++)] = vertices[j].x;
      vertexData[(i++)] = vertices[j].y;
      // The same packed tint is written into every vertex, so one sprite has a single color.
      vertexData[(i++)] = pooledBody.tint.toFloatBits();
      vertexData[(i++)] = texCoords[j].x;
      vertexData[(i++)] = texCoords[j].y;
    }
    pooledBody.vertices = vertexData;
    ((SceneNode)body.getUserData()).children.add(pooledBody);
    return pooledBody;
  }
  
  /**
   * Adds a circle fixture whose center is in body-local coordinates, then tags and registers it
   * like the other fixture helpers.
   */
  public static Fixture createCircleFixture(Body body, String name, Vector2 center, float radius, float density, int categoryBits, int maskBits, int groupIndex, float friction, float restitution, boolean sensor, MassData massData, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    FixtureDef fixtureDef = new FixtureDef();
    
    CircleShape circleShape = new CircleShape();
    circleShape.setRadius(radius);
    circleShape.setPosition(center);
    fixtureDef.shape = circleShape;
    fixtureDef.density = density;
    // Filter fields are shorts, so only the low 16 bits survive: 65535 becomes -1, which still has
    // all sixteen bits set.
    fixtureDef.filter.categoryBits = ((short)categoryBits);
    fixtureDef.filter.maskBits = ((short)maskBits);
    fixtureDef.filter.groupIndex = ((short)groupIndex);
    fixtureDef.friction = friction;
    fixtureDef.restitution = restitution;
    fixtureDef.isSensor = sensor;
    // The given mass data is set on the body before the fixture is added, in the same order as in
    // the edge and polygon helpers.
    body.setMassData(massData);
    Fixture fixture = body.createFixture(fixtureDef);
    SceneNode node = new SceneNode(name, properties);
    fixture.setUserData(node);
    if (actor != null) {
      actor.cache.addFixture(fixture, fixtureDef, node);
    } else {
      LevelManager.getInstance().physicsContainer.addFixture(fixture, fixtureDef, node);
    }
    // The log line uses the body's node name, which relies on createBody having set a SceneNode as
    // the body's user data.
    Logger.log("Added Fixture: " + path + ">" + ((SceneNode)body.getUserData()).name + ">" + name, (short)64);
    return fixture;
  }
  
  /**
   * Builds a distance joint from body-local anchors; length is the rest distance, and frequency
   * and damping make the joint springy instead of rigid.
   */
  public static Joint createDistanceJoint(World world, String name, Body bodyA, Body bodyB, Vector2 anchorA, Vector2 anchorB, boolean collideConnected, float dampingRatio, float frequency, float length, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    DistanceJointDef jointDef = new DistanceJointDef();
    
    jointDef.bodyA = bodyA;
    jointDef.bodyB = bodyB;
    jointDef.localAnchorA.set(anchorA);
    jointDef.localAnchorB.set(anchorB);
    jointDef.collideConnected = collideConnected;
    jointDef.dampingRatio = dampingRatio;
    jointDef.frequencyHz = frequency;
    jointDef.length = length;
    Joint joint = world.createJoint(jointDef);
    registerJoint(name, path, properties, joint, jointDef, actor);
    Logger.log("Added Joint: " + path + ">" + name, (short)64);
    return joint;
  }
  
  /**
   * Adds one straight edge fixture between two body-local points; loadLevel uses it to build
   * chains piece by piece.
   */
  public static Fixture createEdgeFixture(Body body, String name, Vector2 vertex1, Vector2 vertex2, float density, int categoryBits, int maskBits, int groupIndex, float friction, float restitution, boolean sensor, MassData massData, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    FixtureDef fixtureDef = new FixtureDef();
    
    EdgeShape edgeShape = new EdgeShape();
    edgeShape.set(vertex1, vertex2);
    fixtureDef.shape = edgeShape;
    fixtureDef.density = density;
    fixtureDef.filter.categoryBits = ((short)categoryBits);
    fixtureDef.filter.maskBits = ((short)maskBits);
    fixtureDef.filter.groupIndex = ((short)groupIndex);
    fixtureDef.friction = friction;
    fixtureDef.restitution = restitution;
    fixtureDef.isSensor = sensor;
    body.setMassData(massData);
    Fixture fixture = body.createFixture(fixtureDef);
    SceneNode node = new SceneNode(name, properties);
    fixture.setUserData(node);
    if (actor != null) {
      actor.cache.addFixture(fixture, fixtureDef, node);
    } else {
      LevelManager.getInstance().physicsContainer.addFixture(fixture, fixtureDef, node);
    }
    Logger.log("Added Fixture: " + path + ">" + ((SceneNode)body.getUserData()).name + ">" + name, (short)64);
    return fixture;
  }
  
  public static Joint createFrictionJoint(World world, String name, Body bodyA, Body bodyB, Vector2 anchorA, Vector2 anchorB, boolean collideConnected, float maxForce, float maxTorque, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    FrictionJointDef jointDef = new FrictionJointDef();
    
    jointDef.bodyA = bodyA;
    jointDef.bodyB = bodyB;
    jointDef.localAnchorA.set(anchorA);
    jointDef.localAnchorB.set(anchorB);
    jointDef.collideConnected = collideConnected;
    jointDef.maxForce = maxForce;
    jointDef.maxTorque = maxTorque;
    Joint joint = world.createJoint(jointDef);
    registerJoint(name, path, properties, joint, jointDef, actor);
    Logger.log("Added Joint: " + path + ">" + name, (short)64);
    return joint;
  }
  
  /**
   * MotorJointDef.initialize takes the linear and angular offsets from the two bodies' current
   * positions and angles, so the bodies must already be placed when this runs.
   */
  public static Joint createMotorJoint(World world, String name, Body bodyA, Body bodyB, boolean collideConnected, float maxForce, float maxTorque, float correctionFactor, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    MotorJointDef jointDef = new MotorJointDef();
    
    jointDef.initialize(bodyA, bodyB);
    jointDef.collideConnected = collideConnected;
    jointDef.maxForce = maxForce;
    jointDef.maxTorque = maxTorque;
    jointDef.correctionFactor = correctionFactor;
    Joint joint = world.createJoint(jointDef);
    registerJoint(name, path, properties, joint, jointDef, actor);
    Logger.log("Added Joint: " + path + ">" + name, (short)64);
    return joint;
  }
  
  /**
   * The vertices go to PolygonShape.set, which expects a convex outline in body-local coordinates.
   */
  public static Fixture createPolygonFixture(Body body, String name, Vector2[] vertices, float density, int categoryBits, int maskBits, int groupIndex, float friction, float restitution, boolean sensor, MassData massData, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    FixtureDef fixtureDef = new FixtureDef();
    
    PolygonShape polygonShape = new PolygonShape();
    polygonShape.set(vertices);
    fixtureDef.shape = polygonShape;
    fixtureDef.density = density;
    fixtureDef.filter.categoryBits = ((short)categoryBits);
    fixtureDef.filter.maskBits = ((short)maskBits);
    fixtureDef.filter.groupIndex = ((short)groupIndex);
    fixtureDef.friction = friction;
    fixtureDef.restitution = restitution;
    fixtureDef.isSensor = sensor;
    body.setMassData(massData);
    Fixture fixture = body.createFixture(fixtureDef);
    SceneNode node = new SceneNode(name, properties);
    fixture.setUserData(node);
    if (actor != null) {
      actor.cache.addFixture(fixture, fixtureDef, node);
    } else {
      LevelManager.getInstance().physicsContainer.addFixture(fixture, fixtureDef, node);
    }
    Logger.log("Added Fixture: " + path + ">" + ((SceneNode)body.getUserData()).name + ">" + name, (short)64);
    return fixture;
  }
  
  /**
   * Maps the limit arguments to lowerTranslation and upperTranslation, in world units along
   * localAxisA measured from bodyA.
   */
  public static Joint createPrismaticJoint(World world, String name, Body bodyA, Body bodyB, Vector2 anchorA, Vector2 anchorB, Vector2 localAxisA, boolean collideConnected, boolean enableLimit, boolean enableMotor, float lowerLimit, float maxMotorForce, float motorSpeed, float refAngle, float upperLimit, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    PrismaticJointDef jointDef = new PrismaticJointDef();
    
    jointDef.bodyA = bodyA;
    jointDef.bodyB = bodyB;
    jointDef.localAnchorA.set(anchorA);
    jointDef.localAnchorB.set(anchorB);
    jointDef.localAxisA.set(localAxisA);
    jointDef.collideConnected = collideConnected;
    jointDef.enableLimit = enableLimit;
    jointDef.enableMotor = enableMotor;
    jointDef.lowerTranslation = lowerLimit;
    jointDef.maxMotorForce = maxMotorForce;
    jointDef.motorSpeed = motorSpeed;
    jointDef.referenceAngle = refAngle;
    jointDef.upperTranslation = upperLimit;
    Joint joint = world.createJoint(jointDef);
    registerJoint(name, path, properties, joint, jointDef, actor);
    Logger.log("Added Joint: " + path + ">" + name, (short)64);
    return joint;
  }
  
  /**
   * Maps the limit arguments to lowerAngle and upperAngle in radians, relative to refAngle.
   */
  public static Joint createRevoluteJoint(World world, String name, Body bodyA, Body bodyB, Vector2 anchorA, Vector2 anchorB, boolean collideConnected, boolean enableLimit, boolean enableMotor, float lowerLimit, float maxMotorTorque, float motorSpeed, float refAngle, float upperLimit, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    RevoluteJointDef jointDef = new RevoluteJointDef();
    
    jointDef.bodyA = bodyA;
    jointDef.bodyB = bodyB;
    jointDef.localAnchorA.set(anchorA);
    jointDef.localAnchorB.set(anchorB);
    jointDef.collideConnected = collideConnected;
    jointDef.enableLimit = enableLimit;
    jointDef.enableMotor = enableMotor;
    jointDef.lowerAngle = lowerLimit;
    jointDef.maxMotorTorque = maxMotorTorque;
    jointDef.motorSpeed = motorSpeed;
    jointDef.referenceAngle = refAngle;
    jointDef.upperAngle = upperLimit;
    Joint joint = world.createJoint(jointDef);
    registerJoint(name, path, properties, joint, jointDef, actor);
    Logger.log("Added Joint: " + path + ">" + name, (short)64);
    return joint;
  }
  
  /**
   * Limits how far apart the two anchors can move, up to maxLength, without pushing them apart.
   */
  public static Joint createRopeJoint(World world, String name, Body bodyA, Body bodyB, Vector2 anchorA, Vector2 anchorB, boolean collideConnected, float maxLength, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    RopeJointDef jointDef = new RopeJointDef();
    
    jointDef.bodyA = bodyA;
    jointDef.bodyB = bodyB;
    jointDef.localAnchorA.set(anchorA);
    jointDef.localAnchorB.set(anchorB);
    jointDef.collideConnected = collideConnected;
    jointDef.maxLength = maxLength;
    Joint joint = world.createJoint(jointDef);
    registerJoint(name, path, properties, joint, jointDef, actor);
    Logger.log("Added Joint: " + path + ">" + name, (short)64);
    return joint;
  }
  
  /**
   * Locks the two bodies together at refAngle; a non-zero frequency lets the weld flex as a
   * spring.
   */
  public static Joint createWeldJoint(World world, String name, Body bodyA, Body bodyB, Vector2 anchorA, Vector2 anchorB, boolean collideConnected, float refAngle, float dampingRatio, float frequency, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    WeldJointDef jointDef = new WeldJointDef();
    
    jointDef.bodyA = bodyA;
    jointDef.bodyB = bodyB;
    jointDef.localAnchorA.set(anchorA);
    jointDef.localAnchorB.set(anchorB);
    jointDef.collideConnected = collideConnected;
    jointDef.dampingRatio = dampingRatio;
    jointDef.frequencyHz = frequency;
    jointDef.referenceAngle = refAngle;
    Joint joint = world.createJoint(jointDef);
    registerJoint(name, path, properties, joint, jointDef, actor);
    Logger.log("Added Joint: " + path + ">" + name, (short)64);
    return joint;
  }
  
  /**
   * The suspension spring comes from frequency and dampingRatio, along localAxisA.
   */
  public static Joint createWheelJoint(World world, String name, Body bodyA, Body bodyB, Vector2 anchorA, Vector2 anchorB, Vector2 localAxisA, boolean collideConnected, boolean enableMotor, float maxMotorTorque, float motorSpeed, float dampingRatio, float frequency, String path, SafeMap<String, String> properties, PhysicsActor2 actor)
  {
    WheelJointDef jointDef = new WheelJointDef();
    
    jointDef.bodyA = bodyA;
    jointDef.bodyB = bodyB;
    jointDef.localAnchorA.set(anchorA);
    jointDef.localAnchorB.set(anchorB);
    jointDef.localAxisA.set(localAxisA);
    jointDef.collideConnected = collideConnected;
    jointDef.enableMotor = enableMotor;
    jointDef.maxMotorTorque = maxMotorTorque;
    jointDef.motorSpeed = motorSpeed;
    jointDef.dampingRatio = dampingRatio;
    jointDef.frequencyHz = frequency;
    Joint joint = world.createJoint(jointDef);
    registerJoint(name, path, properties, joint, jointDef, actor);
    Logger.log("Added Joint: " + path + ">" + name, (short)64);
    return joint;
  }
  
  /**
   * Draws the outline of each fixture of one body in pixel space. Each point is placed at the body
   * position, turned by the negated body angle, scaled by 100, flipped in y and then moved by the
   * offset. Nothing is drawn when drawShapes is false.
   */
  public static void drawBody(PolygonSpriteBatch batch, Body body, float offsetX, float offsetY, int width, int height, boolean drawShapes, boolean detailFlag, float extra)
  {
    // Stores the body position in the static GeometryUtils.originVector, which every shape branch
    // below reads as the pivot and origin.
    GeometryUtils.originVector = body.getPosition();
    if (drawShapes)
    {
      int count = body.getFixtureList().size;
      for (int j = 0; j < count; j++)
      {
        Fixture fixture = (Fixture)body.getFixtureList().get(j);
        Shape shape = fixture.getShape();
        Color2 color = defaultColor;
        if (body.getType() == BodyDef.BodyType.DynamicBody) {
          color = dynamicColor;
        }
        if (body.getType() == BodyDef.BodyType.KinematicBody) {
          color = kinematicColor;
        }
        if (fixture.isSensor()) {
          color = sensorColor;
        }
        switch (shape.getType())
        {
        case Circle: 
        {
          CircleShape circleShape = (CircleShape)shape;
          // Radians become degrees for GeometryUtils: an angle of π/2 gives 90, and the negated
          // value is passed on.
          float degrees = (float)(body.getAngle() * 180.0F / 3.141592653589793D);
          Vector2 center = GeometryUtils.addVectors(circleShape.getPosition(), GeometryUtils.originVector);
          float rotatedX = GeometryUtils.rotatedX(GeometryUtils.originVector.x, GeometryUtils.originVector.y, center.x, center.y, -degrees);
          float rotatedY = GeometryUtils.rotatedY(GeometryUtils.originVector.x, GeometryUtils.originVector.y, center.x, center.y, -degrees);
          center.x = rotatedX;
          // The y flip comes before the scale and offset, so world y-up points end up in y-down
          // pixel rows.
          center.y = (-rotatedY);
          center = GeometryUtils.scaleVector(center, 100.0F);
          center.x -= offsetX;
          center.y -= offsetY;
          
          Texture.drawCircle(batch, 
            center, circleShape
            .getRadius() * 100.0F, 1, 16, color.red, color.green, color.blue, color.alpha);
          
          break;
        }
        case Polygon: 
        {
          PolygonShape polygonShape = (PolygonShape)shape;
          int vertexCount = polygonShape.getVertexCount();
          // Copies the local vertices into the shared scratch buffer, which is why initTempBuffers
          // must have run first.
          for (int m = 0; m < vertexCount; m++) {
            polygonShape.getVertex(m, tmpVertices[m]);
          }
          float degrees = (float)(body.getAngle() * 180.0F / 3.141592653589793D);
          for (int m = 0; m < vertexCount; m++)
          {
            // Each vertex is moved to world space, turned around the body origin and then taken
            // into pixel space in tmpPoints, the buffer drawPolyline reads.
            tmpVertices[m] = 
            
              GeometryUtils.addVectors(tmpVertices[m], GeometryUtils.originVector);
            
            tmpPoints[m].x = GeometryUtils.rotatedX(GeometryUtils.originVector.x, GeometryUtils.originVector.y, tmpVertices[m].x, tmpVertices[m].y, -degrees);
            tmpPoints[m].y = GeometryUtils.rotatedY(GeometryUtils.originVector.x, GeometryUtils.originVector.y, tmpVertices[m].x, tmpVertices[m].y, -degrees);
            
            tmpPoints[m] = GeometryUtils.scaleVector(tmpPoints[m], 100.0F);
            
            tmpPoints[m].y = -tmpPoints[m].y;
            tmpPoints[m].x -= offsetX;
            tmpPoints[m].y -= offsetY;
          }
          // Marks the body origin with a 4×4 box; subtracting 2 centers it, so an origin at (1.5,
          // 2.0) with zero offset gives a box from (148, -202).
          Texture.drawPixelBox(batch, (int)(GeometryUtils.originVector.x * 100.0F - offsetX) - 2, 
            (int)(-GeometryUtils.originVector.y * 100.0F - offsetY) - 2, 4, 4, color.red, color.green, color.blue, color.alpha);
          Texture.drawPolyline(batch, tmpPoints, 1, vertexCount, 
            color.red, color.green, color.blue, color.alpha);
          
          break;
        }
        case Edge: 
        {
          // Edge vertices go into fresh vectors, so edges do not touch the shared scratch buffers.
          EdgeShape edgeShape = (EdgeShape)shape;
          Vector2 start = new Vector2();
          Vector2 end = new Vector2();
          edgeShape.getVertex1(start);
          edgeShape.getVertex2(end);
          start = GeometryUtils.addVectors(start, GeometryUtils.originVector);
          end = GeometryUtils.addVectors(end, GeometryUtils.originVector);
          
          start = GeometryUtils.scaleVector(start, 100.0F);
          
          Vector2 scaledEnd = GeometryUtils.scaleVector(end, 100.0F);
          
          start.y *= -1.0F;
          scaledEnd.y *= -1.0F;
          
          start.x -= offsetX;
          start.y -= offsetY;
          // The compound assignment shifts scaledEnd and stores the shifted value in endX in one
          // step.
          float endX = scaledEnd.x -= offsetX;
          float endY = scaledEnd.y -= offsetY;
          
          Texture.drawLine(batch, start.x, start.y, endX, endY, 1, color.red, color.green, color.blue, color.alpha);
          break;
        }
        default:
          break;
        }
      }
    }
  }
  
  /**
   * Gets every body from the world and draws it with drawBody, passing 0 as the last argument.
   */
  public static void drawWorld(PolygonSpriteBatch batch, World world, float offsetX, float offsetY, int width, int height, boolean drawShapes, boolean worldFlag, boolean detailFlag)
  {
    // The count is read before the bodies are fetched; the loop relies on it matching the size of
    // the filled array.
    int bodyCount = world.getBodyCount();
    Array<Body> bodies = new Array<>();
    
    world.getBodies(bodies);
    for (int j = 0; j < bodyCount; j++) {
      drawBody(batch, bodies.get(j), offsetX, offsetY, width, height, drawShapes, detailFlag, 0.0F);
    }
  }
  
  /**
   * A missing value means false; anything but "true" in any letter case is false, so "TRUE" gives
   * true and "yes" gives false.
   */
  public static boolean parseBool(String text)
  {
    if (text == null) {
      return false;
    }
    return Boolean.parseBoolean(text);
  }
  
  /**
   * Turns the customProperties list into a map from each entry's "name" to its "string" value, or
   * returns null when the list is missing. Only the "string" child is read, so each entry needs
   * both a name and a string child.
   */
  public static SafeMap<String, String> readCustomProperties(JsonValue json)
  {
    SafeMap<String, String> properties = new SafeMap<>();
    if (json == null) {
      return null;
    }
    int count = json.size;
    for (int i = 0; i < count; i++) {
      properties.put(json.get(i).getString("name"), json.get(i).getString("string"));
    }
    return properties;
  }
  
  /**
   * A missing value becomes 0; malformed text throws NumberFormatException.
   */
  public static float parseFloat(String text)
  {
    if (text == null) {
      return 0.0F;
    }
    return Float.parseFloat(text);
  }
  
  /**
   * A missing value becomes 0; text that is not a whole number, such as "1.5", throws
   * NumberFormatException.
   */
  public static int parseInt(String text)
  {
    if (text == null) {
      return 0;
    }
    return Integer.parseInt(text);
  }
  
  /**
   * Returns null for a missing array, so callers that need an array must supply their own default,
   * as loadLevel does for colorTint.
   */
  public static int[] readIntArray(JsonValue json)
  {
    if (json == null) {
      return null;
    }
    return json.asIntArray();
  }
  
  /**
   * Each int is narrowed to its low 16 bits, so values above 32767 wrap: 70000 becomes 4464. A
   * null array throws NullPointerException.
   */
  public static short[] toShortArray(int[] values)
  {
    int length = values.length;
    short[] result = new short[length];
    for (int j = 0; j < length; j++) {
      result[j] = ((short)values[j]);
    }
    return result;
  }
  
  /**
   * Reads an object with x and y children as a new vector; a missing value gives a zero vector.
   */
  public static Vector2 readVector(JsonValue json)
  {
    if (json == null) {
      return new Vector2(0.0F, 0.0F);
    }
    // a zero vector may be stored as a plain 0 instead of an object
    if ((json.isNumber()) && (json.asInt() == 0)) {
      return new Vector2(0.0F, 0.0F);
    }
    return new Vector2(json.get("x").asFloat(), json.get("y").asFloat());
  }
  
  /**
   * Reads a flat list of alternating x and y values; an odd trailing value is dropped, so 5
   * numbers give 2 points, and a missing list gives null.
   */
  public static Vector2[] readPoints(JsonValue json)
  {
    if (json == null) {
      return null;
    }
    // flat list of x, y pairs
    int count = json.size / 2;
    Vector2[] points = new Vector2[count];
    for (int j = 0; j < count; j++) {
      points[j] = new Vector2(json.get(j * 2).asFloat(), json.get(j * 2 + 1).asFloat());
    }
    return points;
  }
  
  /**
   * Reads parallel "x" and "y" arrays, with the length taken from "x". A missing value, or a
   * stored 0, gives a one-element array holding the shared Vector2.Zero constant, which callers
   * must not change.
   */
  public static Vector2[] readVertices(JsonValue json)
  {
    if (json == null) {
      return new Vector2[] { Vector2.Zero };
    }
    if ((json.isNumber()) && (json.asInt() == 0)) {
      return new Vector2[] { Vector2.Zero };
    }
    // separate "x" and "y" arrays
    int count = json.get("x").size;
    Vector2[] vertices = new Vector2[count];
    for (int j = 0; j < count; j++) {
      vertices[j] = new Vector2(json.get("x").get(j).asFloat(), json.get("y").get(j).asFloat());
    }
    return vertices;
  }
  
  /**
   * Turns null into an empty string so names can be logged, compared and switched on without null
   * checks.
   */
  public static String orEmpty(String text)
  {
    return text == null ? "" : text;
  }
}
