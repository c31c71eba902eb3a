/*
 * Two shared static holders, each pairing a texture with count and index values.
 */
package app.game;

import app.data.Texture;

public class GameState {
    public Texture sprite;

    public int count, index;

    public static GameState INSTANCE_A = new GameState();

    public static GameState INSTANCE_B = new GameState();
}
