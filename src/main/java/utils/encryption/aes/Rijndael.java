package utils.encryption.aes;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * AES (Rijndael) in counter mode on the JDK's javax.crypto.
 * A key of any length is turned into a 256-bit AES key by SHA-256.
 * Each block made by encryptCTR starts with its own random 16-byte
 * counter start, so no key stream is used twice and every block
 * can be decrypted on its own.
 */
public class Rijndael {

	/** Size of the counter start carried at the front of each encrypted block. */
	private static final int IV_SIZE = 16;

	private SecretKeySpec key;

	private Cipher cipher;

	private SecureRandom random = new SecureRandom();

	/** Makes the AES key from a key of any length. */
	public synchronized void init(byte[] keybytes){
		try{
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			key = new SecretKeySpec(md.digest(keybytes), "AES");
			cipher = Cipher.getInstance("AES/CTR/NoPadding");
		}catch(GeneralSecurityException e){
			throw new IllegalStateException("[Rijndael] AES/CTR not available: " + e, e);
		}
	}

	/** Makes the AES key from the UTF-8 bytes of the given key. */
	public void init(String keystr){
		init(keystr.getBytes(StandardCharsets.UTF_8));
	}

	/**
	 * Encrypts buf[off..off+len) in counter mode.
	 * @return the random counter start (16 bytes) followed by the len encrypted bytes
	 */
	public synchronized byte[] encryptCTR(byte[] buf, int off, int len){
		checkInit();
		byte[] iv = new byte[IV_SIZE];
		random.nextBytes(iv);
		byte[] out = new byte[IV_SIZE + len];
		System.arraycopy(iv, 0, out, 0, IV_SIZE);
		try{
			cipher.init(Cipher.ENCRYPT_MODE, key, new IvParameterSpec(iv));
			cipher.doFinal(buf, off, len, out, IV_SIZE);
		}catch(GeneralSecurityException e){
			throw new IllegalStateException("[Rijndael] encryption failed: " + e, e);
		}
		return out;
	}

	/**
	 * Decrypts a block made by encryptCTR that lies from off to the end of data.
	 * @return the decrypted bytes
	 */
	public synchronized byte[] decryptCTR(byte[] data, int off){
		checkInit();
		int len = data.length - off - IV_SIZE;
		if(len < 0){
			throw new IllegalArgumentException("[Rijndael] block too short: " + (data.length - off) + " bytes");
		}
		try{
			cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(data, off, IV_SIZE));
			return cipher.doFinal(data, off + IV_SIZE, len);
		}catch(GeneralSecurityException e){
			throw new IllegalStateException("[Rijndael] decryption failed: " + e, e);
		}
	}

	private void checkInit(){
		if(key == null){
			throw new IllegalStateException("[Rijndael] not initialised, call init first");
		}
	}
}
