package boltzmann;

/**
 * Settings of a simulation run that are neither the arena nor the particles: the queue and time
 * step, pressure averaging, the piston and hole, rainbow and reaction modes.
 */
class MiscInfo
{
	/**
	 * The GUI that a paused Physics thread waits on and tells when an output file is done.
	 */
	public Main guiPtr;
	public int maxQSize;
	public double timeStep;
	public double pressureAvgTime;
	public double pistonLevel;
	public int holeDist;
	public double divideRad;
	/**
	 * Stays -1 unless a run sets a rainbow mode.
	 */
	public int rainbowMode = -1;
	public boolean reactionMode;
	public double redToBlue, blueToRed;
}
