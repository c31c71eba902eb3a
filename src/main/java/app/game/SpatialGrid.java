/*
 * Divides a level rectangle into equal cells, each 1.2 screens wide and tall, and files every
 * entity into each cell its bounds cover. Each insert method clamps or reads the bounds, turns
 * them into cell indices with cellIndices, stores those indices on the entity and calls one
 * GridCell add method for each index. queryCell turns the scaled camera rectangle into indices,
 * and render draws every cell's debug outline.
 */
package app.game;

import app.camera.node.CameraManager;
import app.editor.ErrorReporter;
import app.editor.Logger;
import app.ui.group.Collider;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

// Spatial partition of the level area into a grid of cells
public class SpatialGrid {
	public float minX,minY,height,width;
	public int cellWidth = (int)(GameManager.screenWidth * 1.2f);
	public int cellHeight = (int)(GameManager.screenHeight * 1.2f);
	public int cols = 1;
	public int rows = 1;
	public GridCell[] cells;
	public boolean disposing = false;
	public Bounds queryHelper = new Bounds();

	public SpatialGrid(float minX,float minY,float width, float height) {
		this.minX = minX;
		this.minY = minY;
		this.height = height;
		this.width = width;
		// cols counts cells down and rows counts cells across, both rounded up so the cells cover
		// the whole area. A width of 3000 with cellWidth 1200 gives rows = 3.
		this.cols = (int)Math.ceil(height / cellHeight);
		this.rows = (int) Math.ceil(width / cellWidth);
		this.cells = new GridCell[(cols * rows)];
		for(int i = 0; i<cells.length;i++) {
			this.cells[i] = new GridCell(i,this.rows,cellWidth,cellHeight,minX,minY);
		}
	}
	
	public void dispose() {
		if(disposing) return;
		disposing  = true;
		cells = null;
		if(queryHelper != null)
			queryHelper.resetFlag();
		queryHelper= null;
		disposing  = false;
	}

	public void insertInto(GameEntity go) {
		// A GameEntity's bounds are read as x = left, y = right, z = top and bottomY = bottom,
		// matching the cellIndices parameters. Edges outside the grid are moved one unit inside
		// it.
		if(go.x<minX) {
			go.x = minX + 1;
		}
		if(go.y>(minX+width)) {
			go.y = (minX+width) - 1;
		}
		if(go.z<minY) {
			go.z = minY + 1;
		}
		if(go.bottomY>(minY+height)) {
			go.bottomY = (minY+height) - 1;
		}
		int indices[] = cellIndices(go.x, go.y,go.z,go.bottomY);
		for (int i = 0; i < indices.length; i++) {
			try{
				// An index past the end of cells throws inside the try. The entity is logged and
				// marked to skip updates, and the loop goes on with the remaining indices.
				if (indices[i] >= 0)
					cells[indices[i]].addStatic(go);
			}catch(Exception e){
				Logger.log("Not inside grid Name "+go.name);
				go.setSkipUpdate(true);
			}
		}
		go.gridCells = indices;
	}
	
	public void insertEntity(Collider entity){
		if(entity.minX<minX){
			entity.minX = minX + 1;
		}
		if(entity.maxX>(minX+width)){
			entity.maxX = (minX+width) - 1;
		}
		if(entity.minY<minY){
			entity.minY = minY + 1;
		}
		if(entity.maxY>(minY+height)){
			entity.maxY = (minY+height) - 1;
		}
		int[] indices = cellIndices(entity.minX, entity.maxX,entity.minY,entity.maxY);
		entity.vertexIndices = indices;
		for(int i = 0; i<indices.length;i++){
			if(indices[i]>=0)
				cells[indices[i]].addEntity(entity);
		}
	}

	public void insertAndUpdate(GameEntity go) {
		if(go.x<minX) {
			go.x = minX + 1;
		}
		if(go.y>(minX+width)) {
			go.y = (minX+width) - 1;
		}
		if(go.z<minY) {
			go.z = minY + 1;
		}
		if(go.bottomY>(minY+height)) {
			go.bottomY = (minY+height) - 1;
		}
		int indices[] = cellIndices(go.x, go.y,go.z,go.bottomY);
		for (int i = 0; i < indices.length; i++) {
			try{
				if (indices[i] >= 0)
					cells[indices[i]].addCollidable(go);
			}catch(Exception e){
				Logger.log("Not inside grid Name "+go.name);
				go.setSkipUpdate(true);
			}
		}
		go.gridCells = indices;
		go.updateBounds();
	}
	
	public void addToCells(GameEntity go){
		int indices[] = cellIndices(go.x, go.y,go.z,go.bottomY);
		// An extent over 100000 units is reported as an error, but the entity is still inserted.
		if(Math.abs(go.y - go.x)>100000||Math.abs(go.z - go.bottomY)>100000) {
			ErrorReporter.error("InCorrect Bounds Calculation.."+go);
		}
		go.gridCells = indices;
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] >= 0&&indices[i]<cells.length)
				cells[indices[i]].addRenderable(go);
		}
	}
	
	public void addToCellsUpdate(GameEntity go){
		int indices[] = cellIndices(go.x, go.y,go.z,go.bottomY);
		go.gridCells = indices;
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] >= 0&&indices[i]<cells.length)
				cells[indices[i]].addRenderable(go);
		}
	}
	
	public void addToCellsBounds(NoRotateActor go){
		int indices[] = cellIndices(go.x, go.y,go.z,go.bottomY);
		go.gridCells = indices;
		for (int i = 0; i < indices.length; i++) {
			if (indices[i] >= 0&&indices[i]<cells.length)
				cells[indices[i]].addMovable(go);
		}
	}

	public int[] queryCell(float gravityX, float gravityY) {
		CameraManager.copyCamRectTo(queryHelper);
		queryHelper.setScale(gravityX, gravityY);
		return cellIndices(queryHelper.getLeft(), queryHelper.getRight(),queryHelper.getBottom(),queryHelper.getTop());
	}

	public GridCell getCell(int i) {
		return cells[i];
	}

	/**
	 * Gives the cell column from x plus the cell row from y times rows, the number of cells
	 * across. With 100-unit cells, minX = minY = 0 and rows = 3, the point (250, 150) gives 2 +
	 * 1*3 = 5.
	 */
	public int indexOf(float x, float y) {
		return ((int) ((x - minX) / cellWidth)) + ((int) ((y - minY) / cellHeight))
				* this.rows;
	}

	// Indices of all cells covered by the given bounds
	public int[] cellIndices(float left, float right,
			float top, float bottom) {
		int tl = indexOf(left, top);
		final int bl = indexOf(left, bottom);
		final int tr = indexOf(right, top);
		// Bounds whose three corners share a cell fit in that one cell. Otherwise the width comes
		// from tl to tr and the height from tl to bl divided by rows, and indices are written
		// column by column. With rows = 3, 100-unit cells and bounds 50..250 by 50..150, tl = 0,
		// tr = 2 and bl = 3, giving 0,3,1,4,2,5.
		if (tl == bl && bl == tr)
			return new int[] { tl };
		final int length = ((Math.abs(tl - tr)) + 1);
		final int length2 = (((Math.abs(tl - bl)) / (this.rows) + 1));
		final int[] data = new int[length * length2];
		int index = 0;
		for (int i = 0; i < length; i++, tl++) {
			int count = tl;
			data[index] = tl;
			index++;
			for (int j = 1; j < length2; j++) {
				count += rows;
				data[index] = count;
				index++;
			}
		}
		return data;
	}

	public void render(PolygonSpriteBatch batch, Vector3 parallaxPos) {
		for (int i = 0; i < cells.length; i++) {
				cells[i].debugDraw(batch, parallaxPos);
		}
	}
}
