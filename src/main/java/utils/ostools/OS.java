package utils.ostools;

/**
 * Tells which operating system this VM runs on, from the os.name system property.
 */
public class OS {

    private static String getName() {
        String name = System.getProperty("os.name");
        if (name == null) return "";
        return name.toLowerCase();
    }

    public static boolean isWindows() {
        return getName().startsWith("windows");
    }

    public static boolean isMacOS() {
        String name = getName();
        return name.startsWith("mac") || name.startsWith("darwin");
    }

    public static boolean isLinux() {
        return getName().startsWith("linux");
    }
}
