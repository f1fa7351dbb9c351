package utils.stream;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Small helpers for reading and writing streams.
 */
public class StreamUtils {

	/** Reads the stream to its end and returns its contents as UTF-8 text. */
	public static String readAllAsString(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) != -1) {
			bout.write(buf, 0, n);
		}
		return new String(bout.toByteArray(), "UTF-8");
	}

	/** Writes a short as two bytes, high byte first. */
	public static void writeShort(OutputStream out, short s) throws IOException {
		out.write((s >>> 8) & 0xff);
		out.write(s & 0xff);
	}

	/** Reads a short written by writeShort; EOFException at the end of the stream. */
	public static short readShort(InputStream in) throws IOException {
		int hi = in.read();
		int lo = in.read();
		if (hi < 0 || lo < 0) {
			throw new EOFException("End of stream");
		}
		return (short) ((hi << 8) | lo);
	}

	/** Writes len as a four byte int, then len bytes of b from off. */
	public static void writeBytes(OutputStream out, byte[] b, int off, int len) throws IOException {
		out.write((len >>> 24) & 0xff);
		out.write((len >>> 16) & 0xff);
		out.write((len >>> 8) & 0xff);
		out.write(len & 0xff);
		out.write(b, off, len);
	}

	/**
	 * Reads back bytes written by writeBytes. A length over max (or below 0) gives an IOException,
	 * the end of the stream an EOFException.
	 */
	public static byte[] readNBytes(InputStream in, int max) throws IOException {
		int len = 0;
		for (int i = 0; i < 4; i++) {
			int b = in.read();
			if (b < 0) {
				throw new EOFException("End of stream");
			}
			len = (len << 8) | b;
		}
		if (len < 0 || len > max) {
			throw new IOException("Block length " + len + " is over the limit of " + max);
		}
		byte[] dat = new byte[len];
		int t = 0;
		while (t < len) {
			int n = in.read(dat, t, len - t);
			if (n < 0) {
				throw new EOFException("End of stream after " + t + " of " + len + " bytes");
			}
			t += n;
		}
		return dat;
	}
}
