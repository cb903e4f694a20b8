package boltzmann;

/**
 * A JPanel that displays its title, and a collapse button.
 * 
 */

public class CollapsiblePanel extends CollapsablePanel
{
	static final long serialVersionUID = 1L;
	
	/**
	 * Public name used outside the package; all behavior is inherited.
	 */
	public CollapsiblePanel(String title, boolean keepSize)
	{
		super(title, keepSize);
	}
}
