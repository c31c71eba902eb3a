/*
 * A collectible coin, plain or multi-coin, that bobs in place until the player touches it. On that
 * touch it adds its value to both score and coin count once, plays the coin sound, then floats up
 * and switches itself off. The collected flag decides which branch update, draw and canLink take.
 * A multi-coin also owns a particle effect placed one depth step below the coin. It hides that
 * effect on pickup, spawns a one-shot burst, and shows a text label instead of the coin while
 * rising.
 */
package app.effects;

import app.data.Texture;
import app.game.FrameAnimation;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.gameplay.scene.GameSettings;
import app.ui.group.BoxShape;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CoinPickup extends PhysicsActor2 {
    public Texture texture;
    public float drawScale = 0.5f, hitScale = 1.5f;
    public int coinValue = 1, multiCoinValue = 10;
    public float floatLimitY, bobPhase;
    public int alpha;

    public ParticleVfx multiCoinEffect;

    public boolean collected, isMultiCoin;

    public CoinPickup(LevelObjectData data) {
        super(30, data);
        AssetCache.loadCoin();
        actor = new FrameAnimation(this);
        ((FrameAnimation) actor).setPointsAt(AssetCache.coinFrames, 30);
        actor.setMode(0, false, 1);
        display = new BoxShape(this);
        display.setLayerName("layerCheckpoint");
        this.depthKey = 17.0F;
        isMultiCoin = data.attributes.getOrDefault("type", "---").equals("multiCoin");

        if (isMultiCoin) {
            texture = AssetCache.multiCoinTexture;
            multiCoinEffect = ParticleVfx.obtainAtPoint(ParticleVfx.magnet2, position, false, -1, 0, 0.25f, this);
            if(multiCoinEffect != null) {
                multiCoinEffect.depthKey = this.depthKey-1;
            }
        }
        else {
            texture = AssetCache.coinTexture;
        }
        collected = false;
        // The limit is 300 less than the spawn y, and collected coins move up by subtracting 10
        // per update until they pass it.
        floatLimitY = position.posY - 300;
        alpha = 255;
        // -1 marks "not yet counting". A plain coin starts counting only once it reaches
        // floatLimitY, so draw uses this value to tell the rising phase from the fading one.
        lifetimer = -1;
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        // collected is set at the end of this branch, so a player overlapping for many frames
        // scores only once; false is returned in every case.
        if (other.isPlayer && !collected) {

            if(isMultiCoin) {
                GameSettings.addGameScore(multiCoinValue);
                GameSettings.addCoins(multiCoinValue);
                if(multiCoinEffect != null) {
                    multiCoinEffect.setSkipUpdate(true);
                }
                ParticleVfx.obtainAtPoint(ParticleVfx.magnet1, position, false, 1, 0, 0.25f, this);
            }
            else {
                GameSettings.addGameScore(coinValue);
                GameSettings.addCoins(coinValue);
            }
            SoundManager.playSoundLooped(VehicleStates.SoundIds.coin, false);
            collected = true;
        }
        return (false);
    }

    @Override
    public void setup() {
        if(multiCoinEffect != null)
            multiCoinEffect.depthKey = this.depthKey-1;
    }

    /**
     * The box is the texture size scaled by hitScale and centred on position. For example, a
     * 40-pixel-wide texture gives a half-width of 30, so x spans posX-30 to posX+30. It runs on
     * each update, so the box follows the bobbing.
     */
    public final void updateHitbox() {
        ((BoxShape) display).minX = (int) (position.posX - texture.getWidth() * hitScale / 2);
        ((BoxShape) display).maxX = (int) (position.posX + texture.getWidth() * hitScale / 2);
        ((BoxShape) display).minY = (int) (position.posY - texture.getHeight() * hitScale / 2);
        ((BoxShape) display).maxY = (int) (position.posY + texture.getHeight() * hitScale / 2);
    }

    public int lifetimer;

    @Override
    public void update() {
        updateHitbox();
        if (!collected) {
            // This adds the sine of a phase that steps 0.08 per update, so the coin drifts up and
            // down by at most one unit per update, with a cycle of about 79 updates.
            position.posY += (float) Math.sin(bobPhase);
            bobPhase += 0.08f;
        }
        else {
            if (isMultiCoin) {
                // Starting from -1, the timer passes 60 after 62 updates from pickup, so a
                // multi-coin stops updating then, whether or not it reached its height.
                lifetimer++;
                if (lifetimer > 60) setSkipUpdate(true);
                if (position.posY > floatLimitY) {
                    position.posY -= 10;
                }
                if (multiCoinEffect != null) {
                    multiCoinEffect.position.posX = position.posX;
                    multiCoinEffect.position.posY = position.posY;
                }
            } else {
                if (position.posY > floatLimitY) {
                    position.posY -= 10;
                } else {
                    lifetimer++;
                }
                // The alpha fades by 3 per update from 255 and stops once it is 3 or below, which
                // takes about 84 updates.
                if (alpha > 3) {
                    alpha -= 3;
                }
                if (lifetimer > 60) setSkipUpdate(true);
            }
        }

        if (collected)
            actor.flush();
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 cameraPos) {
        float x = position.posX - cameraPos.posX - (texture.getWidth() * drawScale) / 2, y = position.posY - cameraPos.posY - (texture.getHeight() * drawScale) / 2;

        if (isMultiCoin) {
            if (!collected) {
                Texture.drawAlpha(batch, texture, x, y, 0, 0, 0, drawScale, drawScale, alpha);
            } else {
                AssetCache.guiFontSet.drawScaled(batch, "+ 10 Coins", x, y, 1.0f);
            }
        }
        else {
            if (!collected) {
                Texture.drawAlpha(batch, texture, x, y, 0, 0, 0, drawScale, drawScale, alpha);
            } else if(lifetimer != -1){
                Texture.drawAlpha(batch, texture, x, y, 0,0,0, drawScale, drawScale, alpha);
            } else {
                Texture.drawPart(batch, actor.grid[actor.vertexCount][actor.index], x, y, 0, 0, 0, drawScale, drawScale, Vector3.ZERO);
            }
        }
    }

    @Override
    public void drawEntity(PolygonSpriteBatch batch, Vector3 cameraPos) {
        super.drawEntity(batch, cameraPos);
        display.draw(batch, cameraPos);
    }

    @Override
    public void onExit() {
    }

    @Override
    public void onSignal(int animationId) {
    }
}
