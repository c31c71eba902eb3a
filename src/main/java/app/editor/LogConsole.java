/*
 * Keeps a scrollable console of up to 500 numbered log lines and draws 19 of them inside a framed
 * box. print echoes each line to standard output, adding the caller's location and colour codes
 * when verbose. While enabled, print also appends the line and, unless paused, moves the view to
 * the newest page. A touch in the middle fifth of the screen's width starts scrolling up (top
 * fifth) or down (bottom fifth), render advances the scroll each frame, and a release in the same
 * region stops it. Scrolling up pauses auto-follow, and reaching the last page turns it back on.
 */
package app.editor;

import app.data.ItemList;
import app.data.MainGame;
import app.data.Texture;
import app.game.GameManager;
import com.badlogic.gdx.graphics.g2d.PolygonSpriteBatch;

public class LogConsole extends RecorderBase 
{
	public static boolean verbose;
	
	public int scrollOffset;
	public ItemList<String> lines = new ItemList<String>();
	
	public boolean enabled;

	public int lineCount;
	public boolean paused = false;
	public boolean scrollingUp = false;
	public boolean scrollingDown = false;
	
	public float scrollPos = 0;
	public static LogConsole instance;
	/**
	 * Creates the shared console on the first call and returns the same object afterwards.
	 */
	public static LogConsole getInstance() 
	{
		if (instance == null) 
		{
			instance = new LogConsole();
			// the result of this check is not used
			MainGame.instance.platform.getPlatformName().equals("NewGameProject Desktop");
		}
		return instance;
	}

	public void print(String line, String colorF, String colorB) 
	{
		if(!active) return;

		if (verbose)
		{
			StackTraceElement[] elements = Thread.currentThread().getStackTrace();
			// The pre-increment makes index 3 the first frame examined: index 0 is getStackTrace,
			// 1 is this method and 2 its direct caller. The loop then keeps stepping outward while
			// the frame is in Debug.java.
			int t = 2;
			
			String s = "";
			
			do
			{
				// Keeps the text from the last '(' before the last ')' to the end, so
				// "a.B.c(B.java:10)" gives "(B.java:10)".
				s = elements[++t].toString().substring(elements[t].toString().lastIndexOf('(',  elements[t].toString().lastIndexOf(')')));
				
			} while (s.contains("Debug.java"));
			
			// Pads the location to 50 columns, then wraps the line in the given fore and back
			// codes followed by a reset sequence.
			System.out.printf(".%-50s  %s\n", s, colorF + colorB + 
					line + "\u001B[0m");
		}
		else 
		{
			System.out.println(line);
		}

		// Standard output gets every line while the console is active; the on-screen list
		// additionally needs enabled.
		if(!enabled)
		{
			return;
		}

		// At 500 lines a paused console drops the new line, so the page being read stays put and
		// lineCount does not advance. Otherwise the oldest line is evicted.
		if (lines.size() >= 500)
		{
			if(paused)
			{
				return;
			}
			else
			{
				lines.removeAt(0);
			}
		}

		// lineCount keeps counting across evictions: after 600 unpaused prints the list holds
		// lines numbered 100 to 599.
		lines.add(lineCount + " " + line);
		lineCount++;
		if(!paused) 
		{
			// 19 lines are drawn (render's last page starts at size - 19): the newest is the last
			scrollOffset = lines.size() - 19;
			
			// With fewer than 19 lines, say 5, the offset would be -14, so it is clamped to the
			// top.
			if(scrollOffset < 0) 
			{
				scrollOffset = 0;
			}
			scrollPos = scrollOffset;
		}
	}

	@Override
	public void render(PolygonSpriteBatch spriteBatch)
	{
		if(!active)
		{
			return;
		}
		
		if(!enabled)
		{
			return;
		}

		// A translucent 760 by 440 backdrop, then four opaque 5-pixel bars framing it.
		Texture.drawPixelBox(spriteBatch, 20, 20, 760, 440, 0x39, 0x45, 0x31, 100);

		Texture.drawPixelBox(spriteBatch, 15, 15, 5, 450, 0x39, 0x45, 0x31, 255);
		Texture.drawPixelBox(spriteBatch, 775, 15, 5, 450, 0x39, 0x45, 0x31, 255);
		Texture.drawPixelBox(spriteBatch, 15, 15, 760, 5, 0x39, 0x45, 0x31, 255);
		Texture.drawPixelBox(spriteBatch, 15, 460, 760, 5, 0x39, 0x45, 0x31, 255);
		
		if(scrollingUp)
		{
			// Moves 0.2 lines per frame, so one line every five frames; scrollOffset is the
			// truncated position. Scrolling up also sets paused, so print stops jumping the view
			// to the newest line.
			float velocity = 0.2f;
			scrollPos -= velocity;
			if(scrollPos < 0)
			{
				scrollPos = 0;
			}
			scrollOffset = (int) scrollPos;
			paused = true;
		}
		else if(scrollingDown) 
		{
			float velocity = 0.2f;
			scrollPos += velocity;
			scrollOffset = (int) scrollPos;
		
			// Passing the last page turns auto-follow back on and snaps both positions to it.
			if(scrollOffset > lines.size() - 19)
			{
				paused = false;
				scrollOffset = lines.size() - 19;
				scrollPos = lines.size() - 19;
			}
		}
		
		// Draws at most 19 rows at half scale from scrollOffset. It stops at the first index
		// outside the list, and each row sits one font line below the previous, starting at y 30.
		for(int i = 0; i < 19; i++)
		{
			if(scrollOffset + i >= lines.size() || scrollOffset + i < 0)
			{
				break;
			}

			if (lines.get(scrollOffset + i) != null)
			{
				Texture.drawTextColoredScaled(spriteBatch, lines.get(scrollOffset + i), 30, 30 + Texture.getFontLineHeight() * i, 255, 255, 255, 255, 0.5f);
			}
		}
		
		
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
	public void onCommandArgs(int x, int y, String args2[])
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
	public void onUpdate()
	{
		
	}

	@Override
	public void touchDown(int pointer, int x, int y)
	{
		if(!active)
		{
			return;
		}

		// Only the band from 40% to 60% of the width counts, and the two scroll flags are kept
		// exclusive.
		if(x > GameManager.screenWidth * 0.4f && x < GameManager.screenWidth * 0.6f) 
		{
			if(y < GameManager.screenHeight * 0.2f)
			{
				scrollingUp = true;
				scrollingDown = false;
			}
			else if(y > GameManager.screenHeight * 0.8f)
			{
				scrollingDown = true;
				scrollingUp = false;
			}
		}
	}

	@Override
	public void touchUp(int pointer, int x, int y)
	{
		if(!active)
	    {
	  		return;
	  	}
		
		// The release must land in the same band and edge to stop scrolling; a release elsewhere
		// leaves the scroll running.
		if(x > GameManager.screenWidth * 0.4f && x < GameManager.screenWidth * 0.6f) 
		{
			if(y < GameManager.screenHeight * 0.2f)
			{
				scrollingUp = false;
				
				return;
			}
			else if(y > GameManager.screenHeight * 0.8f)
			{
				scrollingDown = false;

				return;
			}
		}
	}

	@Override
	  public void onTouch(int touchX, int touchY)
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
	public void onRecycle()
	{
		
	}

	@Override
	public void render(PolygonSpriteBatch spriteBatch, float delta) 
	{
		
	}

	@Override
	public void touchDragged(int pointer, int x, int y) 
	{
		
	}
}
