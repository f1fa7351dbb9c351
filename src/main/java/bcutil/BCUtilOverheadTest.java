/*
 * Measures how much BCUtil.wrap enlarges data: for each size from 0 to 1023 it wraps that many
 * zero bytes and prints the output size as a percentage of the input and as added bytes.
 */
package bcutil;

public class BCUtilOverheadTest {
    public static void main(String[] args) throws Exception {
        String salt = "Some random phrase to prevent rainbow tables";
        String secret = "Another random or possibly just vaguely entropic phrase to use as a secret";
        BCUtil bcu = new BCUtil();
        bcu.initFromSecret(salt, secret, 200);
        
        for (int z = 0; z < 1024; z++) {
            byte[] dat = new byte[z];
            byte[] wrapped = bcu.wrap(dat);
            double pc = dat.length;
            // E.g. 200 bytes wrapped to 250 gives 125% +50. For size 0 the division gives
            // infinity, which the int cast turns into Integer.MAX_VALUE when wrapped is non-empty.
            pc = (100/pc) * wrapped.length;
            System.out.println(((int)pc) + "% +" + (wrapped.length - dat.length) + " " + dat.length + " -> " + wrapped.length);
        }
    }
}
