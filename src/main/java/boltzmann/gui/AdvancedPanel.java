/*
 * Builds the collapsible "Advanced" panel: a read-only frame-rate readout, three checkboxes for
 * file output and RDF intensity, and a reaction-mode sub-panel whose text fields are stored in
 * GUIGlobal for other code to read and fill. actionPerformed is the one listener for those
 * checkboxes and for both activation-energy fields. It pauses the animation thread around each
 * event and writes the user's choice into GUIGlobal or the physics object. An energy entry also
 * restarts the simulation and refreshes the temperatures and predictions.
 */
package boltzmann.gui;

import boltzmann.CollapsiblePanel;
import boltzmann.Const;
import boltzmann.GUIGlobal;
import boltzmann.Main;
import boltzmann.Predictor;
import boltzmann.Units;

import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DecimalFormat;
import java.text.NumberFormat;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

public class AdvancedPanel extends CollapsiblePanel  implements ActionListener {

	
	
	static final long serialVersionUID = 1L;

	
	/**
	 * Updates the shown text and the stored rate together; with the "0.0" pattern a rate of 29.97
	 * is shown as "30.0fps".
	 */
	public void setFps(final double frameRate) {
		fpsField.setText(df.format(frameRate) + "fps");
		fps = frameRate;
	}
	
	/**
	 * Stores the rate without touching fpsField, so the shown text keeps its old value until
	 * setFps is called again.
	 */
	public void setFpsInternal(final double frameRate) {
		fps = frameRate;
	}
	
	public double getFpsInternal() {
		return fps;
	}
	
	private double fps = 0;
	private JTextField fpsField = null;
	public JCheckBox avgBox = null;
	public JCheckBox positionBox;
	public JCheckBox rdfBox;
	public JPanel miscAdvancedPanelElements;
	public JPanel reactionModePanel;
	private DecimalFormat df = new DecimalFormat("0.0");
	/**
	 * Created in setupReactionModePanel with the starting energies; actionPerformed copies each
	 * newly entered pair into it and repaints it.
	 */
	ActivationEnergyPanel eaPanel;
	/**
	 * Only created outside an applet, so as an applet it stays null and its branch in
	 * actionPerformed can never match an event source.
	 */
	private JCheckBox chkSuppressReverseReaction;
	
	

public AdvancedPanel() {
super("Advanced",false);
BoxLayout layout = new BoxLayout(this, BoxLayout.Y_AXIS);
setLayout(layout);
setupAdvancedPanel();

};









private void setupAdvancedPanel() {
	// Collapsed before any child is added; miscAdvancedPanelElements is added only after all its
	// rows are in place.
	setCollapsed(true);
	miscAdvancedPanelElements  = new JPanel();
	miscAdvancedPanelElements.setLayout(new BoxLayout(miscAdvancedPanelElements, BoxLayout.Y_AXIS));
	JPanel line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
	line.add(new JLabel("Frame Rate"));
	fpsField = new JTextField(4);
	fpsField.setEditable(false);
	fpsField.setToolTipText("Frames per second");
	line.add(fpsField);
	miscAdvancedPanelElements.add(line);
	
	line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
	avgBox = new JCheckBox("Write averages to file", false);
	avgBox.addActionListener(this);
	avgBox.setToolTipText("Enable periodic output");
	line.add(avgBox);
	miscAdvancedPanelElements.add(line);
	
	line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
	positionBox = new JCheckBox("Write positions to file", false);
	positionBox.addActionListener(this);
	positionBox.setToolTipText("Enable periodic output");
	line.add(positionBox);
	miscAdvancedPanelElements.add(line);
	
	line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
	rdfBox = new JCheckBox("Exhaustive RDF calculations", false);
	rdfBox.addActionListener(this);
	rdfBox.setToolTipText("Increase the intensity of background RDF calculations (this also occurs when a cumulative RDF graph is active)");
	line.add(rdfBox);
	miscAdvancedPanelElements.add(line);
	
	// Added once it is complete: the collapsed panel keeps the size it has at this add.
	this.add(miscAdvancedPanelElements);
	
	reactionModePanel = new JPanel();
	setupReactionModePanel(reactionModePanel);
	// The reaction sub-panel and its GUIGlobal fields are always built, but the panel is only
	// shown when reaction mode is on at construction time.
	if(GUIGlobal.reactionMode) this.add(reactionModePanel);
	
	
} 

public void actionPerformed(ActionEvent e) {


	// pause(1) here is matched by pause(-1) at the end; the outer try/catch reports exceptions
	// instead of letting them propagate, so the resume call is still reached.
	if(GUIGlobal.animThread != null) GUIGlobal.animThread.pause(1);
	if (GUIGlobal.debugThreads) System.out.println("MainActionPerformed  " +Thread.currentThread().getPriority());
	try { 
		
		if (e.getSource() == positionBox) {
			if (positionBox.isSelected()) {
				// Checking the box opens the file dialog, which is handed the checkbox; unchecking
				// stops the position output at once.
				new PositionFileDialog(positionBox);
			}
			else {
				GUIGlobal.physics.stopPositionFile();
				
			}
		} else if (e.getSource() == avgBox) {
			
			if (avgBox.isSelected()) {
				GUIGlobal.ofDialog = new OutputFileDialog(); 
			} else {
				GUIGlobal.physics.StopRunAvg();
				
			}
			

		} else if (((e.getSource() == rdfBox))){
			// Only stores the flag in GUIGlobal; the checkbox has no other effect here.
			GUIGlobal.exhaustiveRDF= rdfBox.isSelected();

		} else if(e.getSource() == GUIGlobal.redToBlueField || e.getSource() == GUIGlobal.blueToRedField){
			// Pressing Enter in either field parses both fields. If the second parse fails, the
			// first energy has already been stored, and the error is reported through the inner
			// catch.
			try {
				NumberFormat numFormat = NumberFormat.getNumberInstance();
				// Values are parsed with the default locale's number format and converted from
				// display units to simulation units before storing.
				GUIGlobal.redToBlue = Units.toSim(Units.ENERGY, numFormat.parse(GUIGlobal.redToBlueField.getText()).doubleValue());
				GUIGlobal.blueToRed = Units.toSim(Units.ENERGY, numFormat.parse(GUIGlobal.blueToRedField.getText()).doubleValue());
				
				// Both fields are rewritten from the stored simulation values with 4 digits, so
				// the user sees the value as it round-trips through the units.
				GUIGlobal.blueToRedField.setText(GUIGlobal.format(Units.toDisp(Units.ENERGY, GUIGlobal.blueToRed),4));
				GUIGlobal.redToBlueField.setText(GUIGlobal.format(Units.toDisp(Units.ENERGY, GUIGlobal.redToBlue),4));
				
				eaPanel.redToBlue = GUIGlobal.redToBlue;
				eaPanel.blueToRed = GUIGlobal.blueToRed;
				eaPanel.repaint();
				// restart sim at previous temperature if possible
			
				System.err.println("Rollback temperature: " + Predictor.getRollbackReactionModeTemperature());
				// Restoring the rollback temperature happens only outside an applet, and only when
				// the Predictor returns a value of 0 or more.
				if (!GUIGlobal.main.isApplet()) {
					
					double rollbackTemperature = Predictor.getRollbackReactionModeTemperature();
					if (rollbackTemperature >= 0.0) {
						GUIGlobal.temp[Const.BOTH] = rollbackTemperature;
						GUIGlobal.temp[Const.RED] = rollbackTemperature;
						GUIGlobal.temp[Const.BLUE] = rollbackTemperature;

						GUIGlobal.refreshTemperatureSpinner();
					}
				}
				
				// keep the plot limits unchanged during the restart
				GUIGlobal.allowPlotLimitsChange = false;
				GUIGlobal.main.restartSim();
				GUIGlobal.allowPlotLimitsChange = true;
				
				if(!GUIGlobal.main.isApplet()) {
					
					// After the restart, the prediction field is black when Predictor reports an
					// accurate blue prediction and red otherwise.
					if(Predictor.isBlueAccurate)GUIGlobal.bluePredField.setForeground(Color.BLACK);
					else GUIGlobal.bluePredField.setForeground(Color.RED);

					// A NaN result leaves all three temperatures as they are, but the spinner is
					// refreshed either way.
					double temp = Predictor.predictBluePercent();
					if (!Double.isNaN(temp)) {
						GUIGlobal.temp[Const.BOTH] = temp;
						GUIGlobal.temp[Const.RED] = temp;
						GUIGlobal.temp[Const.BLUE] = temp;
					}
					GUIGlobal.refreshTemperatureSpinner();
				}
				// A negative statName is passed with limits 0 and 0; otherwise the limits come
				// from minStat and maxStat, indexed by statColor and then statName.
				if (GUIGlobal.statName < 0 ) Predictor.setActiveStat(GUIGlobal.statName, 0, 0 );
				else Predictor.setActiveStat(
						GUIGlobal.statName, GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName],
						GUIGlobal.maxStat[GUIGlobal.statColor][GUIGlobal.statName]);
		
			} catch (Exception ex) {
				Main.reportError("Enter a valid number for the activation energy", ex);
				
			}
		} else if (e.getSource() == chkSuppressReverseReaction)
		{
			// Suppressing the reverse reaction both locks the blue-to-red energy field and clears
			// the flag that permits that reaction; unchecking restores both.
			if (chkSuppressReverseReaction.isSelected())
			{
				GUIGlobal.blueToRedField.setEnabled(false);
				GUIGlobal.allowReactionBlueToRed = false;
				
				
				}
				
			else 
			{
				GUIGlobal.blueToRedField.setEnabled(true);
				GUIGlobal.allowReactionBlueToRed = true;
				}
		}
		
	} catch (Exception ex) {
		// Any other exception from the handlers is reported with no message of its own.
		Main.reportError(null, ex);
		
	}
	if (GUIGlobal.debugThreads) System.out.println("~MainActionPerformed");
	if(GUIGlobal.animThread != null) GUIGlobal.animThread.pause(-1);

	}









/**
 * Adds five rows: the energy diagram, two count/energy rows, and the simulated and predicted
 * average rows; outside an applet a sixth row holds the suppress checkbox. If any step throws, the
 * error is reported and the fields after that step stay unset.
 */
private void setupReactionModePanel(JPanel reactionModePanel){
	try {
		BoxLayout layout = new BoxLayout(reactionModePanel, BoxLayout.Y_AXIS);
		reactionModePanel.setLayout(layout);

		JPanel line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
		// Takes the current GUIGlobal energies in simulation units, the same values that are
		// formatted into the two fields below.
		eaPanel = new ActivationEnergyPanel(GUIGlobal.redToBlue, GUIGlobal.blueToRed);
		line.add(eaPanel);
		reactionModePanel.add(line);
		

		line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
		line.add(new JLabel("<html><font color=red>Red#"));
		GUIGlobal.redNumField = new JTextField(3);
		// The particle counts are shown here but not set in this class.
		GUIGlobal.redNumField.setEditable(false);
		GUIGlobal.redNumField.setToolTipText("# of red particles in the arena");
		line.add(GUIGlobal.redNumField);

		line.add(new JLabel("<html><center>E<sub>a</sub><font color=red>Red</font>&#8594<font color=blue>Blue</font>"));
		GUIGlobal.redToBlueField = new JTextField(4);
		GUIGlobal.redToBlueField.setText(GUIGlobal.format(Units.toDisp(Units.ENERGY, GUIGlobal.redToBlue),4));
		GUIGlobal.redToBlueField.setHorizontalAlignment(JTextField.RIGHT);
		// Registering this panel as listener makes Enter in the field run the energy branch of
		// actionPerformed.
		GUIGlobal.redToBlueField.addActionListener(this);
		GUIGlobal.redToBlueField.setToolTipText("Activation energy required for a red-to-blue reaction");
		line.add(GUIGlobal.redToBlueField);

		reactionModePanel.add(line);

		line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
		line.add(new JLabel("<html><font color=blue>Blue#"));
		GUIGlobal.blueNumField = new JTextField(3);
		GUIGlobal.blueNumField.setEditable(false);
		GUIGlobal.blueNumField.setToolTipText("# of blue particles in the arena");
		line.add(GUIGlobal.blueNumField);

		line.add(new JLabel("<html><center>E<sub>a</sub><font color=red>Red</font>&#8592;<font color=blue>Blue</font>"));
		GUIGlobal.blueToRedField = new JTextField(4);
		GUIGlobal.blueToRedField.setText(GUIGlobal.format(Units.toDisp(Units.ENERGY, GUIGlobal.blueToRed),4));
		GUIGlobal.blueToRedField.setHorizontalAlignment(JTextField.RIGHT);
		GUIGlobal.blueToRedField.addActionListener(this);
		GUIGlobal.blueToRedField.setToolTipText("Activation energy required for a blue-to-red reaction");
		line.add(GUIGlobal.blueToRedField);

		reactionModePanel.add(line);

		line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
		line.add(new JLabel(" Avg Blue #"));
		GUIGlobal.blueAvgField = new JTextField(4);
		GUIGlobal.blueAvgField.setEditable(false);
		GUIGlobal.blueAvgField.setToolTipText("Simulated average # of blue particles in the arena");
		line.add(GUIGlobal.blueAvgField);
		line.add(new JLabel("Wid"));
		GUIGlobal.blueWidField = new JTextField(4);
		GUIGlobal.blueWidField.setEditable(false);
		GUIGlobal.blueWidField.setToolTipText("Simulated average RMS deviation");
		line.add(GUIGlobal.blueWidField);
		reactionModePanel.add(line);
		

		line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
		line.add(new JLabel("Pred Blue #"));
		GUIGlobal.bluePredField = new JTextField(4);
		GUIGlobal.bluePredField.setEditable(false);
		GUIGlobal.bluePredField.setToolTipText("Theoretical average # of blue particles in the arena");
		line.add(GUIGlobal.bluePredField);
		line.add(new JLabel("Wid"));
		GUIGlobal.blueWidPredField = new JTextField(4);
		GUIGlobal.blueWidPredField.setEditable(false);
		GUIGlobal.blueWidPredField.setToolTipText("Theoretical average RMS deviation");
		line.add(GUIGlobal.blueWidPredField);
		reactionModePanel.add(line);
		
		// The suppress-reverse checkbox is only offered outside an applet, matching the applet
		// checks in actionPerformed.
		if(!GUIGlobal.main.isApplet())
		{	line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3,3));
		chkSuppressReverseReaction = new JCheckBox("Suppress reverse reaction", false);
		chkSuppressReverseReaction.addActionListener(this);
		chkSuppressReverseReaction.setToolTipText("Inhibit blue-to-red reactions");
		line.add(chkSuppressReverseReaction);
		reactionModePanel.add(line);
		}
	}catch(Exception e) {
		Main.reportError("Error initializing the Reaction Mode Panel", e);}
}



}
