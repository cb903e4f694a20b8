package boltzmann;

/** This is the information saved at a particular time step
 * so that the simulation may be reversed to a previous state.  This
 * includes particle states, the timestep and simTime, pressure, statistics,
 * and the piston state.
 */
class QElement
{
  /**
   * The particle states in this array are what the simulation restores when reversed.
   */
  public PartState[] pInfo;
  public double lPress, rPress, simTime;
  public StatInfo stat;
  public double timeStep;
  public PistonState pistonInfo;

  /** The default constructor initializes the data to zero and null.
   */
  public QElement()
  {
    pInfo = null;
    timeStep = 0;
    simTime = 0;
    rPress = 0;
    lPress = 0;
    stat = null;
    // A null pistonInfo or stat means there is no piston or statistics state to restore.
    pistonInfo = null;
  }

  
  /** To efficiently copy particle data, you have to know the number of particles
   * to copy.  This constructor allocates the particle info and initializes
   * pressure, time step and sim time to zero and the statistics to null.
   * @param numParticles
   */
  public QElement( int numParticles )
  {
    // Slots start as null; the caller must fill each entry before use.
    pInfo    = new PartState[numParticles];
    timeStep = 0;
    simTime  = 0;
    rPress   = 0;
    lPress   = 0;
    stat     = null;
  }
  
  
  public QElement( PartState[] part, double lp, double rp, double time,
          double timeStep, StatInfo si, PistonState ps ) {
     // The array is stored as given, so the caller must not change it afterwards.
     pInfo      = part;
     lPress     = lp;
     rPress     = rp;
     simTime    = time;
     this.timeStep = timeStep;
     this.stat     = si;
     this.pistonInfo = ps;
   }
}
