package boltzmann.audio;

/**
 * Note
 * A Note is used to keep track of all of the notes playing
 */
class Note {

	private int pitch;
	private int channel;
	/**
	 * Wall-clock milliseconds at noteOn, compared against System.currentTimeMillis during the
	 * expiry sweep.
	 */
	private long startTime;
	
	/**
	 * Constructor
	 * @param p
	 *    - Integer stores the pitch of the note
	 * @param c
	 *    - Integer stores the channel
	 * @param s
	 *    - Long stores the Start Time of the note
	 */
	public Note(int p, int c, long s) {
		
		pitch = p;
		channel = c;
		startTime = s;
		
	}
	
	/**
	 * Return the pitch.
	 * @return Integer stores the pitch of the note
	 */
	public int getPitch() {
		
		return pitch;
		
	}
	
	/**
	 * Return the channel.
	 * @return Integer stores the channel
	 */
	public int getChannel() {
		
		return channel;
		
	}
	
	/**
	 * Return the Start Time.
	 * @return Long stores the Start Time of the note
	 */
	public long getStartTime() {
	
		return startTime;
		
	}
	
}
