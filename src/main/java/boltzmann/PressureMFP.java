package boltzmann;

import java.util.ArrayList;

/** <p> The pressure is calculated from the number of collisions between
 * particles of each pair of colors, together with the average velocity
 * of each color. </p>
 */
public class PressureMFP
{
  private final int numSets  = 2;
  private final int numCombs = 3;
  private double fd, b, startTime;
  private double a[][] = new double[numSets][numSets];
  private int num[]    = new int[numSets];
  /**
   * Collision counts indexed by the sum of the two colors: 0 red-red, 1 red-blue, 2 blue-blue.
   */
  private int N[]      = new int[numCombs];
  Statistic avgVel[]   = new Statistic[numSets];

  public PressureMFP( double currTime, ArrayList<Particle> p, ArenaInfo arena,
                      Statistic redVel, Statistic blueVel )
  {
    int numPart = p.size();
    if ( numPart <= 1 )
    {
      b = 0;
      fd = 0;
      for ( int i = 0; i < numSets; i++ )
      {
        for ( int j = 0; j < numSets; j++ )
        {
          // i+j reaches every index 0..2, so all counts are cleared.
          N[i+j]   = 0;
          a[i][j]  = 0;
        }
        num[i] = 0;
      }
    }
    else
    {
      avgVel[0] = redVel;
      avgVel[1] = blueVel;
      startTime = currTime;
      b         = 0;
      fd        = 0;
      for ( int i = 0; i < numPart; i++ )
        b += p.get( i ).GetKE();

      // b = 2*KE/(d*volume); fd is a geometric factor depending on the dimension
      b *= ( 2.0f / arena.dimension );
      switch ( arena.dimension )
      {
        case 1:
          b  /= arena.xLen;
          fd = 1.0 / Math.sqrt( 2.0 );
          break;
        case 2:
          b  /= arena.xLen * arena.yLen;
          fd = Math.sqrt( 2.0 ) * Math.PI / 8.0;
          break;
        case 3:
          b  /= arena.xLen * arena.yLen * arena.zLen;
          fd = Math.sqrt( 2.0 ) / 3.0;
          break;
        default: break;
      }
      // Corrects for finite particle number, e.g. 10 particles give sqrt(10/9), about 1.054.
      fd  /= Math.sqrt( (double) numPart / (numPart - 1 ) );

      // r is the average radius, m is the average mass of each color
      double r[] = new double[numSets];
      double m[] = new double[numSets];
      num[1] = 0;
      num[0] = 0;
      r[0]   = 0;
      m[0]   = 0;
      r[1]   = 0;
      m[1]   = 0;
      for ( int i = 0; i < numPart; i++ )
      {
        Particle currPart = p.get( i );
        // color() is used as an array index, so it must be 0 or 1.
        int color = currPart.color();
        num[color]++;
        r[color] += currPart.GetRad();
        m[color] += currPart.GetMass();
      }
      int color = 0;
      if ( num[color] != 0 )
      {
        r[color] /= num[color];
        m[color] /= num[color];
      }
      color = 1;
      if ( num[color] != 0 )
      {
        r[color] /= num[color];
        m[color] /= num[color];
      }

      // aij = (ri+rj)/sqrt( (1+mi/mj)/2 )
      for ( int i = 0; i < numSets; i++ )
      {
        for ( int j = 0; j < numSets; j++ )
        {
          N[i+j] = 0;
          // Zero when either color is absent, which also keeps m[j] from being zero in the
          // division.
          if ( num[i] != 0 && num[j] != 0 )
              a[i][j] = (r[i]+r[j]) / Math.sqrt( (1.0 + m[i]/m[j]) / 2.0 );
          else
            a[i][j] = 0.0;
        }
      }
    }
  }


  /** Records a collision between two particles, counted by their colors.
   * @param p1 The first particle
   * @param p2 The second particle
   */
  public void Collision( Particle p1, Particle p2 ) {
    // Order of the pair does not matter, since only the color sum is used.
    N[p1.color()+p2.color()]++;
  }

  /** Returns the number of collisions that have occurred between
   * two particles of colors i and j respectively.
   * @param i The color of the first particle
   * @param j The color of the second particle
   * @return The number of collisions that have occurred between two particles.
   */
  public int GetCollNum( int i, int j )
  {
    return N[i+j];
  }

  /** Returns the pressure experienced by particles of color i
   * @param time
   * @param i The color of the particles
   * @return A double representing the pressure
   */
  public double GetPress( double time, int i )
  {
    if ( num[i] == 0 )
      return 0;
    double T = time - startTime;
    double val = 0.0;
    for ( int j = 0; j < numSets; j++ )
    {
      if ( num[j] != 0 )
        val += N[i+j]*a[i][j]/avgVel[j].GetAvg( 0 );
    }
    // T is the time since construction, so calling at startTime divides by zero.
    val *= fd/(T*num[i]);
    // The 1 is the ideal gas term; b turns the result into a pressure.
    val += 1;
    val *= b;
    return val;
  }

  /** Returns the pressure averaged over both colors
   * @param time
   * @return A double representing the pressure
   */
  public double GetAvgPress( double time )
  {
    double T = time - startTime;
    double val = 0.0;
    for ( int i = 0; i < numSets; i++ )
    {
      double rowVal = 0.0;
      for ( int j = 0; j < numSets; j++ )
      {
        if ( num[i] != 0 && num[j] != 0 )
          rowVal += N[i+j]*a[i][j]/avgVel[j].GetAvg( 0 );
      }
      // Each row is divided by its own color's count, as in GetPress.
      if ( num[i] != 0 )
        val += rowVal / num[i];
    }
    val *= fd/T;
    // The 2 is the ideal term for both colors, halved again by b/2.
    val += 2;
    val *= b/2;
    return val;
  }

}
