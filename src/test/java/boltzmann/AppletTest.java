/*
 * Plays the part of an applet host: each applet goes into a JFrame of its own and gets init and
 * start on the event thread, and later stop and destroy. The one test runs a first applet, checks
 * that a second only shows a label while the first keeps the program, then ends the first and
 * waits for its Physics, animation and update threads to end and for the globals to clear. A third
 * applet must then start a new simulation, which shows that the end reset the program's state.
 */
package boltzmann;

import static boltzmann.Controls.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuBar;

import org.junit.Test;

/**
 * The applet's own calls, as a browser's applet host makes them.
 */
public class AppletTest extends ProgramDriver
{
	@Test
	public void theAppletRunsStopsAndRunsAgain() throws Exception
	{
		BoltzmannApplet first = open();
		// The applet itself is the program's main container, and an applet shows no menu bar.
		assertSame(first, GUIGlobal.main.mainContainer);
		assertTrue(GUIGlobal.main.isApplet());
		assertFalse(contains(first, JMenuBar.class, null));
		awaitGas();

		// A second applet on the page only says that one runs; its end leaves the first running.
		BoltzmannApplet second = open();
		assertTrue(contains(second, JLabel.class, "already running"));
		assertSame(first, GUIGlobal.main.mainContainer);
		onEdt(() -> second.destroy());
		Physics physics = GUIGlobal.physics;
		runFor(50);

		// The threads are taken before the end, since it sets GUIGlobal.physics and GUIGlobal.main
		// to null.
		Thread anim = GUIGlobal.animThread, update = GUIGlobal.updateThread;
		onEdt(() -> {
			first.stop();
			first.destroy();
		});
		for (Thread thread : new Thread[] {physics, anim, update})
			waitUntil("the threads to end", () -> !thread.isAlive());
		assertFalse(Main.appletRunning);
		assertNull(GUIGlobal.main);
		assertNull(GUIGlobal.physics);

		// The end's reset of the program's state keeps the piston's shaft as drawn at the start.
		assertEquals(10, GUIGlobal.pistonShaftRadius, 0);
		BoltzmannApplet third = open();
		assertSame(third, GUIGlobal.main.mainContainer);
		awaitGas();
		assertTrue(GUIGlobal.physics != physics);
	}

	private static BoltzmannApplet open() throws Exception
	{
		return onEdt(() -> {
			BoltzmannApplet applet = new BoltzmannApplet();
			JFrame frame = new JFrame("Applet");
			frame.add(applet);
			applet.init();
			applet.start();
			frame.pack();
			frame.setVisible(true);
			return applet;
		});
	}

	/**
	 * The gas moves at 300 K and the readouts count.
	 */
	private static void awaitGas() throws Exception
	{
		// All three threads must run before the gas is checked: 50 particles, particle 0 moving,
		// the time in ps and the temperature within 1 K of 300.
		waitUntil("the simulation to run", () -> GUIGlobal.physics != null && GUIGlobal.physics.isAlive()
				&& GUIGlobal.updateThread.isAlive() && GUIGlobal.animThread.isAlive());
		assertEquals(50, GUIGlobal.physics.GetNumParticles());
		double x = GUIGlobal.physics.GetParticles()[0].GetX();
		runFor(100);
		assertNotEquals(x, GUIGlobal.physics.GetParticles()[0].GetX(), 0.0);
		waitUntil("the readouts to count", () -> GUIGlobal.timeField.getText().endsWith("ps")
				&& Math.abs(value(GUIGlobal.temperatureField) - 300) < 1);
	}

	private static boolean contains(Container container, Class<?> type, String text)
	{
		for (Component child : container.getComponents()) {
			// The cast to JLabel happens only when text is given, so a search by text must ask for
			// JLabel.
			if (type.isInstance(child) && (text == null || ((JLabel) child).getText().contains(text)))
				return true;
			if (child instanceof Container && contains((Container) child, type, text))
				return true;
		}
		return false;
	}
}
