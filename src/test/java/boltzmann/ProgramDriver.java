package boltzmann;

import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.swing.SwingUtilities;

/**
 * Starts the program the way Main.main does and drives it on the event thread, as a user would.
 */
public abstract class ProgramDriver
{
	/**
	 * Starts the program, with a module name if given, and waits until the simulation runs.
	 */
	protected static void start(String... args) throws Exception
	{
		Main.main(args);
		waitUntil("the simulation to run", () -> GUIGlobal.physics != null && GUIGlobal.updateThread != null
				&& GUIGlobal.physics.isAlive() && GUIGlobal.getQElement() != null);
		// The module's restart happens in the same event as the window's start.
		onEdt(() -> null);
	}

	protected static void onEdt(Runnable action) throws Exception
	{
		SwingUtilities.invokeAndWait(action);
	}

	protected static <T> T onEdt(Callable<T> action) throws Exception
	{
		AtomicReference<T> result = new AtomicReference<T>();
		AtomicReference<Exception> error = new AtomicReference<Exception>();
		// An exception from the callable is carried out of the event thread and rethrown here, so
		// the test sees it.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result.set(action.call());
			} catch (Exception e) {
				error.set(e);
			}
		});
		if (error.get() != null)
			throw error.get();
		return result.get();
	}

	protected interface Action
	{
		void run() throws Exception;
	}

	/**
	 * Does the action and returns what the program reported on standard error meanwhile.
	 */
	protected static String reported(Action action) throws Exception
	{
		PrintStream err = System.err;
		ByteArrayOutputStream text = new ByteArrayOutputStream();
		// The stream flushes automatically, and standard error is put back in finally even when
		// the action fails.
		System.setErr(new PrintStream(text, true));
		try {
			action.run();
		} finally {
			System.setErr(err);
		}
		return text.toString();
	}

	/**
	 * Waits up to 30 seconds for the condition.
	 */
	protected static void waitUntil(String what, BooleanSupplier condition) throws Exception
	{
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			// fail throws, which ends the wait and the test.
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what);
			// The condition is polled every 50 ms.
			Thread.sleep(50);
		}
	}

	/**
	 * @return the simulation time of the running simulation
	 */
	protected static double simTime()
	{
		return GUIGlobal.physics.GetSimTime();
	}

	/**
	 * Waits until the running simulation has advanced by the given simulation time.
	 */
	protected static void runFor(double time) throws Exception
	{
		// runFor counts simulation time, not wall-clock time.
		double end = simTime() + time;
		waitUntil("the simulation to advance", () -> simTime() >= end);
	}
}
