package boltzmann;

public class ThermostatFactory {
    /**
     * Mode 0 gives a wall controller; 1 and any unknown mode fall back to friction.
     */
    public static ThermostatController createController(int mode) {
        switch(mode) {
            case 0:
                return new WallController();
            case 1:
                return new FrictionController();
            default:
                return new FrictionController();
        }
    }
}
