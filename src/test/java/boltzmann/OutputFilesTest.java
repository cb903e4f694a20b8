/*
 * Drives the averages and positions output dialogs of a program started once with no module,
 * writing into a temporary folder per test. The averages tests check the header, the prediction
 * and rows spaced by the period, and that a restart or unticking ends the writing. They also check
 * that a fresh start holds the writing until the statistics reset. The positions tests check one
 * row per period with four values per particle. Cancelling either dialog leaves its box unticked.
 */
package boltzmann;

import static boltzmann.Controls.fill;
import static boltzmann.Controls.get;
import static boltzmann.Controls.number;
import static boltzmann.Controls.open;
import static boltzmann.Controls.predictedRow;
import static boltzmann.Controls.press;
import static boltzmann.Controls.read;
import static boltzmann.Controls.rows;
import static boltzmann.Controls.text;
import static boltzmann.Controls.value;
import static boltzmann.Controls.window;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import boltzmann.gui.OutputFileDialog;
import boltzmann.gui.PositionFileDialog;

import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.Arrays;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OutputFilesTest extends ProgramDriver
{
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The dialogs must offer files in the Resources folder under the working directory by default.
	 */
	private static final File RESOURCES = new File(System.getProperty("user.dir"), "Resources");

	@BeforeClass
	public static void startProgram() throws Exception
	{
		start();
	}

	@Test
	public void averagesGetHeaderPredictionAndTimedRowsUntilARestartEndsThem() throws Exception
	{
		// Waits for the reset before opening the dialog, so the writing is not held back the way
		// averagesWaitForTheStatisticsResetAfterAStart shows.
		waitUntil("the first statistics reset", () -> Predictor.forgetTime == Double.MAX_VALUE);
		OutputFileDialog dialog = open(GUIGlobal.advancedPanel.avgBox, OutputFileDialog.class);
		// The files go to a folder that does not exist yet.
		File avg = new File(tmp.getRoot(), "new/averages.csv"), dist = new File(avg.getParentFile(), "dist.csv");
		onEdt(() -> {
			assertEquals(new File(RESOURCES, "averages.csv"), new File(text(dialog, "avgFileField").getText()));
			assertEquals(new File(RESOURCES, "distributions.csv"), new File(text(dialog, "distFileField").getText()));
			((JCheckBox[][]) get(dialog, "checkBoxes"))[1][Const.VEL].setSelected(true);
			fill(dialog, "5", avg, dist);
			return press(dialog, "okButton");
		});
		assertTrue(GUIGlobal.advancedPanel.avgBox.isSelected());
		// Twenty time units at a period of 5 give about four timed rows, which the row count check
		// needs.
		runFor(Units.toSim(Units.TIME, 20));
		// A restart finishes the files, and Main.fileDone unticks the box.
		onEdt(() -> GUIGlobal.startButton.doClick());
		assertFalse(GUIGlobal.advancedPanel.avgBox.isSelected());

		String text = read(avg);
		assertTrue(text.contains("Simulation Parameters"));
		assertTrue(text.contains("Time," + Const.STATNAME[Const.VEL]));
		assertTrue(text.contains("Total Average Pressures"));
		List<String[]> rows = rows(text);
		assertTrue(rows.size() >= 4);
		// Neighbouring timed rows must be 5 apart within 1; the loop leaves the last row out of
		// that check.
		for (int i = 1; i < rows.size() - 1; i++)
			assertEquals(5, number(rows.get(i)[0]) - number(rows.get(i - 1)[0]), 1);
		// The mean speed written agrees with the predicted one.
		double predicted = number(predictedRow(text)[1]);
		assertEquals(predicted, number(rows.get(rows.size() - 1)[1]), 0.2 * predicted);

		String distribution = read(dist);
		assertTrue(distribution.contains("Cumulative values,"));
		assertTrue(distribution.contains(Const.STATNAME[Const.VEL]));
	}

	@Test
	public void averagesWaitForTheStatisticsResetAfterAStart() throws Exception
	{
		waitUntil("the first statistics reset", () -> Predictor.forgetTime == Double.MAX_VALUE);
		// The old simulation has run past the new one's forget time.
		runFor(Units.toSim(Units.TIME, 10));
		// Start and pause run in one event, so forgetTime is read from the new simulation straight
		// after its start, with it paused.
		double forget = onEdt(() -> {
			GUIGlobal.startButton.doClick();
			GUIGlobal.pauseButton.doClick();
			return Predictor.forgetTime;
		});
		OutputFileDialog dialog = open(GUIGlobal.advancedPanel.avgBox, OutputFileDialog.class);
		File avg = new File(tmp.getRoot(), "averages.csv"), dist = new File(tmp.getRoot(), "dist.csv");
		onEdt(() -> {
			((JCheckBox[][]) get(dialog, "checkBoxes"))[1][Const.VEL].setSelected(true);
			press(dialog, "instantaneousRadio");
			fill(dialog, "1", avg, dist);
			return press(dialog, "okButton");
		});
		// Paused, the new simulation has not reached its forget time, so the averaging waits and
		// no file exists yet.
		assertTrue(GUIGlobal.waitingToAverage);
		assertTrue(GUIGlobal.advancedPanel.avgBox.isSelected());
		assertFalse(avg.exists());

		onEdt(() -> GUIGlobal.pauseButton.doClick());
		waitUntil("the writing to start", () -> avg.length() > 0);
		runFor(Units.toSim(Units.TIME, 3));
		onEdt(() -> GUIGlobal.advancedPanel.avgBox.doClick());
		assertFalse(GUIGlobal.physics.runAvgStarted);
		assertFalse(GUIGlobal.waitingToAverage);
		String text = read(avg);
		assertTrue(text.contains("Total Average Pressures"));
		// The first timed row must not come before the forget time; the factor 0.999 leaves 0.1%
		// slack.
		assertTrue(number(rows(text).get(0)[0]) >= forget * 0.999);
		// An instantaneous speed distribution of the red particles comes with each row.
		String[] lines = read(dist).split("\n");
		// first ends as the index just after the first line starting with "Time (", where the
		// distribution rows begin.
		int first = 1;
		while (!lines[first - 1].startsWith("Time ("))
			first++;
		assertTrue(lines.length - first >= 3);
		for (int i = first; i < lines.length; i++)
			assertEquals(1, Arrays.stream(lines[i].split(","), 2, 2 + GUIGlobal.instBins).mapToDouble(Controls::number).sum(), 1e-4);
	}

	@Test
	public void theAveragesDialogRefusesABadPeriodAndCancelsLikeThePositionsDialog() throws Exception
	{
		OutputFileDialog dialog = open(GUIGlobal.advancedPanel.avgBox, OutputFileDialog.class);
		// Both a zero and an empty period must be refused, with the exact message checked only for
		// zero.
		for (String period : new String[] {"0", ""}) {
			onEdt(() -> text(dialog, "timeField").setText(period));
			// invokeLater lets this thread go on to find the message while the OK press is still
			// being handled on the event thread.
			SwingUtilities.invokeLater(() -> ((AbstractButton) get(dialog, "okButton")).doClick());
			JOptionPane message = window(JOptionPane.class);
			if (period.equals("0"))
				assertEquals("You must enter a valid time value", message.getMessage());
			assertTrue(dialog.isShowing());
			onEdt(() -> SwingUtilities.getWindowAncestor(message).dispose());
		}
		onEdt(() -> press(dialog, "cancelButton"));
		assertFalse(GUIGlobal.advancedPanel.avgBox.isSelected());
		assertFalse(GUIGlobal.waitingToAverage || GUIGlobal.physics.runAvgStarted);

		PositionFileDialog positions = open(GUIGlobal.advancedPanel.positionBox, PositionFileDialog.class);
		onEdt(() -> press(positions, "cancelButton"));
		assertFalse(GUIGlobal.advancedPanel.positionBox.isSelected());
		assertFalse(GUIGlobal.physics.posFileStarted);

		// Closing either dialog from its title bar cancels it too.
		closeFromTitleBar(open(GUIGlobal.advancedPanel.avgBox, OutputFileDialog.class));
		assertFalse(GUIGlobal.advancedPanel.avgBox.isSelected());
		closeFromTitleBar(open(GUIGlobal.advancedPanel.positionBox, PositionFileDialog.class));
		assertFalse(GUIGlobal.advancedPanel.positionBox.isSelected());
	}

	/**
	 * Sends the close event a title-bar close would send; the dialog must then be disposed, not
	 * just hidden.
	 */
	private static void closeFromTitleBar(Window dialog) throws Exception
	{
		onEdt(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		assertFalse(dialog.isDisplayable());
	}

	@Test
	public void positionsAndMomentaOfEveryParticleAreWrittenEachPeriodUntilUnticked() throws Exception
	{
		PositionFileDialog dialog = open(GUIGlobal.advancedPanel.positionBox, PositionFileDialog.class);
		// The positions file also goes into a folder that does not exist yet.
		File file = new File(tmp.getRoot(), "new/positions.csv");
		int n = GUIGlobal.physics.GetNumParticles();
		onEdt(() -> {
			assertEquals(new File(RESOURCES, "positions.csv"), new File(text(dialog, "fileField").getText()));
			text(dialog, "timeField").setText("2");
			text(dialog, "fileField").setText(file.getPath());
			return press(dialog, "okButton");
		});
		assertTrue(GUIGlobal.advancedPanel.positionBox.isSelected());
		runFor(Units.toSim(Units.TIME, 8));
		onEdt(() -> GUIGlobal.advancedPanel.positionBox.doClick());
		// The length taken right after unticking must not grow over four more time units.
		long length = file.length();
		runFor(Units.toSim(Units.TIME, 4));
		assertEquals(length, file.length());

		List<String> lines = Arrays.asList(read(file).split("\n"));
		// The n + 1 lines before the first blank one form the file's header block.
		assertEquals(n + 1, lines.indexOf(""));
		int first = lines.indexOf("Time,") + 1;
		assertTrue(lines.size() - first >= 3);
		double arena = Units.toDisp(Units.LENGTH, GUIGlobal.xSize);
		for (int i = first; i < lines.size(); i++) {
			String[] row = lines.get(i).split(", ");
			assertEquals(1 + 4 * n, row.length);
			if (i > first)
				assertEquals(2, number(row[0]) - number(lines.get(i - 1).split(", ")[0]), 1e-6);
			for (int p = 0; p < n; p++) {
				// The first of a particle's four fields is its x position, which must lie inside
				// the arena width in display units.
				double x = number(row[1 + 4 * p]);
				assertTrue(x >= 0 && x <= arena);
			}
		}
	}

	@Test
	public void aStartEndsThePositionFile() throws Exception
	{
		PositionFileDialog dialog = open(GUIGlobal.advancedPanel.positionBox, PositionFileDialog.class);
		onEdt(() -> {
			text(dialog, "fileField").setText(new File(tmp.getRoot(), "positions.csv").getPath());
			return press(dialog, "okButton");
		});
		assertTrue(GUIGlobal.physics.posFileStarted);
		onEdt(() -> GUIGlobal.startButton.doClick());
		// A restart ends the file and unticks the box.
		assertFalse(GUIGlobal.advancedPanel.positionBox.isSelected());
	}

	@Test
	public void exhaustiveRdfSamplesTheRadialDistributionWhileAnotherStatisticShows() throws Exception
	{
		waitUntil("the first statistics reset", () -> Predictor.forgetTime == Double.MAX_VALUE);
		assertTrue(GUIGlobal.statName != Const.RDF);
		// While another statistic shows and the box is off, two time units must add no weight to
		// the cumulative radial distribution.
		double before = rdfWeight();
		runFor(Units.toSim(Units.TIME, 2));
		assertFalse(rdfWeight() > before);
		onEdt(() -> GUIGlobal.advancedPanel.rdfBox.doClick());
		assertTrue(GUIGlobal.exhaustiveRDF);
		waitUntil("the radial distribution to fill", () -> rdfWeight() > before);
		onEdt(() -> GUIGlobal.advancedPanel.rdfBox.doClick());
		assertFalse(GUIGlobal.exhaustiveRDF);
	}

	@Test
	public void theFrameRateShowsFramesPerSecond() throws Exception
	{
		JTextField fps = get(GUIGlobal.advancedPanel, "fpsField");
		waitUntil("a frame rate", () -> fps.getText().endsWith("fps") && value(fps) > 0);
	}

	/**
	 * Sums every bin of each cumulative RDF statistic while holding the physics object's lock, so
	 * code that synchronizes on it cannot change the bins mid-sum.
	 */
	private static double rdfWeight()
	{
		synchronized (GUIGlobal.physics) {
			return Arrays.stream(GUIGlobal.physics.cumulStat[Const.RDF]).flatMap(s -> Arrays.stream(s.bin))
					.flatMapToDouble(Arrays::stream).sum();
		}
	}
}
