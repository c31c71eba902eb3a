/*
 * Plays pooled one-shot visual effects chosen by a hashed effect id. Each obtain helper funnels
 * into obtainEffect, which takes an instance from componentPool, runs setUp and adds it to the
 * level's entities. setUp sends the eight blast ids to a FrameAnimation drawn from a frame grid,
 * and any other id to one of three prebuilt spine actors. update then keeps the position on a
 * source bone or on a stored relative point, and draw picks the matching render path. onSignal
 * tells the owner and stops updates, and onEndFrame hands the instance back to the pool.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.data.Texture;
import app.editor.Logger;
import app.game.ActorBase;
import app.game.Bounds;
import app.game.FrameAnimation;
import app.game.GameEntity;
import app.game.LevelManager;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;
import com.esotericsoftware.spine.Bone;

public class ParticleVfx extends PhysicsActor2 {
    /**
     * Effect ids are hashes of fixed names. setUp, isBlastId and applyBlastKind compare a defIndex
     * against them, so callers must pass these same values.
     */
    public static final int runParticle1 = PlatformService.hashString("playerRunParticle1");
    public static final int runParticle2 = PlatformService.hashString("playerRunParticle2");
    public static final int runParticle3 = PlatformService.hashString("playerRunParticle3");
    public static final int runParticle4 = PlatformService.hashString("playerRunParticle4");
    public static final int runParticle5 = PlatformService.hashString("playerRunParticle5");
    public static final int fireTrail1 = PlatformService.hashString("bike/fireTrail1");
    public static final int fireTrail2 = PlatformService.hashString("bike/fireTrail2");
    public static final int fireTrail3 = PlatformService.hashString("bike/fireTrail3");
    public static final int fireTrail4 = PlatformService.hashString("bike/fireTrail4");
    public static final int fireTrail5 = PlatformService.hashString("bike/fireTrail5");

    // hash computed, id not kept
    static {
        PlatformService.hashString("idleSmoke");
    }

    public static final int heavy = PlatformService.hashString("heavy");
    public static final int heavyLava = PlatformService.hashString("heavy_lava");
    public static final int thunderFlash = PlatformService.hashString("thunder_flash");

    // hash computed, id not kept
    static {
        PlatformService.hashString("magnet");
    }

    public static final int magnet1 = PlatformService.hashString("magnet1");
    public static final int magnet2 = PlatformService.hashString("magnet2");
    public static final int launcherExplosion = PlatformService.hashString("launcherExplosion");
    public static final int inAirExplosionBig = PlatformService.hashString("inAirExplosionBIG");
    public static final int groundExplosion = PlatformService.hashString("groundExplosion");
    public static final int smallBlast = PlatformService.hashString("smallBlast");
    public static final int normalExplosion1 = PlatformService.hashString("normalExplosion1");
    public static final int partyShoot1 = PlatformService.hashString("partyShoot");
    public static final int partyShoot2 = PlatformService.hashString("partyShoot2");
    public static final int partyShoot3 = PlatformService.hashString("partyShoot3");
    public static final int nitroFilled = PlatformService.hashString("nitrofilled");
    public boolean disposing = false;
    /**
     * Frame-grid player used in place of a spine actor for the eight blast ids.
     */
    public FrameAnimation animator;
    /**
     * mainAnim, flashAnim and heavyAnim each wrap one animation set. setUp points actor at one of
     * them, or at animator for blasts.
     */
    public PhysicsActor mainAnim;
    /**
     * Sound id that setUp plays for a blast when not quiet. applyBlastKind sets it to 0 for the
     * explosions and to -1 for the party shots.
     */
    public int frameIndex;
    public PhysicsActor flashAnim;
    public Bone sourcePos;
    public GameEntity owner;
    /**
     * True while a blast is shown from the frame grid. In that case update skips flip and scale,
     * and draw takes the grid path.
     */
    public boolean attached;
    public boolean mirrored;
    public boolean useSource;
    public float offsetY;
    /**
     * When set, update pins the position to relX and relY on every frame, and draw uses
     * renderDefault.
     */
    public boolean isFollowing;
    public float relX;
    public float relY;
    public PhysicsActor heavyAnim;
    // The effect id (defIndex) of the current setUp; applyBlastKind picks the blast by it.
    public int effectId;
    /**
     * All animators are built once per instance here, so setUp only switches between existing
     * ones.
     */
    public ParticleVfx() {
        super(422);
        initAnims();
    }

    /**
     * scaleIndex is passed on in the gameTime slot.
     */
    public static ParticleVfx obtainAt(int defIndex, float x, float y, int scaleIndex, float scale, GameEntity owner) {
        return obtainStatic(defIndex, x, y, false, scaleIndex, 0.0f, scale, false, 1.0f, 1.0f, 1.0f, 1.0f, owner);
    }

    public static ParticleVfx obtainSimple(int defIndex, float x, float y, int gameTime, GameEntity owner) {
        return obtainStatic(defIndex, x, y, false, gameTime, 0.0f, 1.0f, false, 1.0f, 1.0f, 1.0f, 1.0f, owner);
    }

    /**
     * useSource is always false here. isFollowing instead turns on relative positioning after
     * setUp, and only when the pool yielded an instance.
     */
    public static ParticleVfx obtainTimed(int defIndex, float x, float y, boolean isFollowing, int gameTime, float angle, float scale, GameEntity owner) {
        ParticleVfx vfx = obtainStatic(defIndex, x, y, false, gameTime, angle, scale, false, 1.0f, 1.0f, 1.0f, 1.0f, owner);
        if (isFollowing && vfx != null) {
            vfx.rememberRelative();
        }
        return vfx;
    }

    /**
     * Every obtain helper ends here. An empty pool is logged and null is returned, which the
     * helpers pass on to their callers.
     */
    public static ParticleVfx obtainEffect(int defIndex, float x, float y, boolean useSource, int gameTime, float angle, float scale, boolean mirrored, float r, float g, float b, float a, Bone source, GameEntity owner, boolean quiet) {
        ParticleVfx vfxObject = (ParticleVfx) PhysicsActor2.componentPool.obtain(ParticleVfx.class);
        if (vfxObject == null) {
            Logger.log("VFX Pool Empty");
            return null;
        }
        vfxObject.setUp(defIndex, x, y, useSource, gameTime, angle, scale, mirrored, r, g, b, a, source, owner, quiet);
        LevelManager.getInstance().entities.add(vfxObject);
        return vfxObject;
    }

    public static ParticleVfx obtainStatic(int defIndex, float x, float y, boolean useSource, int gameTime, float angle, float scale, boolean mirrored, float r, float g, float b, float a, GameEntity owner) {
        return obtainEffect(defIndex, x, y, useSource, gameTime, angle, scale, mirrored, r, g, b, a, null, owner, false);
    }

    /**
     * Copies point's coordinates at call time, so later changes to point do not move the effect.
     */
    public static ParticleVfx obtainAtPoint(int defIndex, Vector3 point, boolean useSource, int gameTime, float angle, float scale, GameEntity owner) {
        return obtainStatic(defIndex, point.posX, point.posY, useSource, gameTime, angle, scale, false, 1.0f, 1.0f, 1.0f, 1.0f, owner);
    }

    public static ParticleVfx obtainAtPointSimple(int defIndex, Vector3 point, boolean useSource, int gameTime, GameEntity owner) {
        return obtainStatic(defIndex, point.posX, point.posY, useSource, gameTime, 0.0f, 1.0f, false, 1.0f, 1.0f, 1.0f, 1.0f, owner);
    }

    public static void initPool() {
        ensurePool(ParticleVfx.class, 50);
    }

    public void initAnims() {
        this.mainAnim = new PhysicsActor(this, AssetCache.vfxAnimation);
        this.heavyAnim = new PhysicsActor(this, AssetCache.waterSplashAnimation);
        this.flashAnim = new PhysicsActor(this, AssetCache.screenEffectsAnimation);
        this.animator = new FrameAnimation(this);
    }


    public final void setUp(int defIndex, float x, float y, boolean useSource, int gameTime, float angle, float scale, boolean mirrored, float r, float g, float b, float a, Bone source, GameEntity owner, boolean quiet) {
        // A pooled instance keeps its last state, so setUp resets each field the effect reads. A
        // bone, when given, overrides x and y with its world point.
        if (source != null) {
            this.position.posX = source.getWorldX();
            this.position.posY = source.getWorldY();
        } else {
            this.position.posX = x;
            this.position.posY = y;
        }
        velocity.setXY(0.0f, 0.0f);

        this.useSource = useSource;
        this.sourcePos = source;
        effectId = defIndex;
        setScale(scale);
        rotation = angle;
        this.mirrored = mirrored;
        this.owner = owner;
        // Cleared so that a reused instance drops the relative mode of its last use; obtainTimed
        // sets it again afterwards.
        this.isFollowing = false;
        if (owner == null) {
            // Sorts one step above the owner, or above the player when there is no owner: an owner
            // depthKey of 3 gives 4.
            depthKey = GameplayScreen.player.depthKey + 1.0f;
        } else {
            depthKey = owner.depthKey + 1.0f;
        }
        // Blast ids draw from the frame grid and ignore the tint. Unless quiet, playSound gets
        // frameIndex and speedScale after updateBounds and updateSpeedIfEnabled have run.
        if (isBlastId(defIndex)) {
            this.attached = true;
            playBlast(gameTime);
            if (!quiet) {
                updateBounds();
                updateSpeedIfEnabled();
                SoundManager.playSound(this.frameIndex, speedScale, false);
            }
        } else {
            this.attached = false;
            // Other ids choose the spine set: heavy and heavyLava play on heavyAnim, thunderFlash
            // on flashAnim, and anything else on mainAnim.
            if (defIndex == heavy || defIndex == heavyLava) {
                this.actor = this.heavyAnim;
            } else if (defIndex == thunderFlash) {
                this.actor = this.flashAnim;
            } else {
                this.actor = this.mainAnim;
            }
            // Returns the skeleton to its setup pose before the new mode starts, so a reused actor
            // does not begin from the pose of its last effect.
            actor.camera.animState.setToSetupPose();
            this.actor.setMode(defIndex, true, gameTime);
            this.color.set(r, g, b, a);
            this.actor.camera.animState.setColor(this.color);
            updateBounds();
            updateSpeedIfEnabled();
        }
        actor.flush();
        actor.flush();
        setSkipUpdate(false);
    }

    public final boolean isBlastId(int id) {
        // Exactly eight ids count as blasts, the same eight that applyBlastKind maps to modes 0
        // through 7.
        return id == launcherExplosion || id == inAirExplosionBig || id == groundExplosion || id == smallBlast || id == normalExplosion1 || id == partyShoot1 || id == partyShoot2 || id == partyShoot3;
    }

    // stores the position relative to the camera offset; update() then uses it as is
    public void rememberRelative() {
        // Example: posX 500 with cameraOffset.posX 300 stores relX 200, and update then sets posX
        // to 200 on every frame, even when a source bone is set.
        this.isFollowing = true;
        this.relX = this.position.posX - LevelManager.getInstance().cameraOffset.posX;
        this.relY = this.position.posY - LevelManager.getInstance().cameraOffset.posY;
    }


    /**
     * Fixed at 0, so every explosion blast plays sound id 0.
     */
    public final int defaultDuration() {

        return 0;
    }

    public final void release2() {

        setSkipUpdate(true);
    }

    /**
     * Called only from playBlast after isBlastId has matched, so every effectId arriving here
     * falls into exactly one branch.
     */
    public final void applyBlastKind(int gameTime) {
        int id = this.effectId;
        if (id == launcherExplosion) {
            actor.setMode(0, true, gameTime);
            this.offsetY = 10.0f;
            this.frameIndex = defaultDuration();
        } else if (id == inAirExplosionBig) {
            actor.setMode(1, true, gameTime);
            this.offsetY = 20.0f;
            this.frameIndex = defaultDuration();
        } else if (id == groundExplosion) {
            actor.setMode(2, true, gameTime);
            // Integer division of the frame count: a count of 90 gives an offset of 22.
            this.offsetY = actor.getCount() / 4;
            this.frameIndex = defaultDuration();
        } else if (id == smallBlast) {
            actor.setMode(3, true, gameTime);
            this.offsetY = 20.0f;
            this.frameIndex = defaultDuration();
        } else if (id == normalExplosion1) {
            actor.setMode(4, true, gameTime);
            this.offsetY = actor.getCount() / 4;
            this.frameIndex = defaultDuration();
        } else if (id == partyShoot1) {
            actor.setMode(5, true, gameTime);
            this.offsetY = 0.0f;
            this.frameIndex = -1;
        } else if (id == partyShoot2) {
            actor.setMode(6, true, gameTime);
            this.offsetY = 0.0f;
            this.frameIndex = -1;
        } else if (id == partyShoot3) {
            actor.setMode(7, true, gameTime);
            this.offsetY = 0.0f;
            this.frameIndex = -1;
        }

    }

    public final void playBlast(int gameTime) {

        // actor must point at animator first, because applyBlastKind calls setMode and getCount on
        // whatever actor holds.
        this.actor = this.animator;
        applyBlastKind(gameTime);
    }


    @Override
    public void dispose() {
        // While the flag is set, a nested dispose returns at once. Each PhysicsActor gets an
        // onLoad call before its field is cleared, and the null checks let a second dispose pass
        // once the fields are gone.
        if (this.disposing) {
            return;
        }
        super.dispose();
        this.disposing = true;
        this.owner = null;
        this.sourcePos = null;
        this.animator = null;
        if (this.mainAnim != null) {
            this.mainAnim.onLoad();
        }
        this.mainAnim = null;
        if (this.heavyAnim != null) {
            this.heavyAnim.onLoad();
        }
        this.heavyAnim = null;
        if (this.flashAnim != null) {
            this.flashAnim.onLoad();
        }
        this.flashAnim = null;
        this.disposing = false;
    }

    @Override
    public boolean isOwned() {
        return this.useSource;
    }

    @Override
    public void onEndFrame() {
        componentPool.release(this);
    }

    @Override
    public void onSignal(int defIndex) {
        // The owner, if any, receives the signal and its defIndex before release2 stops updates.
        GameEntity gameEntity = this.owner;
        if (gameEntity != null) {
            gameEntity.onParticleVfx(this, defIndex);
        }

        release2();
    }

    @Override
    public boolean isActiveNear(Bounds bounds) {
        return true;
    }

    @Override
    public boolean intersects(Bounds bounds) {
        return true;
    }

    @Override
    public void setup() {

    }

    @Override
    public boolean isActiveIn(Bounds nearBounds) {
        // Active only while the position lies inside the given bounds, whereas isActiveNear and
        // intersects accept any bounds.
        return nearBounds.containsPoint(position);
    }

    @Override
    public void onReset() {

    }

    @Override
    public void update() {
        // When both useSource and isFollowing are set, the relative position assigned below wins
        // because it is written last.
        if (this.useSource) {
            this.position.posX = this.sourcePos.getWorldX();
            this.position.posY = this.sourcePos.getWorldY();
        }

        // Grid-drawn blasts apply their scale in draw, so flip and scale go only to spine
        // animation states.
        if (!this.attached) {
            this.actor.camera.animState.setFlipX(this.mirrored);
            this.actor.camera.animState.getRootBone().setScale(getScale(), getScaleY());
        }

        if (this.isFollowing) {
            this.position.posX = this.relX;
            this.position.posY = this.relY;
        }
        actor.flush();

    }

    @Override
    public void draw(PolygonSpriteBatch batch, Vector3 zPlanes) {
        if (this.attached) {
            // The frame is offset by half its index and by half its count plus offsetY, all
            // scaled, and both halves use integer division. Example: index 64, count 80, offsetY
            // 20 and scale 1 give drawX posX - 32 and drawY posY - 60.
            float drawX = this.position.posX - (((float) (this.actor.getIndex() / 2)) * getScale());
            float drawY = this.position.posY - (((float) ((this.actor.getCount() / 2) + this.offsetY)) * getScaleY());

            ActorBase actorBase = this.actor;
            Texture.drawPart(batch, actorBase.grid[actorBase.vertexCount][actorBase.index], drawX, drawY, 0.0f, 0.0f, rotation, getScale(), getScaleY(), zPlanes);
            return;
        }
        // Relatively positioned effects render without the z planes, and the rest render with
        // their skin against zPlanes.
        if (this.isFollowing) {
            AnimationPlayer.renderDefault(batch, this.actor.camera.animState);
        } else {
            AnimationPlayer.renderWithSkin(batch, this.actor.camera.animState, zPlanes);
        }
    }


    @Override
    public void updateBounds() {
        // Uses a fixed 20 by 20 box: x and y take posX minus and plus 10, and z and bottomY take
        // posY minus and plus 10.
        x = position.posX - 10.0f;
        y = position.posX + 10.0f;
        z = position.posY - 10.0f;
        bottomY = position.posY + 10.0f;
    }

    @Override
    public boolean canLink(PhysicsActor2 coll1) {
        return false;
    }

    @Override
    public void onExit() {
    }
}
