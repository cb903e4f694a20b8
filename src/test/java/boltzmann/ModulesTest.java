package boltzmann;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ModulesTest extends ProgramDriver
{
	@Test
	public void anUnknownModuleIsReportedAndTheProgramGoesOnWithoutOne() throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		System.setErr(new PrintStream(captured, true));
		try {
			start("Module7");
		} finally {
			System.setErr(err);
		}
		assertTrue(captured.toString().contains("The specified module has not yet been implemented."));
		assertFalse(GUIGlobal.reactionMode || GUIGlobal.limitTwoParticleTypes);
		onEdt(() -> assertTrue(GUIGlobal.particlePanel.isVisible() && !GUIGlobal.dualParticlePanel.isVisible()));
		double x = GUIGlobal.physics.GetParticles()[0].GetX();
		runFor(100);
		assertTrue(x != GUIGlobal.physics.GetParticles()[0].GetX());
	}
}
