/*
 * Asks for Module7 and captures the message reported on standard error. It then checks that the
 * program runs as with no module: no reaction mode, the single particle panel, and a first
 * particle that moves.
 */
package boltzmann;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.Test;

public class ModulesTest extends ProgramDriver
{
	@Test
	public void anUnknownModuleIsReportedAndTheProgramGoesOnWithoutOne() throws Exception
	{
		String captured = reported(() -> start("Module7"));
		assertTrue(captured.contains("The specified module has not yet been implemented."));
		assertFalse(GUIGlobal.reactionMode || GUIGlobal.limitTwoParticleTypes);
		onEdt(() -> assertTrue(GUIGlobal.particlePanel.isVisible() && !GUIGlobal.dualParticlePanel.isVisible()));
		double x = GUIGlobal.physics.GetParticles()[0].GetX();
		runFor(100);
		assertTrue(x != GUIGlobal.physics.GetParticles()[0].GetX());
	}
}
