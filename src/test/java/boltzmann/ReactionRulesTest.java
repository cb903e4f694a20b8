/*
 * Runs the program in Module6 to check the reaction rules, both in single collisions built by hand
 * and in the running gas. A same-coloured pair reacts only above its activation energy, changes
 * the blue count by two, and keeps kinetic plus chemical energy. A reacting pair on a line moves
 * apart, and the running gas keeps its energy and never reports an inconsistent blue count.
 */
package boltzmann;

import static boltzmann.Controls.blueCount;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;


import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The rules of reaction mode, in the running program of module 6.
 */
public class ReactionRulesTest extends ProgramDriver
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		start("Module6");
	}

	@Test
	public void aPairReactsOnlyPastTheActivationEnergyAndKeepsItsEnergy() throws Exception
	{
		MiscInfo misc = GUIGlobal.physics.GetMiscInfo();
		// Red pairs at 0.9 and 1.1 times redToBlue, then blue pairs against blueToRed: only the
		// 1.1 cases react, changing the blue count by 2 each way.
		collide(Const.RED, 0.9 * misc.redToBlue, Const.RED, 0);
		collide(Const.RED, 1.1 * misc.redToBlue, Const.BLUE, 2);
		collide(Const.BLUE, 0.9 * misc.blueToRed, Const.BLUE, 0);
		collide(Const.BLUE, 1.1 * misc.blueToRed, Const.RED, -2);
		// With the reverse reaction off, even an energetic blue pair stays blue; the finally turns
		// it back on for the other tests.
		GUIGlobal.allowReactionBlueToRed = false;
		try {
			collide(Const.BLUE, 1.1 * misc.blueToRed, Const.BLUE, 0);
		} finally {
			GUIGlobal.allowReactionBlueToRed = true;
		}
	}

	@Test
	public void aPairThatReactsOnALineSeparates()
	{
		MiscInfo misc = GUIGlobal.physics.GetMiscInfo();
		double mass = Units.toSim(Units.MASS, 2), rad = 10, t = GUIGlobal.physics.GetSimTime();
		// For two equal masses m at plus and minus v, the approach energy 2·mu·v² with mu = m/2 is
		// m·v², so this speed gives 1.1 × redToBlue.
		double v = Math.sqrt(1.1 * misc.redToBlue / mass);
		// The particle on the right meets the one on its left.
		Particle right = new Particle1D(100 + 2 * rad, -v, (int) rad, mass, Const.RED, t);
		Particle left = new Particle1D(100, v, (int) rad, mass, Const.RED, t);
		right.CollideWith(left, new EventInfo(EventInfo.EVENT_COL, t, 0, 1, EventInfo.SIDE_NONE));
		assertEquals(Const.BLUE, right.color());
		assertTrue(right.xVel > left.xVel);
	}

	@Test
	public void theGasKeepsItsEnergyAndBlueCountWhileItReacts() throws Exception
	{
		String captured = reported(() -> {
			double before = energy();
			int blue = blueCount();
			waitUntil("a reaction", () -> blueCount() != blue);
			runFor(Units.toSim(Units.TIME, 10));
			assertEquals(before, energy(), 1e-6 * before);
		});
		assertFalse(captured.contains("Inconsistent blue count"));
	}

	/**
	 * Two particles of one colour meet head-on with the given energy of approach.
	 */
	private static void collide(int color, double eRel, int colorAfter, int deltaBlue)
	{
		MiscInfo misc = GUIGlobal.physics.GetMiscInfo();
		double mass = Units.toSim(Units.MASS, 2), mu = mass / 2, rad = 10, t = GUIGlobal.physics.GetSimTime();
		double v = Math.sqrt(eRel / (2 * mu));
		Particle a = new Particle2D(100, 250, v, 0, (int) rad, mass, color, t);
		Particle b = new Particle2D(100 + 2 * rad, 250, -v, 0, (int) rad, mass, color, t);
		// Each blue particle holds this much more energy than a red one, which the sums below
		// count per particle through color(). For example, with redToBlue 8 and blueToRed 4, a red
		// pair turning blue gains 4 and must lose 4 of kinetic energy.
		double potential = (misc.redToBlue - misc.blueToRed) / 2;
		double before = a.GetKE() + b.GetKE() + potential * (a.color() + b.color());
		EventInfo event = new EventInfo(EventInfo.EVENT_COL, t, 0, 1, EventInfo.SIDE_NONE);
		a.CollideWith(b, event);
		assertEquals(colorAfter, a.color());
		assertEquals(colorAfter, b.color());
		assertEquals(deltaBlue, event.getDeltaBlue());
		// The relative tolerance of 1e-9 allows only rounding in the collision arithmetic.
		assertEquals(before, a.GetKE() + b.GetKE() + potential * (a.color() + b.color()), 1e-9 * before);
	}

	private static double energy()
	{
		synchronized (GUIGlobal.physics) {
			MiscInfo misc = GUIGlobal.physics.GetMiscInfo();
			// Kinetic energy plus the per-blue potential gives the total that must stay constant
			// while the gas reacts.
			return GUIGlobal.physics.GetTotalKE() + (misc.redToBlue - misc.blueToRed) / 2 * blueCount();
		}
	}
}
