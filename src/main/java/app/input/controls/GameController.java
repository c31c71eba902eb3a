/*
 * Turns controller key codes into KeyAction values and hands each press or release to MainGame
 * through Gdx.app.postRunnable, so pressKey or releaseKey runs later on the libGDX application
 * thread. Buttons A and B map differently depending on whether gameplay is showing. A press stores
 * its chosen action so that keyReleased2 sends the matching release. Codes with no action, such as
 * the shoulder buttons and unknown codes, post nothing.
 */
package app.input.controls;

import app.data.KeyAction;
import app.data.MainGame;
import app.game.Component;
import app.game.GameManager;
import app.menu.levelselect.GameplayScreen;
import com.badlogic.gdx.Gdx;

/**
 * Maps Android key codes to KeyAction values and posts the result as a Runnable to Gdx.app.postRunnable, so the
 * game sees the action later rather than in this call.
 */
public class GameController extends ControllerBase{

	// Actions chosen when A and B were pressed, so their release sends the same action.
	private KeyAction pressedA;
	private KeyAction pressedB;


	@Override
	public void keyPressed2(int keyCode) {
		// Stays NO_ACTION for codes that only log, so nothing is posted for them.
		KeyAction key=KeyAction.NO_ACTION;
		System.out.println("Controller GameController>>>>>>>>>>>  keyPressed() "+keyCode);
		Component currentScreen = GameManager.currentScreen;
		// Worked out fresh on every call; the A and B actions chosen here are kept so that
		// their release maps to the same action even if the screen changes in between.
		boolean inGameplay = currentScreen != null
				&& currentScreen.layer == 500
				&& GameplayScreen.activeScreen == null;
		
		// Android key codes
		switch (keyCode) {

			case 4:
			case 109:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.BUTTON_BACK  Action BACKKEY keyPressed"+keyCode);
				key=KeyAction.Back;
				break;
			case 96:
				// A accelerates during gameplay and selects everywhere else.
				if (inGameplay) {
					System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_A  Action ACTION_JUMP keyPressed"+keyCode);
					key = KeyAction.MOVE_ACCELERATE;
				} else {
					System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_A  Action ACTION_SELECT keyPressed"+keyCode);
					key = KeyAction.SELECT;
				}
				pressedA = key;
				break;
			case 97:
				// Outside gameplay, B keeps NO_ACTION, and that NO_ACTION is still stored in
				// pressedB; the release finds it non-null, reuses it and posts nothing.
				if (inGameplay) {
					System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_B  Action ACTION_JUMP keyPressed"+keyCode);
					key= KeyAction.BREAK;
				}
				pressedB = key;
				break;
			// X and Y both map to BOOST.
			case 99:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_X  Action ACTION_WEAPON keyPressed"+keyCode);
				key=KeyAction.BOOST;
				break;
			case 100:				
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_Y  Action ACTION_INSTALL keyPressed"+keyCode);
				key=KeyAction.BOOST;
				break;

			case 23:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_CENTER but Action ACTION_INSTALL keyPressed"+keyCode);
				key=KeyAction.SELECT;
				break;
			case 21:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_LEFT keyPressed "+keyCode);
				key=KeyAction.MOVE_BACKWARD;
				break;
			case 22:
				System.out.println("Controller GameController >>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_RIGHT keyPressed"+keyCode);
				key=KeyAction.MOVE_FORWARD;
				break;
			case 19:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_UP but Action UP keyPressed"+keyCode);
				key=KeyAction.ACTION_UP;
				break;
			case 20:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_DOWN but Action ACTION_DOWN keyPressed"+keyCode);
				key=KeyAction.ACTION_DOWN;
				break;

			case 103:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_R1 keyPressed"+keyCode);
				break;
			case 102:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_L1 keyPressed"+keyCode);
				break;			
			case 105:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_R2 keyPressed"+keyCode);
				break;
			case 104:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_L2 keyPressed"+keyCode);
				break;
			default:	
				System.out.println("Controller GameController>>>>>>>>>>>No Match found for KeyPressed"+keyCode);
			}
		
		if(key.keyCode != KeyAction.NO_ACTION.keyCode) {
			// A final copy is needed so the anonymous Runnable can capture the action.
			final KeyAction key2=key;
			Gdx.app.postRunnable(new Runnable () {
				public void run () {
					System.out.println("Controller GameController>>>>>>>>>>> POSTED WILL CONSUME keyPressed "+keyCode);
					// Checked inside the Runnable because MainGame.instance is read when the
					// Runnable runs, not when it is posted.
					if(MainGame.instance!=null)
					MainGame.instance.pressKey(key2.keyCode);
					}
			});
		}
	}

	@Override
	public void keyReleased2(int keyCode) {
		System.out.println("Controller GameController>>>>>>>>>>> keyReleased() "+keyCode);
		KeyAction key1=KeyAction.NO_ACTION;
		Component currentScreen2 = GameManager.currentScreen;
		// Used only when no press of A or B has been stored.
		boolean inGameplay = currentScreen2 != null
				&& currentScreen2.layer == 500
				&& GameplayScreen.activeScreen == null;
		// Android key codes
		switch (keyCode) {
			case 4:
			case 109:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.BUTTON_BACK  Action BACKKEY, keyReleased"+keyCode);
				key1=KeyAction.Back;
				break;
			case 96:
				// The stored action is taken and cleared, so a later release with no press falls
				// back to the current screen. Example: A pressed in gameplay stores
				// MOVE_ACCELERATE, and if a menu opens before release, the release still sends
				// MOVE_ACCELERATE.
				if (pressedA != null) {
					key1 = pressedA;
					pressedA = null;
				} else if (inGameplay) {
					System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_A  Action ACTION_JUMP, keyReleased"+keyCode);
					key1 =KeyAction.MOVE_ACCELERATE;
				} else {
					System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_A  Action ACTION_SELECT, keyPressed"+keyCode);
					key1 = KeyAction.SELECT;
				}
				break;
			case 97:
				if (pressedB != null) {
					key1 = pressedB;
					pressedB = null;
				} else if (inGameplay) {
					System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_B  Action ACTION_JUMP, keyReleased"+keyCode);
					key1= KeyAction.BREAK;
				}
				break;
			case 99:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_X  Action ACTION_WEAPON, keyReleased"+keyCode);
				key1=KeyAction.BOOST;
				break;
			case 100:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_Y  Action ACTION_INSTALL, keyReleased"+keyCode);
				key1=KeyAction.BOOST;
				break;

			case 23:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_CENTER but Action ACTION_INSTALL keyPressed"+keyCode);
				key1=KeyAction.SELECT;
				break;
			case 21:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_LEFT, keyReleased "+keyCode);
				key1=KeyAction.MOVE_BACKWARD;
				break;
			case 22:
				System.out.println("Controller GameController >>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_RIGHT, keyReleased"+keyCode);
				key1=KeyAction.MOVE_FORWARD;
				break;
			case 19:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_UP but Action UP, keyReleased"+keyCode);
				key1=KeyAction.ACTION_UP;
				break;
			case 20:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_DOWN but Action ACTION_DOWN, keyReleased"+keyCode);
				key1=KeyAction.ACTION_DOWN;
				break;

			case 103:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_R1, keyReleased"+keyCode);
				break;
			case 102:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_L1, keyReleased"+keyCode);
				break;			
			case 105:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_R2, keyReleased"+keyCode);
				break;
			case 104:
				System.out.println("Controller GameController>>>>>>>>>>> Matched KeyEvent.KEYCODE_BUTTON_L2, keyReleased"+keyCode);
				break;
			}
		
			// Same rule as for a press: results left at NO_ACTION, such as unmatched codes, post
			// nothing.
			if(key1.keyCode != KeyAction.NO_ACTION.keyCode) {
				System.out.println("Controller GameController>>>>>>>>>>> POST RUNNABLE TO CONSUME EVENT, keyReleased"+keyCode);
				final KeyAction key2=key1;
				Gdx.app.postRunnable(new Runnable () {
				 public void run () {
					 System.out.println("Controller GameController>>>>>>>>>>> POSTED WILL CONSUME, keyReleased "+keyCode);
						if(MainGame.instance!=null)
							MainGame.instance.releaseKey(key2.keyCode);
				 }
				});
			}
			
		
	}
}
