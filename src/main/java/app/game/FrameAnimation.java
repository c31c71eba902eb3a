/*
 * Frame-based animation holding rows of sprite frames, each row paired with a row of per-frame
 * durations. setPointsAt appends rows, setMode picks the active row and how many passes to play,
 * and flush, when called repeatedly, advances the frame by elapsed wall-clock time and signals the
 * parent once the pass count runs out.
 */
package app.game;

import app.data.SpriteFrame;

public class FrameAnimation extends ActorBase {
    /**
     * per-row, per-frame duration in milliseconds
     */
    public int[][] frameDurations = new int[1][];
    /**
     * time at which the currently displayed frame was entered
     */
    public long lastFrameTime = System.currentTimeMillis();

    public FrameAnimation(PhysicsActor2 parentAnim) {
        grid = new SpriteFrame[1][];
        mode = -1;

        parent = parentAnim;
    }

    @Override
    public void setPointsAt(SpriteFrame[] pts, int duration) {
        // Append new animation with frames
        if (grid[grid.length - 1] != null) {
            // The single initial row starts null and is filled first; later calls add a row to
            // both matrices so they stay the same height.
            grid = GeometryUtils.growPointMatrix(grid, 1);
            frameDurations = GeometryUtils.growIntMatrix(frameDurations, 1);
        }

        grid[grid.length - 1] = pts;

        // every frame gets an equal share of the duration
        int[] durations = new int[pts.length];

        // Integer division: 1000 ms over 3 frames gives 333 ms each.
        for (int i = 0; i < pts.length; i++)
            durations[i] = duration / pts.length;

        frameDurations[frameDurations.length - 1] = durations;
    }

    @Override
    public void onLoad() {
        grid = null;
        parent = null;
        frameDurations = null;
    }

    @Override
    public int getCount() {
        return grid[vertexCount][index].originalHeight;
    }

    @Override
    public int getIndex() {
        return grid[vertexCount][index].originalWidth;
    }

    @Override
    public void setMode(int debug, boolean forceStart, int state) {
        if (vertexCount != debug || forceStart) {
            index = 0;
            mode = state;

            lastFrameTime = System.currentTimeMillis();
        }

        vertexCount = debug;
    }

    @Override
    public void flush() {
        if (mode == 0)
            return;

        long now = System.currentTimeMillis();

        // A duration of -1 holds the frame; at most one frame advances per call, even if several
        // durations have elapsed.
        if (frameDurations[vertexCount][index] != -1 && now - lastFrameTime > frameDurations[vertexCount][index]) {
            index++;
            lastFrameTime = now;

            if (index >= grid[vertexCount].length) {
                index = 0;

                // mode counts the remaining passes; a negative start such as the constructor's -1
                // only moves further from 0, so the row loops without signalling.
                mode--;

                if (parent != null && mode == 0)
                    parent.onSignal(vertexCount);
            }
        }
    }
}
