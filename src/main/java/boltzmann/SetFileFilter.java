package boltzmann;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * class that's used to determine which files the file chooser shows
 * i.e. all folders and the .set and .set2 files. Implemented as a singleton
 */
class SetFileFilter extends FileFilter  {

    public static SetFileFilter getInstance() {
        // Lazy creation is unsynchronized, so two threads could each build one.
        if (setFileFilter == null)
            setFileFilter = new SetFileFilter();
        return setFileFilter;
    }
    
    private SetFileFilter() {
        // Exists only to defeat instantiation.
        setFileFilter = this;
    }
    
    @Override
    public boolean accept(File f) {
        int index = f.getName().lastIndexOf(".");
        // Accepts everything that is not a regular file, so folders stay visible. A file passes
        // only if its name has a dot and the suffix from the last dot, lowercased, is ".set" or
        // ".set2".
        if(!f.isFile() || ((index) < 0 ? false :
                    f.getName().substring((index)).toLowerCase().equals(".set") ||
                    f.getName().substring((index)).toLowerCase().equals(".set2")))
            return true;
        else
            return false;
    }
    
    @Override
    public String getDescription() {
        return "Settings Files (.set)";
    }
    
    /**
     * the singleton instance of the class
     */
    private static SetFileFilter setFileFilter;
}
