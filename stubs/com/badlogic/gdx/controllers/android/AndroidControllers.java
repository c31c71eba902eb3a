// Stand-in for gdx-controllers-android's com.badlogic.gdx.controllers.android.AndroidControllers (no Maven registry
// serves gdx-controllers-android 2.2.1): the Android controller manager that Controllers loads by name on Android.
// It keeps the listeners and knows no controllers; Android game pads and remotes still reach the game as key events.
package com.badlogic.gdx.controllers.android;

import com.badlogic.gdx.controllers.ControllerManagerStub;

public class AndroidControllers extends ControllerManagerStub {
}
