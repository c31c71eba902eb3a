/*
 * Fills the Logger debug hub on the desktop. install, which the desktop start posts to the game
 * thread in debug mode, creates each tool module and stores it in Logger.modules under its name.
 * It starts the ones marked to start, with resource registration switched off meanwhile. Finally
 * it hands the hub the order in MODULES and turns it on.
 */
package com.taltavik.newgameproject.desktop;

import app.editor.DebugOverlay;
import app.editor.EntityEditor;
import app.editor.Log2;
import app.editor.LogConsole;
import app.editor.Logger;
import app.editor.RecorderBase;
import app.editor.ScreenRecorder;
import app.editor.WorldOverlay;
import app.game.ResourceRegistry;

/**
 * The desktop start's debug wiring: registers the Logger module hub's modules (the ones the code
 * names and the editor tools) and switches the hub on.
 */
public class DebugTools {
    /**
     * The modules in the order the hub runs and draws them; "Screen Recorder" is drawn last by
     * Logger itself. The other names the code reads: "Display All Attributes" (drawn while the
     * debug view is off) and "Relation Viewer (P)" (P toggles it).
     */
    public static final String[] MODULES = { "Entity Editor", "Display All Attributes", "Relation Viewer (P)",
            "Log Console", "World Overlay", "Screen Recorder" };

    /**
     * Runs on the game thread after MainGame.create (the modules load textures). The console, the
     * measuring overlay and the recorder run from the start; the editor starts with F2, "Relation
     * Viewer (P)" with P; key 9 turns the whole debug view off and on.
     */
    public static void install() {
        // the tools' textures (icons, gizmos, the recorder's pointer) live as long as the game: they
        // are kept out of the registry whose textures every screen change disposes, as AssetCache's are
        boolean registering = ResourceRegistry.enabled;
        // The previous flag is saved and restored afterwards, so a registry that was already off
        // stays off.
        ResourceRegistry.enabled = false;
        Logger.getInstance();
        register("Entity Editor", EntityEditor.getInstance(), false);
        register("World Overlay", WorldOverlay.getInstance(), true);
        Log2.instance = Log2.activeModule = new Log2();
        register("Display All Attributes", Log2.instance, false);
        register("Relation Viewer (P)", new DebugOverlay(), false);
        LogConsole.getInstance().enabled = true;
        register("Log Console", LogConsole.getInstance(), true);
        register("Screen Recorder", ScreenRecorder.getInstance(), true);
        ResourceRegistry.enabled = registering;
        // These names are the keys that the register calls above put into Logger.modules.
        Logger.moduleKeys = MODULES;
        Logger.active = true;
        Logger.enabled = true;
        // -Dgame.debugDraw=true: the world's debug draw (entity outlines, update/paint rects,
        // cinematics) and the level's spatial grid
        Logger.debug = Logger.showGrid = Boolean.getBoolean("game.debugDraw");
    }

    /**
     * Modules are keyed by name, so registering a name again replaces the earlier module. start is
     * skipped when the module's active flag is already set.
     */
    public static void register(String name, RecorderBase module, boolean start) {
        Logger.modules.put(name, module);
        if (start && !module.active)
            module.start(name);
    }
}
