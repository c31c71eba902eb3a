/*
 * Abstract PhysicsActor2 base that passes 356 to its parent constructor and leaves setup empty;
 * CountdownNode extends it.
 */
package app.camera.node;

import app.data.PlatformService;
import app.game.PhysicsActor2;

public abstract class WatchNode extends PhysicsActor2 {
   static {
      PlatformService.hashString("watch");
      PlatformService.hashString("watchDance");
   }

   public WatchNode() {
      super(356);
   }

   @Override
   public void setup() {
   }
}
