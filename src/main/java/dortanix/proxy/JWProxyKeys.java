/*
 * Builds two-element BigInteger arrays from byte arrays, with a 256-byte value at index 0 and a
 * second value at index 1. The two methods share no state.
 */
package dortanix.proxy;

import java.math.BigInteger;

public class JWProxyKeys {
   
    public static BigInteger[] getPrivate(){
        final BigInteger[] keys = new BigInteger[2];
        
        // The BigInteger(byte[]) constructor reads big-endian two's complement, so a set top bit
        // yields a negative number.
        byte[] b = new byte[256];         
        // PLACEHOLDER: 256 modulus bytes
        keys[0] = new BigInteger(b);
        byte[] b2 = new byte[256];
        // PLACEHOLDER: 256 private exponent bytes
        keys[1] = new BigInteger(b2);
        return keys;
    }
    
    public static BigInteger[] getPublic(){
        final BigInteger[] keys = new BigInteger[2];
        
        byte[] b = new byte[256];         
        // PLACEHOLDER: 256 modulus bytes
        keys[0] = new BigInteger(b);
        // One byte is enough here, because 23 is below 128 and so reads as positive.
        byte[] b2 = new byte[1];
                   b2[0] = 23;
        keys[1] = new BigInteger(b2);
        return keys;
    }
}
