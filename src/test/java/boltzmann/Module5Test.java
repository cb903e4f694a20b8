/*
 * Starts the program in Module5 once for both tests, which share the running simulation. The first
 * checks the reaction-mode panel and watches the blue count rise to six without ever falling. It
 * then waits for the red and blue readouts to add up to the particle count and for the counts to
 * be plotted. The second writes the averages file for six time units and checks its blue columns
 * against the predictor.
 */
package boltzmann;

import static boltzmann.Controls.blueCount;
import static boltzmann.Controls.fill;
import static boltzmann.Controls.get;
import static boltzmann.Controls.number;
import static boltzmann.Controls.open;
import static boltzmann.Controls.predictedRow;
import static boltzmann.Controls.press;
import static boltzmann.Controls.read;
import static boltzmann.Controls.rows;
import static boltzmann.Controls.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import boltzmann.gui.OutputFileDialog;

import java.io.File;
import java.util.List;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class Module5Test extends ProgramDriver
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void startProgram() throws Exception
	{
		start("Module5");
	}

	@Test
	public void module5TurnsRedPairsBlueButNeverBackAndPlotsTheCounts() throws Exception
	{
		onEdt(() -> {
			assertTrue(GUIGlobal.advancedPanel.reactionModePanel.isShowing());
			assertFalse(GUIGlobal.advancedPanel.miscAdvancedPanelElements.isVisible());
			assertFalse(GUIGlobal.blueToRedField.isEnabled());
			assertEquals(Const.STATNAME[Const.NUMPARTS], GUIGlobal.statCombo.getSelectedItem());
		});
		assertTrue(GUIGlobal.plottingParticleHistory);
		// A one-element array carries the previous count between polls, since a lambda can only
		// capture effectively final locals.
		int[] last = {0};
		waitUntil("red pairs to turn blue", () -> {
			int blue = blueCount();
			assertTrue(blue >= last[0]);
			last[0] = blue;
			return blue >= 6;
		});
		int n = GUIGlobal.physics.GetNumParticles();
		waitUntil("the counts to show", () -> value(GUIGlobal.blueNumField) > 0
				&& value(GUIGlobal.redNumField) + value(GUIGlobal.blueNumField) == n
				&& value(GUIGlobal.blueAvgField) > 0 && value(GUIGlobal.bluePredField) > 0
				&& value(GUIGlobal.blueWidPredField) > 0);
		waitUntil("the counts to plot", () -> (Integer) get(GUIGlobal.statPanel, "particleHistoryIndex") > 2);
	}

	@Test
	public void theAveragesFileCarriesTheBlueNumber() throws Exception
	{
		// Opened before forgetTime is Double.MAX_VALUE, the averages would wait for the reset
		// instead of writing, as OutputFilesTest shows after a restart.
		waitUntil("the first statistics reset", () -> Predictor.forgetTime == Double.MAX_VALUE);
		OutputFileDialog dialog = open(GUIGlobal.advancedPanel.avgBox, OutputFileDialog.class);
		File avg = new File(tmp.getRoot(), "averages.csv");
		onEdt(() -> {
			fill(dialog, "2", avg, new File(tmp.getRoot(), "dist.csv"));
			return press(dialog, "okButton");
		});
		runFor(Units.toSim(Units.TIME, 6));
		// Clicking the ticked box again stops the averaging before the file is read.
		onEdt(() -> GUIGlobal.advancedPanel.avgBox.doClick());

		String text = read(avg);
		assertTrue(text.contains("blue count,,"));
		String[] predicted = predictedRow(text);
		// The predicted row ends with the blue number and then its width, each matched to 1e-9.
		assertEquals(Main.getPredBlueNumber(), number(predicted[predicted.length - 2]), 1e-9);
		assertEquals(Main.getPredBlueNumberWidth(), number(predicted[predicted.length - 1]), 1e-9);
		List<String[]> rows = rows(text);
		String[] last = rows.get(rows.size() - 1);
		double blue = number(last[last.length - 2]);
		// The blue count in the second-last column of the last row can only range from zero to the
		// number of particles.
		assertTrue(blue >= 0 && blue <= GUIGlobal.physics.GetNumParticles());
	}
}
