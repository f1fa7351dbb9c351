package com.quanevik.macos.uid;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * macOS only: makes the helper that MacOSServiceManager puts in front of launchctl. A process
 * running with root's effective user id (as the service manager does) gets root's real user and
 * group ids as well from it, which launchctl bsexec needs. Not run on other systems.
 */
public class UidSetterUtil {

    /**
     * The helper: perl (shipped with macOS) sets the real and effective group and user ids to 0,
     * refuses to go on if that failed, then execs its arguments as the command (looked up on a fixed
     * system PATH).
     */
    private static final String SCRIPT = "#!/usr/bin/perl\n"
            + "# Runs the command given as arguments with root's user id.\n"
            + "$( = 0; $) = \"0 0\"; $< = 0; $> = 0;\n"
            + "die \"uidsetter: could not become root (uid $<, euid $>)\\n\" if $< != 0 || $> != 0;\n"
            + "die \"uidsetter: no command given\\n\" unless @ARGV;\n"
            + "# Perl checks taint when the real and effective ids differed: set a safe PATH and pass the arguments on.\n"
            + "$ENV{PATH} = \"/bin:/usr/bin:/sbin:/usr/sbin\";\n"
            + "delete @ENV{qw(IFS CDPATH ENV BASH_ENV)};\n"
            + "my @cmd = map { /\\A(.*)\\z/s; $1 } @ARGV;\n"
            + "exec { $cmd[0] } @cmd or die \"uidsetter: cannot run $cmd[0]: $!\\n\";\n";

    /**
     * Writes the helper to a new temporary executable file; the caller deletes it when done.
     *
     * @return the helper, run as: helper command [args...]
     */
    public static File getUidSetter() throws IOException {
        File setter = File.createTempFile("uidsetter", ".pl");
        FileOutputStream fout = new FileOutputStream(setter);
        try {
            fout.write(SCRIPT.getBytes("UTF-8"));
        } finally {
            fout.close();
        }
        if (!setter.setExecutable(true, true)) {
            setter.delete();
            throw new IOException("Cannot make " + setter + " executable");
        }
        System.out.println("[UidSetterUtil] Uid setter is " + setter);
        return setter;
    }
}
