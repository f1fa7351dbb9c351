package utils.message;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import utils.stream.OpenByteArrayOutputStream;

/**
 * A class that deals with writing messages. Creates a buffer to write to. The buffered stream defers the actual
 * write to the actual stream. Use flush to force the write.
 */
public class MessageWriter implements MessageConstants {
	static boolean BUFFER_FIRST = false;

	OpenByteArrayOutputStream bout = new OpenByteArrayOutputStream();
	OutputStream out;
	Object LOCK = new Object();

	public MessageWriter(OutputStream out) {
		if (BUFFER_FIRST) {
			this.out = out;
		} else {
			this.out = new BufferedOutputStream(out);
		}
	}

	public void write(Message message) throws IOException {
		synchronized (LOCK) {
			if (BUFFER_FIRST) {
				bout.reset();
				MessageUtils.writeMessage(bout, message);
				out.write(bout.getByteArray(), 0, bout.size());
				out.flush();
			} else {
				MessageUtils.writeMessage(out, message);
			}
		}
	}

	public void write(byte[] messageBytes) throws IOException { // writes an already encoded message
		synchronized (LOCK) {
			out.write(messageBytes, 0, messageBytes.length);
			out.flush();
		}
	}

	/** flush the output stream */
	public void flush() throws IOException {
		out.flush();
	}

}
