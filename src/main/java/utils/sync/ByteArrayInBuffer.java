package utils.sync;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

/**
 * An InputStream fed with byte arrays by another thread. Reads wait for data. After setClosed()
 * reads give what is left and then -1; after setClosed(IOException) they throw an IOException
 * caused by it.
 */
public class ByteArrayInBuffer extends InputStream {

	private LinkedList chunks = new LinkedList();
	private int pos = 0; // read position in the first chunk
	private int available = 0;
	private boolean closed = false;
	private IOException error = null;
	private String name = "ByteArrayInBuffer";

	public synchronized void setName(String name) {
		this.name = name;
	}

	/** Adds data for the readers; the array is kept, not copied. */
	public synchronized void add(byte[] dat) {
		if (dat.length == 0) return;
		chunks.add(dat);
		available += dat.length;
		notifyAll();
	}

	public synchronized void setClosed() {
		closed = true;
		notifyAll();
	}

	public synchronized void setClosed(IOException e) {
		closed = true;
		error = e;
		notifyAll();
	}

	// waits until there is data, returns false at a clean end
	private boolean waitForData() throws IOException {
		while (true) {
			if (error != null) {
				IOException x = new IOException("Stream " + name + " closed with an error");
				x.initCause(error);
				throw x;
			}
			if (available > 0) return true;
			if (closed) return false;
			try {
				wait();
			} catch (InterruptedException e) {
				throw new java.io.InterruptedIOException("Interrupted reading " + name);
			}
		}
	}

	public synchronized int read() throws IOException {
		if (!waitForData()) return -1;
		byte[] first = (byte[]) chunks.getFirst();
		int b = first[pos++] & 0xff;
		available--;
		if (pos == first.length) {
			chunks.removeFirst();
			pos = 0;
		}
		return b;
	}

	public synchronized int read(byte[] b, int off, int len) throws IOException {
		if (len == 0) return 0;
		if (!waitForData()) return -1;
		int t = 0;
		while (t < len && available > 0) {
			byte[] first = (byte[]) chunks.getFirst();
			int n = Math.min(len - t, first.length - pos);
			System.arraycopy(first, pos, b, off + t, n);
			pos += n;
			t += n;
			available -= n;
			if (pos == first.length) {
				chunks.removeFirst();
				pos = 0;
			}
		}
		return t;
	}

	public synchronized int available() throws IOException {
		return available;
	}
}
