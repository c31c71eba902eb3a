/*
 * Reads text lines out of a deflate-compressed bundle file. The constructor opens the file and
 * drops its header. readLine asks fill for more data until pending holds a newline, and each fill
 * inflates up to 64000 bytes, decodes them as UTF-8 and appends the text to pending. A null
 * pending marks the end.
 */
package app.data;

import app.game.BundleManager;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class InflatingLineReader extends DownloadTask {

	public Inflater inflater = new Inflater();
	/**
	 * Decoded text not yet returned as lines; null once the input is finished and only blank text
	 * was left.
	 */
	public String pending = "";
	public InputStream source;
	private final CharsetDecoder decoder = StandardCharsets.UTF_8.newDecoder()
			.onMalformedInput(CodingErrorAction.REPLACE)
			.onUnmappableCharacter(CodingErrorAction.REPLACE);
	private ByteBuffer carry = ByteBuffer.allocate(0);
	public InflatingLineReader(String path) {
		// When BundleManager.prepareBundle returns true the constructor returns early and source
		// stays null.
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
	
	@Override
	public void close() {
		try {
			source.close();
		} catch (IOException e) {
			throw sneakyThrow(e);
		}
	}
	
	@Override
	public String readLine() {
		while (pending != null && pending.indexOf('\n') == -1) {
			fill(source);
		}
			
		if (pending == null) {
			return null;
		}
		
		String line = pending.substring(0, pending.indexOf('\n'));
		pending = pending.substring(pending.indexOf('\n') + 1);
		// Each returned line keeps its newline: pending "a\nb" yields "a\n" and leaves "b". Once
		// the data ends, fill appends a newline so "b\n" comes next, and the call after that
		// returns null.
		return line == null ? null : line + '\n';
	}

	public final void fill(InputStream source2) {
		try {
			if (inflater.finished()) {
				// pending only becomes null when the remaining text is blank, and that is what
				// ends readLine.
				if (pending.trim().equals("")) {
					pending = null;
				} else if (pending.indexOf('\n') == -1) {
					pending += '\n';
				}
				
				return;
			}			
			
			if (inflater.needsInput()) {
				byte[] data = new byte[64000];
				int readLen = source2.read(data);
				if (readLen == -1) {
					// Compressed input ran out before the inflater reached the end of the stream;
					// this surfaces unchecked through sneakyThrow.
					throw new EOFException("Unexpected end of compressed data");
				}
				inflater.setInput(data, 0, readLen);
			}
			
			byte[] inflated = new byte[64000];
			int actualLen = inflater.inflate(inflated);
			// Each inflated chunk is decoded as UTF-8; an incomplete trailing sequence is kept for the next chunk.
			ByteBuffer bytes = ByteBuffer.allocate(carry.remaining() + actualLen);
			bytes.put(carry).put(inflated, 0, actualLen);
			bytes.flip();
			// UTF-8 never decodes to more chars than it has bytes, so this buffer is large enough.
			CharBuffer chars = CharBuffer.allocate(bytes.remaining());
			decoder.decode(bytes, chars, false);
			chars.flip();
			pending += chars.toString();
			// The decoder leaves the unconsumed bytes of an incomplete sequence in bytes, so
			// keeping that buffer carries them into the next call.
			carry = bytes;
		} catch (DataFormatException | IOException e) {
			throw sneakyThrow(e);
		}
		
	}

	// Rethrows a checked exception without declaring it.
	@SuppressWarnings("unchecked")
	private static <E extends Throwable> RuntimeException sneakyThrow(Throwable t) throws E {
		throw (E) t;
	}
}
