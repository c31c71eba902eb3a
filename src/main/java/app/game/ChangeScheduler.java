package app.game;

import app.data.MainGame;
import app.data.PlatformService;
import app.game.GameState;
import app.menu.levelselect.GameplayScreen;
import app.system.log.ConsoleLog;

public class ChangeScheduler
{


	public static Runnable pending;

	public static Runnable setPending (Runnable r)
	{
		pending = r;
		return pending;
	}

	/**
	 * Both synchronized methods lock on the class. The pending check and assignment happen under
	 * that lock, so only one change waits at a time.
	 */
	public synchronized static void scheduleChange (final int to)
	{
		ConsoleLog.print("changinggggggggg");
		if (!isPending())
		{
			pending = new Runnable() {

				@Override
				public void run()
				{
					// The change runs after a 1000 ms pause, and pending is cleared only after
					// applyChange returns.
					PlatformService.sleepThread(1000);
					applyChange(to);
					setPending(null);
				}
			};
			c.c.a.g.a.i(pending);
		}
	}

	public static boolean isPending ()
	{
		// pending counts only while that same object is in the platform's runnable list; a null
		// list means nothing is pending.
		c.c.a.x.a_2<Runnable> runnables = MainGame.instance.platform.getRunnables();
		if (runnables == null)
		{
			return false;
		}
		for (Runnable runnable : runnables)
		{
			if (runnable.equals(pending))
			{
				return true;
			}
		}
		return false;
	}

	public synchronized static void applyChange (int to)
	{
		if (GameManager.currentScreen instanceof GameplayScreen)
		{
			// 53 completes the stage once. Any starsLimit is reset to 50 on this screen.
			if (GameState.starsLimit == 53)
			{
				GameState.starsLimit = 50;
				GameplayScreen.instanceGetter().completeStage();
			}
			GameState.starsLimit = 50;
		}
		else if (GameState.starsLimit == 54)
		{
			GameState.starsLimit = 50;
		}
		else
		{
			if (GameManager.currentScreen == null)
			{
				// Target 500 is dropped while the game is still loading.
				if (to == 500 && MainGame.instance.loading)
				{
					return;
				}
				GameState.createState(to);
			}
			else
			{
				GameManager.currentScreen.onStart();
			}
		}
	}
}
