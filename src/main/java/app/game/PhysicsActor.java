package app.game;

import app.data.AnimationPlayer;
import app.entity.bone.SkeletonAnimation;

public class PhysicsActor extends ActorBase {
    public float offsetLeft, offsetRight, offsetTop, offsetBottom;
    public c.d.a.e_2 bodyPosition;
    public int boxWidth, boxHeight;

    public PhysicsActor(GameEntity easyActor, SkeletonAnimation easyAnimation) {
        this(easyActor, new AnimationPlayer(easyActor, easyAnimation));
    }

    public PhysicsActor(GameEntity easyActor, AnimationPlayer easyAnimation) {
        parent = easyActor;
        camera = easyAnimation;

        bodyPosition = camera.getState().j();

        computeBoundingBox();
    }

    @Override
    public void onLoad() {
        if (camera != null && camera.getConfig() != null)
            camera.getConfig().releaseResources();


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

        box.reset();
        box.setX(offsetLeft + x); // left
        box.growWidthTo(x + offsetRight); // right

        box.setY(offsetTop + y);
        box.growHeightTo(y + offsetBottom);

        box.setScale(bodyPosition.h(), bodyPosition.i());

        box.updateBounds();
    }

    public final void computeBoundingBox() {
        group = new Bounds();

        if (camera.getState().c("boundingbox") == null || camera.getState().e("boundingbox", "boundingbox") == null)
            return;

        float[] vertices = ((c.d.a.y.e_2) (camera.getState().e("boundingbox", "boundingbox"))).m();

        float maxX = vertices[0];
        float minX = vertices[0];

        float maxY = vertices[1];
        float minY = vertices[1];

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

        group.setBounds(minX, minY, maxX - minX, maxY - minY);
    }

    public void applyTransform(float x, float y, float rotation) {
        camera.getState().w(x);
        camera.getState().x(y);

        bodyPosition.s(rotation);

        GameEntity parentEntity = parent;

        if (parentEntity != null) {
            bodyPosition.u(parentEntity.getScale(), parentEntity.getScaleY());
        }

        for (int i = 0; i < (camera.getState().k.j()); i++) {
            c.d.a.e_2 bone = camera.getState().k.c(i);

            bone.v((bone.h() * bodyPosition.h()));
            bone.w((bone.i() * bodyPosition.i()));
            bone.s(bone.g() + rotation);
        }

        for (int i = 0; i < (camera.getState().m.j()); i++) {
            c.d.a.e_2 bone = camera.getState().m.c(i);

            bone.s(bone.g() + rotation);
        }

        for (int i = 0; i < camera.getState().l.j(); i++) {
            c.d.a.e_2 bone = camera.getState().l.c(i);

            bone.v(bone.h() * (bodyPosition.h()));
            bone.w(bone.i() * (bodyPosition.i()));
        }
        camera.update();

        translate(x, y);
    }
}
