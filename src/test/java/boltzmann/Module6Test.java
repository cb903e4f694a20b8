/*
 * Runs the program in Module6 once for both tests. The first restarts with 25 red and 25 blue
 * particles and sees a blue pair turn red. It then ticks the box that suppresses the reverse
 * reaction and checks that the blue count never drops for 40 time units. The second checks that a
 * good activation energy restarts the simulation and that a bad one is reported and changes
 * nothing. Each test undoes its change in a finally block.
 */
package boltzmann;

import static boltzmann.Controls.blueCount;
import static boltzmann.Controls.get;
import static boltzmann.Controls.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import boltzmann.gui.ActivationEnergyPanel;


import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

public class Module6Test extends ProgramDriver
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		start("Module6");
	}

	@Test
	public void module6ReactsBothWaysUntilTheReverseReactionIsSuppressed() throws Exception
	{
		onEdt(() -> {
			assertTrue(GUIGlobal.advancedPanel.reactionModePanel.isShowing() && GUIGlobal.blueToRedField.isEnabled());
			GUIGlobal.spinnerRedParticleSpinner.setValue(25);
			GUIGlobal.spinnerBlueParticleSpinner.setValue(25);
			GUIGlobal.startButton.doClick();
		});
		int[] last = {blueCount()};
		// Compares each poll with the one before, so any drop counts as a blue pair turning red.
		waitUntil("a blue pair to turn red", () -> {
			int blue = blueCount(), before = last[0];
			last[0] = blue;
			return blue < before;
		});

		JCheckBox suppress = get(GUIGlobal.advancedPanel, "chkSuppressReverseReaction");
		onEdt(() -> suppress.doClick());
		try {
			assertFalse(GUIGlobal.blueToRedField.isEnabled());
			// The end is fixed in simulation time before the wait, so the 40 units are measured
			// from here.
			double end = simTime() + Units.toSim(Units.TIME, 40);
			last[0] = blueCount();
			waitUntil("the reactions to run", () -> {
				int blue = blueCount();
				assertTrue(blue >= last[0]);
				last[0] = blue;
				return simTime() > end;
			});
		} finally {
			// Clicking again lets the later check of allowReactionBlueToRed see the reverse
			// reaction allowed.
			onEdt(() -> suppress.doClick());
		}
		assertTrue(GUIGlobal.allowReactionBlueToRed);
	}

	@Test
	public void anActivationEnergyEditRestartsAndTextThatDoesNotParseIsReported() throws Exception
	{
		Physics before = GUIGlobal.physics;
		onEdt(() -> {
			GUIGlobal.redToBlueField.setText("6");
			GUIGlobal.redToBlueField.postActionEvent();
		});
		try {
			assertNotSame(before, GUIGlobal.physics);
			double redToBlue = Units.toSim(Units.ENERGY, 6);
			// A 6 typed in display units is kept in simulation units in GUIGlobal, in the new
			// physics and in the diagram.
			assertEquals(redToBlue, GUIGlobal.redToBlue, 1e-9);
			assertEquals(redToBlue, GUIGlobal.physics.GetMiscInfo().redToBlue, 1e-9);
			ActivationEnergyPanel diagram = get(GUIGlobal.advancedPanel, "eaPanel");
			assertEquals(redToBlue, diagram.redToBlue, 1e-9);

			Physics edited = GUIGlobal.physics;
			String captured = reported(() -> onEdt(() -> {
				GUIGlobal.blueToRedField.setText("four");
				GUIGlobal.blueToRedField.postActionEvent();
			}));
			assertTrue(captured.contains("Enter a valid number for the activation energy"));
			// The bad text leaves the simulation and the stored energy as they were.
			assertSame(edited, GUIGlobal.physics);
			assertEquals(redToBlue, GUIGlobal.redToBlue, 1e-9);
			JOptionPane message = window(JOptionPane.class);
			onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
		} finally {
			onEdt(() -> {
				GUIGlobal.redToBlueField.setText("8");
				GUIGlobal.blueToRedField.setText("4");
				GUIGlobal.redToBlueField.postActionEvent();
			});
		}
	}
}
