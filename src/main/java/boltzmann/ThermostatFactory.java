package boltzmann;

public class ThermostatFactory {
    /**
     * Mode WALLTHERMOSTAT gives a wall controller; FRICTIONTHERMOSTAT and any unknown mode fall
     * back to friction.
     */
    public static ThermostatController createController(int mode) {
        switch(mode) {
            case Const.WALLTHERMOSTAT:
                return new WallController();
            case Const.FRICTIONTHERMOSTAT:
                return new FrictionController();
            default:
                return new FrictionController();
        }
    }
}
