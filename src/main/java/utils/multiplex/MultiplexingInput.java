package utils.multiplex;

import java.io.IOException;
import java.io.InputStream;

import utils.sync.UnqueuedMutex;

/**
 * The reading end of a multiplexed stream: numbered substreams read from one underlying stream.
 */
public interface MultiplexingInput {

    public UnqueuedMutex getLock(short n);

    public void closeAll();

    public void closeAll(IOException e);

    public InputStream getBufInputStream(short n,String name);

    public InputStream getInputStream(short n,String name);
}
