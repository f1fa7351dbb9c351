package utils.files;

import java.io.File;
import java.io.IOException;

/**
 * File permission helpers.
 */
public class PermissionsUtil {

    /**
     * Makes the file at [path] readable by every user (owner, group and others).
     * @throws IOException if the permission could not be set
     */
    public static void setReadableForAll(String path) throws IOException {
        File file = new File(path);
        if (!file.setReadable(true, false)) {
            throw new IOException("Unable to make " + path + " readable for all users");
        }
    }
}
