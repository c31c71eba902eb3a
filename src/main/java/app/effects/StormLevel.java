/*
 * Screen-filling storm actor that combines rain, a FloatingText layer, thunder flashes and wind
 * gusts, all driven by level switches. update pins it to the screen centre in world space and
 * scales it by the inverse of the zoom. It then advances the rain and text, fires thunder when the
 * light timer ticks, and lets the fog timer toggle wind on the player. onUnhandledFloatSwitch maps
 * switch tags to these effects, and draw paints rain, then text, then the skeleton animation.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.game.Bounds;
import app.game.FrameTimer;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.PhysicsActor;
import app.game.PhysicsActor2;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class StormLevel extends PhysicsActor2 {
  /**
   * Makes dispose return early on calls that arrive while it is already running, such as from
   * super.dispose.
   */
  public boolean disposing;
  public ParticleVfx thunder;
  public FrameTimer lightTimer;
  public RainSystem rainSystem;
  public boolean stormPlaying;
  public FloatingText stormEffects;
  /**
   * Wind force applied while the storm plays; starts at Bike.defaultFuel and is replaced by
   * playStorm tags with four or more parts.
   */
  public float stormVolume;
  public FrameTimer fogTimer;

  public boolean stormActive;

  public StormLevel(LevelObjectData levelObjectData) {
    super(28, levelObjectData);
    stormVolume = Bike.defaultFuel;
    disposing = false;
    this.position.posX = GeometryUtils.viewToWorldX(GameManager.screenWidth/2);
    position.posY = GeometryUtils.viewToWorldY(GameManager.screenHeight/2);
    body = new PhysicsActor(this, AssetCache.screenEffectsAnimation);
    updateBounds();
    lightTimer = new FrameTimer(1.0f);
    stormEffects = new FloatingText();
    rainSystem = new RainSystem(levelObjectData);
    fogTimer = new FrameTimer(2.0f);
  }

  public final void setFogDensity(final float time) {
    // Restarts the fog timer with the given interval and runs it; each tick in update then flips
    // the wind.
    this.fogTimer.restart(time);
    this.fogTimer.start();
  }

  public void setThunderLight(final boolean active) {
    if (active) {
      this.lightTimer.start();
      this.stormActive = true;
      return;
    }
    this.lightTimer.stop();
    this.stormActive = false;
  }

  @Override
  public void dispose() {
    if (disposing) {
      return;
    }
    disposing = true;
    super.dispose();
    lightTimer = null;
    if (stormEffects != null)
      stormEffects.dispose();
    stormEffects = null;
    if (rainSystem != null)
      rainSystem.dispose();
    rainSystem = null;
    if (thunder != null)
      thunder.dispose();
    thunder = null;
    disposing = false;
  }

  public @Override
  void setup() {
  }

  public @Override
  void update() {
    this.position.posX = GeometryUtils.viewToWorldX(GameManager.screenWidth / 2);
    this.position.posY = GeometryUtils.viewToWorldY(GameManager.screenHeight / 2);
    // At zoom 2 the scale becomes 0.5.
    setScale(1/GameManager.resources.getZoom());
    this.rainSystem.update();
    this.stormEffects.update();
    if (this.stormActive) {
      if (this.lightTimer.tick()) {
        // Picks one of the numbered thunder animations, plays it once, and spawns a flash particle
        // drawn at depthKey 100.
        int mode = PlatformService.randomIntRange(1, 5);
        body.setMode(PlatformService.hashString("thunder" + mode), true, 1);
        thunder = ParticleVfx.obtainAtPointSimple(ParticleVfx.thunderFlash, this.position, false, 1, this);
        if (thunder != null) {
          thunder.depthKey = 100.0f;
        }
        // The next strike comes after a random interval from randomIntRange(2, 10).
        this.lightTimer.restart(PlatformService.randomIntRange(2, 10));
      }
    }
    if (thunder != null) {
      // The flash follows the storm's position and scale every frame.
      this.thunder.position.posX = this.position.posX;
      thunder.position.posY = this.position.posY;
      thunder.setScale(getScale());
    }
    // Once the flash is flagged to skip updates, the reference is dropped.
    if (thunder != null && thunder.isSkipUpdate())
      thunder = null;
    // each time the fog timer fires, the wind gusts switch on or off
    if (fogTimer.isRunning()) {
      if (fogTimer.tick()) {
        stormPlaying = !stormPlaying;
        if (stormPlaying) {
          GameplayScreen.player.setWindForce(this.stormVolume);
          this.stormEffects.setBold(true);
        } else {
          GameplayScreen.player.setWindForce(0.0f);
          this.stormEffects.setBold(false);
        }
      }
    }
    body.flush();
  }

  public @Override
  void onSignal(int msgType) {
  }

  public @Override
  boolean canLink(PhysicsActor2 obj) {
    return false;
  }

  public @Override
  void onExit() {
  }

  @Override
  public void onUnhandledFloatSwitch(SwitchActor enabledSwitch, ToggleSetting action, String switchTag, float value) {
    // Tags are matched with contains in this order, so a tag holding two keywords takes the
    // earlier branch.
    if (switchTag.contains("drawOrder")) {
      depthKey = value;
    } else if (switchTag.contains("spawnRain")) {
      // Only a value of exactly 1.0 turns rain on; any other value turns it off.
      this.rainSystem.setEnabled(value == 1.0f);
    } else if (switchTag.contains("thunderLight")) {
      this.setThunderLight(value == 1.0f);
    } else if (switchTag.contains("playStorm")) {
      if (value == 1.0f) {
        // The tag is split on '-' and needs at least two parts; split[1] is the font style, or
        // "fog", which makes the switch do nothing.
        String[] split = switchTag.split("-");
        if (split[1].equals("fog")) {
          return;
        }
        String fontName = split[1];
        // Example: "playStorm-X-200-3.5-4" sets font X, speed 200, wind 3.5 and a fog interval of
        // 4; a non-numeric part throws NumberFormatException.
        if (split.length>3) {
          stormEffects.setFontStyle(fontName);
          float speed =  Float.parseFloat(split[2]);
          this.stormEffects.setSpeed(speed);
          this.stormEffects.setBold(true);
          stormVolume = Float.parseFloat(split[3]);
          GameplayScreen.player.setWindForce(stormVolume);
          if (split.length > 4) {
            float speedFog = Float.parseFloat(split[4]);
            this.setFogDensity(speedFog);
          }
          this.stormPlaying = true;
        }else {
          // Short tag: font only, speed 140, the stored stormVolume as wind, and a fog interval of
          // 2.
          this.stormEffects.setFontStyle(split[1]);
          this.stormEffects.setSpeed(140.0f);
          this.stormEffects.setBold(true);
          this.stormPlaying = true;
          GameplayScreen.player.setWindForce(stormVolume);
          setFogDensity(2.0f);
        }
      } else {
        // Any value other than 1.0 stops the storm: text unbolded, wind set to zero, fog timer
        // halted.
        this.stormEffects.setBold(false);
        this.stormPlaying = false;
        GameplayScreen.player.setWindForce(0.0f);
        this.fogTimer.stop();
      }
    }
  }

  public @Override
  boolean isActiveNear(Bounds area) {
    // Reports itself present in every area it is asked about.
    return true;
  }

  public @Override
  boolean intersects(Bounds bounds) {
    return true;
  }

  public @Override
  void drawOverlay(PolygonSpriteBatch arg0) {
  }

  @Override
  public void draw(PolygonSpriteBatch spriteBatch, Vector3 offset) {
    // Rain goes down first and the skeleton animation is drawn last, on top.
    rainSystem.draw(spriteBatch, offset);
    stormEffects.draw(spriteBatch);
    AnimationPlayer.renderWithSkin(spriteBatch, body.camera.animState, offset);

  }
}
