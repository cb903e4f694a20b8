/*
 * Starts the program in Module4 and checks that the wall buttons sit inside the two-colour
 * particle panel. It then divides the arena, asks for ten red and ten blue particles and restarts;
 * the new simulation must be fully divided and hold that mix.
 */
package boltzmann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.swing.SwingUtilities;

import org.junit.Test;

public class Module4Test extends ProgramDriver
{
	@Test
	public void module4PutsTheWallsBesideTheParticleMix() throws Exception
	{
		start("Module4");
		onEdt(() -> {
			assertFalse(GUIGlobal.particlePanel.isVisible() || GUIGlobal.widBox.isVisible() || GUIGlobal.hisBox.isVisible());
			assertTrue(SwingUtilities.isDescendingFrom(GUIGlobal.wallButtonPanel, GUIGlobal.dualParticlePanel));
			assertTrue(GUIGlobal.wallButtonPanel.isShowing());
			GUIGlobal.divideButton.doClick();
			GUIGlobal.spinnerRedParticleSpinner.setValue(10);
			GUIGlobal.spinnerBlueParticleSpinner.setValue(10);
			GUIGlobal.startButton.doClick();
		});
		assertEquals(Const.FULL, GUIGlobal.physics.GetArenaInfo().divideStatus);
		// The sum counts the blue particles only if the colours are 0 and 1, as the check against
		// 10 takes.
		int blue = 0;
		for (Particle p : GUIGlobal.physics.GetParticles())
			blue += p.color();
		assertEquals(20, GUIGlobal.physics.GetNumParticles());
		assertEquals(10, blue);
	}
}
