/*
 * Receives libGDX controller events and forwards them as key presses and releases to whichever
 * ControllerBase is current. Buttons pass through unchanged. Axes 0 and 1 become directional
 * KeyActions with a 0.4 dead zone, and the last action per axis is kept so each direction is
 * pressed once and released once. selectPlatform switches between the remote and game-controller
 * handlers, which are created by the constructor that getInstance runs once.
 */
package app.input.android.controls;

import app.data.KeyAction;
import app.data.MainGame;
import app.input.controls.ControllerBase;
import app.input.controls.GameController;

import com.badlogic.gdx.controllers.Controller;
import com.badlogic.gdx.controllers.ControllerListener;

public class ControllerManager implements ControllerListener {
    /**
     * Target of every forwarded event. The constructor points it at gamePlatform, and
     * selectPlatform swaps it.
     */
    public static ControllerBase currentPlatform;
    public static ControllerBase gamePlatform;
    public static ControllerManager instance;
    public static ControllerBase remotePlatform;

    // Last action sent for the horizontal axis
    public KeyAction horizontalAction = KeyAction.NO_ACTION;

    // Last action sent for the vertical axis
    public KeyAction verticalAction = KeyAction.NO_ACTION;

    public ControllerManager() {
        remotePlatform = new RemoteController();
        ControllerBase controllerBase = new GameController();
        gamePlatform = controllerBase;
        currentPlatform = controllerBase;
    }

    /**
     * Lowercases str, asks the platform whether it names a remote, and points currentPlatform at
     * the matching handler, labelling it with the lowercase name. Before the constructor runs,
     * both handlers are null, so only the assignment happens and the label is skipped.
     */
    public static void selectPlatform(String str, int i) {
        String lowerCase = str.toLowerCase();
        if (MainGame.instance.platform.isRemoteControl(lowerCase, i)) {
            currentPlatform = remotePlatform;
            ControllerBase controllerBase = currentPlatform;
            if (controllerBase != null) {
                controllerBase.label = lowerCase;
                return;
            }
            return;
        }
        currentPlatform = gamePlatform;
        ControllerBase controllerBase2 = currentPlatform;
        if (controllerBase2 != null) {
            controllerBase2.label = lowerCase;
        }
    }

    /**
     * Creates the single instance on first call. The constructor also replaces all three static
     * handlers.
     */
    public static ControllerManager getInstance() {
        if (instance == null) {
            instance = new ControllerManager();
        }
        return instance;
    }

    public static boolean isUninitialized() {
        return instance == null;
    }

    /**
     * Returns true when a release or press was sent and false when nothing changed. A value of
     * exactly 0.4 maps to NO_ACTION yet is not below 0.4, so it returns false and the held
     * direction stays pressed.
     */
    public final boolean onHorizontalAxis(float f) {
        try {
            KeyAction keyAction = KeyAction.NO_ACTION;
            // Values beyond 0.4 press MOVE_FORWARD when positive and MOVE_BACKWARD when negative.
            KeyAction keyAction2 = Math.abs(f) > 0.4f ? f > 0.0f ? KeyAction.MOVE_FORWARD : KeyAction.MOVE_BACKWARD : keyAction;
            // Back inside the dead zone, the held direction is released once; later small values
            // find NO_ACTION stored and return false.
            if (Math.abs(f) < 0.4f) {
                if (this.horizontalAction == keyAction) {
                    return false;
                }
                currentPlatform.keyReleased2(this.horizontalAction.keyCode);
                this.horizontalAction = keyAction;
                return true;
            } else if (keyAction2 == keyAction || keyAction2 == this.horizontalAction) {
                return false;
            } else {
                // A new direction above the dead zone releases the previous one before pressing.
                // A direct swing from 0.7 to -0.7 releases MOVE_FORWARD, then presses MOVE_BACKWARD.
                if (this.horizontalAction != keyAction) {
                    currentPlatform.keyReleased2(this.horizontalAction.keyCode);
                }
                currentPlatform.keyPressed2(keyAction2.keyCode);
                this.horizontalAction = keyAction2;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            // Exceptions are printed and reported as handled.
            return true;
        }
    }

    public final boolean onVerticalAxis(float f) {
        try {
            KeyAction keyAction = KeyAction.NO_ACTION;
            // On this axis negative values map to ACTION_UP and positive ones to ACTION_DOWN.
            // Example: 0.1 then 0.9 presses ACTION_DOWN with no release first, and a later 0.2
            // releases it.
            KeyAction keyAction2 = Math.abs(f) > 0.4f ? f < 0.0f ? KeyAction.ACTION_UP : KeyAction.ACTION_DOWN : keyAction;
            if (Math.abs(f) < 0.4f) {
                if (this.verticalAction == keyAction) {
                    return false;
                }
                currentPlatform.keyReleased2(this.verticalAction.keyCode);
                this.verticalAction = keyAction;
                return true;
            } else if (keyAction2 == keyAction || keyAction2 == this.verticalAction) {
                return false;
            } else {
                if (this.verticalAction != keyAction) {
                    currentPlatform.keyReleased2(this.verticalAction.keyCode);
                }
                currentPlatform.keyPressed2(keyAction2.keyCode);
                this.verticalAction = keyAction2;
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean axisMoved(Controller controller, int i, float f) {
        try {
            System.out.println("Controller>>>>>>>>>>> Controller axis moved");
            // Only axes 0 and 1 are mapped; any other axis returns true and sends no key.
            if (i == 0) {
                return onHorizontalAxis(f);
            }
            if (i == 1) {
                return onVerticalAxis(f);
            }
            return true;
        } catch (Throwable th) {
            th.printStackTrace();
            return true;
        }
    }

    @Override
    public boolean buttonDown(Controller controller, int i) {
        System.out.println("Controller>>>>>>>>>>> Controller buttonDown " + i);
        // The button index is forwarded unchanged as a key code, and returning false hands the
        // event on to other listeners.
        currentPlatform.keyPressed2(i);
        return false;
    }

    @Override
    public boolean buttonUp(Controller controller, int i) {
        System.out.println("Controller>>>>>>>>>>> Controller button up " + i);
        currentPlatform.keyReleased2(i);
        return false;
    }

    @Override
    public void connected(Controller controller) {
        System.out.println("Controller>>>>>>>>>>> Controller connected " + controller);
    }

    @Override
    public void disconnected(Controller controller) {
        System.out.println("Controller>>>>>>>>>>> Controller disconnected " + controller);
    }
}
