package boltzmann;

import java.applet.Applet;
import java.awt.BorderLayout;

import javax.swing.JLabel;

/**
 * A class that handles running the program in an applet.
 * 
 */
public class BoltzmannApplet extends Applet
{
	static final long serialVersionUID = 1L;
	
	Main main;
	
	/**
	 * Only one instance may run per page because Main.appletRunning is static; a second instance
	 * shows a label and leaves main null.
	 */
	public void init()
	{
		// If there is already and instance of this applet running on this page...
		if(Main.appletRunning == true)
		{
			// Add a blurb about that.
			add(new JLabel("An instance of the Boltzmann Applet is already running."));
		}
		else // Lets run this applet.
		{
			main = new Main(this);  // Initialize GUIGlobal and other variables.
			setLayout(new BorderLayout());
			add(GUIGlobal.main.mainPanel, BorderLayout.CENTER);
		}
	}
	public void start()
	{
		// Nothing here for now.
	}
	public void stop()
	{
		// Nothing here for now.
	}
	public void destroy()
	{
		// Tell the main applet that we're closing (only if this instance started it).
		if(main != null && Main.appletRunning==true)
		{
			main.appletClosing();

			// reset everything... 
			GUIGlobal.resetStaticVars();
		}
	}
	
	public String getSimulationData()
	{
		return "Not Yet Implemented";
	}
}
