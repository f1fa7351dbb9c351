/*
 * Starts a second JVM running Child, which opens a MappedChannel as client, sends a println, a
 * stack trace and a large message through MFMessageHandler, and then exits without closing. The
 * test opens the same pair of files as server and captures System.out and System.err while the
 * handler runs. It then checks that each text lands on the matching stream, that the message
 * reaches handleMessage, and that closed() fires after the child process ends. The child's own
 * output is discarded, so anything in the captured buffers came through the channel.
 */
package utils.message.mappedfile;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import utils.message.Message;
import utils.stream.MappedChannel;

public class MFMessageHandlerTest {

	/** The other process: opens as client, sends, and exits without closing (as ManageService does). */
	public static class Child {
		public static void main(String[] args) throws Exception {
			MappedChannel channel = MappedChannel.openAsClient(new File(args[0]), new File(args[1]), 10000);
			// A null handler is enough here because the child only sends.
			MFMessageHandler h = new MFMessageHandler(channel, null);
			h.println("hello from the child");
			h.printStackTrace(new Exception("child trace"));
			Message m = new Message(42);
			m.append("payload");
			m.append(new byte[200000]);
			h.sendMessage(m);
			// System.exit skips any close of the channel, so the server side has to notice the end
			// on its own.
			System.exit(0);
		}
	}

	@Test(timeout = 30000)
	public void messagesFromAnotherProcessThenClosedWhenItExits() throws Exception {
		File serverFile = File.createTempFile("h3test", "server");
		File clientFile = File.createTempFile("h3test", "client");
		PrintStream oldOut = System.out, oldErr = System.err;
		ByteArrayOutputStream out = new ByteArrayOutputStream(), err = new ByteArrayOutputStream();
		final ArrayList got = new ArrayList();
		final CountDownLatch closed = new CountDownLatch(1);
		try {
			// The child reuses this JVM's executable and class path so that it can load Child and
			// the channel classes.
			Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
					Child.class.getName(), serverFile.getPath(), clientFile.getPath())
					.redirectOutput(ProcessBuilder.Redirect.DISCARD).redirectError(ProcessBuilder.Redirect.DISCARD).start();
			// Both streams are replaced with autoflushing buffers so the handler's output can be
			// inspected; the finally block restores the originals even when an assertion fails.
			System.setOut(new PrintStream(out, true));
			System.setErr(new PrintStream(err, true));
			// Waits up to 10000 ms for the client to attach, the same timeout the child uses.
			MappedChannel channel = MappedChannel.openAsServer(serverFile, clientFile, 10000);
			new MFMessageHandler(channel, new MessageHandler() {
				public void handleMessage(Message m) {
					got.add(m);
				}
				public void closed() {
					closed.countDown();
				}
			});
			assertTrue("child exit", p.waitFor(20, TimeUnit.SECONDS));
			assertEquals(0, p.exitValue());
			// got and the captured text are only read after closed() has counted down the latch.
			assertTrue("closed() after the child exited", closed.await(10, TimeUnit.SECONDS));
		} finally {
			System.setOut(oldOut);
			System.setErr(oldErr);
			serverFile.delete();
			clientFile.delete();
		}
		assertTrue(out.toString().contains("hello from the child"));
		assertTrue(err.toString().contains("java.lang.Exception: child trace"));
		assertEquals(1, got.size());
		Message m = (Message) got.get(0);
		assertEquals(42, m.getType());
		assertEquals("payload", m.getAsString(0));
		assertEquals(200000, ((byte[]) m.get(1)).length);
	}
}
