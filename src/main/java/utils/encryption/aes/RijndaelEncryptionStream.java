/*
 * Encrypts written bytes in frames, collecting them in a fixed buffer of MAX_BLOCK_SIZE bytes.
 * When the buffer is full and another byte arrives, or on flush or close, writeBuffer encrypts the
 * collected bytes with Rijndael in CTR mode. It then emits a 4-byte big-endian ciphertext length
 * followed by the ciphertext, the framing RijndaelDecryptionStream reads back. Each flush ends the
 * current frame, so frequent flushes produce many small frames. main runs round-trip tests against
 * the decryption stream with several block sizes.
 */
package utils.encryption.aes;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Random;

public class RijndaelEncryptionStream extends FilterOutputStream{
	
	/**
	 * Block sizes below this are raised to it, so a block argument of -1 becomes 512.
	 */
	public static final int MIN_BLOCK_SIZE = 512;
	public static final int DEFAULT_BLOCK_SIZE = 16*1024; // == 16KB
	
	private int MAX_BLOCK_SIZE = DEFAULT_BLOCK_SIZE;
	
	private byte[] buffer = null;
	
	private int buffered = 0; // number of bytes in buffer
	
	private Rijndael rijndael;
	
	private OutputStream out;

	public RijndaelEncryptionStream(OutputStream out, byte[] key) {
		this(out,key,DEFAULT_BLOCK_SIZE);
	}

	public RijndaelEncryptionStream(OutputStream out, byte[] key, int blocksiz) {
		super(out);
		this.out = out;
		if(blocksiz<MIN_BLOCK_SIZE)
			blocksiz = MIN_BLOCK_SIZE;
		MAX_BLOCK_SIZE = blocksiz;
		buffer = new byte[MAX_BLOCK_SIZE];
		rijndael = new Rijndael();
		rijndael.init(key);
	}

	public RijndaelEncryptionStream(OutputStream out, String key) {
		this(out,key,DEFAULT_BLOCK_SIZE);
	}
	public RijndaelEncryptionStream(OutputStream out, String key, int blocksiz) {
		super(out);
		this.out = out;
		if(blocksiz<MIN_BLOCK_SIZE)
			blocksiz = MIN_BLOCK_SIZE;
		MAX_BLOCK_SIZE = blocksiz;
		buffer = new byte[MAX_BLOCK_SIZE];
		rijndael = new Rijndael();
		rijndael.init(key);
	}
	
	/**
	 * Uses the given Rijndael as is, without calling init, and always with DEFAULT_BLOCK_SIZE.
	 */
	public RijndaelEncryptionStream(OutputStream out, Rijndael rijndael) {
		super(out);
		this.out = out;
		int blocksiz = DEFAULT_BLOCK_SIZE;
		if(blocksiz<MIN_BLOCK_SIZE)
			blocksiz = MIN_BLOCK_SIZE;
		MAX_BLOCK_SIZE = blocksiz;
		buffer = new byte[MAX_BLOCK_SIZE];
		this.rijndael = rijndael;
	}
	
	public Rijndael getRijndael(){
		return rijndael;
	}
	
	public void close() throws IOException{
		flush();
		// FilterOutputStream.close calls flush again; with the buffer now empty, that second
		// writeBuffer writes nothing.
		super.close();
	}
	
	public void flush() throws IOException{
		writeBuffer();
		out.flush();
		super.flush();
	}
	
	public void write(byte[] b) throws IOException{
		write(b, 0, b.length);
	}
	
	public void write(byte[] b, int off, int len) throws IOException{
		int max = off+len;
		for(int i=off; i<max; i++){
			// A full buffer is sent only when another byte arrives, so exactly MAX_BLOCK_SIZE
			// bytes stay held until the next write or flush.
			if(buffered==MAX_BLOCK_SIZE){
				writeBuffer();
			}
			buffer[buffered++]=b[i];
		}
		
	}
	
	public void write(int b) throws IOException{
		if(buffered==MAX_BLOCK_SIZE){
			writeBuffer();
		}
		buffer[buffered++]=(byte)b;
	}
	
	
	private void writeBuffer() throws IOException{
		// An empty buffer writes no frame, so repeated flushes add nothing to the output.
		if(buffered==0)
			return;
		
		byte[] encrypted = rijndael.encryptCTR(buffer, 0, buffered);
		
		byte[] bytes = new byte[4];
		// Shifts of 24, 16, 8 and 0 write the length big-endian, e.g. 16400 becomes 00 00 40 10.
		int shift = bytes.length*8;
		for(int i=0; i<bytes.length; i++){
			shift -= 8;
			bytes[i] = (byte)(encrypted.length>>shift);
		}
		out.write(bytes);
		out.write(encrypted);
		// Reset only after both writes; if out.write throws, the plain bytes stay buffered.
		buffered = 0;
	}
	
	public static void main(String[] args){
		if(args.length==0){
			System.out.println("usage TwofishEncryptionStream <test string size>");
			return;
		}
		// Each size is tested with block sizes -1 (raised to 512), 1024 and twice the data size,
		// each reading one byte at a time and by buffer.
		int size = Integer.parseInt(args[0]);
		try{
			testOneByteRead(size, -1);
			testBufferRead(size, -1);
			testOneByteRead(size, 1024);
			testBufferRead(size, 1024);
			testOneByteRead(size, size*2);
			testBufferRead(size, size*2);
			
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void testOneByteRead(int size, int block){
		System.out.println("Testing one byte reading with data size "+size+", block size "+block);
		try{
			byte[] data = new byte[size];
			byte[] key = new byte[72];
			
			// Fixed seeds give the same data and key on every run, so a mismatch can be
			// reproduced.
			Random r = new Random(5555);
			Random rr = new Random(6666);
			r.nextBytes(data);
			rr.nextBytes(key);
			
			byte[] orig = new byte[size];
			System.arraycopy(data, 0, orig, 0, size);
	
			ByteArrayOutputStream e_out = new ByteArrayOutputStream();
			RijndaelEncryptionStream f_out = new RijndaelEncryptionStream(e_out, key, block);
			f_out.write(data);
			f_out.flush();
			
			ByteArrayInputStream e_in = new ByteArrayInputStream(e_out.toByteArray());
			// The decryption stream uses the same key; the first byte that differs from orig ends
			// the program.
			RijndaelDecryptionStream f_in = new RijndaelDecryptionStream(e_in, key);
			
			int n = 0;
			int i=0;
			while((n=f_in.read())!=-1){
				if( (byte)n != orig[i]){
					System.out.println("Error - data changed ("+i+", "+(byte)n+", "+orig[i]+")");
					System.exit(0);
				}
				i++;
			}
			
			System.out.println("EOF");
			// Reaching the end before orig.length bytes means frames or bytes were lost.
			if(i<orig.length){
				System.out.println("EOF premature ("+i+" < "+orig.length+")");
				return;
			}
			System.out.println("data ok");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	
	private static void testBufferRead(int size, int block){
		System.out.println("Testing buffer reading with data size "+size+", block size "+block);
		try{
			byte[] data = new byte[size];
			byte[] key = new byte[72];
			
			Random r = new Random(5555);
			Random rr = new Random(6666);
			r.nextBytes(data);
			rr.nextBytes(key);
			
			byte[] orig = new byte[size];
			System.arraycopy(data, 0, orig, 0, size);
	
			ByteArrayOutputStream e_out = new ByteArrayOutputStream();
			RijndaelEncryptionStream f_out = new RijndaelEncryptionStream(e_out, key, block);
			f_out.write(data);
			f_out.flush();
			
			ByteArrayInputStream e_in = new ByteArrayInputStream(e_out.toByteArray());
			RijndaelDecryptionStream f_in = new RijndaelDecryptionStream(e_in, key);
			
			int n = 0;
			int i=0;
			byte[] buff = new byte[1024];
			while(n!=-1){
				// Each call returns at most the rest of one decoded frame, so this loop also
				// exercises frame boundaries.
				n = f_in.read(buff, 0, buff.length);
				if(n>0){
					for(int x=0; x<n; x++){
						if( buff[x] != orig[i]){
							System.out.println("Error - data changed ("+i+", "+buff[x]+", "+orig[i]+")");
							System.exit(0);
						}
						i++;
					}
				}else{
					System.out.println("n = 0");
				}
			}
			
			System.out.println("EOF");
			if(i<orig.length){
				System.out.println("EOF premature ("+i+" < "+orig.length+")");
				return;
			}
			System.out.println("data ok");
		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
