/*
 * Starts the program as Module2, whose two-colour panels replace the one-colour particle panel.
 * The test sets 20 red and 10 blue particles with blue mass 8, starts the gas, counts each colour
 * and checks the blue mass. It then waits for each colour's readouts, and for the mean-speed width
 * of both colours to match the spread pooled from the two.
 */
package boltzmann;

import static boltzmann.Controls.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class Module2Test extends ProgramDriver
{
	@Test
	public void module2StartsRedAndBlueParticlesFromTheMixPanelAndShowsEachColour() throws Exception
	{
		start("Module2");
		onEdt(() -> {
			assertFalse(GUIGlobal.particlePanel.isVisible());
			assertTrue(GUIGlobal.dualParticlePanel.isVisible() && GUIGlobal.dualPartStats.isVisible());
			assertTrue(SwingUtilities.isDescendingFrom(GUIGlobal.getTemperatureSpinner(), GUIGlobal.dualParticleTempLine));
			assertTrue(SwingUtilities.isDescendingFrom(GUIGlobal.dualPartPressurePanel, GUIGlobal.pressurePanel));
			GUIGlobal.spinnerRedParticleSpinner.setValue(20);
			GUIGlobal.spinnerBlueParticleSpinner.setValue(10);
			GUIGlobal.spinnerBlueMassSpinner.setValue(8.0);
			GUIGlobal.startButton.doClick();
		});
		int red = 0, blue = 0;
		for (Particle p : GUIGlobal.physics.GetParticles())
			if (p.color() == Const.RED)
				red++;
			else {
				blue++;
				assertEquals(8, Units.toDisp(Units.MASS, p.GetMass()), 1e-9);
			}
		assertEquals(20, red);
		assertEquals(10, blue);

		// Four times the mass, half the RMS velocity
		waitUntil("the readouts of each colour", () -> value(GUIGlobal.txtFldBlueAverageStatistic) > 0
				&& value(GUIGlobal.txtFldBlueAvgPressure) > 0 && value(GUIGlobal.txtFldRedPredPressure) > 0
				&& Math.abs(value(GUIGlobal.txtFldRedPredictedStatistic) / value(GUIGlobal.txtFldBluePredictedStatistic) - 2) < 0.01);

		// The width of the mean speed of both colours counts the spread between the two colours
		// (asked again if the time moved on between the three predictions).
		waitUntil("the width of both colours", () -> {
			Prediction redSpeed = Predictor.getPrediction(Const.AVGVEL, Const.RED, false);
			Prediction blueSpeed = Predictor.getPrediction(Const.AVGVEL, Const.BLUE, false);
			Prediction both = Predictor.getPrediction(Const.AVGVEL, Const.BOTH, false);
			// Pooled variance of 20 red and 10 blue speeds: the spread between the two means,
			// weighted 20 × 10 / 30, plus each colour's own variance times its count, all divided
			// by 30.
			double variance = (20 * 10 * Math.pow(redSpeed.avg - blueSpeed.avg, 2) / 30 + 20 * redSpeed.wid * redSpeed.wid
					+ 10 * blueSpeed.wid * blueSpeed.wid) / 30;
			return Math.abs(Math.sqrt(variance) - both.wid) < 1e-9 * both.wid;
		});
	}
}
