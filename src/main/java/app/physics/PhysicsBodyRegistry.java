/*
 * Keeps three name-keyed tables of Box2D bodies, fixtures and joints, each entry wrapped in a
 * holder with its SceneNode. The add methods make the node's name unique within its own table,
 * renaming the node itself, and then store the entry. getBody and getJoint look entries up by that
 * final name. dispose walks bodies, then joints, then fixtures, disposing each holder and its
 * node. It leaves all three tables null, so the registry accepts no new entries afterwards.
 */
package app.physics;

import com.badlogic.gdx.physics.box2d.BodyDef;
import com.badlogic.gdx.physics.box2d.FixtureDef;
import com.badlogic.gdx.physics.box2d.JointDef;

import app.data.PeekIterator;
import app.data.SafeMap;
import app.game.SceneNode;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Joint;

public class PhysicsBodyRegistry {

    public SafeMap<String, BodyHolder> bodies;
    public SafeMap<String, JointHolder> joints ;
    public SafeMap<String, FixtureHolder> fixtures ;
    public boolean disposed = false;

    public PhysicsBodyRegistry() {
        bodies = new SafeMap<String, BodyHolder>();
        joints = new SafeMap<String, JointHolder>();
        fixtures = new SafeMap<String, FixtureHolder>();
    }

    public void dispose() {
        // Locals hold each table while its holders are disposed; the field itself is nulled only
        // after the table is cleared.
        SafeMap<String, BodyHolder> bodiesLocal = null;
        SafeMap<String, JointHolder> jointsLocal = null;
        SafeMap<String, FixtureHolder> fixturesLocal = null;
        // The flag guards only during the call; afterwards the null tables make a second call skip
        // every loop.
        if (disposed) {
            return;
        }
        disposed = true;

        bodiesLocal = bodies;
        if (bodiesLocal != null) {
            PeekIterator<String> prevItr = bodiesLocal.keyIterator();
            while (prevItr.moveNext()) {
                if (bodies.get(prevItr.getCurrent()) != null) {
                    bodies.get(prevItr.getCurrent()).dispose();
                }
            }
            bodiesLocal.clear();
        }
        this.bodies = null;

        jointsLocal = joints;
        if (jointsLocal != null) {
            PeekIterator<String> prevItr = jointsLocal.keyIterator();
            while (prevItr.moveNext()) {
                if (joints.get(prevItr.getCurrent()) != null) {
                    joints.get(prevItr.getCurrent()).dispose();
                }
            }
            jointsLocal.clear();
        }
        this.joints = null;

        fixturesLocal = fixtures;
        if (fixturesLocal != null) {
            PeekIterator<String> prevItr = fixturesLocal.keyIterator();
            while (prevItr.moveNext()) {
                if (fixtures.get(prevItr.getCurrent()) != null) {
                    fixtures.get(prevItr.getCurrent()).dispose();
                }
            }
            fixturesLocal.clear();
        }
        this.fixtures = null;
        disposed = false;
    }


    /**
     * Rename example: with "wheel" and "wheel_1" already taken, the node becomes "wheel_2".
     * cacheId keeps the base name so suffixes don't pile up as "wheel_1_2". Each table checks only
     * itself, so one name can appear in several tables.
     */
    public  void addBody(Body body, BodyDef bodyData, SceneNode ss) {
        String cacheId = ss.name;
        int id = 1;
        while (bodies.containsKey(ss.name)) {
            ss.name = cacheId + "_" + id;
            id++;
        }
        this.bodies.put(ss.name, new BodyHolder(body, bodyData, ss));
    }

    public  void addFixture(Fixture fixture, FixtureDef fixtureData, SceneNode ss) {
        String cacheId = ss.name;
        int id = 1;
        while (fixtures.containsKey(ss.name)) {
            ss.name = cacheId + "_" + id;
            id++;
        }
        this.fixtures.put(ss.name, new FixtureHolder(fixture, fixtureData, ss));
    }

    public  void addJoint(Joint joint, JointDef jointData, SceneNode my) {
        String cacheId = my.name;
        int id = 1;
        while (joints.containsKey(my.name)) {
            my.name = cacheId + "_" + id;
            id++;
        }
        this.joints.put(my.name, new JointHolder(joint, jointData, my));
    }


    public SafeMap<String, BodyHolder> getBodies() {
        return bodies;
    }

    /**
     * Expects a name that addBody registered, including any suffix it added.
     */
    public Body getBody(String bodyName) {
        BodyHolder bh = bodies.get(bodyName);

        return bh.body;
    }

    public SafeMap<String, FixtureHolder> getFixtures() {
        return fixtures;
    }

    public  Joint getJoint(String jointName) {
        JointHolder jh = joints.get(jointName);
        return jh.joint;
    }

    public SafeMap<String, JointHolder> getJoints() {
        return joints;
    }
}
