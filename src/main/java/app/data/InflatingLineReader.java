package app.data;

import app.game.BundleManager;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Yields lines from a zlib-compressed bundle file that follows a 15-byte header.
 */
public class InflatingLineReader extends DownloadTask {

	public Inflater inflater = new Inflater();
	public String pending = "";
	public InputStream source;
	public InflatingLineReader(String path) {
		// When prepareBundle returns true, source stays null.
		if (BundleManager.prepareBundle(path)) {
			return;
		}
		
		source = BundleManager.getBundleFile(path).read();
		// skip the 15-byte header
		byte[] header = new byte[15];
		try {
			source.read(header);
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Closes the underlying stream.
	 */
	@Override
	public void execute() {
		try {
			source.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	/**
	 * Inflates more data until a newline is buffered or the input ends. Returns the line with '\n'
	 * re-added, or null at the end.
	 */
	@Override
	public String describe() {
		while (pending != null && pending.indexOf('\n') == -1) {
			fill(source);
		}
			
		if (pending == null) {
			return null;
		}
		
		String line = pending.substring(0, pending.indexOf('\n'));
		pending = pending.substring(pending.indexOf('\n') + 1);
		return line == null ? null : line + '\n';
	}

	public final void fill(InputStream source2) {
		try {
			if (inflater.finished()) {
				// pending only becomes null when the remaining text is blank, and that is what
				// ends describe.
				if (pending.trim().equals("")) {
					pending = null;
				}
				
				return;
			}			
			
			if (inflater.needsInput()) {
				byte[] data = new byte[64000];
				source2.read(data);
				inflater.setInput(data);
			}
			
			byte[] inflated = new byte[64000];
			int actualLen = inflater.inflate(inflated);
			// Each inflated chunk is decoded as UTF-8 on its own.
			pending += new String(inflated, 0, actualLen, "utf-8");
		} catch (DataFormatException | IOException e) {
			throw sneakyThrow(e);
		}
		
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
		// Never returns. The RuntimeException return type only lets callers write throw so that
		// the path ends.
		throw (E) t;
	}
}
