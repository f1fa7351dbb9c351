/*
 * Records and reads the process id of a running service through a lock file. The file sits in the
 * shared folder for all app versions and is named by the jwservice_lockfile launch property plus a
 * .lock suffix. The service process calls serviceStarted to write its own pid and hold a shared
 * lock, then serviceStopping to release it. Another process calls getServicePid to read that pid
 * back. The file location is cached in serviceFile, so a later call made without the property
 * reuses the last path.
 */
package dortanix.jwutils.service;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import dortanix.jwutils.JWGenericOS;
import dortanix.jwutils.JWSystem;

import utils.files.FileLockUtil;
import utils.stream.StreamUtils;

public class JWServiceApp
{
    /**
     * App launch parameter that names the lock file associated with this service app.
     */
    public static final String JWSERVICE_APP_FILE_PARAMETER = "jwservice_lockfile";

    /**
     * Name of the service management app.
     */
    public static final String VAPP_NAME = "DortaNix Service Management App";

    private File serviceFile;
    /**
     * Lock held from serviceStarted until serviceStopping; a second serviceStarted call releases
     * it and takes a new one.
     */
    private FileLockUtil.LockResult lockResult;
    
    /**
     * Reads the pid of the running service from its lock file.
     * @return the pid, or -1 if it could not be read
     */
    public int getServicePid()
    {
        // With the property "svc" the path is <shared folder>/svc.lock; an empty or missing
        // property keeps whatever serviceFile an earlier call set, and with none the method
        // returns -1.
        String fileName = JWSystem.getAppLaunchProperty(JWSERVICE_APP_FILE_PARAMETER);
        if (fileName != null && fileName.length() > 0)
            serviceFile = new File(JWSystem.getAllAppVersionsSharedFolder(), fileName+".lock") ;

        if (serviceFile != null && serviceFile.exists())
        {
            FileLockUtil.LockResult result = FileLockUtil.sharedLockFile(serviceFile, false);
            try {
                FileInputStream fin = new FileInputStream(serviceFile);
                try {
                    String s = StreamUtils.readAllAsString(fin);
                    // The whole file must be a decimal integer: Integer.parseInt does not trim, so
                    // content such as "1234\n" throws NumberFormatException and the method returns
                    // -1.
                    return Integer.parseInt(s);
                } finally {
                    fin.close();
                }
                
            } catch (IOException e) {
                e.printStackTrace();
            } catch (NumberFormatException e) {
                System.out.println("[JWServiceApp] No pid in "+serviceFile+": "+e.getMessage());
            } finally {
                // Runs on every path, including the successful return, so the reader gives up its
                // shared lock before returning.
                FileLockUtil.releaseLock(result);
            }
        }
        
        return -1;
    }
    
    public void serviceStarted()
    {
        String fileName = JWSystem.getAppLaunchProperty(JWSERVICE_APP_FILE_PARAMETER);

        System.out.println("[JWServiceApp] Lock file is "+fileName);

        if (fileName != null && fileName.length() > 0)
            serviceFile = new File(JWSystem.getAllAppVersionsSharedFolder(), fileName+".lock") ;
        
        if (serviceFile != null)
        {
            // Drops the lock from any earlier call before the file is rewritten with the new pid.
            if (lockResult != null)
                FileLockUtil.releaseLock(lockResult);

            // Write out the PID of this service into the lock file
            int pid = JWGenericOS.getInstance().getCurrentProcessID();
            String pidAsString = Integer.toString(pid);
            try {
                FileOutputStream fout = new FileOutputStream(serviceFile);
                try {
                    fout.write(pidAsString.getBytes("ASCII"));
                } finally {
                    fout.close();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            System.out.println("[JWServiceApp] Attempting to lock "+serviceFile);
            // The lock is taken only after the pid has been written and the stream closed; a
            // failed write is only printed, and locking is still attempted.
            lockResult = FileLockUtil.sharedLockFile(serviceFile, false);
        } else
            lockResult = null;
    }    

    public void serviceStopping()
    {
        if (lockResult != null)
            FileLockUtil.releaseLock(lockResult);
    }
    
}
