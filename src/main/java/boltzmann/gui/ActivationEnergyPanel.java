package boltzmann.gui;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.GeneralPath;

import javax.swing.JPanel;

/**
 * The energy diagram of the red/blue reaction: red particles on the left, blue on the right
 * higher by redToBlue - blueToRed, and the activation barrier between them redToBlue above red.
 */
public class ActivationEnergyPanel extends JPanel
{
	static final long serialVersionUID = 1L;

	/**
	 * Activation energies, in simulation units; the owner sets them and repaints.
	 */
	public double redToBlue, blueToRed;

	public ActivationEnergyPanel(double redToBlue, double blueToRed)
	{
		this.redToBlue = redToBlue;
		this.blueToRed = blueToRed;
		setPreferredSize(new Dimension(180, 80));
		setBackground(Color.WHITE);
	}

	public void paintComponent(Graphics g)
	{
		super.paintComponent(g);
		Graphics2D g2 = (Graphics2D) g;
		g2.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
		int w = getWidth(), h = getHeight(), top = 8, bottom = h - 8;
		// Energies are measured from the lower of the two levels; the barrier sets the scale.
		double blueLevel = redToBlue - blueToRed;
		double low = Math.min(0, blueLevel);
		// The floor keeps the scale finite when the barrier is level with the lowest state, e.g.
		// both energies 0. For redToBlue 5 and blueToRed 8, blue sits at -3, low is -3 and the
		// barrier spans 8.
		double scale = (bottom - top) / Math.max(redToBlue - low, 1e-9);
		float redY = (float) (bottom - (0 - low) * scale);
		float blueY = (float) (bottom - (blueLevel - low) * scale);
		float peakY = (float) (bottom - (redToBlue - low) * scale);

		GeneralPath curve = new GeneralPath();
		curve.moveTo(0, redY);
		curve.lineTo(w * 0.25f, redY);
		// Each control pair holds the slope flat at both ends, so the curve leaves the red level
		// and tops the barrier smoothly.
		curve.curveTo(w * 0.4f, redY, w * 0.4f, peakY, w * 0.5f, peakY);
		curve.curveTo(w * 0.6f, peakY, w * 0.6f, blueY, w * 0.75f, blueY);
		curve.lineTo(w, blueY);
		g2.setColor(Color.BLACK);
		g2.setStroke(new BasicStroke(2));
		g2.draw(curve);

		g2.setColor(Color.RED);
		g2.drawString("Red", 4, redY - 3);
		g2.setColor(Color.BLUE);
		// Inset 30 pixels so the label stays inside the right edge.
		g2.drawString("Blue", w - 30, blueY - 3);
	}
}
