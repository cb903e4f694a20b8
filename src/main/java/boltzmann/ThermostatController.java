/*
 * Declares one call deriving a thermostat adjustment from thermostat, event and particle.
 */
package boltzmann;

public interface ThermostatController {
    double calculateAdjustment(Thermostat thermostat, EventInfo event, Particle p);
}
