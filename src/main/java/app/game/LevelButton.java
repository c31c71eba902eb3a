/*
 * Level-select button driven by a skeleton animation player and a composite shape that supplies
 * its hit area and edges. Four animation names are hashed into starThresholds, and setStage plays
 * one of them as idle, looping, press or a fourth stage. The player reports finished animations
 * back through onStatus, which moves idle to the loop, turns a finished press into
 * listener.accepts followed by a return to the loop, and turns a finished fourth stage into
 * listener.rejects. updateAnimation advances the skeleton, its bounds and the lock icon.
 */
package app.game;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.data.DownloadFilter;
import app.data.EventListener;
import app.data.Texture;
import app.effects.AssetCache;
import app.effects.GameManager;
import app.effects.LevelManager;
import app.ui.group.CompositeShape;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Bone;

// Level button driven by skeleton animation states.
// Keep a reference to the GUI group so we can set positions
public class LevelButton extends Actor implements EventListener {

    public CompositeShape levelBar;

    public Bone starSprite;
    public int unlockedLevel;
    public String titleText;
    public int[] starThresholds;
    public Bone levelNumberLabel;
    public AnimationPlayer levelBox;
    public int levelIndex;
    public int starCount;

    // while positive, drawing and updates are skipped; counted down on each update
    public float cooldown = 0;
    public short flagBits = 0;
    public AnimationPlayer lockedIcon;

    public LevelButton(int levelId) {
        super(levelId);
    }

    public static LevelButton create(int levelId, AnimationPlayer bundle, float posX, float posY, String[] states, DownloadFilter listener) {
        // Create the button and the shape used for its bounds
        LevelButton button = new LevelButton(levelId);

        // levelBox has to be set before the shape is built from its skeleton and before
        // setPosition, which reads both.
        button.levelBox = bundle;

        button.levelBar = new CompositeShape(button.levelBox.animState);

        // Posing the skeleton first lets refreshBounds measure the posed attachments.
        button.levelBox.update();
        button.levelBar.refreshBounds();

        // Registers this button so finished animations reach onStatus.
        bundle.setListener(button);

        // Thresholds must be loaded before setStage, which reads them.
        button.loadThresholds(states);
        button.setStage(0);

        // notified when the press and release animations finish
        button.listener = listener;

        button.setPosition((int) posX, (int) posY);
        button.updateAnimation();

        button.levelNumberLabel = bundle.animState.findBone("levelNumber");
        bundle.animState.findBone("rankBone");
        bundle.animState.findBone("lock");

        button.lockedIcon = new AnimationPlayer(button, AssetCache.additiveVfxAnimation);
        button.lockedIcon.setAnimationLoop(PlatformService.hashString("level"), true);

        return button;
    }

    /**
     * Left empty so Actor's frame stepping never changes frameIndex here; the skeleton is advanced
     * by updateAnimation instead.
     */
    @Override
    public void advanceFrame() {

    }

    @Override
    public void draw(PolygonSpriteBatch batch) {
        drawContents(batch, AssetCache.guiFontSet);
    }

    @Override
    public void setPosition(float x, float y) {
        // Unlike Actor, the edges come from the shape's extents after the skeleton is moved, not
        // from baseWidth, baseHeight and scale.
        posX = x;
        posY = y;

        levelBox.animState.setPosition(x, y);

        levelBar.refreshBounds();

        left = (int) levelBar.getMinX();
        right = (int) levelBar.getMaxX();

        bottom = (int) levelBar.getMinY();
        top = (int) levelBar.getMaxY();
    }

    public final void drawText(PolygonSpriteBatch g, String label, float atx, float aty,
                               BitmapFont font, float scaleXY, int r, int g2, int b2) {
        float width = font.measureWidth(label);
        float height = font.getCapHeight();

        // Centres the text on (atx, aty) by subtracting half the measured width and cap height,
        // both scaled.
        font.drawTinted(label, g, atx - (width / 2) * scaleXY,
                aty - (height / 2) * scaleXY, r, g2, b2, 255, scaleXY);
    }

    public void drawContents(PolygonSpriteBatch g, BitmapFont font) {
        // A positive cooldown hides the button entirely.
        if (cooldown > 0) return;


        AnimationPlayer.renderDefault(g, levelBox.animState);

        levelBar.draw(g, Vector3.ZERO);

        if (titleText != null)
            Texture.drawText(g, titleText, left, getPosY());


        if (lockedIcon != null && LevelManager.isLastUnlockedLevel(levelIndex)) {
            // The batch's blend functions are saved and restored so the lock icon's render does
            // not change how later draws blend.
            int ax = g.getBlendSrcFunc();
            int ay = g.getBlendDstFunc();

            AnimationPlayer.renderWithFlag(g, lockedIcon.animState, true);

            g.setBlendFunction(ax, ay);
        }

        // Draw the level number
        if (levelNumberLabel != null && LevelManager.isLevelUnlocked(levelIndex)) {
            // Drawn in white at 1.3 scale, centred on the bone's world position.
            drawText(g, "" + levelIndex, levelNumberLabel.getWorldX(), levelNumberLabel.getWorldY(), font, 1.3f, 255, 255, 255);
        }
    }

    // Switches the button animation; -999 clears it instead
    public final void selectLevel(int levelId, boolean loop) {
        // -999 resets the skeleton to its setup pose, and because unlockedLevel then holds -999,
        // updateAnimation stops updating the skeleton and its bounds.
        if (levelId == -999)
            levelBox.animState.setToSetupPose();
        else
            levelBox.setAnimationLoop(levelId, loop);

        unlockedLevel = levelId;
    }

    public void loadThresholds(String[] states) {
        // Needs at least four names; their order gives the animations for stages 0 to 3.
        starThresholds = new int[]{PlatformService.hashString(states[0]), PlatformService.hashString(states[1]),
                PlatformService.hashString(states[2]), PlatformService.hashString(states[3])};
    }

    public void updateStarLabel() {
        int rank = LevelManager.getLevelRank(levelIndex);

        // Ranks 1, 2 and 3 choose the gold, silver or bronze attachment for the "gold" slot; any
        // other rank passes null.
        boolean gold = rank == 1;
        boolean silver = rank == 2;
        boolean bronze = rank == 3;
        String medal = null;

        if (gold)
            medal = "gold";
        else if (silver)
            medal = "silver";
        else if (bronze)
            medal = "bronze";

        levelBox.animState.setAttachment("gold", medal);
    }

    /**
     * Values outside 0 to 3 only update starCount and leave the animation as it is.
     */
    public void setStage(int i) {
        starCount = i;

        if (i == 0) {
            selectLevel(starThresholds[0], false);
        } else if (i == 1) {
            // looping animation
            selectLevel(starThresholds[1], true);
        } else if (i == 2) {
            selectLevel(starThresholds[2], false);
        } else if (i == 3) {
            selectLevel(starThresholds[3], false);
        }
    }

    public void updateAnimation() {
        if (cooldown > 0) {
            // Counts down by one 60 Hz frame, in milliseconds, per call: a cooldown of 30 becomes
            // 13.33, then -3.33, so two calls are skipped.
            cooldown -= 16.6666f;
            return;
        }

        // copy the flagged transform parts from the star bone
        if (flagBits != 0 && starSprite != null) {

            if ((this.flagBits & 4) != 0) {
                levelBox.animState.getRootBone().setScale(starSprite.getScaleX(), starSprite.getScaleY());
            }

            if ((this.flagBits & 8) != 0) {
                levelBox.animState.getRootBone().setRotation(starSprite.getRotation());
            }

            // Checked after bit 4, so when both bits are set the parent's uniform scale replaces
            // the copied scale.
            if ((this.flagBits & 16) != 0) {
                levelBox.animState.getRootBone().setScale(starSprite.getParent().getScaleX());
            }
        }

        if (unlockedLevel != -999) {
            levelBox.update();
            levelBar.refreshBounds();
        }

        if (lockedIcon != null) {
            lockedIcon.animState.setPosition(posX, posY);

            lockedIcon.update();
        }
    }

    public void onSelected() {
    }

    @Override
    public void onEvent(int arg0, float arg1, String command) {}

    @Override
    public void onStatus(int arg0) {
        // Codes are compared with the hashed animation names, so each branch fires when that
        // stage's animation reports.
        if (arg0 == starThresholds[0]) {
            setStage(1);
        } else if (arg0 == starThresholds[1]) {
            // looping animation, nothing to do
        } else if (arg0 == starThresholds[2]) {

            // press animation finished
            if (listener != null) {
                listener.accepts(this);
            }

            setStage(1);

            onSelected();
        } else if (arg0 == starThresholds[3]) {
            if (listener != null) {
                listener.rejects(this);
            }
        }
    }

    @Override
    public boolean containsPoint(int mouseX, int mouseY) {
        // Each hit also starts the press animation and shows the banner, so this call changes
        // state as well as testing it.
        boolean contains = levelBar.containsPoint(mouseX, mouseY);

        if (contains) {
            setStage(2);
            GameManager.showBanner();
        }

        return contains;
    }

    @Override
    public int getId() {
        return id;
    }

    @Override
    public float getPosX() {
        return posX;
    }

    @Override
    public float getPosY() {
        return posY;
    }

    /**
     * Empty, so no debug rectangle is drawn for this button.
     */
    @Override
    public void drawDebug(PolygonSpriteBatch batch) {
    }
}
