/*
 * Buffers written bytes and hands them to BCUtil.wrap as chunks on the underlying stream. A chunk
 * is sent once the buffer holds more than MAX bytes. Because the check runs only after a write, a
 * single large write can make a chunk larger than MAX. Flush or close sends any partial chunk
 * first.
 */
package bcutil;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class BCUtilOutputStream extends OutputStream {
    int MAX = 40960;
    BCUtil bcu;
    DataOutputStream out;
    public BCUtilOutputStream(OutputStream out, BCUtil bcu) {
        this.out = new DataOutputStream(out);
        this.bcu = bcu;
    }
    ByteArrayOutputStream bout = new ByteArrayOutputStream();
 
    @Override
    public final void flush()  throws  IOException {
        // An empty buffer is never wrapped, so flushing twice in a row writes no empty chunk.
        if (bout.size() > 0) {
            writeChunk();
        }
        out.flush();           
    }

    @Override
    public final void close() throws IOException {
        flush();
        out.close();
    }

    @Override
    public final void write(byte[] b) throws IOException {
        bout.write(b);
        if (bout.size() > MAX) {            
            writeChunk();
        }
    }

    @Override
    public final void write(byte[] b, int off, int len)  throws IOException {      
        bout.write(b, off, len);
        if (bout.size() > MAX) {
            writeChunk();
        }
    }

    @Override
    public final void write(int b)  throws IOException {
        bout.write(b);
        if (bout.size() > MAX) {
            writeChunk();
        }
    }
    
    private void writeChunk() throws IOException {        
        byte[] dat = bout.toByteArray();
        bout.reset();
        bcu.wrap(dat, out);
    }
}
