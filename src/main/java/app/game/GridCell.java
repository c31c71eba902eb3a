/*
 * Models one rectangular cell of the spatial grid, holding the entities that overlap it in lists
 * and uid-keyed maps filled by the add methods. The ItemLists fill first, then build() copies them
 * into fixed arrays and empties them. The count and get methods read those arrays, so they need
 * build() to have run. Renderables that have physics are also sorted into trigger, node and prop
 * maps, and debugDraw outlines the cell.
 */
package app.game;

import app.camera.node.CameraManager;
import app.data.ItemList;
import app.data.SafeMap;
import app.data.Texture;
import app.ui.group.Collider;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class GridCell {
  public GameEntity[] staticNodes, dynamicNodes, allNodes;
  public ItemList<GameEntity> collidables = new ItemList<GameEntity>();
  public ItemList<GameEntity> movables = new ItemList<GameEntity>();
  public ItemList<GameEntity> fixedNodes = new ItemList<GameEntity>();
  
  public SafeMap<Integer,Collider> entityMap = new SafeMap<Integer,Collider>();
  public SafeMap<Integer,GameEntity> nodeMap = new SafeMap<Integer,GameEntity>();
  public SafeMap<Integer,PhysicsActor2> propMap = new SafeMap<Integer,PhysicsActor2>();
  public SafeMap<Integer,GameEntity> triggerMap;
  public SafeMap<Integer, GameEntity> renderMap;public SafeMap<Integer,GameEntity> updateMap;
  
  public float left, right, top, bottom;
  public int index, row, column;
  
  /**
   * i is the cell index and n the number of cells per line across; row is the horizontal position
   * and column the vertical one. For n = 3 and i = 4, column = 1 and row = 1, so left = minX +
   * gridW and top = minY + gridH.
   */
  public GridCell(int i, int n,int gridW, int gridH,float minX, float minY) {
    // two maps that are allocated but never kept
    new SafeMap<>();
    new SafeMap<>();
    this.triggerMap =  new SafeMap<Integer,GameEntity>();
    this.renderMap = new SafeMap<Integer,GameEntity>();
    this.updateMap = new SafeMap<Integer,GameEntity>();
    this.index = i;
    this.column = (int) (i / n);
    this.row = (int) (i % n);
    this.left = minX + (this.row * gridW);
    this.right = left + gridW;
    this.top = minY + (this.column * (gridH));
    this.bottom = top + (gridH);
    int cellWidth2 = (gridW/2);
    int cellHeight2 = (gridH/2);
  }
  
  public void addStatic(GameEntity go){
    // movables is what build() copies into allNodes, the array read by countMovables and
    // getMovable.
    movables.add(go);
  }
  
  public void addMovable(GameEntity go){
    // The maps are keyed by uid, so adding an entity again replaces it. The ItemLists keep
    // duplicates.
    updateMap.put(go.uid, go);
  }
  
  public void addEntity(Collider entity){
    entityMap.put(entity.id, entity);
  }
  
  public void addCollidable(GameEntity go){
    collidables.add(go);
    // Entities with typeId 99913 also go into fixedNodes, which build() turns into dynamicNodes.
    if(go.typeId == 99913){
    	fixedNodes.add(go);
    }
  }
  
  public void addRenderable(GameEntity go){
    renderMap.put(go.uid, go);
    // Entities without physics are kept only in renderMap.
    if(go.physics != null){
    	addNode(go);
    }
  }
  
  public void addNode(GameEntity go){
	  // Triggers go only to triggerMap and never reach nodeMap or propMap.
	  if(go.isTrigger){
          triggerMap.put(go.uid, go);
          return;
        }
	  // propMap holds the entity's physics actor, not the entity, and only when collision is
	  // enabled.
	  if(go.collisionEnabled)
		   propMap.put(go.uid, go.physics);
	   nodeMap.put(go.uid, go);
  }
  
  public void build(){
    // Each list is emptied after it is copied, so a second build() with no adds in between leaves
    // all three arrays empty.
    this.staticNodes = new GameEntity[collidables.size()];
    for(int i = 0; i<staticNodes.length;i++){
      staticNodes[i] = collidables.get(i);
    }
    this.collidables.clear();
    this.allNodes = new GameEntity[movables.size()];
    for(int i = 0; i<allNodes.length;i++){
      allNodes[i] = movables.get(i);
    }
    this.movables.clear();
    
    this.dynamicNodes = new GameEntity[fixedNodes.size()];
    for(int i = 0; i<dynamicNodes.length;i++){
      dynamicNodes[i] = fixedNodes.get(i);
    }
    this.fixedNodes.clear();
  }
  
  public int countMovables(){
    return (allNodes.length);
  }
  
  public GameEntity getMovable(int i){
    return allNodes[i];
  }
  
  public SafeMap<Integer,GameEntity> getUpdateMap(){
    return updateMap;
  }
  
  public SafeMap<Integer,GameEntity> getTriggerMap(){
    return this.triggerMap;
  }
  
  public SafeMap<Integer,Collider> getEntityMap(){
    return this.entityMap;
  }
  
  public GameEntity getDynamicNode(int i){
    return dynamicNodes[i];
  }
  
  public GameEntity getStaticNode(int i){
    return staticNodes[i];
  }
  
  public int countDynamic(){
    return dynamicNodes.length;
  }
  
  public int countStatic(){
    return staticNodes.length;
  }
  
  public SafeMap<Integer,GameEntity> getRenderMap(){
    return this.renderMap;
  }
  
  public SafeMap<Integer,GameEntity> getNodeMap(){
    return this.nodeMap;
  }
  
  public void debugDraw(PolygonSpriteBatch batch, Vector3 parallaxPos) {
	// Every corner is shifted by parallaxPos so the outline moves with the same offset as the
	// scene, and the line width comes from CameraManager.gridSpacing.
	Texture.drawLine(batch, left-parallaxPos.posX,top-parallaxPos.posY,left-parallaxPos.posX,bottom-parallaxPos.posY,(int)CameraManager.gridSpacing, 	255, 69, 0, 255);
	Texture.drawLine(batch, right-parallaxPos.posX,top-parallaxPos.posY,right-parallaxPos.posX,bottom-parallaxPos.posY,(int)CameraManager.gridSpacing, 	255, 69, 0, 255);
	Texture.drawLine(batch, right-parallaxPos.posX,top-parallaxPos.posY,left-parallaxPos.posX,top-parallaxPos.posY,(int)CameraManager.gridSpacing, 		255, 69, 0, 255);
	Texture.drawLine(batch, right-parallaxPos.posX,bottom-parallaxPos.posY,left-parallaxPos.posX,bottom-parallaxPos.posY,(int)CameraManager.gridSpacing, 255, 69, 0, 255);
	Texture.drawTextColored(batch, index + " (" + column + "," + row+") ", left-parallaxPos.posX, top-parallaxPos.posY, 255, 69, 0, 255);
	// Draws the number of entries in nodeMap 25 units below the index label.
	Texture.drawTextColored(batch, "Go  "+nodeMap.keysArray().length, left-parallaxPos.posX, (top-parallaxPos.posY + 25), 255, 69, 0, 255);
  }
}
