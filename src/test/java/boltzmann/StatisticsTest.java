/*
 * Checks the statistics panel of a running program. Each test picks an entry in the statistic
 * combo box, then waits for the physics thread to pass a matching frame through
 * GUIGlobal.getQElement() before it reads readouts or paints. Predicted values are compared with
 * closed-form results for a 2D gas at 300 K and 2 amu, and one test drives Statistic directly with
 * hand-picked numbers. The program is started once for the whole class, so a test that flips a
 * check box, the speed or the pause button puts it back in a finally block, leaving the shared
 * globals as the next test expects.
 */
package boltzmann;

import static boltzmann.Controls.number;
import static boltzmann.Controls.value;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JDialog;

import org.junit.BeforeClass;
import org.junit.Test;

public class StatisticsTest extends ProgramDriver
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		start();
	}

	/**
	 * Selects the entry by its display text; the assertions after each call read the globals at
	 * once, so they rely on the selection's listeners having run on the event thread by the time
	 * onEdt returns.
	 */
	private static void show(String statistic) throws Exception
	{
		onEdt(() -> GUIGlobal.statCombo.setSelectedItem(statistic));
	}

	/**
	 * Paints the component as the screen would (on the event thread).
	 */
	private static BufferedImage paint(JComponent component)
	{
		// The image takes the component's present size, so the component must already be laid out:
		// a zero width or height makes the BufferedImage constructor throw
		// IllegalArgumentException.
		BufferedImage image = new BufferedImage(component.getWidth(), component.getHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = image.getGraphics();
		component.paint(g);
		g.dispose();
		return image;
	}

	@Test
	public void eachParticleStatisticShowsItsUnitLimitsAndPrediction() throws Exception
	{
		// Messages reported while painting are gathered for every statistic, so the final check
		// lists all that failed instead of stopping at the first.
		String errors = "";
		for (int s = Const.VEL; s <= Const.YVEL; s++) {
			// A copy that the lambdas below can capture, since the loop variable s changes and so
			// is not effectively final.
			int stat = s;
			show(Const.STATNAME[stat]);
			assertEquals(stat, GUIGlobal.statName);
			assertEquals(Const.UNITS[stat], GUIGlobal.statUnit);
			assertEquals(Units.getLabel(Const.UNITS[stat]), GUIGlobal.statUnitLabel.getText());
			assertEquals(stat, GUIGlobal.physics.activeStat.name);
			assertEquals(GUIGlobal.statType, GUIGlobal.physics.activeStat.type);
			// Limits are stored per colour and statistic in simulation units and are converted to
			// display units before being compared with the text fields.
			double min = Units.toDisp(GUIGlobal.statUnit, GUIGlobal.minStat[GUIGlobal.statColor][stat]);
			double max = Units.toDisp(GUIGlobal.statUnit, GUIGlobal.maxStat[GUIGlobal.statColor][stat]);
			// The fields show rounded text, so the tolerance is 5% of the larger limit's
			// magnitude: limits of 0 and 3000 allow an error of 150.
			double rounding = 0.05 * Math.max(Math.abs(min), Math.abs(max));
			assertTrue(max > min);
			assertEquals(min, number(GUIGlobal.minStatField.getText()), rounding);
			assertEquals(max, number(GUIGlobal.maxStatField.getText()), rounding);
			// Waiting for a frame of this statistic with its bins filled makes the paint below
			// draw the new histogram rather than the previous statistic's.
			waitUntil("a histogram of " + Const.STATNAME[stat], () -> GUIGlobal.getQElement().stat.name == stat
					&& GUIGlobal.getQElement().stat.bins != null);
			errors += reported(() -> onEdt(() -> paint(GUIGlobal.statPanel)));
		}
		assertEquals("", errors);

		// The mean kinetic energy of a 2D gas at 300 K is RT = 2.494 kJ/mol.
		show(Const.STATNAME[Const.KE]);
		waitUntil("the predicted energy", () -> Math.abs(value(GUIGlobal.predictedField) - 2.4943) < 0.01);
	}

	@Test
	public void pressureEntriesShowThePredictedPressure() throws Exception
	{
		// An ideal 2D gas: N k T over the area that the particle centres reach, in µN/m.
		double side = Units.toDisp(Units.LENGTH, GUIGlobal.xSize) - 2, height = Units.toDisp(Units.LENGTH, GUIGlobal.ySize) - 2;
		// Side and height are the display lengths less 2; the 1e-18 turns their product from
		// square nanometres into square metres, and the 1e6 turns N/m into µN/m.
		double pressure = 1e6 * GUIGlobal.physics.GetNumParticles() * Units.BOLTZ * 300 / (side * height * 1e-18);
		show("Left Pressure");
		// A pressure entry is not a particle statistic: the mode switches to the left wall,
		// statName is cleared to Const.NO_STAT, and the prediction label takes the pressure unit.
		assertEquals(GUIGlobal.LEFT, GUIGlobal.statMode);
		assertEquals(Const.NO_STAT, GUIGlobal.statName);
		assertEquals(Units.getLabel(Units.PRESSURE), GUIGlobal.predUnitLabel.getText());
		// Waits for a prediction within 1% of the ideal value and for a measured average above
		// zero.
		waitUntil("the predicted left pressure", () -> Math.abs(value(GUIGlobal.predictedField) - pressure) < 0.01 * pressure
				&& value(GUIGlobal.averageField) > 0);
		show("Right Pressure");
		assertEquals(GUIGlobal.RIGHT, GUIGlobal.statMode);
		// The right-hand readout is checked as text against Predictor.rPress formatted by
		// GUIGlobal.format, and rPress itself is checked against the ideal value, so both the
		// display and the prediction are covered.
		waitUntil("the predicted right pressure", () -> GUIGlobal.predictedField.getText().equals(GUIGlobal.format(Predictor.rPress, 5)));
		assertEquals(pressure, Predictor.rPress, 0.01 * pressure);
	}

	@Test
	public void minAndMaxFieldsRescaleTheHistogram() throws Exception
	{
		show(Const.STATNAME[Const.VEL]);
		// Both limits are typed first and only the max field fires its action; the asserts below
		// show that this one action reads both fields.
		onEdt(() -> {
			GUIGlobal.minStatField.setText("100");
			GUIGlobal.maxStatField.setText("2000");
			GUIGlobal.maxStatField.postActionEvent();
		});
		// The cumulative speed histogram for the current colour takes the new limits in simulation
		// units, and maxStat is updated with them.
		Statistic histogram = GUIGlobal.physics.cumulStat[Const.VEL][GUIGlobal.statColor];
		assertEquals(Units.toSim(Units.VELOCITY, 100), histogram.GetMin(), 1e-9);
		assertEquals(Units.toSim(Units.VELOCITY, 2000), histogram.GetMax(), 1e-9);
		assertEquals(Units.toSim(Units.VELOCITY, 2000), GUIGlobal.maxStat[GUIGlobal.statColor][Const.VEL], 1e-9);

		// Text that does not parse is reported; the asserts show that the histogram keeps its old
		// minimum and the field is set back to 100.
		String errors = reported(() -> onEdt(() -> {
			GUIGlobal.minStatField.setText("slow");
			GUIGlobal.minStatField.postActionEvent();
		}));
		assertTrue(errors, errors.contains("Enter valid numbers for the limits"));
		assertEquals(Units.toSim(Units.VELOCITY, 100), histogram.GetMin(), 1e-9);
		assertEquals(100, number(GUIGlobal.minStatField.getText()), 1e-9);
		// Disposes every JDialog, which closes the error message opened above.
		onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose));
		// A restart predicts the limits again.
		onEdt(() -> GUIGlobal.startButton.doClick());
	}

	@Test
	public void cumulativeBoxSwitchesTheDistribution() throws Exception
	{
		show(Const.STATNAME[Const.VEL]);
		boolean cumulative = GUIGlobal.cumBox.isSelected();
		// Two clicks switch the box one way and back, so the test ends with the box as it found
		// it.
		for (int i = 0; i < 2; i++) {
			onEdt(() -> GUIGlobal.cumBox.doClick());
			int type = GUIGlobal.cumBox.isSelected() ? Const.CUMUL : Const.INST;
			// Cumulative and instantaneous histograms have their own bin counts, cumBins and
			// instBins.
			int bins = type == Const.CUMUL ? GUIGlobal.cumBins : GUIGlobal.instBins;
			assertEquals(type, GUIGlobal.statType);
			assertEquals(type, GUIGlobal.physics.activeStat.type);
			// Waits for a frame of the new type whose first bin row has that many entries.
			waitUntil("a histogram of " + bins + " bins", () -> GUIGlobal.getQElement().stat.type == type
					&& GUIGlobal.getQElement().stat.bins != null && GUIGlobal.getQElement().stat.bins[0].length == bins);
		}
		assertEquals(cumulative, GUIGlobal.cumBox.isSelected());
	}

	@Test
	public void widthBoxShowsTheWidth() throws Exception
	{
		show(Const.STATNAME[Const.VEL]);
		onEdt(() -> GUIGlobal.widBox.doClick());
		try {
			// The 2D speed width is sqrt((2 - pi/2) kT/m), 731.6 m/s at 300 K and 2 amu.
			waitUntil("the predicted width", () -> Math.abs(value(GUIGlobal.predictedField) - 731.6) < 7);
		} finally {
			onEdt(() -> GUIGlobal.widBox.doClick());
		}
		// With the box cleared, the prediction is the mean speed sqrt(pi kT / 2m), 1399.6 m/s at
		// 300 K and 2 amu; both waits allow about 1%.
		waitUntil("the predicted average", () -> Math.abs(value(GUIGlobal.predictedField) - 1399.6) < 14);
	}

	@Test
	public void historyBoxDrawsTheHistory() throws Exception
	{
		show(Const.STATNAME[Const.VEL]);
		onEdt(() -> GUIGlobal.hisBox.doClick());
		try {
			BufferedImage[] image = new BufferedImage[1];
			String errors = reported(() -> onEdt(() -> image[0] = paint(GUIGlobal.statPanel)));
			assertEquals("", errors);
			// The dashed red line at a quarter of the height marks half a width.
			int red = 0, y = image[0].getHeight() / 4;
			for (int x = 0; x < image[0].getWidth(); x++)
				if (image[0].getRGB(x, y) == Color.RED.getRGB())
					red++;
			// The dashes leave gaps in the row, so having more than half of its pixels red is
			// taken to mean the line is drawn.
			assertTrue(red > image[0].getWidth() / 2);
		} finally {
			onEdt(() -> GUIGlobal.hisBox.doClick());
		}
	}

	@Test
	public void rainbowColoursEachParticleByItsBin() throws Exception
	{
		show(Const.STATNAME[Const.VEL]);
		// The Rainbow box is looked up by its text among the panel's direct children; get() throws
		// NoSuchElementException if none is there.
		JCheckBox rainbow = (JCheckBox) Arrays.stream(GUIGlobal.statConfigPanel.getComponents())
				.filter(c -> c instanceof JCheckBox && ((JCheckBox) c).getText().equals("Rainbow")).findFirst().get();
		onEdt(() -> rainbow.doClick());
		// While rainbow is on, rainbowMode holds the shown statistic's index; when it is off,
		// rainbowMode is -1.
		assertEquals(Const.VEL, GUIGlobal.rainbowMode);
		waitUntil("frames with bin numbers", () -> Arrays.stream(GUIGlobal.getQElement().pInfo).anyMatch(p -> p.binNum > 0));
		onEdt(() -> GUIGlobal.pauseButton.doClick());
		try {
			// Paused, the simulation's last frame stays on show.
			waitUntil("the last frame", () -> Arrays.stream(GUIGlobal.physics.getStackTrace())
					.anyMatch(e -> e.getMethodName().equals("waitFor")) && GUIGlobal.getQElement().simTime == simTime());
			// The physics thread sitting in waitFor, and the shown frame's time matching
			// simTime(), mean the pixel read below belongs to the frame that stays on show.
			PartState p = GUIGlobal.getQElement().pInfo[0];
			assertTrue(p.binNum >= 0 && p.binNum <= GUIGlobal.instBins);
			// Simulation y grows upward while image rows grow downward, so y is flipped before
			// scaling: with ySize 500, zoom 1 and p.y 100 the pixel row is 400.
			int x = (int) Math.round(p.x * GUIGlobal.zoom), y = (int) Math.round((GUIGlobal.ySize - p.y) * GUIGlobal.zoom);
			int colour = onEdt(() -> paint(GUIGlobal.arena).getRGB(x, y));
			// The particle's centre takes the fully saturated, fully bright hue of its bin.
			assertEquals(Color.getHSBColor(GUIGlobal.getHue(p.binNum, GUIGlobal.instBins), 1, 1).getRGB(), colour);

			onEdt(() -> rainbow.doClick());
			assertEquals(-1, GUIGlobal.rainbowMode);
			colour = onEdt(() -> paint(GUIGlobal.arena).getRGB(x, y));
			assertEquals(GUIGlobal.red.getRGB(), colour);
		} finally {
			onEdt(() -> {
				// The box is clicked only if it is still selected, since a failure can stop the
				// test on either side of clearing it; the pause button is clicked once to resume.
				if (rainbow.isSelected())
					rainbow.doClick();
				GUIGlobal.pauseButton.doClick();
			});
		}
	}

	@Test
	public void theStatisticsRestartOnceAfterTheForgetTime() throws Exception
	{
		// Four times the speed brings the forget time sooner; the finally block sets 1x back.
		onEdt(() -> GUIGlobal.speedSpinner.setValue("4x"));
		try {
			// The second run follows a simulation that has gone well past the forget time.
			for (int run = 0; run < 2; run++) {
				// Clicking start and reading forgetTime in one event-thread task gives the value
				// the restart set, before the physics clears it.
				double forget = onEdt(() -> {
					GUIGlobal.startButton.doClick();
					return Predictor.forgetTime;
				});
				Physics physics = GUIGlobal.physics;
				assertTrue(forget > 0 && forget < Double.MAX_VALUE);
				// The forget time is cleared first, then the statistics restart.
				waitUntil("the statistics to restart", () -> Predictor.forgetTime == Double.MAX_VALUE && physics.lastResetTime > 0);
				double reset = Units.toDisp(Units.TIME, physics.lastResetTime);
				// The reset may come late, but never before the forget time.
				assertTrue("reset at " + reset + " ps, before the forget time " + forget + " ps", reset >= forget);
				// After a further whole forget time, an unchanged lastResetTime shows the
				// statistics restart only once in each run.
				runFor(Units.toSim(Units.TIME, forget));
				assertEquals("no second reset", reset, Units.toDisp(Units.TIME, physics.lastResetTime), 0);
			}
		} finally {
			onEdt(() -> GUIGlobal.speedSpinner.setValue("1x"));
		}
	}

	@Test
	public void statisticBinsAndAveragesWeighedValues()
	{
		// Limits 0 to 10 in 5 bins make each bin 2 wide; Add returns the bin index, so 1 goes to
		// bin 0, 2 to bin 1 and 9.5 to bin 4.
		Statistic s = new Statistic(0, 10, 5, Const.VEL);
		assertEquals(0, s.Add(new StatElem(1, 1), Const.RED));
		assertEquals(1, s.Add(new StatElem(2, 1), Const.RED));
		assertEquals(4, s.Add(new StatElem(9.5, 2), Const.BLUE));
		// Values outside the limits count in the sums but fill no bin.
		assertEquals(0, s.Add(new StatElem(-4, 1), Const.RED));
		// Indices for values out of range are clamped: -4 returns 0 and 12 returns 5, one past the
		// last bin.
		assertEquals(5, s.Add(new StatElem(12, 1), Const.RED));
		assertArrayEquals(new double[] {1, 1, 0, 0, 0}, s.bin[Const.RED], 0);
		assertArrayEquals(new double[] {0, 0, 0, 0, 2}, s.bin[Const.BLUE], 0);
		// Weights 1, 1, 2, 1, 1: mean 30 / 6 = 5, mean square 345.5 / 6.
		assertEquals(5, s.GetAvg(Const.VEL), 1e-12);
		// The width is the square root of the mean square less the squared mean, and the RMS speed
		// is the square root of the mean square.
		assertEquals(Math.sqrt(345.5 / 6 - 25), s.GetWid(Const.VEL), 1e-12);
		assertEquals(Math.sqrt(345.5 / 6), s.GetAvg(Const.RMSVEL), 1e-12);

		// SetLimit clears the sums; over 0 to 20 the bins are 4 wide, so 12 now falls in bin 3.
		s.SetLimit(0, 20);
		assertEquals(0, s.getTotalWeight(), 0);
		assertEquals(3, s.Add(new StatElem(12, 1), Const.RED));
	}

	@Test
	public void predictedMeanSpeedIn2D() throws Exception
	{
		double speed = onEdt(() -> {
			GUIGlobal.temp[Const.RED] = GUIGlobal.temp[Const.BLUE] = GUIGlobal.temp[Const.BOTH] = 300;
			return Predictor.predictAll()[0][Const.RED][Const.VEL];
		});
		double m = 2 * Units.AMU;
		// The 2D mean speed sqrt(pi kT / 2m) for a mass of 2 amu must match within 0.1%.
		assertEquals(Math.sqrt(Math.PI * Units.BOLTZ * 300 / (2 * m)), speed, 0.001 * speed);
	}

	@Test
	public void theMenuOffersYVelocityButNotZVelocityIn2D() throws Exception
	{
		List<Object> offered = onEdt(() -> IntStream.range(0, GUIGlobal.statCombo.getItemCount())
				.mapToObj(GUIGlobal.statCombo::getItemAt).collect(Collectors.toList()));
		assertTrue(offered.contains(Const.STATNAME[Const.YVEL]));
		assertFalse(offered.contains(Const.STATNAME[Const.ZVEL]));
		// Entries without a display, and the module-only particle history, are not offered.
		assertFalse(offered.contains(Const.STATNAME[Const.NUMPARTS]));
		assertFalse(offered.contains(Const.STATNAME[Const.VIRIAL_PRESSURE]));
		assertFalse(offered.contains(Const.STATNAME[Const.PRESSURE]));
	}
}
