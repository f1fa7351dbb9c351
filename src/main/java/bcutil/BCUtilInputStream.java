/*
 * Reads plain bytes from a stream of chunks, each got from BCUtil.unwrap on the wrapped input. One
 * chunk is held at a time, with cptr as the next index and clen as its length. Every read first
 * calls readNextChunk, which loads a new chunk only when the current one is used up and skips
 * empty chunks. A null chunk or an EOFException ends the stream.
 */
package bcutil;

import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

public class BCUtilInputStream extends InputStream {
    DataInputStream in;
    BCUtil bcu;
    int cptr = 0;
    int clen = 0;
    byte[] chunk = new byte[0];
    public BCUtilInputStream(InputStream in, BCUtil bcu) {
        this.in = new DataInputStream(in);
        this.bcu = bcu;
    }
    @Override
    public int read() throws IOException {
        if (readNextChunk() == -1) {
            return -1;            
        }
        // Masking maps the signed byte into 0..255, so a 0xFF byte returns 255 rather than -1,
        // which callers would read as end of stream.
        return 0xff & chunk[cptr++];
    }
    
    @Override
    public int read(byte[] b) throws IOException {
        return read(b, 0, b.length);
    }
    
    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        if (readNextChunk() == -1) {
            return  -1;
        }
        
        // Copies no more than what is left of the current chunk, so a call can return fewer than
        // len bytes before end of stream; e.g. with 10 bytes left and len 4096 it returns 10.
        int rem_clen = clen - cptr;
        int minlen = Math.min(len, rem_clen);
                
        System.arraycopy(chunk, cptr, b, off, minlen);
        cptr += minlen;
        return minlen;
    }
    
    /**
     * Returns 0 while unread bytes remain, -1 at end of stream, otherwise the length of the newly
     * loaded chunk, which is never 0.
     */
    public int readNextChunk() throws IOException     {
        if (cptr < clen) {
            return 0;
        }

        try {
            byte[] tmp;
            tmp = readChunk();
            if (tmp == null) {
                // End of stream
                return -1;
            }
            
            // Skip empty chunks
            do {                        
                if (tmp.length != 0) {
                    break;
                }
                tmp = readChunk();
                if (tmp == null) {
                    // End of stream
                    return -1;
                }
            } while (tmp != null);
            chunk = tmp;
            clen = tmp.length;
            cptr = 0;
            return chunk.length;
        } catch (EOFException ex) {
            return -1;
        }
    }
    
    
    public byte[] readChunk() throws IOException {
        return bcu.unwrap(in);
    }
}
