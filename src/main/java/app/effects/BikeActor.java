/*
 * Plays back a recorded animation of a nine-part vehicle and rider, drawn with a name label and
 * faded in over time. The constructor reads a text asset split on "=====" into a vehicle type, a
 * float table, a short table and keyframes, then picks textures and draw order by type and sets
 * offsets by tier. Each running update advances one keyframe and eases xOffset toward zero. Each
 * draw eases every part toward its keyframe pose, and part 0 also moves the actor's position,
 * which updateCameraBounds then wraps in a box. A canLink from an object of typeId 24 raises the
 * vehicle until the next update clears it.
 */
package app.effects;

import app.data.Texture;
import app.game.Bounds;
import app.game.GeometryUtils;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import app.ui.group.BoxShape;
import com.badlogic.gdx.files.FileHandle;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

import java.lang.reflect.Array;
import java.util.Objects;

public class BikeActor extends PhysicsActor2 {
   /**
    * Starts at 100 and rises 0.5 per running update up to 255, so it reaches full value after 310
    * updates; it is cast to int as the last colour argument of each part draw.
    */
   public float alpha = 100.0f;
   public boolean boosting;
   public boolean disposing = false;
   public FileHandle dataAsset;
   public String[] dataSections;
   /**
    * Indexed [frame][part][value], where value 0 and 1 are x and y scaled by 100 into pixels and
    * value 2 is an angle; it stays null in autoDrive mode, without an asset and after dispose, and
    * draw skips all work while it is null.
    */
   public float[][][] keyframes;
   public String driverName;
   public int frameIndex;
   public float heightOffset;
   public TextureHandle helper;
   public float[][] partTints;
   /**
    * Part order: 0 chassis, 1 and 2 wheels, 3 to 8 rider pieces; partTints, partShades, partX,
    * partY, partRotation and keyframes all use this same index.
    */
   public Texture[] partImages;
   public float[] partRotation;
   public short[][] partShades;
   public float[] partX;
   public float[] partY;
   public boolean positionsPending;
   public String rawData;
   /**
    * Holds a frameIndex captured by saveFrame so restoreFrame can jump back to it.
    */
   public int savedFrameIndex;
   /**
    * A permutation of part indices, read front to back, so later entries are drawn over earlier
    * ones.
    */
   public int[] drawOrder;
   public String vehicleType;
   public float xOffset;

    public BikeActor(int i, LevelObjectData levelObjectData, TextureHandle textureHandle) {
        super(i, levelObjectData);
        // With autoDrive set, no tables, images or keyframes are built, only the box update keeps
        // round it. keyframes stays null, so render draws nothing.
        if (GameplayScreen.instanceGetter().autoDrive) {
            this.display = new BoxShape(this);
            return;
        }
        this.dataAsset = textureHandle.callback;
        // Sized 9 parts by 20 floats and 9 by 6 shorts before parsing, since the parse methods
        // write into them; a table with more rows or columns than this throws
        // ArrayIndexOutOfBoundsException.
        this.partTints = (float[][]) Array.newInstance(Float.TYPE, new int[]{9, 20});
        this.partShades = (short[][]) Array.newInstance(Short.TYPE, new int[]{9, 6});
        if (this.dataAsset != null) {
            this.rawData = this.dataAsset.readString();
            // Section 0 is the vehicle type, 1 the float table, 2 the short table and 3 the
            // keyframes; an asset with fewer than four sections fails with
            // ArrayIndexOutOfBoundsException here or at the keyframe parse.
            this.dataSections = this.rawData.split("=====");
            this.vehicleType = this.dataSections[0].trim();
            parseFloatTable(this.dataSections[1]);
            parseShortTable(this.dataSections[2]);
        }
        String str = "character";
        String str2 = this.vehicleType;
        // 65535 marks "no match"; Objects.hashCode returns 0 for a null type, no case matches, and
        // equals guards each case against a different string sharing the hash.
        char c = 65535;
        switch (Objects.hashCode(str2)) {
            case 1923926513:
                if (str2.equals("scooter")) {
                    c = 2;
                    break;
                }
                break;
            case -1067386313:
                if (str2.equals("tractor")) {
                    c = 0;
                    break;
                }
                break;
            case 3258150:
                if (str2.equals("jeep")) {
                    c = 3;
                    break;
                }
                break;
            case -809199298:
                if (str2.equals("duneBuggy")) {
                    c = 1;
                    break;
                }
                break;
            case 542432421:
                if (str2.equals("monsterTruck")) {
                    c = 4;
                    break;
                }
                break;
        }
        // Tractor and scooter use character3, duneBuggy and monsterTruck use character2, jeep uses
        // character1, and any other type keeps the "character" folder.
        switch (c) {
            case 0:
                this.driverName = "rider512";
                str = "character3";
                break;
            case 1:
                this.driverName = "racer377";
                str = "character2";
                break;
            case 2:
                this.driverName = "rider512";
                str = "character3";
                break;
            case 3:
                this.driverName = "pilot#Mint";
                str = "character1";
                break;
            case 4:
                this.driverName = "racer377";
                str = "character2";
                break;
            default:
                this.driverName = "rider512";
                break;
        }
        // For example type "jeep" loads Images/ride/jeep/chassis.png and
        // Images/ride/character1/head.png; the wheel image is loaded twice so parts 1 and 2 each
        // get a Texture.
        this.partImages = new Texture[]{new Texture("Images/ride/" + this.vehicleType + "/chassis.png"), new Texture("Images/ride/" + this.vehicleType + "/wheel.png"), new Texture("Images/ride/" + this.vehicleType + "/wheel.png"), new Texture("Images/ride/" + str + "/head.png"), new Texture("Images/ride/" + str + "/lowerArm.png"), new Texture("Images/ride/" + str + "/lowerLeg.png"), new Texture("Images/ride/" + str + "/torso.png"), new Texture("Images/ride/" + str + "/upperArm.png"), new Texture("Images/ride/" + str + "/upperLeg.png")};
        // Only scooter is told apart here; every other type, including null with hash 0, takes the
        // default order.
        switch (Objects.hashCode(this.vehicleType)) {
            case 1923926513:
                if (str2.equals("scooter")) {
                    c = 0;
                    break;
                }
                break;
            default:
                c = 65535;
                break;
        }
        switch (c) {
            case 0:
                // Scooter draws the far wheel first, then chassis and near wheel, and the rider on
                // top.
                this.drawOrder = new int[]{2, 0, 1, 4, 5, 6, 3, 7, 8};
                break;
            default:
                // Other vehicles draw the rider first and cover it with chassis and both wheels.
                this.drawOrder = new int[]{4, 5, 6, 3, 7, 8, 0, 1, 2};
                break;
        }
        this.partX = new float[this.partImages.length];
        this.partY = new float[this.partImages.length];
        this.partRotation = new float[this.partImages.length];
        Texture texture = textureHandle.texture;
        this.dataAsset = textureHandle.callback;
        if (this.dataAsset != null) {
            String str3 = this.dataSections[3];
            // Must come after partImages is built, because parseKeyframes sizes each frame by
            // partImages.length.
            parseKeyframes(str3.trim());
        }
        // Tier has to be set before setBasePosition and the offsets below, since all of them read
        // it.
        applyTierFromKind();
        setBasePosition(Bike.baseSpeed);
        this.display = new BoxShape(this);
        ((BoxShape) this.display).setLayerName("layerBotOne");
        // Example: tier 2 gives heightOffset 30 and, matching no branch, keeps xOffset at 0; tier
        // 0 gives 0 and -100.
        this.heightOffset = (float) (this.tier * 15);
        if (this.tier == 0) {
            this.xOffset = -100.0f;
        } else if (this.tier == 1) {
            this.xOffset = -50.0f;
        } else if (this.tier == 3) {
            this.xOffset = 50.0f;
        }
    }

    @Override
    public boolean canLink(PhysicsActor2 PhysicsActor2) {
        // Only an object with typeId 24 starts the boost; the method returns false in every case.
        if (PhysicsActor2.typeId != 24) {
            return false;
        }
        startBoost();
        return false;
    }

    @Override
    public void dispose() {
        // The flag is cleared again at the end, so it only blocks a call made while this dispose
        // is still running.
        if (!this.disposing) {
            this.disposing = true;
            super.dispose();
            this.keyframes = null;
            this.partX = null;
            this.partY = null;
            this.partRotation = null;
            if (this.helper != null) {
                this.helper.dispose();
            }
            this.helper = null;
            this.dataAsset = null;
            this.partTints = null;
            this.partShades = null;
            this.partImages = null;
            this.disposing = false;
        }
    }

    @Override
    public boolean isActiveNear(Bounds PhysicsActor2Bounds) {
        // Returns true for any bounds.
        return true;
    }

    @Override
    public boolean intersects(Bounds PhysicsActor2Bounds) {
        // Reports an intersection with any bounds.
        return true;
    }

    @Override
    public void onSignal(int i) {
    }

    @Override
    public void onExit() {
    }

    @Override
    public void setup() {
        this.boosting = false;
    }

    @Override
    public void update() {
        // While the timer is stopped, frame, fade and offset stay frozen but the camera box and
        // boost flag are still updated.
        if (GameplayScreen.instanceGetter().timerRunning) {
            if (this.alpha < 255.0f) {
                this.alpha += 0.5f;
            }
            // Advances one keyframe per update and stops on the last frame, so the pose holds once
            // the recording ends.
            if (this.keyframes != null && GameplayScreen.frameCounter % 1 == 0 && this.frameIndex < this.keyframes.length - 1) {
                this.frameIndex++;
            }
            // Eases the tier's starting shift back toward 0 with a step of 2 per update.
            this.xOffset = GeometryUtils.moveTowards(this.xOffset, 0.0f, 2.0f);
        }
        updateCameraBounds();
        // Cleared every update, so canLink must fire again after each update for draw to keep the
        // boost height.
        this.boosting = false;
    }

    public void moveBy(float f) {
        // Example: baseMaxSpeed 10 and f 2 set the player's currentSpeed to 12, which also becomes
        // the base for this actor's depthKey.
        GameplayScreen.player.currentSpeed = f + GameplayScreen.player.baseMaxSpeed;
        setBasePosition(GameplayScreen.player.currentSpeed);
    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 posicao) {
        float f;
        if (this.keyframes != null) {
            // Boosting aims for 75 pixels of lift; otherwise the target is 15 per tier.
            if (this.boosting) {
                f = 75.0f;
            } else {
                f = (float) (this.tier * 15);
            }
            this.heightOffset = GeometryUtils.moveTowards(this.heightOffset, f, 2.0f);
            // Snaps parts to the current keyframe without drawing them this frame. Recorded angles
            // turn the Box2D way (y up); the parts are drawn y down, so they are negated.
            if (this.positionsPending) {
                this.positionsPending = false;
                for (int i = 0; i < this.partImages.length; i++) {
                    int i2 = this.drawOrder[i];
                    // Example: keyframe x 1.5, camera posX 100 and xOffset -50 give 150 - 100 - 50
                    // = 0 on screen.
                    this.partX[i2] = (this.keyframes[this.frameIndex][i2][0] * 100.0f) - posicao.posX + this.xOffset;
                    this.partY[i2] = (-(this.keyframes[this.frameIndex][i2][1] * 100.0f)) - posicao.posY - this.heightOffset;
                    this.partRotation[i2] = -this.keyframes[this.frameIndex][i2][2];
                }
            } else {
                for (int i3 = 0; i3 < this.partImages.length; i3++) {
                    int i4 = this.drawOrder[i3];
                    // Part 0 sets the actor's own position in world pixels, without the camera
                    // subtraction, and this position feeds the label and updateCameraBounds.
                    if (i4 == 0) {
                        this.position.setXY((100.0f * this.keyframes[this.frameIndex][i4][0]) + this.xOffset, -(this.keyframes[this.frameIndex][i4][1] * 100.0f) - this.heightOffset);
                    }
                    // Each draw blends the stored pose toward the keyframe target with factor 0.5,
                    // so the parts move smoothly while frameIndex steps.
                    this.partX[i4] = GeometryUtils.lerp(this.partX[i4], ((100.0f * this.keyframes[this.frameIndex][i4][0]) - posicao.posX) + this.xOffset, 0.5f);
                    this.partY[i4] = GeometryUtils.lerp(this.partY[i4], (-(this.keyframes[this.frameIndex][i4][1] * 100.0f)) - posicao.posY - this.heightOffset, 0.5f);
                    this.partRotation[i4] = GeometryUtils.lerp(this.partRotation[i4], -this.keyframes[this.frameIndex][i4][2], 0.5f);
                    Texture.drawTriangle(batch, this.partTints[i4], this.partX[i4], this.partY[i4], 0.0f, this.partRotation[i4], 1.0f, 1.0f, this.partShades[i4], this.partImages[i4], 255, 255, 255, (int) this.alpha);
                }
            }
            // The driver name is drawn 250 pixels above the chassis position, relative to the
            // camera.
            AssetCache.guiFontSet.drawAlpha(this.driverName, batch, this.position.posX - posicao.posX, (this.position.posY - posicao.posY) - 250.0f, 200);
        }
    }

    @Override
    public void drawEntity(PolygonSpriteBatch batch, Vector3 posicao) {
        super.drawEntity(batch, posicao);
        this.display.draw(batch, posicao);
    }

    public final void parseKeyframes(String str) {
        String[] split = str.split("\n");
        // Frames come from lines, parts from "#" segments and values from ";" fields; a line with
        // more segments than parts throws, one with fewer leaves zeros, and each segment needs at
        // least three fields.
        this.keyframes = (float[][][]) Array.newInstance(Float.TYPE, new int[]{split.length, this.partImages.length, 3});
        for (int i = 0; i < split.length; i++) {
            String[] split2 = split[i].split("#");
            for (int i2 = 0; i2 < split2.length; i2++) {
                String[] split3 = split2[i2].split(";");
                this.keyframes[i][i2][0] = Float.parseFloat(split3[0]);
                this.keyframes[i][i2][1] = Float.parseFloat(split3[1]);
                this.keyframes[i][i2][2] = Float.parseFloat(split3[2]);
            }
        }
    }

    public final void parseFloatTable(String str) {
        // One row per line and one value per comma; rows beyond 9 or columns beyond 20 throw.
        String[] split = str.trim().split("\n");
        for (int i = 0; i < split.length; i++) {
            String[] split2 = split[i].split(",");
            for (int i2 = 0; i2 < split2.length; i2++) {
                this.partTints[i][i2] = Float.parseFloat(split2[i2]);
            }
        }
    }

    public final void parseShortTable(String str) {
        String[] split = str.trim().split("\n");
        for (int i = 0; i < split.length; i++) {
            String[] split2 = split[i].split(",");
            for (int i2 = 0; i2 < split2.length; i2++) {
                this.partShades[i][i2] = Short.parseShort(split2[i2]);
            }
        }
    }

    public final void applyTierFromKind() {
        // typeId 12, 13 and 14 map to tiers 1, 2 and 3; any other id keeps the tier already set.
        switch (this.typeId) {
            case 12:
                this.tier = 1;
                return;
            case 13:
                this.tier = 2;
                return;
            case 14:
                this.tier = 3;
                return;
            default:
                return;
        }
    }

    // Keeps a 100 x 100 box centred on the actor's position.
    public final void updateCameraBounds() {
        BoxShape bounds = this.display.boxShape;
        bounds.minX = (int) this.position.posX - 50;
        bounds.maxX = (int) this.position.posX + 50;
        bounds.minY = (int) this.position.posY - 50;
        bounds.maxY = (int) this.position.posY + 50;
    }

    public final void startBoost() {
        this.boosting = true;
    }

    public void saveFrame() {
        this.savedFrameIndex = this.frameIndex;
    }

    public void restoreFrame() {
        this.frameIndex = this.savedFrameIndex;
    }

    public void setBasePosition(float f) {
        // Example: f 5 at tier 2 gives 5 + 0.3 - 0.2 = 5.1, so higher tiers get slightly smaller
        // keys at the same base.
        this.depthKey = (float) (((double) f) + 0.3d + ((double) (((float) this.tier) * -0.1f)));
    }
}
