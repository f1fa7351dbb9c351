/*
 * Reverses the framing written by RijndaelEncryptionStream, where each frame is a 4-byte
 * big-endian length followed by that many ciphertext bytes, decrypted in CTR mode as one unit.
 * readBuffer fills the shared buffer with one decoded frame, placed at its end, so buffer.length -
 * pointer is the count still unread. The read methods and available draw from that window and call
 * readBuffer only once it is empty.
 */
package utils.encryption.aes;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public class RijndaelDecryptionStream extends FilterInputStream {

	private int END_OF_STREAM=-1;
	
	private int MAX_BLOCK_SIZE = 4096;
	
	private byte[] buffer = new byte[MAX_BLOCK_SIZE];
	
	/**
	 * Starting at buffer.length makes available() report 0, so the first read triggers readBuffer.
	 */
	private int pointer = buffer.length;
	
	private Rijndael rijndael;
	
	private InputStream in;
	
	/**
	 * Set at the first -1 from the wrapped stream; a second -1 then decides between a clean end
	 * and a truncated frame.
	 */
	private boolean stream_closed = false;
	
	public RijndaelDecryptionStream(InputStream in, byte[] key){
		super(in);
		this.in=in;
		rijndael = new Rijndael();
		rijndael.init(key);
	}
	
	public RijndaelDecryptionStream(InputStream in, String key){
		super(in);
		this.in=in;
		rijndael = new Rijndael();
		rijndael.init(key);
	}
	
	public void reset(){
		// do nothing
	}
	
	public void mark(int readlimit){
		// do nothing
	}
	
	public boolean markSupported(){
		return false;
	}
	
	
	public long skip(long n) throws IOException{
		// Skips at most 4096 bytes per call, and never past the current decoded frame, because
		// read(byte[]) does not cross frames.
		byte[] b = new byte[(int)Math.max(0, Math.min(n, 4096))];
		int r = read(b);
		return r < 0 ? 0 : r;
	}
	
	public int available() throws IOException{
		return buffer.length - pointer;
	}
	
	
	public int read() throws IOException{
		do{
			if(available() != 0)
				return (int)buffer[pointer++]&0xff;
			readBuffer();
			
		}while(!stream_closed);
		return END_OF_STREAM;
	}
	
	public int read(byte[] b) throws IOException{
		return read(b, 0, b.length);
	}
	
	public int read(byte[] b, int off, int len) throws IOException {
		if(available()==0)
			readBuffer();
		
		// Zero rather than end of stream means the wrapped stream gave no bytes yet; the partial
		// frame stays recorded in sizpos/datapos for the next call.
		if(available()==0){
			if(stream_closed)
				return END_OF_STREAM;
			else
				return 0;
		}
		
		int max = Math.min(len, available());
		
		System.arraycopy(buffer, pointer, b, off, max);
		
		pointer += max;
		return max;
	}

	
	/**
	 * Progress through the current frame is kept in fields so that a frame interrupted by a
	 * zero-byte read resumes where it stopped.
	 */
	int sizpos = 0;
	byte[] sizb = new byte[4];
	int size = 0;
	int datapos = 0;
	byte[] datab = null;
	private void readBuffer() throws IOException{
		if(stream_closed)
			return;
		if(available()!=0)
			return;
		
		int n = 0;
		
		while(sizpos<sizb.length){
			n = in.read(sizb, sizpos, sizb.length - sizpos);
			if(n == -1){
				if(stream_closed){
					if(sizpos > 0)
						throw new IOException("Stream ended inside a block size");
					return;
				}
				stream_closed = true;
				continue;
			}
			if(n == 0){
				// no more bytes now
				return;
			}
			sizpos += n;
		}
		
		size = 0;
		for(int i=0; i<4; i++){
			// Big-endian, so bytes 00 00 01 00 give 256; a set top bit gives a negative size,
			// which is rejected below.
			size = (size<<8) + (sizb[i]&0xff);
		}
		if(size < 0){
			throw new IOException("Invalid block size: " + size);
		}
		// grow the data buffer as bytes actually arrive instead of trusting the prefix up front
		if(datapos == 0 || datab == null){
			datab = new byte[Math.min(size, MAX_BLOCK_SIZE)];
		}

		n = 0;
		while(datapos<size){
			if(datapos == datab.length){
				// Capacity doubles but is capped at the frame size, e.g. size 10000 grows 4096,
				// 8192, 10000.
				datab = Arrays.copyOf(datab, (int)Math.min((long)size, Math.max((long)datab.length*2, 1L)));
			}
			n = in.read(datab, datapos, datab.length - datapos);
			if(n == -1){
				if(stream_closed){
					throw new IOException("Stream ended inside a block");
				}
				stream_closed = true;
				continue;
			}
			if(n == 0){
				// no more bytes now
				return;
			}
			datapos += n;
		}
		
		byte[] decoded = rijndael.decryptCTR(datab, 0);
		int dsiz = decoded.length;
		// realocate buffer if size of encoded data is greater than buffer
		if(dsiz > buffer.length){
			buffer = new byte[dsiz];
		}
		
		// refresh buffer (we put data smaller than buffer)
		System.arraycopy(decoded, 0, buffer, buffer.length-dsiz, dsiz);
		// Decoded data sits at the buffer's tail, so available() now equals dsiz.
		pointer = buffer.length-dsiz;
		
		sizpos = 0;
		datapos = 0;
	}
	
}
