/*
 * Abstract game state: constructing any subclass makes it GameManager.currentState, and the engine
 * then drives it through the abstract input, update and render hooks while it keeps a list of
 * TriangleTester views. recycle flushes the log, lets the subclass reset in onRecycle, then
 * switches level if a pool index was set. dispose empties and drops the view list once.
 */
package app.game;

import app.data.ItemList;
import app.editor.Log2;
import app.effects.GameManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 *
 *  - base class for game states; a new state registers itself as the current state of the GameManager
 */
public abstract class Component {

    /*-vars------------------------------------------*/
    public int layer;

    /**
     * Views registered through addView; dispose clears the list and then sets it to null.
     */
    public ItemList<TriangleTester> listeners
            = new ItemList<>();
    public boolean disposing = false;
    /**
     * -999 is the sentinel for no pending level change, and recycle tests for it.
     */
    public int poolIndex = -999;

    /*-methods---------------------------------------*/
    public Component() {
        // Every construction replaces the current state, and this happens before the subclass
        // constructor body runs.
        GameManager.currentState = this;
    }


    public abstract void onRecycle();


    public abstract void onCommandArgs(int id, int state, String[] value);

    public void setTag(String tag) {
    }

    public void setLabel(String text) {
    }

    public void setPoolIndex(int poolIndex1) {
        this.poolIndex = poolIndex1;
    }

    public abstract void init();

    public abstract void onTouch(int screenX, int screenY);

    public abstract void onKey(int code);

    public abstract void onAction(int msg);

    public abstract void onResume();

    public void onStart() {
    }

    /*--render pass-----------------------------------------*/
    public abstract void render(PolygonSpriteBatch batch, float delta);

    public abstract void renderOverlay(final PolygonSpriteBatch batch);

    public abstract void onUpdate();

    public abstract void onDrag(int screenX, int screenY, int pointer);

    public abstract void onEnd();

    public abstract void onRelease(int x, int y, int pointer);

    public abstract void onPress(int screenX, int screenY, int pointer);

    public final void recycle(){
        Log2.flush();
        onRecycle();
        // Only a set index changes level; resetting it to -999 means a second recycle does not
        // change level again.
        if(poolIndex != -999) {
            GameManager.changeLevel(poolIndex);
            poolIndex= -999;
        }
    }

    public static void clearState() {
    }

    public void dispose(){
        // The disposing flag makes a nested dispose call during clearing a no-op.
        if(disposing) return;

        disposing = true;

        if(listeners != null) listeners.clear();
        // After dispose, addView and removeView throw NullPointerException.
        listeners = null;

        disposing = false;
    }

    public void addView(TriangleTester actor){
        listeners.add(actor);
    }

    public ItemList<TriangleTester> getViews() {
        return listeners;
    }

    public void removeView(TriangleTester actor){
        listeners.remove(actor);
    }

}
