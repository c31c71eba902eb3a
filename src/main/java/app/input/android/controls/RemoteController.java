/*
 * Turns key codes into game KeyActions and posts MainGame.pressKey or releaseKey, with the
 * action's key code, to the libGDX render thread. Several codes map to one action in general and
 * to another only when GameManager.currentScreen is on layer 500 while GameplayScreen.activeScreen
 * is null.
 */
package app.input.android.controls;

import app.data.KeyAction;
import app.data.MainGame;
import app.input.controls.ControllerBase;
import app.game.GameManager;
import app.menu.levelselect.GameplayScreen;

import com.badlogic.gdx.Gdx;

public class RemoteController extends ControllerBase {
    // The action each held key was pressed with, so its release sends the same action.
    private final java.util.HashMap<Integer, KeyAction> pressedActions = new java.util.HashMap<>();

    /**
     * Every code is recorded in pressedActions, even one that maps to NO_ACTION; only presses with
     * a real action are posted.
     */
    @Override
    public void keyPressed2(int i) {
        System.out.println("Controller Remote>>>>>>>>>>> KeyPressed() ==>" + i);
        KeyAction keyAction = KeyAction.NO_ACTION;
        // Codes not listed fall to default and keep NO_ACTION.
        switch (i) {
            case 4:
                keyAction = KeyAction.Back;
                System.out.println("Controller Remote>>>>>>>>>>>  Matched KeyEvent.KEYCODE_BACK keyPressed" + i);
                break;
            case 19:
                System.out.println("Controller Remote>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_UP but Action UP, keyPressed" + i);
                keyAction = KeyAction.ACTION_UP;
                break;
            case 20:
                System.out.println("Controller Remote>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_DOWN but Action ACTION_DOWN, keyPressed" + i);
                keyAction = KeyAction.ACTION_DOWN;
                break;
            case 21:
                System.out.println("Controller Remote>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_LEFT, keyPressed " + i);
                // This condition also decides code 22, the 23/62/66 group and the 35/82 group. It
                // is false only when currentScreen exists, has layer 500 and
                // GameplayScreen.activeScreen is null, and then the second action is chosen.
                if (GameManager.currentScreen == null || GameManager.currentScreen.layer != 500 || GameplayScreen.activeScreen != null) {
                    keyAction = KeyAction.MOVE_BACKWARD;
                    break;
                } else {
                    // Example: code 21 with a layer-500 screen and no active GameplayScreen gives
                    // BREAK; on any other screen it gives MOVE_BACKWARD.
                    keyAction = KeyAction.BREAK;
                    break;
                }
            case 22:
                System.out.println("Controller Remote>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_UP but Action UP, keyPressed" + i);
                if (GameManager.currentScreen == null || GameManager.currentScreen.layer != 500 || GameplayScreen.activeScreen != null) {
                    keyAction = KeyAction.MOVE_FORWARD;
                    break;
                } else {
                    keyAction = KeyAction.MOVE_ACCELERATE;
                    break;
                }
            case 23:
            case 62:
            case 66:
                System.out.println("Controller Remote>>>>>>>>>>>  Matched KeyEvent.KEYCODE_DPAD_CENTER Action select, keyPressed" + i);
                if (GameManager.currentScreen == null || GameManager.currentScreen.layer != 500 || GameplayScreen.activeScreen != null) {
                    keyAction = KeyAction.SELECT;
                    break;
                } else {
                    keyAction = KeyAction.JUMP;
                    break;
                }
            case 29:
                keyAction = KeyAction.MOVE_ACCELERATE;
                break;
            case 35:
            case 82:
                System.out.println("Controller Remote>>>>>>>>>>>  Matched KeyEvent.KEYCODE_MENU keyPressed" + i);
                if (GameManager.currentScreen == null || GameManager.currentScreen.layer != 500 || GameplayScreen.activeScreen != null) {
                    // Outside the layer-500 case these codes map to NO_ACTION, so no press is
                    // posted for them.
                    keyAction = KeyAction.NO_ACTION;
                    break;
                } else {
                    keyAction = KeyAction.RESTART_FROM_CHECKPOINT;
                    break;
                }
            case 32:
                keyAction = KeyAction.BOOST;
                break;
            case 47:
                keyAction = KeyAction.BREAK;
                break;
            case 67:
                keyAction = KeyAction.Back;
                System.out.println("Controller Remote>>>>>>>>>>>  Matched KeyEvent.KEYCODE_BACK keyPressed" + i);
                break;
            default:
                System.out.println("Controller Remote>>>>>>>>>>>  No Match found for KeyPressed, KeyCode = " + i);
                break;
        }
        // Stored before posting so keyReleased2 can find it. A second press of the same code
        // before its release overwrites the entry.
        pressedActions.put(i, keyAction);
        // Compared by keyCode, so any action sharing NO_ACTION's key code is dropped as well.
        if (keyAction.keyCode != KeyAction.NO_ACTION.keyCode) {
            final KeyAction keyAction2 = keyAction;
            final int keyCode = i;
            // postRunnable runs pressKey on the render thread at its next frame, and the final
            // copies let the anonymous Runnable capture the action and code. If MainGame.instance
            // is null at that point, the press is dropped.
            Gdx.app.postRunnable(new Runnable() {
                public void run() {
                    System.out.println("Controller Remote>>>>>>>>>>>  WILL CONSUME, keyPressed " + keyCode);
                    MainGame mainGame = MainGame.instance;
                    if (mainGame != null) {
                        mainGame.pressKey(keyAction2.keyCode);
                    }
                }
            });
        }
    }

    /**
     * Computes the same mapping as keyPressed2 but with no default branch; a stored press action
     * then takes its place.
     */
    @Override
    public void keyReleased2(int i) {
        System.out.println("Controller Remote>>>>>>>>>>> KeyReleased() ==> " + i);
        KeyAction keyAction = KeyAction.NO_ACTION;
        switch (i) {
            case 4:
                System.out.println("Controller Remote>>>>>>>>>>>  Matched KeyEvent.KEYCODE_BACK, keyReleased" + i);
                keyAction = KeyAction.Back;
                break;
            case 19:
                System.out.println("Controller Remote>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_UP but Action UP, keyPressed" + i);
                keyAction = KeyAction.ACTION_UP;
                break;
            case 20:
                System.out.println("Controller Remote>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_DOWN but Action ACTION_DOWN, keyPressed" + i);
                keyAction = KeyAction.ACTION_DOWN;
                break;
            case 21:
                System.out.println("Controller Remote>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_LEFT, keyPressed " + i);
                if (GameManager.currentScreen == null || GameManager.currentScreen.layer != 500 || GameplayScreen.activeScreen != null) {
                    keyAction = KeyAction.MOVE_BACKWARD;
                    break;
                } else {
                    keyAction = KeyAction.BREAK;
                    break;
                }
            case 22:
                System.out.println("Controller Remote>>>>>>>>>>> Matched KeyEvent.KEYCODE_DPAD_UP but Action UP, keyPressed" + i);
                if (GameManager.currentScreen == null || GameManager.currentScreen.layer != 500 || GameplayScreen.activeScreen != null) {
                    keyAction = KeyAction.MOVE_FORWARD;
                    break;
                } else {
                    keyAction = KeyAction.MOVE_ACCELERATE;
                    break;
                }
            case 23:
            case 62:
            case 66:
                System.out.println("Controller Remote>>>>>>>>>>>  Matched KeyEvent.KEYCODE_DPAD_CENTER Action select, keyPressed" + i);
                if (GameManager.currentScreen == null || GameManager.currentScreen.layer != 500 || GameplayScreen.activeScreen != null) {
                    keyAction = KeyAction.SELECT;
                    break;
                } else {
                    keyAction = KeyAction.JUMP;
                    break;
                }
            case 29:
                keyAction = KeyAction.MOVE_ACCELERATE;
                break;
            case 35:
            case 82:
                System.out.println("Controller Remote>>>>>>>>>>>  Matched KeyEvent.KEYCODE_MENU keyPressed" + i);
                if (GameManager.currentScreen == null || GameManager.currentScreen.layer != 500 || GameplayScreen.activeScreen != null) {
                    keyAction = KeyAction.NO_ACTION;
                    break;
                } else {
                    keyAction = KeyAction.RESTART_FROM_CHECKPOINT;
                    break;
                }
            case 32:
                keyAction = KeyAction.BOOST;
                break;
            case 47:
                keyAction = KeyAction.BREAK;
                break;
            case 67:
                System.out.println("Controller Remote>>>>>>>>>>>  Matched KeyEvent.KEYCODE_BACK, keyReleased" + i);
                keyAction = KeyAction.Back;
                break;
        }
        // Example: code 22 pressed under the layer-500 condition stores MOVE_ACCELERATE. If the
        // screen changes before release, the fresh mapping gives MOVE_FORWARD, yet MOVE_ACCELERATE
        // is released. A stored NO_ACTION also wins: code 82 pressed outside that condition sends
        // no release, even if the release maps to RESTART_FROM_CHECKPOINT.
        KeyAction pressed = pressedActions.remove(i);
        // A code with no stored press keeps the fresh mapping, so a release alone still posts
        // releaseKey.
        if (pressed != null) keyAction = pressed;
        if (keyAction.keyCode != KeyAction.NO_ACTION.keyCode) {
            final KeyAction keyAction2 = keyAction;
            final int keyCode = i;
            // Posted the same way as the press, so the release reaches MainGame after the press
            // posted earlier for the same key.
            Gdx.app.postRunnable(new Runnable() {
                public void run() {
                    System.out.println("Controller Remote>>>>>>>>>>> POSTED WILL CONSUME keyReleased" + keyCode);
                    MainGame mainGame = MainGame.instance;
                    if (mainGame != null) {
                        mainGame.releaseKey(keyAction2.keyCode);
                    }
                }
            });
        }
    }
}
