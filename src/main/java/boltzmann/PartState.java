package boltzmann;

/**
 * What the arena panel draws of one particle in one frame.
 */
class PartState
{
	public double x, y, z, rad;
	public int color, bFlag, binNum;

	/**
	 * Stores the values as given, with no range checks.
	 */
	public PartState(double x, double y, double z, double rad, int color, int bFlag, int binNum)
	{
		this.x = x;
		this.y = y;
		this.z = z;
		this.rad = rad;
		this.color = color;
		this.bFlag = bFlag;
		this.binNum = binNum;
	}
}
