/*
 * Compares strings with nulls allowed and reads yes/no style text as booleans. stringToBoolean
 * tries stringIsTrue before stringIsFalse and falls back to the default when the text is null or
 * matches neither word set, so "maybe" yields def.
 */
package utils.string;

/**
 * Utility functions to deal with string logic.
 */

public class StringUtil {
    
    public static boolean equal(String s1, String s2) {
        // Two nulls count as equal and one null as unequal, so equals is only reached with both
        // non-null.
        if (s1 == null && s2 == null)
            return true;
        if (s1 == null || s2 == null)
            return false;
        return s1.equals(s2);
    }
    
    public static boolean stringToBoolean(String string) {
        return stringToBoolean(string, false);
    }
    
    public static boolean stringToBoolean(String string, boolean def) {
        if (string == null)
            return def;
        if (stringIsTrue(string))
            return true;
        if (stringIsFalse(string))
            return false;
        return def;
    }
    
    public static boolean stringIsTrue(String string) {
        if (string == null)
            return false;
        string = string.toLowerCase();
        // Lowercasing first makes "YES", "On" and "TRUE" all count as true.
        if (string.equals("yes") ||
                string.equals("on") ||
                Boolean.parseBoolean(string))
            return true;
        else
            return false;
    }
        
    public static boolean stringIsFalse(String string) {
        if (string == null)
            return false;
        string = string.toLowerCase();
        // "0" or an empty string matches neither set here.
        if (string.equals("no") ||
                string.equals("off") ||
                string.equals("false"))
            return true;
        else
            return false;
    }

}
