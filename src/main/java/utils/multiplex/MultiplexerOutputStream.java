/*
 * Merges many numbered output streams onto one shared byte stream. getOutputStream hands out one
 * MultiplexingOutput per stream number, and each collects writes in its own buffer. Once that
 * buffer passes MINCHUNK bytes, or on flush, it writes a frame to the shared BufferedOutputStream
 * and flushes it; the frame is the stream number as a short followed by the buffered bytes. After
 * closeAll(err), every write or flush on any of the streams throws an IOException whose cause is
 * err.
 */
package utils.multiplex;

import java.io.BufferedOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import utils.stream.OpenByteArrayOutputStream;
import utils.stream.StreamUtils;
import utils.sync.UnqueuedMutex;

/**
* <p>This class can be attached to a socket output stream to provide
* multiplexed streams to the other side.</p>
*/
public class MultiplexerOutputStream implements utils.multiplex.MultiplexingOutput {
    
    OutputStream outstream;
    
    /**
     * One monitor serves all substreams, so the number and bytes of one frame are never
     * interleaved with another stream's frame.
     */
    private Object lock = new Object();
    HashMap streams     = new HashMap();
    HashMap locks       = new HashMap();
    
    IOException ioexception;
    
    private void checkIoException(String err) throws IOException { 
    	if(ioexception!=null) { 
    		IOException tmp=new IOException(err);
    		tmp.initCause(ioexception);
    		throw tmp;
    	}
    }
    
    public MultiplexerOutputStream(OutputStream out) {
        this.outstream = new BufferedOutputStream(out);
    }

    public MultiplexerOutputStream(OutputStream out,String name) {
        this.outstream = new BufferedOutputStream(out);
    }    

    public MultiplexerOutputStream(OutputStream out,String name,ThreadGroup tg) {
        this.outstream = new BufferedOutputStream(out);
    }     

    
    /**
     * Only records err. Later writes and flushes fail through checkIoException, and data already
     * buffered is not sent.
     */
    public void closeAll(IOException err) { 
    	ioexception=err;
    }
    
    public UnqueuedMutex getLock(short n) { 
        Integer N=new Integer(n);
        synchronized(lock) {
            UnqueuedMutex nlock=(UnqueuedMutex)locks.get(N);
            if(nlock==null) {
                nlock=new UnqueuedMutex();
                locks.put(N,nlock);
            }
            return nlock;
        }        
    }
    
    public OutputStream getBufOutputStream(short n) {
        return new BufferedOutputStream(getOutputStream(n));
    }
    
    /**
     * Repeated calls with the same number return the same stream, so its buffered bytes are shared
     * by all holders.
     */
    public OutputStream getOutputStream(short n) {
        synchronized(this.streams) {
	        Integer N=new Integer(n);
	        OutputStream out;
	        out=(OutputStream)(this.streams.get(N));
	        if(out==null) {
	            out=new MultiplexingOutput(n);
	            this.streams.put(N,out);
	        }
	        return out;
        }
    }
    
    
    /**
     * Stops at the first stream whose flush throws, leaving the later streams unflushed.
     */
    public void flushAll() throws IOException {
        
		synchronized(this.streams) {
			Collection tmp = streams.values();
			Iterator it = tmp.iterator();
			while(it.hasNext()) {
				((MultiplexingOutput) it.next()).flush();
			}
		}
        
    }
    
    /**
    * Buffers small writes in a chunk and sends it, tagged with the
    * stream number, once it grows beyond MINCHUNK bytes or on flush.
    **/
    class MultiplexingOutput extends FilterOutputStream {
        
        short n;
        Object boutlock=new Object(); 
        
        public MultiplexingOutput(short n) {    
            super(MultiplexerOutputStream.this.outstream);
            this.n=n;
        }
        
        final static int MINCHUNK = 1024;
        final static int MAXCHUNK = 4096;
        
        OpenByteArrayOutputStream bout=new OpenByteArrayOutputStream();        
        
        /**
         * Does nothing when the buffer is empty, so repeated flushes send no empty frames.
         */
        private void writeChunk() throws IOException { 
            synchronized(lock) {
                if(bout.size()>0) {
                    StreamUtils.writeShort(outstream,n);
                    StreamUtils.writeBytes(outstream,bout.getByteArray(),0,bout.size());
                    bout.reset();
                }
            }
        }
        
        /**
         * The error check comes first, so after closeAll even a flush with data buffered throws
         * and the data stays unsent.
         */
        public void flush() throws IOException {
        	checkIoException("Error flushing output stream"); 
            writeChunk();
            outstream.flush();
        }
        
        /** Sends what is buffered; the shared stream stays open for the other streams. */
        public void close() throws IOException {
            flush();
        }
        
        public void write(byte[] b) throws IOException {
        	checkIoException("Error writing to output stream");
            synchronized(lock) { bout.write(b); }
            // Example: two writes of 600 bytes buffer 1200 bytes, which exceeds 1024 and sends one
            // 1200-byte frame. Writes totalling 1024 bytes or fewer wait for a flush.
            if(bout.size()>MINCHUNK) flush();
        }
        
        public void write(byte[] b, int off, int len) throws IOException {
        	checkIoException("Error writing to output stream");
            synchronized(lock) { bout.write(b,off,len); }
            if(bout.size()>MINCHUNK) flush();
        }          
        
        public void write(int b) throws IOException {
        	checkIoException("Error writing to output stream");
            synchronized(lock) { bout.write(b); }
            if(bout.size()>MINCHUNK) flush();
        }            
        
    }    
}
