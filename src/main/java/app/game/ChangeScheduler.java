/*
 * Applies a deferred state or screen change on the libGDX application thread once at least 1000 ms
 * have passed since the request. scheduleChange wraps the target in a single runnable and keeps it
 * in the shared static field pending. That runnable re-posts itself through Gdx.app.postRunnable
 * until it is due, then calls applyChange. isPending looks for that same runnable in the
 * platform's runnable queue, so a second request is ignored while the first is still queued.
 */
package app.game;

import app.data.MainGame;
import app.data.PlatformService;
import app.effects.GameManager;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import app.editor.Logger;

public class ChangeScheduler
{


	public static Runnable pending;

	/**
	 * Returns the value it just stored, so callers can assign and use it in one expression;
	 * passing null marks no change as pending.
	 */
	public static Runnable setPending (Runnable r)
	{
		pending = r;
		return pending;
	}

	public synchronized static void scheduleChange (final int to)
	{
		Logger.log("changinggggggggg");
		// While the stored runnable is still in the queue, a new request and its target are
		// dropped, not merged with the queued one.
		if (!isPending())
		{
			pending = new Runnable() {

				private final long due = System.currentTimeMillis() + 1000;

				@Override
				public void run()
				{
					// The change runs once 1000 ms have passed, re-posting itself each frame until
					// then, and pending is cleared only after applyChange returns.
					if (System.currentTimeMillis() < due)
					{
						Gdx.app.postRunnable(this);
						return;
					}
					applyChange(to);
					setPending(null);
				}
			};
			Gdx.app.postRunnable(pending);
		}
	}

	public static boolean isPending ()
	{
		// A null queue counts as nothing pending. An anonymous Runnable does not override equals,
		// so the match below is by identity.
		Array<Runnable> runnables = MainGame.instance.platform.getRunnableQueue();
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
		// currentScreen is read from app.game.GameManager, while starsLimit belongs to the
		// imported app.effects.GameManager.
		if (app.game.GameManager.currentScreen instanceof GameplayScreen)
		{
			if (GameManager.starsLimit == 53)
			{
				// The reset comes before completeStage, so that call already sees 50.
				GameManager.starsLimit = 50;
				GameplayScreen.instanceGetter().completeStage();
			}
			GameManager.starsLimit = 50;
		}
		else if (GameManager.starsLimit == 54)
		{
			GameManager.starsLimit = 50;
		}
		else
		{
			if (app.game.GameManager.currentScreen == null)
			{
				// After this early return, run still clears pending, so a later request can
				// schedule the change again.
				if (to == 500 && MainGame.instance.loadingThreadRunning)
				{
					return;
				}
				GameManager.createState(to);
			}
			else
			{
				app.game.GameManager.currentScreen.onStart();
			}
		}
	}
}
