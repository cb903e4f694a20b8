package boltzmann;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Miscellaneous utility functions.
 */
public class Utils
{
    /**
     * Creates the directory for path. If path is not an existing directory, its parent is used.
     * Only one level is made, so a missing grandparent causes the exception. Null, or no parent,
     * does nothing.
     */
    public static void ensurePath(File path)
            throws SecurityException, FileNotFoundException
    {
        if (null == path)
            return;
        if (!path.isDirectory())
        {
            path = path.getParentFile();
            if (null == path)
                return;
        }
        if (path.exists())
            return;
        if (!path.mkdir())
            throw new FileNotFoundException("Unable to create directory");
        return;
    }

    /**
     * Returns a new file path using the specified default extension if none exists already.
     * @param path relative or absolute path to a file
     * @param extension the default extension, with or without the leading "."
     * @return a File containing the full path with the specified extension
     */
    public static File useDefaultExtension(File path, String extension)
    {
        // Any dot anywhere in the name counts as an extension. Example: "a.b/c" keeps no new
        // extension only if the name itself holds a dot.
        if (path.getName().contains("."))
            return path;
        if (!extension.contains("."))
            extension = "." + extension;
        String filename = path.getName() + extension;
        String directory = path.getParent();
        String fullpath = (directory != null ? directory + File.separator : "") + filename;
        return new File(fullpath);
    }

    static int debugCount = 1;
    static int indentation = 0;

    /**
     * All debug output shares one counter and indent, so this is synchronized. A null message only
     * shifts the indent, and the indent never goes below zero.
     */
    private static synchronized void debugPrint(String message, int indentationChange)
    {
        indentation += indentationChange;
        if (indentation < 0) indentation = 0;
        if (message == null) return;
        String padding = "";
        for (int i = 0; i < indentation; i++) padding += " ";
        System.err.println(debugCount + " " + padding + message);
        debugCount++;
    }

    public static void debugPrint(String message)
    {
        debugPrint(message, 0);
    }

    /**
     * Prints the message first, then indents later messages until the matching debugExit().
     */
    public static void debugEnter(String message)
    {
        debugPrint(message);
        debugPrint(null, 1);
    }

    public static void debugExit()
    {
        debugPrint(null, -1);
    }
}
