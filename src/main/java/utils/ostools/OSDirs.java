package utils.ostools;

import java.io.File;

public class OSDirs {
    
    /** Returns a desktop dir here without resolving OS links. If the
     * desktop is a link, will return a File to the link. */
    public static File getDesktopDir() {
        return new File(System.getProperty("user.home"),"Desktop");
    }

    public static File getDocumentsDir() { 
        if(OS.isWindows()) { 
            File f;
            f=new File(System.getProperty("user.home"),"My Documents");
            if(f.exists()) return f;
            return new File(System.getProperty("user.home"),"Documents");
        } else if(OS.isMacOS()) { 
            return new File(System.getProperty("user.home"),"Documents");
        } else if(OS.isLinux()) { 
            return new File(System.getProperty("user.home"),"Documents");
        } else { 
            // try anyway
            return new File(System.getProperty("user.home"),"Documents");
        }
    }
    

}
