/*
 * Runs the game on the desktop. main reads the debug property, builds MainGame on DesktopPlatform,
 * sizes the window to the game's virtual size and hands both to Lwjgl3Application. The window
 * listener's created callback does the setup that needs Gdx: the asset files, the debug console
 * and hub, the ad manager and the controller listener. Files dropped on the window go to the
 * EntityEditor.
 */
package com.taltavik.newgameproject.desktop;

import ad.manager.AdManager;
import app.data.MainGame;
import app.editor.EntityEditor;
import app.editor.LogConsole;
import app.editor.Logger;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Application;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3ApplicationConfiguration;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3Window;
import com.badlogic.gdx.backends.lwjgl3.Lwjgl3WindowAdapter;
import com.badlogic.gdx.controllers.ControllerManagerStub;
import com.badlogic.gdx.controllers.Controllers;

/**
 * The desktop start: an Lwjgl3 window of 1280x720 running MainGame on the desktop platform, with
 * game pads and dropped files passed to the game and its editor.
 */
public class DesktopLauncher {
    public static final String TITLE = "OffRoad Racing";
    /** The desktop game pad backend of gdx-controllers 2.x, used when it is on the class path. */
    public static final String PAD_MANAGER = "com.badlogic.gdx.controllers.desktop.JamepadControllerManager";

    public static MainGame game;

    /**
     * -Dgame.debug=true turns on the developer tools the code has: Logger.debugMode (F2 opens the
     * EntityEditor, the debug keys), Logger.editorEnabled (files dropped on the window become
     * entities), the log console's output and the Logger module hub with its modules (DebugTools).
     */
    public static void main(String[] args) {
        // Only -Dgame.debug=true (in any case) turns debug on; unset or any other value leaves it
        // off. Both flags are set before MainGame is built.
        boolean debug = Boolean.getBoolean("game.debug");
        Logger.debugMode = debug;
        Logger.editorEnabled = debug;

        game = new MainGame(new DesktopPlatform());
        Lwjgl3ApplicationConfiguration config = new Lwjgl3ApplicationConfiguration();
        config.setTitle(TITLE);
        // The window's size comes from the game object, so the game must be constructed before the
        // configuration uses it.
        config.setWindowedMode(game.getVirtualWidth(), game.getVirtualHeight());
        config.setWindowListener(new Lwjgl3WindowAdapter() {
            // Runs once Gdx is set up and before MainGame.create.
            @Override
            public void created(Lwjgl3Window window) {
                DesktopFiles.install();
                if (Logger.debugMode) {
                    LogConsole.getInstance().start(null);
                    // the module hub is filled once MainGame.create has run (the modules load textures)
                    Gdx.app.postRunnable(DebugTools::install);
                }
                AdManager.initCaches();
                AdManager.initAdManager();
                // This comes after Gdx is set up, and preferredManager is set inside before
                // Controllers is first used by addListener.
                addControllerListener();
            }

            @Override
            public void filesDropped(String[] files) {
                EntityEditor.createEntity(files);
            }
        });
        // The constructor runs the main loop and returns only when the window closes.
        new Lwjgl3Application(game, config);
        // The window is closed: the game's own threads (sound pool, error reporter, loaders) never end by themselves.
        System.exit(0);
    }

    /** MainGame hears the game pads; without a desktop pad backend the library's stub keeps the listener. */
    public static void addControllerListener() {
        try {
            // Only whether the class is present is tested, not whether any pad is plugged in.
            Class.forName(PAD_MANAGER);
        } catch (ClassNotFoundException e) {
            Controllers.preferredManager = ControllerManagerStub.class.getName();
        }
        Controllers.addListener(game);
    }
}
