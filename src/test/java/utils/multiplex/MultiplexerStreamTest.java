/*
 * Tests MultiplexerOutputStream and MultiplexerInputStream, which carry several numbered
 * substreams over one shared stream, and the StreamUtils framing they rely on. Data written on a
 * substream id must come out, in order, from the reading substream with the same id, with the
 * plain and buffered variants mixed. A read error on the shared stream must surface on every
 * substream. Closing one substream must leave the shared stream open, and a write made while
 * another chunk is being sent must not be lost.
 */
package utils.multiplex;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.SequenceInputStream;
import java.util.concurrent.CountDownLatch;

import org.junit.Test;

import utils.stream.StreamUtils;

public class MultiplexerStreamTest {

	/**
	 * Reads one byte at a time until -1, so it stops at the end of the stream and passes any
	 * IOException on to the caller.
	 */
	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		int b;
		while ((b = in.read()) != -1) bout.write(b);
		return bout.toByteArray();
	}

	@Test(timeout = 10000)
	public void substreamsArriveInOrderAndEndTogether() throws Exception {
		PipedOutputStream pout = new PipedOutputStream();
		// A 64 KiB pipe buffer gives room for all the test data, 16890 bytes before framing (3000
		// from out1 and 13890 from the "x" + i strings).
		PipedInputStream pin = new PipedInputStream(pout, 1 << 16);
		MultiplexerOutputStream mout = new MultiplexerOutputStream(pout);
		MultiplexerInputStream min = new MultiplexerInputStream(pin, "test reader");
		// Substream 1 is requested before anything is written, while substream -2 is only
		// requested after the shared stream is closed; both must still receive their data.
		InputStream in1 = min.getInputStream((short) 1, "one");

		OutputStream out1 = mout.getOutputStream((short) 1);
		// Negative ids are accepted as substream ids.
		OutputStream out2 = mout.getBufOutputStream((short) -2);
		ByteArrayOutputStream want1 = new ByteArrayOutputStream(), want2 = new ByteArrayOutputStream();
		// Only the low 8 bits of i * 7 are written; for i = 40, 280 becomes 24, and want1 keeps
		// the same truncated byte.
		for (int i = 0; i < 3000; i++) {
			out1.write(i * 7);
			want1.write(i * 7);
			byte[] b = ("x" + i).getBytes();
			out2.write(b, 0, b.length);
			want2.write(b);
		}
		out2.flush();
		mout.flushAll();
		// Closing the pipe ends the shared stream, which is what lets each substream read finish
		// with -1.
		pout.close();

		assertArrayEquals(want1.toByteArray(), readAll(in1));
		assertArrayEquals(want2.toByteArray(), readAll(min.getBufInputStream((short) -2, "two")));
		// An id that never received data still ends cleanly with -1 once the shared stream is
		// over.
		assertEquals(-1, min.getInputStream((short) 9, "never written").read());
	}

	@Test(timeout = 10000)
	public void readErrorReachesEverySubstream() throws Exception {
		// Builds one valid frame for substream 1, a short id followed by a length-prefixed block,
		// after which the shared stream throws; substream 1 therefore gets its 3 bytes and then
		// the error.
		ByteArrayOutputStream chunk = new ByteArrayOutputStream();
		StreamUtils.writeShort(chunk, (short) 1);
		StreamUtils.writeBytes(chunk, new byte[] { 1, 2, 3 }, 0, 3);
		InputStream failing = new InputStream() {
			public int read() throws IOException {
				throw new IOException("boom");
			}
		};
		MultiplexerInputStream min = new MultiplexerInputStream(new SequenceInputStream(new ByteArrayInputStream(chunk.toByteArray()), failing));
		InputStream[] ins = { min.getInputStream((short) 1, "one"), min.getInputStream((short) 2, "two") };
		for (int i = 0; i < ins.length; i++) {
			try {
				readAll(ins[i]);
				fail("substream " + i + " ended cleanly");
			} catch (IOException e) {
				// The substream's exception carries the shared stream's failure as its cause, so
				// the original message is kept.
				assertEquals("boom", e.getCause().getMessage());
			}
		}
		// A substream opened after the failure also throws instead of reporting a clean end.
		try {
			min.getInputStream((short) 3, "late").read();
			fail("late substream ended cleanly");
		} catch (IOException expected) {
		}
	}

	@Test
	public void framingRefusesOversizeAndTellsEndOfStream() throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		// The frame is a 2-byte id followed by the block from writeBytes, which carries its own
		// length, 11 here.
		StreamUtils.writeShort(bout, (short) -300);
		StreamUtils.writeBytes(bout, "0123456789x".getBytes(), 0, 11);
		byte[] b = bout.toByteArray();
		InputStream in = new ByteArrayInputStream(b);
		assertEquals(-300, StreamUtils.readShort(in));
		assertEquals("0123456789x", new String(StreamUtils.readNBytes(in, 11)));
		try {
			StreamUtils.readShort(in);
			fail();
		} catch (EOFException expected) {
		}
		try {
			// Starting at offset 2 skips the id, so the block's declared length of 11 is over the
			// limit of 10; this must be a plain IOException, not EOFException, so that a bad frame
			// can be told apart from a normal end.
			StreamUtils.readNBytes(new ByteArrayInputStream(b, 2, b.length - 2), 10);
			fail("length over the limit was read");
		} catch (EOFException e) {
			fail("over the limit is not a clean end");
		} catch (IOException expected) {
		}
		try {
			// Dropping the last byte leaves a declared length of 11 with only 10 bytes behind it,
			// which is reported as EOFException.
			StreamUtils.readNBytes(new ByteArrayInputStream(b, 2, b.length - 3), 11);
			fail("short block was read");
		} catch (EOFException expected) {
		}
	}

	@Test(timeout = 10000)
	public void closingOneSubstreamKeepsTheSharedStreamOpen() throws Exception {
		final boolean[] closed = { false };
		// Records close() instead of closing, so the test can see whether closing a substream
		// reaches the shared stream.
		ByteArrayOutputStream wire = new ByteArrayOutputStream() {
			public void close() { closed[0] = true; }
		};
		MultiplexerOutputStream mout = new MultiplexerOutputStream(wire);
		OutputStream out1 = mout.getBufOutputStream((short) 1);
		out1.write(5);
		out1.close();
		assertFalse(closed[0]);
		// Reading back proves that the byte was sent when out1 was closed, without any call to
		// flushAll.
		MultiplexerInputStream min = new MultiplexerInputStream(new ByteArrayInputStream(wire.toByteArray()));
		assertArrayEquals(new byte[] { 5 }, readAll(min.getInputStream((short) 1, "one")));
	}

	/** pauses inside a write larger than the output's buffer */
	static class SlowWire extends ByteArrayOutputStream {
		CountDownLatch paused = new CountDownLatch(1);
		public void write(byte[] b, int off, int len) {
			super.write(b, off, len);
			// Releases the latch before sleeping 300 ms, which gives the main thread a window to
			// write into the same substream while this chunk is in flight.
			if (len > 8192) {
				paused.countDown();
				try { Thread.sleep(300); } catch (InterruptedException e) {}
			}
		}
	}

	@Test(timeout = 10000)
	public void writeWhileAChunkIsSentIsKept() throws Exception {
		SlowWire wire = new SlowWire();
		MultiplexerOutputStream mout = new MultiplexerOutputStream(wire);
		final OutputStream out1 = mout.getOutputStream((short) 1);
		Thread t = new Thread() {
			public void run() {
				try { out1.write(new byte[10000]); } catch (IOException e) {}
			}
		};
		t.start();
		// Waits until the background thread's 10000-byte write is inside the wire and then writes
		// one more byte; the read-back must hold all 10001 bytes, with the 7 last.
		wire.paused.await();
		out1.write(7);
		t.join();
		mout.flushAll();
		MultiplexerInputStream min = new MultiplexerInputStream(new ByteArrayInputStream(wire.toByteArray()));
		byte[] got = readAll(min.getInputStream((short) 1, "one"));
		assertEquals(10001, got.length);
		assertEquals(7, got[10000]);
	}
}
