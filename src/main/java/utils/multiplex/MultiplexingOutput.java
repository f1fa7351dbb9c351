package utils.multiplex;

import java.io.IOException;
import java.io.OutputStream;

import utils.sync.UnqueuedMutex;

/**
 * The writing end of a multiplexed stream: numbered substreams written to one underlying stream.
 */
public interface MultiplexingOutput {

    public void closeAll(IOException err);

    public UnqueuedMutex getLock(short n);

    public OutputStream getBufOutputStream(short n);

    public OutputStream getOutputStream(short n);

    public void flushAll() throws IOException;
}
