/*
 * Lays out the controls in a scrolling column of collapsible panels beside the arena. Each control
 * is stored in a GUIGlobal field and reports to this object's actionPerformed or stateChanged,
 * which find the control by comparing the event source. A handler either adjusts the running
 * Physics in place or rebuilds everything through restartSim. restartSim stops the animation,
 * update and physics threads, reads every setting into ArenaInfo, BasicPartInfo, FullStatInfo and
 * MiscInfo, builds a new Physics and starts new threads. The adjusting flag and GUIGlobal.changing
 * silence the listeners while code moves controls, and settings files are plain Properties files.
 */
package boltzmann;

import boltzmann.audio.AudioDialog;
import boltzmann.gui.AdvancedPanel;
import boltzmann.gui.EnablableComboBoxModel;
import boltzmann.gui.JFileChooser2;
import boltzmann.gui.LineItemVetoComboBoxModel;

import java.applet.Applet;
import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.NumberFormat;
import java.util.Properties;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.JToggleButton;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

/**
 * The start of the program, as a desktop window or inside the applet: builds the arena and every
 * control that GUIGlobal holds, joins each control to its job, and (re)starts the simulation.
 *
 * @see GUIGlobal
 */
public class Main implements ActionListener, ChangeListener
{
	/**
	 * True while an applet instance runs on the page; a second applet shows a label instead.
	 */
	public static boolean appletRunning = false;

	/**
	 * mainPanel puts the controls' scroll pane on the west and the arena in the centre; leftPanel
	 * is the column of control panels that fitControls sizes again.
	 */
	public JPanel mainPanel, leftPanel;
	/**
	 * The window (a JFrame) or the applet that holds mainPanel.
	 */
	public Container mainContainer;

	/**
	 * Null for the desktop window; it decides whether a menu bar is built and whether the frame is
	 * packed.
	 */
	private Applet applet;
	/**
	 * The one monitor shared by waitFor, which the physics thread calls, and wakePhysics, which
	 * the GUI calls.
	 */
	private final Object wakeLock = new Object();
	/**
	 * Set while the code itself moves a control, so that its listener does not act on it.
	 */
	private boolean adjusting = false;

	/**
	 * Its index is the dimension minus one: index 0 is 1D and index 2 is 3D.
	 */
	private JComboBox<String> dimensionCombo;
	private JCheckBox rainbowBox;
	/**
	 * These items are built only with the desktop menu bar, so inside an applet they stay null and
	 * no event source ever equals them.
	 */
	private JMenuItem simOptionsItem, soundItem, pointSizeItem, saveItem, loadItem;
	private JCheckBoxMenuItem traceItem;

	public static void main(final String[] args)
	{
		// The window is built on the Swing event thread, where every later listener call also
		// runs.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				Main main = new Main(null);
				// The constructor has already started a simulation with the defaults. A
				// configuration named as the first argument is loaded over it, the panels it may
				// change are sized again, and the simulation restarts with the loaded settings.
				if (args.length > 0) {
					ConfigLoader.LoadConfig(main, args[0], ConfigLoader.ConfigType.PROGRAM);
					main.fitControls();
					main.restartSim();
				}
			}
		});
	}

	/**
	 * @param applet the applet that shows the program, or null for the desktop window
	 */
	public Main(Applet applet)
	{
		this.applet = applet;
		// Set first, because reportError and GLPanel's click and resize handlers reach this
		// instance through GUIGlobal.main.
		GUIGlobal.main = this;
		if (applet != null) {
			// It stays true until appletClosing clears it.
			appletRunning = true;
			mainContainer = applet;
		} else
			mainContainer = new JFrame("Hard-Sphere Gas");

		// The arena starts at 500 by 500 simulation length units, which is 500 by 500 pixels at
		// 100% zoom.
		GUIGlobal.xSize = GUIGlobal.ySize = 500;
		GUIGlobal.red = Color.RED;
		GUIGlobal.blue = Color.BLUE;
		GUIGlobal.bg = Color.WHITE;
		GUIGlobal.divColor = Color.DARK_GRAY;
		GUIGlobal.pistonColor = Color.GRAY;
		GUIGlobal.left3DColor = GUIGlobal.right3DColor = new Color(235, 235, 235);
		GUIGlobal.top3DColor = GUIGlobal.bottom3DColor = new Color(225, 225, 225);
		GUIGlobal.front3DColor = GUIGlobal.back3DColor = new Color(245, 245, 245);

		// The colours must be set before this line, because GLPanel's constructor reads
		// GUIGlobal.bg for its background.
		GUIGlobal.arena = new GLPanel();
		JPanel controls = new JPanel();
		controls.setLayout(new BoxLayout(controls, BoxLayout.Y_AXIS));
		// The panels stack in this order from top to bottom; each one stores its controls in
		// GUIGlobal as it is built.
		controls.add(buildAnimationPanel());
		controls.add(buildParticlePanel());
		controls.add(buildDualParticlePanel());
		// In the NORTH of a BorderLayout the statistics panel keeps its preferred height instead
		// of being stretched by the vertical BoxLayout.
		JPanel statisticsWrapper = new JPanel(new BorderLayout());
		statisticsWrapper.add(buildStatisticsPanel(), BorderLayout.NORTH);
		controls.add(statisticsWrapper);
		controls.add(buildPressurePanel());
		controls.add(buildOptionsPanel());
		controls.add(buildPistonPanel());
		// Built here because stopThreads and fileDone later reach its positionBox and avgBox.
		GUIGlobal.advancedPanel = new AdvancedPanel();
		JPanel advancedWrapper = new JPanel(new BorderLayout());
		advancedWrapper.add(GUIGlobal.advancedPanel, BorderLayout.NORTH);
		controls.add(advancedWrapper);

		// The controls keep their own heights at the top of the panel.
		JPanel top = new JPanel(new BorderLayout());
		top.add(controls, BorderLayout.NORTH);
		leftPanel = new JPanel(new BorderLayout());
		leftPanel.add(top, BorderLayout.CENTER);
		JScrollPane leftScroll = new JScrollPane(leftPanel, JScrollPane.VERTICAL_SCROLLBAR_ALWAYS,
				JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
		// The controls scroll, so the window's height follows the arena's.
		leftScroll.setPreferredSize(new Dimension(leftPanel.getPreferredSize().width + 20, 300));
		// One arrow click or wheel step scrolls 16 pixels instead of the default single pixel.
		leftScroll.getVerticalScrollBar().setUnitIncrement(16);
		mainPanel = new JPanel(new BorderLayout());
		mainPanel.add(leftScroll, BorderLayout.WEST);
		mainPanel.add(GUIGlobal.arena, BorderLayout.CENTER);

		// Only the desktop window gets a menu bar. Zoom sets the window size and zoom after pack
		// and setVisible, when the frame has a laid-out size.
		if (applet == null) {
			JFrame frame = (JFrame) mainContainer;
			frame.setJMenuBar(buildMenuBar());
			frame.getContentPane().add(mainPanel);
			frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
			frame.pack();
			frame.setVisible(true);
			Zoom.initWindowSizeAndZoom();
		}

		// The statistics menu must match the starting dimension before restartSim, whose
		// selectStatistic reads the menu's selection.
		offerStatistics();
		restartSim();
	}

	/**
	 * Sizes the control panels, and the window, again after a module has moved and shown them.
	 */
	private void fitControls()
	{
		// fit works from the innermost panels outwards, so an outer panel's preferred size already
		// includes its children's new fixed sizes.
		fit(leftPanel);
		// The scroll pane is an ancestor of leftPanel, not its parent, so it is found by class.
		// Its width is the column's new preferred width plus 20 pixels for the vertical scroll
		// bar, which is always shown.
		JScrollPane leftScroll = (JScrollPane) SwingUtilities.getAncestorOfClass(JScrollPane.class, leftPanel);
		leftScroll.setPreferredSize(new Dimension(leftPanel.getPreferredSize().width + 20, 300));
		if (applet == null)
			((JFrame) mainContainer).pack();
	}

	/**
	 * Recurses depth first. Each open CollapsiblePanel first loses its fixed sizes, so
	 * getPreferredSize measures its present contents rather than returning the old fixed size, and
	 * then that size is fixed as preferred, minimum and maximum. Collapsed panels are left as they
	 * are.
	 */
	private static void fit(Container container)
	{
		for (Component child : container.getComponents())
			if (child instanceof Container)
				fit((Container) child);
		if (container instanceof CollapsiblePanel && !((CollapsiblePanel) container).isCollapsed()) {
			container.setPreferredSize(null);
			container.setMinimumSize(null);
			container.setMaximumSize(null);
			Dimension size = container.getPreferredSize();
			container.setPreferredSize(size);
			container.setMinimumSize(size);
			container.setMaximumSize(size);
		}
	}

	public boolean isApplet()
	{
		return applet != null;
	}

	//-- Building the controls -------------------------------------------------------------------

	private static JPanel line(Component... components)
	{
		// One centred row of components with 3-pixel gaps, used for every line of controls.
		JPanel line = new JPanel(new FlowLayout(FlowLayout.CENTER, 3, 3));
		for (Component c : components)
			line.add(c);
		return line;
	}

	/**
	 * A read-only field that the program writes values into.
	 */
	private static JTextField readout(int columns)
	{
		JTextField field = new JTextField(columns);
		field.setEditable(false);
		return field;
	}

	/**
	 * Buttons, toggles, radios, menu items and spinners built by these helpers all report to this
	 * object.
	 */
	private JButton button(String text)
	{
		JButton button = new JButton(text);
		button.addActionListener(this);
		return button;
	}

	/**
	 * The shared group lets only one toggle of the group be selected at a time.
	 */
	private JToggleButton toggle(String text, ButtonGroup group)
	{
		JToggleButton button = new JToggleButton(text);
		button.addActionListener(this);
		group.add(button);
		return button;
	}

	private JRadioButton radio(String text, ButtonGroup group, boolean selected)
	{
		JRadioButton button = new JRadioButton(text, selected);
		button.addActionListener(this);
		group.add(button);
		return button;
	}

	/**
	 * Only spinners built here get both listeners. The speed and zoom spinners add a change
	 * listener themselves, and the red and blue spinners of the particle mix have no listener, so
	 * they take effect only at the next restart.
	 */
	private JSpinner spinner(SpinnerNumberModel model)
	{
		JSpinner spinner = new JSpinner(model);
		spinner.addChangeListener(this);
		// Enter in the field commits it; text that does not parse is reported.
		((JSpinner.DefaultEditor) spinner.getEditor()).getTextField().addActionListener(this);
		return spinner;
	}

	/**
	 * The vertical BoxLayout stacks each line of controls added to the panel.
	 */
	private CollapsiblePanel collapsible(String title)
	{
		CollapsiblePanel panel = new CollapsiblePanel(title, false);
		panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
		return panel;
	}

	private Component buildAnimationPanel()
	{
		CollapsiblePanel panel = collapsible("Animation");
		GUIGlobal.startButton = button("Start");
		GUIGlobal.startButton.setToolTipText("Restart the simulation with the current settings");
		GUIGlobal.pauseButton = button("Pause");
		GUIGlobal.nextFrameButton = button("Next Frame");
		GUIGlobal.timeReverseButton = button("Reverse");
		GUIGlobal.timeReverseButton.setToolTipText("Reverse time");
		// Called only after the reverse button exists.
		GUIGlobal.setTimeReversed(false);
		panel.add(line(GUIGlobal.startButton, GUIGlobal.pauseButton, GUIGlobal.nextFrameButton));
		// The speed spinner steps through the names in Const.SIMULATION_SPEED_NAMES; "1x" is the
		// reference that timeStep measures the others against.
		GUIGlobal.speedSpinner = new JSpinner(new SpinnerListModel(Const.SIMULATION_SPEED_NAMES));
		GUIGlobal.speedSpinner.setValue("1x");
		GUIGlobal.speedSpinner.addChangeListener(this);
		((JSpinner.DefaultEditor) GUIGlobal.speedSpinner.getEditor()).getTextField().setColumns(4);
		GUIGlobal.timeField = readout(8);
		panel.add(line(GUIGlobal.timeReverseButton, new JLabel("Speed"), GUIGlobal.speedSpinner,
				new JLabel("Time"), GUIGlobal.timeField));
		return panel;
	}

	private Component buildParticlePanel()
	{
		GUIGlobal.particlePanel = collapsible("Particles");
		// Ranges in display units: 0 to 1000 particles, radius 0.1 to 10 nm, mass 0.1 to 1000 amu,
		// temperature 1 to 100000 K in steps of 10.
		GUIGlobal.particleSpinner = spinner(new SpinnerNumberModel(GUIGlobal.partCount, 0, 1000, 1));
		GUIGlobal.radLabel = new JLabel("Radius (nm)");
		GUIGlobal.radSpinner = spinner(new SpinnerNumberModel(GUIGlobal.defRadius, 0.1, 10.0, 0.1));
		GUIGlobal.massLabel = new JLabel("Mass (amu)");
		GUIGlobal.massSpinner = spinner(new SpinnerNumberModel((double) GUIGlobal.defMass, 0.1, 1000.0, 1.0));
		GUIGlobal.tempLabel = new JLabel("Temperature (K)");
		GUIGlobal.tempSpinner = spinner(new SpinnerNumberModel((double) GUIGlobal.defTemp, 1.0, 100000.0, 10.0));
		GUIGlobal.temperatureField = readout(6);
		GUIGlobal.particlePanel.add(line(new JLabel("Number"), GUIGlobal.particleSpinner,
				GUIGlobal.radLabel, GUIGlobal.radSpinner));
		GUIGlobal.particlePanel.add(line(GUIGlobal.massLabel, GUIGlobal.massSpinner,
				GUIGlobal.tempLabel, GUIGlobal.tempSpinner));
		GUIGlobal.particlePanel.add(line(new JLabel("Gas temperature"), GUIGlobal.temperatureField,
				new JLabel("K")));
		// Each colour starts at the defaults; restartSim overwrites these values from the
		// spinners.
		for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++) {
			GUIGlobal.rad[c] = GUIGlobal.defRadius;
			GUIGlobal.mass[c] = GUIGlobal.defMass;
			GUIGlobal.temp[c] = GUIGlobal.defTemp;
		}
		return GUIGlobal.particlePanel;
	}

	private Component buildDualParticlePanel()
	{
		GUIGlobal.dualParticlePanel = collapsible("Particle Mix");
		// None of these spinners has a listener; restartSim reads their radii and masses in
		// two-type mode, and the settings file saves and loads all six.
		GUIGlobal.spinnerRedParticleSpinner = new JSpinner(new SpinnerNumberModel(GUIGlobal.partCount, 0, 1000, 1));
		GUIGlobal.spinnerBlueParticleSpinner = new JSpinner(new SpinnerNumberModel(0, 0, 1000, 1));
		GUIGlobal.spinnerRedRadiusSpinner = new JSpinner(new SpinnerNumberModel(GUIGlobal.defRadius, 0.1, 10.0, 0.1));
		GUIGlobal.spinnerBlueRadiusSpinner = new JSpinner(new SpinnerNumberModel(GUIGlobal.defRadius, 0.1, 10.0, 0.1));
		GUIGlobal.spinnerRedMassSpinner = new JSpinner(new SpinnerNumberModel((double) GUIGlobal.defMass, 0.1, 1000.0, 1.0));
		GUIGlobal.spinnerBlueMassSpinner = new JSpinner(new SpinnerNumberModel((double) GUIGlobal.defMass, 0.1, 1000.0, 1.0));
		GUIGlobal.dualParticlePanel.add(line(new JLabel("<html><font color=red>Red</font> #"),
				GUIGlobal.spinnerRedParticleSpinner, new JLabel("r (nm)"), GUIGlobal.spinnerRedRadiusSpinner,
				new JLabel("m (amu)"), GUIGlobal.spinnerRedMassSpinner));
		GUIGlobal.dualParticlePanel.add(line(new JLabel("<html><font color=blue>Blue</font> #"),
				GUIGlobal.spinnerBlueParticleSpinner, new JLabel("r (nm)"), GUIGlobal.spinnerBlueRadiusSpinner,
				new JLabel("m (amu)"), GUIGlobal.spinnerBlueMassSpinner));
		// An empty row that is stored in GUIGlobal for later use.
		GUIGlobal.dualParticleTempLine = line();
		GUIGlobal.dualParticlePanel.add(GUIGlobal.dualParticleTempLine);
		GUIGlobal.dualParticlePanel.setVisible(false);
		return GUIGlobal.dualParticlePanel;
	}

	private Component buildStatisticsPanel()
	{
		GUIGlobal.statisticsWholePanel = collapsible("Statistics");
		LineItemVetoComboBoxModel model = new LineItemVetoComboBoxModel(Const.STATNAME);
		// Offered only where a module enables it, or where the existing code has no display.
		model.disableElement(Const.STATNAME[Const.NUMPARTS]);
		model.disableElement(Const.STATNAME[Const.VIRIAL_PRESSURE]);
		model.disableElement(Const.STATNAME[Const.PRESSURE]);
		GUIGlobal.statCombo = new JComboBox<String>(model);
		// The selection is set before the listener is added, so building the menu fires no action.
		GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[GUIGlobal.statName]);
		GUIGlobal.statCombo.addActionListener(this);
		GUIGlobal.statisticsWholePanel.add(line(GUIGlobal.statCombo));

		ButtonGroup colors = new ButtonGroup();
		// The three toggles share one group, so exactly one colour is chosen at a time; Both
		// starts selected.
		GUIGlobal.redButton = toggle("Red", colors);
		GUIGlobal.blueButton = toggle("Blue", colors);
		GUIGlobal.bothButton = toggle("Both", colors);
		GUIGlobal.bothButton.setSelected(true);
		GUIGlobal.statisticsWholePanel.add(line(GUIGlobal.redButton, GUIGlobal.blueButton, GUIGlobal.bothButton));

		GUIGlobal.statPanel = new StatPanel();
		GUIGlobal.statisticsWholePanel.add(GUIGlobal.statPanel);

		GUIGlobal.statUnitLabel = new JLabel();
		GUIGlobal.statLabelPanel = line(new JLabel("Limits in"), GUIGlobal.statUnitLabel);
		GUIGlobal.statisticsWholePanel.add(GUIGlobal.statLabelPanel);
		// Enter in either limit field calls setStatLimits, which reads both fields.
		GUIGlobal.minStatField = new JTextField(6);
		GUIGlobal.minStatField.addActionListener(this);
		GUIGlobal.maxStatField = new JTextField(6);
		GUIGlobal.maxStatField.addActionListener(this);
		GUIGlobal.statMinMaxPanel = line(new JLabel("Min"), GUIGlobal.minStatField, new JLabel("Max"),
				GUIGlobal.maxStatField);
		GUIGlobal.statisticsWholePanel.add(GUIGlobal.statMinMaxPanel);

		// The box starts checked when the cumulative type is selected; Width and History get no
		// listener here.
		GUIGlobal.cumBox = new JCheckBox("Cumulative", GUIGlobal.statType == Const.CUMUL);
		GUIGlobal.cumBox.addActionListener(this);
		GUIGlobal.widBox = new JCheckBox("Width");
		GUIGlobal.hisBox = new JCheckBox("History");
		rainbowBox = new JCheckBox("Rainbow");
		rainbowBox.setToolTipText("Colour each particle by its bin of the shown statistic");
		rainbowBox.addActionListener(this);
		GUIGlobal.statConfigPanel = line(GUIGlobal.cumBox, GUIGlobal.widBox, GUIGlobal.hisBox, rainbowBox);
		GUIGlobal.statisticsWholePanel.add(GUIGlobal.statConfigPanel);

		GUIGlobal.predictedLabel = new JLabel("Predicted");
		GUIGlobal.predictedField = readout(6);
		GUIGlobal.predUnitLabel = new JLabel();
		GUIGlobal.averageLabel = new JLabel("Average");
		GUIGlobal.averageField = readout(6);
		GUIGlobal.avgUnitLabel = new JLabel();
		// The single-colour readouts; the two-colour readouts below take their place when a module
		// with two kinds of particle shows them.
		GUIGlobal.normalStatReadouts = new JPanel();
		GUIGlobal.normalStatReadouts.setLayout(new BoxLayout(GUIGlobal.normalStatReadouts, BoxLayout.Y_AXIS));
		GUIGlobal.normalStatReadouts.add(line(GUIGlobal.predictedLabel, GUIGlobal.predictedField, GUIGlobal.predUnitLabel));
		GUIGlobal.normalStatReadouts.add(line(GUIGlobal.averageLabel, GUIGlobal.averageField, GUIGlobal.avgUnitLabel));
		GUIGlobal.statisticsWholePanel.add(GUIGlobal.normalStatReadouts);

		GUIGlobal.txtFldRedPredictedStatistic = readout(6);
		GUIGlobal.txtFldRedAverageStatistic = readout(6);
		GUIGlobal.txtFldBluePredictedStatistic = readout(6);
		GUIGlobal.txtFldBlueAverageStatistic = readout(6);
		GUIGlobal.lblDualPartPredStatUnits = new JLabel();
		GUIGlobal.lblDualPartAvgStatUnits = new JLabel();
		GUIGlobal.dualPartStats = new JPanel();
		GUIGlobal.dualPartStats.setLayout(new BoxLayout(GUIGlobal.dualPartStats, BoxLayout.Y_AXIS));
		GUIGlobal.dualPartStats.add(line(new JLabel("Predicted"), new JLabel("<html><font color=red>Red"),
				GUIGlobal.txtFldRedPredictedStatistic, new JLabel("<html><font color=blue>Blue"),
				GUIGlobal.txtFldBluePredictedStatistic, GUIGlobal.lblDualPartPredStatUnits));
		GUIGlobal.dualPartStats.add(line(new JLabel("Average"), new JLabel("<html><font color=red>Red"),
				GUIGlobal.txtFldRedAverageStatistic, new JLabel("<html><font color=blue>Blue"),
				GUIGlobal.txtFldBlueAverageStatistic, GUIGlobal.lblDualPartAvgStatUnits));
		GUIGlobal.statisticsWholePanel.add(GUIGlobal.dualPartStats);
		// Shown by the modules that have two kinds of particle.
		GUIGlobal.dualPartStats.setVisible(false);
		return GUIGlobal.statisticsWholePanel;
	}

	private Component buildPressurePanel()
	{
		// Built directly instead of through collapsible, because this panel uses a BorderLayout:
		// left readouts west, right readouts east, the rest in the centre.
		GUIGlobal.pressurePanel = new CollapsiblePanel("Pressure", false);
		GUIGlobal.pressurePanel.setLayout(new BorderLayout());
		GUIGlobal.lPressField = readout(6);
		GUIGlobal.lAvgPressField = readout(6);
		GUIGlobal.rPressField = readout(6);
		GUIGlobal.rAvgPressField = readout(6);
		GUIGlobal.leftPressurePanel = new JPanel();
		GUIGlobal.leftPressurePanel.setLayout(new BoxLayout(GUIGlobal.leftPressurePanel, BoxLayout.Y_AXIS));
		GUIGlobal.leftPressurePanel.add(line(new JLabel("Left  Pred"), GUIGlobal.lPressField));
		GUIGlobal.leftPressurePanel.add(line(new JLabel("Avg"), GUIGlobal.lAvgPressField));
		GUIGlobal.rightPressurePanel = new JPanel();
		GUIGlobal.rightPressurePanel.setLayout(new BoxLayout(GUIGlobal.rightPressurePanel, BoxLayout.Y_AXIS));
		GUIGlobal.rightPressurePanel.add(line(new JLabel("Right  Pred"), GUIGlobal.rPressField));
		GUIGlobal.rightPressurePanel.add(line(new JLabel("Avg"), GUIGlobal.rAvgPressField));
		GUIGlobal.pressurePanel.add(GUIGlobal.leftPressurePanel, BorderLayout.WEST);
		GUIGlobal.pressurePanel.add(GUIGlobal.rightPressurePanel, BorderLayout.EAST);

		// These two-colour pressure readouts are stored in GUIGlobal and are not added to the
		// pressure panel here.
		GUIGlobal.txtFldRedPredPressure = readout(6);
		GUIGlobal.txtFldRedAvgPressure = readout(6);
		GUIGlobal.txtFldBluePredPressure = readout(6);
		GUIGlobal.txtFldBlueAvgPressure = readout(6);
		GUIGlobal.totalPredPressureLine = line(new JLabel("Total  Pred"));
		GUIGlobal.totalAvgPressureLine = line(new JLabel("Avg"));
		GUIGlobal.dualPartPressurePanel = new JPanel();
		GUIGlobal.dualPartPressurePanel.setLayout(new BoxLayout(GUIGlobal.dualPartPressurePanel, BoxLayout.Y_AXIS));
		GUIGlobal.dualPartPressurePanel.add(line(new JLabel("<html><font color=red>Red</font>  Pred"),
				GUIGlobal.txtFldRedPredPressure, new JLabel("Avg"), GUIGlobal.txtFldRedAvgPressure));
		GUIGlobal.dualPartPressurePanel.add(line(new JLabel("<html><font color=blue>Blue</font>  Pred"),
				GUIGlobal.txtFldBluePredPressure, new JLabel("Avg"), GUIGlobal.txtFldBlueAvgPressure));
		GUIGlobal.dualPartPressurePanel.add(GUIGlobal.totalPredPressureLine);
		GUIGlobal.dualPartPressurePanel.add(GUIGlobal.totalAvgPressureLine);

		ButtonGroup group = new ButtonGroup();
		// Ideal starts selected; both radios lead to refreshPrediction.
		GUIGlobal.idealRadio = radio("Ideal", group, true);
		GUIGlobal.realRadio = radio("Real", group, false);
		GUIGlobal.pressureLabel = new JLabel();
		JPanel center = new JPanel();
		center.setLayout(new BoxLayout(center, BoxLayout.Y_AXIS));
		center.add(line(GUIGlobal.pressureLabel));
		center.add(line(GUIGlobal.idealRadio, GUIGlobal.realRadio));
		// The one-argument add goes last: it fixes the panel at its full size.
		GUIGlobal.pressurePanel.add(center);
		return GUIGlobal.pressurePanel;
	}

	private Component buildOptionsPanel()
	{
		GUIGlobal.optionsPanel = collapsible("Options");
		// The five wall toggles share one group; No Divider starts selected.
		ButtonGroup walls = new ButtonGroup();
		GUIGlobal.periodicButton = toggle("Periodic", walls);
		GUIGlobal.noDivideButton = toggle("No Divider", walls);
		GUIGlobal.divideButton = toggle("Divider", walls);
		GUIGlobal.holeButton = toggle("Hole", walls);
		GUIGlobal.pistonButton = toggle("Piston", walls);
		GUIGlobal.noDivideButton.setSelected(true);
		GUIGlobal.wallButtonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 1, 3));
		GUIGlobal.wallButtonPanel.add(GUIGlobal.periodicButton);
		GUIGlobal.wallButtonPanel.add(GUIGlobal.noDivideButton);
		GUIGlobal.wallButtonPanel.add(GUIGlobal.divideButton);
		GUIGlobal.wallButtonPanel.add(GUIGlobal.holeButton);
		GUIGlobal.wallButtonPanel.add(GUIGlobal.pistonButton);
		GUIGlobal.optionsPanel.add(GUIGlobal.wallButtonPanel);

		GUIGlobal.leftNumField = readout(4);
		GUIGlobal.rightNumField = readout(4);
		GUIGlobal.partLeftRightPanel = line(new JLabel("Left #"), GUIGlobal.leftNumField,
				new JLabel("Right #"), GUIGlobal.rightNumField);
		GUIGlobal.optionsPanel.add(GUIGlobal.partLeftRightPanel);

		// The selection is set from GUIGlobal.dimension before the listener is added, so no
		// restart fires while building.
		dimensionCombo = new JComboBox<String>(new String[] {"1D", "2D", "3D"});
		dimensionCombo.setSelectedIndex(GUIGlobal.dimension - 1);
		dimensionCombo.addActionListener(this);
		// Enter in the field and the Update button both resize the arena to the typed size in nm.
		GUIGlobal.arenaSizeField = new JTextField(5);
		GUIGlobal.arenaSizeField.addActionListener(this);
		GUIGlobal.btnUpdateArenaSize = button("Update");
		GUIGlobal.optionsPanel.add(line(new JLabel("Dimensions"), dimensionCombo, new JLabel("Arena (nm)"),
				GUIGlobal.arenaSizeField, GUIGlobal.btnUpdateArenaSize));

		// The zoom spinner steps through the strings of GUIGlobal.defZoomVals; stateChanged turns
		// the chosen string into a number with Zoom.zoomStringToDouble.
		GUIGlobal.zoomSpinner = new JSpinner(new SpinnerStepModel(GUIGlobal.defZoomVals));
		GUIGlobal.zoomSpinner.setValue(Zoom.zoomDoubleToString(GUIGlobal.zoom));
		GUIGlobal.zoomSpinner.addChangeListener(this);
		((JSpinner.DefaultEditor) GUIGlobal.zoomSpinner.getEditor()).getTextField().setColumns(4);
		GUIGlobal.zoomPanel = line(new JLabel("Zoom"), GUIGlobal.zoomSpinner);
		GUIGlobal.optionsPanel.add(GUIGlobal.zoomPanel);
		return GUIGlobal.optionsPanel;
	}

	private Component buildPistonPanel()
	{
		GUIGlobal.pistonControlPanel = collapsible("Piston");
		// The slider counts percent compression, from 0 to 100 times maxPistonLevel; a
		// maxPistonLevel of 0.9 gives a range of 0 to 90.
		GUIGlobal.pistonSlider = new JSlider(0, (int) Math.round(100 * GUIGlobal.maxPistonLevel), 0);
		GUIGlobal.pistonSlider.setMajorTickSpacing(10);
		GUIGlobal.pistonSlider.setPaintTicks(true);
		GUIGlobal.pistonSlider.setToolTipText("Compression (%)");
		GUIGlobal.movePiston = button("Move Piston");
		GUIGlobal.pistonControlPanel.add(line(new JLabel("Compression"), GUIGlobal.pistonSlider));
		ButtonGroup group = new ButtonGroup();
		// Whichever radio matches the current piston mode starts selected.
		GUIGlobal.isothermalRadio = radio("Isothermal", group, GUIGlobal.pistonMode == Const.ISOTHERMAL);
		GUIGlobal.adiabaticRadio = radio("Adiabatic", group, GUIGlobal.pistonMode == Const.ADIABATIC);
		GUIGlobal.pistonControlPanel.add(line(GUIGlobal.isothermalRadio, GUIGlobal.adiabaticRadio,
				GUIGlobal.movePiston));
		GUIGlobal.thermostatStatusLabel = new JLabel("Thermostat active");
		GUIGlobal.thermostatStatusLabel.setForeground(Color.RED);
		GUIGlobal.thermostatStatusLabel.setVisible(false);
		GUIGlobal.pistonControlPanel.add(line(GUIGlobal.thermostatStatusLabel));
		// Hidden here, like the particle mix panel.
		GUIGlobal.pistonControlPanel.setVisible(false);
		return GUIGlobal.pistonControlPanel;
	}

	private JMenuBar buildMenuBar()
	{
		// A File menu for settings files and an Options menu for dialogs and trace mode.
		JMenuBar bar = new JMenuBar();
		JMenu file = new JMenu("File");
		saveItem = menuItem(file, new JMenuItem("Save Settings..."));
		loadItem = menuItem(file, new JMenuItem("Load Settings..."));
		bar.add(file);
		JMenu options = new JMenu("Options");
		simOptionsItem = menuItem(options, new JMenuItem("Simulation Options..."));
		soundItem = menuItem(options, new JMenuItem("Sound Effects..."));
		// menuItem returns a JMenuItem, so the check box item is cast back to its own type for
		// isSelected.
		traceItem = (JCheckBoxMenuItem) menuItem(options, new JCheckBoxMenuItem("Trace Mode"));
		pointSizeItem = menuItem(options, new JMenuItem("Trace Point Size..."));
		bar.add(options);
		return bar;
	}

	private JMenuItem menuItem(JMenu menu, JMenuItem item)
	{
		item.addActionListener(this);
		menu.add(item);
		return item;
	}

	//-- The controls' jobs ----------------------------------------------------------------------

	public void actionPerformed(ActionEvent e)
	{
		// Actions caused by the code's own setValue or setSelected calls are ignored.
		if (adjusting)
			return;
		Object source = e.getSource();
		// The animation thread gets pause(1) before the handler and pause(-1) after it. Every
		// exception is caught in between, so the second call is always reached.
		if (GUIGlobal.animThread != null) GUIGlobal.animThread.pause(1);
		try {
			// Read once for the branches that change the running simulation; restartSim replaces
			// GUIGlobal.physics and does not use this local.
			Physics physics = GUIGlobal.physics;
			if (source == GUIGlobal.startButton)
				restartSim();
			else if (source == GUIGlobal.pauseButton)
				setPaused(!GUIGlobal.paused);
			else if (source == GUIGlobal.nextFrameButton)
				physics.FrameStep();
			else if (source == GUIGlobal.timeReverseButton) {
				// The particles are reversed first, then the reversed flag is flipped.
				physics.reverseParticles();
				GUIGlobal.setTimeReversed(!GUIGlobal.isTimeReversed());
			} else if (source == GUIGlobal.redButton)
				GUIGlobal.setStatColor(Const.RED);
			else if (source == GUIGlobal.blueButton)
				GUIGlobal.setStatColor(Const.BLUE);
			else if (source == GUIGlobal.bothButton)
				GUIGlobal.setStatColor(Const.BOTH);
			else if (source == GUIGlobal.statCombo)
				selectStatistic();
			else if (source == GUIGlobal.minStatField || source == GUIGlobal.maxStatField)
				setStatLimits();
			else if (source == GUIGlobal.cumBox) {
				// Switching between cumulative and instantaneous keeps the statistic and colour
				// and tells Physics the new type.
				GUIGlobal.statType = GUIGlobal.cumBox.isSelected() ? Const.CUMUL : Const.INST;
				physics.SetActiveStat(GUIGlobal.statName, GUIGlobal.statType, GUIGlobal.statColor);
			} else if (source == rainbowBox)
				setRainbowMode();
			else if (source == GUIGlobal.idealRadio || source == GUIGlobal.realRadio)
				refreshPrediction();
			else if (source == GUIGlobal.periodicButton)
				setWalls(true, Const.NONE);
			else if (source == GUIGlobal.noDivideButton)
				setWalls(false, Const.NONE);
			else if (source == GUIGlobal.divideButton)
				setWalls(false, Const.FULL);
			else if (source == GUIGlobal.holeButton)
				setWalls(false, Const.HOLE);
			else if (source == GUIGlobal.pistonButton)
				setWalls(false, Const.PISTON);
			else if (source == GUIGlobal.isothermalRadio)
				GUIGlobal.pistonMode = Const.ISOTHERMAL;
			else if (source == GUIGlobal.adiabaticRadio)
				GUIGlobal.pistonMode = Const.ADIABATIC;
			else if (source == GUIGlobal.movePiston)
				movePiston();
			else if (source == dimensionCombo)
				setDimension(dimensionCombo.getSelectedIndex() + 1);
			else if (source == GUIGlobal.btnUpdateArenaSize || source == GUIGlobal.arenaSizeField) {
				// NumberFormat parses by the locale and stops at the first character that is not
				// part of a number, so "300abc" gives 300. Text that does not start with a number
				// throws a ParseException, which the catch below reports. The one value is used
				// for both sides, so the arena becomes square.
				double size = Units.toSim(Units.LENGTH, NumberFormat.getNumberInstance()
						.parse(GUIGlobal.arenaSizeField.getText().trim()).doubleValue());
				resizeArena(size, size);
			} else if (source == simOptionsItem)
				new SimOptionDialog();
			else if (source == soundItem)
				new AudioDialog();
			else if (source == pointSizeItem)
				new PointSizeDialog(GUIGlobal.tracePointSize);
			else if (source == traceItem)
				GUIGlobal.traceMode = traceItem.isSelected();
			else if (source == saveItem || source == loadItem)
				chooseSettingsFile(source == saveItem);
			else if (source instanceof JTextField)
				// Enter in a spinner's field
				GUIGlobal.commitAll();
		} catch (Exception ex) {
			// A null message makes reportError show the exception's own message.
			reportError(null, ex);
		}
		if (GUIGlobal.animThread != null) GUIGlobal.animThread.pause(-1);
	}

	public void stateChanged(ChangeEvent e)
	{
		// GUIGlobal.changing is true during restartSim, so spinner changes made while rebuilding
		// do not act on a simulation that is being replaced.
		if (adjusting || GUIGlobal.changing)
			return;
		Object source = e.getSource();
		try {
			// A new speed changes the running simulation's time step without a restart.
			if (source == GUIGlobal.speedSpinner)
				GUIGlobal.physics.SetTimeStep(timeStep());
			else if (source == GUIGlobal.zoomSpinner)
				Zoom.zoomTo(Zoom.zoomStringToDouble((String) GUIGlobal.zoomSpinner.getValue()));
			else if (source == GUIGlobal.particleSpinner) {
				// setPartCount moves the spinner itself; those moves are not new requests.
				adjusting = true;
				GUIGlobal.setPartCount(((Integer) GUIGlobal.particleSpinner.getValue()).intValue(), true);
			}
		} catch (Exception ex) {
			reportError(null, ex);
		} finally {
			// Cleared on every path, including after an exception; it was false on entry, because
			// true returns early above.
			adjusting = false;
		}
	}

	/**
	 * @return the simulation time that one frame advances at the speed chosen
	 */
	private static double timeStep()
	{
		// The step doubles with each position above "1x" and halves with each position below it.
		// If "1x" sat at index 3 and the choice at index 5, the step would be speedMult times 4.
		int speed = Const.lookup((String) GUIGlobal.speedSpinner.getValue(), Const.SIMULATION_SPEED_NAMES);
		return GUIGlobal.speedMult * Math.pow(2, speed - Const.lookup("1x", Const.SIMULATION_SPEED_NAMES));
	}

	private void setPaused(boolean paused)
	{
		GUIGlobal.paused = paused;
		// Physics.Pause is called both when pausing and when resuming. On resume, wakePhysics also
		// releases the physics thread from waitFor.
		GUIGlobal.physics.Pause();
		GUIGlobal.pauseButton.setText(paused ? "Resume" : "Pause");
		if (!paused)
			wakePhysics();
	}

	private void selectStatistic()
	{
		// The two pressure entries and the particle count have no histogram, so statName becomes
		// Const.NO_STAT. A pressure entry sets statMode to left or right with pressure units; the
		// particle count clears the particle history plot.
		int stat = Const.lookupStatistic((String) GUIGlobal.statCombo.getSelectedItem());
		GUIGlobal.plottingParticleHistory = stat == Const.NUMPARTS;
		GUIGlobal.statMode = GUIGlobal.NORMAL;
		if (stat == Const.LEFT_PRESSURE || stat == Const.RIGHT_PRESSURE) {
			GUIGlobal.statMode = stat == Const.LEFT_PRESSURE ? GUIGlobal.LEFT : GUIGlobal.RIGHT;
			GUIGlobal.statUnit = Units.PRESSURE;
			stat = Const.NO_STAT;
		} else if (stat == Const.NUMPARTS) {
			GUIGlobal.statUnit = Const.UNITS[stat];
			GUIGlobal.statPanel.resetParticleHistory();
			stat = Const.NO_STAT;
		} else
			GUIGlobal.statUnit = Const.UNITS[stat];
		GUIGlobal.statName = stat;
		// A count has no unit.
		String unit = GUIGlobal.plottingParticleHistory ? "" : Units.getLabel(GUIGlobal.statUnit);
		GUIGlobal.predUnitLabel.setText(unit);
		GUIGlobal.avgUnitLabel.setText(unit);
		GUIGlobal.statUnitLabel.setText(unit);
		GUIGlobal.lblDualPartPredStatUnits.setText(unit);
		GUIGlobal.lblDualPartAvgStatUnits.setText(unit);
		// When rainbow colouring is on, it follows the newly chosen statistic.
		if (rainbowBox.isSelected())
			setRainbowMode();
		// setStatColor passes the statistic to Physics and Predictor and shows its limits.
		GUIGlobal.setStatColor(GUIGlobal.statColor);
	}

	private void setStatLimits()
	{
		// A negative statName stands for a display without a histogram, which has no limits to
		// set.
		if (GUIGlobal.statName < 0)
			return;
		int c = GUIGlobal.statColor, s = GUIGlobal.statName;
		try {
			// Both limits are parsed before either is stored, so a bad maximum leaves the minimum
			// unchanged too. After an error, both fields show the stored limits again in display
			// units.
			NumberFormat numFormat = NumberFormat.getNumberInstance();
			double min = Units.toSim(GUIGlobal.statUnit, numFormat.parse(GUIGlobal.minStatField.getText().trim()).doubleValue());
			double max = Units.toSim(GUIGlobal.statUnit, numFormat.parse(GUIGlobal.maxStatField.getText().trim()).doubleValue());
			GUIGlobal.minStat[c][s] = min;
			GUIGlobal.maxStat[c][s] = max;
			GUIGlobal.physics.SetStatLimit(min, max);
			Predictor.setActiveStat(s, min, max);
		} catch (Exception ex) {
			reportError("Enter valid numbers for the limits", ex);
			GUIGlobal.minStatField.setText(GUIGlobal.format(Units.toDisp(GUIGlobal.statUnit, GUIGlobal.minStat[c][s]), 5));
			GUIGlobal.maxStatField.setText(GUIGlobal.format(Units.toDisp(GUIGlobal.statUnit, GUIGlobal.maxStat[c][s]), 5));
		}
	}

	private void setRainbowMode()
	{
		// rainbowMode holds the statistic's index, or -1 when off; GLPanel colours particles by
		// bin whenever it is not -1.
		GUIGlobal.rainbowMode = rainbowBox.isSelected() ? GUIGlobal.statName : -1;
		GUIGlobal.physics.SetRainbowMode(GUIGlobal.rainbowMode);
	}

	/**
	 * Brings the prediction of the shown statistic, and the predicted pressures, up to date.
	 */
	private static void refreshPrediction()
	{
		// Without a histogram statistic, the Predictor still refreshes, with limits of 0 and 0.
		if (GUIGlobal.statName < 0)
			Predictor.setActiveStat(GUIGlobal.statName, 0, 0);
		else
			Predictor.setActiveStat(GUIGlobal.statName, GUIGlobal.minStat[GUIGlobal.statColor][GUIGlobal.statName],
					GUIGlobal.maxStat[GUIGlobal.statColor][GUIGlobal.statName]);
	}

	/**
	 * The wall buttons: the running simulation takes a new divider status, or restarts when the
	 * boundaries change between periodic and walls, or when the piston comes back compressed.
	 */
	private void setWalls(boolean periodic, int divider)
	{
		Physics physics = GUIGlobal.physics;
		// Switching between periodic and walls always restarts, and so does choosing the piston
		// while the current piston is pushed in at all. The new settings are stored first, because
		// restartSim reads them.
		boolean restart = periodic != GUIGlobal.periodic
				|| (divider == Const.PISTON && physics.getPiston().getCurLevel() > 0);
		GUIGlobal.periodic = periodic;
		GUIGlobal.divider = divider;
		if (restart)
			restartSim();
		else if (divider == Const.FULL)
			physics.AddBarrier();
		else {
			// A hole is cut only in a barrier, so an arena that has no divider gets one before
			// RemoveBarrier is applied with the hole.
			if (divider == Const.HOLE && physics.GetArenaInfo().divideStatus == Const.NONE)
				physics.AddBarrier();
			physics.RemoveBarrier(divider);
		}
		refreshPrediction();
	}

	private void movePiston()
	{
		// calculateCompressionLimit gives a percent, so a result of 25 allows a level of at most
		// 0.75. With maxPistonLevel 0.9 and the slider at 80, the level becomes 0.75 and the
		// slider snaps back to 75.
		double limit = Math.min(GUIGlobal.maxPistonLevel, 1 - GUIGlobal.physics.calculateCompressionLimit() / 100);
		double level = Math.min(GUIGlobal.pistonSlider.getValue() / 100.0, limit);
		GUIGlobal.pistonSlider.setValue((int) Math.round(100 * level));
		GUIGlobal.physics.AdjustPistonLevel(level);
	}

	private void setDimension(int dimension)
	{
		GUIGlobal.dimension = dimension;
		// One dimension has no hole, so the divider falls back to none. setSelected on the toggle
		// fires no action event, so no second restart follows.
		if (dimension == 1 && GUIGlobal.divider == Const.HOLE) {
			GUIGlobal.divider = Const.NONE;
			GUIGlobal.noDivideButton.setSelected(true);
		}
		offerStatistics();
		restartSim();
	}

	/**
	 * Offers Y velocity from two dimensions on and Z velocity in three; the menu falls back to
	 * another statistic when the one shown is taken away.
	 */
	private void offerStatistics()
	{
		// The menu's model, built in buildStatisticsPanel, is used as an EnablableComboBoxModel so
		// that entries can be switched on and off.
		EnablableComboBoxModel model = (EnablableComboBoxModel) GUIGlobal.statCombo.getModel();
		if (GUIGlobal.dimension > 1) model.enableElement(Const.STATNAME[Const.YVEL]);
		else model.disableElement(Const.STATNAME[Const.YVEL]);
		if (GUIGlobal.dimension > 2) model.enableElement(Const.STATNAME[Const.ZVEL]);
		else model.disableElement(Const.STATNAME[Const.ZVEL]);
	}

	/**
	 * Gives the arena a new size: the window grows or shrinks by the change, and the simulation
	 * restarts in the new arena.
	 */
	private void resizeArena(double xSize, double ySize)
	{
		// The window changes by the size difference in pixels: from 500 to 600 at zoom 1.5 it
		// grows by 150. The new sizes are stored before the window resizes, so GLPanel's resize
		// handler finds the panel already at the arena's size and does not restart a second time.
		int dx = (int) Math.round((xSize - GUIGlobal.xSize) * GUIGlobal.zoom);
		int dy = (int) Math.round((ySize - GUIGlobal.ySize) * GUIGlobal.zoom);
		GUIGlobal.xSize = xSize;
		GUIGlobal.ySize = ySize;
		if (dx != 0 || dy != 0) {
			Dimension d = mainContainer.getSize();
			mainContainer.setSize(d.width + dx, d.height + dy);
			mainContainer.validate();
		}
		restartSim();
	}

	/**
	 * Adds one particle of the selected colour, radius, mass and temperature at the given place
	 * (a click in the arena).
	 */
	void addParticleAt(double x, double y, double z)
	{
		// Text typed into a spinner but not yet committed is taken in before the spinners are
		// read.
		GUIGlobal.commitAll();
		// Red is used only when the statistic colour is red, so Blue and Both add blue particles;
		// restartSim chooses the other way, picking blue only for Blue.
		int color = GUIGlobal.statColor == Const.RED ? Const.RED : Const.BLUE;
		double rad = ((Double) GUIGlobal.radSpinner.getValue()).doubleValue();
		double mass = ((Double) GUIGlobal.massSpinner.getValue()).doubleValue();
		double temp = GUIGlobal.readTemperatureSpinner();
		int before = GUIGlobal.physics.GetNumParticles();
		// The radius is rounded to whole simulation length units. The speed scale is
		// sqrt(temperature times dimension divided by mass), in simulation units, the same formula
		// restartSim uses. An unchanged particle count means Physics refused the particle, so
		// nothing below is updated.
		int after = GUIGlobal.physics.AddParticle(x, y, z, (int) Math.round(Units.toSim(Units.LENGTH, rad)),
				Units.toSim(Units.MASS, mass), color, Math.sqrt(Units.toSim(Units.TEMP, temp * GUIGlobal.dimension) / Units.toSim(Units.MASS, mass)));
		if (after == before)
			return;
		GUIGlobal.rad[color] = rad;
		GUIGlobal.mass[color] = mass;
		GUIGlobal.temp[color] = temp;
		if (color == Const.RED)
			GUIGlobal.redNum++;
		else
			GUIGlobal.blueNum++;
		// Showing the colour again brings the displayed counts and statistics up to date with the
		// new particle.
		GUIGlobal.setStatColor(GUIGlobal.statColor);
	}

	//-- The simulation --------------------------------------------------------------------------

	/**
	 * Builds a new simulation from the current settings and starts it, ending the one before.
	 */
	public void restartSim()
	{
		GUIGlobal.changing = true;
		stopThreads();
		// With no frame queued, GLPanel paints only the background until the new simulation
		// produces frames.
		GUIGlobal.setQElement(null);
		GUIGlobal.commitAll();
		int dimension = GUIGlobal.dimension;
		double rad = ((Double) GUIGlobal.radSpinner.getValue()).doubleValue();
		double mass = ((Double) GUIGlobal.massSpinner.getValue()).doubleValue();
		double temp = GUIGlobal.readTemperatureSpinner();
		// Every colour first takes the single-species values. In two-type mode the red and blue
		// radius and mass then come from the mix spinners, while the temperature stays common to
		// both.
		for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++) {
			GUIGlobal.rad[c] = rad;
			GUIGlobal.mass[c] = mass;
			GUIGlobal.temp[c] = temp;
		}
		if (GUIGlobal.limitTwoParticleTypes) {
			GUIGlobal.rad[Const.RED] = ((Double) GUIGlobal.spinnerRedRadiusSpinner.getValue()).doubleValue();
			GUIGlobal.rad[Const.BLUE] = ((Double) GUIGlobal.spinnerBlueRadiusSpinner.getValue()).doubleValue();
			GUIGlobal.mass[Const.RED] = ((Double) GUIGlobal.spinnerRedMassSpinner.getValue()).doubleValue();
			GUIGlobal.mass[Const.BLUE] = ((Double) GUIGlobal.spinnerBlueMassSpinner.getValue()).doubleValue();
		}
		// Blue only when the statistic colour is blue; Red and Both start red particles.
		int color = GUIGlobal.statColor == Const.BLUE ? Const.BLUE : Const.RED;

		// The piston is put in once the particles stand, so that it is this simulation's piston
		// that they are placed and predicted against.
		ArenaInfo arena = new ArenaInfo(GUIGlobal.xSize, GUIGlobal.ySize, GUIGlobal.zSize, GUIGlobal.periodic,
				GUIGlobal.divider == Const.PISTON ? Const.NONE : GUIGlobal.divider, dimension);
		// The count comes from the single-species spinner. The radius is rounded to whole
		// simulation units, and the speed scale matches addParticleAt.
		BasicPartInfo particles = new BasicPartInfo(((Integer) GUIGlobal.particleSpinner.getValue()).intValue(),
				(int) Math.round(Units.toSim(Units.LENGTH, rad)), Units.toSim(Units.MASS, mass), color,
				Math.sqrt(Units.toSim(Units.TEMP, temp * dimension) / Units.toSim(Units.MASS, mass)));
		FullStatInfo stats = new FullStatInfo();
		stats.maxBinHeight = GUIGlobal.statHeight;
		// These are the same arrays as GUIGlobal.minStat and GUIGlobal.maxStat, not copies.
		stats.min = GUIGlobal.minStat;
		stats.max = GUIGlobal.maxStat;
		stats.cumulNumBins = GUIGlobal.cumBins;
		stats.instNumBins = GUIGlobal.instBins;
		stats.initName = GUIGlobal.statName;
		stats.initType = GUIGlobal.statType;
		stats.initColor = GUIGlobal.statColor;
		MiscInfo misc = new MiscInfo();
		misc.guiPtr = this;
		misc.maxQSize = GUIGlobal.QSize;
		misc.timeStep = timeStep();
		misc.pressureAvgTime = GUIGlobal.pressAvgTime;
		// Each simulation starts with the piston out, which is why setWalls restarts when a
		// compressed piston is chosen again.
		misc.pistonLevel = 0;
		misc.holeDist = GUIGlobal.holeSize;
		misc.divideRad = GUIGlobal.dividerRadius;
		misc.rainbowMode = GUIGlobal.rainbowMode;
		misc.reactionMode = GUIGlobal.reactionMode;
		misc.redToBlue = GUIGlobal.redToBlue;
		misc.blueToRed = GUIGlobal.blueToRed;

		Physics physics = new Physics(arena, particles, stats, misc);
		// The piston speed and the damp factor chosen in Simulation Options outlive a restart.
		if (GUIGlobal.physics != null) {
			// These values are read from the old simulation before GUIGlobal.physics is replaced
			// by the new one.
			physics.getPiston().setVelocityModifier(GUIGlobal.physics.getPiston().getVelocityModifier());
			physics.getThermostat().setDampFactor(GUIGlobal.physics.getThermostat().getDampFactor());
		}
		GUIGlobal.physics = physics;
		if (!GUIGlobal.limitTwoParticleTypes) {
			// In one-type mode every particle has the starting colour; in two-type mode the counts
			// are left as they are.
			GUIGlobal.redNum = color == Const.RED ? physics.GetNumParticles() : 0;
			GUIGlobal.blueNum = physics.GetNumParticles() - GUIGlobal.redNum;
		}
		if (GUIGlobal.divider == Const.PISTON)
			physics.RemoveBarrier(Const.PISTON);
		// The particles' total momentum is set to zero at the start.
		physics.SetTotalMom(0, 0, 0);

		// The blue-count averages start again, so getAvgBlueNumber and its width are NaN until
		// simulation time has passed.
		GUIGlobal.simTime = GUIGlobal.lastSimTime = 0;
		GUIGlobal.ttwBlueNum = GUIGlobal.ttwBlueNumSq = GUIGlobal.totalBlueCounterTime = 0;
		GUIGlobal.setTimeReversed(false);
		GUIGlobal.paused = false;
		GUIGlobal.pauseButton.setText("Pause");
		// The arena field shows the x size in display length units.
		GUIGlobal.arenaSizeField.setText(GUIGlobal.df.format(Units.toDisp(Units.LENGTH, GUIGlobal.xSize)));
		GUIGlobal.pressureLabel.setText("Pressure (" + Units.getLabel(Units.PRESSURE) + ")");
		// A failed prediction is reported, but the threads below still start.
		try {
			if (GUIGlobal.reactionMode)
				Predictor.predictBluePercent();
			if (GUIGlobal.allowPlotLimitsChange)
				Predictor.rescaleAbscissaLimits(true);
			physics.SetAllStatLimits(GUIGlobal.minStat[Const.RED], GUIGlobal.maxStat[Const.RED],
					GUIGlobal.minStat[Const.BLUE], GUIGlobal.maxStat[Const.BLUE],
					GUIGlobal.minStat[Const.BOTH], GUIGlobal.maxStat[Const.BOTH]);
			// Shows the statistic with its units, limits and prediction, and the colour's count,
			// radius, mass and temperature.
			selectStatistic();
		} catch (Exception ex) {
			reportError("Could not predict the statistics", ex);
		}
		// Cleared again here for every statistic, since selectStatistic clears the history only
		// for the particle count.
		GUIGlobal.statPanel.resetParticleHistory();

		// Daemon threads do not keep the JVM running after the window closes. Physics starts
		// first, then the animation thread, then the update thread.
		physics.setDaemon(true);
		physics.start();
		GUIGlobal.animThread = new AnimThread();
		GUIGlobal.animThread.setDaemon(true);
		GUIGlobal.animThread.start();
		GUIGlobal.updateThread = new UpdateThread();
		GUIGlobal.updateThread.setDaemon(true);
		GUIGlobal.updateThread.start();
		// Changes from the spinners are acted on again only once the new threads run.
		GUIGlobal.changing = false;
	}

	/**
	 * Ends the animation, update and simulation threads, in that order, so that no frame of the
	 * old simulation is shown or counted against a new one, and the simulation's thread is done
	 * before a new one sets up the particles' shared arena.
	 */
	private void stopThreads()
	{
		try {
			if (GUIGlobal.animThread != null) {
				GUIGlobal.animThread.Kill();
				// Each join waits at most a second before the next thread is stopped.
				GUIGlobal.animThread.join(1000);
			}
			if (GUIGlobal.updateThread != null) {
				GUIGlobal.updateThread.Kill();
				GUIGlobal.updateThread.join(1000);
			}
			if (GUIGlobal.physics != null) {
				// The position file ends with its simulation, as Kill ends the running averages.
				if (GUIGlobal.physics.posFileStarted) {
					GUIGlobal.physics.stopPositionFile();
					GUIGlobal.advancedPanel.positionBox.setSelected(false);
				}
				GUIGlobal.physics.Kill();
				// A paused physics thread may be waiting in waitFor; waking it lets it see the
				// kill before the join.
				wakePhysics();
				GUIGlobal.physics.join(1000);
			}
		} catch (InterruptedException e) {
		}
	}

	/**
	 * Called by a paused Physics thread: waits until the GUI wakes it (with a short timeout, in
	 * case the wake came just before the wait).
	 */
	public void waitFor()
	{
		synchronized (wakeLock) {
			try {
				// The bounded wait means a wake that comes just before the wait begins costs at
				// most 100 ms.
				wakeLock.wait(100);
			} catch (InterruptedException e) {
			}
		}
	}

	private void wakePhysics()
	{
		synchronized (wakeLock) {
			// The same monitor as waitFor, so any thread waiting there is released.
			wakeLock.notifyAll();
		}
	}

	/**
	 * Physics has finished and closed the running-average files.
	 */
	public void fileDone()
	{
		// While the writing waits for the statistics to reset, the reset's stop is not the end.
		if (!GUIGlobal.waitingToAverage)
			GUIGlobal.advancedPanel.avgBox.setSelected(false);
	}

	/**
	 * The applet is going away: ends the simulation, animation and update threads.
	 */
	public void appletClosing()
	{
		stopThreads();
		appletRunning = false;
	}

	public static double getPredBlueNumber()
	{
		return Predictor.blueNumber;
	}

	public static double getPredBlueNumberWidth()
	{
		return Predictor.blueNumberWidth;
	}

	/**
	 * @return the time-weighted average number of blue particles since the statistics were reset
	 */
	public static double getAvgBlueNumber()
	{
		// A double division, so it gives NaN while both totals are still 0.
		return GUIGlobal.ttwBlueNum / GUIGlobal.totalBlueCounterTime;
	}

	/**
	 * @return the standard deviation of that number, sqrt(E[n^2] - E[n]^2): counts 4 and 6 held for
	 *         equal times give sqrt(26 - 25) = 1. Before any simulation time has passed it is NaN.
	 */
	public static double getAvgBlueNumberWidth()
	{
		double avg = getAvgBlueNumber();
		return Math.sqrt(GUIGlobal.ttwBlueNumSq / GUIGlobal.totalBlueCounterTime - avg * avg);
	}

	/**
	 * Tells the user of an error: on standard error, and in a message dialog that does not block
	 * the thread that reported it.
	 */
	public static void reportError(String message, Exception e)
	{
		// Picks the given message, else the exception's message, else the exception's string,
		// which is "null" when the exception is null too.
		final String text = message != null ? message
				: e != null && e.getMessage() != null ? e.getMessage() : String.valueOf(e);
		System.err.println(text);
		if (e != null)
			e.printStackTrace();
		// Without a display, the report goes only to standard error.
		if (GraphicsEnvironment.isHeadless())
			return;
		final Component parent = GUIGlobal.main != null ? GUIGlobal.main.mainContainer : null;
		// The dialog is created on the Swing event thread, even when a simulation thread reports
		// the error.
		SwingUtilities.invokeLater(new Runnable() {
			public void run()
			{
				JOptionPane.showMessageDialog(parent, text, "Error", JOptionPane.ERROR_MESSAGE);
			}
		});
	}

	//-- Settings files --------------------------------------------------------------------------

	private void chooseSettingsFile(boolean save) throws Exception
	{
		// The chooser opens in the program's working directory, with the settings filter chosen.
		JFileChooser2 chooser = new JFileChooser2(System.getProperty("user.dir"));
		chooser.addChoosableFileFilter(SetFileFilter.getInstance());
		chooser.setFileFilter(SetFileFilter.getInstance());
		int answer = save ? chooser.showSaveDialog(mainContainer) : chooser.showOpenDialog(mainContainer);
		if (answer != JFileChooser2.APPROVE_OPTION)
			return;
		File file = chooser.getSelectedFile();
		if (save) {
			// The "set" extension is handled through Utils.useDefaultExtension only while the
			// settings filter is active.
			if (chooser.getActiveFileFilter() == SetFileFilter.getInstance())
				file = Utils.useDefaultExtension(file, "set");
			saveSettings(file);
		} else
			loadSettings(file);
	}

	/**
	 * Writes the settings that a restart reads to a settings (.set) file.
	 */
	void saveSettings(File file) throws Exception
	{
		GUIGlobal.commitAll();
		Properties p = new Properties();
		// Each value is stored as its string form; spinner values are written through their
		// toString.
		p.setProperty("dimension", "" + GUIGlobal.dimension);
		p.setProperty("xSize", "" + GUIGlobal.xSize);
		p.setProperty("ySize", "" + GUIGlobal.ySize);
		p.setProperty("zSize", "" + GUIGlobal.zSize);
		p.setProperty("periodic", "" + GUIGlobal.periodic);
		p.setProperty("divider", "" + GUIGlobal.divider);
		p.setProperty("particles", "" + GUIGlobal.particleSpinner.getValue());
		p.setProperty("radius", "" + GUIGlobal.radSpinner.getValue());
		p.setProperty("mass", "" + GUIGlobal.massSpinner.getValue());
		for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++)
			p.setProperty("temperature." + Const.COLNAME[c], "" + GUIGlobal.temp[c]);
		p.setProperty("redParticles", "" + GUIGlobal.spinnerRedParticleSpinner.getValue());
		p.setProperty("blueParticles", "" + GUIGlobal.spinnerBlueParticleSpinner.getValue());
		p.setProperty("redRadius", "" + GUIGlobal.spinnerRedRadiusSpinner.getValue());
		p.setProperty("blueRadius", "" + GUIGlobal.spinnerBlueRadiusSpinner.getValue());
		p.setProperty("redMass", "" + GUIGlobal.spinnerRedMassSpinner.getValue());
		p.setProperty("blueMass", "" + GUIGlobal.spinnerBlueMassSpinner.getValue());
		p.setProperty("speed", "" + GUIGlobal.speedSpinner.getValue());
		// The stream is closed even when store throws, and the exception still reaches the caller.
		OutputStream out = new FileOutputStream(file);
		try {
			p.store(out, "Hard-sphere gas settings");
		} finally {
			out.close();
		}
	}

	/**
	 * Reads a settings (.set or .set2) file, applies it and restarts.
	 */
	void loadSettings(File file) throws Exception
	{
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		// Every setting is read before any is applied, so that a broken file changes nothing.
		int dimension, divider, particles, redParticles, blueParticles;
		double xSize, ySize, zSize, radius, mass, redRadius, blueRadius, redMass, blueMass;
		double[] temp = new double[Const.NUMBER_OF_COLOR_GROUPS];
		// The speed name is looked up before the try; a negative index is rejected just below.
		int speed = Const.lookup(p.getProperty("speed"), Const.SIMULATION_SPEED_NAMES);
		try {
			dimension = Integer.parseInt(p.getProperty("dimension"));
			divider = Integer.parseInt(p.getProperty("divider"));
			// Out-of-range codes, such as dimension 4, are rejected before any field is parsed.
			if (dimension < 1 || dimension > 3 || divider < Const.NONE || divider > Const.PISTON
					|| speed < 0)
				throw new IllegalArgumentException("dimension " + dimension + ", divider " + divider
						+ ", speed " + p.getProperty("speed"));
			// A missing key gives null, and parsing null throws; the catch turns every such
			// failure into one error that names the file.
			xSize = Double.parseDouble(p.getProperty("xSize"));
			ySize = Double.parseDouble(p.getProperty("ySize"));
			zSize = Double.parseDouble(p.getProperty("zSize"));
			particles = Integer.parseInt(p.getProperty("particles"));
			radius = Double.parseDouble(p.getProperty("radius"));
			mass = Double.parseDouble(p.getProperty("mass"));
			for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++)
				temp[c] = Double.parseDouble(p.getProperty("temperature." + Const.COLNAME[c]));
			redParticles = Integer.parseInt(p.getProperty("redParticles"));
			blueParticles = Integer.parseInt(p.getProperty("blueParticles"));
			redRadius = Double.parseDouble(p.getProperty("redRadius"));
			blueRadius = Double.parseDouble(p.getProperty("blueRadius"));
			redMass = Double.parseDouble(p.getProperty("redMass"));
			blueMass = Double.parseDouble(p.getProperty("blueMass"));
		} catch (Exception ex) {
			// The exception reaches actionPerformed's catch, which shows its message through
			// reportError.
			throw new IllegalArgumentException(file.getName() + " is not a settings file", ex);
		}
		// While adjusting is set, the setValue and setSelected calls below do not trigger
		// stateChanged or actionPerformed. That includes the dimension box, whose own handler
		// would restart.
		adjusting = true;
		try {
			GUIGlobal.zSize = zSize;
			// A missing or unrecognised value gives false, not an error.
			GUIGlobal.periodic = Boolean.parseBoolean(p.getProperty("periodic"));
			GUIGlobal.divider = divider;
			GUIGlobal.particleSpinner.setValue(particles);
			GUIGlobal.radSpinner.setValue(radius);
			GUIGlobal.massSpinner.setValue(mass);
			// The per-colour temperatures are copied into GUIGlobal before the temperature spinner
			// is refreshed from them.
			System.arraycopy(temp, 0, GUIGlobal.temp, 0, Const.NUMBER_OF_COLOR_GROUPS);
			GUIGlobal.refreshTemperatureSpinner();
			GUIGlobal.spinnerRedParticleSpinner.setValue(redParticles);
			GUIGlobal.spinnerBlueParticleSpinner.setValue(blueParticles);
			GUIGlobal.spinnerRedRadiusSpinner.setValue(redRadius);
			GUIGlobal.spinnerBlueRadiusSpinner.setValue(blueRadius);
			GUIGlobal.spinnerRedMassSpinner.setValue(redMass);
			GUIGlobal.spinnerBlueMassSpinner.setValue(blueMass);
			GUIGlobal.speedSpinner.setValue(Const.SIMULATION_SPEED_NAMES[speed]);
			// The array is indexed by the divider code, in the order no divider, hole, divider,
			// piston; periodic overrides it.
			JToggleButton[] walls = {GUIGlobal.noDivideButton, GUIGlobal.holeButton, GUIGlobal.divideButton,
					GUIGlobal.pistonButton};
			(GUIGlobal.periodic ? GUIGlobal.periodicButton : walls[divider]).setSelected(true);
			dimensionCombo.setSelectedIndex(dimension - 1);
			GUIGlobal.dimension = dimension;
		} finally {
			adjusting = false;
		}
		// The statistics follow the loaded dimension. The arena size goes through resizeArena,
		// which resizes the window and restarts, so every loaded setting takes effect in the new
		// simulation.
		offerStatistics();
		resizeArena(xSize, ySize);
	}
}
