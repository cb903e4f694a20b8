package boltzmann;

/**
 * Set-up of the statistics of a simulation run: the histogram limits, indexed [colour][statistic],
 * the bin counts and the statistic shown first.
 */
class FullStatInfo
{
	public int maxBinHeight;
	/**
	 * restartSim hands over GUIGlobal's own arrays here, not copies.
	 */
	public double[][] min, max;
	public int cumulNumBins, instNumBins;
	public int initName, initType, initColor;
}
