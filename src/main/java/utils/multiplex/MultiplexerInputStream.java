/*
 * Splits one byte stream into numbered substreams. A daemon ReaderThread, started by every
 * constructor, repeatedly reads a short stream number followed by a byte block and appends the
 * block to that number's ByteArrayInBuffer, which callers read through getInputStream. Buffers
 * live in a map guarded by lock and are created by whichever side asks first, so data arriving
 * before a consumer exists is kept rather than dropped. When the source ends or fails, closeAll
 * marks every buffer closed and passes on the IOException if there was one.
 */
package utils.multiplex;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;

import utils.progtools.IdentiThread;
import utils.progtools.InstanceCounter;
import utils.stream.StreamUtils;
import utils.sync.ByteArrayInBuffer;
import utils.sync.UnqueuedMutex;

public class MultiplexerInputStream implements MultiplexingInput {

    InputStream instream;
    Object lock = new Object();
    Object notifier = new Object();

    HashMap instreams = new HashMap();
    HashMap locks     = new HashMap();
    
    /**
     * Set by closeAll. The reader checks it between frames, and getInputStream uses it to hand out
     * buffers that are already closed.
     */
    boolean closed = false;
    
    /**
     * Stored failure of the source, which stays null after a plain end of stream.
     */
    IOException ioexception; 

    private void checkIoException(String err) throws IOException { 
    	if(ioexception!=null) { 
    		IOException tmp=new IOException(err);
    		tmp.initCause(ioexception);
    		throw tmp;
    	}
    }
    
    public MultiplexerInputStream(InputStream in) {
        this.instream = new BufferedInputStream(in);
        ReaderThread rthread=new ReaderThread();             
        rthread.setDaemon(true); 
        rthread.start();
    }

    public MultiplexerInputStream(InputStream in,String readername) {
        this.instream = new BufferedInputStream(in);
        ReaderThread rthread=new ReaderThread(readername);             
        rthread.setDaemon(true); 
        rthread.start();
    }
    
    public MultiplexerInputStream(InputStream in,String readername,ThreadGroup tg) {
        this.instream = new BufferedInputStream(in);
        ReaderThread rthread=new ReaderThread(tg,readername);             
        rthread.setDaemon(true); 
        rthread.start();
    }
    
    /**
     * Returns one UnqueuedMutex per stream number, created on first request; later calls with the
     * same number get the same object.
     */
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

    public void closeAll() {
        closed = true;
        synchronized(lock) {
			Collection tmp = instreams.values();
			Iterator it = tmp.iterator();
			while(it.hasNext()) {
				((ByteArrayInBuffer) it.next()).setClosed();
			}
        }
    	
    }
    
    public void closeAll(IOException e) {
        closed = true;
        ioexception=e;

        synchronized(lock) {
			Collection tmp = instreams.values();
			Iterator it = tmp.iterator();
			while(it.hasNext()) {
				((ByteArrayInBuffer) it.next()).setClosed(e);
			}
        }
    	
    }
    
    public InputStream getBufInputStream(short n,String name) {
        return new BufferedInputStream(this.getInputStream(n,name));
    }

    /**
     * Calling this twice with the same number returns the same buffer and only replaces its name.
     * If the source has already ended, the buffer comes back closed, carrying the stored exception
     * when the end was an error.
     */
    public InputStream getInputStream(short n,String name) {
        Integer N=new Integer(n);
        synchronized(lock) {
            ByteArrayInBuffer in=(ByteArrayInBuffer)this.instreams.get(N);
            if(in==null) {
                in=new ByteArrayInBuffer();
                instreams.put(N,in);
            }
            in.setName(name);
            if(closed) {
				if (ioexception != null) {
					in.setClosed(ioexception);
				} else {
					in.setClosed();
				}
            }
            return in;
        }

    }
    
    class ReaderThread extends IdentiThread {
    	
    	ThreadGroup tg=null;
    	
    	public ReaderThread() { 
    	}

		public ReaderThread(String name) {
			super(name);			
		}
		
		public ReaderThread(ThreadGroup tg,String name) {
			super(tg,name);
			this.tg=tg;
		}
		
	
	    public void run() {
	        try {
	        	InstanceCounter.registerInstance(this);
	            int n;
	            byte[] dat;
	            
	            n   = 0;
	            dat = null;
	            
	            // Each pass reads exactly one frame. The loop also stops when InstanceCounter no
	            // longer reports this thread alive.
	            while((!closed)&&(InstanceCounter.isInstanceAlive(this))) {
	            	n   = StreamUtils.readShort(instream);
		            dat = StreamUtils.readNBytes(instream,10000000);
		            
		            // Empty blocks carry no data and create no buffer.
		            if(dat.length > 0) {
		                Integer N=new Integer(n);
		                synchronized(lock) {
		                    ByteArrayInBuffer in=(ByteArrayInBuffer)instreams.get(N);
		                    if(in==null) { 
		                        in=new ByteArrayInBuffer();
		                        instreams.put(N,in);
		                    }
		                    in.add(dat);
		                }
		            }
	            }
	                  	            
	        } catch(EOFException e) {
	        	// Only a thread built with a ThreadGroup reports the ending to it. An end of file
	        	// closes the buffers without an exception, while any other Throwable is wrapped so
	        	// that readers see an IOException.
	        	MultiplexerInputStream.this.closeAll();
	        	if(tg!=null) tg.uncaughtException(this,e);
	        } catch(IOException e) {
	        	MultiplexerInputStream.this.closeAll(e);
	        	if(tg!=null) tg.uncaughtException(this,e);
	        } catch(Throwable t) { 
	        	MultiplexerInputStream.this.closeAll(new IOException("unknown error ", t)); 
	        	if(tg!=null) tg.uncaughtException(this,t);
	        }	    
	    }
    }
    

    
    
}
