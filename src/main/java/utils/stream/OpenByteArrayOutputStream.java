package utils.stream;

import java.io.ByteArrayOutputStream;

/**
 * A ByteArrayOutputStream that hands out its buffer without copying; only the first size() bytes
 * of it are valid.
 */
public class OpenByteArrayOutputStream extends ByteArrayOutputStream {

	/** The internal buffer itself, not a copy. */
	public synchronized byte[] getByteArray() {
		return buf;
	}
}
