/*
 * Drives a full-screen fire overlay made of an animated actor on the screen-effects skeleton and a
 * fire_screen particle effect kept at the screen center. The constructor places the actor
 * mid-screen and preloads the fire_screen sprite sheet. playEnter starts the enter animation and
 * onSignal then switches to the loop, while playExit and playIdle change modes on request.
 * createEffect obtains the particle object, and update recenters and rescales it each frame until
 * it reports isSkipUpdate.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.Vector3;

import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class FireScreenEffect extends PhysicsActor2 {
	public boolean isDisposing = false;
	public static final int ANIM_ENTER = PlatformService.hashString("enter");
	public static final int ANIM_LOOP = PlatformService.hashString("loop");
	public static final int ANIM_EXIT = PlatformService.hashString("exit");
	public static final int ANIM_IDLE = PlatformService.hashString("idle");
	public ParticleEffectObject fireEffect;

	public FireScreenEffect() {
		super(26);
		actor = new PhysicsActor(this, AssetCache.screenEffectsAnimation);
		this.position.setXY(GameManager.screenWidth / 2, GameManager.screenHeight / 2);
		EffectCache.getInstance().preload("Images/GameObjects/particleEffects/levelVFX/fire_screen/");
	}

	public void render(PolygonSpriteBatch batch) {
		// Draws nothing while actor.vertexCount is 0; update uses the same test before flushing.
		if (actor.vertexCount != 0) {
			AnimationPlayer.renderDefault(batch, actor.camera.animState);
		}
	}

	@Override
	public void setup() {

	}

	public void playExit() {
		if (actor.vertexCount != ANIM_IDLE) {
			actor.setMode(ANIM_EXIT, true, 1);
		}
	}

	public void playIdle() {
		actor.setMode(ANIM_IDLE, true, 1);
	}

	@Override
	public boolean canLink(PhysicsActor2 owner) {
		return false;
	}

	public void showScreenEffect(int mode, int flags) {
		this.actor.setMode(mode, false, flags);
	}

	public void createEffect() {
		fireEffect = ParticleEffectObject.obtain("levelVFX/fire_screen", GeometryUtils.viewToWorldX(GameManager.screenWidth / 2), GeometryUtils.viewToWorldY(GameManager.screenHeight / 2), 0, 1, this, null, 0, 0);
	}

	public void playEnter() {
		actor.setMode(ANIM_ENTER, true, 1);
	}

	@Override
	public void draw(PolygonSpriteBatch batch, Vector3 renderPoint) {

	}

	@Override
	public void dispose() {
		// The flag keeps a nested dispose, reached through super.dispose or the particle's own
		// dispose, from running twice; it is cleared at the end so a later call works again.
		if (isDisposing) {
			return;
		}
		isDisposing = true;
		super.dispose();
		if (fireEffect != null) {
			fireEffect.dispose();
		}
		fireEffect = null;
		isDisposing = false;
	}

	@Override
	public void onSignal(int mode) {
		if (mode == ANIM_ENTER) {
			actor.setMode(ANIM_LOOP, false, -1);
		}
	}

	@Override
	public void onDeactivate() {

	}

	@Override
	public void update() {
		if (actor.vertexCount != 0) {
			actor.flush();
		}
		if (fireEffect != null) {
			// World coordinates are recomputed every frame so the particle stays at the screen
			// center as the view changes, and its scale falls as zoom rises.
			fireEffect.position.posX = GeometryUtils.viewToWorldX(GameManager.screenWidth / 2);
			fireEffect.position.posY = GeometryUtils.viewToWorldY(GameManager.screenHeight / 2);
			fireEffect.actor.shader.setScale(5 / GameManager.resources.zoom);
		}
		// Once the particle reports isSkipUpdate its reference is dropped, so update stops moving
		// it and dispose no longer disposes it.
		if (fireEffect != null && fireEffect.isSkipUpdate()) {
			fireEffect = null;
		}
	}

	@Override
	public void onExit() {
	}
}
