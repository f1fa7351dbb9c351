package utils.stream;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Writes and reads numbers in a compact form. Ints and longs are zigzag coded (so small negative
 * values stay small) and then written 7 bits a byte, the top bit of each byte telling that another
 * byte follows: values from -64 to 63 take one byte. Every read throws EOFException at the end of
 * the stream.
 */
public class VariableLengthStreamUtils {

	/** Writes the low 8 bits of b as one byte. */
	public static void writeByteNum(OutputStream out, int b) throws IOException {
		out.write(b & 0xff);
	}

	/** Reads one byte, 0-255. */
	public static int readByteNum(InputStream in) throws IOException {
		int b = in.read();
		if (b < 0) {
			throw new EOFException("End of stream");
		}
		return b;
	}

	public static void writeInt(OutputStream out, int i) throws IOException {
		writeLong(out, i);
	}

	public static int readInt(InputStream in) throws IOException {
		long l = readVar(in, 5);
		if (l < Integer.MIN_VALUE || l > Integer.MAX_VALUE) {
			throw new IOException("Corrupt variable length int");
		}
		return (int) l;
	}

	public static void writeLong(OutputStream out, long l) throws IOException {
		long z = (l << 1) ^ (l >> 63); // zigzag: 0,-1,1,-2,2 -> 0,1,2,3,4
		while ((z & ~0x7fL) != 0) {
			out.write((int) ((z & 0x7f) | 0x80));
			z >>>= 7;
		}
		out.write((int) z);
	}

	public static long readLong(InputStream in) throws IOException {
		return readVar(in, 10);
	}

	// reads at most maxBytes bytes of a variable length number and undoes the zigzag coding
	private static long readVar(InputStream in, int maxBytes) throws IOException {
		long z = 0;
		for (int i = 0; i < maxBytes; i++) {
			int b = readByteNum(in);
			z |= ((long) (b & 0x7f)) << (7 * i);
			if ((b & 0x80) == 0) {
				return (z >>> 1) ^ -(z & 1);
			}
		}
		throw new IOException("Corrupt variable length number");
	}

	/** Writes the 8 bytes of the double, high byte first. */
	public static void writeDouble(OutputStream out, double d) throws IOException {
		long l = Double.doubleToLongBits(d);
		for (int shift = 56; shift >= 0; shift -= 8) {
			out.write((int) (l >>> shift) & 0xff);
		}
	}

	public static double readDouble(InputStream in) throws IOException {
		long l = 0;
		for (int i = 0; i < 8; i++) {
			l = (l << 8) | readByteNum(in);
		}
		return Double.longBitsToDouble(l);
	}

	public static void writeBoolean(OutputStream out, boolean b) throws IOException {
		out.write(b ? 1 : 0);
	}

	public static boolean readBoolean(InputStream in) throws IOException {
		return readByteNum(in) != 0;
	}
}
