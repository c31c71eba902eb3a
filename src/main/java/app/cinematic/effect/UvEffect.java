/*
 * Animates the texture coordinates of every mesh on an entity. Keyframe meshes are read at the
 * same face index and float offset as the entity's meshes, so both must share face count and
 * vertex layout. Mode 0 steps each coordinate pair toward the keyframe, and mode 1 copies it on
 * the frame before the keyframe.
 */
package app.cinematic.effect;

import app.editor.ErrorReporter;
import app.game.GameManager;
import app.game.GameEntity;
import app.game.MeshData;
import game.cinematic.Keyframe;

public class UvEffect extends CinematicEffect {

    public UvEffect() {
        this.type = EffectType.UV;
    }



    @Override
    public void resetToFirst() {
            currentKeyframe = keyframes[0];
    }


    @Override
    public void apply(GameEntity entity, int frame1) {
        Keyframe k=null;

        MeshData[] entityFaces = entity.getMeshes();

        // An entity with no meshes is reported through ErrorReporter and left unchanged.
        if (entityFaces == null) {
            ErrorReporter.error("FACES NOT FOUND FOR actor " + entity.name);
            return;
        }

                float scale = GameManager.resources.zoom;

                // apply the result to all faces; UVs sit at offsets 3 and 4 of each 5-float vertex
                for (int objectFaceIndex=0;objectFaceIndex<entityFaces.length;objectFaceIndex+=1) {

                    for (int f = 0; f< entityFaces[objectFaceIndex].vertexData.length; f+=5) {

                        switch(mode) {
                            case 0: {
                                // from the start to end point.
                                float xDiff = currentKeyframe.meshes[objectFaceIndex].vertexData[f+3] - (entityFaces[objectFaceIndex].vertexData[f + 3]);
                                float yDiff = currentKeyframe.meshes[objectFaceIndex].vertexData[f+4] - (entityFaces[objectFaceIndex].vertexData[f + 4]);


                                // This is the same gap-over-frames step as the other effects: U at
                                // 0.0 heading for 0.5 with 5 frames to go moves 0.1 before any
                                // zoom scaling.
                                float timeDiff = Math.abs(currentKeyframe.time - frame1);

                                // UV changes for this frame.
                                float newXOffset = (xDiff / timeDiff);
                                float newYOffset = (yDiff / timeDiff);


                                // For frames other than -1 and 1800 the step is multiplied by the
                                // resources zoom, so a zoom of 2 turns a 0.1 step into 0.2; at
                                // those two frames the unscaled step is used.
                                if(frame1 !=-1 && frame1 !=1800) {
                                    // scale the step by the viewport scale
                                    newXOffset = newXOffset * scale;
                                    newYOffset *= scale;
                                }

                                // setSecondCoord receives the vertex start f along with the
                                // current coordinates plus this frame's step.
                                entityFaces[objectFaceIndex].setSecondCoord(f, entityFaces[objectFaceIndex].vertexData[f+3]+newXOffset,entityFaces[objectFaceIndex].vertexData[f+4]+newYOffset);

                                break;
                            }
                            case 1: {

                                if (frame1 == currentKeyframe.time-1) {
                                    k=this.currentKeyframe;
                                    // wait until we arrive at this keyframe to change the actors details




                                    entityFaces[objectFaceIndex].setSecondCoord (f,k.meshes[objectFaceIndex].vertexData[f+3], k.meshes[objectFaceIndex].vertexData[f+4]);

                                }

                                break;
                            }

                        }

                    }
                }

    }


}
