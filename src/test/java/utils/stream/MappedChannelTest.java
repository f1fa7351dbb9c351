/*
 * Tests MappedChannel, a two-sided channel over a server file and a client file. Opening as server
 * must give up with IOException after its timeout when no client appears, and blocks written by
 * one side must arrive whole and in order on the other. Reads after the other side closes still
 * return the blocks written before the close and only then fail, as do writes toward a closed
 * side.
 */
package utils.stream;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

public class MappedChannelTest {

	/**
	 * Set by each test so that cleanUp can delete the files even when the test fails.
	 */
	File serverFile, clientFile;

	@After
	public void cleanUp() {
		if (serverFile != null) serverFile.delete();
		if (clientFile != null) clientFile.delete();
	}

	@Test(timeout = 10000)
	public void otherSideThatNeverComesTimesOut() throws Exception {
		serverFile = File.createTempFile("h3test", "server");
		clientFile = File.createTempFile("h3test", "client");
		long start = System.currentTimeMillis();
		try {
			MappedChannel.openAsServer(serverFile, clientFile, 300);
			fail("opened without a client");
		} catch (IOException expected) {
		}
		long took = System.currentTimeMillis() - start;
		// The 3000 ms upper bound checks that the wait ends soon after its 300 ms timeout instead
		// of hanging.
		assertTrue("took " + took, took >= 300 && took < 3000);
	}

	@Test(timeout = 10000)
	public void blocksArriveWholeThenTheOtherSidesCloseEndsReads() throws Exception {
		serverFile = File.createTempFile("h3test", "server");
		clientFile = File.createTempFile("h3test", "client");
		// Three times MappedChannel.RING plus 5 bytes, filled with i % 251, so that a misplaced
		// byte shows up as a mismatch.
		final byte[] big = new byte[3 * MappedChannel.RING + 5];
		for (int i = 0; i < big.length; i++) big[i] = (byte) (i % 251);
		// Holds either the reply string or the client's IOException, so a failure inside the
		// thread shows up in the assertEquals after join.
		final Object[] result = new Object[1];
		Thread client = new Thread() {
			public void run() {
				try {
					MappedChannel c = MappedChannel.openAsClient(serverFile, clientFile, 5000);
					c.writeBlock(big);
					// An empty block is a valid block and must come through with length 0, not as
					// the end of the stream.
					c.writeBlock(new byte[0]);
					c.writeBlock("last".getBytes());
					result[0] = new String(c.readBlock());
					c.close();
				} catch (IOException e) {
					result[0] = e;
				}
			}
		};
		client.start();
		MappedChannel s = MappedChannel.openAsServer(serverFile, clientFile, 5000);
		assertTrue(Arrays.equals(big, s.readBlock()));
		s.writeBlock("reply".getBytes());
		client.join();
		assertEquals("reply", result[0]);
		// what was written before the close is still read
		assertEquals(0, s.readBlock().length);
		assertEquals("last", new String(s.readBlock()));
		// Once everything sent before the close has been read, reading throws rather than
		// returning.
		try {
			s.readBlock();
			fail("read past the other side's close");
		} catch (IOException expected) {
		}
		try {
			s.writeBlock(new byte[1]);
			fail("wrote to a closed other side");
		} catch (IOException expected) {
		}
	}
}
