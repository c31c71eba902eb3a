/*
 * A finish layer that registers itself as the gameplay screen's overlay and, on the first link
 * attempt, ranks the player and rivals and starts a 1.5 second timer whose expiry finishes the
 * level. canLink always refuses the link; its only effect is to trigger the finish once, guarded
 * by finished. update ticks the timer and refreshes the display polygon every frame.
 */
package app.effects;

import app.data.PlatformService;
import app.data.SafeMap;
import app.game.FrameTimer;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

import java.util.Arrays;
import java.util.Collections;

public class CheckpointLayer extends PhysicsActor2 {
    public boolean finished;
    private FrameTimer timer;

    private boolean disposing = false;

    @Override
    public void dispose() {
        if (disposing)
            return;
        disposing = true;
        super.dispose();
        timer = null;
        disposing = false;
    }

    public CheckpointLayer(LevelObjectData e) {
        super(21, e);
        display = new PolygonShape2(this);
        display.setLayerName("layerCheckpoint");
        GameplayScreen.instanceGetter().overlay = this;
        timer = new FrameTimer(1.5f);
        finished = false;
    }

    @Override
    public void setup() {
    }

    @Override
    public boolean canLink(PhysicsActor2 subject) {
        // Later link attempts return at once, so ranking and the timer start only once.
        if (finished)
            return false;
        finished = true;
        timer.start();
        rankCheckpoints();
        return false;
    }

    @Override
    public void update() {
        // When the timer started in canLink runs out, it is stopped before the level is finished.
        if (timer.tick()) {
            timer.stop();
            GameplayScreen.instanceGetter().finishLevel();
        }
        display.update();
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 offset) {
        display.draw(batch, offset);
    }

    @Override
    public void onSignal(int frame) {
    }

    // ranks the player and the rivals by their x position, furthest first
    private void rankCheckpoints() {
        // Slot 0 holds the player and slots 1 to rivalCount the rivals; the map turns each x back
        // into its actor after sorting.
        Float[] positions = new Float[GameplayScreen.rivalCount + 1];
        SafeMap<Float, Object> hashMap = new SafeMap<>();
        positions[0] = GameplayScreen.player.position.posX;
        hashMap.clear();
        hashMap.put(positions[0], GameplayScreen.player);
        for (int i = 0; i < GameplayScreen.rivalCount; i++) {
            positions[i + 1] = GameplayScreen.instanceGetter().rivals[i].position.posX;
            // Equal x values would overwrite each other in the map, so a tied rival's key is first
            // shifted by a random amount.
            if (hashMap.containsKey(positions[i + 1])) {
                positions[i + 1] += PlatformService.randomFloat(5);
                hashMap.put(positions[i + 1], GameplayScreen.instanceGetter().rivals[i]);
            } else {
                hashMap.put(positions[i + 1], GameplayScreen.instanceGetter().rivals[i]);
            }
        }
        // Descending order puts the furthest actor first; for example x values 300 for the player,
        // 500 and 200 for two rivals give the first rival sortKey 1, the player 2 and the second
        // rival 3.
        Arrays.sort(positions, Collections.<Float>reverseOrder());
        int c = 0;
        for (float position : positions) {
            ((PhysicsActor2) hashMap.get(position)).sortKey = ++c;
        }
    }

    @Override
    public void onExit() {
    }
}
