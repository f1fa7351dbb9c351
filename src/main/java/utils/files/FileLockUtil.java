package utils.files;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;

import utils.ostools.OS;

/**
 * <p>Utilities for locking a file. You must call releaseLock() after locking or else you will have a hanging lock.</p>
 */
public class FileLockUtil {
    
    /**
     * When locking a file using the lock methods, this is the container it gets returned in.
     */
    public static class LockResult {
        public File lockFile;
        public RandomAccessFile openRAF;
        public FileLock lock;
    }
    
    /**
     * When you are done with the lock, call this method to release it (allowing other processes
     * to now gain exclusive access to the locked file).
     */
    public static void releaseLock(LockResult lock) {
        
        if (lock == null) {
            return;
        }
        
        if (lock.lock != null) {
            try { lock.lock.release(); } catch (Throwable t) {};
        }

        if (lock.openRAF != null) {
            try { lock.openRAF.close(); } catch (Throwable t) {};
        }
    }
    
    /**
     * Gets an exclusive lock on the file, this will block if other processes have a lock already. 
     * @param fileToLock the file to place a lock on
     * @return the lock details if one was obtained, or NULL if the file couldn't be locked.
     */
    public static LockResult lockFile(File fileToLock) {
        
        try {
            LockResult lock = new LockResult();
            lock.lockFile = fileToLock;
            lock.openRAF = new RandomAccessFile(fileToLock, "rw");
            lock.lock = null;
            
            try {
                setReadable(fileToLock);
                
                System.out.println("[FileUtil] Locking file [" + fileToLock.getAbsolutePath() + "]");
                
                lock.lock = lock.openRAF.getChannel().lock();
                
                lock.openRAF.setLength(0);
                
                System.out.println("[FileUtil] Got file lock.");
                
                return lock;
            } catch (Exception ex) {
                lock.openRAF.close();
                throw ex;
            }
        } catch (Throwable t) {
            System.out.println("[FileUtil] Unable to lock file [" + fileToLock.getAbsolutePath() + "]");
            t.printStackTrace();
            return null;
        }
    }
    
    
    public static void main(String [] args) throws IOException, InterruptedException {
        
        File file = File.createTempFile("woot", "tmp");
        
        file = new File(file.getParentFile(), "test.lock");
        
        FileUtil.writeFile(file, "112309-12-30192-3091-2039-102931-0231".getBytes());
        
        LockResult result = sharedLockFile(file, false);
        
        System.out.println(result.lock.isShared());
        
        System.out.println(isFileCurrentlyLocked(file));
    }
    
    
    
    
    /**
     * Creates a shared lock on the file. Other processes won't be able to get an exclusive lock on it.
     * @param fileToLock the file to place the lock on
     * @param clearLockFile whether to empty the lock file before locking
     * @return the lock if successful, or NULL if the file couldn't be locked.
     */
    public static LockResult sharedLockFile(File fileToLock, boolean clearLockFile) {
        
        try {
            LockResult lock = new LockResult();
            lock.lockFile = fileToLock;
            lock.openRAF = new RandomAccessFile(fileToLock, "rw");
            lock.lock = null;
            
            try {
                if (fileToLock.exists() == false || clearLockFile) {
                    lock.openRAF.setLength(0);
                }
                
                setReadable(fileToLock);
                
                System.out.println("[FileUtil] Locking file [" + fileToLock.getAbsolutePath() + "]");
                
                lock.lock = lock.openRAF.getChannel().lock(0, Long.MAX_VALUE, true);
                
                System.out.println("[FileUtil] Got file lock.");
                
                return lock;
            } catch (Exception ex) {
                lock.openRAF.close();
                throw ex;
            }
        } catch (Throwable t) {
            System.out.println("[FileUtil] Unable to lock file [" + fileToLock.getAbsolutePath() + "]");
            t.printStackTrace();
            return null;
        }
    }
    
    /**
     * Checks whether the given lock file is currently locked by trying to lock it and releasing it again.
     * @param fileToLock the lock file to check
     * @return true if someone else has the lock, false otherwise
     */
    public static boolean isFileCurrentlyLocked(File fileToLock) {
        
        try {
            if (fileToLock.exists() == false) {
                System.out.println("[FileUtil] Lock file " + fileToLock + " does not exist. Assuming not locked.");
                return false;
            }
            
            boolean isLocked = false;

            RandomAccessFile raf = new RandomAccessFile(fileToLock, "rw");
            
            System.out.println("[FileUtil] Trying to lock file [" + fileToLock.getAbsolutePath() + "]");

            try {
                FileLock lock = null;
                
                try {
                    lock = raf.getChannel().tryLock();
                }
                catch (OverlappingFileLockException overLapEx) {
                }
                
                if (lock == null) {
                    System.out.println("[FileUtil] Unable to get lock. Something else has it locked.");
                    isLocked = true;
                }
                else {
                    System.out.println("[FileUtil] Got lock. Now releasing...");
                    lock.release();
                }

            } finally {
                raf.close();
            }

            System.out.println("[FileUtil] Is file locked result is " + isLocked);
            
            return isLocked;
        }
        catch (Throwable ex) {
            return false;
        }
    }
    
    
    /**
     * Tries to get an exclusive lock on the file without blocking.
     * @param fileToLock the file to place a lock on
     * @return the lock details if one was obtained, or NULL if the file couldn't be locked.
     */
    public static LockResult tryLockFile(File fileToLock) {
        
        try {
            LockResult lock = new LockResult();
            lock.lockFile = fileToLock;
            lock.openRAF = new RandomAccessFile(fileToLock, "rw");
            lock.lock = null;
            
            try {
                setReadable(fileToLock);
                
                System.out.println("[FileUtil] Trying to lock file [" + fileToLock.getAbsolutePath() + "]");
                
                lock.lock = lock.openRAF.getChannel().tryLock();
                
                if (lock.lock == null) {
                    throw new Exception("Trying to get lock failed");
                }
                else {
                    lock.openRAF.setLength(0);
                    System.out.println("[FileUtil] Got file lock.");
                }
                
                return lock;
            } catch (Exception ex) {
                lock.openRAF.close();
                throw ex;
            }
        } catch (Throwable t) {
            System.out.println("[FileUtil] Unable to try to lock file [" + fileToLock.getAbsolutePath() + "]");
            t.printStackTrace();
            return null;
        }
    }

    private static void setReadable(File fileToLock) {

        if (OS.isLinux()) {
            try {
                PermissionsUtil.setReadableForAll(fileToLock.getAbsolutePath());    
            }
            catch (Throwable t) {
                t.printStackTrace();
            }
        }
    }
}
