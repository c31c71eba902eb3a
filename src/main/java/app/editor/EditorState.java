package app.editor;

/**
 * The editor's state switch read by the camera: while it is set, the camera follows its target
 * directly instead of its camera nodes.
 */
public class EditorState {
    /**
     * Not the EntityEditor's F2 switch (EntityEditor.active2): while the EntityEditor is on, the
     * editor moves the view itself (pan, centre, find) and CameraManager leaves the offset alone.
     * Off unless a tool sets it.
     */
    public static boolean active;
}
