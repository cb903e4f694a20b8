package boltzmann;

public class Const//todo stop having this be a weird combination between above and below options for stats.
{

    public static final String[] SIMULATION_SPEED_NAMES = {"1/64x", "1/32x", "1/16x", "1/8x", "1/4x", "1/2x", "1x", "2x", "4x", "8x", "16x", "32x", "64x", "128x", "256x", "512x", "1024x", "2048x"};

    public static final double MAXTIME = Double.MAX_VALUE;
    
    public static final double PISTONEPSILON = .0001;//piston velocity tolerances for stopping motion
    public static final double THERMOSTATEPSILON = .0001;

    public static final int FRICTIONTHERMOSTAT = 1;//same as max
    public static final int WALLTHERMOSTAT = 0;
    /**
     * The forward reference works because FULL is a compile-time constant. This gives 3.
     */
    public static final int PISTON = Const.FULL + 1; //higher than full
    public static final int FULL = 2; //divide status is all impermiable
    public static final int HOLE = 1; //lines have whole
    public static final int NONE = 0; //line permiablity status type is unquie  opposite walls must be equal or unquie
    
    /**
     * Indexed by NONE, HOLE, FULL and PISTON, 0 to 3, so the order must match their values.
     */
    public static final String DIVIDE_STATUS[] =  {"NONE", "HOLE", "FULL", "PISTON"};
    public static final int ISOTHERMAL = 1;
    public static final int ADIABATIC = 0;

    public static final int MASS = 1;
    public static final int PERCENT = 0;

    public static final int RED = 0;
    public static final int BLUE = 1;
    public static final int BOTH = 2;
    public static final int NUMBER_OF_COLOR_GROUPS = 3;

    /**
     * Indexed by RED, BLUE and BOTH.
     */
    public static final String[] COLNAME = {"Red", "Blue", "Both"};

    // Whenever making a change to stats, make it in the Enum Statistics (in Const.java).  0(zero)-13 are particle based.
    public static final int NO_STAT = -1;
    public static final int VEL = 0;
    public static final int AVGVEL = 1;
    public static final int RMSVEL = 2;
    public static final int AVGRMSVEL = 3;
    public static final int KE = 4;
    public static final int AVGKE = 5;
    public static final int PATH = 6;
    public static final int AVGPATH = 7;
    public static final int TIME = 8;
    public static final int COLRATE = 9;
    public static final int RDF = 10;
    public static final int XVEL = 11;
    public static final int YVEL = 12;
    public static final int ZVEL = 13;
    public static final int NUMSTATTYPES = 14;
    /**
     * Particle statistics occupy 0 to 13, so the first system statistic's index equals their
     * count, 14.
     */
    public static final int NUMPARTS = 14;//these should always be equal
    public static final int VIRIAL_PRESSURE = 15;
    public static final int LEFT_PRESSURE = 16;
    public static final int RIGHT_PRESSURE = 17;
    public static final int PRESSURE = 18;
    public static final int EXTENDED_NUMSTATTYPES = 19;

    // index of value in array ignoring case, or -1
    public static int lookup(String value, String[] array)
    {
        for (int i = 0; i < array.length; i++) {
            if (array[i].equalsIgnoreCase(value)) {
                return i;
            }
        }
        return -1;
    }

    /*
     * Statistic enum so it would be easier, and more readible, to develop stats
     **/
    public enum Statistics{
    	NO_STAT(-1,"None"),	
    	VEL(0, "Instantaneous Speed"),
    	AVGVEL(1, "Average Speed"),
    	RMSVEL(2, "RMS Velocity"),
    	AVGRMSVEL(3, "Average RMS Velocity"), 
    	KE(4, "Kinetic Energy"),
    	AVGKE(5, "Average Energy"),
    	PATH(6, "Path"),
    	AVGPATH(7, "Average Path"),
    	TIME(8, "Time/Collision"),
    	COLRATE(9, "Collision Rate"),
    	RDF(10,"Radial Distribution"),
    	XVEL(11,"X Velocity"),
    	YVEL(12,"Y Velocity"),
    	ZVEL(13,"Z Velocity"),
    	NUMPARTS(14,"Number of Particles"),
    	VIRIAL_PRESSURE(15,"Virial Pressure"),
    	LEFT_PRESSURE(16,"Left Pressure"),
    	RIGHT_PRESSURE(17,"Right Pressure"),
    	PRESSURE(18,"Pressure");
    	    	  
    	protected int index;
    	protected String name;

        protected enum StatisticType {PARTICLE, SYSTEM, NONE}

        Statistics(int index, String name) {
            this.index = index;
            this.name =name;
        }
    }

    // Particle statistics, excluding RDF, in their old order
    public static final int[] oldStatOrder=new int[]{VEL, AVGVEL, RMSVEL,  AVGRMSVEL,  KE,  AVGKE,  PATH,  AVGPATH,  TIME,  COLRATE,  XVEL,  YVEL,  ZVEL};

    public static final int NUMCOLORS = 2;
    /**
     * 14 statistic types times 2 colours gives 28.
     */
    public static final int TOTALNUMSTATS = NUMSTATTYPES*NUMCOLORS;
    public static final int NUMTYPES = 2;
    //statistics array indexes
    public static final int CUMUL = 0;
    public static final int INST = 1;

    /**
     * @param STATNAME Name of the specific statistic
     * @return integer of the statistic (0-XX)
     */
    public static int lookupStatistic(String STATNAME)
    {
        for (int i = 0; i < Const.STATNAME.length; i++) {
            if (STATNAME.equals(Const.STATNAME[i])) {
                return i;
            }
        }
        return -1;
    }

    // STAT_NAME_FOR_FILE is STATNAME with spaces replaced by "_" and converted to upper case
    public static int lookupStatisticForFile(String STATNAME)
    {
        for (int i = 0; i < Const.STAT_NAME_FOR_FILE.length; i++) {
            if (STATNAME.equals(Const.STAT_NAME_FOR_FILE[i])) {
                return i;
            }
        }
        return -1;
    }

    public static final String STATNAME[] = {"Instantaneous Speed", "Average Speed", "RMS Velocity",
        "Average RMS Velocity", "Kinetic Energy", "Average Energy", "Path", "Average Path", "Time/Collision",
        "Collision Rate",  "Radial Distribution",  "X Velocity", "Y Velocity", "Z Velocity", "Number of Particles",
                                    "Virial Pressure", "Left Pressure", "Right Pressure", "Pressure"};

    /**
     * Static fields initialise in textual order, so this line must stay below STATNAME; above it,
     * getStatNameForFile would receive null.
     */
    public static final String STAT_NAME_FOR_FILE[] = getStatNameForFile(STATNAME);

    private static String[] getStatNameForFile(String[] STATNAME)
    {
        String[] val = new String[STATNAME.length];

        for(int i = 0;i < STATNAME.length;i++)
            val[i] = STATNAME[i].replaceAll("\\s", "_").toUpperCase();

        return val;
    }

    /**
     * Has 15 entries covering indices 0 to NUMPARTS (14); indexing it with a pressure statistic
     * (15 to 18) throws.
     */
    public static final int[] UNITS = {6, 6, 6, 6, 3, 3, 1, 1, 4, 5, 1, 6, 6, 6, 9};

    // Variables for particle creation
    public static final double PARTICLE_BUFFER = 2;
    public static final int PARTICLE_FAIL_LIMIT = 1000;
    public static final double PARTICLE_STEPSIZE = 0.25; // step size/buffer to use in calculating  maximum
    // distances in parameterized curves for particle creation
    public static final double PARTICLE_MAXDIST = 2.0; // assume particle rmax = 1 for creation purposes
    public static final double PARTICLE_NUMSPIRALS = 6.0;

    // Angular step for creation algorithm (uses object constants above)
    public static double angStep(double partRadius, double currentRadius)
    {
       // Keeps the arc step near 0.25*partRadius. For partRadius 1 and currentRadius 5, that is
       // 0.05 rad; a currentRadius of 0 gives infinity.
       return PARTICLE_STEPSIZE * partRadius / currentRadius;
    }

    // Radial measurement for creation algorithm (uses object constants above)
    public static double newRadius(double partRadius, double currentAngle)
    {
        // Archimedean spiral: each full turn adds partRadius*2/6 to the radius. For partRadius 1
        // and angle 2π, that gives 0.25 + 0.333 ≈ 0.583.
        return PARTICLE_STEPSIZE * partRadius + partRadius * PARTICLE_MAXDIST
            / PARTICLE_NUMSPIRALS/ (2 * Math.PI) * currentAngle;
    }



}
