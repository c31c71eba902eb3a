/*
 * Static level switch actor whose only visuals come from a PolygonShape2 on the "switch" layer,
 * refitted on every update.
 */
package app.effects;

import app.game.PhysicsActor2;
import app.game.Vector3;
import app.ui.group.PolygonShape2;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

/**
 * Switch area drawn only through its display. draw is empty and it never links.
 */
public class SwitchButton extends PhysicsActor2 {
  public SwitchButton(final LevelObjectData levelObjectData) {
    super(24, levelObjectData);
    this.display = new PolygonShape2(this);
    display.setLayerName("switch");
    display.updateBounds();
  }

  @Override
  public void update() {
    this.display.updateBounds();
  }

  public @Override
  void draw(PolygonSpriteBatch spriteBatch, Vector3 offset) {

  }

  @Override
  public void updateBounds() {
    // x and y hold the left and right edges, both taken from posX, while z and bottomY hold the
    // low and high y edges; posX 100 with width 40 gives x 80 and y 120.
    this.x = (int) (this.position.posX - this.display.getWidth() / 2.0f);
    this.y = (int) (this.position.posX + this.display.getWidth() / 2.0f);
    this.z = (int) (this.position.posY - this.display.getHeight() / 2.0f);
    this.bottomY = (int) (this.position.posY + this.display.getHeight() / 2.0f);
  }

  @Override
  public void drawEntity(final PolygonSpriteBatch spriteBatch, Vector3 offset) {
    this.display.draw(spriteBatch, offset);
  }

  @Override
  public void onSignal(int i) {

  }

  @Override
  public boolean canLink(PhysicsActor2 physicsActor2) {
    return false;
  }

  @Override
  public void setup() {

  }

  @Override
  public void onExit() {

  }
}
