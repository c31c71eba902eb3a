/*
 * Ties a Box2D Joint and its JointDef to the SceneNode that owns it, so PhysicsBodyRegistry can
 * find and release them by name.
 */
package app.physics;

import com.badlogic.gdx.physics.box2d.JointDef;

import app.game.SceneNode;

import com.badlogic.gdx.physics.box2d.Joint;

public class JointHolder {

    public Joint joint;
    public JointDef jointData;
    public SceneNode callback;
    public boolean disposed = false;


    public JointHolder(Joint joint, JointDef jointData, SceneNode callback) {
        this.joint = joint;
        this.jointData = jointData;
        this.callback = callback;
    }


    public void dispose() {
        // disposed is set only for the length of the call, which stops a nested call through
        // callback.dispose; the cleared fields make a later call harmless.
        if (disposed) {
            return;
        }
        disposed = true;
        this.joint = null;
        this.jointData = null;

        if (callback != null) {
            callback.dispose();
        }
        this.callback = null;
        disposed = false;
    }
}
