/*
 * Builds jar files in memory, including jars nested inside jars, writes them to a temporary folder
 * and checks that JarClassVersionChecker reports the highest Java version among the class files it
 * finds, along with a count for each version. The helper jar() produces the archive bytes and
 * file() stores them under the rule's folder. Each test feeds those files to check() before
 * reading the results.
 */
package utils.jarbuilder.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class JarClassVersionCheckerTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Pairs names[i] with data[i], so both arrays must have the same length; closing the stream
     * writes the jar's central directory, without which the bytes would not be a readable jar.
     */
    private static byte[] jar(String[] names, byte[][] data) throws Exception {
        ByteArrayOutputStream bout = new ByteArrayOutputStream();
        JarOutputStream jout = new JarOutputStream(bout);
        for (int i = 0; i < names.length; i++) {
            jout.putNextEntry(new JarEntry(names[i]));
            jout.write(data[i]);
        }
        jout.close();
        return bout.toByteArray();
    }

    private File file(String name, byte[] data) throws Exception {
        return Files.write(new File(tmp.getRoot(), name).toPath(), data).toFile();
    }

    @Test
    public void jarWithNestedJars() throws Exception {
        InputStream in = JarClassVersionChecker.class.getResourceAsStream("JarClassVersionChecker.class");
        byte[] real = in.readAllBytes();
        in.close();
        // Byte 7 of a class file is the low byte of its major version; subtracting 44 maps it to
        // the Java release, so major 52 gives 8.
        int version = real[7] - 44;
        byte[] java8 = {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 0, 0, 52};
        byte[] text = "not a class".getBytes();
        byte[] deep = jar(new String[] {"p/Eight.class"}, new byte[][] {java8});
        byte[] nested = jar(new String[] {"lib/deep.jar", "p/Real.class", "x.class"}, new byte[][] {deep, real, text});
        JarClassVersionChecker checker = new JarClassVersionChecker();
        // Expected counts: the Java 8 class two jars deep once, and the real class twice, once
        // inside nested.jar and once at the top level; x.class holds text and is not counted.
        checker.check(file("app.jar", jar(new String[] {"lib/nested.jar", "A.class"}, new byte[][] {nested, real})));
        assertEquals(version, checker.getRequiredJavaVersion());
        assertEquals("[JarClassVersionChecker] 8) 1\t" + version + ") 2\t", checker.getStatsString());
    }

    @Test
    public void classFilesOfOtherVersionOrNotAClass() throws Exception {
        JarClassVersionChecker checker = new JarClassVersionChecker();
        // Major version 45 maps to release 1 by the same minus-44 rule; the second file has a
        // .class name but no class-file magic number, so it adds nothing to the stats.
        checker.check(file("Old.class", new byte[] {(byte) 0xCA, (byte) 0xFE, (byte) 0xBA, (byte) 0xBE, 0, 3, 0, 45}));
        checker.check(file("Text.class", "hello, no class".getBytes()));
        assertEquals(1, checker.getRequiredJavaVersion());
        assertEquals("[JarClassVersionChecker] 1) 1\t", checker.getStatsString());
    }
}
