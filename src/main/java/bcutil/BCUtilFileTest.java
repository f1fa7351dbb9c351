/*
 * Manual check of BCUtil. It encrypts a short message with a salt, secret and work value, prints
 * the result, then decrypts it and prints that. It then times single encryptions and prints the
 * byte-wise difference between the outputs for inputs 0 and 5 under the same key. Last, it times a
 * loop of ten encryptions. Nothing is asserted; results are read from the console.
 */
package bcutil;

public class BCUtilFileTest {
    public static void main(String[] args) throws Exception {
        byte[] dat = "Working OK!".getBytes();
        String salt = "Some random phrase to prevent rainbow tables";
        String secret = "Another random or possibly just vaguely entropic phrase to use as a secret";
        long work = 4000;
        
        dat = BCUtil.encryptWithSecret(dat, salt, secret, (int)work);
        
        System.out.println(new String(dat));
        
        for (int N = 0; N < 10; N++) {
            System.out.println();
        }
        
        dat = BCUtil.decryptWithSecret(dat, salt, secret, (int)work);
        
        System.out.println(new String(dat));
        
        long T = System.currentTimeMillis();
        // Work here is 20*4000 = 80000, twenty times the value used above; the output is kept for
        // the comparison below.
        byte[] one = BCUtil.encryptWithSecret(new byte[] { 0 }, "salt", "hi", 20*4000);
        System.out.println("Time to encrypt (work=1000ms): " + (System.currentTimeMillis() - T) + "ms");
        
        T = System.currentTimeMillis();
        byte[] two = BCUtil.encryptWithSecret(new byte[] { 5 }, "salt", "hi", 20*4000);
        System.out.println("Time to encrypt (work=1000ms): " + (System.currentTimeMillis() - T) + "ms");
                
        printDiff(one, two, 4);
        
        // X spans the whole loop, so it also counts the per-iteration printing along with the ten
        // encryptions.
        long X = System.currentTimeMillis();
        for (int N = 0; N < 10; N++) {
            T = System.currentTimeMillis();
            BCUtil.encryptWithSecret(new byte[1], "salt", "hi", (int)work);
            System.out.println("Time to encrypt (work=50ms): " + (System.currentTimeMillis() - T) + "ms");
        }
        X = System.currentTimeMillis() - X;
        System.out.println("Time to perform 10 encryptions (work=50ms): " + X + "ms");        
    }
    
    private static void print(byte[] array, int cols) {
        for (int N = 0; N < array.length; N++) {
            System.out.print("\t" + array[N]);
            if (N % cols == 0) {
                System.out.println();
            }
        }
    }
    
    /**
     * Prints array[N] - array2[N] for each index of array, so array2 must be at least as long. A
     * line break follows indices 0, cols, 2*cols and so on, so with cols 4 the first row holds one
     * value and later rows hold four.
     */
    private static void printDiff(byte[] array, byte[] array2, int cols) {
        for (int N = 0; N < array.length; N++) {
            System.out.print("\t" + (array[N] - array2[N]));
            if (N % cols == 0) {
                System.out.println();
            }
        }
    }
}
