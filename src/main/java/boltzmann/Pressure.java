package boltzmann;

import java.util.LinkedList;

/** This is another object used to gather statistics in the simulation.
 *  It keeps a linked list of values of the pressure at the walls and
 *  averages them over a time window.
 */
public class Pressure
{
  /**
   * One wall impulse sample: the simulation time it was recorded at and its pressure contribution.
   */
  class PressureVal
  {
    public double time, value;
    PressureVal(double t, double v)
    {
      time = t;
      value = v;
    }
  }

  /**
   * Kept oldest first, so GetAvg can drop expired samples from the head; totalPressure must always
   * equal the sum of the values still in this list.
   */
  private LinkedList<PressureVal> pressures;
  private double runAvgStartTime, runningMomentum;
  private boolean runningAvg = false;
  
  int dim;
  double yLen, zLen, pressAvgTime, totalPressure;
  boolean complete = false;

  /** Note that the particularities of the arena are passed in through
   * arena, while the specific details for this particular data type are
   * passed in via misc.
   * @param arena
   * @param misc
   */
  public Pressure(ArenaInfo arena, MiscInfo misc)
  {
    this.dim = arena.dimension;
    this.yLen = arena.yLen;
    this.zLen = arena.zLen;
    this.pressAvgTime = misc.pressureAvgTime;
    this.totalPressure = 0;
    pressures = new LinkedList<PressureVal>();
  }

  /** The pressure is calculated using three different methods, based
   *  on whether we have a 3D, 2D, or 1D simulation.
   * @param mom
   * @param rad
   * @param time
   */
  public void Add( double mom, double rad, double time )
  {
    /* In divider mode Const.PISTON the piston limits the arena, so the effective
     * length is the piston position while it lies inside the arena.
     */
    double effectiveYLen = yLen;
    // Only divider mode PISTON shortens the length, and only while the piston lies inside the
    // arena.
    if( GUIGlobal.divider == Const.PISTON )
    {
      Piston piston = GUIGlobal.physics.getPiston();
      if ((dim == 2 || dim == 3) && piston.getPosition() < GUIGlobal.ySize)
        effectiveYLen = piston.getPosition();
    }

    double value = 0;
    switch( dim )
    {
      case 1:
        // Momentum change at a wall is twice the normal momentum; in 1D there is no wall area to
        // divide by.
        value = 2*mom;
        break;
      case 2:
        // The wall length a particle centre can reach is reduced by one diameter, e.g. yLen 10 and
        // rad 0.5 give 9.
        value = 2*mom / (effectiveYLen - 2*rad);
        break;
      case 3:
        double diam = 2*rad;
        value = 2*mom / ((effectiveYLen - diam)*(zLen - diam));
        break;
    }
    pressures.add(new PressureVal(time, value));
    // The running sum is kept in step with the list, so averaging never rescans it.
    totalPressure += value;
    if (runningAvg)
      runningMomentum += value;
  }

  public void startRunAvg( double startTime )
  {
    runAvgStartTime = startTime;
    runningMomentum = 0.0;
    runningAvg = true;
  }

  public double stopRunAvg( double endTime )
  {
    runningAvg = false;
    // Average impulse per unit time since startRunAvg; an endTime equal to the start time divides
    // by zero.
    return runningMomentum / (endTime - runAvgStartTime);
  }

  /** GetAvg gets the average pressure over the averaging time, dropping
   *  values that are older than that.
   * @param currentTime
   * @return
   */
  public double GetAvg( double currentTime )
  {
    if (pressures.size() == 0)
      return 0;

    double firstTime = pressures.getFirst().time;
    // Samples older than the window are dropped; once any is dropped the window counts as full.
    while (currentTime - firstTime > pressAvgTime)
    {
      totalPressure -= pressures.removeFirst().value;
      if (pressures.size() == 0)
        return 0;
      complete = true;
      firstTime = pressures.getFirst().time;
    }
    // A lone sample keeps a divisor of at least its own time, but at time 0 the divisor is 0.
    double totalTimeLen = 1;

    if (complete)
      totalTimeLen = pressAvgTime;
    else if (pressures.size() > 1)
    {
      PressureVal first = pressures.getFirst();
      PressureVal last = pressures.getLast();
      totalTimeLen = last.time - first.time;
    }
    else
    {
      PressureVal last = pressures.getLast();
      // With one sample and an unfilled window the span is the time from 0 to that sample.
      totalTimeLen = Math.min(last.time, pressAvgTime);
    }
    return totalPressure / totalTimeLen;
  }

  public void SetAvgTime( double newAvgTime )
  {
     // After the window changes, the divisor goes back to the observed span until old samples
     // expire again.
     complete = false;
     pressAvgTime = newAvgTime;
  }

  /** Reset clears the data involved with this data structure.
   */
  public void Reset() {
    pressures.clear();
    totalPressure = 0;
    complete = false;
  }
}
