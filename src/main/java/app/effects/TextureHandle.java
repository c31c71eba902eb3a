/*
 * Holds a Texture together with a FileHandle; the constructor's string argument is not stored.
 */
package app.effects;

import app.data.Texture;
import com.badlogic.gdx.files.FileHandle;

public class TextureHandle {
  public Texture texture;
  public boolean _disposed;
  public FileHandle callback;

  public TextureHandle(final String s, final Texture texture, final FileHandle callback) {
    this._disposed = false;
    this.texture = texture;
    this.callback = callback;
  }

  /**
   * Releases only the FileHandle reference and leaves the texture as it is.
   */
  public void dispose() {
    if (_disposed) {
      return;
    }
    this._disposed = true;
    this.callback = null;
    this._disposed = false;
  }
}
