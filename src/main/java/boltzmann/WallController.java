package boltzmann;

/**
 * Gives back the excess kinetic energy at wall hits: each hit takes at most the damp factor's
 * share of the particle's kinetic energy, and never more than is left to give back.
 */
public class WallController implements ThermostatController
{
	public double calculateAdjustment(Thermostat thermostat, EventInfo event, Particle p)
	{
		double ke = p.GetKE();
		// Avoids dividing by zero; a particle at rest is left as it is.
		if (ke == 0)
			return 1.0;
		double excess = thermostat.getExcessKE();
		double change = Math.min(thermostat.getDampFactor() * ke, Math.abs(excess));
		// Scaling the velocity by sqrt(1 ± change/ke) moves its energy by exactly change; ke 10,
		// damp 0.05, excess 3 gives change 0.5 and sqrt(0.95).
		return Math.sqrt(1 + Math.signum(-excess) * change / ke);
	}
}
