/*
 * Keeps a static list of manager actors ordered by depthKey, plus two shared queues of entities
 * and animation players that are drawn with a different blend mode. Callers queue items each frame
 * through addObject or addSprite. A manager's draw renders every queued item with the swapped
 * blend factors, puts the batch's previous factors back and empties both queues, so whichever
 * manager draws first in a frame drains them for all. resetManagers or reset clears this shared
 * state between levels.
 */
package app.effects;

import app.data.AnimationPlayer;
import app.data.ItemList;
import app.editor.Logger;
import app.game.Bounds;
import app.game.GameEntity;
import app.game.PhysicsActor2;
import app.game.SwitchActor;
import app.game.ToggleSetting;
import app.game.Vector3;
import game.cinematic.Cinematic;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class AdditiveObjectManager extends PhysicsActor2 {
    /**
     * Kept sorted by ascending depthKey as each manager is constructed; null until the first
     * manager is built, and again after reset.
     */
    public static ItemList<AdditiveObjectManager> managers;

    public static ItemList<GameEntity> additiveObjects = new ItemList<>();
    public static ItemList<AnimationPlayer> additiveSprites = new ItemList<>();

    public static void resetManagers(){
        managers = new ItemList<>();
        additiveObjects = new ItemList<>();
        additiveSprites = new ItemList<>();
        managers = new ItemList<>();
        managers = new ItemList<>();
    }

    public static void addObject(int depthKey, GameEntity object){
        // depthKey is only compared with the manager count to decide whether to log; the item is
        // queued in the shared list in either case.
        if(managers == null || depthKey >= managers.size()){
            Logger.log("Additive Object manager not found: " + depthKey);
        }
        additiveObjects.add(object);
    }

    public static void addSprite(int depthKey, AnimationPlayer spine){
        if(managers == null || depthKey >= managers.size()){
            Logger.log("Additive Object manager not found: " + depthKey);
        }
        additiveSprites.add(spine);
    }

    public AdditiveObjectManager(LevelObjectData levelObject) {
        super(426, levelObject);
        initDisplayName();

        if(managers == null){
            managers = new ItemList<>();
        }
        // Inserts before the first manager with a larger depthKey, so the list stays ascending and
        // equal keys go after existing ones. Example: keys [1, 3] with a new key 2 give [1, 2, 3];
        // a new key 3 matches nothing here and is appended by the contains check below.
        for(int i = 0; i < managers.size(); i++){
            if(depthKey < managers.get(i).depthKey){
                managers.insert(i, this);
                break;
            }
        }
        if(!managers.contains(this))
            managers.add(this);
        updateBounds();
    }

    public void initDisplayName() {
        this.name = AdditiveObjectManager.class.getSimpleName() + "." + this.getId();
    }

    /**
     * Disposes every registered manager before dropping the list; after this, addObject and
     * addSprite log a missing manager but still queue their item.
     */
    public static void reset(){
        if(managers != null){
            for(int i = 0; i < managers.size(); i++){
                managers.get(i).dispose();
            }
            managers.clear();
        }
        managers = null;
    }

    @Override
    public void setup() {

    }

    @Override
    public void onAfterUpdate() {

    }

    @Override
    public boolean canBeRemoved() {
        return false;
    }

    @Override
    public void update() {

    }

    @Override
    public void routeCinematicEvent(String command, String[] parameters, Cinematic cinematic) {
        super.routeCinematicEvent(command, parameters, cinematic);
        if(command.equalsIgnoreCase("drawOrder")){
            // Changes depthKey only; the manager's place in managers was fixed at construction and
            // is not re-sorted here.
            depthKey = Float.parseFloat(parameters[0]);
        }
    }

    @Override
    public boolean isActiveNear(Bounds other) {
        return true;
    }

    @Override
    public boolean intersects(Bounds other) {
        return true;
    }

    @Override
    public void draw(PolygonSpriteBatch g, Vector3 cameraPosition) {
        // Saves the batch's current blend factors so they can be put back after the queued items
        // are drawn.
        int c1 = g.getBlendSrcFunc();
        int c2 = g.getBlendDstFunc();
        g.setBlendFunction(770, 1);
        for(int i = 0; i < additiveObjects.size(); i++){
            additiveObjects.get(i).drawParentSprite(g, cameraPosition);
        }
        for(int i = 0; i < additiveSprites.size(); i++){
            AnimationPlayer.renderWithSkin(g, additiveSprites.get(i).animState, cameraPosition);
        }
        g.setBlendFunction(c1, c2);

        // Both queues are emptied after drawing, so an item must be queued again every frame to
        // stay visible.
        additiveSprites.clear();
        additiveObjects.clear();
    }

    @Override
    public void onExit() {

    }

    @Override
    public void dispose() {
        super.dispose();
    }

    @Override
    public boolean canLink(PhysicsActor2 other) {
        return false;
    }

    @Override
    public void onUnhandledFloatSwitch(SwitchActor origin, ToggleSetting setting, String extraParam, float intensity) {
        if(extraParam.equalsIgnoreCase("drawOrder")){
            depthKey = intensity;
        }
    }

    @Override
    public void onSignal(int signalId) {

    }

    @Override
    public void updateBounds() {
        // Builds a 20-by-20 box centred on position: x and y are the left and right edges, and z
        // and bottomY are the top and bottom.
        x = position.posX - 10;
        y = position.posX + 10;
        z = position.posY - 10;
        bottomY = position.posY + 10;
    }
}
