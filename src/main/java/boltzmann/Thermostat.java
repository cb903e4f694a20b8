package boltzmann;

/**
 * Keeps the gas at its temperature while the piston moves (isothermal mode). The particles report
 * every change of kinetic energy at a boundary through adjustKE; while that sum is not back to
 * zero the thermostat is active, and its controller scales the velocity of particles that hit a
 * wall so as to give the energy back.
 */
public class Thermostat
{
	private boolean enabled;
	/**
	 * The sign says which way to scale at a wall: positive (the piston added energy) slows
	 * particles, negative speeds them up.
	 */
	private double excessKE = 0;
	/**
	 * At most 5% of a particle's kinetic energy is given back at one hit.
	 */
	private double dampFactor = 0.05;
	private ThermostatController controller;

	public Thermostat(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	/**
	 * Active while the kinetic energy that the piston added or took has not been given back.
	 */
	public boolean isActive()
	{
		// A residue within the epsilon counts as given back, so rounding alone never keeps the
		// thermostat active.
		return enabled && Math.abs(excessKE) > Const.THERMOSTATEPSILON;
	}

	/**
	 * Forgets the energy still to be given back.
	 */
	public void reset(boolean enabled)
	{
		this.enabled = enabled;
		excessKE = 0;
	}

	public void setThermostatController(ThermostatController controller)
	{
		this.controller = controller;
	}

	/**
	 * @return the factor by which the particle's velocity is scaled at this event
	 */
	public double calcModifier(EventInfo event, Particle p)
	{
		// The controller has to be set before the first wall event; unset, this throws a
		// NullPointerException.
		return controller.calculateAdjustment(this, event, p);
	}

	public void adjustKE(double deltaKE)
	{
		excessKE += deltaKE;
	}

	/**
	 * @return the kinetic energy added since the thermostat was last reset, still to be given back
	 */
	public double getExcessKE()
	{
		return excessKE;
	}

	public void setDampFactor(double dampFactor)
	{
		this.dampFactor = dampFactor;
	}

	public double getDampFactor()
	{
		return dampFactor;
	}
}
