/*
 * Starts the program in Module3 and checks that the wall, width, histogram and colour controls are
 * hidden while the statistics chooser works. It then chooses kinetic energy and checks that the
 * statistic applies to red particles only, then waits for the readouts to settle near kT at 300 K.
 */
package boltzmann;

import static boltzmann.Controls.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Module3Test extends ProgramDriver
{
	@Test
	public void module3OffersTheStatisticsOfRedParticlesInAPlainBox() throws Exception
	{
		start("Module3");
		onEdt(() -> {
			assertFalse(GUIGlobal.wallButtonPanel.isVisible() || GUIGlobal.widBox.isVisible() || GUIGlobal.hisBox.isVisible());
			assertFalse(GUIGlobal.redButton.isVisible() || GUIGlobal.blueButton.isVisible() || GUIGlobal.bothButton.isVisible());
			assertTrue(GUIGlobal.statCombo.isEnabled() && GUIGlobal.statPanel.isShowing());
			GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[Const.KE]);
		});
		assertEquals(Const.KE, GUIGlobal.statName);
		assertEquals(Const.RED, GUIGlobal.statColor);
		for (Particle p : GUIGlobal.physics.GetParticles())
			assertEquals(Const.RED, p.color());
		// kT at 300 K in two dimensions
		double ke = Units.toDisp(Units.ENERGY, Units.toSim(Units.TEMP, 300));
		// The average gets 15% leeway against the prediction's 1%, and waitUntil keeps retrying
		// for up to 30 s while it settles.
		waitUntil("the kinetic energy readouts", () -> Math.abs(value(GUIGlobal.predictedField) - ke) < 0.01 * ke
				&& Math.abs(value(GUIGlobal.averageField) - ke) < 0.15 * ke);
	}
}
