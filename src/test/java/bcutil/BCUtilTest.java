/*
 * JUnit tests that data encrypted by BCUtil reads back unchanged through BCUtilInputStream,
 * whether written as one array, through BCUtilOutputStream, or through wrap. They also check that
 * a wrong secret or salt, or a stream cut short, ends in an IOException. The stream tests build
 * their BCUtil with bcu and read the result back with readAll.
 */
package bcutil;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import org.junit.Test;

public class BCUtilTest {

    private static BCUtil bcu(String secret) {
        BCUtil b = new BCUtil();
        // The writer and the reader of a test share this one instance, so both sides use the same
        // salt, secret and the value 10.
        b.initFromSecret("salt", secret, 10);
        return b;
    }

    private static byte[] readAll(byte[] enc, BCUtil b) throws IOException {
        BCUtilInputStream in = new BCUtilInputStream(new ByteArrayInputStream(enc), b);
        ByteArrayOutputStream res = new ByteArrayOutputStream();
        byte[] buf = new byte[5000];
        int c;
        // Mixing read() and read(byte[]) checks that both keep the same position in the decrypted
        // data; a -1 from either one ends the loop.
        while ((c = in.read()) != -1) { // alternate one-byte and buffered reads
            res.write(c);
            int n = in.read(buf);
            if (n == -1) {
                break;
            }
            res.write(buf, 0, n);
        }
        return res.toByteArray();
    }

    /**
     * The timeout turns a read that blocks forever into a test failure.
     */
    @Test(timeout = 10000)
    public void secretRoundTripAndWrongSecretOrSalt() throws Exception {
        byte[] dat = "Working OK!".getBytes();
        byte[] enc = BCUtil.encryptWithSecret(dat, "salt", "secret", 10);
        assertArrayEquals(dat, BCUtil.decryptWithSecret(enc, "salt", "secret", 10));
        String[][] wrong = { { "salt", "secreT" }, { "salT", "secret" } };
        for (int i = 0; i < wrong.length; i++) {
            try {
                BCUtil.decryptWithSecret(enc, wrong[i][0], wrong[i][1], 10);
                fail("wrong salt or secret accepted");
            } catch (IOException expected) {
            }
        }
    }

    @Test(timeout = 10000)
    public void streamOverSeveralChunks() throws Exception {
        byte[] data = new byte[100000]; // output stream cuts chunks above 40960 bytes
        new Random(2).nextBytes(data);
        BCUtil b = bcu("secret");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        BCUtilOutputStream out = new BCUtilOutputStream(bout, b);
        // 100 writes of 1000 bytes each, with only the final flush asked to push out what is left.
        for (int i = 0; i < data.length; i += 1000) {
            out.write(data, i, 1000);
        }
        out.flush();
        byte[] enc = bout.toByteArray();
        assertArrayEquals(data, readAll(enc, b));
        try {
            // Dropping the last 5 bytes must raise an IOException rather than return the data read
            // so far.
            readAll(Arrays.copyOf(enc, enc.length - 5), b);
            fail("cut-off stream read as complete");
        } catch (IOException expected) {
        }
    }

    @Test(timeout = 10000)
    public void emptyChunksSkipped() throws Exception {
        BCUtil b = bcu("secret");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        DataOutputStream dout = new DataOutputStream(bout);
        // Wrapping empty arrays onto the stream puts chunks with no payload on either side of
        // "ab"; the reader must pass over them.
        b.wrap(new byte[0], dout);
        b.wrap("ab".getBytes(), dout);
        b.wrap(new byte[0], dout);
        assertArrayEquals("ab".getBytes(), readAll(bout.toByteArray(), b));
    }

    @Test(timeout = 10000)
    public void closeWritesTheLastChunk() throws Exception {
        BCUtil b = bcu("secret");
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        BCUtilOutputStream out = new BCUtilOutputStream(bout, b);
        out.write("abc".getBytes());
        // There is no flush before close, so the data reads back only if close writes it.
        out.close();
        assertArrayEquals("abc".getBytes(), readAll(bout.toByteArray(), b));
    }
}
