/*
 * Drives the running program through its Swing controls and checks the simulation that answers:
 * Start, Pause and Resume, single frames, time reversal, speed, per-colour particle counts,
 * restarts with new settings, bad temperature text, clicks in the arena and nested pauses. The
 * program starts once for the class, so each test first calls restartAtDefaults to build a fresh
 * gas and not depend on what earlier tests left. Control actions run on the event thread through
 * onEdt. Checks on the Physics thread either hold the Physics object's lock or wait with waitUntil
 * for the readouts and the arena to catch up.
 */
package boltzmann;

import static boltzmann.Controls.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Window;
import java.awt.event.MouseEvent;
import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.ImageIcon;
import javax.swing.JDialog;
import javax.swing.JFormattedTextField;
import javax.swing.JSpinner;

import org.junit.BeforeClass;
import org.junit.Test;

public class AnimationControlsTest extends ProgramDriver
{
	/**
	 * One program serves every test here; the tests read its current state through the static
	 * fields of GUIGlobal.
	 */
	@BeforeClass
	public static void startProgram() throws Exception
	{
		start();
	}

	/**
	 * Each test starts from a new running gas of 50 particles at the default settings.
	 */
	private static void restartAtDefaults() throws Exception
	{
		// All settings change in one event, so the Start click at its end builds the gas from all
		// of them; click-adding is switched back on in case a test left it off.
		onEdt(() -> {
			GUIGlobal.allowAddParticleOnClick = true;
			// Both is chosen before the spinner is set, so 50 is the total count; with Red
			// selected the spinner changes nothing, as withRedSelectedTheSpinnerChangesNothing
			// shows.
			GUIGlobal.bothButton.doClick();
			GUIGlobal.particleSpinner.setValue(50);
			GUIGlobal.radSpinner.setValue(1.0);
			GUIGlobal.massSpinner.setValue(2.0);
			// Setting the editor field's value also replaces any text that a test typed into it.
			temperatureText().setValue(300.0);
			GUIGlobal.speedSpinner.setValue("1x");
			GUIGlobal.startButton.doClick();
		});
		runFor(10);
	}

	/**
	 * The text field inside the temperature spinner's editor, where a user would type.
	 */
	private static JFormattedTextField temperatureText()
	{
		return ((JSpinner.DefaultEditor) GUIGlobal.tempSpinner.getEditor()).getTextField();
	}

	private static void pauseSimulation() throws Exception
	{
		// getStackTrace is only a snapshot, so the wait keeps asking until one of them shows a
		// waitFor frame.
		onEdt(() -> GUIGlobal.pauseButton.doClick());
		// Once the Physics thread waits for the window, no step is under way.
		waitUntil("the simulation to wait", () -> Arrays.stream(GUIGlobal.physics.getStackTrace())
				.anyMatch(e -> e.getMethodName().equals("waitFor")));
	}

	/**
	 * Only a paused simulation moves on a frame step.
	 */
	private static boolean paused(Physics physics)
	{
		// Holds the Physics object's lock across the read, the step and the second read. On a
		// paused gas the call itself moves the time on by one frame, from t to t plus the time
		// step, and returns true.
		synchronized (physics) {
			double time = physics.GetSimTime();
			physics.FrameStep();
			return physics.GetSimTime() > time;
		}
	}

	private static int count(int color)
	{
		// Counts over the array that GetParticles returns at this moment.
		return (int) Arrays.stream(GUIGlobal.physics.GetParticles()).filter(p -> p.color() == color).count();
	}

	/**
	 * Blue selected, the particle spinner raised to 5: 50 red and 5 blue particles.
	 */
	private static void addFiveBlue() throws Exception
	{
		// With Blue selected the spinner shows the blue count, 0 in the fresh gas, so raising it
		// to 5 adds five blue particles.
		onEdt(() -> GUIGlobal.blueButton.doClick());
		assertEquals(0, GUIGlobal.particleSpinner.getValue());
		onEdt(() -> GUIGlobal.particleSpinner.setValue(5));
	}

	private static void clickArena(int x, int y) throws Exception
	{
		// A MOUSE_CLICKED event with button 1 and one click, sent straight to the arena at pixel
		// (x, y).
		onEdt(() -> GUIGlobal.arena.dispatchEvent(new MouseEvent(GUIGlobal.arena, MouseEvent.MOUSE_CLICKED,
				System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1)));
	}

	@Test
	public void startBeginsANewSimulation() throws Exception
	{
		restartAtDefaults();
		Physics old = GUIGlobal.physics;
		runFor(300);
		onEdt(() -> GUIGlobal.startButton.doClick());
		// Start replaces GUIGlobal.physics with a new thread whose clock begins again, so its time
		// is below the 300 already run; the old thread must then end within 5 s.
		assertNotSame(old, GUIGlobal.physics);
		assertTrue(simTime() < 300);
		old.join(5000);
		assertFalse("the old simulation ends", old.isAlive());
	}

	@Test
	public void pauseStopsTheTimeAndResumeGoesOn() throws Exception
	{
		restartAtDefaults();
		pauseSimulation();
		assertEquals("Resume", GUIGlobal.pauseButton.getText());
		assertTrue("the reverse button stays whole beside Resume", onEdt(() -> {
			// The container is laid out first, so the check sees the buttons as they stand after
			// the label changed to Resume.
			GUIGlobal.main.mainContainer.validate();
			return GUIGlobal.timeReverseButton.getVisibleRect().getSize().equals(GUIGlobal.timeReverseButton.getSize());
		}));
		assertTrue(paused(GUIGlobal.physics));
		// The expected text is taken after paused(), so it includes the frame that call stepped.
		String shown = Units.timeString(Units.toDisp(Units.TIME, simTime()), 4);
		waitUntil("the time field to show the paused time", () -> GUIGlobal.timeField.getText().equals(shown));
		// Half a second later the field must still show that time, so the update thread is not
		// moving it on.
		Thread.sleep(500);
		waitUntil("the time field to stay at the paused time", () -> GUIGlobal.timeField.getText().equals(shown));

		onEdt(() -> GUIGlobal.pauseButton.doClick());
		assertEquals("Pause", GUIGlobal.pauseButton.getText());
		assertFalse(paused(GUIGlobal.physics));
		waitUntil("the time field to go on", () -> !GUIGlobal.timeField.getText().equals(shown));
	}

	@Test
	public void nextFrameAdvancesOneTimeStep() throws Exception
	{
		restartAtDefaults();
		pauseSimulation();
		double before = simTime();
		onEdt(() -> GUIGlobal.nextFrameButton.doClick());
		double after = simTime();
		// One Next Frame click moves the time by exactly one time step.
		assertEquals(GUIGlobal.physics.GetTimeStep(), after - before, 1e-9);
		// The element the arena draws from must carry the new time as well.
		waitUntil("the arena to show the frame", () -> GUIGlobal.getQElement().simTime == after);
		String shown = Units.timeString(Units.toDisp(Units.TIME, after), 4);
		waitUntil("the time field to show the frame", () -> GUIGlobal.timeField.getText().equals(shown));
	}

	@Test
	public void reversedParticlesRetraceTheirPaths() throws Exception
	{
		restartAtDefaults();
		pauseSimulation();
		Particle[] particles = GUIGlobal.physics.GetParticles();
		double[] x = Arrays.stream(particles).mapToDouble(p -> p.GetX()).toArray();
		double[] y = Arrays.stream(particles).mapToDouble(p -> p.GetY()).toArray();
		// doClick(0) skips the default press time of each click, so thirty clicks run at once.
		Runnable frames = () -> {
			for (int i = 0; i < 30; i++)
				GUIGlobal.nextFrameButton.doClick(0);
		};
		onEdt(frames);
		// Particle 0 must have moved, otherwise the return check below would pass without any
		// reversal.
		assertTrue(Math.abs(particles[0].GetX() - x[0]) + Math.abs(particles[0].GetY() - y[0]) > 1);
		onEdt(() -> GUIGlobal.timeReverseButton.doClick());
		assertTrue(GUIGlobal.isTimeReversed());
		// Once reversed, the button offers the way forward again.
		assertTrue(((ImageIcon) GUIGlobal.timeReverseButton.getIcon()).getDescription().endsWith("TimeForward24.gif"));
		onEdt(frames);
		// Thirty reversed frames must bring every particle back to where it was, within 1e-3.
		for (int i = 0; i < particles.length; i++) {
			assertEquals("x of particle " + i, x[i], particles[i].GetX(), 1e-3);
			assertEquals("y of particle " + i, y[i], particles[i].GetY(), 1e-3);
		}
	}

	@Test
	public void speedTwoXDoublesTheTimePerFrame() throws Exception
	{
		restartAtDefaults();
		double normal = GUIGlobal.physics.GetTimeStep();
		onEdt(() -> GUIGlobal.speedSpinner.setValue("2x"));
		// The Physics takes the doubled step at once; the arena's frames show it only after a
		// wait.
		assertEquals(2 * normal, GUIGlobal.physics.GetTimeStep(), 1e-12);
		waitUntil("frames twice as long", () -> GUIGlobal.getQElement().timeStep == 2 * normal);
	}

	@Test
	public void particleSpinnerAddsParticlesOfTheSelectedColour() throws Exception
	{
		restartAtDefaults();
		addFiveBlue();
		// 50 + 5 particles in all, 5 of them blue, and the spinner shows the blue count.
		assertEquals(55, GUIGlobal.physics.GetNumParticles());
		assertEquals(5, count(Const.BLUE));
		assertEquals(5, GUIGlobal.particleSpinner.getValue());
		waitUntil("the arena to show 55 particles", () -> GUIGlobal.getQElement().pInfo.length == 55);
	}

	@Test
	public void colourButtonsShowTheirColour() throws Exception
	{
		restartAtDefaults();
		addFiveBlue();
		AbstractButton[] buttons = {GUIGlobal.redButton, GUIGlobal.blueButton, GUIGlobal.bothButton};
		int[] counts = {50, 5, 55};
		// The colour constants serve as indexes into buttons and counts, so this needs RED, BLUE
		// and BOTH to be 0, 1 and 2 in that order; c is copied to color because a lambda needs an
		// effectively final variable.
		for (int c = Const.RED; c <= Const.BOTH; c++) {
			int color = c;
			onEdt(() -> buttons[color].doClick());
			assertEquals(color, GUIGlobal.statColor);
			// The spinner shows the count of the selected colour: 50 red, 5 blue, 55 in all.
			assertEquals(counts[color], GUIGlobal.particleSpinner.getValue());
			waitUntil("the statistics of " + Const.COLNAME[color], () -> GUIGlobal.getQElement().stat.color == color);
		}
	}

	@Test
	public void radiusMassAndTemperatureTakeEffectOnRestart() throws Exception
	{
		restartAtDefaults();
		onEdt(() -> {
			GUIGlobal.radSpinner.setValue(2.0);
			GUIGlobal.massSpinner.setValue(8.0);
			GUIGlobal.tempSpinner.setValue(600.0);
			GUIGlobal.startButton.doClick();
		});
		// Radius and mass are compared in simulation units; the gas temperature is the measured
		// readout, so it may stray up to 3 K from 600.
		Particle p = GUIGlobal.physics.GetParticles()[0];
		assertEquals(Units.toSim(Units.LENGTH, 2.0), p.GetRad(), 1e-9);
		assertEquals(Units.toSim(Units.MASS, 8.0), p.GetMass(), 1e-9);
		waitUntil("the gas temperature to show 600 K",
				() -> Math.abs(value(GUIGlobal.temperatureField) - 600) < 3);
	}

	@Test
	public void lettersInTheTemperatureAreReportedAndTheLastValueStays() throws Exception
	{
		restartAtDefaults();
		onEdt(() -> {
			GUIGlobal.tempSpinner.setValue(400.0);
			GUIGlobal.startButton.doClick();
		});
		// The error reported for the letters must name the text, and the spinner keeps its last
		// good value of 400.
		String errors = reported(() -> onEdt(() -> {
			temperatureText().setText("warm");
			temperatureText().postActionEvent();
		}));
		assertTrue(errors, errors.contains("warm"));
		assertEquals(400.0, GUIGlobal.tempSpinner.getValue());
		onEdt(() -> GUIGlobal.startButton.doClick());
		waitUntil("the gas temperature to show 400 K",
				() -> Math.abs(value(GUIGlobal.temperatureField) - 400) < 2);
		// Closes any dialog left open, such as the error report, so later tests don't find it.
		onEdt(() -> Arrays.stream(Window.getWindows()).filter(w -> w instanceof JDialog).forEach(Window::dispose));
	}

	@Test
	public void aClickInTheArenaAddsAParticleThere() throws Exception
	{
		restartAtDefaults();
		pauseSimulation();
		onEdt(() -> GUIGlobal.redButton.doClick());
		clickArena(100, 150);
		assertEquals(51, GUIGlobal.physics.GetNumParticles());
		Particle added = GUIGlobal.physics.GetParticles()[50];
		assertEquals(Const.RED, added.color());
		assertEquals(Units.toSim(Units.LENGTH, 1.0), added.GetRad(), 1e-9);
		// 300 K in two dimensions, 2 amu
		assertEquals(Math.sqrt(Units.toSim(Units.TEMP, 600) / 2), added.GetVel(), 1e-9);
		// Pixels become arena units by dividing by zoom; y is turned over, ySize minus 150 / zoom,
		// because screen y grows downward; 30 units of slack are allowed.
		assertEquals(100 / GUIGlobal.zoom, added.GetX(), 30);
		assertEquals(GUIGlobal.ySize - 150 / GUIGlobal.zoom, added.GetY(), 30);
		assertEquals(51, GUIGlobal.redNum);
		assertEquals(51, GUIGlobal.particleSpinner.getValue());

		// A plain static flag, set off the event thread; with it off a click adds nothing, and it
		// is set back so later tests can add again.
		GUIGlobal.allowAddParticleOnClick = false;
		clickArena(300, 300);
		assertEquals(51, GUIGlobal.physics.GetNumParticles());
		GUIGlobal.allowAddParticleOnClick = true;
	}

	@Test
	public void nestedPausesRestoreTheUsersChoice() throws Exception
	{
		restartAtDefaults();
		Physics physics = GUIGlobal.physics;
		// Pauses nest: after two enters, one exit still leaves the gas held.
		physics.enterPause();
		physics.enterPause();
		physics.exitPause();
		assertTrue("held by the outer pause", paused(physics));
		physics.exitPause();
		assertFalse("running again", paused(physics));

		// The user's Pause and Resume while a pause is held take effect when it ends.
		physics.enterPause();
		onEdt(() -> GUIGlobal.pauseButton.doClick());
		physics.exitPause();
		assertTrue("paused by the user", paused(physics));
		physics.enterPause();
		onEdt(() -> GUIGlobal.pauseButton.doClick());
		physics.exitPause();
		assertFalse("resumed by the user", paused(physics));

		// An exit with no pause held must throw.
		try {
			physics.exitPause();
			fail("an exit without an enter");
		} catch (RuntimeException expected) {
		}
	}

	@Test
	public void withRedSelectedTheSpinnerChangesNothing() throws Exception
	{
		restartAtDefaults();
		addFiveBlue();
		onEdt(() -> GUIGlobal.redButton.doClick());
		// With Red selected any spinner value is put back to the red count of 50 and the gas stays
		// at 55.
		for (int n : new int[] {45, 60}) {
			onEdt(() -> GUIGlobal.particleSpinner.setValue(n));
			assertEquals(55, GUIGlobal.physics.GetNumParticles());
			assertEquals(50, GUIGlobal.particleSpinner.getValue());
		}

		// With both colours selected a lower count removes blue particles first.
		onEdt(() -> GUIGlobal.bothButton.doClick());
		// From 55 to 52 removes three particles, all blue, leaving 2 of the 5.
		onEdt(() -> GUIGlobal.particleSpinner.setValue(52));
		assertEquals(52, GUIGlobal.physics.GetNumParticles());
		assertEquals(2, count(Const.BLUE));
		assertEquals(2, GUIGlobal.blueNum);
	}
}
