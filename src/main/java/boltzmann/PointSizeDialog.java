/*
 * A modal dialog for choosing the trace point size. The constructor pauses the animation thread,
 * builds the form, centres it over the main frame and shows it, so construction blocks until the
 * dialog is dismissed. OK parses the field, clamps the value to 1..20 and stores it in
 * GUIGlobal.tracePointSize. Cancel and the close box dispose without changing the setting.
 */
package boltzmann;

import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.NumberFormat;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Class used to create a dialog box for setting the trace point size.
 */

//----------------------------------------------------------------------------//

class PointSizeDialog extends JDialog 
	implements ActionListener,WindowListener
{
	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("Cancel");
	
	JPanel mainPanel = new JPanel(new BorderLayout());
	JPanel buttonPanel = new JPanel();
	JPanel centerPanel = new JPanel();
	JTextField sizeField = new JTextField(3);
	public int size;
	
	public void actionPerformed(ActionEvent e)
	{
		if (e.getSource()==cancelButton)
		{
			setVisible(false);
			dispose();
		}
		else if (e.getSource()==okButton)
		{
			try
			{
				NumberFormat numFormat = NumberFormat.getNumberInstance();
				// parse reads a leading number, so "7.9" gives 7 through intValue and "7px" gives
				// 7. Text with no leading number throws, gets reported, and the dialog stays open.
				size = numFormat.parse(sizeField.getText()).intValue();
				
                // Out-of-range input is clamped rather than rejected, e.g. 0 becomes 1 and 35
                // becomes 20.
                if (size<1) size=1;
				if (size>20) size=20;
						
				setVisible(false);
				GUIGlobal.tracePointSize = size;
				
				dispose();
			}
			catch (Exception ex) //number parse exception
			{
				Main.reportError(null, ex);
			}
		}
	}
	
	public void windowActivated(WindowEvent e){ }
	public void windowClosed(WindowEvent e){ 
		// Pairs with the pause(1) in the constructor, once dispose has closed the window.
		if (GUIGlobal.animThread!=null) GUIGlobal.animThread.pause(-1);}
	public void windowClosing(WindowEvent e){cancelButton.doClick(0);} // as Cancel; windowClosed resumes
	public void windowDeactivated(WindowEvent e){ }
	public void windowDeiconified(WindowEvent e){ }
	public void windowIconified(WindowEvent e){ }
	public void windowOpened(WindowEvent e){ }
	
	public PointSizeDialog(int size)
	{
		super((JFrame)GUIGlobal.main.mainContainer,true);
		this.size = size;
		
		addWindowListener(this);
		// This must run before setVisible(true), which blocks for a modal dialog.
		if (GUIGlobal.animThread!=null) GUIGlobal.animThread.pause(1);
		
		getRootPane().setDefaultButton(okButton);
	
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		mainPanel.add(buttonPanel,"South");
		
		centerPanel.add(new JLabel("Set the point size in pixels (1-20)"));
		sizeField.setText(""+size);	
		centerPanel.add(sizeField);
		mainPanel.add(centerPanel,"Center");		
		
		getContentPane().add(mainPanel);
		pack();
		
		//Centre the dialog over the main frame
		JFrame mainFrame = (JFrame)GUIGlobal.main.mainContainer;
		Point p = new Point(0,0);
		SwingUtilities.convertPointToScreen(p,mainFrame);
		// Offsets by half the size difference, e.g. a 300-wide dialog over an 800-wide frame sits
		// 250 pixels in from the frame's left edge.
		setLocation(p.x+(mainFrame.getSize().width-getSize().width)/2,
			p.y+(mainFrame.getSize().height-getSize().height)/2);
		setVisible(true);
	}
}
