/*
 * Lazily created singleton that shows sixteen confetti animations scattered over the screen, four
 * per quadrant. The constructor builds the arrays and random positions, then gives every animation
 * one shared hidden parent actor whose onSignal sets active to false. While active is true, update
 * advances each animation and render draws its current frame at its slot position, scaled by 1.5.
 * destroy clears the arrays and drops the singleton, so the next getInstance builds a fresh pool.
 */
package app.effects;

import app.data.PlatformService;
import app.data.Texture;
import app.game.FrameAnimation;
import app.game.GameManager;
import app.game.PhysicsActor2;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class EffectPool {
  public static EffectPool instance;
  public PhysicsActor2 host;
  public FrameAnimation[] effects;
  public float[] alphas;
  public float[] scales;
  public float[] times;
  public Vector3[] positions;
  public boolean active;

  public EffectPool() {
    // initPositions must run first, because attachListeners walks the effects array it creates.
    this.initPositions();
    this.attachListeners();
  }

  public static void destroy() {
    if (EffectPool.instance != null) {
      // clear nulls every array; a later getInstance creates a new pool.
      EffectPool.instance.clear();
    }
    EffectPool.instance = null;
  }

  public static EffectPool getInstance() {
    if (EffectPool.instance == null) {
      EffectPool.instance = new EffectPool();
    }
    return EffectPool.instance;
  }

  public void clear() {
    if (this.positions != null) {
      for (int i = 0; i < this.positions.length; ++i) {
        this.positions[i] = null;
      }
    }
    this.positions = null;
    if (this.scales != null) {
      this.scales = null;
    }
    if (this.alphas != null) {
      this.alphas = null;
    }
    if (this.times != null) {
      this.times = null;
    }
    if (this.effects != null) {
      for (int j = 0; j < this.effects.length; ++j) {
        this.effects[j] = null;
      }
    }
    this.effects = null;
    if (this.host != null) {
      this.host = null;
    }
    // Ends inactive, so render and update skip their loops.
    this.active = false;
  }

  public final void startEffect(int i) {
    // Gives slot i the shared burst confetti frames.
    effects[i].setPointsAt(AssetCache.burstConfettiFrames, 700);
  }
  public final void attachListeners() {
    // One actor is shared by all sixteen animations; it ignores links, setup, update and drawing,
    // and any signal switches the pool off.
    final PhysicsActor2 parent = new PhysicsActor2(1) {
      public @Override
      void onSignal(int msgType) {
        EffectPool.applyActive(EffectPool.this, false);
      }

      public @Override
      boolean canLink(PhysicsActor2 obj) {
        return false;
      }

      public @Override
      void setup() {

      }

      public @Override
      void update() {

      }

      public @Override
      void draw(PolygonSpriteBatch spriteBatch, Vector3 offset) {

      }

      public @Override
      void onExit() {

      }
    };
    for (int i = 0; i < this.effects.length; ++i) {
      this.effects[i].parent = parent;
    }
  }

  public final void initPositions() {
    this.positions = new Vector3[16];
    this.alphas = new float[16];
    this.scales = new float[16];
    this.times = new float[16];
    this.effects = new FrameAnimation[16];
    for (int i = 0; i < 16; ++i) {
      this.positions[i] = new Vector3();
      // host is still null at this point, because the constructor calls initPositions before
      // anything assigns it.
      this.effects[i] = new FrameAnimation(this.host);
     this.startEffect(i);
    }
    // Slots 0-3 take the low-x, low-y quarter, 4-7 high-x low-y, 8-11 low-x high-y and 12-15
    // high-x high-y, each kept 20 pixels from the screen edges; on an 800x480 screen, slot 0 gets
    // x between 20 and 400 and y between 20 and 240.
    for (int j = 0; j < 4; ++j) {
      this.positions[j].posX = PlatformService.randomIntRange(20, GameManager.screenWidth / 2);
      this.positions[j].posY = PlatformService.randomIntRange(20, GameManager.screenHeight / 2);
    }
    for (int k = 4; k < 8; ++k) {
      this.positions[k].posX = PlatformService.randomIntRange(GameManager.screenWidth / 2, GameManager.screenWidth - 20);
      this.positions[k].posY = PlatformService.randomIntRange(20, GameManager.screenHeight / 2);
    }
    for (int l = 8; l < 12; ++l) {
      this.positions[l].posX = PlatformService.randomIntRange(20, GameManager.screenWidth / 2);
      this.positions[l].posY = PlatformService.randomIntRange(GameManager.screenHeight / 2, GameManager.screenHeight - 20);
    }
    for (int n = 12; n < 16; ++n) {
      this.positions[n].posX = PlatformService.randomIntRange(GameManager.screenWidth / 2, GameManager.screenWidth - 20);
      this.positions[n].posY = PlatformService.randomIntRange(GameManager.screenHeight / 2, GameManager.screenHeight - 20);
    }
  }

  public void render(final PolygonSpriteBatch spriteBatch) {
    if (this.active) {
      for (int i = 0; i < 16; ++i) {
        // Half of getIndex() and getCount() is subtracted from the position and also passed as the
        // origin, so the frame sits centred on positions[i].
        final float n = this.positions[i].posX - this.effects[i].getIndex() / 2;
        final float n2 = this.positions[i].posY - this.effects[i].getCount() / 2;

        // The frame comes from grid, indexed by the animation's vertexCount row and its current
        // index.
        Texture.drawRotated(spriteBatch, effects[i].grid[effects[i].vertexCount][effects[i].index], n,
                n2, this.effects[i].getIndex() / 2, this.effects[i].getCount() / 2, 1.5f, 1.5f, 0.0f);
      }
    }
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  /**
   * Static setter called by the shared parent actor; returns the value it was given.
   */
  public static boolean applyActive(EffectPool pool, boolean active) {
    pool.active = active;
    return active;
  }

  public void startAll(int vertexCount) {
    for (int i = 0; i < this.effects.length; ++i) {
      // Puts every animation into the same mode, passing true and 1.
      this.effects[i].setMode(vertexCount, true, 1);
    }
  }

  public void update() {
    if (this.active) {
      for (int i = 0; i < this.effects.length; ++i) {
        this.effects[i].flush();
      }
    }
  }
}
