package utils.files;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Writes to a temporary file beside the target, which replaces the target on close(),
 * so a reader never sees a half-written file.
 */
public class AtomicFileOutputStream extends FilterOutputStream {

    private final File target;
    private final File temp;
    private boolean closed = false;

    public AtomicFileOutputStream(File target) throws IOException {
        this(target, createTemp(target));
    }

    /** A new empty file beside the target, made with the usual permissions for new files. */
    private static File createTemp(File target) throws IOException {
        return File.createTempFile(target.getName() + ".", ".tmp", target.getAbsoluteFile().getParentFile());
    }

    private AtomicFileOutputStream(File target, File temp) throws IOException {
        super(new FileOutputStream(temp));
        this.target = target;
        this.temp = temp;
    }

    public void write(byte[] b, int off, int len) throws IOException {
        out.write(b, off, len);
    }

    public void close() throws IOException {
        if (closed) return;
        closed = true;
        try {
            out.flush();
        } finally {
            out.close();
        }
        try {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException x) {
            Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }
}
