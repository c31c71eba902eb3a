/*
 * A camera node that requires a numeric area attribute when built, and whose start-view setup runs
 * the base behaviour and then zeroes the blend factor shared by every CameraNode.
 */
package app.camera.node;

import app.data.SafeMap;
import app.effects.LevelObjectData;
import app.game.Bounds;
import app.game.Vector3;

public class AreaNode extends CameraNode {


    public AreaNode(String nodeName, Vector3 position, SafeMap<String, String> properties,SafeMap<String, String> attributes, LevelObjectData data) {
        super(nodeName, position, properties,attributes, data);


        // fails when the area attribute is missing or not a number
        int area = Integer.parseInt(attributes.get("area"));
    }

    @Override
    public void setStartView(Bounds entityPos) {

        super.setStartView(entityPos);

        CameraNode.blendFactor = 0;
    }
}
