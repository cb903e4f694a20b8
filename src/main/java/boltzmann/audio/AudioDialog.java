/*
 * Shows a modeless dialog that lets the user change the AudioCore singleton's mute state, channel
 * 0 instrument and pitch range. The controls start from the core's current values. Opening the
 * dialog pauses the animation thread, and windowClosed resumes it, so every way of closing goes
 * through dispose. OK writes all four settings back before closing; Cancel and the window's close
 * button discard them.
 */
package boltzmann.audio;

import boltzmann.GUIGlobal;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;

/**
 * AudioDialog
 * The user can access the AudioDialog to change audio settings.
 */
public class AudioDialog extends JDialog
	implements ActionListener, WindowListener {

	private static final long serialVersionUID = 5384704965388611441L;

	JButton okButton = new JButton("OK");
	JButton cancelButton = new JButton("Cancel");
	JCheckBox muteCheckBox =
		new JCheckBox("Mute Audio",AudioCore.getInstance().getMute(0));
	JComboBox instrumentSelector =
		new JComboBox(AudioCore.getInstance().getInstrumentList().toArray());
	JSpinner lowerPitch =
		new JSpinner(new SpinnerNumberModel(
				AudioCore.getInstance().getPitchMin(),0,127,1));
	JSpinner upperPitch =
		new JSpinner(new SpinnerNumberModel(
				AudioCore.getInstance().getPitchMax(),0,127,1));

	/**
	 * Constructor
	 * Display the OK, Cancel, Mute Audio, instrument and pitch controls.
	 */
	public AudioDialog() {
		
		// The main frame owns the dialog. This two-argument constructor makes it modeless, so the
		// constructor returns once the dialog is shown.
		super((JFrame) GUIGlobal.main.mainContainer,"Sound Effects");
		this.addWindowListener(this);

		// pause(1) here is matched by pause(-1) in windowClosed, which runs after either button
		// disposes the dialog.
		if (GUIGlobal.animThread != null)
			GUIGlobal.animThread.pause(1);

		getRootPane().setDefaultButton(okButton);

		JPanel mainPanel = new JPanel();
		mainPanel.setLayout(new BoxLayout(mainPanel,BoxLayout.Y_AXIS));
		JPanel contentPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,3,3));

		// The combo box index equals the MIDI program number because getInstrumentList adds
		// instruments in order from index 0. The same index is passed back to setInstrument when
		// OK is pressed.
		instrumentSelector.setSelectedIndex(
				AudioCore.getInstance().getInstrument(0));
		contentPanel.add(instrumentSelector);
		contentPanel.add(Box.createHorizontalStrut(10));
		muteCheckBox.setSelected(AudioCore.getInstance().getMute(0));
		contentPanel.add(muteCheckBox);
		mainPanel.add(contentPanel);
		
		contentPanel = new JPanel(new FlowLayout(FlowLayout.CENTER,3,3));
		lowerPitch.setValue(AudioCore.getInstance().getPitchMin());
		contentPanel.add(new JLabel("Minimum Pitch: "));
		contentPanel.add(lowerPitch);
		contentPanel.add(Box.createHorizontalStrut(10));
		upperPitch.setValue(AudioCore.getInstance().getPitchMax());
		contentPanel.add(new JLabel("Maximum Pitch: "));
		contentPanel.add(upperPitch);
		mainPanel.add(contentPanel);
		
		JPanel buttonPanel =
			new JPanel(new FlowLayout(FlowLayout.CENTER,3,3));
		okButton.addActionListener(this);
		cancelButton.addActionListener(this);
		buttonPanel.add(okButton);
		buttonPanel.add(cancelButton);
		buttonPanel.setBorder(BorderFactory.createEtchedBorder());

		mainPanel.add(buttonPanel);
		getContentPane().add(mainPanel); 
		
		pack();
		// The packed size is enlarged to leave margin. For example, a packed 400 by 100 dialog
		// becomes 500 by 120.
		setSize(new Dimension((int) (getSize().width * 1.25f),(int)(getSize().height * 1.2f)));
		JFrame mainFrame = ((JFrame)GUIGlobal.main.mainContainer);
		Point p = new Point(0,0);
		SwingUtilities.convertPointToScreen(p,mainFrame);
		// Converting (0,0) gives the frame's screen origin, and half of each size difference is
		// added to center the dialog. For example, an 800-wide frame and a 500-wide dialog give an
		// x offset of 150.
		setLocation(p.x+(mainFrame.getSize().width - getSize().width)/2,
				p.y+(mainFrame.getSize().height - getSize().height)/2);
		setVisible(true);

	}

	/**
	 * Handle actions for the OK and Cancel buttons.
	 * OK applies setting selected and Cancel closes the AudioDialog.
	 */
	public void actionPerformed(ActionEvent e) {
		
		if (e.getSource() == cancelButton) {
			
			this.setVisible(false);
			this.dispose();
			
		} else if (e.getSource() == okButton) {
			
			// setMute mutes or unmutes every channel, while the checkbox was read from channel 0
			// only.
			AudioCore.getInstance().setMute(muteCheckBox.isSelected());
			AudioCore.getInstance().setInstrument(0,instrumentSelector.getSelectedIndex());
			// The cast holds because the SpinnerNumberModel was built from int values, so it
			// yields Integer.
			AudioCore.getInstance().setPitchMin(((Integer) lowerPitch.getValue()).intValue());
			AudioCore.getInstance().setPitchMax(((Integer) upperPitch.getValue()).intValue());
			this.setVisible(false);
			this.dispose();
			
		}
		
	}

	/**
	 * Nothing happens special, here.
	 */
	public void windowActivated(WindowEvent e) {}
	
	
	/**
	 * Resume the simulation.
	 */
	public void windowClosed(WindowEvent e) {
		
		// This runs once the dialog is disposed, whichever path closed it.
		if (GUIGlobal.animThread != null)
			GUIGlobal.animThread.pause(-1);
		
	}
	
	
	/**
	 * Resume the simulation.
	 */
	public void windowClosing(WindowEvent e) {
		
		// Closing with the window button is Cancel; its dispose makes windowClosed resume.
		cancelButton.doClick(0);
		
	}
	
	
	/**
	 * Nothing happens special, here.
	 */
	public void windowDeactivated(WindowEvent e) {
		
	}
	
	/**
	 * Nothing happens special, here.
	 */
	public void windowDeiconified(WindowEvent e) {
		
	}
	
	/**
	 * Nothing happens special, here.
	 */
	public void windowIconified(WindowEvent e) {}


	/**
	 * Nothing happens special, here.
	 */
	public void windowOpened(WindowEvent e) {}

}
