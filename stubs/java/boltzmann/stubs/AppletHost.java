/*
 * Stand-in for the browser's applet host, which current Java no longer has; for trials only, not
 * part of the product. It does the host's part and no more: shows the applet in a frame, calls
 * init() and start(), and stop() and destroy() when the frame closes.
 */
package boltzmann.stubs;

import boltzmann.BoltzmannApplet;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class AppletHost
{
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				final BoltzmannApplet applet = new BoltzmannApplet();
				JFrame frame = new JFrame("Applet");
				frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
				frame.add(applet);
				// No AppletStub is set, so getParameter fails here, unlike in a browser.
				applet.init();
				applet.start();
				frame.addWindowListener(new WindowAdapter() {
					public void windowClosing(WindowEvent e)
					{
						applet.stop();
						applet.destroy();
					}
				});
				frame.pack();
				frame.setVisible(true);
			}
		});
	}
}
