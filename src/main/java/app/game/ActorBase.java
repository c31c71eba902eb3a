/*
 * Abstract actor state: a parent entity, a frame grid, counters, and attached player, particle and
 * bounds objects. Subclasses supply loading, flushing, counting and mode changes.
 */
package app.game;

import app.data.AnimationPlayer;
import app.data.SpriteFrame;
import app.effects.ParticleObject;

public abstract class ActorBase
{
    public GameEntity parent;
    public SpriteFrame[][] grid;
    public int vertexCount,index,mode;
    public AnimationPlayer camera;
    public ParticleObject shader;
    public Bounds group;

    public abstract void onLoad();
    public abstract void flush();

    /**
     * Does nothing here; subclasses may override it, as with translate.
     */
    public void setPointsAt(SpriteFrame[] v, int pos)
    {

    }

    public void translate(float x, float y)
    {

    }

    public abstract int getCount();

    public abstract int getIndex();

    public abstract void setMode(int waiting, boolean b, int a);
}
