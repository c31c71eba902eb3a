/*
 * Ties a skeleton animation player to a game entity and keeps a bounding box in the inherited
 * group field. The box extents are read once, at construction, from the "boundingbox" attachment.
 * flush then copies the entity's position and rotation onto the skeleton through applyTransform,
 * which also pushes the root scale and rotation into bones that do not inherit them, updates the
 * skeleton and rebuilds the box around the new position. getIndex and getCount report the box
 * width and height.
 */
package app.game;

import app.data.AnimationPlayer;
import app.entity.bone.SkeletonAnimation;
import com.esotericsoftware.spine.Bone;
import com.esotericsoftware.spine.BoneData.TransformMode;
import com.esotericsoftware.spine.attachments.BoundingBoxAttachment;

public class PhysicsActor extends ActorBase {
    public float offsetLeft, offsetRight, offsetTop, offsetBottom;
    public Bone bodyPosition;
    public int boxWidth, boxHeight;

    public PhysicsActor(GameEntity easyActor, SkeletonAnimation easyAnimation) {
        this(easyActor, new AnimationPlayer(easyActor, easyAnimation));
    }

    public PhysicsActor(GameEntity easyActor, AnimationPlayer easyAnimation) {
        parent = easyActor;
        camera = easyAnimation;

        // The root bone receives the entity's rotation and scale in applyTransform.
        bodyPosition = camera.animState.getRootBone();

        // Always leaves group non-null; without the attachment the box stays at zero size.
        computeBoundingBox();
    }

    @Override
    public void onLoad() {
        // Config resources are released before the player is disposed.
        if (camera != null && camera.config != null)
            camera.config.releaseResources();


        if (camera != null)
            camera.dispose();

        camera = null;
        parent = null;

    }

    @Override
    public int getCount() {
        return boxHeight;
    }

    @Override
    public int getIndex() {
        return boxWidth;
    }

    @Override
    public void setMode(int trackDisplacement, boolean forceStart, int state) {
        // Only a change of track or forceStart restarts the animation, so repeated calls with the
        // same track keep it running.
        if (vertexCount != trackDisplacement || forceStart) {
            camera.setTrack(trackDisplacement, state);

            mode = state;
        }

        vertexCount = trackDisplacement;
    }

    @Override
    public void flush() {
        GameEntity sprite = parent;

        Vector3 position = sprite.position;

        applyTransform(position.posX, position.posY, sprite.rotation);
    }

    @Override
    public void translate(float x, float y) {

        Bounds box = group;

        if (box == null) return;

        // Rebuilt from zero: with x 100, offsetLeft -10 and offsetRight 20, the left edge is 90,
        // the right edge also starts at 90, and growWidthTo adds |90 - 120| = 30, giving a width
        // of 30.
        box.reset();
        box.setX(offsetLeft + x); // left
        box.growWidthTo(x + offsetRight); // right

        box.setY(offsetTop + y);
        box.growHeightTo(y + offsetBottom);

        // The root bone's scale is applied about the box centre.
        box.setScale(bodyPosition.getScaleX(), bodyPosition.getScaleY());

        box.updateBounds();
    }

    public final void computeBoundingBox() {
        group = new Bounds();

        if (camera.animState.findSlot("boundingbox") == null || camera.animState.getAttachment("boundingbox", "boundingbox") == null)
            return;

        float[] vertices = ((BoundingBoxAttachment) (camera.animState.getAttachment("boundingbox", "boundingbox"))).getVertices();

        float maxX = vertices[0];
        float minX = vertices[0];

        float maxY = vertices[1];
        float minY = vertices[1];

        // Vertices alternate x and y, and the first pair seeds the ranges. For (-10,0), (20,5) and
        // (0,30) this gives x from -10 to 20 and y from 0 to 30, a 30 by 30 box.
        for (int i = 2; i < vertices.length - 1; i += 2) {
            if (vertices[i] > maxX)
                maxX = vertices[i];

            if (vertices[i] < minX)
                minX = vertices[i];

            if (vertices[i + 1] > maxY)
                maxY = vertices[i + 1];

            if (vertices[i + 1] < minY)
                minY = vertices[i + 1];
        }

        boxWidth = (int) (maxX - minX);
        boxHeight = (int) (maxY - minY);

        offsetLeft = minX;
        offsetRight = maxX;

        offsetTop = minY;
        offsetBottom = maxY;

        // Stored in skeleton-local coordinates until translate places it.
        group.setBounds(minX, minY, maxX - minX, maxY - minY);
    }

    public void applyTransform(float x, float y, float rotation) {
        camera.animState.setX(x);
        camera.animState.setY(y);

        bodyPosition.setRotation(rotation);

        GameEntity parentEntity = parent;

        if (parentEntity != null) {
            bodyPosition.setScale(parentEntity.getScale(), parentEntity.getScaleY());
        }

        // Bones that inherit neither rotation nor scale from the root get both applied here.
        for (int i = 0; i < (camera.animState.getBones().size); i++) {
            Bone bone = camera.animState.getBones().get(i);
            if (bone.getData().getTransformMode() != TransformMode.onlyTranslation) continue;

            // These bones ignore the root transform, so the root scale is multiplied into their
            // current local scale and the rotation is added.
            bone.setScaleX((bone.getScaleX() * bodyPosition.getScaleX()));
            bone.setScaleY((bone.getScaleY() * bodyPosition.getScaleY()));
            bone.setRotation(bone.getRotation() + rotation);
        }

        // Bones that inherit scale but not rotation.
        for (int i = 0; i < (camera.animState.getBones().size); i++) {
            Bone bone = camera.animState.getBones().get(i);
            if (bone.getData().getTransformMode() != TransformMode.noRotationOrReflection) continue;

            bone.setRotation(bone.getRotation() + rotation);
        }

        // Bones that inherit rotation but not scale.
        for (int i = 0; i < camera.animState.getBones().size; i++) {
            Bone bone = camera.animState.getBones().get(i);
            TransformMode boneMode = bone.getData().getTransformMode();
            if (boneMode != TransformMode.noScale && boneMode != TransformMode.noScaleOrReflection) continue;

            bone.setScaleX(bone.getScaleX() * (bodyPosition.getScaleX()));
            bone.setScaleY(bone.getScaleY() * (bodyPosition.getScaleY()));
        }
        // The skeleton is updated after all local changes so its world transforms include them;
        // translate then moves the box.
        camera.update();

        translate(x, y);
    }
}
