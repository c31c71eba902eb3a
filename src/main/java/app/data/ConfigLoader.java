/*
 * Reads text files from the content bundle and turns animation config files into a key/value map.
 * loadAnimationConfig calls readAsText, which normalises the path, asks BundleManager to prepare
 * the bundle and reads the file in chunks through readChunk. The text is split on a "*****"
 * marker: the first section holds "key;value" lines, and the optional second and third sections
 * are stored whole under fixed keys. A static cache is consulted first when it is not null.
 */
package app.data;

import app.editor.Logger;
import app.game.BundleManager;
import app.game.GeometryUtils;

import com.badlogic.gdx.files.FileHandle;

import java.io.IOException;
import java.io.InputStream;

public class ConfigLoader {

	public static SafeMap<String, SafeMap<String, String>> cache;
	
	public static boolean exists(String contentPath) {
		if(contentPath.startsWith("/"))
			contentPath = contentPath.substring(1);

		FileHandle target = BundleManager.getBundleFile(contentPath);
		if (target.exists())
			return true;
		return false;
	}
	
	public static SafeMap<String, String> loadAnimationConfig(String contentPath) {
		// A non-null cache entry is returned as is, so a cached map is shared by every caller
		// asking for the same path.
		if(cache != null)
			if(cache.get(contentPath) != null) 
				return cache.get(contentPath);
		
		SafeMap<String, String> properties = new SafeMap<String, String>();

		String value = "";
		// A failed read is logged and leaves value empty, so the parse below still runs and
		// returns a map without any entries from the file.
		try {
			value = readAsText(contentPath);
		} catch (IOException e) {
			Logger.error("Crash on searching for " + contentPath);
			e.printStackTrace();
		}

		value = value.replace("\r", "").trim();
		String parts[] = GeometryUtils.splitString(value, "*****");

		// Only the sections up to the third are used; with four or more sections the default
		// branch stores none of them and only parts[0] is parsed.
		switch (parts.length) {
		case 3: {
			properties.put("animationMixingString", parts[2]);
			properties.put("stateMachine", parts[1]);
			break;
		}
		case 2: {
			properties.put("stateMachine", parts[1]);
			break;
		}
		case 1: {
			break;
		}
		default: break;
		}

		// A line is skipped when it begins with // at its very first character; text after the
		// first ; up to any // becomes the value, e.g. "speed; 1.5 // fast" gives key "speed",
		// value "1.5". Lines without ; are dropped, and anything after a second ; is ignored.
		for (String line : GeometryUtils.splitString(parts[0], "\n")) {
			if (line.startsWith("//"))
				continue;

			String pairs[] = line.split(";");

			if (pairs.length > 1) {
				String key = pairs[0].trim();
				String newValue = pairs[1].trim();

				if (newValue.contains("//")) {
					pairs = newValue.split("//");
					newValue  = pairs[0].trim();
				}

				properties.put(key, newValue);
			}
		}

		return properties;
	}


	public static String readAsText(String contentPath) throws IOException {
		// Backslashes become slashes and one leading slash is removed, so "\anim\car.txt" is
		// looked up as "anim/car.txt".
		String localPath = contentPath.replace("\\", "/");

		if (localPath.startsWith("/"))
			localPath = localPath.substring(1);

		// A true result from prepareBundle means the file cannot be read yet, and the caller gets
		// an IOException instead of text.
		if (BundleManager.prepareBundle(localPath))
			throw new IOException("Bundle not ready: " + localPath);

		FileHandle localFile = BundleManager
				.getBundleFile(localPath);
		Logger.log("Loading..." + localPath, (short) 64);

		InputStream is = localFile.read();
		// The bytes are decoded once, so a character split between two chunks stays whole.
		java.io.ByteArrayOutputStream data = new java.io.ByteArrayOutputStream();
		for (;;) {
			byte[] chunk = readChunk(is);
			if (chunk == null)
				break;
			data.write(chunk);
		}
		// The String constructor without a charset decodes with the platform default charset.
		return new String(data.toByteArray());
	}

	/**
	 * Reads at most 1000 bytes and returns a copy trimmed to the count actually read; a read of 0
	 * bytes or end of stream (-1) both return null, which ends the loop in readAsText.
	 */
	public static byte[] readChunk(InputStream is) throws IOException {
		int chunkSize = 1000;

		byte buffer_single[] = new byte[chunkSize];
		int bytes_read = is.read(buffer_single, 0, chunkSize);
		if (bytes_read == 0 || bytes_read == -1)
			return null;
		byte buffer_chunk[] = new byte[bytes_read];
		System.arraycopy(buffer_single, 0, buffer_chunk, 0, bytes_read);
		return buffer_chunk;
	}
}
