/*
 * Starts the program as Module1 and checks that it fixes the statistic to the RMS velocity of red
 * particles: the statistic menu is disabled, the statistics, wall and colour controls are hidden,
 * and every particle is red.
 */
package boltzmann;

import static boltzmann.Controls.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

public class Module1Test extends ProgramDriver
{
	@Test
	public void module1ShowsTheRmsVelocityOfRedParticlesOnly() throws Exception
	{
		start("Module1");
		onEdt(() -> {
			assertEquals(Const.STATNAME[Const.RMSVEL], GUIGlobal.statCombo.getSelectedItem());
			assertFalse(GUIGlobal.statCombo.isEnabled());
			assertFalse(GUIGlobal.statPanel.isVisible() || GUIGlobal.wallButtonPanel.isVisible());
			assertFalse(GUIGlobal.redButton.isVisible() || GUIGlobal.blueButton.isVisible() || GUIGlobal.bothButton.isVisible());
		});
		assertEquals(Const.RED, GUIGlobal.statColor);
		for (Particle p : GUIGlobal.physics.GetParticles())
			assertEquals(Const.RED, p.color());
		// sqrt(2kT/m) at 300 K for 2 amu
		double rms = Units.toDisp(Units.VELOCITY, Math.sqrt(2 * Units.toSim(Units.TEMP, 300) / Units.toSim(Units.MASS, 2)));
		// The predicted value must lie within 1% of the formula; the measured average, which
		// fluctuates, within 10%.
		waitUntil("the RMS velocity readouts", () -> Math.abs(value(GUIGlobal.predictedField) - rms) < 0.01 * rms
				&& Math.abs(value(GUIGlobal.averageField) - rms) < 0.1 * rms);
	}
}
