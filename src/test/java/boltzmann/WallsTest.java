package boltzmann;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.swing.JComboBox;
import javax.swing.JMenuItem;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * All tests share one program, run at 8x so that the waits for collisions stay short.
 */
public class WallsTest extends ProgramDriver
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		start();
		onEdt(() -> GUIGlobal.speedSpinner.setValue("8x"));
	}

	/** Every test leaves a two-dimensional arena with walls and no divider behind. */
	@After
	public void noDivider() throws Exception
	{
		onEdt(() -> {
			GUIGlobal.noDivideButton.doClick();
			if (GUIGlobal.dimension != 2)
				((JComboBox<?>) Controls.get(GUIGlobal.main, "dimensionCombo")).setSelectedItem("2D");
		});
	}

	@Test
	public void periodicRestartsWithZeroMomentum() throws Exception
	{
		Physics before = GUIGlobal.physics;
		onEdt(() -> GUIGlobal.periodicButton.doClick());
		assertTrue(GUIGlobal.periodic);
		// Switching to periodic walls builds a new Physics.
		assertNotSame(before, GUIGlobal.physics);
		assertTrue(GUIGlobal.physics.GetArenaInfo().periodic);
		double[] p = momentum();
		// The tolerance scales with p[2], the sum of the momentum sizes.
		assertEquals(0, p[0], 1e-9 * p[2]);
		assertEquals(0, p[1], 1e-9 * p[2]);
	}

	@Test
	public void theDividerKeepsEachParticleOnItsSide() throws Exception
	{
		onEdt(() -> GUIGlobal.divideButton.doClick());
		assertEquals(Const.FULL, GUIGlobal.physics.GetArenaInfo().divideStatus);
		assertEquals(Const.FULL, GUIGlobal.divider);
		// Sides are read only once no particle overlaps the divider, so none sits on the line.
		boolean[] sides = closedSides();
		// No particle may cross while the divider stands, for the whole run.
		runFor(3000);
		assertArrayEquals(sides, sides());
	}

	@Test
	public void theHoleLetsParticlesThrough() throws Exception
	{
		onEdt(() -> GUIGlobal.divideButton.doClick());
		boolean[] sides = closedSides();
		onEdt(() -> GUIGlobal.holeButton.doClick());
		assertEquals(Const.HOLE, GUIGlobal.physics.GetArenaInfo().divideStatus);
		waitUntil("a particle to pass the hole", () -> !Arrays.equals(sides, sides()));
		onEdt(() -> GUIGlobal.noDivideButton.doClick());
		assertEquals(Const.NONE, GUIGlobal.physics.GetArenaInfo().divideStatus);
		assertEquals(Const.NONE, GUIGlobal.divider);
	}

	@Test
	public void theSideCountsShowWhileADividerStands() throws Exception
	{
		onEdt(() -> GUIGlobal.divideButton.doClick());
		boolean[] sides = closedSides();
		int left = 0;
		for (boolean l : sides)
			left += l ? 1 : 0;
		// The counts are compared as the text the fields show.
		String l = "" + left, r = "" + (sides.length - left);
		waitUntil("the side counts", () -> l.equals(GUIGlobal.leftNumField.getText())
				&& r.equals(GUIGlobal.rightNumField.getText()));
		onEdt(() -> GUIGlobal.noDivideButton.doClick());
		waitUntil("the side counts to clear", () -> GUIGlobal.leftNumField.getText().isEmpty()
				&& GUIGlobal.rightNumField.getText().isEmpty());
	}

	@Test
	public void thePressurePanelShowsPredictedAndMeasuredPressure() throws Exception
	{
		// Without a divider both walls have the same prediction (once the readouts follow it).
		waitUntil("the pressures", () -> Controls.value(GUIGlobal.lPressField) > 0
				&& GUIGlobal.lPressField.getText().equals(GUIGlobal.format(Predictor.lPress, 5))
				&& GUIGlobal.lPressField.getText().equals(GUIGlobal.rPressField.getText()));
		// The ideal reading is kept so that it can be compared exactly after switching back.
		double ideal = Controls.value(GUIGlobal.lPressField);
		assertTrue(GUIGlobal.pressureLabel.getText().contains(Units.getLabel(Units.PRESSURE)));
		// Finite particles leave less room: the real gas presses harder.
		onEdt(() -> GUIGlobal.realRadio.doClick());
		try {
			waitUntil("the real gas prediction", () -> Controls.value(GUIGlobal.lPressField) > 1.05 * ideal);
			double real = Controls.value(GUIGlobal.lPressField);
			// Averaged over time, the walls feel about that pressure.
			runFor(3000);
			// The measured averages are noisy, so 40% is allowed.
			assertEquals(real, Controls.value(GUIGlobal.lAvgPressField), 0.4 * real);
			assertEquals(real, Controls.value(GUIGlobal.rAvgPressField), 0.4 * real);
		} finally {
			onEdt(() -> GUIGlobal.idealRadio.doClick());
		}
		// The test requires exact equality: switching back must restore the same ideal value.
		waitUntil("the ideal gas prediction", () -> Controls.value(GUIGlobal.lPressField) == ideal);
	}

	@Test
	public void theSimulationOptionsChangeTheHole() throws Exception
	{
		onEdt(() -> GUIGlobal.holeButton.doClick());
		Physics physics = GUIGlobal.physics;
		// The size is saved here and restored in finally, and a restart then applies it.
		int size = GUIGlobal.holeSize;
		try {
			// A wider hole opens in the running simulation.
			setHoleInOptions("12");
			assertSame(physics, GUIGlobal.physics);
			// The dialog value is stored ten times larger: 12 gives 120. The hole's radius is half
			// of that plus dividerRadius.
			assertEquals(120, physics.GetMiscInfo().holeDist);
			assertEquals(0.5 * 120 + GUIGlobal.dividerRadius, Particle.holeRad, 1e-9);
			// A standing hole cannot shrink: the simulation restarts with the smaller hole.
			setHoleInOptions("6");
			assertNotSame(physics, GUIGlobal.physics);
			assertEquals(60, GUIGlobal.physics.GetMiscInfo().holeDist);
			assertEquals(Const.HOLE, GUIGlobal.physics.GetArenaInfo().divideStatus);
		} finally {
			GUIGlobal.holeSize = size;
			onEdt(() -> GUIGlobal.startButton.doClick());
		}
	}

	// -- The rules ------------------------------------------------------------------------------

	@Test
	public void removeBarrierOnlyLowersTheStatusOrPutsInThePiston() throws Exception
	{
		// With no barrier standing, a request for HOLE cannot raise the status.
		assertEquals(Const.NONE, statusAfter(Const.HOLE));
		onEdt(() -> GUIGlobal.physics.AddBarrier());
		assertEquals(Const.FULL, statusAfter(Const.FULL));
		assertEquals(Const.HOLE, statusAfter(Const.HOLE));
		// Once the status is lowered to HOLE, a request for FULL cannot raise it back.
		assertEquals(Const.HOLE, statusAfter(Const.FULL));
		// The piston replaces HOLE, and asking for it again keeps it.
		assertEquals(Const.PISTON, statusAfter(Const.PISTON));
		assertEquals(Const.PISTON, statusAfter(Const.PISTON));
		assertEquals(Const.NONE, statusAfter(Const.NONE));
		// A periodic arena never takes a barrier.
		onEdt(() -> GUIGlobal.periodicButton.doClick());
		assertEquals(Const.NONE, statusAfter(Const.PISTON));
		// In one dimension the hole is no barrier at all.
		onEdt(() -> {
			GUIGlobal.noDivideButton.doClick();
			((JComboBox<?>) Controls.get(GUIGlobal.main, "dimensionCombo")).setSelectedItem("1D");
			GUIGlobal.physics.AddBarrier();
		});
		assertEquals(1, GUIGlobal.physics.GetArenaInfo().dimension);
		assertEquals(Const.NONE, statusAfter(Const.HOLE));
	}

	@Test
	public void setHoleDiamRefusesAShrinkingOrTooWideHole() throws Exception
	{
		onEdt(() -> GUIGlobal.holeButton.doClick());
		Physics physics = GUIGlobal.physics;
		int size = physics.GetMiscInfo().holeDist;
		double rad = Particle.holeRad;
		// An equal diameter is refused as well as a smaller one.
		assertFalse(physics.SetHoleDiam(size));
		assertFalse(physics.SetHoleDiam(size - 20));
		assertEquals(size, physics.GetMiscInfo().holeDist);
		assertEquals(rad, Particle.holeRad, 0);
		// Without the hole standing it may shrink, but never grow wider than the arena.
		onEdt(() -> GUIGlobal.divideButton.doClick());
		// ySize + 1 is wider than the arena.
		assertFalse(physics.SetHoleDiam((int) GUIGlobal.ySize + 1));
		assertEquals(size, physics.GetMiscInfo().holeDist);
		assertEquals(rad, Particle.holeRad, 0);
		assertTrue(physics.SetHoleDiam(size - 20));
		assertEquals(size - 20, physics.GetMiscInfo().holeDist);
		// The original diameter is restored for later tests.
		assertTrue(physics.SetHoleDiam(size));
	}

	@Test
	public void theMomentumResetKeepsTheKineticEnergy() throws Exception
	{
		// Walls take momentum, so there nothing is reset.
		synchronized (GUIGlobal.physics) {
			double[] p = momentum();
			GUIGlobal.physics.SetTotalMom(0, 0, 0);
			// A delta of 0 means nothing may change while the walls stand.
			assertArrayEquals(p, momentum(), 0);
		}
		onEdt(() -> GUIGlobal.periodicButton.doClick());
		Physics physics = GUIGlobal.physics;
		synchronized (physics) {
			// Pushes one particle (SetTotalMom rebuilds the calendar).
			physics.GetParticles()[0].Adjust(-10, 0, 0);
			double ke = physics.GetTotalKE();
			// The push must leave |p_x| above 5, so the reset has something to remove.
			assertTrue(Math.abs(momentum()[0]) > 5);
			physics.SetTotalMom(0, 0, 0);
			// The reset must keep the kinetic energy to within 1e-9 of itself.
			assertEquals(ke, physics.GetTotalKE(), 1e-9 * ke);
			double[] p = momentum();
			assertEquals(0, p[0], 1e-9 * p[2]);
			assertEquals(0, p[1], 1e-9 * p[2]);
		}
	}

	// -- Helpers --------------------------------------------------------------------------------

	private static int statusAfter(int request) throws Exception
	{
		return onEdt(() -> {
			GUIGlobal.physics.RemoveBarrier(request);
			return GUIGlobal.physics.GetArenaInfo().divideStatus;
		});
	}

	/** @return the total x and y momentum, and the sum of the particles' momenta's sizes */
	private static double[] momentum()
	{
		synchronized (GUIGlobal.physics) {
			double[] p = new double[3];
			for (Particle q : GUIGlobal.physics.GetParticles()) {
				p[0] += q.GetXMom();
				p[1] += q.GetYMom();
				p[2] += Math.hypot(q.GetXMom(), q.GetYMom());
			}
			return p;
		}
	}

	/**
	 * Waits until no particle overlaps the divider (those there as it came in leave it).
	 * @return for each particle, whether it is left of the middle
	 */
	private static boolean[] closedSides() throws Exception
	{
		waitUntil("the divider to clear", () -> {
			synchronized (GUIGlobal.physics) {
				// A particle is clear when its centre is at least dividerRadius plus its own
				// radius from the middle.
				return Arrays.stream(GUIGlobal.physics.GetParticles()).allMatch(p -> Math.abs(p.GetX()
						- 0.5 * GUIGlobal.xSize) >= GUIGlobal.dividerRadius + p.rad());
			}
		});
		return sides();
	}

	/** @return for each particle, whether it is left of the middle */
	private static boolean[] sides()
	{
		synchronized (GUIGlobal.physics) {
			Particle[] particles = GUIGlobal.physics.GetParticles();
			boolean[] left = new boolean[particles.length];
			for (int i = 0; i < particles.length; i++)
				left[i] = particles[i].GetX() < 0.5 * GUIGlobal.xSize;
			return left;
		}
	}

	/** Opens Options > Simulation Options..., types the hole diameter (nm) and presses OK. */
	private static void setHoleInOptions(String diameter) throws Exception
	{
		onEdt(() -> ((JMenuItem) Controls.get(GUIGlobal.main, "simOptionsItem")).doClick());
		SimOptionDialog dialog = Controls.window(SimOptionDialog.class);
		onEdt(() -> {
			dialog.holeDiamField.setText(diameter);
			dialog.okButton.doClick();
		});
		// The dialog closes only when OK accepted the entry.
		assertFalse(dialog.isShowing());
	}
}
