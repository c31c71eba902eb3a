package app.effects;

/**
 * Bounding box of a slot attachment. boundsPoints holds interleaved x,y pairs filled by
 * skeleton.k.
 */
public class AttachmentBounds implements EffectControl {
  public c.d.a.y.e_2 skeleton;
  public c.d.a.m slot;
  public boolean invalid;
  public float[] boundsPoints;
  public c.d.a.t cachedShape;

  public AttachmentBounds(final c.d.a.y.e_2 skeleton, final c.d.a.m slot) {
    this.skeleton = skeleton;
    this.slot = slot;
  }

  @Override
  public float getScale() {
    final c.d.a.t shape = this.getShape();
    if (shape == null) {
      // With no shape, every getter returns Integer.MAX_VALUE as a sentinel.
      return Integer.MAX_VALUE;
    }
    this.skeleton.k(shape, this.boundsPoints);
    // n and n2 track the minimum x and y, while min and max track the maximum x and y.
    // Integer.MIN_VALUE is negative, so the maximums start low.
    float n = Integer.MAX_VALUE;
    float n2 = Integer.MAX_VALUE;
    float min = Integer.MIN_VALUE;
    float max = Integer.MIN_VALUE;
    for (int i = 0; i < this.boundsPoints.length; i += 2) {
      final float n3 = this.boundsPoints[i];
      final float n4 = this.boundsPoints[i + 1];
      n = Math.min(n, n3);
      n2 = Math.min(n2, n4);
      min = Math.max(min, n3);
      max = Math.max(max, n4);
    }
    // Returns the box height, maximum y minus minimum y. For example, y from 4 to 10 gives 6.
    return max - n2;
  }

  /**
   * Gets the X value of the center of the attachments (or child attachments) bounding box
   */
  @Override
  public float getLeft() {
    final c.d.a.t shape = this.getShape();
    if (shape == null) {
      return Integer.MAX_VALUE;
    }
    this.skeleton.k(shape, this.boundsPoints);
    float n = Integer.MAX_VALUE;
    float n2 = Integer.MAX_VALUE;
    float min = Integer.MIN_VALUE;
    float max = Integer.MIN_VALUE;
    for (int i = 0; i < this.boundsPoints.length; i += 2) {
      final float n3 = this.boundsPoints[i];
      final float n4 = this.boundsPoints[i + 1];
      n = Math.min(n, n3);
      n2 = Math.min(n2, n4);
      min = Math.max(min, n3);
      max = Math.max(max, n4);
    }
    // The centre is truncated to int. For example, x from 10 to 15 gives 12.
    return (int) (n + (min - n) / 2.0f);
  }

  /**
   * Gets the Y value of the center of the attachments (or child attachments) bounding box
   */
  @Override
  public float getTop() {
    final c.d.a.t shape = this.getShape();
    if (shape == null) {
      return Integer.MAX_VALUE;
    }
    this.skeleton.k(shape, this.boundsPoints);
    float n = Integer.MAX_VALUE;
    float n2 = Integer.MAX_VALUE;
    float min = Integer.MIN_VALUE;
    float max = Integer.MIN_VALUE;
    for (int i = 0; i < this.boundsPoints.length; i += 2) {
      final float n3 = this.boundsPoints[i];
      final float n4 = this.boundsPoints[i + 1];
      n = Math.min(n, n3);
      n2 = Math.min(n2, n4);
      min = Math.max(min, n3);
      max = Math.max(max, n4);
    }
    return (int) (n2 + (max - n2) / 2.0f);
  }

  @Override
  public float getAlpha() {
    final c.d.a.t shape = this.getShape();
    if (shape == null) {
      return Integer.MAX_VALUE;
    }
    this.skeleton.k(shape, this.boundsPoints);
    float n = Integer.MAX_VALUE;
    float n2 = Integer.MAX_VALUE;
    float min = Integer.MIN_VALUE;
    float max = Integer.MIN_VALUE;
    for (int i = 0; i < this.boundsPoints.length; i += 2) {
      final float n3 = this.boundsPoints[i];
      final float n4 = this.boundsPoints[i + 1];
      n = Math.min(n, n3);
      n2 = Math.min(n2, n4);
      min = Math.max(min, n3);
      max = Math.max(max, n4);
    }
    // Returns the box width, maximum x minus minimum x.
    return min - n;
  }

  @Override
  public boolean isReady() {
    // True when the cached shape's a() is null or invalid is set.
    return (this.cachedShape != null && this.cachedShape.a() == null) || this.invalid;
  }

  public c.d.a.t getShape() {
    if (this.cachedShape == null) {
      // Returns null until skeleton.f is set. After that, load runs once and the shape is cached.
      if (this.skeleton.f == null) {
        return null;
      }
      this.load();
    }
    return this.cachedShape;
  }

  public final void load() {
    this.skeleton.f.c().f().b();
    String d = this.skeleton.f.e().d();
    this.cachedShape = this.slot.c(d);
    // The buffer is sized to skeleton.m(), so k can fill one x,y pair per entry.
    this.boundsPoints = new float[this.skeleton.m().length];
  }

  @Override
  public void setPaused(boolean paused) {

  }

  @Override
  public void setScale(float scale) {

  }

  @Override
  public String toString() {
    return this.skeleton.c();
  }
}
