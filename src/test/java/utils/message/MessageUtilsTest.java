/*
 * Round-trips Message objects through the MessageUtils byte encoding and through a MessageWriter
 * and MessageReader pair over streams, in blocking and non-blocking modes. It also checks that
 * cut-off or malformed input raises IOException. sample() builds one message holding each element
 * kind the tests cover, and assertSame compares two messages recursively.
 */
package utils.message;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

import org.junit.Test;

public class MessageUtilsTest {

	/**
	 * Holds edge values: a non-ASCII string, a null string, the minimum int and long, a negative
	 * zero in a double array, ints on both sides of 64 and -64, a null inside a string array, and
	 * a nested message with a 70000-byte array.
	 */
	static Message sample() {
		Message m = new Message(12554352);
		m.append("grüße");
		m.append((String) null);
		m.append(-123);
		m.append(Integer.MIN_VALUE);
		m.append(Long.MIN_VALUE);
		m.append(-1.5e300);
		m.append(true);
		m.append((byte) -7);
		m.append(new byte[] { 0, -1, 127 });
		m.append(new int[] { 0, 63, 64, -64, -65, Integer.MAX_VALUE });
		m.append(new double[] { 0.1, -0.0 });
		m.append(new String[] { "a", null, "" });
		Message sub = new Message(-5);
		sub.append(new byte[70000]);
		m.append(sub);
		m.appendToCallStack("caller A\n");
		return m;
	}

	// compares every element by value (toString shows only the lengths of arrays)
	static void assertSame(Message a, Message b) {
		assertEquals(a.toString(), b.toString());
		assertEquals(a.length(), b.length());
		for (int i = 0; i < a.length(); i++) {
			if (a.get(i) instanceof Message) {
				assertSame((Message) a.get(i), (Message) b.get(i));
			} else {
				// Wrapping each element in a one-element array lets Arrays.deepEquals compare
				// primitive arrays such as int[] and double[] by content and handle null elements;
				// doubles are compared bit by bit, so -0.0 must come back as -0.0.
				assertTrue("element " + i, Arrays.deepEquals(new Object[] { a.get(i) }, new Object[] { b.get(i) }));
			}
		}
	}

	@Test
	public void everyElementTypeRoundTrips() throws Exception {
		Message m = sample();
		assertSame(m, MessageUtils.bytesToMessage(MessageUtils.messageToBytes(m)));

		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		MessageWriter w = new MessageWriter(bout);
		w.write(m);
		// The second message is passed as already encoded bytes, so the stream holds two messages
		// back to back for the readers to separate.
		w.write(MessageUtils.messageToBytes(new Message(3)));
		byte[] two = bout.toByteArray();

		MessageReader blocking = new MessageReader(new ByteArrayInputStream(two), true);
		assertSame(m, blocking.read());
		assertEquals(3, blocking.read().getType());

		MessageReader nonBlocking = new MessageReader(new ByteArrayInputStream(two), false);
		Message got = null;
		// The non-blocking reader returns null until a whole message is available, so the loop
		// polls up to 500 times, 10 ms apart, which is about five seconds in all.
		for (int i = 0; i < 500 && got == null; i++) {
			got = nonBlocking.read();
			if (got == null) Thread.sleep(10);
		}
		assertSame(m, got);
		while (nonBlocking.read() == null) Thread.sleep(10); // the second message
		// Once both messages are consumed, further reads may return null for a while but must then
		// throw IOException to report the end of the stream; 500 null polls in a row fail the
		// test.
		try {
			for (int i = 0; i < 500; i++) {
				assertNull(nonBlocking.read());
				Thread.sleep(10);
			}
			fail("end of stream not reported");
		} catch (IOException expected) {
		}
	}

	@Test
	public void truncatedOrCorruptMessageGivesIOException() {
		byte[] b = MessageUtils.messageToBytes(sample());
		// Tries every cut below 200 bytes and then every 997th, which keeps a large message cheap
		// to test; each prefix must throw rather than return a partial message.
		for (int cut = 0; cut < b.length; cut += (cut < 200 ? 1 : 997)) {
			try {
				MessageUtils.readMessage(new ByteArrayInputStream(b, 0, cut));
				fail("read a message cut at " + cut);
			} catch (IOException expected) {
			}
		}
		// bytesToMessage reports a message that is missing its last byte by returning null instead
		// of throwing.
		assertNull(MessageUtils.bytesToMessage(Arrays.copyOf(b, b.length - 1)));
		byte[][] corrupt = { { 12, 0, 0 }, // no start marker
				{ 11, 0, 2, 1, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 0 }, // int over 5 bytes
				{ 11, 0, 2, 0, 2 + 1 }, // string of length -2
				{ 11, 0, 2, 9, (byte) 0x80, (byte) 0x80, (byte) 0x80, (byte) 0x80, 7 } }; // huge int array
		for (int i = 0; i < corrupt.length; i++) {
			try {
				MessageUtils.readMessage(new ByteArrayInputStream(corrupt[i]));
				fail("corrupt message " + i + " was read");
			} catch (IOException expected) {
			}
		}
	}
}
