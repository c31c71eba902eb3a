/*
 * Animates an entity's geometry from keyframes. Entities with meshes have the first two floats of
 * each five-float vertex moved. Entities without meshes have their point list moved instead, with
 * targets taken from the keyframe's vertexData rows. Both paths use mode 0 to step toward the
 * keyframe by the remaining gap divided by the frames left, and mode 1 to copy the keyframe values
 * on the frame before it.
 */
package app.cinematic.effect;

import app.game.GameEntity;
import app.game.GeometryUtils;
import app.game.MeshData;
import app.game.Vector3;

public class VertexEffect extends CinematicEffect {

    public VertexEffect() {
        this.type = EffectType.VERTEX;
    }

    @Override
    public void resetToFirst() {
            currentKeyframe = keyframes[0];
    }




    @Override
    public void apply(GameEntity entity, int frame1) {
        MeshData[] entityFaces = entity.getMeshes();
        if(entityFaces==null) {
            {
                // entities without meshes move their points instead
                Vector3[] points = entity.getPoints();
                if (points == null) return;
                // The sine and cosine of the entity's rotation are worked out once per call and
                // passed to every setVertex call.
                float sin= GeometryUtils.sinDegrees(entity.rotation);
                float cos= GeometryUtils.cosDegrees(entity.rotation);

                switch(mode) {
                    case 0: {
                        for (int f = 0; f< points.length; f+=1) {
                            // Row f of the keyframe's vertexData holds X in column 0 and Y in
                            // column 1, so it needs at least one row per point.
                            float xDiff = currentKeyframe.vertexData[f][0] - (points[f].posX);
                            float yDiff = currentKeyframe.vertexData[f][1] - (points[f].posY);


                            float timeDiff = Math.abs(currentKeyframe.time - frame1);

                            // position changes for this frame.
                            float newXOffset = (xDiff / timeDiff);
                            float newYOffset = (yDiff / timeDiff);

                            // A point at X 10 heading for 16, with the keyframe 3 frames away,
                            // gets a step of 6/3=2, so setVertex receives 12.
                            entity.setVertex(f, points[f].posX+newXOffset, points[f].posY+newYOffset, sin, cos);
                        }
                        break;
                    }
                    case 1: {
                        // Mode 1 writes every point to its keyframe row in a single call, with no
                        // steps in between.
                        if (frame1 == currentKeyframe.time-1) {

                            float[][] k = this.currentKeyframe.vertexData;

                            for (int f = 0; f< points.length; f+=1) {
                                entity.setVertex (f, k[f][0], k[f][1], sin, cos);
                            }

                        }
                        break;
                    }
                }
            }
        }else {



                // positions sit at offsets 0 and 1 of each 5-float vertex
                for (int objectFaceIndex = 0; objectFaceIndex < entityFaces.length; objectFaceIndex += 1) {

                    for (int f = 0; f < entityFaces[objectFaceIndex].vertexData.length; f += 5) {

                        switch (mode) {
                            case 0: {
                                // from the start to end point.
                                float xDiff = currentKeyframe.meshes[objectFaceIndex].vertexData[f + 0] - (entityFaces[objectFaceIndex].vertexData[f + 0]);
                                float yDiff = currentKeyframe.meshes[objectFaceIndex].vertexData[f + 1] - (entityFaces[objectFaceIndex].vertexData[f + 1]);


                                float timeDiff = Math.abs(currentKeyframe.time - frame1);

                                // position changes for this frame.
                                float newXOffset = (xDiff / timeDiff);
                                float newYOffset = (yDiff / timeDiff);


                                // setFirstCoord gets the vertex start f with the new X and Y; a
                                // vertex 4 units from its target with 2 frames left moves 2.
                                entityFaces[objectFaceIndex].setFirstCoord(f, entityFaces[objectFaceIndex].vertexData[f+0] + newXOffset, entityFaces[objectFaceIndex].vertexData[f+1] + newYOffset);

                                break;
                            }
                            case 1: {

                                if (frame1 == currentKeyframe.time-1) {
                                    // wait until we arrive at this keyframe to change the actors details

                                    entityFaces[objectFaceIndex].setFirstCoord(f,this.currentKeyframe.meshes[objectFaceIndex].vertexData[f+0], this.currentKeyframe.meshes[objectFaceIndex].vertexData[f+1]);
                                }
                                break;
                            }
                        }

                    }
                }
            }
    }
}
