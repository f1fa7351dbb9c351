/*
 * Encrypts data through RijndaelEncryptionStream in 512-byte blocks and reads it back with
 * RijndaelDecryptionStream, both one byte at a time and in 100-byte reads. Other checks cover a
 * wrong key, equal blocks and repeated runs giving different ciphertext, and how skip counts
 * within and across blocks.
 */
package utils.encryption.aes;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class RijndaelStreamTest {

	private static byte[] encrypt(byte[] data, String key) throws Exception {
		ByteArrayOutputStream bout = new ByteArrayOutputStream();
		RijndaelEncryptionStream out = new RijndaelEncryptionStream(bout, key, 512);
		out.write(data);
		out.close();
		return bout.toByteArray();
	}

	private static byte[] decrypt(byte[] enc, String key, boolean oneByte) throws Exception {
		RijndaelDecryptionStream in = new RijndaelDecryptionStream(new ByteArrayInputStream(enc), key);
		ByteArrayOutputStream res = new ByteArrayOutputStream();
		byte[] buf = new byte[100];
		int n;
		// read() gives a byte value from 0 to 255, or -1 at the end; the buffered read gives a
		// count, or -1 at the end.
		while((n = oneByte ? in.read() : in.read(buf, 0, buf.length)) != -1){
			if(oneByte)
				res.write(n);
			else
				res.write(buf, 0, n);
		}
		return res.toByteArray();
	}

	@Test(timeout = 10000)
	public void roundTripOneByteAndBuffered() throws Exception {
		// 3000 bytes are five full blocks of 512 bytes and a last block of 440.
		byte[] data = new byte[3000]; // six blocks of at most 512 bytes
		new Random(1).nextBytes(data);
		byte[] enc = encrypt(data, "key");
		assertArrayEquals(data, decrypt(enc, "key", true));
		assertArrayEquals(data, decrypt(enc, "key", false));
	}

	@Test(timeout = 10000)
	public void wrongKeyAndFreshCounterPerBlock() throws Exception {
		byte[] data = new byte[1024]; // two equal blocks of zeros
		byte[] enc = encrypt(data, "key");
		// A wrong key raises no error here; it gives output of the same length with different
		// bytes.
		byte[] other = decrypt(enc, "kez", false);
		assertEquals(data.length, other.length);
		assertFalse(Arrays.equals(data, other));
		int blk = enc.length / 2; // 4-byte size + block
		// The two halves hold the same plaintext yet differ, so each block is encrypted
		// differently.
		assertFalse(Arrays.equals(Arrays.copyOfRange(enc, 0, blk), Arrays.copyOfRange(enc, blk, enc.length)));
		// Encrypting the same data with the same key twice gives different output, so the result
		// depends on more than key and data.
		assertFalse(Arrays.equals(enc, encrypt(data, "key")));
	}

	@Test(timeout = 10000)
	public void skipTakesTheCountAndGivesZeroAtEnd() throws Exception {
		byte[] data = new byte[600]; // blocks of 512 and 88 bytes
		new Random(3).nextBytes(data);
		RijndaelDecryptionStream in = new RijndaelDecryptionStream(new ByteArrayInputStream(encrypt(data, "key")), "key");
		assertEquals(data[0] & 0xff, in.read());
		assertEquals(10, in.skip(10));
		assertEquals(data[11] & 0xff, in.read());
		// Worked example: 12 bytes have been consumed (1 + 10 + 1), so 500 remain in the first
		// block, and skip stops at the block's end.
		assertEquals(500, in.skip(1000));
		assertEquals(88, in.skip(1000));
		assertEquals(-1, in.read());
		// At the end, skip returns 0, not -1.
		assertEquals(0, in.skip(1));
	}
}
