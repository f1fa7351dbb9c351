/*
 * Tallies the class-file major versions found in a class file, a jar, or jars nested inside jars,
 * so the newest Java release needed can be reported. check picks the path by file-name suffix.
 * checkJar walks the jar's entries, and processJarEntry recurses into embedded jars through a
 * JarInputStream. Every class stream ends in checkClass, which bumps one counter in versionCount.
 * getRequiredJavaVersion and getStatsString read those shared counters, so they reflect every file
 * checked earlier on the same instance.
 */
package utils.jarbuilder.utils;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarInputStream;

public class JarClassVersionChecker 
{
    /**
     * Indexed by Java release number (major version minus 44); each slot counts the classes seen
     * for that release and accumulates across every check call.
     */
    private int[] versionCount = new int[100];

    public void check(File file) throws IOException 
    {
        // The suffix match is on "jar" or "class" without a dot; a file with any other name is
        // skipped without error.
        if (file.getName().endsWith("jar")) 
            checkJar(file);
        else if (file.getName().endsWith("class")) 
            checkClass(file);
    }

    private void checkJar(File jarFile) throws IOException 
    {
        JarFile jf = new JarFile(jarFile);
        try {
            Enumeration<JarEntry> entries = jf.entries();
            while (entries.hasMoreElements()) {
                JarEntry entry = entries.nextElement();
                InputStream in = jf.getInputStream(entry);
                try {
                    processJarEntry(entry, in);
                } finally {
                    in.close();
                }
            }
        } finally {
            jf.close();
        }
    }

    /**
     * in is positioned at this entry's data; entries that are neither classes nor jars are
     * ignored.
     */
    private void processJarEntry(JarEntry entry, InputStream in) throws IOException 
    {
        if (entry.getName().endsWith(".class")) {
        	System.out.println("[JarClassVersionChecker] Processing class " + entry.getName());
            checkClass(entry.getName(), in);
        } else if (entry.getName().endsWith(".jar")) {
        	System.out.println("[JarClassVersionChecker] Processing jar " + entry.getName());
            // closing jin must not close [in], which the enclosing jar is still reading
            JarInputStream jin = new JarInputStream(new FilterInputStream(in) { public void close() {} });
            try {
                JarEntry internalEntry = jin.getNextJarEntry();
                while (internalEntry != null) {
                    // jin now reads the nested entry's bytes, so the recursion handles jars at any
                    // depth.
                    processJarEntry(internalEntry, jin);
                    internalEntry = jin.getNextJarEntry();
                }
            } finally {
                jin.close();
            }
        }
    }
    
    private void checkClass(File file) throws IOException 
    {
        final InputStream inputStream = new FileInputStream(file);
        try { 
        	checkClass(file.getName(), inputStream);
        } finally { 
        	inputStream.close();
        }
    }

    private void checkClass(String className, InputStream in) throws IOException 
    {
        final DataInputStream din = new DataInputStream(in);
        // Only the magic number and the two version fields are read; the caller closes the stream.
        if(din.readInt() != 0xCAFEBABE) {
        	System.out.println("[JarVersionChecker] Not a class file: " + className);
            return;
        }
        din.readShort(); // minor version
        
        int major = din.readShort();
        
        /* Class file major versions:
         * 50 (0x32) Java 6
           51 (0x33) Java 7
           52 (0x34) Java 8
         */
        
        int javaVersion = major - 44;
        // Example: major 52 gives 52 - 44 = 8, so slot 8 (Java 8) is incremented.
        versionCount[javaVersion]++;
    }

    public int getRequiredJavaVersion() 
    {
    	// Scans from the top, so the first non-zero slot is the highest release seen; returns 0
    	// when nothing was counted.
    	for(int i=versionCount.length-1;i>=0;i--) {
    		if(versionCount[i]>0)
    			return i;
    		if(i==0)
    			return 0;
    	}
    	return 0;
    }
    
    public static void main(String[] args) throws IOException 
    {
    	args = new String[] {"../AppSuite/installer/lib/technician.jar"};
        String jarName = args[0];
        File file = new File(jarName);
        JarClassVersionChecker checker = new JarClassVersionChecker();
        checker.check(file);
        for(int i=0;i<10;i++)
        System.out.println("Java " + i + " = " + checker.versionCount[i]);
        
        System.out.println(checker.getRequiredJavaVersion());
    }

	public String getStatsString() {
		StringBuffer ret = new StringBuffer();
		ret.append("[JarClassVersionChecker] ");
		// Each used slot becomes, for example, "8) 12" followed by a tab for twelve Java 8
		// classes.
		for(int i=1; i<versionCount.length;i++) {	// avoid 0
			if(versionCount[i]>0) {
				ret.append(i).append(") ").append(versionCount[i]).append("\t");
			}			
		}		
		return ret.toString();
	}
}
