/*
 * Collects the settings for writing running averages and distributions to two CSV files, and
 * starts that output on OK. The constructor pauses the animation thread, builds the modal dialog
 * and then blocks in setVisible until the dialog is hidden. Every button and radio is routed
 * through actionPerformed. OK parses the interval into picoseconds, confirms any overwrite and
 * copies the check boxes into stats. It then either defers the start through
 * GUIGlobal.waitingToAverage or calls writeNow, which opens both files and hands them to
 * GUIGlobal.physics.StartRunAvg. Cancel, and OK once its checks pass, hide and dispose the dialog,
 * and the resulting windowClosed resumes the simulation.
 */
package boltzmann.gui;

import boltzmann.Const;
import boltzmann.GUIGlobal;
import boltzmann.Main;
import boltzmann.Predictor;
import boltzmann.Units;
import boltzmann.Utils;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Dialog that appears when one wants boltzmann to start writing running averages
 * to a file.
 */
public class OutputFileDialog
    extends JDialog
    implements ActionListener, WindowListener {
  private static final long serialVersionUID = 1L;
  
  JButton okButton = new JButton("OK");
  JButton cancelButton = new JButton("Cancel");
  JButton avgBrowseButton = new JButton("Browse");
  JButton distBrowseButton = new JButton("Browse");
  /**
   * Row 0 holds the "Avg" column boxes and row 1 the "Dist" column boxes, one per statistic index
   * 0..18; the loops below assume exactly EXTENDED_NUMSTATTYPES entries per row.
   */
  JCheckBox[][] checkBoxes = new JCheckBox[2][Const.EXTENDED_NUMSTATTYPES];
  /**
   * Snapshot of checkBoxes taken on OK and passed to StartRunAvg, with the same row layout;
   * entries for statistics that are not shown stay false because those boxes are never ticked.
   */
  boolean[][] stats = new boolean[2][Const.EXTENDED_NUMSTATTYPES];
  /**
   * Index 0 is the Avg-column box and index 1 the Dist-column box for the blue-particle count;
   * both start ticked only in reaction mode and are read into writeBlueAverages and
   * writeBlueDistribution on OK.
   */
  JCheckBox[] bluePercentBoxes = new JCheckBox[2];
  boolean writeBlueAverages = true;
  boolean writeBlueDistribution = true;
  JPanel mainPanel = new JPanel(new BorderLayout());
  JPanel buttonPanel = new JPanel();
  JPanel centerPanel = new JPanel();
  JPanel rightPanel = new JPanel();
  JTextField timeField = new JTextField(7);
  JTextField avgFileField = new JTextField(20);
  JTextField distFileField = new JTextField(20);
  JRadioButton cumulativeRadio =
      new JRadioButton("Cumulative Distribution");
  JRadioButton instantaneousRadio =
      new JRadioButton("Instantaneous Distributions");
  /**
   * Unit of the number typed in timeField: OK multiplies the parsed value into picoseconds, and
   * clicking one of these also records 0, 1 or 2 in GUIGlobal.outputFrequencyUnits.
   */
  JRadioButton psRadio = new JRadioButton("ps");
  JRadioButton nsRadio = new JRadioButton("ns");
  JRadioButton usRadio = new JRadioButton("\u00b5s");

  
  // Indicates whether options have been chosen, and writing should start
  boolean writing=false;
  
  // Parsed value of time and average dist. file;
  double time;
  /**
   * Built from the trimmed text fields on OK before the overwrite checks, and opened later by
   * writeNow.
   */
  File avgFile;
  File distFile;

  
  /**
   * Called when a button is pressed.
   */
  @Override
public void actionPerformed(ActionEvent e) {
    // avgBox is set to writing, which is false because OK has not succeeded, so the main panel's
    // check box is cleared; dispose then fires windowClosed, which resumes the simulation.
    if (e.getSource() == cancelButton) {
      setVisible(false);
      GUIGlobal.advancedPanel.avgBox.setSelected(writing);
      dispose();
    }

    else if (e.getSource() == avgBrowseButton) {

      // Set directory dialogue should open in
      File directory = new File(avgFileField.getText());
      // Start the chooser in the folder of the current path: if the text is not an existing
      // directory its parent is used, and when there is no parent (a bare file name or empty text)
      // the chooser gets an empty path.
      if (!directory.isDirectory())
        directory = directory.getParentFile();
      String directoryName = (directory!=null)?directory.getAbsolutePath():"";
      
      JFileChooser fileChooser = new JFileChooser(directoryName);
      int returnValue = fileChooser.showSaveDialog(null);
      if (returnValue == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        // Only the text field changes here, after the chosen name passes through
        // Utils.useDefaultExtension with "csv"; no file is opened until OK.
        selectedFile = Utils.useDefaultExtension(selectedFile, "csv");
        avgFileField.setText(selectedFile.getAbsolutePath());
      }
    }
    
    else if (e.getSource() == distBrowseButton) {
      // Unlike the averages browser, the field text is passed as it is, without being reduced to
      // its directory.
      JFileChooser fileChooser = new JFileChooser(distFileField.getText());
      int returnValue = fileChooser.showSaveDialog(null);
      if (returnValue == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        selectedFile = Utils.useDefaultExtension(selectedFile, "csv");
        distFileField.setText(selectedFile.getAbsolutePath());
      }
    }
    
    else if (e.getSource() == okButton) {

      try
      {
        // The locale's number format reads the leading number of the text, so "3" becomes 3000 ps
        // with ns selected and 3000000 ps with µs selected; a zero or negative result is rejected.
        NumberFormat numFormat = NumberFormat.getNumberInstance();
        time = numFormat.parse(timeField.getText().trim()).doubleValue();
        if (nsRadio.isSelected()) time *= 1000;
        if (usRadio.isSelected()) time *= 1e6;
        if (timeField.getText().equals("") || time <= 0)
          throw new Exception("You must enter a valid time value");

        avgFile = new File(avgFileField.getText().trim());
        distFile = new File(distFileField.getText().trim());

      }
      catch (NumberFormatException x) {
        // Each failure shows a message and returns, leaving the dialog open so the entry can be
        // corrected.
        JOptionPane.showMessageDialog(GUIGlobal.main.mainContainer,
                                      "\"" + timeField.getText() +
                                      "\" is not a valid number");
        return;
      }
      catch (Exception x) {
        JOptionPane.showMessageDialog(GUIGlobal.main.mainContainer,
                                      x.getMessage());
        return;
      }

      // Confirm overwrite of average file if necessary
      if (avgFile.exists()) {
        int option = JOptionPane.showConfirmDialog(GUIGlobal.main.mainContainer,
            avgFile.getName() + " already exists, Overwrite?");
        // Any answer but Yes (No, Cancel or closing the prompt) returns with the dialog still
        // open; nothing has been written yet.
        if (option != JOptionPane.YES_OPTION)
          return;
      }

      // Confirm overwrite of distribution file if necessary
      if (distFile.exists()) {
        int option = JOptionPane.showConfirmDialog(GUIGlobal.main.mainContainer,
            distFile.getName() + " already exists, Overwrite?");
        if (option != JOptionPane.YES_OPTION)
          return;
      }

      // Everything OK - now start writing to the files

      // Store away the options
      for (int i = 0; i < Const.EXTENDED_NUMSTATTYPES; i++) {
        // The ticks are copied before the start because StartRunAvg receives the stats array, not
        // the boxes.
        stats[0][i] = checkBoxes[0][i].isSelected();
        stats[1][i] = checkBoxes[1][i].
            isSelected();
      }
      // Outside reaction mode these boxes were never ticked or shown, so both flags become false.
      writeBlueAverages = bluePercentBoxes[0].isSelected();
      writeBlueDistribution = bluePercentBoxes[1].isSelected();
      // instantaneous distributions must be calculated in order to write them
      if (!GUIGlobal.writeCumulativeDistribution) {
        GUIGlobal.calculateAllInstantaneousDistributions = true;
      }
      
      try {
        // A finite forgetTime defers the start by setting waitingToAverage instead of calling
        // writeNow; writing is true if it waits or if the files were started.
        if (Predictor.forgetTime<Double.MAX_VALUE)
          GUIGlobal.waitingToAverage=true;
        else
          writeNow();
        writing = GUIGlobal.waitingToAverage || GUIGlobal.physics.runAvgStarted;
      }
      catch (Exception x) {
        // The error is reported and the dialog still closes below, with avgBox showing whatever
        // writing holds.
        Main.reportError(null, x);
      }

      setVisible(false);
      // The main panel's check box shows whether output is pending or running; writeNow reports
      // its own errors, so after a failed start writing depends on
      // GUIGlobal.physics.runAvgStarted.
      GUIGlobal.advancedPanel.avgBox.setSelected(writing);
      dispose();
    }
    
    else if (e.getSource() == cumulativeRadio) {
      // Read on OK to decide whether instantaneous distributions must be calculated; the
      // constructor resets it to true each time the dialog opens.
      GUIGlobal.writeCumulativeDistribution = true;
    }
    
    else if (e.getSource() == instantaneousRadio) {
      GUIGlobal.writeCumulativeDistribution = false;
    }
    
    else if (e.getSource() == psRadio) {
      // Recorded globally only; the multiplier applied to the typed time is chosen from the radio
      // selection on OK.
      GUIGlobal.outputFrequencyUnits = 0;
    }
    
    else if (e.getSource() == nsRadio) {
      GUIGlobal.outputFrequencyUnits = 1;
    }
    
    else if (e.getSource() == usRadio) {
      GUIGlobal.outputFrequencyUnits = 2;
    }
  }

  public void windowActivated(WindowEvent e) {}
  /**
   * Runs after dispose from OK or Cancel and undoes the pause(1) made in the constructor.
   */
  public void windowClosed(WindowEvent e) {
    if (GUIGlobal.animThread!=null)
      GUIGlobal.animThread.pause( -1); // Restart the simulation
  }

  public void windowClosing(WindowEvent e) {
    // Closing from the title bar is Cancel; its dispose resumes through windowClosed.
    cancelButton.doClick(0);
  }
  public void windowDeactivated(WindowEvent e) {}
  public void windowDeiconified(WindowEvent e) {}
  public void windowIconified(WindowEvent e) {}
  public void windowOpened(WindowEvent e) {}

  // Actually start writing now
  public void writeNow() {
    // Held outside the try so that a failure after the averages file is opened can close it before
    // the error is reported.
    PrintStream avgStream = null;
    try {
      // Both paths are prepared before either stream opens; FileOutputStream truncates an existing
      // file, which is why OK asks before overwriting.
      Utils.ensurePath(avgFile); // Ensure avg file path exists
      Utils.ensurePath(distFile); // Ensure dist file path exists

      avgStream = new PrintStream(new FileOutputStream(avgFile));
      // The interval is converted from picoseconds to simulation units through Units.toSim; errors
      // are reported here and not rethrown, so the caller only learns of success through
      // runAvgStarted.
      GUIGlobal.physics.StartRunAvg(avgStream,
                                    Units.toSim(Units.TIME, time),
                                    new PrintStream(new FileOutputStream(
          distFile)), stats, writeBlueAverages, writeBlueDistribution);
    }
    catch (Exception ex) {
      if (avgStream != null)
        avgStream.close();
      Main.reportError(null, ex);
    }
  }

  /**
   * Constructor.
   */
  public OutputFileDialog() {
    // Modal dialog owned by the main frame, which must be a JFrame for this cast to succeed.
    super( (JFrame) GUIGlobal.main.mainContainer, true);
    addWindowListener(this);
    
    // Pause simulation
    if (GUIGlobal.animThread!=null)
      GUIGlobal.animThread.pause(1);

    getRootPane().setDefaultButton(okButton); // pressing return will click OK button

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    avgBrowseButton.addActionListener(this);
    distBrowseButton.addActionListener(this);
    cumulativeRadio.addActionListener(this);
    instantaneousRadio.addActionListener(this);
    psRadio.addActionListener(this);
    nsRadio.addActionListener(this);
    usRadio.addActionListener(this);
    
    BoxLayout layout = new BoxLayout(centerPanel, BoxLayout.Y_AXIS);
    centerPanel.setLayout(layout);
    layout = new BoxLayout(rightPanel, BoxLayout.Y_AXIS);
    rightPanel.setLayout(layout);
    for (int i = 0; i < Const.EXTENDED_NUMSTATTYPES; i++) {
      // Only the statistics shown below are ticked.
      checkBoxes[0][i] = new JCheckBox("", false);
      checkBoxes[1][i] = new JCheckBox(Const.STATNAME[i]);
    }

    // Ticked only in reaction mode, where they are shown.
    bluePercentBoxes[0] = new JCheckBox("", GUIGlobal.reactionMode);
    bluePercentBoxes[1] = new JCheckBox(
        "Number of Blue Particles",
        GUIGlobal.reactionMode);

    JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
    JLabel runAvgLabel = new JLabel("Avg  |");
    line.add(runAvgLabel);
    line.add(new JLabel("  Dist"));
    centerPanel.add(line);

    // Giving the Avg-column boxes the header label's preferred size and centring them keeps them
    // lined up under "Avg  |".
    bluePercentBoxes[0].setPreferredSize(runAvgLabel.
        getPreferredSize());

    bluePercentBoxes[0].setHorizontalAlignment(SwingConstants.
        CENTER);
    bluePercentBoxes[1].setHorizontalAlignment(SwingConstants.
        RIGHT);
    for (int i = 0; i < Const.EXTENDED_NUMSTATTYPES; i++) {
      checkBoxes[0][i].setPreferredSize(runAvgLabel.
          getPreferredSize());
      checkBoxes[0][i].setHorizontalAlignment(SwingConstants.
          CENTER);
      checkBoxes[1][i].setHorizontalAlignment(SwingConstants.
          RIGHT);

      // Leave out statistics that don't apply to the current dimension or boundaries
      if (i != Const.YVEL || GUIGlobal.dimension > 1) {
        if (i != Const.ZVEL || GUIGlobal.dimension > 2) {
          // For example, a two-dimensional periodic system shows YVEL and VIRIAL_PRESSURE but
          // hides ZVEL, NUMPARTS and the three wall pressures; hidden rows keep their Avg box
          // unticked.
          if (i != Const.NUMPARTS
              && (i != Const.VIRIAL_PRESSURE || GUIGlobal.periodic)
              && (i != Const.LEFT_PRESSURE || !GUIGlobal.periodic)
              && (i != Const.RIGHT_PRESSURE || !GUIGlobal.periodic)
              && (i != Const.PRESSURE || !GUIGlobal.periodic)) {
            // Everything OK
            checkBoxes[0][i].setSelected(true);
            line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
            line.add(checkBoxes[0][i]);
            line.add(checkBoxes[1][i]);
            centerPanel.add(line);
          }
        }
      }
    }

    // Add blue percentage checkbox
    if (GUIGlobal.reactionMode) {
      line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));
      line.add(bluePercentBoxes[0]);
      line.add(bluePercentBoxes[1]);
      centerPanel.add(line);
    }

    // In the right-hand column each row is capped at its preferred size so the Y-axis BoxLayout
    // does not stretch it, and the glue added at the end takes the spare height.
    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(new JLabel("Generate output every:"));
    line.setMaximumSize(line.getPreferredSize());
    rightPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    // The default interval of 10 is in ps, the radio selected just below.
    timeField.setText("10");
    timeField.setHorizontalAlignment(SwingConstants.RIGHT);
    line.add(timeField);
    ButtonGroup bg = new ButtonGroup();
    bg.add(psRadio);
    bg.add(nsRadio);
    bg.add(usRadio);
    line.add(psRadio);
    line.add(nsRadio);
    line.add(usRadio);
    // Selecting ps from code fires no ActionEvent, so GUIGlobal.outputFrequencyUnits changes only
    // when the user clicks a radio.
    psRadio.setSelected(true);
    line.setMaximumSize(line.getPreferredSize());
    rightPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(new JLabel("Running average file:"));
    line.setMaximumSize(line.getPreferredSize());
    rightPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(avgFileField);
    // The default path joins the working directory, GUIGlobal.defResourceDir and averages.csv.
    avgFileField.setText(System.getProperty("user.dir") +
        System.getProperty("file.separator") +
        GUIGlobal.defResourceDir + "averages.csv");
    line.add(avgBrowseButton);
    line.setMaximumSize(line.getPreferredSize());
    rightPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(new JLabel("Distribution file:"));
    line.setMaximumSize(line.getPreferredSize());
    rightPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(distFileField);
    distFileField.setText(System.getProperty("user.dir") +
                          System.getProperty("file.separator") +
                          GUIGlobal.defResourceDir + "distributions.csv");
    line.add(distBrowseButton);
    line.setMaximumSize(line.getPreferredSize());
    rightPanel.add(line);

    // label for instantaneous/cumulative radio buttons
    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(new JLabel("Type of distribution(s) to output:"));
    line.setMaximumSize(line.getPreferredSize());
    rightPanel.add(line);
    
    // instantaneous/cumulative radio buttons
    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    bg = new ButtonGroup();
    bg.add(cumulativeRadio);
    bg.add(instantaneousRadio);
    line.add(cumulativeRadio);
    line.add(instantaneousRadio);
    cumulativeRadio.setSelected(true);
    // Set directly because setSelected above fires no ActionEvent, so the global matches the
    // default radio every time the dialog opens.
    GUIGlobal.writeCumulativeDistribution = true;
    line.setMaximumSize(line.getPreferredSize());
    rightPanel.add(line);
    
    // Glue to push everything to the top
    rightPanel.add(Box.createVerticalGlue());

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);
    mainPanel.add(centerPanel, BorderLayout.WEST);
    mainPanel.add(buttonPanel, BorderLayout.SOUTH);
    mainPanel.add(rightPanel, BorderLayout.EAST);
    
    getContentPane().add(mainPanel);
    pack();
    
    // Position on screen, centred over the main frame
    JFrame mainFrame = (JFrame) GUIGlobal.main.mainContainer;
    Point p = new Point(0, 0);
    SwingUtilities.convertPointToScreen(p, mainFrame);
    setLocation(p.x + (mainFrame.getSize().width - this.getSize().width) / 2,
                p.y + (mainFrame.getSize().height - this.getSize().height) / 2);

    // Because the dialog is modal, this call blocks until OK or Cancel hides it.
    setVisible(true);
  }

}
