/*
 * Draws a measuring aid over the screen: a touch sets a first point, dragging sets a second, and
 * releasing clears both. For each point it draws lines across the whole screen, a marker, and the
 * point's screen and converted world coordinates. With both points it also draws a line between
 * them and labels their screen and world distances. Every other callback does nothing.
 */
package app.editor;

import app.data.Texture;
import app.game.GameManager;
import app.game.GeometryUtils;
import app.game.Vector3;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class WorldOverlay extends RecorderBase
{
	public WorldOverlay()
	{

	}
	
	@Override
	public void init()
	{

	}
	
	@Override
	public void onStart()
	{
	
	}
	
	@Override
	public void onStop()
	{
	
	}
	
	@Override
	public void onCommandArgs(int x, int y, String[] args2)
	{
		
	}

	@Override
	public void onCommand(String command)
	{

	}

	@Override
	public void onMessage(String message)
	{

	}
	
	@Override
	public void onTouch(int x, int y)
	{
		
	}

	@Override
	public void onKey(int keyCode) 
	{

	}
	
	@Override
	public void onAction(int keyCode)
	{

	}
	
	@Override
	public void onUpdate()
	{

	}
	
	@Override
	public void onRecycle()
	{
		
	}

	@Override
	public void render(PolygonSpriteBatch spriteBatch, float delta)
	{

	}
	
	/**
	 * Creates the shared instance on first use; Logger.render reads its active flag to decide
	 * whether to draw its own crosshair.
	 */
	public  static WorldOverlay getInstance() 
	{
		if(instance == null) 
		{
			instance = new WorldOverlay();
		}
		return instance;
	}
	
	public static WorldOverlay instance;
	
		@Override
		public void render(PolygonSpriteBatch spriteBatch)
		{
			// player is null between touches, so nothing is drawn then.
			if(player != null) 
			{
				Texture.drawPixelRect(spriteBatch, 0, player.posY, GameManager.screenWidth, 3, 150, 110, 0, 255);
				Texture.drawPixelRect(spriteBatch, player.posX, 0, 3, GameManager.screenHeight, 150, 110, 0, 255);
				Texture.drawMarkerAt(spriteBatch, player);

				if(Logger.showCrosshair)
				{
					Texture.drawScaled(spriteBatch, Texture.protector, 
							player.posX - Texture.protector.getWidth() / 2, 
							player.posY - Texture.protector.getHeight() / 2, 
							Texture.protector.getWidth() / 2, 
							Texture.protector.getHeight() / 2, -90, 0.5f, 0.5f);
				}
				
				Texture.drawText(spriteBatch, "sc: " + player, player.posX, player.posY);

				// World coordinates come from Logger.toScreenX and toScreenY, which add the camera
				// edge to the position divided by zoom.
				Texture.drawTextColored(spriteBatch, "wo: (" + Logger.toScreenX(player.posX) + "," + Logger.toScreenY(player.posY) + ")", player.posX, player.posY + 20, 0, 255, 0, 255);
				
				// target exists only after a drag, so a plain press shows one point without any
				// distances.
				if(target != null) 
				{
					Texture.drawPixelRect(spriteBatch, 0, target.posY, GameManager.screenWidth, 3, 150, 110, 0, 255);
					Texture.drawPixelRect(spriteBatch, target.posX, 0, 3, GameManager.screenHeight, 150, 110, 0, 255);
					
					Texture.drawMarkerAt(spriteBatch, target);
					
					Texture.drawLine(spriteBatch, player.posX, player.posY, target.posX, target.posY, 2, 255, 0, 0, 255);

					Texture.drawTextShadow(spriteBatch, "screen dist: " + GeometryUtils.pointDistance(player, target), target.posX, target.posY - 60, Vector3.ZERO);
					
					
					Texture.drawTextShadow(spriteBatch, "sc: " + target, target.posX, target.posY - 30, Vector3.ZERO);
					Texture.drawTextColored(spriteBatch, "wo: (" + Logger.toScreenX(target.posX) + "," + Logger.toScreenY(target.posY) + ")", target.posX, target.posY, 0, 255, 0, 255);

					// Both points are converted to world coordinates first, so this distance
					// reflects zoom and camera offset, unlike the screen distance above.
					Texture.drawTextColored(spriteBatch, "world dist: " + GeometryUtils.distance(Logger.toScreenX(target.posX), Logger.toScreenY(target.posY), 
							Logger.toScreenX(player.posX), Logger.toScreenY(player.posY)), target.posX, target.posY + 30, 0, 255, 0, 255);
				}
				
			}
		}

		@Override
		public void touchDragged(int pointer, int x, int y) 
		{
			// A drag with no preceding press still works: missing points are created, and only
			// target takes the drag position.
			if(player == null) 
			{
				player = new Vector3();
			}
			if(target == null) 
			{
				target = new Vector3();
			}
			
			target.posX = x;
			target.posY = y;
		}
		

		@Override
		public void touchDown(int pointer, int x, int y) 
		{
			// Each press starts a new first point at the touch position.
			player = new Vector3();
			player.posX = x;
			player.posY = y;
		}

		@Override
		public void touchUp(int pointer, int x, int y) 
		{
			player = null;
			target = null;
		}

		/**
		 * target follows the drag and player marks the press; touchUp sets both to null.
		 */
		public Vector3 target;
		public Vector3 player;
}
