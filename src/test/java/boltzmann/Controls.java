package boltzmann;

import static boltzmann.ProgramDriver.waitUntil;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

/**
 * Drives the modal dialogs, and reads the readouts, the particles and the files that they write.
 */
final class Controls
{
	private Controls()
	{
	}

	/**
	 * Ticks the box; its dialog is modal, so it opens in an event of its own.
	 */
	static <T extends Window> T open(JCheckBox box, Class<T> type) throws Exception
	{
		// Posted so that the modal dialog's wait holds neither the test thread nor an onEdt call.
		SwingUtilities.invokeLater(box::doClick);
		return window(type);
	}

	/**
	 * Waits for a showing window of the type, or for a component of the type in a showing window.
	 */
	static <T extends Component> T window(Class<T> type) throws Exception
	{
		AtomicReference<T> found = new AtomicReference<T>();
		waitUntil("a " + type.getSimpleName(), () -> {
			for (Window w : Window.getWindows())
				if (w.isShowing())
					found.compareAndSet(null, find(w, type));
			return found.get() != null;
		});
		return found.get();
	}

	private static <T extends Component> T find(Component c, Class<T> type)
	{
		if (type.isInstance(c))
			return type.cast(c);
		if (c instanceof Container)
			for (Component child : ((Container) c).getComponents()) {
				T found = find(child, type);
				if (found != null)
					return found;
			}
		return null;
	}

	/**
	 * @return the dialog's (package-private) field
	 */
	@SuppressWarnings("unchecked")
	static <T> T get(Object owner, String name)
	{
		try {
			// getDeclaredField looks only at the owner's own class, not its superclasses.
			Field field = owner.getClass().getDeclaredField(name);
			field.setAccessible(true);
			return (T) field.get(owner);
		} catch (ReflectiveOperationException e) {
			// Thrown as an AssertionError so that a missing field fails the test.
			throw new AssertionError(e);
		}
	}

	static JTextField text(Object dialog, String name)
	{
		return get(dialog, name);
	}

	/**
	 * Fills the averages dialog: the period in ps and the two files.
	 */
	static void fill(Object dialog, String period, File averages, File distributions)
	{
		text(dialog, "timeField").setText(period);
		text(dialog, "avgFileField").setText(averages.getPath());
		text(dialog, "distFileField").setText(distributions.getPath());
	}

	static Object press(Object dialog, String button)
	{
		((AbstractButton) get(dialog, button)).doClick();
		return null;
	}

	static String read(File file) throws Exception
	{
		// ISO-8859-1 maps every byte to a character, so reading never fails on the file's bytes.
		return new String(Files.readAllBytes(file.toPath()), StandardCharsets.ISO_8859_1);
	}

	static String[] predictedRow(String averages)
	{
		// Lines are split on \n only; a trailing \r stays in the last field, and number trims it.
		for (String line : averages.split("\n"))
			if (line.startsWith("(predicted value),"))
				return line.split(",");
		throw new AssertionError("no predicted row");
	}

	/**
	 * @return the running-average rows, from the one under the predicted values to a blank line
	 */
	static List<String[]> rows(String averages)
	{
		List<String[]> rows = new ArrayList<String[]>();
		boolean started = false;
		for (String line : averages.split("\n")) {
			if (started && line.trim().isEmpty())
				break;
			if (started)
				rows.add(line.split(","));
			// Set after the checks, so the predicted row itself is not included.
			started |= line.startsWith("(predicted value),");
		}
		return rows;
	}

	static double number(String text)
	{
		return Double.parseDouble(text.trim());
	}

	/**
	 * @return the number that the readout shows, or NaN
	 */
	static double value(JTextField readout)
	{
		try {
			// parse reads the leading number in the locale's format and ignores the text after it,
			// such as a unit; empty text gives NaN.
			return NumberFormat.getNumberInstance().parse(readout.getText().trim()).doubleValue();
		} catch (Exception e) {
			return Double.NaN;
		}
	}

	static int blueCount()
	{
		synchronized (GUIGlobal.physics) {
			int blue = 0;
			for (Particle p : GUIGlobal.physics.GetParticles())
				blue += p.color();
			return blue;
		}
	}
}
