/*
 * Box2D contact callbacks for bike physics. preSolve first drops contacts a bike has marked to
 * ignore, then lets unflipped bodies on different layers pass through while recording which layers
 * the player touched. postSolve reports head, roof and wheel hits to the owning Bike and adds zoom
 * and particle effects for hard hits on removed bodies. Bodies and fixtures in these contacts must
 * carry a SceneNode as user data, and fixtures are told apart by substrings of that node's name.
 * getInstance hands out one shared listener that dispose or forgetInstance drops.
 */
package app.effects;

import app.camera.node.CameraManager;
import app.game.CameraController;
import app.game.SceneNode;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.physics.box2d.ContactListener;

import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.Contact;
import com.badlogic.gdx.physics.box2d.ContactImpulse;
import com.badlogic.gdx.physics.box2d.Fixture;
import com.badlogic.gdx.physics.box2d.Manifold;

public class BikeContactListener implements ContactListener {
    /**
     * Created lazily by getInstance; after dispose or forgetInstance the next getInstance builds a
     * fresh listener.
     */
    public static BikeContactListener instance = null;
    public boolean busy = false;

    public static void dispose() {
        if (instance != null) {
            instance.runGuarded();
        }
        instance = null;
    }

    public static void forgetInstance() {
        instance = null;
    }

    public static BikeContactListener getInstance() {
        if (instance == null) {
            instance = new BikeContactListener();
        }
        return instance;
    }

    public static SceneNode getBodyData(Body body) {
        // Any user data that is not a SceneNode throws ClassCastException here.
        return (SceneNode) body.getUserData();
    }

    public static SceneNode getFixtureData(Fixture fixture) {
        return (SceneNode) fixture.getUserData();
    }

    @Override
    public void beginContact(Contact contact) {
    }

    public final void filterSelfContact(Contact contact, Body body, Body body2, SceneNode sceneNode, SceneNode sceneNode2) {
        // Body A's root is checked first; if it filters, B's root is never checked, even when A's
        // ignoredBody is not B.
        if (sceneNode.rootNode.filtersSelfContact) {
            if (body2 == ((Bike) sceneNode.rootNode).ignoredBody) {
                contact.setEnabled(false);
            }
        } else if (sceneNode2.rootNode.filtersSelfContact && body == ((Bike) sceneNode2.rootNode).ignoredBody) {
            contact.setEnabled(false);
        }
    }

    @Override
    public void endContact(Contact contact) {
    }

    // Stores the other node's layer in the first free slot of the player's three slots, unless it is already there.
    public final void recordWheelGround(SceneNode sceneNode, SceneNode sceneNode2) {
        if (sceneNode.active) {
            if (sceneNode2.persistent) {
                // Example: slots [-1,-1,-1] and layer 2 give [2,-1,-1]; layer 2 again changes
                // nothing; layer 3 gives [2,3,-1]; with three other layers stored the new one is
                // dropped.
                for (int i = 0; i < 3; i++) {
                    if (GameplayScreen.player.touchedLayers[i] == -1) {
                        GameplayScreen.player.touchedLayers[i] = sceneNode2.zOrder;
                    } else if (GameplayScreen.player.touchedLayers[i] != sceneNode2.zOrder) {
                        continue;
                    }
                    return;
                }
            }
        } else if (sceneNode2.active && sceneNode.persistent) {
            for (int i2 = 0; i2 < 3; i2++) {
                if (GameplayScreen.player.touchedLayers[i2] == -1) {
                    GameplayScreen.player.touchedLayers[i2] = sceneNode.zOrder;
                } else if (GameplayScreen.player.touchedLayers[i2] != sceneNode.zOrder) {
                    continue;
                }
                return;
            }
        }
    }

    public void runGuarded() {
        if (!this.busy) {
            this.busy = true;
            this.busy = false;
        }
    }

    @Override
    public void preSolve(Contact contact, Manifold manifold) {
        Body bodyA = contact.getFixtureA().getBody();
        Body bodyB = contact.getFixtureB().getBody();
        SceneNode bodyData = getBodyData(bodyA);
        SceneNode bodyData2 = getBodyData(bodyB);
        filterSelfContact(contact, bodyA, bodyB, bodyData, bodyData2);
        // Box2D re-enables contacts every step, so this check repeats in each preSolve, which is
        // also why recordWheelGround skips layers already stored.
        if (!bodyData.flipped && !bodyData2.flipped) {
            // Example: zOrder 1 against 2 is recorded and passes through; 1 against 1 collides; 1
            // against 4 or -1 collides, so those values meet every layer.
            if (bodyData.zOrder != -1 && bodyData2.zOrder != -1 && bodyData.zOrder != 4 && bodyData2.zOrder != 4 && bodyData.zOrder != bodyData2.zOrder) {
                recordWheelGround(bodyData, bodyData2);
                contact.setEnabled(false);
            }
        }
    }

    @Override
    public void postSolve(Contact contact, ContactImpulse contactImpulse) {
        Boolean bool = Boolean.TRUE;
        Fixture fixtureA = contact.getFixtureA();
        Fixture fixtureB = contact.getFixtureB();
        // Only the first matching branch runs: head before roof, fixture A before fixture B.
        if (GameplayScreen.instanceGetter().physicsInitialized) {
            // The other side must be flipped or denser than 10. The owning root must
            // be a Bike.
            if (getFixtureData(fixtureA).name.contains("head_f")) {
                if (getBodyData(fixtureB.getBody()).flipped || fixtureB.getDensity() > 10.0f) {
                    ((Bike) getBodyData(fixtureA.getBody()).rootNode).setControlled(bool);
                }
            } else if (getFixtureData(fixtureB).name.contains("head_f")) {
                if (getBodyData(fixtureA.getBody()).flipped || fixtureA.getDensity() > 10.0f) {
                    ((Bike) getBodyData(fixtureB.getBody()).rootNode).setControlled(bool);
                }
            } else if (getFixtureData(fixtureA).name.contains("roof_f")) {
                if (getBodyData(fixtureB.getBody()).flipped || fixtureB.getDensity() > 10.0f) {
                    ((Bike) getBodyData(fixtureA.getBody()).rootNode).roofCollided = true;
                }
            } else if (getFixtureData(fixtureB).name.contains("roof_f")) {
                if (getBodyData(fixtureA.getBody()).flipped || fixtureA.getDensity() > 10.0f) {
                    ((Bike) getBodyData(fixtureB.getBody()).rootNode).roofCollided = true;
                }
            }
        }
        SceneNode bodyData = getBodyData(fixtureA.getBody());
        SceneNode bodyData2 = getBodyData(fixtureB.getBody());
        // Rear wheel is checked before front, so a contact naming both only reaches the rear case;
        // paused counts only when both bodies share a zOrder.
        if (getFixtureData(fixtureA).name.contains("rearWheel_f") || getFixtureData(fixtureB).name.contains("rearWheel_f")) {
            if (getFixtureData(fixtureA).name.contains("rearWheel_f")) {
                ((Bike) bodyData.rootNode).onGroundContact(bodyData2.flipped, bodyData2.looping, bodyData2.paused && bodyData.zOrder == bodyData2.zOrder, fixtureA, contact, contactImpulse);
            } else {
                ((Bike) bodyData2.rootNode).onGroundContact(bodyData.flipped, bodyData.looping, bodyData.paused && bodyData.zOrder == bodyData2.zOrder, fixtureB, contact, contactImpulse);
            }
        } else if (getFixtureData(fixtureA).name.contains("frontWheel_f") || getFixtureData(fixtureB).name.contains("frontWheel_f")) {
            if (getFixtureData(fixtureA).name.contains("frontWheel_f")) {
                ((Bike) bodyData.rootNode).onGroundContact(bodyData2.flipped, bodyData2.looping, bodyData2.paused && bodyData.zOrder == bodyData2.zOrder, fixtureA, contact, contactImpulse);
            } else {
                ((Bike) bodyData2.rootNode).onGroundContact(bodyData.flipped, bodyData.looping, bodyData.paused && bodyData.zOrder == bodyData2.zOrder, fixtureB, contact, contactImpulse);
            }
        }
        // Body A is checked first; body B's effect is considered only when A is not removed, and
        // either needs a flipped partner and a first normal impulse above 100.
        if (getBodyData(fixtureA.getBody()).removed) {
            if (bodyData2.flipped && contactImpulse.getNormalImpulses()[0] > 100.0f) {
                if (getBodyData(fixtureA.getBody()).layer != 0) {
                    // Layer 0 leaves the camera zoom as it is.
                    CameraManager.setZoom(getBodyData(fixtureA.getBody()).layer);
                }
                if (!getBodyData(fixtureA.getBody()).group.equals("---")) {
                    // Example: contact point (3, -2) on a tier 2 root gives x 300 and y (-2 + 1) *
                    // -100 = 100, and the effect sorts one depth unit above that root.
                    ParticleEffectObject.obtain(getBodyData(fixtureA.getBody()).group, contact.getWorldManifold().getPoints()[0].x * 100.0f, (contact.getWorldManifold().getPoints()[0].y + getBodyData(fixtureA.getBody()).rootNode.tier / 2.0f) * -100.0f, 0.0f, 1.0f, CameraController.getInstance(null), null, 0.0f, 0.0f).depthKey = getBodyData(fixtureA.getBody()).rootNode.depthKey + 1.0f;
                }
            }
        } else if (getBodyData(fixtureB.getBody()).removed && bodyData.flipped && contactImpulse.getNormalImpulses()[0] > 100.0f) {
            if (getBodyData(fixtureB.getBody()).layer != 0) {
                CameraManager.setZoom(getBodyData(fixtureB.getBody()).layer);
            }
            if (!getBodyData(fixtureB.getBody()).group.equals("---")) {
                ParticleEffectObject.obtain(getBodyData(fixtureB.getBody()).group, contact.getWorldManifold().getPoints()[0].x * 100.0f, (contact.getWorldManifold().getPoints()[0].y + getBodyData(fixtureB.getBody()).rootNode.tier / 2.0f) * -100.0f, 0.0f, 1.0f, CameraController.getInstance(null), null, 0.0f, 0.0f).depthKey = getBodyData(fixtureB.getBody()).rootNode.depthKey + 1.0f;
            }
        }
    }
}
