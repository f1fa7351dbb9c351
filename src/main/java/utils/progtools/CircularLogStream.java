package utils.progtools;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.io.RandomAccessFile;

/**
 * OutputStream which circles once it gets to  log limit.  Note the log can only 
 * be read by viewing it as a binary file with some occasional control text about
 * circling since that will interrupt a line you're reading. 
 * <p>
 * Text spliced into file when circling:
 * <p>
 * ##SEQ## | text written before each write while circling, flipping between ## and -- 
 * on each circle, SEQ is a sequential counter
 */
public class CircularLogStream extends OutputStream{
	
	RandomAccessFile raf;
	long             initialB; // Bytes total to write leading up to circling.
	long             circleB;  // Circles with same length.
	long             chop = 0; // Once circling, this is the new starting point for reset.
	int              seq = 1;  // For marking circles with a label.
	byte[]           seqdat = makeSeqDat();  // Start first round here
	boolean          flip = true; // Flips when rotating.
	
	private byte[] makeSeqDat() {
		flip = !flip;
		if (flip){
			return ("##"+seq+"## | ").getBytes();	
		}else{
			return ("--"+seq+"-- | ").getBytes();	
		}	
	}
	
	public CircularLogStream(File file, long initialBytes, long circleBytes) throws IOException{
		this.raf = new RandomAccessFile(file, "rw");
		this.raf.setLength(0);
		this.initialB = initialBytes;
		this.circleB = circleBytes;		
	}
	
	/** Sets the length of the initial linear logging of the data stream.  PrintStream
	 * writes will use bytes and not text characters, so make this large enough to 
	 * fit the unicode encoded data that will eventually come in. */
	public void setInitialSize(long bytes){
		this.initialB = bytes;
	}
	
	/** Sets the length of the circle recurring part of the log stream. */
	public void setCircularSize(long bytes){
		this.circleB = bytes;
	}
	
	/** Closes the underlying file. */
	public void close() throws IOException{
		raf.close();
	}
	
	byte[] one = new byte[1];  // To convert one byte to byte[]
	public void write(byte b) throws IOException{
		one[0] = b;
		write(one);
	}
	public void write(int b) throws IOException{
		write((byte) b);
	}
		
	public void write(byte[] b) throws IOException{
		write(b,0,b.length);
	}
		
	public void write(byte[] b, int off, int len) throws IOException{
		if (chop==0){
			raf.write(b, off, len);
			long ptr = raf.getFilePointer();
			if (ptr > initialB){
				// Get ready to reset more often!
			    raf.write(("\n\n--- [CircularLogStream] End of log start, remaining log will be circular, "
			    		+ "sections denoted with '.##.' and '.--.'\n\n").getBytes());
				chop = raf.getFilePointer(); // Cancel at file pointer after chunk here...
			}	
		}else{
			if (len>1) raf.write(seqdat);
			raf.write(b, off, len);
			long ptr = raf.getFilePointer();
			if (ptr > initialB + circleB){
				// Start again!
				raf.seek(chop);
				seq++;
				seqdat = makeSeqDat(); // Make us a new dat next time.
			}	
		}	
	}
	
	public static void main(String[] args) throws Exception{
		CircularLogStream clog = new CircularLogStream(new File("clogExample.log"), 5000, 10000);
		
		// Write a lot just to show it as a user.
		
		PrintStream pout = new CheapTimingPrintStream(clog);
		
		for (int i=0;i<10000;i++){
			pout.println("This is a test "+System.currentTimeMillis());
		}
	}	
	
}
