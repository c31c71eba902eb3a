/*
 * Plain record tying a JSON node to its source file and entry name. toString gives "file>entry",
 * for example "levels.json>intro".
 */
package app.game.parser;

import com.badlogic.gdx.utils.JsonValue;

/**
 * Where a parsed data node came from: its file, the name of the entry it belongs to, and the JSON
 * node itself.
 */
public class NodeData {

    public String sourceFile;
    public String entryName;
    public JsonValue node;

    public NodeData(String sourceFile, String entryName, JsonValue node) {
        this.sourceFile = sourceFile;
        this.entryName = entryName;
        this.node = node;
    }

    @Override
    public String toString() {
        return sourceFile + ">" + entryName;
    }
}
