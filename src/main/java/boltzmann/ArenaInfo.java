package boltzmann;

/**
 * This class stores information used to define the physical boundaries of
 * the arena where the particles are bound. Along with other information that
 * also defines the arena or simulation.
 *	The boolean "periodic" defines whether or not the simulation should treat
 *	the arena as periodic, making the left wall opposite the right wall, and
 *	the bottom wall opposite of the top wall.
 */
class ArenaInfo
{
	/**
	 * Lengths of the arena along each axis; all zero in the default constructor.
	 */
	public double xLen, yLen, zLen;
	public boolean periodic;
	public int divideStatus;
	public int dimension;

	/**
	 * Null unless a piston is set on the arena.
	 */
	Piston piston = null;
	
	/**
	 * Constructor
	 */
	public ArenaInfo()
	{
		zLen = 0.0; yLen = 0.0; xLen = 0.0;
		periodic = false;
		divideStatus = Const.NONE;
		// Defaults to a two dimensional arena.
		dimension = 2;
	}
	
	/**
	 * Sets the values of the parameters to variables in this class.
	 */
	public ArenaInfo(double xLen, double yLen, double zLen, boolean periodic, int divideStatus, int dimension)
	{
		this.xLen = xLen;
		this.yLen = yLen;
		this.zLen = zLen;
		this.periodic = periodic;
		this.divideStatus = divideStatus;
		this.dimension = dimension;
	}
}
