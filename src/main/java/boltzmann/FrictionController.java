package boltzmann;

/**
 * Gives back the excess kinetic energy like friction: each hit slows (or speeds) the particle by
 * the damp factor's share of its speed, stopping where the excess is used up.
 */
public class FrictionController implements ThermostatController
{
	public double calculateAdjustment(Thermostat thermostat, EventInfo event, Particle p)
	{
		double ke = p.GetKE();
		// A resting particle is left alone; the cap below would divide by its zero energy.
		if (ke == 0)
			return 1.0;
		double excess = thermostat.getExcessKE();
		double factor = 1 - Math.signum(excess) * thermostat.getDampFactor();
		// The energy this factor would remove, capped at what is left to give back.
		if (Math.abs(ke * (1 - factor * factor)) > Math.abs(excess))
			factor = Math.sqrt(1 - excess / ke);
		return factor;
	}
}
