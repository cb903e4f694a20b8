/*
 * Edits the running simulation's settings in a dialog that builds, fills and shows itself from its
 * constructor. The constructor pauses the animation thread, converts the current values in
 * GUIGlobal and the physics object to display units, and shows them in text fields and two
 * spinners. OK parses each field, converts it back to simulation units, and writes it to
 * GUIGlobal, the physics object, the piston and the thermostat. It then grows or shrinks the main
 * window to match a changed arena size, closes the dialog, and restarts the simulation if the hole
 * or Z size demands it. Closing the dialog by any route fires windowClosed, which passes -1 to the
 * animation thread's pause, balancing the 1 passed on opening.
 */
package boltzmann;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.text.NumberFormat;
import java.util.StringTokenizer;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerListModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

/**
 * The dialog is its own listener for both buttons and its own window events, so every reaction
 * lives in this one class.
 */
class SimOptionDialog extends JDialog implements ActionListener, WindowListener
   {

    /**
     * The constructor makes this the root pane's default button, so Enter in any field runs the OK
     * path.
     */
    JButton okButton = new JButton ("OK");
    JButton cancelButton = new JButton ("Cancel");
    JTextField holeDiamField = new JTextField (3);
    JTextField xSizeField = new JTextField (3);
    JTextField ySizeField = new JTextField (3);
    JTextField zSizeField = new JTextField (3);
    JTextField pressAvgTimeField = new JTextField (5);
    JTextField forgetField = new JTextField (3);
    JTextField rdfField = new JTextField (3);
    /**
     * Holds one of the strings "1/16x" to "4x"; OK parses it back into a velocity multiplier.
     */
    JSpinner pistonSpeed;
    /**
     * Shows the thermostat damp factor as a percentage from 1 to 20; OK divides it by 100.
     */
    JSpinner dampFactor;

    /**
     * Both buttons land here and are told apart by the event source; any parse or apply failure
     * falls to the catch below.
     */
    public void actionPerformed (final ActionEvent e)
       {
        try
           {
            if (e.getSource() == okButton)
               {
                // The default-locale number format accepts that locale's grouping and decimal
                // marks, and parse throws ParseException when the text does not begin with a
                // number.
                NumberFormat numFormat = NumberFormat.getNumberInstance();
                // Set when the hole size is refused or Z changes; the restart is run only after
                // the dialog is disposed.
                boolean shouldRestart = false;

                //get hole diameter

                GUIGlobal.holeSize = (int)Math.round (Units.toSim (Units.LENGTH,
                        numFormat.parse (this.holeDiamField.getText().trim()).doubleValue()));

                //try to set diameter; if it can't be set then need to reset

                if (!GUIGlobal.physics.SetHoleDiam (GUIGlobal.holeSize))
                    shouldRestart = true;

                //see if ZSize changed; if so then need to reset

                if ((int)Math.round (Units.toSim (Units.LENGTH,
                        numFormat.parse (this.zSizeField.getText().trim()).doubleValue())) != GUIGlobal.zSize)
                    shouldRestart = true;

                //update pressure averaging time

                GUIGlobal.physics.SetPressAvgTime (
                Units.toSim (Units.TIME,
                numFormat.parse (this.pressAvgTimeField.getText().trim()).doubleValue()));

                // The averaging time is parsed a second time so GUIGlobal keeps the same
                // simulation-unit value that was handed to the physics object.
                GUIGlobal.pressAvgTime = Units.toSim (Units.TIME,
                        numFormat.parse (this.pressAvgTimeField.getText().trim()).doubleValue());
                
                //update the arena dimensions

                int oldX = (int)GUIGlobal.xSize;
                // The old sizes are truncated by the cast, while the new ones below are rounded.
                int oldY = (int)GUIGlobal.ySize;
                // The restart test above compares against the old zSize, so it has to run before
                // this assignment.
                GUIGlobal.zSize = (int)Math.round (Units.toSim (Units.LENGTH,
                        numFormat.parse (this.zSizeField.getText().trim()).doubleValue()));
                int newX = (int)Math.round (Units.toSim (Units.LENGTH,
                        numFormat.parse (this.xSizeField.getText().trim()).doubleValue()));
                int newY = (int)Math.round (Units.toSim (Units.LENGTH,
                        numFormat.parse (this.ySizeField.getText().trim()).doubleValue()));
                // A positive delta enlarges the main window by the arena's growth in pixels at the
                // present zoom.
                int deltaX = (int)Math.round ((newX - oldX) * GUIGlobal.zoom);
                // For example, Y growing from 100 to 120 simulation units at zoom 2 gives deltaY =
                // 40 pixels; shrinking gives a negative delta.
                int deltaY = (int)Math.round ((newY - oldY) * GUIGlobal.zoom);

                //update misc. things

                GUIGlobal.forgetMultiplier = numFormat.parse (this.forgetField.getText().trim()).doubleValue();
                // Both multipliers are stored before setRDFUpdateIntervals is called.
                GUIGlobal.rdfMultiplier = numFormat.parse (this.rdfField.getText().trim()).doubleValue();
                GUIGlobal.physics.setRDFUpdateIntervals();

                //update the piston velocity modifier

                String pistonSpeedString = (String)pistonSpeed.getValue();

                // The trailing "x" is cut off and the rest split on "/": "1/4x" becomes tokens 1
                // and 4, and "2x" becomes just 2.
                StringTokenizer pistonSpeedReader = new StringTokenizer (pistonSpeedString.substring (0,
                        pistonSpeedString.length() - 1), "/");

                int numerator = Integer.parseInt (pistonSpeedReader.nextToken());
                int denominator = 1;

                if (pistonSpeedReader.hasMoreTokens()) //if no tokens then 1x
                    denominator = Integer.parseInt (pistonSpeedReader.nextToken());

                // The cast makes this a floating-point division, so 1/4 gives 0.25 rather than
                // integer 0.
                GUIGlobal.physics.getPiston().setVelocityModifier ((double)numerator / denominator);

                //update the thermostat damp factor

                GUIGlobal.physics.getThermostat().setDampFactor ((Double)dampFactor.getValue() / 100d);

                //resize window if arena resized

                if (deltaX != 0 || deltaY != 0)
                   {
                    // The main frame grows by the arena's change in pixels, or shrinks when a
                    // delta is negative.
                    Dimension d = GUIGlobal.main.mainContainer.getSize();
                    GUIGlobal.main.mainContainer.setSize (new Dimension (d.width + deltaX, d.height + deltaY));
                   }

                // Disposing fires windowClosed, which undoes the pause taken in the constructor.
                setVisible (false);
                dispose();

                if (shouldRestart)
                    GUIGlobal.main.restartSim();
               }

            if (e.getSource() == cancelButton)
               {
                setVisible (false);
                dispose();
               }
           }
        catch (Exception ex)
           {
            // When the failure comes before the dispose above, the dialog stays open so the value
            // can be corrected; settings applied before the failing step keep their new values.
            Main.reportError (null, ex);
           }
       }

    public void windowActivated (WindowEvent e)
       {
       }

    public void windowClosed (WindowEvent e)
       {
        if (GUIGlobal.animThread != null)
            GUIGlobal.animThread.pause (-1);
       }

    /**
     * Closing from the title bar goes through Cancel, so it behaves exactly like the button.
     */
    public void windowClosing (WindowEvent e)
       {
        // Closing from the title bar is Cancel; its dispose makes windowClosed unpause.
        cancelButton.doClick (0);
       }

    public void windowDeactivated (WindowEvent e)
       {
       }

    public void windowDeiconified (WindowEvent e)
       {
       }

    public void windowIconified (WindowEvent e)
       {
       }

    public void windowOpened (WindowEvent e)
       {
       }

    /**
     * The owner must be a JFrame, or the cast throws ClassCastException; because this dialog is
     * modeless, the constructor returns once it is shown.
     */
    public SimOptionDialog()
       {
        super ((JFrame)GUIGlobal.main.mainContainer, "Simulation Options");

        this.addWindowListener (this);

        // The pause is taken only when an animation thread exists, matching the same null check in
        // windowClosed.
        if (GUIGlobal.animThread != null)
            GUIGlobal.animThread.pause (1);

        getRootPane().setDefaultButton (okButton);

        JPanel mainPanel = new JPanel (new BorderLayout());

        JPanel buttonPanel = new JPanel();
        okButton.addActionListener (this);
        cancelButton.addActionListener (this);
        buttonPanel.add (okButton);
        buttonPanel.add (cancelButton);
        mainPanel.add (buttonPanel, BorderLayout.SOUTH);

        JPanel centerPanel = new JPanel();
        BoxLayout layout = new BoxLayout (centerPanel, BoxLayout.Y_AXIS);
       
        centerPanel.setLayout (layout);
        centerPanel.setBorder (BorderFactory.createEtchedBorder());

        JPanel line = new JPanel (new FlowLayout (FlowLayout.CENTER, 3, 0));
        line.add (new JLabel ("Hole Diameter"));
        // Values are held in simulation units and converted to display units only for the fields.
        holeDiamField.setText ("" + GUIGlobal.df.format (Units.toDisp (Units.LENGTH, GUIGlobal.holeSize)));
        line.add (holeDiamField);
        line.add (new JLabel ("nm"));
        centerPanel.add (line);

        line = new JPanel (new FlowLayout (FlowLayout.CENTER, 3, 0));
        line.add (new JLabel ("Arena Size (" + Units.getLabel (Units.LENGTH) + ")"));
        line.add (new JLabel ("X:"));
        xSizeField.setText (GUIGlobal.df.format (Units.toDisp (Units.LENGTH, GUIGlobal.xSize)));
        line.add (xSizeField);
        line.add (new JLabel ("Y:"));
        ySizeField.setText (GUIGlobal.df.format (Units.toDisp (Units.LENGTH, GUIGlobal.ySize)));
        line.add (ySizeField);
        line.add (new JLabel ("Z:"));
        zSizeField.setText (GUIGlobal.df.format (Units.toDisp (Units.LENGTH, GUIGlobal.zSize)));
        line.add (zSizeField);
        centerPanel.add (line);

        line = new JPanel (new FlowLayout (FlowLayout.CENTER, 3, 0));
        line.add (new JLabel ("Pressure Averaging Time"));
        pressAvgTimeField.setText (GUIGlobal.df.format (Units.toDisp (Units.TIME, GUIGlobal.pressAvgTime)));
        pressAvgTimeField.setToolTipText ("Averaging time for wall pressure calculations");
        line.add (pressAvgTimeField);
        line.add (new JLabel ("ps"));
        centerPanel.add (line);

        line = new JPanel (new FlowLayout (FlowLayout.CENTER, 3, 0));
        line.add (new JLabel ("Forget Time: "));
        // The leading space is removed by trim() before parsing, since NumberFormat.parse would
        // fail on it.
        forgetField.setText (" " + GUIGlobal.df.format (GUIGlobal.forgetMultiplier));
        forgetField.setToolTipText ("The equilibration time before cumulative distributions are set to zero and initial conditions forgotten");
        line.add (forgetField);
        line.add (new JLabel ("x the predicted collision lifetime"));
        centerPanel.add (line);

        line = new JPanel (new FlowLayout (FlowLayout.CENTER, 3, 0));
        line.add (new JLabel ("RDF Update Frequency: "));
        rdfField.setText (" " + GUIGlobal.df.format (GUIGlobal.rdfMultiplier));
        rdfField.setToolTipText ("The frequency with which RDF function calculations are made");
        line.add (rdfField);
        line.add (new JLabel ("x the predicted collision lifetime"));
        centerPanel.add (line);

        line = new JPanel (new FlowLayout (FlowLayout.CENTER, 3, 0));
        line.add (new JLabel ("Piston Speed: "));
        pistonSpeed = new JSpinner (new SpinnerListModel (new String[]
               {"1/16x", "1/8x", "1/4x", "1/2x", "1x", "2x", "4x"}));
        ((JSpinner.ListEditor)pistonSpeed.getEditor()).getTextField().setColumns (3);
        ((JSpinner.ListEditor)pistonSpeed.getEditor()).getTextField().setHorizontalAlignment (SwingConstants.RIGHT);
        double currentSpeed = GUIGlobal.physics.getPiston().getVelocityModifier();
        // Rebuilds the list string from the multiplier: 0.25 gives "1/4x" and 2.0 gives "2x";
        // SpinnerListModel throws IllegalArgumentException if the result is not one of the seven
        // entries.
        pistonSpeed.setValue ("" + (currentSpeed < 1 ? "1/" + (int)(1 / currentSpeed) : (int)currentSpeed) + "x");
        pistonSpeed.setToolTipText ("1/16x to 4x");
        line.add (pistonSpeed);
        // The piston speed can be changed only while the main window's move-piston control is
        // enabled.
        pistonSpeed.setEnabled (GUIGlobal.movePiston.isEnabled());
        line.add (new JLabel ("  Damp Factor: "));
        // A stored factor of 0.05 appears as 5.0; the initial value is a double, so getValue
        // returns a Double for the cast in the OK path.
        dampFactor = new JSpinner (new SpinnerNumberModel (100d * GUIGlobal.physics.getThermostat().getDampFactor(), 1, 20, 1));
        dampFactor.setToolTipText ("Kinetic energy modification for particle collisions with walls during isothermal processes");
        line.add (dampFactor);
        line.add (new JLabel ("%"));
        centerPanel.add (line);

        mainPanel.add (centerPanel, BorderLayout.CENTER);
        getContentPane().add (mainPanel);

        pack();

        // Enlarges the packed size by 25% in width and 20% in height.
        setSize (new Dimension ((int)(getSize().width * 1.25f), (int)(getSize().height * 1.2f)));

        //position the window centered on top of the main window

        JFrame mainFrame = (JFrame)GUIGlobal.main.mainContainer;
        Point p = new Point (0, 0);
        // Converts the frame's origin to screen coordinates; a 300-pixel-wide dialog over an
        // 800-pixel frame then sits 250 pixels in from the frame's left edge.
        SwingUtilities.convertPointToScreen (p, mainFrame);
        setLocation (p.x + (mainFrame.getSize().width - getSize().width) / 2,
                p.y + (mainFrame.getSize().height - getSize().height) / 2);

        setVisible (true);

       }

 
   }
