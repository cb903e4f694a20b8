/*
 * Starts the program and checks that the main frame shows 50 particles. It then lets the program
 * run and waits for the time readout to change, the first particle to move, the temperature
 * readout to come within 1 of 300, and histogram bins to appear in the element getQElement
 * returns.
 */
package boltzmann;

import static boltzmann.Controls.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;

import org.junit.Test;

public class StartTest extends ProgramDriver
{
	@Test
	public void theWindowOpensAndTheGasMoves() throws Exception
	{
		start();
		assertTrue(onEdt(() -> ((JFrame) GUIGlobal.main.mainContainer).isShowing()));
		assertEquals(50, GUIGlobal.physics.GetNumParticles());
		double x = GUIGlobal.physics.GetParticles()[0].GetX();
		String time = onEdt(() -> GUIGlobal.timeField.getText());
		runFor(100);
		waitUntil("the time field to count", () -> !GUIGlobal.timeField.getText().equals(time));
		assertNotEquals(x, GUIGlobal.physics.GetParticles()[0].GetX(), 0.0);
		waitUntil("the gas temperature of 300 K", () -> Math.abs(value(GUIGlobal.temperatureField) - 300) < 1);
		waitUntil("the histogram to fill", () -> GUIGlobal.getQElement().stat.bins != null);
	}
}
