package boltzmann.audio;

import java.util.LinkedList;
import java.util.List;
import java.util.Random;

import javax.sound.midi.Instrument;
import javax.sound.midi.MidiChannel;
import javax.sound.midi.MidiSystem;
import javax.sound.midi.Synthesizer;

 /**
 * AudioCore
 * AudioCore manages the audio effects for particle collisions.
 */
public class AudioCore {
	
	/**
	 * Created lazily by getInstance; every dialog and collision handler shares this one
	 * synthesizer and note list.
	 */
	private static AudioCore audioCore = null;

	/**
	 * These settings are static, so setters change them for every caller, and generateNote reads
	 * them on each call.
	 */
	private static int VOLUME = 100;
	private static int PITCH_MAX = 120;
	private static int PITCH_MIN = 20;
	private static long DURATION_MAX_MS = 150;
	/**
	 * Upper bound on tracked notes; once reached, generateNote drops new notes until
	 * terminateNotes removes old ones.
	 */
	private static int POLYPHONIC_MAX = 200;
	private static int DEFAULT_CHANNEL = 0;
	
	/**
	 * Stays null until the background thread finishes initialize, so every accessor checks it
	 * before use.
	 */
	private MidiChannel[] channels;
	
	/**
	 * The synthesizer that initialize opened, closed by finalize.
	 */
	private Synthesizer synthesizer;
	
	private LinkedList<Note> notesBeingPlayed = new LinkedList<Note>();
	
	/**
	 * Constructor
	 * Run the initialize method in a separate thread, which then
	 * periodically stops notes that have played long enough.
	 */
	private AudioCore() {
		
		// Opening the synthesizer can be slow, so it happens off the caller's thread; the same
		// thread then sweeps expired notes about every 100 ms forever.
		Thread t = new Thread() {
			
			@Override
			public void run() {
				initialize();
				while(true) {
					terminateNotes();
					try{
		                sleep(100);
		            } catch(Exception e){ }
				}
			}
 
		};
	    
        t.start();
		
	}
	
	/**
	 * Initializes the synthesizer.
	 */
	private void initialize() {
		
		try {
			
			synthesizer = MidiSystem.getSynthesizer();
			synthesizer.open();
			channels = synthesizer.getChannels();
			// Audio starts muted; sound is heard only after setMute(false), which the dialog's OK
			// button can do.
			setMute(true);
			setInstrument(DEFAULT_CHANNEL,0);
			setInstrument(1,116);
			
		} catch(Exception e) {
			
			System.out.println("Failed to initialize audio core.\n" + e);
			
		}
		
	}

	/**
	 * Close the synthesizer.
	 */
	@Override
	protected void finalize()  {
		
		try {
		
			if (synthesizer != null) synthesizer.close();
		
		} catch(Exception e) {}
		
	}
	
	/**
	 * Return a singleton of AudioCore.
	 * @return single instance of AudioCore
	 */
	public static AudioCore getInstance() {
		
		if (audioCore == null)
			audioCore = new AudioCore();
		return audioCore;
		
	}
	
	/**
	 * Return the maximum duration of a note in milliseconds.
	 * @return duration value
	 */
	public long getDuration() {
		
		return DURATION_MAX_MS;
		
	}
	
	/**
	 * Return the maximum value of pitch.
	 * @return maximum pitch
	 */
	public int getPitchMax() {
		
		return PITCH_MAX;
		
	}
	
	/**
	 * Return the minimum value of pitch.
	 * @return minimum pitch
	 */
	public int getPitchMin() {
		
		return PITCH_MIN;
		
	}
	
	/**
	 * Return the current volume level.
	 * @return volume level
	 */
	public int getVolume() {
		
		return VOLUME;
		
	}

	/**
	 * Set the maximum duration of a note in milliseconds.
	 * @param duration duration
	 */
	public void setDuration(long duration) {
		
		DURATION_MAX_MS = duration;
		
	}
	
	/**
	 * Set the maximum value of pitch.
	 * @param pitch maximum pitch
	 */
	public void setPitchMax(int pitch) {
		
		PITCH_MAX = pitch;
		
	}
	
	/**
	 * Set the minimum value of pitch.
	 * @param pitch minimum pitch
	 */
	public void setPitchMin(int pitch) {
		
		PITCH_MIN = pitch;
		
	}
	
	/**
	 * Set the volume level.
	 * @param volume level
	 */
	public void setVolume(int volume) {
		
		VOLUME = volume;
		
	}
	
	/**
	 * Return whether audio is muted for the given channel.
	 * @param channel inquire mute state
	 * @return whether audio is muted 
	 */
	public boolean getMute(int channel) {
		
		// Until initialization completes, a channel reports muted, which makes generateNote and
		// terminateNotes return early.
		if ((channels != null) && (channels[channel] != null)) {
			
			return channels[channel].getMute();
			
		} else {
			
			return true;
			
		}
		
	}

	/**
	 * Set the mute.
	 * @param mute whether audio is muted
	 */
	public void setMute(boolean mute) {
		
		if (channels != null) {
		
			for (int i = 0; i < channels.length; i++) {
				if (channels[i] != null) channels[i].setMute(mute);
			}
		
		}
		
	}
	
	/**
	 * Return a list of all instruments the core can support.
	 * @return list of all instruments
	 */
	public List<String> getInstrumentList() {
		
		LinkedList<String> instrumentList = new LinkedList<String>();
		
		try {
			
			Instrument[] instruments = (synthesizer != null ? synthesizer
				: MidiSystem.getSynthesizer()).getAvailableInstruments();
			
			// Retry after initializing if no instruments were reported.
			if (instruments.length == 0 && synthesizer == null) {
				// Instruments may be unavailable until the synthesizer is opened, so this opens it
				// and asks again.
				initialize();
				instruments =
					synthesizer.getAvailableInstruments();
			}
			
			// Assumes at least 128 instruments; fewer throws, and the catch then returns a list
			// holding only "Error".
			for (int i = 0; i < 128; i++) {
					instrumentList.add(instruments[i].toString());
			}
			
		} catch (Exception e) {
			
			instrumentList.add("Error");
			
		}

		return instrumentList;
		
	}
	
	/**
	 * Set an instrument to play on the given channel.
	 * @param channel set instrument for this channel
	 * @param instrument instrument to set
	 */
	public void setInstrument(int channel, int instrument) {
		
		// Before initialization this silently does nothing.
		if ((channels != null) && (channels[channel] != null)) {
			channels[channel].programChange(instrument);
		}
		
	}
	
	/**
	 * Get the instrument currently set for a given channel.
	 * @param channel return instrument for this channel
	 * @return instrument
	 */
	public int getInstrument(int channel) {
		
		if ((channels != null) && (channels[channel] != null)) {
			return channels[channel].getProgram();
		} else {
			// Reports program 0 when channels are not ready, matching the default instrument set
			// during initialization.
			return 0;
		}
		
	}
	
	/**
	 * Called when two particles collide, play a random note.
	 */
	public void randomParticleCollision() {
		
		Random r = new Random();
		int note = r.nextInt(128);
		
		if ((channels != null) && (channels[DEFAULT_CHANNEL] != null)) {
			// Releasing the key first restarts the note when that pitch is already sounding.
			channels[DEFAULT_CHANNEL].noteOff(note);
			channels[DEFAULT_CHANNEL].noteOn(note, VOLUME);
		}
		
	}
	
	/**
	 * Called when a particle collides with the box; currently does nothing.
	 */
	public void randomBoundaryCollision() {
		
		
	}
	
	/**
	 * Generate a note whose pitch follows the kinetic energy relative
	 * to the average.
	 * @param relativeKE kinetic energy of the collision
	 * @param averageRelativeKE average kinetic energy
	 */
	public synchronized void generateNote(double relativeKE, double averageRelativeKE) {
		
		if (this.getMute(DEFAULT_CHANNEL)) return;
		// The ratio scales onto 0..127 and then onto PITCH_MIN..PITCH_MAX. With defaults 20 and
		// 120, a ratio of 1.5 gives 63, then (63/127)*100+20 = 69. A ratio of 3 or more clamps to
		// 127 and gives 120. A zero average yields an infinite or NaN ratio, and the int cast maps
		// those to Integer.MAX_VALUE (clamped) or 0.
		double ratio = relativeKE/averageRelativeKE;
		// Three times the average energy reaches the top pitch.
		int resultantPitch = (int) (ratio * 42.33333333333333);
		if (resultantPitch > 127) resultantPitch = 127;
		int dPitch = PITCH_MAX-PITCH_MIN;
		int scaledPitch = (int) ((resultantPitch / 127.0) * dPitch + PITCH_MIN);
		
		if ((channels != null) && (channels[DEFAULT_CHANNEL] != null) && 
			(notesBeingPlayed.size() < POLYPHONIC_MAX)) {
			
			Note n = new Note(scaledPitch,DEFAULT_CHANNEL,System.currentTimeMillis());
			notesBeingPlayed.add(n);
			playNote(n);
			
		}
		
	}
	
	/**
	 * Play a note.
	 * @param n note to play
	 */
	private void playNote(Note n) {
		
		// Stopping first restarts the pitch when it is already held, so each note gets a fresh
		// attack.
		stopNote(n);
		channels[n.getChannel()].noteOn(n.getPitch(), VOLUME);
		
	}
	
	/**
	 * Stop a note.
	 * @param n note to stop
	 */
	private void stopNote(Note n) {
		
		channels[n.getChannel()].noteOff(n.getPitch());
		
	}
	
	/**
	 * If the notes duration is greater than the maximum, stop the note.
	 */
	public synchronized void terminateNotes() {
		if (this.getMute(DEFAULT_CHANNEL)) return;
		long currentTime = System.currentTimeMillis();
		if (this.notesBeingPlayed.size() > 0) {
			for (int i = 0; i < this.notesBeingPlayed.size(); i++) {
				
				Note n = this.notesBeingPlayed.get(i);
				// A null entry ends the whole sweep, not only this entry; later expired notes wait
				// for the next pass.
				if (n == null) return;
				long durationPlayed = currentTime - n.getStartTime();
				
				if (durationPlayed > DURATION_MAX_MS) {
					stopNote(n);
					// The decrement keeps the index on the element that shifted into the removed
					// slot.
					this.notesBeingPlayed.remove(i--);
				}
			}
		} else {
			// With nothing tracked, DEFAULT_CHANNEL is cleared anyway, which also silences notes
			// from randomParticleCollision.
			this.channels[DEFAULT_CHANNEL].allNotesOff();
		}
	}
}
