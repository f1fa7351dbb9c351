package bcutil;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.AEADBadTagException;
import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Secret-based authenticated encryption on the JDK's javax.crypto.
 * The 256-bit AES key comes from PBKDF2 (HmacSHA256) over the secret and salt,
 * with work as the iteration count. Each chunk is:
 * int length (of what follows) + 12-byte IV + AES-GCM ciphertext with its 16-byte tag.
 */
public class BCUtil {
    private static final int IV_SIZE = 12;
    private static final int TAG_BITS = 128;
    private static final int KEY_BITS = 256;

    SecretKeySpec key;
    Cipher cipher;
    SecureRandom random = new SecureRandom();

    /** Derives the key from the secret and salt; work is the PBKDF2 iteration count. */
    public synchronized void initFromSecret(String salt, String secret, int work) {
        try {
            PBEKeySpec spec = new PBEKeySpec(secret.toCharArray(), salt.getBytes(StandardCharsets.UTF_8), work, KEY_BITS);
            byte[] raw = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256").generateSecret(spec).getEncoded();
            spec.clearPassword();
            key = new SecretKeySpec(raw, "AES");
            cipher = Cipher.getInstance("AES/GCM/NoPadding");
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("[BCUtil] key derivation failed: " + e, e);
        }
    }

    /** Returns dat encrypted and authenticated as one self-delimiting chunk (fresh IV each call). */
    public synchronized byte[] wrap(byte[] dat) {
        if (key == null) {
            throw new IllegalStateException("[BCUtil] not initialised, call initFromSecret first");
        }
        byte[] iv = new byte[IV_SIZE];
        random.nextBytes(iv);
        try {
            cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, iv));
            int clen = cipher.getOutputSize(dat.length);
            int len = IV_SIZE + clen;
            byte[] out = new byte[4 + len];
            out[0] = (byte) (len >>> 24);
            out[1] = (byte) (len >>> 16);
            out[2] = (byte) (len >>> 8);
            out[3] = (byte) len;
            System.arraycopy(iv, 0, out, 4, IV_SIZE);
            cipher.doFinal(dat, 0, dat.length, out, 4 + IV_SIZE);
            return out;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("[BCUtil] encryption failed: " + e, e);
        }
    }

    /** Writes dat as one chunk to out. */
    public void wrap(byte[] dat, DataOutputStream out) throws IOException {
        out.write(wrap(dat));
    }

    /**
     * Reads one chunk and returns its bytes; null at the end of the stream.
     * A chunk that is cut off or fails authentication (wrong secret, altered data) gives an IOException.
     */
    public byte[] unwrap(DataInputStream in) throws IOException {
        int first = in.read();
        if (first == -1) {
            return null;
        }
        byte[] body;
        try {
            int len = (first << 24) | (in.readUnsignedByte() << 16) | (in.readUnsignedShort());
            if (len < IV_SIZE + TAG_BITS / 8) {
                throw new IOException("[BCUtil] bad chunk length: " + len);
            }
            body = new byte[len];
            in.readFully(body);
        } catch (EOFException e) {
            throw new IOException("[BCUtil] chunk cut off");
        }
        synchronized (this) {
            if (key == null) {
                throw new IllegalStateException("[BCUtil] not initialised, call initFromSecret first");
            }
            try {
                cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, body, 0, IV_SIZE));
                return cipher.doFinal(body, IV_SIZE, body.length - IV_SIZE);
            } catch (AEADBadTagException e) {
                throw new IOException("[BCUtil] chunk failed authentication (wrong secret or altered data)");
            } catch (GeneralSecurityException e) {
                throw new IOException("[BCUtil] decryption failed: " + e, e);
            }
        }
    }

    public static byte[] encryptWithSecret(byte[] dat, String salt, String secret, int work) {
        BCUtil bcu = new BCUtil();
        bcu.initFromSecret(salt, secret, work);
        return bcu.wrap(dat);
    }

    public static byte[] decryptWithSecret(byte[] dat, String salt, String secret, int work) throws IOException {
        BCUtil bcu = new BCUtil();
        bcu.initFromSecret(salt, secret, work);
        byte[] res = bcu.unwrap(new DataInputStream(new ByteArrayInputStream(dat)));
        if (res == null) {
            throw new EOFException("[BCUtil] no chunk in data");
        }
        return res;
    }
}
