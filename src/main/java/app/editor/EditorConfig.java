package app.editor;

/**
 * Developer settings for tools and asset lookups that differ between the editor build and the
 * shipped game.
 */
public class EditorConfig {
    /**
     * true: sound lengths are measured from the sound files themselves; false (the shipped game):
     * they are read from the audioDurationMapping.csv asset.
     */
    public static boolean loadSoundLengthsFromFiles = false;
}
