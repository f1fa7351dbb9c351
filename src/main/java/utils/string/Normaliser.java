package utils.string;

/**
 * A normaliser extracts essential characteristic of a string an returns it.
 */

public class Normaliser {
    
    /**
     * strip out all occurrences of the specified character
     */
    public static String stripChar(String s, char c) {
        StringBuffer sb = new StringBuffer();
        char[] tmp = s.toCharArray();
        for (int i = 0; i < tmp.length; i++) {
            if (tmp[i] != c)
                sb.append(tmp[i]);
        }
        return sb.toString();
    }
    
    /**
     * Removes leading and trailing quotes, single or double
     */
    public static String removeQuotes(String s) {
        while (s.startsWith("\""))
            s = s.substring(1);
        while (s.startsWith("'"))
            s = s.substring(1);
        while (s.endsWith("\""))
            s = s.substring(0, s.length()-1);
        while (s.endsWith("'"))
            s = s.substring(0, s.length()-1);
        return s;
    }
    
    /**
     * Normalise a string to a minimum length String.
     */
    public static String normaliseShort(String s) {
        return normaliseToCharsAndDigits(s, false, false);
    }
    
    /**
     * Normalise a string to a same length string.
     * <p>
     *
     * Each non java identifier character is replaced with an '_'
     */
    public static String normaliseLong(String s) {
        return normaliseToCharsAndDigits(s, true, false);
    }
    
    /**
     * Normalise a string to a same length string.
     * <p>
     *
     * Each non java identifier character is replaced with an
     * (uppercase) character in the range 'A'-'Z'.
     */
    public static String safeWithoutNormalising(String s) {
        return normaliseToCharsAndDigits(s, true, true);
    }
    
    /**
     * Normalise a string to a string consisting only of characters
     * and digits (java identifier characters)
     *
     * @param s the string to normalise
     * @param keepLength if true, non identifier characters are replaced;
     * if false, they are simply removed
     * @param noloss if true (and keepLength is true), each non identifier
     * character is mapped to an uppercase letter, otherwise to '_'.
     */
    public static String normaliseToCharsAndDigits(String s, boolean keepLength,
            boolean noloss) {
        char[] cs = s.toCharArray();
        char[] ncs = new char[cs.length];
        int pos = 0;
        for (int i = 0; i < cs.length; i++) {
            if (Character.isJavaIdentifierPart(cs[i])) {
                ncs[pos++] = cs[i];
            } else if (keepLength) {
                if (noloss) {
                    // map the character onto one of 'A'-'Z'
                    ncs[pos++] = (char) ('A' +  (cs[i] % 26));
                } else {
                    // replace all non-java identifier characters with '_'
                    ncs[pos++] = '_';
                }
            }
        }
        return new String(ncs, 0, pos);
    }
    
    
    
}
