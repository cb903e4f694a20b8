package boltzmann;

import static boltzmann.Controls.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.swing.JComboBox;
import javax.swing.JTextField;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The dimension chosen in the options panel: the gas, its readouts and the statistic menu follow.
 */
public class DimensionsTest extends ProgramDriver
{
	private static JComboBox<?> dimensionCombo;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		start();
		// Read by reflection because the field is private in Main.
		Field field = Main.class.getDeclaredField("dimensionCombo");
		field.setAccessible(true);
		dimensionCombo = (JComboBox<?>) field.get(GUIGlobal.main);
	}

	@Before
	public void noDivider() throws Exception
	{
		// Each test starts without a divider, so a hole from one test does not carry over.
		onEdt(() -> GUIGlobal.noDivideButton.doClick());
	}

	@Test
	public void oneDimension() throws Exception
	{
		// A hole chosen in 2D goes away in 1D, and its button stays off there.
		choose(2);
		onEdt(() -> GUIGlobal.holeButton.doClick());
		assertEquals(Const.HOLE, GUIGlobal.divider);
		choose(1);
		assertEquals(Const.NONE, GUIGlobal.divider);
		assertTrue(GUIGlobal.noDivideButton.isSelected());
		// In 1D the mean speed is sqrt(2kT/(pi m)).
		checkGas(Particle1D.class, 2 / Math.PI, "pN");
		assertFalse(GUIGlobal.holeButton.isEnabled());

		// Across periodic walls a particle that starts within its radius of the left edge stays
		// there, and is marked as crossing it.
		onEdt(() -> GUIGlobal.periodicButton.doClick());
		assertTrue(GUIGlobal.physics.GetArenaInfo().periodic);
		Particle1D crossing = new Particle1D(-3, 1, 5, 1, Const.RED, simTime());
		assertEquals(-3, crossing.GetX(), 1e-9);
		assertEquals(EventInfo.SIDE_LEFT, crossing.bFlag);
	}

	@Test
	public void twoDimensions() throws Exception
	{
		choose(2);
		// In 2D the mean speed is sqrt(pi kT/(2m)).
		checkGas(Particle2D.class, Math.PI / 2, "\u00b5N/m");
		assertTrue(GUIGlobal.holeButton.isEnabled());
	}

	@Test
	public void threeDimensions() throws Exception
	{
		choose(3);
		// In 3D the mean speed is sqrt(8kT/(pi m)).
		checkGas(Particle3D.class, 8 / Math.PI, "MPa");

		// A pair that already overlaps collides at once, at the later of the two particles' times.
		double t = simTime();
		Particle3D first = new Particle3D(100, 100, 100, 1, 0, 0, 10, 1, Const.RED, t);
		Particle3D second = new Particle3D(119.9, 100, 100, -1, 0, 0, 10, 1, Const.RED, t + 0.01);
		// Exact, because the time is taken from the later particle and not computed.
		assertEquals(t + 0.01, first.PredCol(second).colTime, 0);
	}

	@Test
	public void aStatisticNoLongerOfferedFallsBack() throws Exception
	{
		choose(3);
		onEdt(() -> GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[Const.ZVEL]));
		assertEquals(Const.ZVEL, GUIGlobal.statName);
		choose(2);
		assertFallback(Const.ZVEL);
		onEdt(() -> GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[Const.YVEL]));
		assertEquals(Const.YVEL, GUIGlobal.statName);
		choose(1);
		assertFallback(Const.YVEL);
	}

	/**
	 * Chooses the dimension and waits until the new simulation runs.
	 */
	private static void choose(int dimension) throws Exception
	{
		Physics before = GUIGlobal.physics;
		onEdt(() -> dimensionCombo.setSelectedItem(dimension + "D"));
		assertEquals(dimension, GUIGlobal.dimension);
		assertTrue(GUIGlobal.physics != before);
		// A positive time shows that the new simulation has taken steps.
		waitUntil("the simulation to run", () -> GUIGlobal.physics.isAlive() && simTime() > 0);
	}

	/**
	 * The gas moves as particles of the dimension's class, and the readouts are those of the
	 * dimension: 300 K, the mean speed sqrt(factor kT/m), the ideal pressure N kT / V in its unit,
	 * and Y and Z velocity offered only where they exist.
	 */
	private static void checkGas(Class<?> type, double speedFactor, String pressureUnit) throws Exception
	{
		// With the velocity statistic selected, the predicted field shows the mean speed.
		onEdt(() -> GUIGlobal.statCombo.setSelectedItem(Const.STATNAME[Const.VEL]));
		Particle particle = GUIGlobal.physics.GetParticles()[0];
		assertEquals(type, particle.getClass());
		double x = particle.GetX();
		runFor(100);
		assertNotEquals(x, particle.GetX(), 0.0);
		awaitReadouts();

		int d = GUIGlobal.dimension, n = GUIGlobal.physics.GetNumParticles();
		double kT = Units.BOLTZ * 300, mass = 2 * Units.AMU;
		assertEquals(300, shown(GUIGlobal.temperatureField), 1);
		double speed = Math.sqrt(speedFactor * kT / mass);
		assertEquals(speed, shown(GUIGlobal.predictedField), 0.01 * speed);
		assertEquals("m/s", GUIGlobal.predUnitLabel.getText());
		// The walls leave the particles' centres one radius (1 nm) less on each side of 50 nm.
		double unit = d == 1 ? 1e12 : d == 2 ? 1e6 : 1e-6;
		// V is the length, area or volume of the 48 nm box, so 48e-9 raised to d.
		double pressure = unit * n * kT / Math.pow(48e-9, d);
		assertEquals(pressure, shown(GUIGlobal.lPressField), 0.01 * pressure);
		assertTrue(GUIGlobal.pressureLabel.getText().contains(pressureUnit));
		assertEquals(d > 1, offered(Const.YVEL));
		assertEquals(d > 2, offered(Const.ZVEL));
	}

	private static void assertFallback(int gone) throws Exception
	{
		assertFalse(offered(gone));
		String shown = onEdt(() -> (String) GUIGlobal.statCombo.getSelectedItem());
		// The fallback is offered, and the statistic in use follows it.
		assertTrue(offered(Const.lookupStatistic(shown)));
		assertEquals(Const.lookupStatistic(shown), GUIGlobal.statName);
	}

	private static boolean offered(int stat) throws Exception
	{
		return onEdt(() -> {
			for (int i = 0; i < GUIGlobal.statCombo.getItemCount(); i++)
				if (GUIGlobal.statCombo.getItemAt(i).equals(Const.STATNAME[stat]))
					return true;
			return false;
		});
	}

	/**
	 * Waits for two whole passes of the update thread, so that the readouts show this simulation.
	 */
	private static void awaitReadouts() throws Exception
	{
		// The first refill may come from a pass that began before the clear; the second starts
		// after it.
		for (int pass = 0; pass < 2; pass++) {
			onEdt(() -> GUIGlobal.timeField.setText(""));
			waitUntil("the readouts to update", () -> !GUIGlobal.timeField.getText().isEmpty());
		}
	}

	/**
	 * @return the number that the readout shows, once the update thread is not rewriting it
	 */
	private static double shown(JTextField readout) throws Exception
	{
		double[] number = new double[1];
		// NaN while the field is empty or being rewritten, so the wait goes on.
		waitUntil("a number in the readout", () -> !Double.isNaN(number[0] = value(readout)));
		return number[0];
	}
}
