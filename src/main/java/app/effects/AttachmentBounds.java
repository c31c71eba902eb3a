/*
 * Measures the world-space bounding box of one vertex attachment inside a Skeleton and serves it
 * through the EffectControl getters. The first getter call runs load, which poses the skeleton and
 * finds the slot currently showing the attachment. Each getter then recomputes the world vertices
 * into boundsPoints and takes the min and max over the x,y pairs. getScale returns the box height,
 * getAlpha its width, and getLeft and getTop its centre; all four return Integer.MAX_VALUE while
 * no slot shows the attachment.
 */
package app.effects;

import com.esotericsoftware.spine.Skeleton;
import com.esotericsoftware.spine.Slot;
import com.esotericsoftware.spine.attachments.VertexAttachment;

/**
 * Bounding box of a slot attachment. boundsPoints holds interleaved x,y pairs filled by
 * skeleton.computeWorldVertices.
 */
public class AttachmentBounds implements EffectControl {
  public VertexAttachment skeleton;
  public Skeleton slot;
  /**
   * Nothing here sets it; when true, isReady reports true whatever the slot holds.
   */
  public boolean invalid;
  public float[] boundsPoints;
  /**
   * Slot found by load; stays null until some slot shows the attachment.
   */
  public Slot cachedShape;

  public AttachmentBounds(final VertexAttachment skeleton, final Skeleton slot) {
    this.skeleton = skeleton;
    this.slot = slot;
  }

  @Override
  public float getScale() {
    final Slot shape = this.getShape();
    // No slot shows the attachment yet, so Integer.MAX_VALUE is returned in place of a
    // measurement.
    if (shape == null) {
      return Integer.MAX_VALUE;
    }
    this.skeleton.computeWorldVertices(shape, this.boundsPoints);
    // Extremes start at Integer.MAX_VALUE and Integer.MIN_VALUE so the first vertex replaces them.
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
    // Height is max y minus min y; vertices (0,0) and (10,4) give 4.
    return max - n2;
  }

  /**
   * Gets the X value of the center of the attachments (or child attachments) bounding box
   */
  @Override
  public float getLeft() {
    final Slot shape = this.getShape();
    if (shape == null) {
      return Integer.MAX_VALUE;
    }
    this.skeleton.computeWorldVertices(shape, this.boundsPoints);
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
    // The centre is truncated to int, so an x range of 0 to 5 yields 2, not 2.5.
    return (int) (n + (min - n) / 2.0f);
  }

  /**
   * Gets the Y value of the center of the attachments (or child attachments) bounding box
   */
  @Override
  public float getTop() {
    final Slot shape = this.getShape();
    if (shape == null) {
      return Integer.MAX_VALUE;
    }
    this.skeleton.computeWorldVertices(shape, this.boundsPoints);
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
    // Same truncation as getLeft: a y range of 1 to 4 has centre 2.5 and returns 2.
    return (int) (n2 + (max - n2) / 2.0f);
  }

  @Override
  public float getAlpha() {
    final Slot shape = this.getShape();
    if (shape == null) {
      return Integer.MAX_VALUE;
    }
    this.skeleton.computeWorldVertices(shape, this.boundsPoints);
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
    // Width is max x minus min x; vertices (0,0) and (10,4) give 10.
    return min - n;
  }

  @Override
  public boolean isReady() {
    // False before load finds a slot; true once the cached slot no longer shows any attachment, or
    // when invalid is set.
    return (this.cachedShape != null && this.cachedShape.getAttachment() == null) || this.invalid;
  }

  public Slot getShape() {
    if (this.cachedShape == null) {
      // Returns null until a slot shows the attachment. After that, the slot is cached.
      this.load();
    }
    return this.cachedShape;
  }

  public final void load() {
    // World transforms are updated first so that the later computeWorldVertices calls read current
    // bone positions.
    this.slot.updateWorldTransform();
    // The scan does not stop at a match, so if several slots show the attachment the last one
    // wins.
    for (Slot s : this.slot.getSlots()) {
      if (s.getAttachment() == this.skeleton) {
        this.cachedShape = s;
      }
    }
    // The buffer holds one x,y pair per world vertex, as computeWorldVertices fills it.
    this.boundsPoints = new float[this.skeleton.getWorldVerticesLength()];
  }

  @Override
  public void setPaused(boolean paused) {

  }

  @Override
  public void setScale(float scale) {

  }

  @Override
  public String toString() {
    // Labels the object by the attachment's name.
    return this.skeleton.getName();
  }
}
