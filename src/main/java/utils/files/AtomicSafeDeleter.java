package utils.files;

import java.io.File;

/**
 * <p>The class is used to atomically delete a directory.</p>
 * <p>This uses semaphore style methods to guarantee that only one entity is deleting a directory at any given time.</p>
 */
public class AtomicSafeDeleter {

    /**
     * Safely delete the target directory. Uses semaphore methods to ensure atomic deletion.
     * @param folder the directory to delete. (Or check if it's safe to delete and then delete it)
     * @return true if successful. 
     */
    public static boolean deleteIfNotInUse(File folder) {
        // nothing to do here, its already deleted
        
        if (!folder.exists()) {
            return true;
        }
        
        File safeToDelete = new File(folder+".pending_deletion");

        // this method will sort out a lot of atomic issues
        System.out.println("[AtomicSafeDeleter] Renaming folder " + folder + " to " + safeToDelete);

        if (safeToDelete.exists()) {
            System.out.println("[AtomicSafeDeleter] Target exists already, deleting");
            FileUtil.deleteDir(safeToDelete);

            if (safeToDelete.exists()) {
                System.out.println("[AtomicSafeDeleter] Unable to delete target, quitting");
                return false; // something is wrong
            }
        }

        folder.renameTo(safeToDelete);

        if (folder.exists() == false && safeToDelete.exists() == true) {
            // we're the winners!
            System.out.println("[AtomicSafeDeleter] Deleting ("+folder.getName()+") now...");
            FileUtil.deleteDir(safeToDelete);
            return true;
        } else {
            System.out.println("[AtomicSafeDeleter] Unable to move source ("+folder.getName()+") for deletion");
        }

        return false;
    }
}
