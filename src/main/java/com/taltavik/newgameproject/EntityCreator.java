/*
 * Turns string-keyed level data into game entities, Box2D bodies and Box2D joints. The uppercased
 * part of an object's name before its first dot picks what gets built. Built entities are
 * registered by name in the LevelManager's entity, updatable and foreground lists and in its
 * static sceneEntities map. Body and joint settings come from objectData.attributes through typed
 * getters that default to false, 0 or an empty string. Along the way, degrees become radians, and
 * level positions and lengths are sign-flipped on y and multiplied by 0.01. Shared state lives in
 * statics: the GameplayScreen instance with its world and rivals array, and the LevelManager maps.
 */
package com.taltavik.newgameproject;

import app.camera.node.CameraManager;
import app.data.ConfigLoader;
import app.data.ItemList;
import app.data.PeekIterator;
import app.data.SafeMap;
import app.editor.Logger;
import app.effects.AdditiveObjectManager;
import app.effects.BikeActor;
import app.effects.BoneFollower;
import app.effects.BoosterPickup;
import app.effects.Bumper;
import app.effects.CheckPoint;
import app.effects.CheckpointLayer;
import app.effects.CoinPickup;
import app.effects.CollisionBoxEntity;
import app.effects.CountdownObject;
import app.effects.CustomVfx;
import app.effects.FuelPickup;
import app.effects.GameManager;
import app.effects.LaneSwitch;
import app.effects.LevelObjectData;
import app.effects.RayBlast;
import app.effects.StormLevel;
import app.effects.SwitchButton;
import app.effects.WaterSurface;
import app.effects.Wave;
import app.effects.WaveManager;
import app.effects.WaveSpawner;
import app.game.EntityFactory;
import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.CameraController;
import app.game.LevelManager;
import app.game.PhysicsActor2;
import app.game.SwitchActor;
import app.game.WorldLoader;
import app.gameplay.scene.PlayScene;
import app.menu.levelselect.GameplayScreen;
import app.ui.group.Collider;
import game.cinematic.Cinematic;
import game.cinematic.CinematicManager;

import com.badlogic.gdx.math.Vector2;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.MassData;
import com.badlogic.gdx.physics.box2d.World;

/**
 * Holds no fields of its own; every entity, body and joint it makes is stored in LevelManager,
 * GameplayScreen or the physics world.
 */
public class EntityCreator implements EntityFactory {

    /**
     * Fills every slot of the rivals array with a new bot. It reads the player's x once and then
     * overwrites objectData.position[0] in place, so the shared objectData keeps the last bot's x
     * afterwards. Nothing happens when rivals is null.
     */
    private void createBots(LevelManager levelManager, LevelObjectData objectData)
    {
        float xPos = objectData.position[0];
        int index = 0;
        if(GameplayScreen.instanceGetter().rivals != null)
        {
            for (index = 0; index < GameplayScreen.instanceGetter().rivals.length; index++) {
                // Each bot sits a further 50 units along x. For example, with xPos 100 and three
                // rivals, the bots land at 150, 200 and 250.
                objectData.position[0] = xPos + ((index + 1) * 50);
                // Bot ids start at 12, one above the player's 11, and each bot takes the asset
                // bundle with its own index, so assetBundles needs at least as many entries as
                // rivals.
                GameplayScreen.instanceGetter().rivals[index] = new BikeActor(index + 12, objectData, GameManager.assetBundles[index]);
                String name = "bot_" + (index + 1);
                addToList(levelManager, GameplayScreen.instanceGetter().rivals[index], name);
                // The name is set after registration, which is harmless because addToList already
                // received the name as an argument.
                GameplayScreen.instanceGetter().rivals[index].name = name;
            }
        }
    }


    /**
     * The contains check keeps the foreground list free of duplicates when one entity is
     * registered through more than one path.
     */
    public static void addElementCollisionList(LevelManager levelManager, PhysicsActor2 physicsObject) {
        if (!levelManager.foregroundEntities.contains(physicsObject))
            levelManager.foregroundEntities.add(physicsObject);
    }

    /**
     * Guards each list with contains so repeated registration is harmless. In sceneEntities the
     * first entity stored under a name wins; later ones with the same name are not stored, and a
     * null name skips the map entirely.
     */
    public static void addElementEntityList(LevelManager levelManager, GameEntity gameObject, String name) {
        if (!levelManager.entities.contains(gameObject))
            levelManager.entities.add(gameObject);
        if (!levelManager.updatableEntities.contains(gameObject))
            levelManager.updatableEntities.add(gameObject);
        if (name != null) {
            if (!LevelManager.sceneEntities.containsKey(name))
                LevelManager.sceneEntities.put(name, gameObject);
        }
    }

    /**
     * The cast requires every entity passed here to be a PhysicsActor2; any other type throws
     * ClassCastException after the entity lists have already been updated.
     */
    public static void addToList(LevelManager levelManager, GameEntity gameObject, String name) {
        addElementEntityList(levelManager, gameObject, name);
        addElementCollisionList(levelManager, (PhysicsActor2) gameObject);
    }

    @Override
    public void createCustomObject(LevelManager levelManager, SafeMap<String, String> script, String layerName) {
        LevelObjectData objectData = new LevelObjectData();
        objectData.loadSpriteFiltered(levelManager, script, false);
        final String name = objectData.name.toUpperCase();
        // The type is the uppercased name up to its first dot, so "camera_node.3" becomes
        // "CAMERA_NODE", and a name without a dot is used whole.
        String type = name.contains(".") ? name.substring(0, name.indexOf('.')) : name;

        // The position of the default label does not affect matching, so CAMERA_NODE is still
        // reached by its own case.
        switch (type) {
            case "LEVELSELECTNODE":
                // Level-select nodes go through addPendingNode, while camera nodes below go
                // through addNode; both receive the same position, script and object data.
                CameraManager.addPendingNode(objectData.position, script, objectData);
                break;
            case "TESTCONVEX": {
                // The vertices and edges strings are split on "),(" into point groups and parsed
                // into rows of floats.
                float[][] chainVertices = GeometryUtils.parseFloatMatrix(GeometryUtils.splitString(script.get("vertices"), "),("));
                float[][] edges = GeometryUtils.parseFloatMatrix(GeometryUtils.splitString(script.get("edges"), "),("));
                GeometryUtils.polygonWinding(GeometryUtils.chainSegments(chainVertices, edges));
            }
            // falls through to the error log
            default:
                // Reached both for unknown types and after TESTCONVEX; the message shows the layer
                // name and the raw name from the script.
                Logger.log("Can't create Entity:: type:" + layerName + ", name:" + script.get("name"), (short) 4);
                break;
            case "CAMERA_NODE":
                CameraManager.addNode(objectData.position, script, objectData);
                break;
        }
    }

    @Override
    public void createGUIEntity(LevelManager levelManager, SafeMap<String, String> script, String layerName) {
        LevelObjectData objectData = new LevelObjectData();
        if (!layerName.equals("GUI_Button_Animated".toUpperCase())) {
            objectData.loadSprite(levelManager, script);
        } else {
            objectData.loadSimpleSprite(levelManager, script);
        }
    }

    @Override
    public void createGameObject(LevelManager levelManager, SafeMap<String, String> script) {
        LevelObjectData objectData = new LevelObjectData();
        objectData.loadSprite(levelManager, script);

        createGameObject(levelManager, objectData);
    }

    //Create game object on runtime
    public void createGameObjectOnRuntime(LevelManager levelManager, String fileName, float x, float y) {
        SafeMap<String, String> script = new SafeMap<String, String>();
        script.put("name", (fileName));
        script.put("rotation", "(0,0,0");
        script.put("bounds", "(-30,-30,30,30)");
        script.put("scale", "(1,1,1");
        script.put("position", "(" + x + "," + y + ",15)");
        script.put("type", "gameObject");
        if (fileName.contains(".csv") == true) {
            // Drops everything from the last dot. For example, "levels\enemies\bat.csv" becomes
            // "levels\enemies\bat" before the config is loaded.
            fileName = fileName.substring(0, fileName.lastIndexOf('.'));
            SafeMap<String, String> data = ConfigLoader.loadAnimationConfig(fileName);
            StringBuilder dataToStoreBuiler = new StringBuilder();
            PeekIterator<String> iter = data.keyIterator();
            while (iter.moveNext()) {
                // Serialises each config entry as key=value followed by a semicolon. For example,
                // hp 3 and speed 2 give "hp=3;speed=2;".
                dataToStoreBuiler.append(iter.getCurrent()).append("=").append(data.get(iter.getCurrent())).append(";");
            }
            // Removes the trailing semicolon. This assumes the config has at least one entry; with
            // none, substring(0, -1) throws.
            dataToStoreBuiler = new StringBuilder(dataToStoreBuiler.substring(0, dataToStoreBuiler.length()-1));
            script.put("attributes", dataToStoreBuiler.toString());

            if (fileName.contains("enemies")) {
                // Only a backslash counts as the path separator. "levels\enemies\bat" becomes
                // "bat", which then gets the prefix "enemybat" because it lacks "enemy"; names
                // already containing "enemy" in any case are kept.
                fileName = fileName.substring(fileName.lastIndexOf("\\") + 1).replace(".csv", "");
                if (!GeometryUtils.containsIgnoreCase(fileName, "enemy")) {
                    fileName = "enemy" + fileName;
                }
            } else {
                fileName = fileName.substring(fileName.lastIndexOf("\\") + 1).replace(".csv", "");
            }
            script.put("name", fileName);
        } else {
            script.put("attributes", "");
        }
        createGameObject(levelManager, script);

        // The lookup uses the final fileName, which is the untouched argument for non-csv spawns.
        // Startup logic and reinsertion run only if an entity is registered under that exact name.
        if (LevelManager.sceneEntities.containsKey(fileName)) {
            GameEntity object = LevelManager.sceneEntities.get(fileName);
            object.runStartupLogic();
            LevelManager.getInstance().reinsertEntity(object);
        }

    }

    @Override
    public Body createPhysicsBody(LevelManager levelManager, LevelObjectData objectData) {
        World world = GameplayScreen.instanceGetter().world;
        //get body data from objectData
        String name = objectData.name;
        String bodyType = getStringValue(objectData, "type");
        // 0.017453292 is pi/180, converting degrees to radians. For example, 90 becomes about
        // 1.5708.
        float angle = getFloatValue(objectData, "angle") * 0.017453292F;
        float angularDamping = getFloatValue(objectData, "angularDamping");
        float angularVelocity = getFloatValue(objectData, "angularVelocity") * 0.017453292F;

        boolean awake = getBooleanValue(objectData, "awake");
        boolean bullet = getBooleanValue(objectData, "bullet");
        boolean fixedRotation = getBooleanValue(objectData, "fixedRotation");

        String linearVelocityText = getStringValue(objectData, "linearVelocity");
        // linearVelocity must hold at least two comma-separated numbers, because indexes 0 and 1
        // are read without a check. The same holds for massData-center below.
        float[] linearVelocityXY = GeometryUtils.splitFloats(linearVelocityText, ",");
        float linearVelocityX = linearVelocityXY[0];
        float linearVelocityY = linearVelocityXY[1];
        Vector2 linearVelocity = new Vector2(linearVelocityX, linearVelocityY);

        float mass = getFloatValue(objectData, "massData-mass");
        String centerText = getStringValue(objectData, "massData-center");
        float[] centerXY = GeometryUtils.splitFloats(centerText, ",");
        float centerX = centerXY[0];
        float centerY = centerXY[1];

        float inertia = getFloatValue(objectData, "massData-I");

        float linearDamping = getFloatValue(objectData, "linearDamping");

        float posX = objectData.position[0];
        // Level y is sign-flipped before scaling, as are the polygon, edge and joint anchor points
        // further down.
        float posY = -objectData.position[1];
        Vector2 position = new Vector2(posX, posY);
        // Level units are multiplied by 0.01. For example, a level position (250, 100) becomes
        // (2.5, -1.0) in the physics world.
        Vector2 scaledPosition = GeometryUtils.scaleVector(position, 0.01F);


        //create mass data
        MassData massData = new MassData();
        // This one MassData object is handed to every fixture created below, whatever the shape.
        massData.center.set(centerX, centerY);
        massData.I = inertia;
        // The body created next maps type "static" to StaticBody and "kinematic" to KinematicBody;
        // anything else, including a missing type, gives DynamicBody.
        massData.mass = mass;


        //create body
        Body body = WorldLoader.createBody(null, world, name, bodyType.equals("static") ? BodyDef.BodyType.StaticBody : bodyType.equals("kinematic") ? BodyDef.BodyType.KinematicBody : BodyDef.BodyType.DynamicBody, angle, angularDamping, angularVelocity, awake, bullet, fixedRotation, linearVelocity, linearDamping, scaledPosition, true, true, "", objectData.properties);


        //create fixture
        float density = getFloatValue(objectData, "density");
        
        // Filter values go through Integer.parseInt, so a missing key gives 0, while a decimal or
        // out-of-range value throws NumberFormatException.
        int categoryBits = getIntValue(objectData, "filter-categoryBits");
        int maskBits = getIntValue(objectData, "filter-maskBits");
        int groupIndex = getIntValue(objectData, "filter-groupIndex");


        float friction = getFloatValue(objectData, "friction");

        float restitution = getFloatValue(objectData, "restitution");

        boolean sensor = getBooleanValue(objectData, "sensor");

        String shape = getStringValue(objectData, "shape");
        // A missing or unrecognised shape matches no case, leaving the body without fixtures.
        switch (shape) {
            case "circle":
                // An explicit radius property takes precedence; otherwise the largest bounds value
                // is used. For example, bounds (-30,-30,30,30) give 30, scaled to 0.3, and the
                // circle is centred on the body origin.
                float radius = Float.parseFloat(objectData.properties.getOrDefault("radius", getRadius(objectData)));
                radius *= 0.01F;
                WorldLoader.createCircleFixture(body, name, Vector2.Zero, radius, density, categoryBits, maskBits, groupIndex, friction, restitution, sensor, massData, "", objectData.properties, null);
                break;
            // convex_vertices holds groups of points, with groups separated by "],[" and points by
            // "),(". Each group becomes its own fixture, sharing the same name, filter and
            // material.
            case "polygon": //Create convex polygon shapes
                String vertices = objectData.properties.get("convex_vertices");
                String[] convexVerticesText = GeometryUtils.splitString(vertices, "],[");

                float[][][] convexVerticesArray = new float[convexVerticesText.length][][];
                for (int i = 0; i < convexVerticesText.length; i++) {
                    convexVerticesArray[i] = GeometryUtils.parseFloatMatrix(GeometryUtils.splitString(convexVerticesText[i], "),("));

                    Vector2[] verticesVector2 = new Vector2[convexVerticesArray[i].length];
                    for (int j = 0; j < convexVerticesArray[i].length; j++) {
                        float x = convexVerticesArray[i][j][0] * 0.01F;
                        float y = -convexVerticesArray[i][j][1] * 0.01F;
                        verticesVector2[j] = new Vector2(x, y);
                    }
                    WorldLoader.createPolygonFixture(body, name, verticesVector2, density, categoryBits, maskBits, groupIndex, friction, restitution, sensor, massData, "", objectData.properties, null);
                }
                break;
            case "edge"://Create edge shape
                // Only the first two parsed points form the edge, so the string needs at least
                // two; any extra points are converted but ignored.
                String verticesString = objectData.properties.get("vertices");
                String[] verticesText = GeometryUtils.splitString(verticesString, "),(");

                Vector2[] verticesVector2 = GeometryUtils.parseVector2Array(verticesText);
                for (int i = 0; i < verticesVector2.length; i++)
                    verticesVector2[i] = GeometryUtils.scaleVector(new Vector2(verticesVector2[i].x, -verticesVector2[i].y), 0.01F);
                WorldLoader.createEdgeFixture(body, name, verticesVector2[0], verticesVector2[1], density, categoryBits, maskBits, groupIndex, friction, restitution, sensor, massData, "", objectData.properties, null);
                break;
        }
        return body;
    }

    @Override
    public void createPhysicsJoint(LevelManager levelManager, LevelObjectData objectData) {
        World world = GameplayScreen.instanceGetter().world;

        //get Joint data from objectData
        String jointType = getStringValue(objectData, "jointType");
        String name = objectData.name;
        Body bodyA = levelManager.physicsContainer.getBody(getStringValue(objectData, "bodyA"));
        Body bodyB = levelManager.physicsContainer.getBody(getStringValue(objectData, "bodyB"));

        String anchorAString = objectData.properties.get("anchorA");
        float[] anchorAXY = GeometryUtils.splitFloats(anchorAString, ",");
        Vector2 anchorA = new Vector2();
        // Anchors are read from properties in level coordinates, then y is flipped, the point is
        // scaled by 0.01 and it is made relative to its body. For example, (300, -50) becomes
        // (3.0, 0.5), minus a body at (2.5, 0.5), giving (0.5, 0).
        anchorA.set(anchorAXY[0], -anchorAXY[1]);
        anchorA = GeometryUtils.scaleVector(anchorA, 0.01F);
        anchorA = GeometryUtils.subtractVectors(anchorA, bodyA.getPosition());

        String anchorBString = objectData.properties.get("anchorB");
        float[] anchorBXY = GeometryUtils.splitFloats(anchorBString, ",");
        Vector2 anchorB = new Vector2();
        anchorB.set(anchorBXY[0], -anchorBXY[1]);
        anchorB = GeometryUtils.scaleVector(anchorB, 0.01F);
        anchorB = GeometryUtils.subtractVectors(anchorB, bodyB.getPosition());

        boolean collideConnected = getBooleanValue(objectData, "collideConnected");

        switch (jointType) {
            case "prismatic":
                // Only refAngle is converted to radians here; the limits, motor force and speed
                // are passed as read.
                boolean enableLimit = getBooleanValue(objectData, "enableLimit");
                boolean enableMotor = getBooleanValue(objectData, "enableMotor");
                String localAxisAString = getStringValue(objectData, "localAxisA");
                float[] localAxisAXY = GeometryUtils.splitFloats(localAxisAString, ",");
                Vector2 axis = new Vector2(localAxisAXY[0], localAxisAXY[1]);
                float lowerLimit = getFloatValue(objectData, "lowerLimit");
                float maxMotorForce = getFloatValue(objectData, "maxMotorForce");
                float motorSpeed = getFloatValue(objectData, "motorSpeed");
                float refAngle = getFloatValue(objectData, "refAngle") * 0.017453292F;
                float upperLimit = getFloatValue(objectData, "upperLimit");
                WorldLoader.createPrismaticJoint(world, name, bodyA, bodyB, anchorA, anchorB, axis, collideConnected, enableLimit, enableMotor, lowerLimit, maxMotorForce, motorSpeed, refAngle, upperLimit, "", objectData.properties, null);
                break;
            case "revolute":
                boolean enableLimit2 = getBooleanValue(objectData, "enableLimit");
                boolean enableMotor2 = getBooleanValue(objectData, "enableMotor");
                float jointSpeed = getFloatValue(objectData, "jointSpeed");
                // For revolute joints the limits, motor speed and reference angle are all
                // converted from degrees to radians.
                float lowerLimit2 = getFloatValue(objectData, "lowerLimit") * 0.017453292F;
                float maxMotorTorque = getFloatValue(objectData, "maxMotorTorque");
                float motorSpeed2 = getFloatValue(objectData, "motorSpeed") * 0.017453292F;
                float refAngle2 = getFloatValue(objectData, "refAngle") * 0.017453292F;
                float upperLimit2 = getFloatValue(objectData, "upperLimit") * 0.017453292F;
                WorldLoader.createRevoluteJoint(world, name, bodyA, bodyB, anchorA, anchorB, collideConnected, enableLimit2, enableMotor2, lowerLimit2, maxMotorTorque, motorSpeed2, refAngle2, upperLimit2, "", objectData.attributes, null);
                break;
            case "friction":
                float maxForce = getFloatValue(objectData, "maxForce");
                float maxTorque = getFloatValue(objectData, "maxTorque");
                WorldLoader.createFrictionJoint(world, name, bodyA, bodyB, anchorA, anchorB, collideConnected, maxForce, maxTorque, "", objectData.properties, null);
                break;

            case "rope":
                // The length is scaled like positions. For example, 250 becomes 2.5.
                float rLength = getFloatValue(objectData, "length") * 0.01F;
                WorldLoader.createRopeJoint(world, name, bodyA, bodyB, anchorA, anchorB, collideConnected, rLength, "", objectData.properties, null);
                break;
            case "weld":
                // Damping ratio and frequency are passed through unscaled; only the reference
                // angle is converted.
                float wRefAngle = getFloatValue(objectData, "refAngle") * 0.017453292F;
                float dampingRatio = getFloatValue(objectData, "dampingRatio");
                float frequency = getFloatValue(objectData, "frequency");
                WorldLoader.createWeldJoint(world, name, bodyA, bodyB, anchorA, anchorB, collideConnected, wRefAngle, dampingRatio, frequency, "", objectData.properties, null);
                break;

            case "motor":
                // A motor joint takes no anchors, so the anchors computed above are not used in
                // this case.
                float maxForce1 = getFloatValue(objectData, "maxForce");
                float maxTorque1 = getFloatValue(objectData, "maxTorque");
                float correctionFactor1 = getFloatValue(objectData, "correctionFactor");
                WorldLoader.createMotorJoint(world, name, bodyA, bodyB, collideConnected, maxForce1, maxTorque1, correctionFactor1, "", objectData.properties, null);
                break;
            case "wheel":
                boolean enableMotor3 = getBooleanValue(objectData, "enableMotor");
                String localAxisAString1 = getStringValue(objectData, "localAxisA");
                float[] localAxisAXY1 = GeometryUtils.splitFloats(localAxisAString1, ",");
                Vector2 axis1 = new Vector2(localAxisAXY1[0], localAxisAXY1[1]);
                float maxMotorTorque1 = getFloatValue(objectData, "maxMotorTorque");
                // The motor speed is converted to radians per unit; the spring damping and
                // frequency are passed as read.
                float motorSpeed3 = getFloatValue(objectData, "motorSpeed") * 0.017453292F;
                float springDampingRatio1 = getFloatValue(objectData, "springDampingRatio");
                float springFrequency1 = getFloatValue(objectData, "springFrequency");
                WorldLoader.createWheelJoint(world, name, bodyA, bodyB, anchorA, anchorB, axis1, collideConnected, enableMotor3, maxMotorTorque1, motorSpeed3, springDampingRatio1, springFrequency1, "", objectData.properties, null);
                break;
            case "distance":
                // The variable named dRefAngle carries the dampingRatio attribute, and only the
                // length is scaled by 0.01.
                float dRefAngle = getFloatValue(objectData, "dampingRatio");
                float dFrequency = getFloatValue(objectData, "frequency");
                float dLength = getFloatValue(objectData, "length") * 0.01F;
                WorldLoader.createDistanceJoint(world, name, bodyA, bodyB, anchorA, anchorB, collideConnected, dRefAngle, dFrequency, dLength, "", objectData.properties, null);
                break;
        }
    }

    /**
     * A missing key gives false, and Boolean.parseBoolean returns true only for "true" ignoring
     * case, so any other text also yields false.
     */
    public boolean getBooleanValue(LevelObjectData objectData, String key) {
        String valueString = objectData.attributes.getOrDefault(key, "false");
        return Boolean.parseBoolean(valueString);
    }

    /**
     * A missing key gives 0, but a present, non-numeric value throws NumberFormatException.
     */
    public float getFloatValue(LevelObjectData objectData, String key) {
        String valueString = objectData.attributes.getOrDefault(key, "0");
        return Float.parseFloat(valueString);
    }

    /**
     * Maps the uppercased, trimmed name prefix to an entity class. Most cases construct the
     * entity, register it through addToList and return it. GLOBALOBJECT and ADDITIVEOBJECTMANAGER
     * return without registering here, and GROUPRECT, PLAYER and unknown types return null, which
     * makes createGameObject log a failure and skip finishMove.
     */
    public GameEntity getGameObject(LevelManager levelManager, LevelObjectData objectData) {
        final String upperCase = objectData.name.toUpperCase();
        String type = upperCase.contains(".") ? upperCase.substring(0, upperCase.indexOf('.')) : upperCase;
        type = type.trim();
        switch (type) {
            case "GLOBALOBJECT":
                return CameraController.getInstance(objectData);
            case "GROUPRECT":
                // Only the definition is queued; the break leads to the final return null.
                LevelManager.getInstance().entityDefs.add(objectData);
                break;
            case "CUSTOMVFX":
                CustomVfx customVfx = new CustomVfx(objectData);
                addToList(levelManager, customVfx, customVfx.name);
                return customVfx;
            case "ADDITIVEOBJECTMANAGER":
                return new AdditiveObjectManager(objectData);
            case "CHECKPOINT": {
                CheckPoint checkPoint = new CheckPoint(objectData);
                addToList(levelManager, checkPoint, checkPoint.name);
                ((ItemList) LevelManager.getInstance().spareList).add(checkPoint);
                return checkPoint;
            }
            case "EXPLOSION": {
                RayBlast rayBlast = new RayBlast(objectData);
                addToList(levelManager, rayBlast, rayBlast.name);
                return rayBlast;
            }
            case "WEATHEREFFECTMANAGER": {
                StormLevel stormLevel = new StormLevel(objectData);
                addToList(levelManager, stormLevel, stormLevel.name);
                return stormLevel;
            }

            case "LEVELCLEARNODE": {
                CheckpointLayer stormLevel = new CheckpointLayer(objectData);
                addToList(levelManager, stormLevel, stormLevel.name);
                return stormLevel;
            }
            case "WARNINGSIGN": {
                Bumper stormLevel = new Bumper(objectData);
                addToList(levelManager, stormLevel, stormLevel.name);
                return stormLevel;
            }

            case "IGNORECOLLIDERSWITCH":
            {
                app.gameplay.scene.BikeActor stormLevel = new app.gameplay.scene.BikeActor(objectData);
                addToList(levelManager, stormLevel, stormLevel.name);
                return stormLevel;
            }

            case "LEVELSTARTSIGNAL": {
                CountdownObject stormLevel = new CountdownObject(objectData);
                addToList(levelManager, stormLevel, stormLevel.name);
                return stormLevel;
            }

            case "WATER": {
                WaterSurface waterSurface = new WaterSurface(objectData);
                addToList(levelManager, waterSurface, waterSurface.name);
                return waterSurface;
            }

            case "BOOSTER": {
                BoosterPickup waterSurface = new BoosterPickup(objectData, 0);
                addToList(levelManager, waterSurface, waterSurface.name);
                return waterSurface;
            }

            case "FUEL": {
                FuelPickup waterSurface = new FuelPickup(objectData);
                addToList(levelManager, waterSurface, waterSurface.name);
                return waterSurface;
            }

            case "COIN": {
                CoinPickup waterSurface = new CoinPickup(objectData);
                addToList(levelManager, waterSurface, waterSurface.name);
                return waterSurface;
            }

            case "MULTICOIN": {
                // Writes the type into the shared attributes before construction so CoinPickup
                // reads it; the change stays on objectData afterwards.
                objectData.attributes.put("type","multiCoin");
                CoinPickup waterSurface = new CoinPickup(objectData);
                addToList(levelManager, waterSurface, waterSurface.name);
                return waterSurface;
            }

            case "TINTSWITCH": {
                LaneSwitch laneSwitch = new LaneSwitch(objectData);
                addToList(levelManager, laneSwitch, laneSwitch.name);
                return laneSwitch;
            }


            case "OFFSETNODE": {
                SwitchButton laneSwitch = new SwitchButton(objectData);
                addToList(levelManager, laneSwitch, laneSwitch.name);
                return laneSwitch;
            }



            case "PLAYER": {
                // The player takes id 11 and is published through the static GameplayScreen.player
                // before the bots are spawned from the same object data.
                PlayScene player = new PlayScene(11, objectData);
                //Set player accordingly
                GameplayScreen.player = player;
                addToList(levelManager, player, player.name);
                createBots(levelManager, objectData);
                return null;
            }

            case "WAVESPAWNER": {
                WaveSpawner waveSpawner = new WaveSpawner(objectData);
                addToList(levelManager, waveSpawner, waveSpawner.name);
                return waveSpawner;
            }

            case "EMPTYOBJECT": {
                CollisionBoxEntity stormLevel = new CollisionBoxEntity(objectData);
                addToList(levelManager, stormLevel, stormLevel.name);
                return stormLevel;
            }
        }
        return null;
    }

    /**
     * A missing key gives 0; decimals or values beyond the int range make Integer.parseInt throw.
     */
    public int getIntValue(LevelObjectData objectData, String key) {
        String valueString = objectData.attributes.getOrDefault(key, "0");
        return Integer.parseInt(valueString);
    }


    /**
     * Returns the largest bounds entry as text. For example, (-30,-30,30,30) gives "30.0". Empty
     * bounds throw at the first index read.
     */
    private String getRadius(LevelObjectData objectData) {
        float radius = objectData.bounds[0];
        for (int i = 0; i < objectData.bounds.length; i++) {
            if (radius > objectData.bounds[i])
                continue;
            radius = objectData.bounds[i];
        }
        return "" + radius;
    }

    /**
     * A missing key yields an empty string, so string switches on the result fall through every
     * case.
     */
    public String getStringValue(LevelObjectData objectData, String key) {
        return objectData.attributes.getOrDefault(key, "");
    }

    //To process any additional data
    public void onColliderCreatedEvent(Collider collider, SafeMap<String, String> script) {
        // Uses put without a containsKey check, so a later collider with the same layer name
        // replaces the earlier entry.
        LevelManager.sceneEntities.put(collider.layerName, collider);
    }

    //To process any additional data
    @Override
    public void onEntityCreatedEvent(LevelManager levelManager, GameEntity createdGameObject) {
        if (createdGameObject instanceof Wave) {
            // Waves are stored by name with their physics cast to Wave, and are not added to the
            // entity lists here.
            LevelManager.waveMap.put(createdGameObject.name, (Wave) createdGameObject.physics);
        } else if (createdGameObject instanceof WaveManager) {
            // For WaveManager, finishMove runs before registration; for SwitchActor it runs after.
            createdGameObject.finishMove();
            addToList(levelManager, createdGameObject, createdGameObject.name);
        } else if (createdGameObject instanceof SwitchActor) {
            // Switch actors tied to a parent wave are additionally stored in decorationMap by
            // name.
            if (createdGameObject.objectData.attributes.containsKey("parentWave")) {
                LevelManager.decorationMap.put(createdGameObject.name, createdGameObject.physics);
            }
            addToList(levelManager, createdGameObject, createdGameObject.name);
            // keepAlive defaults to true when the attribute is absent.
            createdGameObject.keepAlive = Boolean.parseBoolean(createdGameObject.objectData.attributes.getOrDefault("keepAlive", "true"));
            createdGameObject.finishMove();
        } else if (createdGameObject instanceof BoneFollower) {
            // Bone followers join the entity and updatable lists only, skipping the PhysicsActor2
            // cast that addToList would apply.
            addElementEntityList(levelManager, createdGameObject, createdGameObject.name);
            LevelManager.timelineMap.put(createdGameObject.name, createdGameObject.physics);
        } else if (createdGameObject instanceof Cinematic) {
            CinematicManager.register((Cinematic) createdGameObject);
            // Cinematics are registered with the manager, then stored by name with put, replacing
            // any earlier entity of that name.
            LevelManager.sceneEntities.put(createdGameObject.name,createdGameObject);
        }
    }

    /**
     * Registers the entity, then calls finishMove last; a null entity is only logged.
     */
    private void createGameObject(LevelManager levelManager, LevelObjectData objectData) {

        GameEntity obj = getGameObject(levelManager, objectData);
        if (obj == null) {
            Logger.log("Can't create Entity : " + objectData.name, (short) 4);
            return;
        }
        // Entities with a parentWave attribute go into sceneEntities and decorationMap under the
        // object data's name instead of through addToList. getGameObject may already have listed
        // them.
        if (obj.objectData.attributes.containsKey("parentWave")) {
            LevelManager.sceneEntities.put(obj.objectData.name, obj);
            LevelManager.decorationMap.put(obj.objectData.name, obj.physics);
        } else {
            // Many entities were already registered inside getGameObject; the contains checks keep
            // the lists free of duplicates on this second pass.
            addToList(levelManager, obj, objectData.name);
        }

        obj.finishMove();
    }

}
