/*
 * Base for actors backed by physics shapes. The level-data constructor and onEnter both derive
 * size and absolute scale from the object's scale, and onEnter then calls the subclass setup.
 * updateBounds fills x, y, z and bottomY with min X, max X, min Y and max Y, intersects tests
 * against them, and isActiveNear decides whether the actor stays live near a region. Message 600
 * goes through notifyHit to onHit, and ensurePool creates a shared static ObjectPool on first use.
 */
package app.game;

import app.data.Texture;
import app.editor.Logger;
import app.effects.LevelObjectData;
import app.menu.levelselect.GameplayScreen;
import app.physics.PhysicsBodyRegistry;
import app.ui.group.Shape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.badlogic.gdx.graphics.g2d.TextureRegion;
import com.badlogic.gdx.physics.box2d.Body;
import com.badlogic.gdx.physics.box2d.World;

import java.io.IOException;
import java.util.ArrayList;

/**
*
*   Base class for physics based actors
*
*/
public abstract class PhysicsActor2 extends GameEntity{

    /*--vars---------------------------------------------*/

    public boolean blocked;
    /**
     * Per-actor body registry, created in each constructor and disposed and nulled in dispose.
     */
    public PhysicsBodyRegistry cache;
    public Vector3 attributes;

    public Shape2 display;
    // The actor's sprite region; a BoxShape display is sized from it.
    public TextureRegion region;

    public float minX;
    public float minY;
    public ActorBase body;

    public int sortKey;
    public int size;

    /**
     * Shared by all subclasses; it stays null until the first ensurePool call.
     */
    public static ObjectPool componentPool;

    public ArrayList<PooledBody> children3;


    public PhysicsActor2(int typeId, LevelObjectData data){
        super(data);

        // size takes signWithZero of the raw x scale, while setScaleXY receives only the
        // magnitudes.
        size =  GeometryUtils.signWithZero(data.scale[0]);
        setScaleXY(Math.abs(data.scale[0]), Math.abs(data.scale[1]));

        this.physics = this;
        this.typeId = typeId;

        cache = new PhysicsBodyRegistry();
        children3 = new ArrayList<>();
        attributes = new Vector3(position);
    }

    public void drawLabel(PolygonSpriteBatch batch, String label, int i, Vector3 offset) {
        Texture.drawTextShadow(batch, label, position.posX, position.posY + i, offset);
    }

    public boolean overlaps(Bounds r) {
        // The comparisons are strict, so bounds that only share an edge do not overlap; this
        // actor's side of the test comes from track, not from its own bound fields.
        return track.minX < r.maxX && track.maxX > r.minX && track.minY < r.maxY && track.maxY > r.minY;
    }

    @Override
    public boolean accepts(Shape2 otherBody) {
        return display.overlaps(otherBody);
    }

    public void onBodyCreated(Body body) {
        // override this!
    }

    public void spawnBody(LevelObjectData level, String bodyFile) {
        try{
            final World world = GameplayScreen.instanceGetter().world;
            WorldLoader.loadLevel(this, world, bodyFile,
                    level.position[0], level.position[1], true);
        }catch(IOException ex){
            ex.printStackTrace();
        }
    }

    public final void notifyHit(GameEntity other){
        onHit(other, other.damage);
    }

    public static void ensurePool(Class type, int size) {
        try {
            if(componentPool == null) componentPool = new ObjectPool();
            // Objects are reserved only when none of this type are free, so repeated calls do not
            // grow the pool; any failure is logged at level 4 and swallowed.
            if(componentPool.freeCount(type) == 0) componentPool.reserve(type, size);
        }catch (final Exception e) {
            Logger.log("Error creating " + type.getSimpleName() + " Pool", (short) 4);
            e.printStackTrace();
        }
    }

    public static void reset() {
    }

    public abstract boolean canLink(PhysicsActor2 body);

    public abstract void setup();

    @Override
    public void onReset() {
        if(actor != null) {
            actor.vertexCount = 0;
        }
    }

    @Override
    public final void onEnter(){
        // The scale sign and size are re-read from objectData; without objectData size falls back to
        // 1 and the scale is left as it was. setup runs last so it sees the refreshed values.
        this.physics = this;

        size = 1;
        if(objectData!= null) {
            size =  GeometryUtils.signWithZero(objectData.scale[0]);
            setScaleXY(Math.abs(objectData.scale[0]), Math.abs(objectData.scale[1]));
        }
        this.setup();
    }

    @Override
    public boolean isActiveNear(Bounds r) {
        if(this.wave!= null || this.breakFromParent) return true;
        // A parent whose typeId is -1 counts as absent; a real parent that has broken off or is
        // locked keeps this actor active on its own.
        final boolean parentExists = parent.typeId!=-1 && (parent.breakFromParent  || parent.isLocked());
        // The own overlap test runs only when no live parent already keeps it active: the path's
        // bounds when the actor is on one (track), its own bounds otherwise.
        boolean isOverlap = !parentExists && (track != null ? this.overlaps(r) : this.intersects(r));
        boolean isAnimating = activeTimeline!=null && activeTimeline.owner.isActiveNear(r);

        return parentExists || isOverlap  || isAnimating;
    }

    @Override
    public boolean intersects(Bounds r) {
        // Uses the fields set by updateBounds: x is min X, y is max X, z is min Y and bottomY is
        // max Y.
        return x < r.maxX && y > r.minX &&  z < r.maxY && bottomY > r.minY;
    }

    @Override
    public void onMessage(int type, GameEntity sender) {
        switch(type){
            // 600 reports a hit by the sender
            case 600: notifyHit(sender); break;
            default: super.onMessage(type, sender); break;
        }
    }

    public void onHit(GameEntity other, float damage ){}

    @Override
    public void stopMovement() {
        actor.flush();
        display.update();
    }

    @Override
    public void clearQueue() {
        if(display != null && display.otherShape != null) {
            display.otherShape.hits.clear();
        }
    }

    @Override
    public void dispose(){
        super.dispose();
        // cache is nulled after disposal, so a repeated dispose call skips cache.dispose.
        if(cache!= null)cache.dispose(); cache = null;
    }


    @Override
    public void moveRelative(float dx, float dy, float dr) {
        super.moveRelative(dx, dy, dr);
        if(display !=null)display.update();
    }

    public void update(float delta) {

    }

    @Override
    public void updateBounds() {
        // With an actor, getIndex and getCount act as width and height. For example, posX 100,
        // width 40 and scale 2 give x = 100 - 40 = 60 and y = 140.
        if (actor != null) {
            x = position.posX - actor.getIndex() * getScale() / 2f;
            y = position.posX + actor.getIndex() * getScale() / 2f;
            z = position.posY - actor.getCount() * getScaleY() / 2f;
            bottomY = position.posY + actor.getCount() * getScaleY() / 2f;
        } else if (display != null) {
            x = position.posX - display.getWidth() * getScale() / 2f;
            y = position.posX + display.getWidth() * getScale() / 2f;
            z = position.posY - display.getHeight() * getScaleY() / 2f;
            bottomY = position.posY + display.getHeight() * getScaleY() / 2f;
        }
    }

    /**
     * Constructor without level data: size is 1 and the scale is left as it was; the rest matches
     * the level-data constructor.
     */
    public PhysicsActor2(int typeId) {

        this.physics = this;

        size = 1;
        this.typeId = typeId;

        cache = new PhysicsBodyRegistry();
        children3 = new ArrayList<>();
        attributes = new Vector3(position);
    }
}
