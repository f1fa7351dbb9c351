package utils.stream;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.lang.invoke.MethodHandles;
import java.lang.invoke.VarHandle;
import java.nio.ByteOrder;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Optional;

/**
 * A two-way channel of byte blocks between two processes over two files mapped into memory.
 * Each side writes only its own file (the server the server file, the client the client file) and
 * reads the other's. A file is a header followed by a ring buffer:
 * <pre>
 *   0 magic (written last)   8 pid of the owner   16 closed flag
 *  24 bytes written into this file's ring   32 bytes consumed of the other file's ring
 * </pre>
 * Counters only grow; they are read and written through a VarHandle with acquire/release order.
 * A block is a four byte length and the bytes, passed through the ring in pieces, so blocks larger
 * than the ring work. Waits poll with short sleeps and end with an IOException when the other side
 * has closed or its process is gone (a reader first drains what was written before that).
 */
public class MappedChannel {

	static final long MAGIC = 0x4d41505043484e31L; // "MAPPCHN1"
	static final int OFF_MAGIC = 0, OFF_PID = 8, OFF_CLOSED = 16, OFF_WRITTEN = 24, OFF_CONSUMED = 32;
	static final int HEADER = 64;
	static final int RING = 64 * 1024;
	static final int SIZE = HEADER + RING;

	private static final VarHandle LONGS = MethodHandles.byteBufferViewVarHandle(long[].class, ByteOrder.nativeOrder());

	private MappedByteBuffer mine;   // this side's file, read-write
	private MappedByteBuffer theirs; // the other side's file, read-only
	private long otherPid;
	private long written = 0;   // bytes written into my ring
	private long consumed = 0;  // bytes consumed of their ring
	private volatile boolean closed = false;
	private Object readLock = new Object();
	private Object writeLock = new Object();

	/** Opens the server end; waits up to timeoutMillis for the client end. */
	public static MappedChannel openAsServer(File serverFile, File clientFile, long timeoutMillis) throws IOException {
		return new MappedChannel(serverFile, clientFile, timeoutMillis);
	}

	/** Opens the client end; waits up to timeoutMillis for the server end. */
	public static MappedChannel openAsClient(File serverFile, File clientFile, long timeoutMillis) throws IOException {
		return new MappedChannel(clientFile, serverFile, timeoutMillis);
	}

	private MappedChannel(File myFile, File otherFile, long timeoutMillis) throws IOException {
		RandomAccessFile raf = new RandomAccessFile(myFile, "rw");
		try {
			raf.setLength(SIZE);
			mine = raf.getChannel().map(FileChannel.MapMode.READ_WRITE, 0, SIZE);
		} finally {
			raf.close(); // the mapping stays valid
		}
		LONGS.setVolatile(mine, OFF_MAGIC, 0L);
		LONGS.setVolatile(mine, OFF_PID, ProcessHandle.current().pid());
		LONGS.setVolatile(mine, OFF_CLOSED, 0L);
		LONGS.setVolatile(mine, OFF_WRITTEN, 0L);
		LONGS.setVolatile(mine, OFF_CONSUMED, 0L);
		LONGS.setRelease(mine, OFF_MAGIC, MAGIC); // published last

		long deadline = System.currentTimeMillis() + timeoutMillis;
		while (true) {
			if (theirs == null && otherFile.length() >= SIZE) {
				RandomAccessFile oraf = new RandomAccessFile(otherFile, "r");
				try {
					theirs = oraf.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, SIZE);
				} finally {
					oraf.close();
				}
			}
			if (theirs != null && (long) LONGS.getAcquire(theirs, OFF_MAGIC) == MAGIC) {
				break;
			}
			if (System.currentTimeMillis() >= deadline) {
				close();
				throw new IOException("Other side did not open " + otherFile + " within " + timeoutMillis + " ms");
			}
			pause(100);
		}
		otherPid = (long) LONGS.getVolatile(theirs, OFF_PID);
		System.out.println("[MappedChannel] Connected to process " + otherPid + " over " + otherFile.getName());
	}

	/** Sends one block; waits while the other side has not consumed enough of the ring. */
	public void writeBlock(byte[] block) throws IOException {
		synchronized (writeLock) {
			int len = block.length;
			byte[] head = new byte[] { (byte) (len >>> 24), (byte) (len >>> 16), (byte) (len >>> 8), (byte) len };
			write(head, 0, 4);
			write(block, 0, len);
		}
	}

	/** Waits for and returns the next block. */
	public byte[] readBlock() throws IOException {
		synchronized (readLock) {
			byte[] head = new byte[4];
			read(head, 4);
			int len = ((head[0] & 0xff) << 24) | ((head[1] & 0xff) << 16) | ((head[2] & 0xff) << 8) | (head[3] & 0xff);
			if (len < 0) {
				throw new IOException("Corrupt block length " + len);
			}
			byte[] block = new byte[len];
			read(block, len);
			return block;
		}
	}

	/** Closes this side; the other side's waits end once it has read what was sent. */
	public void close() {
		closed = true;
		LONGS.setVolatile(mine, OFF_CLOSED, 1L);
	}

	private void write(byte[] src, int off, int len) throws IOException {
		int idle = 0;
		while (len > 0) {
			checkOpen();
			if ((long) LONGS.getVolatile(theirs, OFF_CLOSED) != 0) {
				throw new IOException("Channel closed by the other side");
			}
			long free = RING - (written - (long) LONGS.getAcquire(theirs, OFF_CONSUMED));
			if (free <= 0) {
				if (!otherAlive(idle++)) {
					throw new IOException("Process " + otherPid + " on the other side has ended");
				}
				pause(idle);
				continue;
			}
			idle = 0;
			int pos = (int) (written % RING);
			int n = (int) Math.min(Math.min(free, len), RING - pos);
			mine.put(HEADER + pos, src, off, n);
			written += n;
			LONGS.setRelease(mine, OFF_WRITTEN, written);
			off += n;
			len -= n;
		}
	}

	private void read(byte[] dst, int len) throws IOException {
		int off = 0;
		int idle = 0;
		while (off < len) {
			checkOpen();
			long avail = (long) LONGS.getAcquire(theirs, OFF_WRITTEN) - consumed;
			if (avail <= 0) {
				boolean gone = (long) LONGS.getVolatile(theirs, OFF_CLOSED) != 0 || !otherAlive(idle++);
				if (!gone) {
					pause(idle);
				} else if ((long) LONGS.getAcquire(theirs, OFF_WRITTEN) == consumed) {
					// nothing was written before the close or the end, so nothing more will come
					throw new IOException("Channel closed by the other side (process " + otherPid + ")");
				}
				continue;
			}
			idle = 0;
			int pos = (int) (consumed % RING);
			int n = (int) Math.min(Math.min(avail, len - off), RING - pos);
			theirs.get(HEADER + pos, dst, off, n);
			consumed += n;
			LONGS.setRelease(mine, OFF_CONSUMED, consumed);
			off += n;
		}
	}

	private void checkOpen() throws IOException {
		if (closed) {
			throw new IOException("Channel is closed");
		}
	}

	// every 50th idle round checks that the other process still runs
	private boolean otherAlive(int idle) {
		if (idle % 50 != 49) {
			return true;
		}
		Optional handle = ProcessHandle.of(otherPid);
		return handle.isPresent() && ((ProcessHandle) handle.get()).isAlive();
	}

	// short sleeps at first, longer ones once the wait goes on
	private static void pause(int idle) throws IOException {
		try {
			Thread.sleep(idle < 100 ? 1 : 5);
		} catch (InterruptedException e) {
			throw new InterruptedIOException("Interrupted waiting on the mapped channel");
		}
	}
}
