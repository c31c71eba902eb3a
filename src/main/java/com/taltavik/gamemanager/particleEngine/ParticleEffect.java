/*
 * Holds the public settings of one particle effect (an emitter bone, a renderer shape, a looping
 * flag, effect data, an index table, per-axis scale and a particle count), alongside a list shared
 * by every instance and a per-instance Integer-to-Integer map.
 */
package com.taltavik.gamemanager.particleEngine;

import app.data.ItemList;
import app.data.SafeMap;
import app.game.Vector3;
import app.ui.group.BoxShape;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Bone;

public class ParticleEffect {
    /**
     * Static, so one list is shared by all instances rather than held per effect.
     */
    static ItemList<ParticleEffect> pools = new ItemList<>();
    SafeMap<Integer, Integer> idToFrameIndex = new SafeMap<>();
    public Bone emitter;

    public BoxShape renderer;
    public boolean looping;
    public Vector3 effectData;
    public Integer[][] indexTable;
    public float scaleX;
    public float scaleY;
    public int particleCount;


    /**
     * Construction passes the atlas path to load, with the pool index as its id argument.
     */
    public ParticleEffect(String atlas, int poolIndex) {
        load(atlas, poolIndex);
    }

    public void draw(PolygonSpriteBatch polygonSpriteBatch, Vector3 effectData) {

    }

    public void update() {
    }

    public void dispose() {
    }

    public void setPosition(float x, float y) {

    }

    public void load(String particleAtlasPath, int id) {


    }

    public void reverse() {

    }

    public void pause() {
    }

    public void start() {

    }

    public void setTimeScale(float ts) {


    }

    public void setScaleX(float x) {

    }

    public void setScaleY(float y) {

    }

}
