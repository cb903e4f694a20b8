package boltzmann.gui;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;

import javax.swing.JFileChooser;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileSystemView;

/**
* Subclass to allow access to the active file filter
* at any point -- not just after the approve button is pressed
* 
*
*/
public class JFileChooser2 extends JFileChooser
{
	
	static final long serialVersionUID = 1L;
	
	/**
	 * Cached active filter, kept current by Handler so callers can read it before the dialog is
	 * approved.
	 */
	FileFilter fileFilter;
	
	public JFileChooser2()
	{
		super();
		initialize();
		addPropertyChangeListener(new Handler());
	}
	
	/**
	 * @param currentDirectory
	 */
	public JFileChooser2(File currentDirectory)
	{
		super(currentDirectory);
		initialize();
		addPropertyChangeListener(new Handler());
		
	}

	/**
	 * @param currentDirectory
	 * @param fsv
	 */
	public JFileChooser2(File currentDirectory, FileSystemView fsv)
	{
		super(currentDirectory, fsv);
		initialize();
		addPropertyChangeListener(new Handler());
	}

	/**
	 * @param fsv
	 */
	public JFileChooser2(FileSystemView fsv)
	{
		super(fsv);
		initialize();
		addPropertyChangeListener(new Handler());
	}

	/**
	 * @param currentDirectoryPath
	 */
	public JFileChooser2(String currentDirectoryPath)
	{
		super(currentDirectoryPath);
		initialize();
		addPropertyChangeListener(new Handler());
	}

	/**
	 * @param currentDirectoryPath
	 * @param fsv
	 */
	public JFileChooser2(String currentDirectoryPath, FileSystemView fsv)
	{
		super(currentDirectoryPath, fsv);
		initialize();
		addPropertyChangeListener(new Handler());
	}

	/**
	 * This method initializes the fileFilter
	 * 
	 */
	protected void initialize() {
		// Start with the first choosable filter; later changes
		// are tracked through property change events
		FileFilter[] filters = super.getChoosableFileFilters();
		
		// An empty or null filter list leaves the cached filter null; otherwise the first
		// choosable filter is taken.
		if(filters == null)
		{
			fileFilter = null;
		}
		else if(filters.length == 0)
		{
			fileFilter = null;
		}
		else
		{
			fileFilter = filters[0];
		};
		
	}

	/**
	 * @return the fileFilter
	 */
	public FileFilter getActiveFileFilter()
	{
		return fileFilter;
	}
	
	protected class Handler implements PropertyChangeListener
	{
		/* (non-Javadoc)
		 * @see java.beans.PropertyChangeListener#propertyChange(java.beans.PropertyChangeEvent)
		 */
		public void propertyChange(PropertyChangeEvent e)
		{
			// Track changes of the active file filter
			if(e.getPropertyName().equals(FILE_FILTER_CHANGED_PROPERTY))
			{
				// The new value may be null when the filter is cleared.
				fileFilter = (FileFilter) e.getNewValue();
			}
		}
		
	}

}
