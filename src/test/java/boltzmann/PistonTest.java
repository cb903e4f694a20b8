package boltzmann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

public class PistonTest extends ProgramDriver
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		start();
	}

	/** Every test starts from a fresh gas with the piston in at level 0, at speed 8x. */
	@Before
	public void freshPiston() throws Exception
	{
		onEdt(() -> {
			GUIGlobal.speedSpinner.setValue("8x");
			// The piston is chosen before the start, so the restart gives a fresh gas with the
			// piston in.
			GUIGlobal.pistonButton.doClick();
			GUIGlobal.startButton.doClick();
		});
		waitUntil("the piston panel to free", () -> GUIGlobal.movePiston.isEnabled());
	}

	@Test
	public void thePistonButtonPutsThePistonIn() throws Exception
	{
		// The piston is taken out first, so the button can be seen to put it back in.
		onEdt(() -> GUIGlobal.noDivideButton.doClick());
		waitUntil("the piston panel to hide", () -> !GUIGlobal.pistonControlPanel.isVisible()
				&& !GUIGlobal.getQElement().pistonInfo.visible);
		onEdt(() -> GUIGlobal.pistonButton.doClick());
		assertEquals(Const.PISTON, GUIGlobal.physics.GetArenaInfo().divideStatus);
		assertEquals(Const.PISTON, GUIGlobal.divider);
		// The panel shows, and the arena draws the piston at the top, level 0.
		waitUntil("the piston panel", () -> GUIGlobal.pistonControlPanel.isVisible()
				&& GUIGlobal.getQElement().pistonInfo.visible);
		// Level 0 puts the piston at the top, at ySize.
		assertEquals(GUIGlobal.ySize, GUIGlobal.getQElement().pistonInfo.pos, 0);
	}

	@Test
	public void movePistonCompressesToTheLevelAndStops() throws Exception
	{
		Piston piston = GUIGlobal.physics.getPiston();
		// Moving 40% lowers the piston to 0.6 of the height.
		double target = 0.6 * GUIGlobal.ySize;
		move(40);
		// It takes its time.
		runFor(1000);
		double position = piston.getPosition();
		// After 1000 time units the piston is still on its way.
		assertTrue(position < GUIGlobal.ySize && position > target);
		waitUntil("the piston to stop", () -> !piston.isMoving(simTime()));
		assertEquals(target, piston.getPosition(), 1e-6);
		runFor(1000);
		assertEquals(target, piston.getPosition(), 1e-6);
		synchronized (GUIGlobal.physics) {
			for (Particle p : GUIGlobal.physics.GetParticles())
				assertTrue("a particle beyond the piston", p.GetY() + p.rad() <= target + 1e-6);
		}
	}

	@Test
	public void theSliderStopsAtTheCompressionLimit() throws Exception
	{
		// Large particles: the gas cannot be compressed to the slider's end.
		onEdt(() -> {
			GUIGlobal.radSpinner.setValue(2.0);
			GUIGlobal.startButton.doClick();
		});
		try {
			// calculateCompressionLimit returns a percentage. For example, 35 gives a limit level
			// of 0.65.
			double limit = 1 - GUIGlobal.physics.calculateCompressionLimit() / 100;
			assertTrue(limit < GUIGlobal.maxPistonLevel);
			move(GUIGlobal.pistonSlider.getMaximum());
			// The slider is held back to the limit, rounded to whole percent.
			assertEquals(Math.round(100 * limit), GUIGlobal.pistonSlider.getValue());
			assertEquals(GUIGlobal.ySize * (1 - limit), GUIGlobal.physics.getPiston().getStopPosition(), 1e-6);
		} finally {
			// The radius is restored in finally, because the next freshPiston start uses it.
			onEdt(() -> GUIGlobal.radSpinner.setValue(1.0));
		}
	}

	@Test
	public void adiabaticCompressionHeatsTheGas() throws Exception
	{
		onEdt(() -> GUIGlobal.adiabaticRadio.doClick());
		// The test waits for the fresh gas at 300 before compressing.
		waitUntil("the fresh gas", () -> Math.abs(temperature() - 300) < 1);
		move(50);
		Piston piston = GUIGlobal.physics.getPiston();
		waitUntil("the piston to stop", () -> !piston.isMoving(simTime()));
		// Two dimensions: T V stays about constant, so halving the area nearly doubles T.
		waitUntil("the gas to heat", () -> temperature() > 450);
		runFor(2000);
		assertTrue(temperature() > 450);
		// Adiabatic compression leaves the thermostat off.
		assertFalse(GUIGlobal.physics.getThermostat().isEnabled());
	}

	@Test
	public void isothermalCompressionKeepsTheTemperature() throws Exception
	{
		onEdt(() -> GUIGlobal.isothermalRadio.doClick());
		// While the Simulation Options are open the animation stands still and the simulation runs
		// on ahead, so the piston starts later than the frame shown.
		SimOptionDialog options = onEdt(() -> new SimOptionDialog());
		try {
			// A full display queue means the simulation has run ahead of the frame shown.
			waitUntil("the simulation to run ahead", () -> GUIGlobal.physics.displayQ.full());
			move(50);
			// The field is cleared and refilled twice, so the readouts have refreshed after the
			// move.
			for (int i = 0; i < 2; i++) {
				onEdt(() -> GUIGlobal.temperatureField.setText(""));
				waitUntil("the readouts to refresh", () -> !GUIGlobal.temperatureField.getText().isEmpty());
			}
		} finally {
			onEdt(() -> options.cancelButton.doClick());
		}
		Thermostat thermostat = GUIGlobal.physics.getThermostat();
		assertTrue(thermostat.isEnabled());
		waitUntil("the thermostat status", () -> GUIGlobal.thermostatStatusLabel.isVisible());
		// While the thermostat works, Move Piston stays disabled.
		assertFalse(GUIGlobal.movePiston.isEnabled());
		Piston piston = GUIGlobal.physics.getPiston();
		waitUntil("the piston to stop and the thermostat to finish", () -> !piston.isMoving(simTime())
				&& !thermostat.isEnabled());
		assertFalse(thermostat.isActive());
		waitUntil("the panel to free", () -> !GUIGlobal.thermostatStatusLabel.isVisible()
				&& GUIGlobal.movePiston.isEnabled());
		// The thermostat brings the gas back to within 2 of 300.
		waitUntil("the temperature to return", () -> Math.abs(temperature() - 300) < 2);
	}

	// -- The rules ------------------------------------------------------------------------------

	@Test
	public void thePistonMovesAtItsSpeedAndStopsAtTheLevel()
	{
		// The program's arena: two dimensions, 500 units high, base speed 0.05.
		double length = GUIGlobal.ySize, speed = GUIGlobal.pistonDelta;
		// The maximum level is 0.7.
		Piston piston = new Piston(100, 0, 0.7);
		assertEquals(length, piston.getPosition(), 0);
		assertFalse(piston.isMoving(100));
		piston.MoveToTime(100);
		piston.setTargetLevel(0.4);
		// The piston travels 0.4 of the height at speed per time unit. With 500 and 0.05 that is
		// 200 / 0.05 = 4000 units, so it stops at 4100.
		double stop = 100 + 0.4 * length / speed;
		assertEquals(0.6 * length, piston.getStopPosition(), 1e-9);
		// A frame drawn before the order already sees it moving.
		assertTrue(piston.isMoving(99));
		assertTrue(piston.isMoving(100));
		assertEquals(length, piston.getPositionAtTime(99), 0);
		assertEquals(-speed, piston.getVelocityAtTime(150), 0);
		// Fifty units in, it has come down 50 * 0.05 = 2.5.
		assertEquals(length - 50 * speed, piston.getPositionAtTime(150), 1e-9);
		assertFalse(piston.isMoving(stop));
		assertEquals(0, piston.getVelocityAtTime(stop + 1), 0);
		assertEquals(0.6 * length, piston.getPositionAtTime(stop + 1000), 1e-9);
		// Told back mid-way, it turns where it stands; four times the speed with the modifier.
		piston.MoveToTime(150);
		piston.setVelocityModifier(4);
		piston.setTargetLevel(0);
		assertEquals(4 * speed, piston.getVelocityAtTime(151), 1e-12);
		// One unit after turning, it has risen by 4 * speed.
		assertEquals(length - 50 * speed + 4 * speed, piston.getPositionAtTime(151), 1e-9);
		assertEquals(length, piston.getPositionAtTime(1e6), 1e-9);
		// Never past its maximum level, never out of the arena.
		piston.setTargetLevel(0.9);
		assertEquals(0.3 * length, piston.getStopPosition(), 1e-9);
		piston.setTargetLevel(-0.5);
		// A negative level is held at the top.
		assertEquals(length, piston.getStopPosition(), 1e-9);
	}

	@Test
	public void theThermostatIsActiveUntilTheEnergyIsGivenBack()
	{
		Thermostat thermostat = new Thermostat(true);
		thermostat.setThermostatController(new WallController());
		assertFalse(thermostat.isActive());
		// The piston adds 10; wall hits of a particle with KE 25 give it back, 5% at a time.
		thermostat.adjustKE(10);
		// A velocity of (3, 4) and a mass of 2 give KE 2 * 25 / 2 = 25.
		Particle p = new Particle2D(100, 100, 3, 4, 10, 2, Const.RED, 0);
		double given = 0;
		// The loop is capped at 20 hits, so a thermostat that never finishes fails instead of
		// looping forever.
		for (int hits = 0; thermostat.isActive(); hits++) {
			assertTrue("endless giving back", hits < 20);
			double ke = p.GetKE();
			p.Adjust(thermostat.calcModifier(null, p));
			// The particle's change is passed back to the thermostat, which lowers its excess by
			// it.
			thermostat.adjustKE(p.GetKE() - ke);
			given += ke - p.GetKE();
		}
		// In total exactly the 10 added is given back.
		assertEquals(10, given, 1e-6);
		// Energy taken away is given back too; a disabled thermostat never acts.
		thermostat.adjustKE(-1);
		assertTrue(thermostat.isActive());
		thermostat.setEnabled(false);
		assertFalse(thermostat.isActive());
		thermostat.reset(true);
		assertFalse(thermostat.isActive());
		assertEquals(0, thermostat.getExcessKE(), 0);
	}

	@Test
	public void theControllersGiveBackNoMoreThanTheExcess()
	{
		// KE 25 and a damp factor of 10%: the wall controller takes 10% of the energy per hit,
		// friction 10% of the speed; neither more than the excess.
		Particle p = new Particle2D(100, 100, 3, 4, 10, 2, Const.RED, 0);
		ThermostatController wall = new WallController(), friction = new FrictionController();
		// The wall controller scales energy by 0.9, so speed by sqrt(0.9). Friction scales speed
		// directly.
		assertEquals(Math.sqrt(0.9), factor(wall, 100, p), 1e-12);
		assertEquals(Math.sqrt(1.1), factor(wall, -100, p), 1e-12);
		assertEquals(0.9, factor(friction, 100, p), 1e-12);
		assertEquals(1.1, factor(friction, -100, p), 1e-12);
		for (ThermostatController c : new ThermostatController[] {wall, friction}) {
			// With an excess of 1, 10% of 25 would be 2.5, so only the excess is moved: 25 becomes
			// 24 or 26.
			assertEquals(24, 25 * Math.pow(factor(c, 1, p), 2), 1e-9);
			assertEquals(26, 25 * Math.pow(factor(c, -1, p), 2), 1e-9);
			// A particle at rest is left unchanged.
			assertEquals(1, factor(c, 100, new Particle2D(100, 100, 0, 0, 10, 2, Const.RED, 0)), 0);
		}
	}

	// -- Helpers --------------------------------------------------------------------------------

	/** @return the controller's velocity factor for the particle, with this much energy to give back */
	private static double factor(ThermostatController controller, double excess, Particle p)
	{
		// An enabled thermostat with a damp factor of 10% holds the given excess.
		Thermostat thermostat = new Thermostat(true);
		thermostat.setDampFactor(0.1);
		thermostat.adjustKE(excess);
		return controller.calculateAdjustment(thermostat, null, p);
	}

	/** Sets the slider and presses Move Piston. */
	private static void move(int percent) throws Exception
	{
		onEdt(() -> {
			GUIGlobal.pistonSlider.setValue(percent);
			GUIGlobal.movePiston.doClick();
		});
	}

	private static double temperature()
	{
		return Controls.value(GUIGlobal.temperatureField);
	}
}
