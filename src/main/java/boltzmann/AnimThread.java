package boltzmann;

/**
 * A Thread class used to repaint the GLPanel (the main area where the particles
 * are drawn). The period at which this thread loops is specified by GUIGlobal.frameDelay
 * in milliseconds.
 * 
 */
public class AnimThread extends Thread
{
	GLPanel panel;
	long lastTime;
	volatile boolean running = true; // Flag to indicate if the thread should exit.
	private volatile int pauseCount = 0;
	
	/**
	 * Constructor
	 */
	public AnimThread()
	{
		super("Animation Thread");
		panel = GUIGlobal.arena; // Set the panel variable.
		lastTime = System.currentTimeMillis(); // Start the clock.
	}
	
	/**
	 * Kills this thread by making it run out of the main loop.
	 */
	public synchronized void Kill()
	{
		// Read by run() without synchronization, so it is volatile; the interrupt also breaks out
		// of the pause loop and the frame sleep.
		running = false; // to exit out of the main loop in the run method.
		
		// Send an interrupt to the thread, in case it is asleep when the 
		// Kill method is called.
		this.interrupt();
	}
	
	/**
	 * Increases or decreases the paused count of this thread. If
	 * the paused count is not zero, the thread pauses itself until 
	 * the pause count is restored to zero. This method can be used 
	 * to suspend itself, while other high priority code is run.
	 */
	public synchronized void pause(int pause)
	{
		// Calls are expected in matching pairs (+1 then -1); the count is clamped at zero so an
		// extra release cannot leave it negative and block the thread.
		pauseCount += pause;
		if(pauseCount < 0) pauseCount = 0;
	}
	
	/**
	 * The main loop of this thread.
	 */
	public void run()
	{
		try                                                   // If an Exception is thrown, because of a thread interrupt
		{                                                     // signal sent in the Kill method, we catch it and exit.
			// Per-iteration timing state; startLoopTime is reset after each sleep so the next
			// delay subtracts only the work done since then.
			long timeItTook;
			long delayTime;
			
			long startLoopTime = System.currentTimeMillis();
			
			int frameCount = 0;
			// StatPanel is repainted once every 8 frames, e.g. about every 8 * frameDelay ms while
			// display is on.
			int framesPerStatisticsUpdate = 8;
			
			while(running == true) //..in order to exit out of the main loop.
			{
				frameCount++;
				if(GUIGlobal.debugThreads) System.out.println("AnimThreadLoop "+ Thread.currentThread().getPriority());
				
				// If particles are being drawn, and this thread is allowed to sleep at
				// this time...
				if(GUIGlobal.display == true)
				{
					// Determine how long the last iteration of the calculations above and
					// following took, so we can adjust the sleep time accordingly for a 
					// constant period between successive runs of this thread.
					timeItTook = System.currentTimeMillis() - startLoopTime; // Finds out how long the last run of the loop took
					// Example: frameDelay 40 and a loop that took 15 ms gives a 25 ms sleep; a
					// loop of 40 ms or more sleeps not at all.
					delayTime = GUIGlobal.frameDelay - timeItTook; // Delay is reduced by the time the last operation took.
					if(delayTime > 0)  Thread.sleep(delayTime);    // Dont sleep if delay is 0 or less.
					
					startLoopTime = System.currentTimeMillis(); // Get the current time to calc how long the
					                                            // last iteration of the above took.
					Thread.yield();
				}
				
				// Takes the next queued element from the physics side each frame, even when
				// nothing is drawn, so the queue keeps being drained.
				if(GUIGlobal.physics != null) GUIGlobal.setQElement(GUIGlobal.physics.takeQElement());
				// The following call handles drawing the particles to the screen
				// if they are currently visible. (display == true)
				if(GUIGlobal.display == true) GUIGlobal.arena.repaintCanvas();
				
				if ( frameCount >= framesPerStatisticsUpdate )
				{
					GUIGlobal.statPanel.repaint();
					frameCount = 0;
				}
				
				// Thread pause stuff allows threads to suspend themselves when
				// higher priority code needs to be run.
				if(pauseCount != 0)
				{
					while(pauseCount != 0) sleep(100);
				}
			}
			// Reached only when running was cleared without an interrupt arriving during a sleep.
			if(GUIGlobal.debugThreads) System.out.println("~AnimThreadLoop");
		}
		catch(Exception e){} // Let this thread exit quitely if interrupted.
	}
}
