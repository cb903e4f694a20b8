package boltzmann;

/**
 * This class stores information about a set of particles of the same
 * mass, color, and size. The number of particles to produce, the radius,
 * mass, color, and average velocity of the particles produced is specified.
 * 
 */
class BasicPartInfo
{
	/**
	 * Counts and sizes for one group of particles; all zero in the default constructor.
	 */
	public int numParticles;
	public int rad;
	public int color;
	public double avgVel;
	public double mass;
	
	/**
	 * Constructor
	 */
	public BasicPartInfo()
	{
		color = 0; rad = 0; numParticles = 0;
		mass = 0.0; avgVel = 0.0;
	}
	
	/**
	 * Sets the values of the parameters to variables in this class.
	 */
	public BasicPartInfo(int numParticles, int radius, double mass, int color, double avgVel)
	{
		this.numParticles = numParticles;
		// The constructor's radius argument is stored in rad.
		this.rad = radius;
		this.mass = mass;
		this.color = color;
		this.avgVel = avgVel;
	}
}
