/*
 * Drives the running program's frame as a user would. Menu items are found by their text in the
 * frame's menu bar, and dialogs by their class among the showing windows. Each check waits for the
 * event thread and the physics to catch up before it reads GUIGlobal. errorOf wraps an action that
 * should fail: it returns the reported text and closes the Error dialog. awaitArena is the shared
 * check after every size or zoom change: the arena size, the panel's pixel size at the zoom and
 * the physics' own arena must all agree. Since the program is started once for the class, the
 * tests that zoom set the zoom back to 100% before they end.
 */
package boltzmann;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.Dimension;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.util.Properties;

import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The standalone window's menu, dialogs, zoom, arena size, trace mode and settings files.
 */
public class WindowTest extends ProgramDriver
{
	@BeforeClass
	public static void startProgram() throws Exception
	{
		start();
	}

	@Test
	public void simulationOptionsTakeEffect() throws Exception
	{
		SimOptionDialog dialog = open("Simulation Options...", SimOptionDialog.class);
		// A field that does not parse is reported and the dialog stays open.
		onEdt(() -> dialog.pressAvgTimeField.setText("abc"));
		// The text that errorOf returns names the bad entry.
		assertTrue(errorOf(() -> dialog.okButton.doClick()).contains("abc"));
		assertTrue(dialog.isShowing());

		// Entries are in display units: the asserts show the hole of 10 stored as 100, the depth
		// of 40 as 400, the time converted by Units.toSim, the piston speed "1/4x" as 0.25 and the
		// damp factor 10.0 as 0.10.
		onEdt(() -> {
			dialog.holeDiamField.setText("10");
			dialog.zSizeField.setText("40");
			dialog.pressAvgTimeField.setText("30");
			dialog.forgetField.setText("6");
			dialog.rdfField.setText("2");
			dialog.pistonSpeed.setValue("1/4x");
			dialog.dampFactor.setValue(10.0);
			dialog.okButton.doClick();
		});
		assertFalse(dialog.isShowing());
		assertEquals(100, GUIGlobal.holeSize);
		assertEquals(400, GUIGlobal.zSize, 0);
		assertEquals(Units.toSim(Units.TIME, 30), GUIGlobal.pressAvgTime, 1e-9);
		assertEquals(6, GUIGlobal.forgetMultiplier, 0);
		assertEquals(2, GUIGlobal.rdfMultiplier, 0);
		// The new depth restarts the simulation, which keeps the piston speed and damp factor.
		assertEquals(400, GUIGlobal.physics.GetArenaInfo().zLen, 0);
		assertEquals(0.25, GUIGlobal.physics.getPiston().getVelocityModifier(), 0);
		assertEquals(0.10, GUIGlobal.physics.getThermostat().getDampFactor(), 1e-9);
	}

	@Test
	public void zoomRescalesTheDrawingOnly() throws Exception
	{
		// The same Physics object before and after shows that a zoom does not restart the
		// simulation, and the arena keeps its size.
		Physics physics = GUIGlobal.physics;
		double xSize = GUIGlobal.xSize, ySize = GUIGlobal.ySize;
		zoom("50%", 0.5);
		assertEquals(xSize, GUIGlobal.xSize, 0);
		assertEquals(ySize, GUIGlobal.ySize, 0);
		assertSame(physics, GUIGlobal.physics);
		zoom("100%", 1);
		assertSame(physics, GUIGlobal.physics);
	}

	@Test
	public void aWindowThatCannotShrinkKeepsItsZoom() throws Exception
	{
		double zoom = GUIGlobal.zoom;
		// With the minimum size set to the present size, the window cannot shrink for 50%, so the
		// zoom is refused and the spinner shows the old zoom again.
		onEdt(() -> GUIGlobal.main.mainContainer.setMinimumSize(GUIGlobal.main.mainContainer.getSize()));
		try {
			onEdt(() -> GUIGlobal.zoomSpinner.setValue("50%"));
			assertEquals(zoom, GUIGlobal.zoom, 0);
			assertEquals(Zoom.zoomDoubleToString(zoom), GUIGlobal.zoomSpinner.getValue());
		} finally {
			// Clearing the minimum size lets later zooms shrink the window.
			onEdt(() -> GUIGlobal.main.mainContainer.setMinimumSize(null));
		}
	}

	@Test
	public void theArenaTakesTheSizeGiven() throws Exception
	{
		zoom("50%", 0.5);
		// An arena size of 40 gives a square arena of 400 in simulation units.
		onEdt(() -> {
			GUIGlobal.arenaSizeField.setText("40");
			GUIGlobal.btnUpdateArenaSize.doClick();
		});
		awaitArena(400, 400);
		onEdt(() -> GUIGlobal.arenaSizeField.setText("forty"));
		// Text that does not parse is reported by name and leaves the arena at 400.
		assertTrue(errorOf(() -> GUIGlobal.arenaSizeField.postActionEvent()).contains("forty"));
		assertEquals(400, GUIGlobal.xSize, 0);

		SimOptionDialog dialog = open("Simulation Options...", SimOptionDialog.class);
		onEdt(() -> {
			// The options dialog sets width and height separately: 60 by 45 gives 600 by 450.
			dialog.xSizeField.setText("60");
			dialog.ySizeField.setText("45");
			dialog.okButton.doClick();
		});
		awaitArena(600, 450);

		// A resize of the window that is not a zoom gives the arena the panel's new size.
		onEdt(() -> {
			// At zoom 0.5, the 50 by 25 extra pixels add 100 by 50 units, so the 600 by 450 arena
			// becomes 700 by 500.
			Dimension size = GUIGlobal.main.mainContainer.getSize();
			GUIGlobal.main.mainContainer.setSize(size.width + 50, size.height + 25);
		});
		awaitArena(700, 500);

		onEdt(() -> {
			GUIGlobal.arenaSizeField.setText("50");
			GUIGlobal.btnUpdateArenaSize.doClick();
		});
		awaitArena(500, 500);
		zoom("100%", 1);
	}

	@Test
	public void traceModeLeavesPointsUntilSwitchedOff() throws Exception
	{
		// The point size dialog is modal: it is opened later, from the event queue.
		int size = GUIGlobal.tracePointSize;
		SwingUtilities.invokeLater(() -> item("Trace Point Size...").doClick());
		PointSizeDialog sizes = showing(PointSizeDialog.class);
		// The size field opens showing the current point size.
		assertEquals("" + size, sizes.sizeField.getText());
		onEdt(() -> sizes.sizeField.setText("big"));
		assertTrue(errorOf(() -> sizes.okButton.doClick()).contains("big"));
		assertTrue(sizes.isShowing());
		onEdt(() -> {
			sizes.sizeField.setText("50");
			sizes.okButton.doClick();
		});
		// The entry of 50 is stored as 20.
		assertEquals(20, GUIGlobal.tracePointSize);

		JCheckBoxMenuItem trace = (JCheckBoxMenuItem) item("Trace Mode");
		onEdt(() -> trace.doClick());
		assertTrue(GUIGlobal.traceMode);
		// The trace image counts as painted once any sampled pixel has a nonzero alpha.
		waitUntil("points to be left", () -> painted(trace()));
		onEdt(() -> trace.doClick());
		assertFalse(GUIGlobal.traceMode);
		// Switching trace mode off drops the panel's trace image.
		waitUntil("the points to be cleared", () -> trace() == null);
		// The point size is set back directly, without the dialog.
		GUIGlobal.tracePointSize = size;
	}

	@Test
	public void settingsAreSavedAndLoaded() throws Exception
	{
		assertNotNull(item("Save Settings..."));
		assertNotNull(item("Load Settings..."));
		File file = File.createTempFile("window", ".set");
		file.deleteOnExit();
		int count = GUIGlobal.physics.GetNumParticles();
		double xSize = GUIGlobal.xSize, ySize = GUIGlobal.ySize;
		onEdt(() -> {
			GUIGlobal.main.saveSettings(file);
			return null;
		});
		Properties saved = new Properties();
		saved.load(new FileReader(file));
		// The saved file reads as properties, and its dimension entry records the 2D arena.
		assertEquals("2", saved.getProperty("dimension"));

		// Mass, arena size and particle count are changed so that the load has something to
		// restore.
		onEdt(() -> {
			GUIGlobal.massSpinner.setValue(6.0);
			GUIGlobal.arenaSizeField.setText("40");
			GUIGlobal.btnUpdateArenaSize.doClick();
			GUIGlobal.particleSpinner.setValue(count - 10);
		});
		onEdt(() -> {
			GUIGlobal.main.loadSettings(file);
			return null;
		});
		// Loading restores the saved arena size, the particle count and the mass of 2.0.
		awaitArena(xSize, ySize);
		assertEquals(2, GUIGlobal.dimension);
		assertEquals(count, GUIGlobal.physics.GetNumParticles());
		assertEquals(2.0, GUIGlobal.massSpinner.getValue());

		// A settings file with a broken entry is reported, and nothing changes.
		File other = File.createTempFile("window", ".set");
		other.deleteOnExit();
		// Only the speed entry fails to parse; the asserts below show that even the parseable mass
		// of 9.0 is not applied and the simulation is not restarted.
		saved.setProperty("mass", "9.0");
		saved.setProperty("speed", "fast");
		try (FileWriter out = new FileWriter(other)) {
			saved.store(out, null);
		}
		Physics physics = GUIGlobal.physics;
		try {
			onEdt(() -> {
				GUIGlobal.main.loadSettings(other);
				return null;
			});
			// fail throws an AssertionError, which the IllegalArgumentException handler does not
			// catch, so a load that succeeds fails the test.
			fail("the file was loaded");
		} catch (IllegalArgumentException e) {
			assertTrue(e.getMessage().contains("not a settings file"));
		}
		assertSame(physics, GUIGlobal.physics);
		assertEquals(2.0, GUIGlobal.massSpinner.getValue());
	}

	/**
	 * Chooses the menu item of a non-modal dialog and returns the dialog.
	 */
	private static <T extends Window> T open(String item, Class<T> type) throws Exception
	{
		onEdt(() -> item(item).doClick());
		return showing(type);
	}

	/**
	 * Searches only each menu's direct items; getItem gives null for entries that are not menu
	 * items, such as separators, hence the null check.
	 */
	private static JMenuItem item(String text)
	{
		JMenuBar bar = ((JFrame) GUIGlobal.main.mainContainer).getJMenuBar();
		for (int m = 0; m < bar.getMenuCount(); m++) {
			JMenu menu = bar.getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++)
				if (menu.getItem(i) != null && menu.getItem(i).getText().equals(text))
					return menu.getItem(i);
		}
		// fail throws, so the null return is never reached.
		fail("no menu item " + text);
		return null;
	}

	private static <T extends Window> T showing(Class<T> type) throws Exception
	{
		// The window is looked up again after the wait, since the condition only reports that one
		// exists.
		waitUntil(type.getSimpleName() + " to show", () -> find(type, null) != null);
		return find(type, null);
	}

	/**
	 * Returns the first showing window of the type in Window.getWindows order; a title, when
	 * given, is compared as a JDialog's title, so a type that is not a dialog needs a null title.
	 */
	private static <T extends Window> T find(Class<T> type, String title)
	{
		for (Window window : Window.getWindows())
			if (type.isInstance(window) && window.isShowing()
					&& (title == null || title.equals(((JDialog) window).getTitle())))
				return type.cast(window);
		return null;
	}

	/**
	 * Does the action and returns what it reported, closing the error message.
	 */
	private static String errorOf(Runnable action) throws Exception
	{
		// The action runs on the event thread and its report is captured; the Error dialog it
		// opens is then awaited and disposed.
		String text = reported(() -> onEdt(action));
		waitUntil("the error message", () -> find(JDialog.class, "Error") != null);
		JDialog message = find(JDialog.class, "Error");
		onEdt(() -> message.dispose());
		return text;
	}

	private static void zoom(String value, double zoom) throws Exception
	{
		onEdt(() -> GUIGlobal.zoomSpinner.setValue(value));
		// The zoom must change at once, and the arena must keep its size while the panel rescales.
		assertEquals(zoom, GUIGlobal.zoom, 0);
		awaitArena(GUIGlobal.xSize, GUIGlobal.ySize);
	}

	/**
	 * Waits until the arena has the size and the arena panel shows it at the zoom.
	 */
	private static void awaitArena(double xSize, double ySize) throws Exception
	{
		// The panel's expected pixel size is the arena size times the zoom, rounded: 600 by 450 at
		// 0.5 gives 300 by 225.
		Dimension panel = new Dimension((int) Math.round(xSize * GUIGlobal.zoom), (int) Math.round(ySize * GUIGlobal.zoom));
		waitUntil("the arena to be " + xSize + " x " + ySize, () -> GUIGlobal.xSize == xSize
				&& GUIGlobal.ySize == ySize && GUIGlobal.arena.getSize().equals(panel));
		// The panel's resize is handled, and the simulation runs in the arena.
		onEdt(() -> null);
		// The physics' arena must match the requested size, and its thread must still be running
		// after the change.
		ArenaInfo arena = GUIGlobal.physics.GetArenaInfo();
		assertEquals(xSize, arena.xLen, 0);
		assertEquals(ySize, arena.yLen, 0);
		assertTrue(GUIGlobal.physics.isAlive());
	}

	private static BufferedImage trace()
	{
		try {
			// The trace image is a private field of GLPanel and is read by reflection; a missing
			// field becomes an AssertionError.
			Field field = GLPanel.class.getDeclaredField("trace");
			field.setAccessible(true);
			return (BufferedImage) field.get(GUIGlobal.arena);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static boolean painted(BufferedImage image)
	{
		if (image == null)
			return false;
		// A step of 2 pixels in each direction checks a quarter of the pixels; only a mark
		// narrower than 2 pixels could be missed.
		for (int x = 0; x < image.getWidth(); x += 2)
			for (int y = 0; y < image.getHeight(); y += 2)
				if ((image.getRGB(x, y) >>> 24) != 0)
					return true;
		return false;
	}
}
