package boltzmann;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.AbstractButton;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;

import org.junit.BeforeClass;
import org.junit.Test;

import boltzmann.audio.AudioCore;
import boltzmann.audio.AudioDialog;

/**
 * Collision notes, through the stand-in sound device that writes what it plays to a WAV file.
 */
public class SoundTest extends ProgramDriver
{
	/**
	 * The device writes every note of the run into this one file, and audible() reads it back
	 * after each wait.
	 */
	private static File wav;

	@BeforeClass
	public static void startProgram() throws Exception
	{
		wav = File.createTempFile("sound", ".wav");
		// It is removed when the JVM exits, so each run leaves no file behind.
		wav.deleteOnExit();
		// The device reads the file name when the synthesizer opens its line.
		System.setProperty("boltzmann.audio.file", wav.getPath());
		// The property is set first, so the first collision already writes to this file.
		start();
	}

	@Test
	public void unmutedCollisionsPlayNotes() throws Exception
	{
		// The first collision opens the synthesizer, which starts muted.
		AudioCore audio = AudioCore.getInstance();
		waitUntil("the synthesizer to open", () -> audio.getInstrument(1) == 116 && wav.length() > 44);
		// Running on while still muted must leave only silence in the file.
		runFor(100);
		assertFalse(audible());

		JMenuBar menus = ((JFrame) GUIGlobal.main.mainContainer).getJMenuBar();
		// button() finds the item in the menu bar's popups, and the click happens on the event
		// thread.
		onEdt(() -> button(menus, "Sound Effects...").doClick());
		waitUntil("the Sound Effects dialog", () -> dialog() != null);
		AudioDialog dialog = dialog();
		// Both clicks happen in one event-thread call, and the mute flag is checked right after it
		// returns.
		onEdt(() -> {
			button(dialog, "Mute Audio").doClick();
			button(dialog, "OK").doClick();
		});
		assertFalse(audio.getMute(0));
		waitUntil("the notes to be written", () -> audible());
	}

	private static AudioDialog dialog()
	{
		// Only a showing dialog counts, because a closed one may still be listed.
		for (Window window : Window.getWindows())
			if (window instanceof AudioDialog && window.isShowing())
				return (AudioDialog) window;
		return null;
	}

	/**
	 * @return the button with the text inside the container (a menu's items are in its popup)
	 */
	private static AbstractButton button(Container container, String text)
	{
		// The search is depth first: the first match in component order wins, and it gives null
		// when nothing matches.
		Component[] children = container instanceof JMenu ? ((JMenu) container).getMenuComponents()
				: container.getComponents();
		for (Component child : children) {
			if (child instanceof AbstractButton && text.equals(((AbstractButton) child).getText()))
				return (AbstractButton) child;
			AbstractButton button = child instanceof Container ? button((Container) child, text) : null;
			if (button != null)
				return button;
		}
		return null;
	}

	/**
	 * @return whether the written audio has a sample well above the noise floor
	 */
	private static boolean audible()
	{
		// The whole file is read again on every call, and any failure to read it counts as silent.
		try (AudioInputStream in = AudioSystem.getAudioInputStream(wav)) {
			AudioFormat format = in.getFormat();
			byte[] bytes = in.readAllBytes();
			// Bytes per sample are 1 for 8-bit and 2 for 16-bit, and the channels of a frame are
			// walked one sample at a time.
			int size = format.getSampleSizeInBits() / 8;
			for (int i = 0; i + size <= bytes.length; i += size) {
				// WAV samples are little-endian and signed from 16 bits on.
				int sample = size == 1 ? (bytes[i] & 0xff) - 128 : bytes[i + size - 1] << 8 | (bytes[i + size - 2] & 0xff);
				// Wider samples are read only by their top two bytes, so 100 is on a 16-bit scale.
				// As an example, the bytes 0x34 0x12 give 4660.
				if (Math.abs(sample) > (size == 1 ? 1 : 100))
					return true;
			}
			// A file with no samples, or with every sample near zero, is silent.
			return false;
		} catch (Exception e) {
			return false;
		}
	}
}
