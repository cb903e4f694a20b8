/*
 * Converts between simulation and display values with fixed per-unit-type ratios, and supplies
 * matching labels and formatted time strings. Each table holds one column per unit mode and only
 * mode 0 exists, so every lookup reads column 0. Pressure lookups in getLabel, toSim and toDisp
 * shift the unit index by the current GUIGlobal.dimension to pick the 1D, 2D or 3D entry.
 */
package boltzmann;

import java.text.ParseException;

/**
 * "Units" facilitates conversion between simulation and display units.
 * 
 */
public class Units
{

    /**
     * Fixed at MOLEC; it indexes the second dimension of RATIOS, LABELS and TIME_TITLES.
     */
    private static final int mode = 0;
    public static final int MOLEC = 0;

    public static final String[] TITLES = {"Molecular Units"};

    
    // Actual values for common unit conversions
    public static final double AMU = 1.66053886e-27, BOLTZ = 1.3806505e-23, AVAG = 6.0221415E23;

    // Indices for the unit types (eg conserved variables and derived quantities)
    public static final int MASS = 0,
                            LENGTH = 1,
                            TEMP = 2,
                            ENERGY = 3,
                            TIME = 4,
                            INVTIME = 5,
                            VELOCITY = 6,
                            MOMENTUM = 7,
                            PRESSURE = 8,
                            NUMBER = 9;

    /**
     * Refers to the same array object as Const.UNITS.
     */
    public static final int[] STAT_UNIT = Const.UNITS;

    /**
     * One row per mode; each step to the right is a factor of 1000, which timeString relies on.
     */
    public static final String[][] TIME_TITLES = { {"ps", "ns", "\u00b5s", "ms", "s"}};

    /**
     * Display value equals simulation value times ratio: a simulation temperature of 1.0 shows as
     * 300 K and a length of 10 as 1 nm. The three pressure rows sit at PRESSURE, PRESSURE + 1 and
     * PRESSURE + 2.
     */
    private static final double[] R_MASS = {1.0},
                                 R_LENGTH = {0.1},
                                 R_TEMP = {300.0},
                                 R_ENERGY = {2.4943418},
                                 R_TIME = {0.063317246},
                                 R_INVTIME = {15.7934854},
                                 R_VELOCITY = {1579.34854},
                                 R_MOMENTUM = {1579.34854},
                                 R_PRESSURE1 = {41.419515}, // 1D
                                 R_PRESSURE2 = {414195.15}, // 2D
                                 R_PRESSURE3 = {4141.9515};// 3D

    // Conversion ratios ---
    private static final double [][] RATIOS = {R_MASS, R_LENGTH, R_TEMP,
        R_ENERGY, R_TIME, R_INVTIME, R_VELOCITY, R_MOMENTUM, R_PRESSURE1,
        R_PRESSURE2, R_PRESSURE3};

    /**
     * Declared after TIME_TITLES, which S_INVTIME needs because static fields initialize in
     * textual order.
     */
    private static final String[] S_MASS = {"amu"},
                                 S_LENGTH = {"nm"},
                                 S_TEMP = {"K"},
                                 S_ENERGY = {"kJ/mol"},
                                 S_TIME = {"ps"},
                                 S_INVTIME = {"1/" + TIME_TITLES[MOLEC][0]},
                                 S_VELOCITY = {"m/s"},
                                 S_MOMENTUM = {"amu \u00b7 m/s"},
                                 S_PRESSURE1 = {"pN"}, //1D
                                 S_PRESSURE2 = {"\u00b5N/m"}, //2D
                                 S_PRESSURE3 = {"MPa"}; //3D

    // Unit labels ---
    private static final String[][] LABELS = {S_MASS, S_LENGTH, S_TEMP,
        S_ENERGY, S_TIME, S_INVTIME, S_VELOCITY, S_MOMENTUM, S_PRESSURE1, S_PRESSURE2,
        S_PRESSURE3};

    public static int getMode()
    {
        return mode;
    }

    public static String getModeName()
    {
        return TITLES[mode];
    }

    public static String getLabel(int unitType)
    {
        // PRESSURE plus dimension − 1 selects the 1D, 2D or 3D row; in 3D that is index 10.
        if (unitType == PRESSURE)
            unitType += GUIGlobal.dimension - 1;
        return LABELS[unitType][mode];
    }

    public static double getRatio(int unitType)
    {
        // Adds no dimension offset, so PRESSURE here reads the 1D ratio.
        return RATIOS[unitType][mode];
    }

    public static double toSim(int unitType, double value)
    {
        if (unitType == PRESSURE)
            unitType += GUIGlobal.dimension - 1;
        // Inverse of toDisp: a displayed 300 K becomes 1.0.
        return value / RATIOS[unitType][mode];
    }

    public static double toDisp(int unitType, double value)
    {
        if (unitType == PRESSURE)
            unitType += GUIGlobal.dimension - 1;
        return value * RATIOS[unitType][mode];
    }

    public static String timeString(double timeInPS, int prec)
        throws ParseException
    {
        double timeVal = timeInPS;
        int index = 0;
        // Divides by 1000 while the value exceeds 1000 and a larger unit remains: 2,500,000 ps
        // becomes 2500 ns, then 2.5 µs. Exactly 1000 stays in the smaller unit, and seconds are
        // the cap.
        while (index < TIME_TITLES[mode].length - 1 && timeVal > 1000.0)
        {
            timeVal *= 0.001;
            index++;
        }
        return GUIGlobal.format(timeVal, prec) +
               " " + TIME_TITLES[mode][index];
    }

    public static String[] timeAndUnits(double timeInPS, int units, int prec)
            throws ParseException
    {
        String[] timeAndUnits = new String[2];

        // Here the caller picks the unit: codes 0 to 4 map to ps through s and any other code
        // falls back to ps. The result holds the formatted number, then its label.
        switch(units)
        {
            case 0:
                timeAndUnits[0] = GUIGlobal.format(timeInPS, prec);
                timeAndUnits[1] = "ps";
                break;
            case 1:
                timeAndUnits[0] = GUIGlobal.format(timeInPS * 0.001, prec);
                timeAndUnits[1] = "ns";
                break;
            case 2:
                timeAndUnits[0] = GUIGlobal.format(timeInPS * 0.000001, prec);
                timeAndUnits[1] = "\u00b5s";
                break;
            case 3:
                timeAndUnits[0] = GUIGlobal.format(timeInPS * 0.000000001, prec);
                timeAndUnits[1] = "ms";
                break;
            case 4:
                timeAndUnits[0] = GUIGlobal.format(timeInPS * 0.000000000001, prec);
                timeAndUnits[1] = "s";
                break;
            default:
                timeAndUnits[0] = GUIGlobal.format(timeInPS, prec);
                timeAndUnits[1] = "ps";
                break;
        }
        return timeAndUnits;
    }

}
