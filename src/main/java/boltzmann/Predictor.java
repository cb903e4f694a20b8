package boltzmann;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.text.ParseException;
import java.util.Arrays;
import java.util.HashMap;

/**
A class that predicts (expected) values of simulation statistics. */

public class Predictor {    
    //no instantiation:
    private Predictor() { }
    
    public static double forgetTime = Double.MAX_VALUE;
    
    public static final int PREC = 200;
    
    public static BufferedImage img =
             new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
                 
    public static int[] points = new int[PREC];
    
    public static double avg = 0.0;
    public static double wid = 0.0;
    
    public static double lPress, rPress;//predicted pressures of colors
    
    public static boolean timeUpdate = false;//Prediction needs to be updated
    public static double nextTime = 0.0;//next time there needs to be an update
    
    public static final double timeMult = 2.0;
    
    public static final double[] f =
        {0.0, //VMB
         0.760, //relative width of VMB
         0.0, //RMSS
         1.410, //relative width of RMSS
         0.0,
         1.410, //relative width of KE
         0.0,
         1.140,
         0.0,
         1.0};
    
    private static HashMap<Double, Double> gammaMap =
        new HashMap<Double, Double>();
    
    private static double[] M = new double[Const.NUMBER_OF_COLOR_GROUPS];
    private static double[] RT = new double[Const.NUMBER_OF_COLOR_GROUPS];
    private static double[] tao = new double[Const.NUMBER_OF_COLOR_GROUPS];
    private static double[] R = new double[Const.NUMBER_OF_COLOR_GROUPS];
    private static double[] lamda = new double[Const.NUMBER_OF_COLOR_GROUPS];
    private static double[] Veff = new double[Const.NUMBER_OF_COLOR_GROUPS];
    private static double[] N = new double[Const.NUMBER_OF_COLOR_GROUPS];
    private static double Ncorrected;
    private static double[][] e = { {0.0, 0.0, 0.0, 0.0, 0.0, 0.0},
                                    {-0.25233539938926697, 0.027043230831623077,
                                     0.000771370017901063, -1.0343397855758667,
                                     0.3036697506904602, -0.019747210666537285},
                                    {1.3054218292236328, 0.11627913266420364,
                                     0.024523310363292694, 0.6804218292236328,
                                     -0.5959340333938599, 0.09148336946964264}};
    private static double LV;
    private static double HV;
    private static double step; //(HV-LV)/PREC
    
    public static double avgHeight, lWidHeight, rWidHeight;
    
    private static double[] qx = new double[Const.NUMBER_OF_COLOR_GROUPS];
    
    public static double blueFraction;
    public static double blueFractionWidth;
    public static double blueNumber;
    public static double blueNumberWidth;
    public static boolean isBlueAccurate;
    
    /**
    Predicts the percentage of red/blue particles
    */
    public static double predictBluePercentOld() {
        final double N = GUIGlobal.physics.GetNumParticles();
        double eTot = GUIGlobal.physics.GetTotalKE();

        // Here eTot is the kinetic energy alone, with no potential energy added.
        final double deltaE = GUIGlobal.redToBlue - GUIGlobal.blueToRed;

        //compute summations to estimate N2 and N2^2 (weighted by degeneracies)
        double lnSum0 = Double.NEGATIVE_INFINITY;
        double lnSum1 = Double.NEGATIVE_INFINITY;
        double lnSum2 = Double.NEGATIVE_INFINITY;
        
        final double power = GUIGlobal.dimension*N*0.5 - 1;

        // Starts at 0 and stops at the first count whose energy exceeds eTot. Past that point
        // every larger n2 is also unphysical, because rad only falls as n2 grows.
        for ( int n2 = 0; n2 <= N; n2 += 2 ) {
            double rad = 1 - n2*(0.5*deltaE)/eTot; //= 1 - n2*deltaE/eTot_colorII
            if ( rad <= 0.0 ) break; //grossly unphysical condition
            
            final double lnRad = Math.log(rad);

            final double lnFact1 = lnGamma(n2+1); //(n2)
            final double lnFact2 = lnGamma(N-n2+1.0); //(N-n2)
            
            // This is the same weighting as predictBluePercent except that the common N! factor is
            // left out. That does not matter, because it cancels in every ratio below.
            final double lnTerm = power*lnRad - (lnFact1 + lnFact2);
            final double lnN2 = Math.log(n2);
            
            lnSum0 = logSum(lnSum0, lnTerm);
            lnSum1 = logSum(lnSum1, lnTerm+lnN2);
            lnSum2 = logSum(lnSum2, lnTerm+2*lnN2);
        }
        
        //Estimate n2, <n2>, width, and widthFraction
        final double n2Avg = Math.exp(lnSum1 - lnSum0);
        final double n2AvgSq = Math.exp(lnSum2 - lnSum0);

        final double wd = Math.sqrt(n2AvgSq - n2Avg*n2Avg);
        
        blueFraction = n2Avg/N;
        blueNumber = n2Avg;
        blueFractionWidth = wd/N;
        blueNumberWidth = wd;
        isBlueAccurate = true;
        
        //return expected temperature
        final double blueNum = blueFraction*N;
        final double potEnergy = deltaE/2.0 * blueNum;
        final double ke = eTot - potEnergy;
        
        return Units.toDisp(Units.TEMP, ke / N);
    }
    
    /**
    Predicts the percentage of particles that are blue (in reaction mode)
    
    <p>Returns the predicted expected equilibrium temperature.
    */
    public static double predictBluePercent() {
        double N;
        double deltaE;
        int unmatchedParticles;
        double eTot;
        
        // Counts and energies are read under the physics lock so that the particle counts and the
        // kinetic energy come from the same moment.
        synchronized( GUIGlobal.physics ) {
            N = GUIGlobal.physics.GetNumParticles();

            deltaE = GUIGlobal.redToBlue - GUIGlobal.blueToRed;
            
            //Always allow "odd-man out"
            GUIGlobal.countParticles();
            final int currentBlueCount = GUIGlobal.lBlueNum + GUIGlobal.rBlueNum;
            final int availableBluePairs = currentBlueCount/2;
            unmatchedParticles = currentBlueCount - availableBluePairs*2;
            // Each blue particle carries deltaE/2 of potential energy, so eTot is the kinetic
            // energy plus the present potential energy. Example: 4 blue with deltaE = 10 adds 20.
            double totalPotentialEnergy = currentBlueCount * deltaE * 0.5;
            eTot = GUIGlobal.physics.GetTotalKE() + totalPotentialEnergy;
        }

        //compute summations to estimate N2 and N2^2 (weighted by degeneracies)
        double lnSum0 = Double.NEGATIVE_INFINITY;
        double lnSum1 = Double.NEGATIVE_INFINITY;
        double lnSum2 = Double.NEGATIVE_INFINITY;
        
        final double power = GUIGlobal.dimension*N*0.5 - 1;
        final double lnNumerator = lnGamma(N+1);

        // n2 steps by 2 from the parity of the current blue count, so every summed count has the
        // same odd/even parity as now. An odd blue count always keeps one particle in the sum.
        for ( int n2 = unmatchedParticles; n2 <= N; n2 += 2 ) {
            double rad = 1 - n2*(0.5*deltaE)/eTot; //= 1 - n2*deltaE/eTot_colorII
            // Skips, rather than stops at, counts whose energy would exceed the total. The loop
            // runs on to N because an odd starting count can make an early term unphysical.
            if ( rad <= 0.0 ) continue; //unphysical condition -- possible if we allow odd-men out
            
            final double lnRad = Math.log(rad);

            final double lnFact1 = lnGamma(n2+1); //(n2)
            final double lnFact2 = lnGamma(N-n2+1.0); //(N-n2)
            
            // ln of one Boltzmann-weighted term: (1 - n2*deltaE/(2*eTot))^(d*N/2 - 1) times
            // N!/(n2!(N-n2)!). All of it is kept in logs so large N cannot overflow.
            final double lnTerm = power*lnRad + lnNumerator - (lnFact1 + lnFact2);
            //The lnNumerator is actually not quite TERM specific;
            // it should change when n2 becomes large enough that
            // the binomial coefficient is truncated at its lower end.
            // This change will be imperceptible in most cases.
            
            final double lnN2 = Math.log(n2);
            
            lnSum0 = logSum(lnSum0, lnTerm);
            lnSum1 = logSum(lnSum1, lnTerm+lnN2);
            lnSum2 = logSum(lnSum2, lnTerm+2*lnN2);
        }
        
        //Estimate n2, <n2>, standard deviation, and std.dev_fraction
        final double n2Avg = Math.exp(lnSum1 - lnSum0);
        final double n2AvgSq = Math.exp(lnSum2 - lnSum0);

        // Standard deviation from <n2^2> - <n2>^2. If every term was skipped, both sums are
        // -infinity and these results are NaN.
        final double wd = Math.sqrt(n2AvgSq - n2Avg*n2Avg);
        
        blueFraction = n2Avg/N;
        blueNumber = n2Avg;
        blueFractionWidth = wd/N;
        blueNumberWidth = wd;
        isBlueAccurate = true;
        
        //return expected temperature
        final double blueNum = blueFraction*N;
        final double potEnergy = deltaE/2.0 * blueNum;
        final double ke = eTot - potEnergy;
        
        return Units.toDisp(Units.TEMP, ke / N);
    }
    
    /**
    Predicts the percentage of particles that are blue (in reaction mode)
    
    <p>Returns the predicted expected equilibrium temperature.
    
    <p><b>Experimental method:</b>Predicts the percentage of particles that are blue (in reaction mode)
    based on either red or blue particles, depending on the sign of the energy difference.
    */
    public static double predictBluePercentExperimental() {
    	// Always true, so the blue-count block below overrides both branches of the deltaE sign
    	// test.
    	boolean redOnlyMode = true; // use the blue particle counts regardless of the sign of deltaE

    	
        final double N = GUIGlobal.physics.GetNumParticles();

        final double deltaE = GUIGlobal.redToBlue - GUIGlobal.blueToRed;
        
        GUIGlobal.countParticles();
        int unmatchedParticles = 0;
        double currentPotentialEnergy, availablePotentialEnergy;
        
        if ( deltaE >= 0 ) {// use blue particles
            final int currentBlueCount = GUIGlobal.lBlueNum + GUIGlobal.rBlueNum;
            currentPotentialEnergy = currentBlueCount * deltaE * 0.5;
        	
        	//Predict number of blue particles that would allow odd-man out:
        	final int availablePairs = currentBlueCount/2;
            unmatchedParticles = currentBlueCount - (availablePairs*2);
            availablePotentialEnergy = (availablePairs*deltaE);
        	
        } else {// use red particles
            final int currentRedCount = GUIGlobal.lRedNum + GUIGlobal.rRedNum;
            currentPotentialEnergy = currentRedCount * deltaE * 0.5;
            
            //Predict number of red particles -- that would allow odd-man out:
        	final int availablePairs = currentRedCount/2;
            unmatchedParticles = currentRedCount - availablePairs*2;
            availablePotentialEnergy = availablePairs*deltaE;
        }
        { // In redOnlyMode, always base the prediction on the blue particle counts.
            
            //Always allow "odd-man out"
            final int currentBlueCount = GUIGlobal.lBlueNum + GUIGlobal.rBlueNum;
        	final int availableBluePairs = currentBlueCount/2;
            final int unmatchedBlueParticles = currentBlueCount - availableBluePairs*2;
            final double blueAvailablePotentialEnergy = availableBluePairs*deltaE;
            
            if (redOnlyMode) {
                availablePotentialEnergy = blueAvailablePotentialEnergy;
                unmatchedParticles = unmatchedBlueParticles;
            }
        }
        
        // Constant true, so the following reset never runs.
        final boolean allowOddManOut = true;// Always allow "odd-man out"
        if ( !allowOddManOut ) {
            availablePotentialEnergy = currentPotentialEnergy;
            unmatchedParticles = 0;
        }
        final double eTot = GUIGlobal.physics.GetTotalKE() + availablePotentialEnergy;
        
        // In redOnlyMode deltaE keeps its sign. Only the other mode uses the magnitude.
        final double absDeltaE = redOnlyMode? deltaE : Math.abs(deltaE);

        //compute summations to estimate N2 and N2^2 (weighted by degeneracies)
        double lnSum0 = Double.NEGATIVE_INFINITY;
        double lnSum1 = Double.NEGATIVE_INFINITY;
        double lnSum2 = Double.NEGATIVE_INFINITY;
        
        final double power = GUIGlobal.dimension*N*0.5 - 1;
        final double lnNumerator = lnGamma(N+1);

        for ( int n2 = unmatchedParticles; n2 <= N; n2 += 2 ) {
            final double rad = 1 - n2*(0.5*absDeltaE)/eTot; //= 1 - n2*absDeltaE/eTot_colorII
            if ( rad <= 0 ) continue; //unphysical condition -- possible if we allow odd-men out
            
            final double lnRad = Math.log(rad);

            final double lnFact1 = lnGamma(n2+1); //(n2)
            final double lnFact2 = lnGamma(N-n2+1.0); //(N-n2)
            
            final double lnTerm = power*lnRad + lnNumerator - (lnFact1 + lnFact2);
            //The lnNumerator is actually not quite TERM specific;
            // it should change when n2 becomes large enough that
            // the binomial coefficient is truncated at its lower end.
            // This change will be imperceptible in most cases.
            
            final double lnN2 = Math.log(n2);
            
            lnSum0 = logSum(lnSum0, lnTerm);
            lnSum1 = logSum(lnSum1, lnTerm+lnN2);
            lnSum2 = logSum(lnSum2, lnTerm+2*lnN2);
        }
        
        //Estimate n2, <n2>, standard deviation, and std.dev_fraction
        double n2Avg = Math.exp(lnSum1 - lnSum0);
        final double n2AvgSq = Math.exp(lnSum2 - lnSum0);

        final double wd = Math.sqrt(n2AvgSq - n2Avg*n2Avg);
        
        //redOnlyMode: n2Avg = always amount of particles whose color can be reversed
        if ( deltaE < 0 && !redOnlyMode ) n2Avg = N - n2Avg;
        
        blueFraction = n2Avg/N;// returns average bluefraction, even when mixed
        blueNumber = n2Avg;
        blueFractionWidth = wd/N;
        blueNumberWidth = wd;
        isBlueAccurate = true;
        
        //return expected temperature
        final double blueNum = blueFraction*N;
        final double potEnergy = deltaE/2.0 * blueNum;
        final double ke = eTot - potEnergy;
        
        return Units.toDisp(Units.TEMP, ke / N);
    }
    
    /**
    Unsupported prediction of the blue percentage; always throws.
    */
    public static double predictBluePercent2() {
        throw new RuntimeException("Incorrect prediction code (loop does not run long enough)");
    }
    
    /**
     * Unsupported direct prediction of the blue percentage; always throws.
     */
    public static double predictBluePercentDirectly() {
        throw new RuntimeException("Incorrect prediction code (loop does not run long enough)");
    }
    
    /** Returns the temperature for reaction mode, by adding deltaE to
     * particles when they roll back.
     */
    public static double getRollbackReactionModeTemperature() {
        double totalKE = 0;
        int num = 1;
        
        synchronized(GUIGlobal.physics) {
            GUIGlobal.countParticles();

            final int redNum = GUIGlobal.lRedNum + GUIGlobal.rRedNum;
            final int blueNum = GUIGlobal.lBlueNum + GUIGlobal.rBlueNum;
            num = redNum + blueNum;
            final double deltaE = GUIGlobal.redToBlue - GUIGlobal.blueToRed;
            totalKE = GUIGlobal.physics.GetTotalKE();
            // Adds the potential energy of the blue particles, deltaE/2 each, before dividing by
            // the particle count.
            totalKE += 0.5*deltaE*blueNum;
        }

        return Units.toDisp(Units.TEMP, totalKE / num);
    }
    
    /** Returns the temperature for reaction mode from the kinetic energy
     * per particle left after the potential energy of a new blue particle
     * (deltaE/2) is taken out of the total energy.
     */
    public static double getNewParticleReactionModeTemperature() {
        double newParticleTemp;
        
        synchronized(GUIGlobal.physics) {
            GUIGlobal.countParticles();

            int redNum = GUIGlobal.lRedNum + GUIGlobal.rRedNum;
            int blueNum = GUIGlobal.lBlueNum + GUIGlobal.rBlueNum;
            int num = redNum + blueNum;
            double deltaE = GUIGlobal.redToBlue - GUIGlobal.blueToRed;
            
            double totalKE = GUIGlobal.physics.GetTotalKE();
            double totalPE = 0.5*deltaE*blueNum;
            double totalE = totalKE + totalPE;
            
            // The total energy per particle, less the deltaE/2 that a particle would carry as it
            // became blue.
            double newParticleKE = totalE/num - deltaE/2.0;
            newParticleTemp =
                Units.toDisp(Units.TEMP, newParticleKE);
        }
        
        return newParticleTemp;
    }

    /**
     * Returns log(x+y) given log(x) and log(y). X and Y must both be positive
     * values.
     */
    public static double logSum(double a, double b) {
        // Orders the pair so that a is the larger log. This lets a running sum start at
        // NEGATIVE_INFINITY (an empty sum) and take terms in either order.
        if ( b > a ) {
            double temp = b;
            b = a; // don't lose the small terms up front
            a = temp;
        }

        // Both inputs are -infinity, meaning two empty sums, so the result stays an empty sum.
        // Without this check, -inf - (-inf) would give NaN.
        if (a == Double.NEGATIVE_INFINITY) return Double.NEGATIVE_INFINITY;

        if ( a - b > 36 ) {
            // the correction term is negligible here; it is still computed below
        }

        // Adds the smaller term as a ratio to the larger one: a + ln(1 + e^(b-a)). Since b <= a,
        // exp() stays in (0, 1] and cannot overflow. Example: a = ln 3, b = ln 1 gives ln 3 +
        // ln(4/3) = ln 4.
        return a + Math.log( 1.0 + Math.exp(b - a) );
    }

    public static void main(String[] args) {
        System.out.println("Testing Predictor.java...");
        
        System.out.println("Testing Math.exp(*) to find where 1.0 + exp(n) loses floating-point precision...");
        boolean done = false;
        for ( int n = 0; !done; n-- ) {
            final double result = 1.0 + Math.exp(n);
            System.out.println("1.0 + exp(" + n + ") = " + result +
                               ", ln = " + Math.log(result));

            if ( result == 1.0 ) done = true;
        }
        
        System.out.println("\nEvaluating gamma(x) using the lnGamma function...");
        for ( double x = 1; x <= 20.0; x += 1 ) {
            System.out.println("exp(lnGamma(" + x + ") = " + Math.exp(lnGamma(x)));
        }
        
        int errors = 0;
        final double acceptableRelativeError = 1e-10;
        
        // (x, gamma(x))
        final double[][] gammaTable = new double[][] {
            {1.0, 1.0},
            {2.0, 1.0},
            {3.0, 2.0},
            {4.0, 6.0},
            {5.0, 24.0},
            {6.0, 120.0}
        };

        for ( double[] testValues : gammaTable ) {
            double input = testValues[0];
            double controlOutput = testValues[1];
            errors += test("exp(lnGamma(" + input +"))", Math.exp(lnGamma(input)),
                           controlOutput,
                           acceptableRelativeError);
        }
        
        for (double input = 1; input < 1000; input += 1) {
            double result = gamma(input);
            System.out.println("gamma(" + input + ") ~=~ " + result);
            if ( result == Double.POSITIVE_INFINITY ) break;
        }
        
        for (double input = 2; input < 1000; input += 1) {
            double result = gamma(input);
            double resultPrevious = gamma(input-1);
            
            double ratio = result / resultPrevious;
            System.out.println("gamma(" + input +
                               ") / gamma(input-1) ~=~ " +
                               ratio + " (expected " + (input-1) + ")" );
            if ( result == Double.POSITIVE_INFINITY ) break;
        }
        
        System.out.println("Testing logSum()...");
        double realSum = 0;
        double lnSum = Double.NEGATIVE_INFINITY;
        
        for ( int i = 0; i < 10; i++ ) {
            realSum += 1.0;
            lnSum = logSum(lnSum, Math.log(1.0));
        }

        errors += test("exp(logSum(...))", Math.exp(lnSum),
                       realSum, acceptableRelativeError);
        
        System.out.println("---");
        System.out.println("Total errors: " + errors);
    }

    /** Tests a floating-point value against another, and prints a message
     *  if the two are not within a given acceptable relative error of
     *  each other.
     *
     * @return number of errors (0 or 1).
     */
    private static int test(final String description,
                            final double testValue,
                            final double referenceValue,
                            final double acceptableRelativeError) {
        if ( Math.abs((testValue - referenceValue) / referenceValue)
             > acceptableRelativeError ) {
            System.out.flush();
            System.err.println("\n" + description + " out of bounds: " +
                                 "Expected " + referenceValue + ", Received " +
                                 testValue);

            return 1;
        } else {
            System.out.println(description + " passed");

            return 0;
        }
    }

    // Natural logarithm of the gamma function (cached)
    private static double lnGamma(double x) {
        // check if already in hash
        Double d = new Double(x);
        if ( gammaMap.containsKey(d) ) return gammaMap.get(d);

        // Above 25 the Stirling series is used, because the recursive gamma would overflow or
        // recurse deeply. Below that, ln(gamma(x)) is exact for integer and half-integer
        // arguments.
        if (x > 25) {
            // Stirling's approximation
            Double val = new Double(
                    (x - 0.5)*Math.log(x) - x + 0.5*Math.log(2*Math.PI) + 1/(12*x)
                    - 1/(360*Math.pow(x, 3)) + 1/(1260*Math.pow(x, 5)) );
            gammaMap.put(d, val);
            return val;
        } else {
            Double val = new Double(Math.log(gamma(x)));
            gammaMap.put(d, val);
            return val;
        }
    }

    // gamma function by recursion (integer and half-integer arguments)
    private static double gamma(double x) {
        if (x <= 0.0) {
            return Double.POSITIVE_INFINITY;
        } else if (x == 1.0 || x == 2.0) {
            return 1.0;
        } else if (x == 0.5) {
            return Math.sqrt(Math.PI);
        }
        return (x - 1.0) * gamma(x - 1.0);
    }

    /**
    Computes gamma(x)/gamma(y); returns 0 if either argument is 0 or the
    result is not finite.
    */
    public static double gammaFrac(double x, double y) {
        // Taken as exp(lnGamma(x) - lnGamma(y)) so that the quotient of two huge gammas stays
        // finite. Example: gammaFrac(5, 4) = 24/6 = 4.
        if (x == 0.0 || y == 0.0) return 0.0;
        double value = Math.exp(lnGamma(x) - lnGamma(y));
        if (Double.isNaN(value) || Double.isInfinite(value)) {
            value = 0.0;
        }
        return value;
    }

    /***************************************************************************
    Following methods necessary for pressure prediction.
    ***************************************************************************/

    /**
    Returns the parameter x used in the pressure correction Q(x) due to the
    incompressibility of hard-sphere particles.
    */
    public static double x(int statColor) {
        // For color BOTH the result is the sum of the per-color parameters, so each term is
        // computed with its own counts.
        if (statColor == Const.BOTH) {//number density may be 0 if all particles same color
            return x(0) + x(1);
        }

         //unit correction for pascal
        double unitCorrection = 1E09;
        if (GUIGlobal.dimension == 2) {
            unitCorrection = 9.999999843067494E17;
        } else if (GUIGlobal.dimension == 3) {
            unitCorrection = 9.999999884841548E26;
        }

        // N is filled by calcMainVars, so that must run before this call.
        if (N[statColor] == 0) {
            return 0.0;
        }

        int numberRed = GUIGlobal.redNum;
        int numberBlue = GUIGlobal.blueNum;

        //determine pressure
        double x1, x2;
        if (statColor == Const.RED) {
            // Without periodic walls a particle does not interact with itself, so the same-color
            // count is reduced by one. Under periodic walls the full count is used.
            int firstNum = GUIGlobal.periodic? numberRed : numberRed - 1;
            x1 = B2(0, 0) * firstNum * c(0) /
                (Veff[0] * unitCorrection);
            x2 = B2(0, 1) * numberBlue * c(2) /
                (Veff[1] * unitCorrection);
        } else {
            int firstNum = GUIGlobal.periodic? numberBlue : numberBlue - 1;
            x1 = B2(1, 1) * firstNum * c(1) /
                (Veff[1] * unitCorrection);
            x2 = B2(1, 0) * numberRed * c(2) /
                (Veff[0] * unitCorrection);
        }
        
        return x1 + x2;
    }

    public static double xDivided(int statColor, int leftOrRight) {
        if (statColor == Const.BOTH) {//number density may be 0 if all particles same color
            return x(0) + x(1);
        }

        int numberRed=0, numberBlue=0;
        // 16 selects the left side and 17 the right. Any other value leaves both counts at 0,
        // which returns 0.
        if ( leftOrRight == 16 ) {//left side
            numberRed = GUIGlobal.lRedNum; numberBlue = GUIGlobal.lBlueNum;
        } else if ( leftOrRight == 17 ) {//right side
            numberRed = GUIGlobal.rRedNum; numberBlue = GUIGlobal.rBlueNum;
        }

        // Relies on && binding tighter than ||. The method returns 0 when the requested color has
        // no particles on that side.
        if (statColor == Const.RED  &&  numberRed == 0 || statColor == Const.BLUE &&  numberBlue == 0) return 0.0;
        
        //unit correction for pascal
        double unitCorrection = 1E09;
        if (GUIGlobal.dimension == 2) {
            unitCorrection = 9.999999843067494E17;
        } else if (GUIGlobal.dimension == 3) {
            unitCorrection = 9.999999884841548E26;
        }

        double x1, x2;
        if (statColor == Const.RED) {
            int firstNum = GUIGlobal.periodic? numberRed : numberRed - 1;
            x1 = B2(0, 0) * firstNum * c(0) /
                (Veff[0] * unitCorrection);
            x2 = B2(0, 1) * numberBlue * c(2) /
                (Veff[1] * unitCorrection);
        } else {
            int firstNum = GUIGlobal.periodic? numberBlue : numberBlue - 1;
            x1 = B2(1, 1) * firstNum * c(1) /
                (Veff[1] * unitCorrection);
            x2 = B2(1, 0) * numberRed * c(2) /
                (Veff[0] * unitCorrection);
        }
        
        return x1 + x2;
    }

    /**
    Returns the virial coefficient expression B_2.
    @param r1Color
        Color of first particle.
    @param r2Color
        Color of second particle.
    */
    public static double B2(int r1Color, int r2Color) {
        // sigma is the sum of the two radii, the contact distance. In 2D B2 = pi*sigma^2/2, and in
        // 3D it is 2*pi*sigma^3/3.
        double sum = R[r1Color] + R[r2Color];

        if (GUIGlobal.dimension == 3) {
            return 2*Math.PI/3 * Math.pow(sum, 3);
        } else if (GUIGlobal.dimension == 2) {
            return Math.PI * Math.pow(sum, 2) / 2;
        } else {
            return sum;
        }
    }

    /**
    Returns the ideal gas pressure correction coefficient
    */
    public static double Qx(int color) {
        // The color argument is not used here. The x of the whole gas is always used.
        double x = x(2);

        // The coefficient row is chosen by dimension - 1. Row 0 is all zeros, so in 1D Q(x) is
        // always 1.
        double[] c = e[GUIGlobal.dimension-1];

        return (1 + c[0]*x + c[1]*Math.pow(x, 2) + c[2]*Math.pow(x, 3)) /
               (1 + c[3]*x + c[4]*Math.pow(x, 2) + c[5]*Math.pow(x, 3));
    }

    /**
    Returns the ideal gas pressure correction coefficient for a given x value
    */
    public static double Qx(double x) {
        double[] c = e[GUIGlobal.dimension-1];

        return (1 + c[0]*x + c[1]*Math.pow(x, 2) + c[2]*Math.pow(x, 3)) /
               (1 + c[3]*x + c[4]*Math.pow(x, 2) + c[5]*Math.pow(x, 3));
    }

    /**
    Computes the finite box-size correction factor.
    @param color
        Particle color (0, 1, or 2 for a red-blue pair).
    */
    public static double c(int color) {//color is 0 or 1 or 2
        //get sigma_AB
        double sigma;
        if (color == Const.BOTH) {
            // Uses the sum of the two radii for the mixed pair, not twice their average.
            sigma = R[0] + R[1];//NOT the average radius
        } else if (color == Const.RED) {
            sigma = 2 * R[0];
        } else {
            sigma = 2 * R[1];
        }

        //get box dimensions
        double lx = Units.toDisp(Units.LENGTH, GUIGlobal.xSize);
        double ly = Units.toDisp(Units.LENGTH, GUIGlobal.ySize);
        double lz = Units.toDisp(Units.LENGTH, GUIGlobal.zSize);

        try {
            //if 1D or periodic, correction factor is always 1
            if (GUIGlobal.dimension == 1 || GUIGlobal.periodic) {
                return 1.0;
            } else if (GUIGlobal.dimension == 2) {
                return 1 - 2 / Math.PI * (sigma / lx + sigma / ly) +
                       6 / Math.PI * (sigma / lx * (sigma / ly));
            } else {//3D
                return 1 - sigma / 2 * (1 / lx + 1 / ly + 1 / lz) +
                       11 * sigma * sigma / (20 * Math.PI) *
                           (1 / (lx * ly) + 1 / (lx * lz) + 1 / (ly * lz)) +
                       15 * Math.pow(sigma, 3) / (2 * Math.PI * lx * ly * lz);
            }
        } catch (Exception e) {
            //something did not evaluate, probably box dimensions
            return 1.0;
        }
    }

    /**
    Evaluates all temporary variables for prediction.
    */
    private static void calcMainVars() {
        //get number of particles and box dimensions
        N[0] = GUIGlobal.redNum;
        N[1] = GUIGlobal.blueNum;

        // In reaction mode the color split comes from the blueFraction of the last blue-percent
        // prediction, not from the live counts. That prediction must therefore run first.
        if (GUIGlobal.reactionMode) {
            int both = GUIGlobal.redNum + GUIGlobal.blueNum;
            N[1] = blueFraction*both;
            N[0] = both - N[1];
        }

        N[2] = N[0] + N[1];

        Ncorrected = N[2];
        // Under periodic walls the center of mass is fixed, which removes one particle's worth of
        // freedom.
        if (GUIGlobal.periodic) Ncorrected--;//correct for COM motion

        //get mass, radius, and RT for each color in SI units
        for (int i = 0; i < Const.NUMBER_OF_COLOR_GROUPS; i++) {
            // With divider mode FULL each color has its own temperature. Otherwise every color uses
            // the system temperature in slot BOTH. Mode PISTON then overrides both with the
            // temperature from the total kinetic energy.
            if (GUIGlobal.divider == Const.FULL) {
                RT[i] = Units.BOLTZ * GUIGlobal.temp[i];
            } else {
                RT[i] = Units.BOLTZ * GUIGlobal.temp[Const.BOTH];
            }

            if (GUIGlobal.divider == Const.PISTON) {
                RT[i] = Units.BOLTZ *  GUIGlobal.totalKEToTemp(
                    Units.toDisp(Units.ENERGY,
                                 GUIGlobal.physics.GetTotalKE()),
                    GUIGlobal.physics.GetNumParticles());
            }
            M[i] = GUIGlobal.mass[i] * Units.AMU;

            R[i] = GUIGlobal.rad[i];
            
            //determine box volume based on current divider location
            double lx = Units.toDisp(Units.LENGTH, GUIGlobal.xSize);
            // With a divider each side holds half the box less the divider radius.
            if (GUIGlobal.divider == Const.FULL || GUIGlobal.divider == Const.HOLE) {
                lx = lx / 2.0 - Units.toDisp(Units.LENGTH, GUIGlobal.dividerRadius);
            }
            double ly = Units.toDisp(Units.LENGTH, GUIGlobal.ySize);
            if (GUIGlobal.divider == Const.PISTON) {
                Piston piston = GUIGlobal.physics.getPiston();
                if (GUIGlobal.dimension == 1) {
                    lx = Units.toDisp(Units.LENGTH, piston.getPosition());
                } else if (GUIGlobal.dimension == 2 || GUIGlobal.dimension == 3) {
                    //pistons only move in y direction
                    if (piston.getPosition() < GUIGlobal.ySize) {
                        ly = Units.toDisp(Units.LENGTH, piston.getPosition());
                    }
                }
            }
            double lz = Units.toDisp(Units.LENGTH, GUIGlobal.zSize);

            //correct for hard wall size (2r/2 on left side + 2r/2 on the right)
            if (!GUIGlobal.periodic) {
                // Particle centers cannot come closer than one radius to a wall, so each length
                // loses 2r.
                lx -= 2 * R[i];
                ly -= 2 * R[i];
                lz -= 2 * R[i];
            }

            //get effective volume
            if (GUIGlobal.dimension == 1) {
                Veff[i] = lx * 9.999999717180685e-10;
            } else if (GUIGlobal.dimension == 2) {
                Veff[i] = (lx) * (ly) * 1.000000045813705e-18;
            } else {
                Veff[i] = (lx) * (ly) * (lz) * 1.0000000272452012e-27;
            }
        }

        //Now that other parameters are known, find the lifetimes
        for (int i = 0; i < Const.NUMBER_OF_COLOR_GROUPS; i++) {
            //get parameter to correct prediction from real particles
            if (GUIGlobal.realRadio.isSelected()) {
                qx[i] = Qx(i);
            } else {//they are hard spheres
                qx[i] = 1;
            }

            int otherStatColor = (i == 0)? 1 : 0;

            //compute the relaxation lifetime
            if (i != Const.BOTH) {
                // Lifetime = 1 / (mean speed * collision rate), built from same-color and
                // other-color collisions. The other-color term uses relative speed through sqrt(1
                // + m_i/m_j). It is scaled by 1e12 and divided by the Q(x) correction.
                tao[i] = (1e12 / ( vAvg(i) *
                            (Math.sqrt(2) * (N[i] - 1) * v(GUIGlobal.dimension-1, 2 * R[i]) / Veff[i] +
                             N[otherStatColor] * v(GUIGlobal.dimension-1, R[i] + R[otherStatColor]) *
                                Math.sqrt(1 + M[i] / M[otherStatColor]) / Veff[otherStatColor])) )
                        / qx[i];//correct for non-hard spheres

                if (GUIGlobal.periodic && GUIGlobal.finite) {
                    tao[i] /= Math.sqrt(Ncorrected / (Ncorrected - 1));
                }
                //correct for cases where a parameter goes to 0
                if (Double.isInfinite(tao[i]) || Double.isNaN(tao[i])) {
                    tao[i] = 0.0;
                }

                //get mean free path
                lamda[i] = ( (tao[i] * vAvg(i)) / 1000);
            } else {//color == BOTH
                //get weighted avg to convert to unified quantity
                //NOTE:  Do NOT use predicted particle densities here
                tao[i] = weightedAvg(tao[0], tao[1]);
                lamda[i] = weightedAvg(lamda[0], lamda[1]);
            }
        }
    }

    /**
    Returns the collision cross-section in SI units (given dimension - 1)
    */
    private static double v(int dimension, double radius) {
        if (dimension == 2) {
            return Math.PI * Math.pow(radius, 2) * 1e-18;
        }
        if (dimension == 1) {
            return 2 * radius * 9.999999717180685e-10;
        }
        return 1;
    }

    /**
    Returns a matrix of all predictions AND width values in a 2x3x14 matrix; zero is
    returned for values that are not calculated (e.g. mean free path for RMSS)
    entry [0] contains predictions, entry [1] contains average widths
    Color order:  red, blue, both (total)
    List of predictions stored in order in which the stats were
    created (VMB, RMSSM, Pressure, etc.).
    */
    public static double[][][] predictAll() {
        // The layout is [avg or width][red, blue, both][statistic type 0..13].
        double[][][] preds = new double[2][Const.NUMBER_OF_COLOR_GROUPS][Const.NUMSTATTYPES];
         //update temporary values
        calcMainVars();

        //get predictions that depend on color
        for (int color = 0; color < Const.NUMBER_OF_COLOR_GROUPS; color++) {
            for (int type = 0; type < Const.NUMSTATTYPES; type++) {
                Prediction p = getPrediction(type, color, false);
                preds[0][color][type] = p.avg;
                preds[1][color][type] = p.wid;
            }
        }

        return preds;
    }

    /**
    Scales all limits of simulation data based on proper predicted values.
    @param forget
        If <code>true</code>, the last forget time is updated based on the
        current simulation time and a forget multiplier.
    @throws java.text.ParseException
        Cannot scale abscissas.
    */
    public static synchronized void rescaleAbscissaLimits(boolean forget)
        throws ParseException {
        double[][][] preds = predictAll();

        final int[] units = Const.UNITS;

        for (int color = 0; color < Const.NUMBER_OF_COLOR_GROUPS; color++) {
            for (int type = 0; type < Const.NUMSTATTYPES; type++) {
                switch (type) {
                    case Const.VEL://distributions
                    case Const.RMSVEL:
                    case Const.KE:
                    case Const.PATH:
                    case Const.TIME:
                        //from 0 to 2.5 times the prediction
                        GUIGlobal.minStat[color][type] =
                            Units.toSim(units[type], 0.0);
                        // The upper limit is 1.25 * 2 = 2.5 times the prediction. Example: a
                        // prediction of 400 gives a range of 0 to 1000.
                        GUIGlobal.maxStat[color][type] =
                            Units.toSim(units[type],
                                        preds[0][color][type]*1.25*2);
                        break;
                    case Const.AVGVEL://widths
                    case Const.AVGRMSVEL:
                    case Const.AVGKE:
                    case Const.AVGPATH:
                    case Const.COLRATE:
                        //from 0.5 to 1.5 times the prediction
                        GUIGlobal.minStat[color][type] =
                            Units.toSim(units[type],
                                        preds[0][color][type]*0.5);
                        GUIGlobal.maxStat[color][type] =
                            Units.toSim(units[type],
                                        preds[0][color][type]*1.5);
                        break;
                    case Const.RDF://RDF: up to half the smallest box dimension
                        GUIGlobal.minStat[color][type] =
                            Units.toSim(units[type], 0.0);
                        {
                            double xSize = GUIGlobal.xSize;
                            // Missing dimensions use MAX_VALUE so that they never win the minimum.
                            double ySize = (GUIGlobal.dimension >= 2)?
                                GUIGlobal.ySize :
                                Double.MAX_VALUE;
                            double zSize = (GUIGlobal.dimension >= 3)?
                                GUIGlobal.zSize :
                                Double.MAX_VALUE;
                            
                            double minSize = Math.min(xSize, ySize);
                            minSize = Math.min(minSize, zSize);

                            double maxDistance = minSize*0.5;

                            GUIGlobal.maxStat[color][type] = maxDistance;
                        }
                        break;
                    case Const.XVEL://components
                    case Const.YVEL:
                    case Const.ZVEL:
                        GUIGlobal.minStat[color][type] =
                            Units.toSim(units[type],preds[1][color][type]*-2);
                        GUIGlobal.maxStat[color][type] =
                            Units.toSim(units[type], preds[1][color][type]*2);
                        break;
                    default:
                        Main.reportError("Undefined statistic type in Predictor.scaleAll",
                            new RuntimeException("Undefined statistic type in Predictor.scaleAll"));
                        break;
                }

                if (GUIGlobal.minStat[color][type] ==
                    GUIGlobal.maxStat[color][type]) {
                }
            }

            //open up range of E values if they don't go above the activ. energy
            if (GUIGlobal.plotActivationEnergy &&
                GUIGlobal.maxStat[color][Const.KE] < GUIGlobal.redToBlue) {
                GUIGlobal.maxStat[color][Const.KE] = GUIGlobal.redToBlue + 1;
            }
        }

        if (GUIGlobal.physics != null) GUIGlobal.physics.setRDFUpdateIntervals();
        
        if (forget) {
            // The forget time is the current time plus the combined collision lifetime times the
            // multiplier.
            forgetTime = GUIGlobal.simTime + (preds[0][Const.BOTH][Const.TIME] * GUIGlobal.forgetMultiplier);
        }
    }

    /**
     * Rounds a number to two significant digits.
     *
     * <p>If the value is 0, infinite or NaN, returns the value as is</p>
     *
     * @param value
     *    Value to round.
     * @return
     *    A rounded value.
     */
    public static double roundValue(final Double value) {
        // Zero is returned as is, because the scaling loops below would never end on it.
        if ( value.isInfinite() ||
             value.isNaN() ||
             value == 0 ) return value;

        double val = value;
        int shift = 0;

        // Example: 1234 becomes 12340, then 12.34 after three shifts, rounds to 12, scales back to
        // 12000 and ends as 1200.
        if ( Math.abs(val) >= 1.0 ) {
            // shift to tens place
            val *= 10.0;

            // shift back while keeping two digits.
            while ( Math.abs(val) > 100.0 ) {
                val /= 10.0;
                shift += 1;
            }

            val = Math.round(val);

            // shift back to original place
            while ( shift > 0 ) {
                val *= 10.0;
                shift -= 1;
            }
            
            val /= 10.0;
        } else {
            // shift to ones place
            while ( Math.abs(val) < 10.0 ) {
                val *= 10.0;
                shift += 1;
            }

            val = Math.round(val);

            // shift back to original place
            while ( shift > 0 ) {
                val /= 10.0;
                shift -= 1;
            }
        }

        return val;
    }
    
    /**
     * Rounds a range of two numbers to two significant digits of the
     * larger of the two, so both results have the same magnitude.
     *
     * <p>To round only one value, use {@link #roundValue} instead.</p>
     *
     * <p>If either value is 0, infinite or NaN, each value is rounded
     * separately.</p>
     *
     * @param value1
     *    First value to round.
     * @param value2
     *    Second value to round.
     * @return
     *    A list of two rounded values, in the same order.
     */
    public static double[] roundValues(final Double value1,
                                       final Double value2) {
        if ( value1.isInfinite() ||
             value1.isNaN() ||
             value1 == 0 ||
             value2.isInfinite() ||
             value2.isNaN() ||
             value2 == 0 ) return new double[] {roundValue(value1), roundValue(value2)};

        double val1 = value1, val2 = value2;
        // Both values shift by the digits of the larger one. Example: 1234 and 56 give 1200 and
        // 100, since 56 rounds at the hundreds place.
        double biggerValue = (Math.abs(val1) >= Math.abs(val2))?
                                val1 : val2;
        int shift = 0;

        if ( Math.abs(biggerValue) >= 1.0 ) {
            // shift to tens place
            val1 *= 10.0;
            val2 *= 10.0;
            biggerValue *= 10.0;
            
            // shift back while keeping two digits.
            while ( Math.abs(biggerValue) > 100.0 ) {
                val1 /= 10.0;
                val2 /= 10.0;
                biggerValue /= 10.0;
                shift += 1;
            }

            val1 = Math.round(val1);
            val2 = Math.round(val2);
            
            // shift back to original place
            while ( shift > 0 ) {
                val1 *= 10.0;
                val2 *= 10.0;
                shift -= 1;
            }
            
            val1 /= 10.0;
            val2 /= 10.0;
        } else {
            // shift to ones place
            while ( Math.abs(biggerValue) < 10.0 ) {
                val1 *= 10.0;
                val2 *= 10.0;
                biggerValue *= 10.0;
                shift += 1;
            }

            val1 = Math.round(val1);
            val2 = Math.round(val2);

            // shift back to original place
            while ( shift > 0 ) {
                val1 /= 10.0;
                val2 /= 10.0;
                shift -= 1;
            }
        }

        return new double[] {val1, val2};
    }

    /**
    Returns a two element array containing the predicted pressures of both colors
    (in Pascals).  The first element is the pressure on the left panel.
    @param statColor
        The statistical color to compute pressure for.
    @return
        A two element array of pressure values.
    */
    public static double[] calculatePressure(int statColor) {
        // The array slots are left and right. Without a divider both hold the same value.
        double[] pressures = new double[2];

        //with a divider, compute each side; otherwise report same pressure on both sides
        if (GUIGlobal.divider == Const.FULL || GUIGlobal.divider == Const.HOLE) {
            pressures = calculateDividedPressures(statColor);
            lPress = pressures[0];
            rPress = pressures[1];
        } else {
            lPress = calculateUndividedPressure(statColor);
            rPress = lPress;
            pressures[1] = lPress;
            pressures[0] = rPress;
        }

        return pressures;
    }

    /**
     * @param statColor
     *      The statistical color to compute pressure for.
     * @return
     *      The corrected pressure.
     */
    protected static double calculateUndividedPressure(int statColor) {

        double redPressure = 0;
        double bluePressure = 0;

        GUIGlobal.countParticles();

        //get all main variables from gas
        calcMainVars();

        //Determine unit correction for using pressure in Pascal
        double unitAdjustment;
        if (GUIGlobal.dimension == 1) {
            unitAdjustment = 1e12;
        } else if (GUIGlobal.dimension == 2) {
            unitAdjustment = 1e6;
        } else {
            unitAdjustment = 1e-6;
        }

        //calculate pressure exerted by each color in Pascals
        double numberOfRedParticles = GUIGlobal.lRedNum + GUIGlobal.rRedNum;
        double numberOfBlueParticles = GUIGlobal.lBlueNum + GUIGlobal.rBlueNum;

        // Ideal-gas pressure n*kT/V for each requested color, scaled to pascal by dimension.
        if (statColor == Const.BOTH  ||  statColor == Const.RED) {
            redPressure += unitAdjustment *
                           (numberOfRedParticles * RT[0]) / Veff[0];
        }
        if (statColor == Const.BOTH  ||  statColor == Const.BLUE) {
            bluePressure += unitAdjustment *
                           (numberOfBlueParticles * RT[1]) / Veff[1];
        }

        if (GUIGlobal.realRadio.isSelected()) {
            //correct for non-hard spheres
            if (GUIGlobal.dimension == 1) {
                // In 1D the volume is replaced by the free length left after the particle
                // diameters are taken out.
                redPressure *= Veff[0];//unit correction
                bluePressure *= Veff[1];//unit correction
                
                double pistonFactor = 1;
                if (GUIGlobal.divider == Const.PISTON) {
                    pistonFactor -= GUIGlobal.physics.getPiston().getCurLevel();
                }
                
                double lx = Units.toDisp(Units.LENGTH, GUIGlobal.xSize)*pistonFactor;
                // The space taken by all particles, at one diameter each.
                double sum = 2*(R[0]*GUIGlobal.redNum + R[1]*GUIGlobal.blueNum);
                double realVeff = (lx - sum) * 0.000000001;
                
                try {
                    redPressure /= realVeff;
                } catch (Exception e) {
                    redPressure = 0.0;
                }
                try {
                    bluePressure /= realVeff;
                } catch (Exception e) {
                    bluePressure = 0.0;
                }
                
                //if periodic boundary, correct for COM motion
                if ( GUIGlobal.periodic && GUIGlobal.redNum + GUIGlobal.blueNum > 0
                     && lx > 0) {
                    int n = GUIGlobal.redNum + GUIGlobal.blueNum;
                    // Under periodic walls the pressure is scaled by 1 - sum/(n*lx) to allow for
                    // center-of-mass motion.
                    redPressure *= (1 - (sum / (n*lx)));
                    bluePressure *= (1 - (sum / (n*lx)));
                }
            } else {//include x(i) parameter for 2D and 3D
                // In 2D and 3D the hard-sphere correction is applied as 1 + x*Q(x).
                redPressure *= 1 + x(0) * Qx(x(0));
                bluePressure *= 1 + x(1) * Qx(x(1));
            }
        }

        return redPressure + bluePressure;
    }
    
    /**
     * Calculates the pressures for both sides, for a color.
     */
    protected static double[] calculateDividedPressures(int statColor) {
        
        double[] pressures = new double[2];
        double leftRedPressure = 0;
        double leftBluePressure = 0;
        double rightRedPressure = 0;
        double rightBluePressure = 0;

        GUIGlobal.countParticles();

        //get all main variables from gas
        calcMainVars();

        //Determine unit correction for using pressure in Pascal
        double unitAdjustment;
        if (GUIGlobal.dimension == 1) {
            unitAdjustment = 1e12;
        } else if (GUIGlobal.dimension == 2) {
            unitAdjustment = 1e6;
        }  else {
            unitAdjustment = 1e-6;
        }
        
        // Every side and color below divides by Veff[statColor], the volume of the requested
        // color.
        double localRT = RT[statColor];

        // With divider mode FULL each side's own temperature replaces the per-color value.
        if (GUIGlobal.divider == Const.FULL) {
            //use the temperature of the left side
            localRT =
                Units.BOLTZ *
                GUIGlobal.totalKEToTemp(Units.toDisp(Units.ENERGY,
                                            GUIGlobal.physics.GetLeftKE()),
                                        1);
        }

        //calculate pressure exerted by left side
        leftRedPressure = unitAdjustment *
                                 (GUIGlobal.lRedNum * localRT) / Veff[statColor];

        if (GUIGlobal.divider == Const.FULL) {
            //use the temperature of the left side
            localRT =
                Units.BOLTZ *
                GUIGlobal.totalKEToTemp(Units.toDisp(Units.ENERGY,
                                            GUIGlobal.physics.GetLeftKE()),
                                        1);
        }

        leftBluePressure = unitAdjustment *
                               (GUIGlobal.lBlueNum * localRT) / Veff[statColor];

        if (GUIGlobal.divider == Const.FULL) {
            //use the temperature of the right side
            localRT =
                Units.BOLTZ *
                GUIGlobal.totalKEToTemp(Units.toDisp(Units.ENERGY,
                                            GUIGlobal.physics.GetRightKE()),
                                        1);
        }

        //calculate pressure exerted by right side
        rightRedPressure = unitAdjustment *
                               (GUIGlobal.rRedNum * localRT) / Veff[statColor];

        if (GUIGlobal.divider == Const.FULL) {
            //use the temperature of the right side
            localRT =
                Units.BOLTZ *
                GUIGlobal.totalKEToTemp(Units.toDisp(Units.ENERGY,
                                            GUIGlobal.physics.GetRightKE()),
                                        1);
        }
        rightBluePressure = unitAdjustment *
                                (GUIGlobal.rBlueNum * localRT) / Veff[statColor];

        if (GUIGlobal.realRadio.isSelected()) {
            //correct for non-hard spheres
            if (GUIGlobal.dimension == 1) {
                leftRedPressure *= Veff[statColor];//unit correction
                leftBluePressure *= Veff[statColor];//unit correction
                rightRedPressure *= Veff[statColor];//unit correction
                rightBluePressure *= Veff[statColor];//unit correction

                double xLength = Units.toDisp(Units.LENGTH, GUIGlobal.xSize)/2.0;
                // Each side has half the length, less the divider's radius, with the divider
                // modes HOLE and FULL that lead here.
                if ( GUIGlobal.divider == Const.FULL || GUIGlobal.divider == Const.HOLE ) {
                    xLength -= Units.toDisp(Units.LENGTH, GUIGlobal.dividerRadius);
                } else {
                    xLength = 0;
                }

                double realVeffLeft = (xLength -
                    2*(R[0]*GUIGlobal.lRedNum + R[1]*GUIGlobal.lBlueNum)) * 0.000000001;
                double realVeffRight = (xLength -
                    2*(R[0]*GUIGlobal.rRedNum + R[1]*GUIGlobal.rBlueNum)) * 0.000000001;
                
                try {
                    leftRedPressure /= realVeffLeft;
                } catch (Exception e) {
                    leftRedPressure = 0.0;
                }
                try {
                    leftBluePressure /= realVeffLeft;
                } catch (Exception e) {
                    leftBluePressure = 0.0;
                }
                try {
                    rightRedPressure /= realVeffRight;
                } catch (Exception e) {
                    rightRedPressure = 0.0;
                }
                try {
                    rightBluePressure /= realVeffRight;
                } catch (Exception e) {
                    rightBluePressure = 0.0;
                }

            } else {//include x(i) parameter for 2D and 3D (16 = left, 17 = right)
                leftRedPressure *= 1 + xDivided(0, 16) *
                                  Qx(xDivided(0, 16));
                
                leftBluePressure *= 1 + xDivided(1, 16) *
                                   Qx(xDivided(1, 16));
                
                rightRedPressure *= 1 + xDivided(0, 17) *
                                   Qx(xDivided(0, 17));
                
                rightBluePressure *= 1 + xDivided(1, 17) *
                                    Qx(xDivided(1, 17));
            }
        }

        //load results into array
        pressures[0] = leftRedPressure + leftBluePressure;
        pressures[1] = rightRedPressure + rightBluePressure;

        return pressures;
    }
    
    /**
    Returns a weighted average of two possible averages (properly scaled
    according to number of particles).
    @param redAvg
        Red color average.
    @param blueAvg
        Blue color average.
    */
    private static double weightedAvg(double redAvg, double blueAvg) {
        if (Double.isNaN(redAvg)) {
            redAvg = 0;
        }
        if (Double.isNaN(blueAvg)) {
            blueAvg = 0;
        }

        // The average is weighted by live particle counts. With no particles this is 0/0 and gives
        // NaN.
        return (GUIGlobal.redNum * redAvg + GUIGlobal.blueNum * blueAvg) /
               (GUIGlobal.redNum + GUIGlobal.blueNum);
    }

    /**
    Predicts the average particle speed (m/s) for either color present in the
    system of gas particles.  If there are no particles of the color, returns 0.
    @param statColor
      Statistical particle color.
    @return
      The average velocity (in m/s).
    */
    private static double vAvg(int statColor) {
        //statColor == BOTH; return the weighted average of both colors' value
        if (statColor == Const.BOTH) {
            return weightedAvg(vAvg(0), vAvg(1));
        } else {
            if (N[statColor] == 0) {
                return 0.0;
            }

            // Finite-N mean speeds use gamma ratios. These tend to the infinite-N formulas below
            // as N grows.
            if (GUIGlobal.finite) {
                double value = 0.0;

                switch (GUIGlobal.dimension) {
                    case 1:
                        value =
                            Math.sqrt(Ncorrected * RT[statColor]
                                      / (Math.PI * M[statColor]))
                              * gammaFrac(Ncorrected / 2,
                                          (Ncorrected + 1) / 2);
                        break;
                    case 2:
                        value =
                            Math.sqrt((Math.PI * Ncorrected * RT[statColor]) /
                                      (2 * M[statColor]))
                              * gammaFrac(Ncorrected, Ncorrected + 0.5);
                        break;
                    case 3:
                        value =
                            Math.sqrt((12 * Ncorrected * RT[statColor]) /
                                      (Math.PI * M[statColor]))
                              * gammaFrac((3 * Ncorrected) / 2,
                                          (3 * Ncorrected + 1) / 2);
                        break;
                }

                //if periodic with fixed COM, correct for reduced mass
                if (GUIGlobal.periodic) {
                    double mTot = N[0] * M[0] + N[1] * M[1];
                    value *=
                        Math.sqrt(((mTot - M[statColor]) / mTot) *
                                  (N[2]/(N[2] - 1.0)));
                }

                return value;
            } else {
                // if using infinite n
                switch (GUIGlobal.dimension) {
                    case 1:
                        return Math.sqrt(2 * RT[statColor] /
                                         (Math.PI * M[statColor]));
                    case 2:
                        return Math.sqrt((Math.PI * RT[statColor]) /
                                         (2 * M[statColor]));
                    case 3:
                        return Math.sqrt((8 * RT[statColor]) /
                                         (Math.PI * M[statColor]));
                }

                // Reached only when the dimension is not 1, 2 or 3.
                throw new IllegalArgumentException(
                          "Error calculating average velocity");
            }
        }
    }

    /**
    Predicts the RMS velocity (m/s) for either color present in the system of
    gas particles.
    @param statColor
      Statistical particle color.
    @return
      The predicted RMS average speed (m/s).
    */
    private static double rmsAvgVel(int statColor) {
        //statColor == BOTH; return the weighted average of both colors' value
        if (statColor == Const.BOTH) {
            return weightedAvg(rmsAvgVel(0), rmsAvgVel(1));
        } else {
            //if periodic with fixed COM, correct for reduced mass
            if (GUIGlobal.finite && GUIGlobal.periodic) {
                double mTot = N[0] * M[0] + N[1] * M[1];

                return Math.sqrt((GUIGlobal.dimension * RT[statColor]) /
                                 M[statColor]) *
                       Math.sqrt(((mTot - M[statColor]) / mTot) *
                                 (N[2] / (N[2] - 1.0)));
            }

            return Math.sqrt((GUIGlobal.dimension * RT[statColor]) /
                             M[statColor]);
        }
    }

    private static double velWidth(int statColor, int statName) {
        if (statColor == Const.BOTH) {
            if (statName == Const.VEL) {//VMB
                return weightedWidth(velWidth(0, statName), vAvg(0),
                                     velWidth(1, statName), vAvg(1));
            } else {
                return weightedWidth(velWidth(0, statName), rmsAvgVel(0),
                                     velWidth(1, statName), rmsAvgVel(1));

            }
        } else {
            // Spread of speed: sqrt(<v^2> - <v>^2), using the RMS and mean speeds.
            return Math.sqrt(Math.pow(rmsAvgVel(statColor), 2) -
                             Math.pow(vAvg(statColor), 2));
        }
    }

    /**
    Returns the average kinetic energy (kJ/mol) per particle for a given
    statistical color (0, 1, or 2).
    @param statColor
        The statistical color.
    @return
        The average KE (in kJ/mol).
    */
    private static double keAvg(int statColor) {
        //statColor == BOTH; return the weighted average of both colors' value
        if (statColor == Const.BOTH) {
            return weightedAvg(keAvg(0), keAvg(1));
        } else {
            //if periodic with fixed COM, correct for reduced mass and N:
            if (GUIGlobal.periodic && GUIGlobal.finite) {
                double mTot = N[0] * M[0] + N[1] * M[1];

                // kT per particle is converted to kJ/mol with Avogadro's number / 1000. Each
                // dimension adds half of that.
                return (Units.AVAG * GUIGlobal.dimension *
                         RT[statColor]) / 2000 *
                       ((mTot - M[statColor]) / mTot) * (N[2] / (N[2] - 1.0));
            }

            return (Units.AVAG * GUIGlobal.dimension * RT[statColor]) /
                   2000;
        }
    }

    /**
    Returns the stdDev of the KE distribution for either the combined data set
    or a single colored particle set (kJ/mol), per particle.
    @param statColor
        Statistical color.
    @return
        The KE standard deviation for this color.
    */
    private static double keWid(int statColor) {
        //statColor == BOTH; return the weighted width of both colors
        if (statColor == Const.BOTH) {
            return weightedWidth(keWid(0), keAvg(0), keWid(1), keAvg(1));
        } else {
            double RTe = (Units.AVAG * RT[statColor]) / 1000;

            if (GUIGlobal.finite) {
                switch (GUIGlobal.dimension) {
                    case 1:
                        return RTe * Math.sqrt(
                                   (N[2] + 1.0) / (2 * (N[2] + 2.0)));
                    case 2:
                        return RTe * Math.sqrt((N[2] - 1.0) / (N[2] + 1.0));
                    case 3:
                        return (3.0 / 2.0) * RTe *
                                   Math.sqrt((2 * (N[2] - 1.0)) /
                                             (3 * (N[2] + 2)));
                }
            }

            // The infinite-N width of kinetic energy is sqrt(d/2) * RT in kJ/mol.
            return Math.sqrt(GUIGlobal.dimension/2f) * RTe;
        }
    }

    /**
    Computes the width of a velocity component for a given statColor.
    @param statColor
        The statistical color.
    @return
        The predicted width, in m/s, of the components.
    */
    private static double compVelWid(int statColor) {
        //statColor == BOTH; return the weighted width of both colors
        if (statColor == Const.BOTH) {
            // Components have zero mean, so the combined width adds only the variances.
            return weightedWidth(compVelWid(0), 0, compVelWid(1), 0);
        } else {
            // Each velocity component has a variance of kT/m.
            return Math.sqrt(RT[statColor] / M[statColor]);
        }
    }

    /**
     * Returns the height of the tallest bin of the RDF for the given color
     * (or red and blue combined), relative to the last bin considered.
     *
     * <p>Only the first 15 bins (30 when cumulative) are considered.</p>
     *
     * @param statColor
     * @return the relative height of the tallest peak in the RDF distribution
     */
    protected static double rdfMax(int statColor) {
        double max = 0;
        
        try {
            double[][] bins = null;
            
            if ( GUIGlobal.cumBox.isSelected() ) {
                if ( GUIGlobal.physics != null &&
                     GUIGlobal.physics.cumulStat != null &&
                     GUIGlobal.physics.cumulStat[Const.RDF][statColor].bin != null ) {
                        bins = GUIGlobal.physics.cumulStat[Const.RDF][statColor].bin;
                }
            } else {
                QElement q = GUIGlobal.getQElement();

                if ( q != null &&
                     q.stat != null &&
                     q.stat.bins != null ) {
                    // Copies the queue bins so that the scan reads a fixed snapshot.
                    bins = new double[q.stat.bins.length][q.stat.bins[0].length];
                    
                    for ( int x = 0; x < q.stat.bins.length; x++ )
                        for ( int y = 0; y < q.stat.bins[0].length; y++ ) {
                            bins[x][y] = q.stat.bins[x][y];
                        }
                }
            }
            
            if ( bins == null ) {
                return max;
            } else {
                // doubles per bin:
                int numberBins = bins[0].length;
                
                if ( !GUIGlobal.cumBox.isSelected() ) {
                    // Only the first 15 bins, or 30 when cumulative, are scanned. Each bin is
                    // divided by the last scanned bin, so the result is relative to the far tail.
                    if ( numberBins > 15 ) numberBins = 15;
                } else {
                    if ( numberBins > 30 ) numberBins = 30;
                }
                
                // find the maximum:
                for( int i = 0; i < numberBins; i++ ) {
                    if (statColor == Const.BOTH) {// red and blue combined
                        double currentBin = ( bins[0][i] + bins[1][i] ) /
                            ( bins[0][numberBins-1] + bins[1][numberBins-1] );

                        if ( currentBin > max )
                            max = currentBin;
                    }
                    else {//only red or only blue
                        double currentBin =
                            bins[statColor][i] /
                                bins[statColor][numberBins-1];

                        if ( currentBin > max )
                            max = currentBin;
                    }
                }

                return max;
            }
        } catch (ArithmeticException divideByZero) {
            // Integer division does not occur here. Floating division by a zero bin gives infinity
            // or NaN instead.
            return Double.MAX_VALUE;
        }
    }
    
    /**
     * Returns ten times the lowest relative RDF bin height found after the
     * tallest peak (within the first 15 bins, or 30 when cumulative).
     *
     * @param statColor
     * @return ten times the lowest relative height after the tallest peak
     */
    protected static double rdfMin(int statColor) {
        try {
            double[][] bins = null;

            if ( GUIGlobal.cumBox.isSelected() ) {
                if ( GUIGlobal.physics != null &&
                     GUIGlobal.physics.cumulStat != null &&
                     GUIGlobal.physics.cumulStat[Const.RDF][statColor].bin != null ) {
                        bins = GUIGlobal.physics.cumulStat[Const.RDF][statColor].bin;
                }
            } else {
                QElement q = GUIGlobal.getQElement();

                if ( q != null &&
                     q.stat != null &&
                     q.stat.bins != null ) {
                    bins = new double[q.stat.bins.length][q.stat.bins[0].length];

                    for ( int x = 0; x < q.stat.bins.length; x++ )
                        for ( int y = 0; y < q.stat.bins[0].length; y++ ) {
                            bins[x][y] = q.stat.bins[x][y];
                        }
                }
            }

            if ( bins == null ) {
                return 0.0;
            } else {
                // doubles per bin:
                int numberBins = bins[0].length;

                if ( !GUIGlobal.cumBox.isSelected() ) {
                    if ( numberBins > 15 ) numberBins = 15;
                } else {
                    if ( numberBins > 30 ) numberBins = 30;
                }

                // find the tallest peak in the RDF:
                double max = 0;
                int indexOfMax = 0;

                for( int i = 0; i < numberBins; i++ ) {
                    if (statColor == Const.BOTH) {// red and blue combined
                        double currentBin = ( bins[0][i] + bins[1][i] ) /
                            ( bins[0][numberBins-1] + bins[1][numberBins-1] );

                        if ( currentBin > max ) {
                            max = currentBin;
                            indexOfMax = i;
                        }
                    }
                    else {//only red or only blue
                        double currentBin =
                            bins[statColor][i] /
                                bins[statColor][numberBins-1];

                        if ( currentBin > max ) {
                            max = currentBin;
                            indexOfMax = i;
                        }
                    }
                }

                // find the lowest point after the tallest peak:
                double min = max;

                // Scanning starts after the peak. If the peak is the last bin, min stays equal to
                // the peak.
                for( int i = indexOfMax+1; i < numberBins; i++ ) {
                    if (statColor == Const.BOTH) {// red and blue combined
                        double currentBin = ( bins[0][i] + bins[1][i] ) /
                            ( bins[0][numberBins-1] + bins[1][numberBins-1] );

                        if ( currentBin < min )
                            min = currentBin;
                    }
                    else {//only red or only blue
                        double currentBin =
                            bins[statColor][i] /
                                bins[statColor][numberBins-1];

                        if ( currentBin < min )
                            min = currentBin;
                    }
                }

                // Scaled by ten to give the displayed result.
                return min*10;
            }
        } catch (ArithmeticException divideByZero) {
            return Double.MAX_VALUE;
        }
    }

    /**
    Returns a point on a given distribution.
    @param x
        The value on the abscissa.
    @param statName
        The prediction of interest (VMB, etc.)
    @param statColor
        The statistical color of particles.
    @param avgs
        The average statistic value used in the distribution.
    @param wids
        The width of the statistic.
    @return
        The corresponding value on the ordinate.
    */
    private static double getPoint(int statName, int statColor,
                                   double x, double[] avgs, double[] wids) {
        if (statColor == Const.BOTH) {
            //mean free path and lifetime use their combined values directly
            if ((statName != Const.PATH) && (statName != Const.TIME)) {
                // The red and blue curves are averaged by count, except for MFP and lifetime,
                // which use their combined parameters directly.
                return weightedAvg(getPoint(statName, 0, x, avgs, wids),
                                   getPoint(statName, 1, x, avgs, wids));
            }
        }

        switch (statName) {
            case Const.VEL://VMB
            case Const.RMSVEL://RMSS
                if ( !GUIGlobal.finite ) {
                    return Math.pow(M[statColor] / RT[statColor],
                                    GUIGlobal.dimension/2f) *
                           Math.pow(x, GUIGlobal.dimension - 1) *
                           Math.exp( -(M[statColor]*x*x) / (2*RT[statColor]) );
                } else {
                    double maxSpeed;
                    {
                        // Speeds above the one a lightest particle would have with all kinetic
                        // energy are impossible, and the curve is cut there.
                        final double minMass = GUIGlobal.physics.getMinMass();
                        final double maxEnergy = GUIGlobal.physics.GetTotalKE();
                        maxSpeed = Units.toDisp(Units.VELOCITY,
                                                Math.sqrt(2.0*maxEnergy/minMass));
                        // Prints on every finite-N point evaluation.
                        System.err.println("max speed = " + maxSpeed + " m/s");
                    }

                    double value = 0.0;
                    switch( GUIGlobal.dimension ) {
                        case 1:
                            value = gammaFrac(Ncorrected / 2,
                                              (Ncorrected - 1) / 2) *
                                    Math.sqrt(4 * M[statColor] /
                                     (Math.PI * RT[statColor] * Ncorrected)) *
                                    Math.pow(1 - (M[statColor]*x*x) /
                                        (RT[statColor] * Ncorrected),
                                             (Ncorrected - 3) / 2);
                            break;
                        case 2:
                            value = (Ncorrected - 1) * M[statColor] * x /
                                        (RT[statColor] * Ncorrected) *
                                    Math.pow(1 - (M[statColor]*x*x) /
                                              (2 * RT[statColor] * Ncorrected),
                                             Ncorrected - 2.0);
                            break;
                        case 3:
                            value = gammaFrac((3 * Ncorrected) / 2,
                                              (3 * Ncorrected - 3) / 2) *
                                    Math.pow((M[statColor]) /
                                        (3 * RT[statColor] * Ncorrected), 1.5) *
                                    ((4*x*x) / Math.sqrt(Math.PI)) *
                                    Math.pow(1 - (M[statColor] * x*x) /
                                        (3*RT[statColor]*Ncorrected),
                                        (3 * Ncorrected - 5) / 2);
                            break;
                    }
                    
                    if ( x > maxSpeed )
                        value = 0.0;
                    
                    if ( Double.isNaN(value) )
                        value = 0.0;
                    
                    return value;
                }

            case Const.AVGVEL://widths: normal distribution
            case Const.AVGRMSVEL:
            case Const.AVGKE:
            case Const.AVGPATH:
            case Const.COLRATE:
                // Gaussian curve around the average. Its scale does not matter because scale()
                // normalizes to the peak.
                return Math.sqrt(2 * Math.PI) / wids[statColor] *
                    Math.exp(-Math.pow(x - avgs[statColor], 2) /
                             (2 * Math.pow(wids[statColor], 2)));
                
            case Const.KE://////////////////Kinetic Energy
                if (!GUIGlobal.finite) {
                    return Math.pow(x, 0.5*GUIGlobal.dimension-1) *
                        Math.exp( -x / ((Units.AVAG * RT[statColor]) / 1000) );
                } else {
                    double E1 = x*1000;// (x in kJ/mol) --> (E1 in J/mol)
                    double value = 0;

                    double E = 0.5 *
                            GUIGlobal.dimension * Ncorrected *
                            Units.AVAG * RT[statColor];

                    // Energies above the total kinetic energy of the system are impossible, so the
                    // curve is 0 there.
                    if ( E1 > E ) return 0.0;

                    switch( GUIGlobal.dimension ) {
                        case 1:
                            value = Math.sqrt(1 / Math.PI) *
                                gammaFrac(
                                  (Ncorrected) / 2,
                                 (Ncorrected - 1) / 2) *
                                Math.sqrt(1 / (x * E)) *
                                Math.pow(1 - E1 / E,
                                   (Ncorrected - 3) / 2);
                            break;
                        case 2:
                            value = (Ncorrected - 1) *
                                    E *
                                    Math.pow(1 - E1 / E, Ncorrected - 2.0);
                            break;
                        case 3:
                            value = 2 / Math.sqrt(Math.PI) *
                             gammaFrac(1.5 * Ncorrected,
                                       1.5 * (Ncorrected - 1)) *
                                    Math.sqrt(E1 / (E*E*E)) *
                                    Math.pow(1 - E1 / E,
                                       3 * (Ncorrected - 1) / 2 - 1);
                            break;
                    }

                    if ( Double.isNaN(value) )
                        value = 0.0;
                    
                    return value;
                }

            case Const.PATH://************************MFP
                // Exponential distribution with mean lamda.
                return Math.exp(-(x / lamda[statColor])) / lamda[statColor];
            case Const.TIME://///////////////////Lifetimes
                return Math.exp(-(x / tao[statColor])) / tao[statColor];

            case Const.RDF://************************RDF
                return 0;
            case Const.XVEL://************************velocity components
            case Const.YVEL:
            case Const.ZVEL:
                if (!GUIGlobal.finite) {
                    return Math.sqrt(M[statColor] /(2 * Math.PI * RT[statColor])) *
                        Math.exp(-((M[statColor] * x * x) /
                                   (2 * RT[statColor])));
                } else {
                    double value = gammaFrac( (GUIGlobal.dimension*Ncorrected) / 2,
                                              (GUIGlobal.dimension*Ncorrected - 1) / 2) *
                            Math.sqrt(M[statColor] /
                                 (GUIGlobal.dimension * Math.PI * RT[statColor] * Ncorrected)) *
                            Math.pow(1 - (M[statColor]*x*x) /
                                (GUIGlobal.dimension * RT[statColor] * Ncorrected),
                                (GUIGlobal.dimension * Ncorrected - 3) / 2);
                    if ( Double.isNaN(value) )
                        value = 0.0;

                    return value;
                }

            default:
                throw new IllegalArgumentException(
                          "Error calculating predicted distribution");
        }
    }

    /**
    Gets the most recent prediction for a type of statistic for a (statColor)
    color of particle.
    @param statName
      The type of statistic.
    @param statColor
      The particle color.
    @param dist
      If <code>true</code>, the distribution points are computed and drawn.
    */
    public static Prediction getPrediction(int statName, int statColor,
                                            boolean dist) {
        /*
                      statName == 0 == VMB
                      statName == 1 == VMB Width
                      statName == 2 == RMSS
                      statName == 3 == RMSS Width
                      statName == 4 == KE
                      statName == 5 == KE Width
                      statName == 6 == Mean Free Path
                      statName == 7 == MFP Width
                      statName == 8 == Collision Lifetime
                      statName == 9 == TLT Width
                      statName == 10 == RDF
                      statName == 11..13 == Velocity Components

                      statColor == 2 == Rd+Bl Total
                      statColor == 0 == Red
                      statColor == 1 == Blue
         */

        Prediction returnVal = new Prediction();

        double[] avgs = new double[Const.NUMBER_OF_COLOR_GROUPS];
        double[] wids = new double[Const.NUMBER_OF_COLOR_GROUPS];

        switch (statName) {
            case Const.VEL://VMB
            case Const.RMSVEL://RMSS
                if (statName == Const.VEL) {
                    returnVal.avg = vAvg(statColor);
                } else {
                    returnVal.avg = rmsAvgVel(statColor);
                }

                returnVal.wid = velWidth(statColor, statName);
                break;
            case Const.AVGVEL://widths
            case Const.AVGRMSVEL:
            case Const.AVGKE:
            case Const.AVGPATH:
            case Const.COLRATE: {
                // Asks for an update once the simulation time doubles (timeMult), since widths
                // shrink with time.
                timeUpdate = true;
                nextTime = GUIGlobal.simTime * timeMult;

                int start = 0;
                int end = 1;
                if (statColor != Const.BOTH) {
                    start = statColor;
                    end = statColor;
                }

                for (int i = start; i <= end; i++) {
                    // A colour with no particles adds nothing to the mix of both colours.
                    if (statColor == Const.BOTH && N[i] == 0) continue;
                    if (statName == Const.AVGVEL) {
                        avgs[i] = vAvg(i);
                    } else if (statName == Const.AVGRMSVEL) {
                        avgs[i] = rmsAvgVel(i);
                    } else if (statName == Const.AVGKE) {
                        avgs[i] = keAvg(i);
                    } else if (statName == Const.COLRATE) {
                        avgs[i] = 1.0 / tao[i];
                    } else if (statName == Const.AVGPATH) {
                        // For MFP widths avgs then refers to the lamda array itself, not a copy.
                        avgs = lamda;
                    }
                    // The width of a time average shrinks as sqrt(tao/t). Example: tao = 1, t =
                    // 100 gives 0.1 * f * avg. At simTime 0 this is infinite.
                    wids[i] = f[statName] * avgs[i] *
                              Math.sqrt(tao[i] / GUIGlobal.simTime);
                }

                if (statColor == Const.BOTH) {
                    returnVal.avg = weightedAvg(avgs[0], avgs[1]);
                    // Mixture variance: between-color spread N0*N1*(a0-a1)^2/N plus each color's
                    // own variance, all over N.
                    returnVal.wid = Math.sqrt((N[0] * N[1] * Math.pow(avgs[0] - avgs[1], 2) / N[2]
                            + N[0] * Math.pow(wids[0], 2) + N[1] * Math.pow(wids[1], 2)) / N[2]);
                } else {
                    returnVal.avg = avgs[statColor];
                    returnVal.wid = wids[statColor];
                }
                break;
            }
            case Const.KE://KE
                returnVal.avg = keAvg(statColor);
                returnVal.wid = keWid(statColor);
                break;
            case Const.PATH://MFP
                //mean is identical to width:
                returnVal.avg = lamda[statColor];
                returnVal.wid = lamda[statColor];
                break;
            case Const.TIME://lifetime
                //mean is identical to width:
                returnVal.avg = tao[statColor];
                returnVal.wid = tao[statColor];
                break;
            case Const.RDF://RDF
                returnVal.avg = rdfMax(statColor);
                returnVal.wid = returnVal.avg;
                
                break;
            case Const.XVEL://velocity components
            case Const.YVEL:
            case Const.ZVEL:
                if (compVelWid(statColor) == 0.0) {
                }
                returnVal.avg = 0.0;//apply to any axis
                returnVal.wid = compVelWid(statColor);
                break;
            default:
                break;
        }

        if (dist) {
            int i = 0;
            avg = returnVal.avg;
            wid = returnVal.wid;

            double x;

            //place at most PREC points into the points list
            for (x = LV; x < HV && i < PREC; x += step) {
                returnVal.points[i++] =
                    getPoint(statName, statColor, x, avgs, wids);
            }

            //array passed by reference
            scale(returnVal.points);
        }

        return returnVal;
    }
    
    /**
    Sets an active statistic so that predictions can be made for that
    distribution.
    @param newStatName
      The statistic of interest, or -1 for none.
    @param statColor
      The particle color of interest.
    @param minStat
      The set of minimum data points for stats.
    @param maxStat
      The set of maximum data points for stats.
    */
    public static void setActiveStat(int newStatName, int statColor,
                                     double[][] minStat, double[][] maxStat) {
        if (newStatName != Const.NO_STAT) {
            setActiveStat(newStatName,
                          minStat[statColor][newStatName],
                          maxStat[statColor][newStatName]);
        } else {
            // NO_STAT means no statistic. The limits are then both 0, so step is 0.
            setActiveStat(newStatName, 0, 0);
        }
    }

    /**
    Sets an active statistic so that predictions can be made for that
    distribution.
    @param newStatName
      The statistic of interest.
    @param lowValue
      The lowest value the abscissa will be set to.
    @param highValue
      The highest value the abscissa will be set to.
    */
    public static void setActiveStat(int newStatName, double lowValue,
                                     double highValue) {
        //Return if no physics is set yet
        if ( GUIGlobal.physics == null ) return;
        
        //determine limits of abscissa
        HV = Units.toDisp(GUIGlobal.statUnit, highValue);
        LV = Units.toDisp(GUIGlobal.statUnit, lowValue);

        if ((HV == LV)) {
        }

        double dValue = HV - LV;

        //set step size (to collect PREC points)
        step = dValue / PREC;

        //update temporary values
        calcMainVars();

        //update pressures...
        calculatePressure(GUIGlobal.statColor);

        //no longer an update needed for this distribution
        timeUpdate = false;

        //set predicted values
        Prediction pred = getPrediction(newStatName, GUIGlobal.statColor, true);

        //Set proper values for predictions and points
        avg = pred.avg;
        wid = pred.wid;
    }

    /**
     * Combines the widths and averages of the red and blue distributions
     * into the standard deviation of the combined distribution, weighted by
     * the number of particles of each color.
     *
     * @param redWid
     *      Red width.
     * @param redAvg
     *      Red average.
     * @param blueWid
     *      Blue width.
     * @param blueAvg
     *      Blue average.
     * @return
     *      The combined standard deviation (0 if there are no particles
     *      or any input is NaN).
     */
    private static double weightedWidth(double redWid, double redAvg,
                                        double blueWid, double blueAvg) {
        if (GUIGlobal.redNum + GUIGlobal.blueNum == 0) return 0;

        if (Double.isNaN(redWid) || Double.isNaN(redAvg) ||
            Double.isNaN(blueWid) || Double.isNaN(blueAvg)) {
            return 0;
        }

        double redF = (double) GUIGlobal.redNum /
                      (GUIGlobal.redNum + GUIGlobal.blueNum);
        double blueF = (double) GUIGlobal.blueNum /
                       (GUIGlobal.redNum + GUIGlobal.blueNum);

        // <v^2> - <v>^2 of the mixture
        return Math.sqrt(
                redF * ( Math.pow(redWid, 2) +
                         Math.pow(redAvg, 2)) +
                blueF * (Math.pow(blueWid, 2) +
                         Math.pow(blueAvg, 2)) -
                Math.pow((redF*redAvg) + (blueF*blueAvg), 2));
    }

    /**
    Scales the points to the statistic height and draws the curve, with its
    average and width markers, into the prediction image.
    @param tmpPoints
      The unscaled coordinates
    */
    private static void scale(double[] tmpPoints) {
        //determine size of image
        double maxValue = -1;
        for (int i = 0; i < PREC; i++) {
            if (tmpPoints[i] > maxValue &&
                tmpPoints[i] != Double.POSITIVE_INFINITY) {
                maxValue = tmpPoints[i];
            }
        }

        // Without a positive peak the curve lies flat at the bottom row.
        if (maxValue <= 0.0) {
            Arrays.fill(points, GUIGlobal.statHeight - 1);
        } else {
            //correct image to display properly (inverting at same time)
            for (int i = 0; i < PREC; i++) {
                // Inverted for screen coordinates: the peak maps to row 0 and zero maps to
                // statHeight.
                points[i] = (int) ((1 - (tmpPoints[i] / maxValue)) *
                                   GUIGlobal.statHeight);
            }
        }

        double xStep = img.getWidth() / ((double) PREC);
        int[] xPos = new int[PREC];
        int i = 0;
        for (double x = 0.0; x < img.getWidth(); x += xStep) {
            try {
                // Extra positions from rounding the step fall out of range and are caught.
                xPos[i++] = (int) x;
            } catch (Exception e) {
                //more positions than points; ignore the extra ones
            }
        }

        Graphics2D g = img.createGraphics();
        // A fully transparent background, so clearing leaves only the new curve.
        g.setBackground(new Color(255, 255, 255, 0));

        //clear image
        g.clearRect(0, 0, img.getWidth(), img.getHeight());

        //graph image in black
        g.setColor(Color.BLACK);
        g.drawPolyline(xPos, points, PREC);

        //determine points on curve that will be necessary
        double dValue = HV - LV;
        double pixelsPerStep = img.getWidth() / ((double) PREC);
        int avgBin = (int) (((avg - LV) / dValue) * PREC);
        int lWidBin = (int) (((avg - LV - wid) / dValue) * PREC);
        // The right width mark mirrors the left one about the average.
        int rWidBin = avgBin + (avgBin - lWidBin);

        //Paint 1px wide lines in orange to denote average and width
        //NEVER let the average bar be below 20 pixels tall!!!
        g.setColor(new Color(255, 167, 4));
        if (avgBin >= 0 && avgBin < PREC) {
            avgHeight = img.getHeight() - points[avgBin];
            // Marker bars are at least 20 px tall, so they stay visible where the curve is low.
            if (avgHeight < 20) avgHeight = 20;
            g.drawRect((int) (pixelsPerStep * avgBin),
                       (int) (img.getHeight() - avgHeight),
                       1, (int) avgHeight);
        } else {
            // -1 marks a marker outside the plotted range.
            avgHeight = -1;
        }
        if (lWidBin >= 0 && lWidBin < PREC) {
            lWidHeight = img.getHeight() - points[lWidBin];
            if (lWidHeight < 20) lWidHeight = 20;
            g.drawRect((int) (pixelsPerStep * lWidBin),
                       (int) (img.getHeight() - lWidHeight),
                       1, (int) lWidHeight);
        } else {
            lWidHeight = -1;
        }
        if (rWidBin >= 0 && rWidBin < PREC) {
            rWidHeight = img.getHeight() - points[rWidBin];
            if (rWidHeight < 20) rWidHeight = 20;
            g.drawRect((int) (pixelsPerStep * rWidBin),
                       (int) (img.getHeight() - rWidHeight),
                       1, (int)rWidHeight);
        } else {
            rWidHeight = -1;
        }
        g.dispose();
    }
    
    /**
    Returns the number of particles of each color in the system.
    
    @return
    	An array of the number of particles by color.
    	Red and blue counts are in elements 0 and 1 respectively, the total in 2.
    */
    public static double[] getN() { return N; }
    
    /**
    Returns the (corrected) number of particles in the system,
    with one subtracted for periodic boundaries.
    
    @return
    	The number of particles in the system, corrected.
    */
    public static double getNcorrected() { return Ncorrected; }
    
    /**
    Returns the thermal energy (Boltzmann constant times temperature)
    for each particle color in the simulation.
    
    @return
    	An array of values for each color.
    	Red and blue values are accessed by going to indices 0 and 1.
    */
    public static double[] getRT() { return RT; }
    
    /**
    Returns the effective volume for the system of gas particles.
    
    @return
    	The effective volume for each color.
    	The volume is determined based on position of the divider and
    	whether the gas is remixed or not.
    */
    public static double[] getVeff() { return Veff; }
    
    /**
    Sets the effective volume.
    */
    public static void setVeff(double[] veff) {
    	// The given array is stored, not copied. calcMainVars writes into it from then on.
    	Veff = veff;
    }
}
