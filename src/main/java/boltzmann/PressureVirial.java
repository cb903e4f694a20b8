package boltzmann;

import java.util.ArrayList;

/**
 * Calculation of the pressure based on the (kinetic contribution) virial.
 */
public class PressureVirial
{

  private double b = 0;
  private double Etot = 0;
  private double virialSum = 0;
  private double startTime;

  /**
   * Set up everything to calculate the pressure over the whole simulation
   * @param currTime the current time
   * @param p        the particle container
   * @param arena    and a pointer to the ArenaInfo
   */
  public PressureVirial(double currTime, ArrayList<Particle> p, ArenaInfo arena)
  {
    int numPart = p.size();
    b = 0.0;
    Etot = 0.0;
    virialSum = 0;
    // With at most one particle, b stays 0, so GetPress always returns 0.
    if (numPart <= 1)
    {
      b = 0;
    } else
    {
      startTime = currTime;

      for (int i = 0; i < numPart; i++) {
         Etot += p.get(i).GetKE();
      }
      // b = 2/(d*volume)
      b = 2.0 / arena.dimension;
      switch (arena.dimension) { // division by the volume
        case 1: b  /= arena.xLen; break;
        case 2: b  /= arena.xLen * arena.yLen; break;
        case 3: b  /= arena.xLen * arena.yLen * arena.zLen; break;
      }
    }
  }

  /**
   * Call this function after every collision.
   * Keeps track of the virial sum in the virialSum parameter.
   * @param p1 - the first particle
   * @param p2 - and the second particle, whose collision we're recording
   */
  public void Collision(Particle p1, Particle p2)
  {
    double m1 = p1.GetMass(), m2 = p2.GetMass(); // the two masses
    double virial = p2.GetVirial(p1); // the virial contribution
    // weighted by the reduced mass of the pair
    virialSum += m1*m2 / (m1+m2) * virial;
  }

  /**
   * Returns the pressure from the virial calculation.
   */
  public double GetPress(double time)
  {
    double T = time - startTime; // time since the pressure was started
    // Etot is fixed when the object is built, so later kinetic energy changes are not included.
    return b*(Etot - virialSum / T);
  }
}
