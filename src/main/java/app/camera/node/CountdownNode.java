/*
 * Shows a countdown timer as an animated overlay, with two digit attachments fed from the
 * remaining time. It starts in the "center" mode and begins ticking only after the "centerToRight"
 * animation signal switches it to the "right" mode. From then on, each update subtracts one
 * frame's worth of milliseconds. Under eleven seconds it switches the digits to red variants and
 * fires a one-time camera zoom call, while it ignores bounds, linking and messages.
 */
package app.camera.node;

import app.data.AnimationPlayer;
import app.data.PlatformService;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.GameManager;
import app.game.PhysicsActor2;
import app.game.Vector3;
import app.menu.levelselect.GameplayScreen;
import app.game.BaseScreen;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class CountdownNode extends WatchNode {
   /**
    * Compared against the finished animation in onSignal.
    */
   public static final int centerToRightKey = PlatformService.hashString("centerToRight");
   /**
    * Guards triggerShake so the zoom call runs once per countdown.
    */
   public boolean warningPlayed;
   public boolean ticking;
   /**
    * In milliseconds; CameraConfig passes its "timer" value here.
    */
   public float remainingTime;
   /**
    * drawOverlay renders at this vector, not at position.
    */
   public Vector3 position3 = new Vector3();
   /**
    * Starts false; drawOverlay draws nothing until it is set.
    */
   public boolean visible;

   @Override
   public void onExit() {
   }

   public CountdownNode(int timeMillis) {
      this.position = new Vector3(GameManager.screenWidth / 2, GameManager.screenHeight / 2);
      this.actor.setMode(PlatformService.hashString("center"), false, -1);
      this.actor.camera.update();
      this.remainingTime = timeMillis;
      this.ticking = false;
      this.warningPlayed = false;
      // Whole seconds, truncated: 45000 ms puts "4" in slot "0" and "5" in slot "1", while 7000 ms
      // puts "7" in slot "1" and clears slot "0".
      String seconds = "" + (int)(this.remainingTime / 1000.0F);
      if (seconds.length() > 1) {
         this.actor.camera.animState.setAttachment("0", "" + seconds.charAt(0));
         this.actor.camera.animState.setAttachment("1", "" + seconds.charAt(1));
      } else {
         this.actor.camera.animState.setAttachment("1", "" + seconds.charAt(0));
         this.actor.camera.animState.setAttachment("0", null);
      }

   }

   @Override
   public boolean isActiveNear(Bounds bounds) {
      return true;
   }

   @Override
   public void onDeactivate() {
   }

   @Override
   public boolean canLink(PhysicsActor2 other) {
      return false;
   }

   @Override
   public void onMessage(int eventId, GameEntity entity) {
   }

   @Override
   public void drawOverlay(PolygonSpriteBatch batch) {
      if (this.visible) {
         BaseScreen screen = GameplayScreen.activeScreen;
         // Rendering is skipped while the active screen has id 401.
         if (screen == null || screen.screenId != 401) {
            this.actor.camera.update();
            AnimationPlayer.renderWithSkin(batch, this.actor.camera.animState, this.position3);
         }
      }

   }

   @Override
   public void draw(PolygonSpriteBatch batch, Vector3 offset) {
   }

   @Override
   public void onSignal(int animationId) {
      if (animationId == centerToRightKey) {
         this.actor.setMode(PlatformService.hashString("right"), false, -1);
         this.startCountdown();
      }

   }

   public final void triggerShake() {
      if (!this.warningPlayed) {
         this.warningPlayed = true;
         CameraManager.animateZoomTo(0, 0.0F, 0, true, 50);
      }

   }

   public void startCountdown() {
      this.ticking = true;
   }

   @Override
   public void update() {
      if (this.ticking) {
         // One frame at 60 fps, in milliseconds
         this.remainingTime = (float)(this.remainingTime - 16.666);
         String seconds = "" + (int)(this.remainingTime / 1000.0F);
         String suffix = "";
         // Below 11 s, for example at 10999 ms, the digits use the "_red" variants and the shake
         // fires.
         if (this.remainingTime / 1000.0F < 11.0F) {
            this.triggerShake();
            suffix = "_red";
         }

         // Only the first two characters are shown; unlike the constructor, a single digit pads
         // slot "0" with a zero attachment.
         if (seconds.length() > 1) {
            this.actor.camera.animState.setAttachment("0", seconds.charAt(0) + suffix);
            this.actor.camera.animState.setAttachment("1", seconds.charAt(1) + suffix);
         } else {
            this.actor.camera.animState.setAttachment("1", seconds.charAt(0) + suffix);
            this.actor.camera.animState.setAttachment("0", "0" + suffix);
         }

      }
   }
}
