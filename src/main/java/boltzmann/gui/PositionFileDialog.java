/*
 * Asks for an interval and a file, then starts writing particle positions through
 * GUIGlobal.physics.startPositionFile. The caller passes in the check box that opened the dialog,
 * and the dialog sets that box to show whether writing started. The constructor pauses the
 * animation thread, builds the modal form and blocks in setVisible. OK validates the interval in
 * picoseconds, confirms any overwrite and starts the file. Cancel, and OK once its checks pass,
 * end with dispose, and the resulting windowClosed resumes the simulation.
 */
package boltzmann.gui;

import boltzmann.GUIGlobal;
import boltzmann.Main;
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
import java.text.NumberFormat;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * Dialog that appears when one wants boltzmann to start writing positions
 * to a file.
 */
public class PositionFileDialog
    extends JDialog
    implements ActionListener, WindowListener {
  private static final long serialVersionUID = 1L;
  JButton okButton = new JButton("OK");
  JButton cancelButton = new JButton("Cancel");
  JButton browseButton = new JButton("Browse");

  /**
   * The interval is always in picoseconds, as the label beside it says, and is converted with
   * Units.toSim on OK.
   */
  JTextField timeField = new JTextField(3);
  JTextField fileField = new JTextField(20);

  // Parsed value of time and file;
  double time;
  File file;

  // Indicates whether options have been chosen, and writing should start
  boolean writing;
  /**
   * Check box owned by the caller; Cancel clears it and OK sets it to writing.
   */
  private JCheckBox positionBox;

  public void actionPerformed(ActionEvent e) {
    if (e.getSource() == browseButton) {

      // Set directory dialogue should open in
      File directory = new File(fileField.getText());
      // The chooser opens in the same directory the averages browser would choose: the text itself
      // if it is a directory, else its parent, else an empty path.
      if (!directory.isDirectory())
        directory = directory.getParentFile();
      String directoryName = (directory!=null)?directory.getAbsolutePath():"";
      
      JFileChooser fileChooser = new JFileChooser(directoryName);

      int returnValue = fileChooser.showSaveDialog(null);
      if (returnValue == JFileChooser.APPROVE_OPTION) {
        File selectedFile = fileChooser.getSelectedFile();
        selectedFile = Utils.useDefaultExtension(selectedFile,"csv");
        
        fileField.setText(selectedFile.getAbsolutePath());
      }
    }
    else if (e.getSource() == cancelButton) {
      // Cancel always unticks the caller's box, then dispose fires windowClosed, which resumes the
      // simulation.
      setVisible(false);
      positionBox.setSelected(false);
      dispose();
    }

    else if (e.getSource() == okButton) {

      // check to see that the time and file parameters entered make sense
      try
      {
        // The locale's number format reads the leading number of the text; empty text fails to
        // parse and a zero or negative value is rejected, and each case shows a message and leaves
        // the dialog open.
        NumberFormat numFormat = NumberFormat.getNumberInstance();
        time = numFormat.parse(timeField.getText().trim()).doubleValue();
        if (timeField.getText().equals("") || time <= 0)
          throw new Exception("You must enter a valid time value");

        file = new File(fileField.getText().trim());

      }
      catch (NumberFormatException x) {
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

      // Confirm overwrite of position file if necessary
      if (file.exists()) {
        int option = JOptionPane.showConfirmDialog(GUIGlobal.main.mainContainer,
            file.getName() + " already exists, Overwrite?");
        // Any answer but Yes returns with the dialog open and nothing written.
        if (option != JOptionPane.YES_OPTION)
          return;
      }

      // Everything OK - start writing now

      try {
        // writing becomes true only if both calls finish without throwing; on an exception the
        // error is reported and the caller's box ends up unticked.
        Utils.ensurePath(file); // Ensure position file path exists
        GUIGlobal.physics.startPositionFile(Units.toSim(Units.TIME, time), file);
        writing = true;
      }
      catch (Exception ex) {
        Main.reportError(null, ex);
      }

      setVisible(false);
      positionBox.setSelected(writing);
      dispose();
    }
  }

  public void windowActivated(WindowEvent e) {}
  /**
   * Undoes the constructor's pause(1) whenever the dialog is disposed, whether by OK or Cancel.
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

  /**
   * Constructor.
   */
  public PositionFileDialog(JCheckBox positionBox) {
    // Modal dialog owned by the main frame, which must be a JFrame for this cast to succeed.
    super( (JFrame) GUIGlobal.main.mainContainer, true);
    this.positionBox  = positionBox;
    addWindowListener(this);
    
    // Pause simulation
    if (GUIGlobal.animThread!=null)
      GUIGlobal.animThread.pause(1);

    getRootPane().setDefaultButton(okButton); // pressing return will click OK button

    okButton.addActionListener(this);
    cancelButton.addActionListener(this);
    browseButton.addActionListener(this);

    JPanel buttonPanel = new JPanel();
    JPanel centerPanel = new JPanel();
    BoxLayout layout = new BoxLayout(centerPanel, BoxLayout.Y_AXIS);
    centerPanel.setLayout(layout);

    JPanel line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 0));

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(new JLabel("Write positions every"));
    // The default interval is 10 ps.
    timeField.setText("10");
    timeField.setHorizontalAlignment(SwingConstants.RIGHT);
    line.add(timeField);
    line.add(new JLabel("ps"));
    line.setMaximumSize(line.getPreferredSize());
    centerPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(new JLabel("Position file:"));
    line.setMaximumSize(line.getPreferredSize());
    centerPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(fileField);
    // The default path joins the working directory, GUIGlobal.defResourceDir and positions.csv.
    fileField.setText(System.getProperty("user.dir") +
                      System.getProperty("file.separator") +
                      GUIGlobal.defResourceDir + "positions.csv");

    line.add(browseButton);
    line.setMaximumSize(line.getPreferredSize());
    centerPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));
    line.add(new JLabel("Distribution file:"));
    line.setMaximumSize(line.getPreferredSize());
    centerPanel.add(line);

    line = new JPanel(new FlowLayout(FlowLayout.LEFT, 3, 3));

    centerPanel.add(Box.createVerticalGlue()); // Push everything up

    buttonPanel.add(okButton);
    buttonPanel.add(cancelButton);

    getContentPane().add(centerPanel, BorderLayout.CENTER);
    getContentPane().add(buttonPanel, BorderLayout.SOUTH);
    pack();
    
    // Position on screen, centred over the main frame
    JFrame mainFrame = (JFrame) GUIGlobal.main.mainContainer;
    // The dialog is centred over the main frame: the frame's origin on screen plus half the
    // difference in width and in height.
    Point p = new Point(0, 0);
    SwingUtilities.convertPointToScreen(p, mainFrame);
    setLocation(p.x + (mainFrame.getSize().width - this.getSize().width) / 2,
                p.y + (mainFrame.getSize().height - this.getSize().height) / 2);

    // Because the dialog is modal, this call blocks until OK or Cancel hides it.
    setVisible(true);
  }

}
