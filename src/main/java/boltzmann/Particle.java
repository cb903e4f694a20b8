package boltzmann;

//Particle class implements base functions and variables that are
//common to all particle types. This makes it easy to write code for
//an event-driven simulator disregarding whether the simulation is 
//in 1, 2, or 3 dimensions, has square well particles, hard disks, 
//etc.
public abstract class Particle
{
    protected double x, y, z;                      //Position and velocity
    protected double xVel, yVel, zVel;
    protected double mass, rad;                    //Mass and radius
    protected int color, bFlag, binNum;        //Color and binary flag and bin
    protected double t0, cumTime;                  //Time parts were at x,y,z
    protected boolean restoreVel;                  //Flag for initial vel restoral
    protected int numCollisions;
    protected double val[], weight[];
    protected double ttwVel, ttwRMS, ttwKE, ttwPath;
    protected double startTime;

    //True static variables
    protected static ArenaInfo arena;
    protected static MiscInfo misc;
    
    protected static double barrierLeftX, barrierRightX;
    protected static double edgeX;
    protected static double edgeY[], edgeZ[];
    protected static double holeRad, holeRad2;
    protected static double edgeRad;
    protected static int numEdgePart;
    protected static int numStats;
    
    public void SetTime(double newTime)
    {
    }

    //SetupArena contains lots of one-time, independent calculations
    //that speed the particle collision-prediction routines later.
    public static void SetupArena(ArenaInfo arenaPtr, MiscInfo miscPtr)
    {
        // Must run before any Particle is constructed, because the constructor sizes val and
        // weight by numStats; dimension 3, 2 or 1 gives 14, 13 or 12 statistics.
        arena = arenaPtr;
        misc = miscPtr;
        //My number of statistics is fixed for 3 dimensions, but 
        //one goes away each time dimensionality is reduced
        numStats = Const.NUMSTATTYPES - (3 - arena.dimension);
        //Figure out important aperture values
        barrierLeftX = 0.5*arena.xLen - misc.divideRad;
        // The barrier occupies x within divideRad of the arena centre, e.g. xLen 100 and divideRad
        // 2 give 48 to 52.
        barrierRightX = 0.5*arena.xLen + misc.divideRad;
        // holeRad reaches to the centres of the rim circles: half the opening plus the barrier
        // half-thickness. Example: holeDist 10 and divideRad 2 give holeRad 7 and holeRad2 49.
        holeRad = 0.5f*misc.holeDist + misc.divideRad;
        holeRad2 = holeRad*holeRad;
        edgeRad = misc.divideRad;
        //X is always the same
        edgeX = 0.5*arena.xLen;
        //Generate a series of circle center points for
        //later collision calculations
        switch (arena.dimension) {
            case 1:
                // In 1 dimension there are no rim points; the hole test only runs when dimension
                // is above 1, so these arrays are not read.
                edgeY = edgeZ = null;
                break;
            case 2:
                //Generate two points at ends of hole cross-section
                numEdgePart = 2;
                edgeY = new double[numEdgePart];
                edgeZ = new double[numEdgePart];
                // The two rim points sit at the y centre plus and minus holeRad; edgeZ stays 0 and
                // is not read in 2 dimensions.
                edgeY[0] = 0.5*arena.yLen + holeRad;
                edgeY[1] = 0.5*arena.yLen - holeRad;
                edgeZ[0] = edgeZ[1] = 0;
                break;
            case 3:
                //Calculate the number of points needed at 
                //the hole opening edges
                numEdgePart = (int) Math.round(4*Math.PI*holeRad/edgeRad);
                // Rim points are spaced edgeRad/2 apart along the circumference 2*PI*holeRad, e.g.
                // holeRad 7 and edgeRad 2 give round(43.98) = 44 points. edgeRad must be positive
                // for this count to be a usable array size.
                edgeY = new double[numEdgePart];
                edgeZ = new double[numEdgePart];
                double angStep = 2*Math.PI/numEdgePart;
                double ang = 0;
                //Generate circle points in clockwise fashion starting 
                //from theta = 0
                for (int i=0; i<numEdgePart; i++) {
                    //Deterimine the position at angle ang
                    edgeY[i] = holeRad*Math.cos(ang);
                    edgeZ[i] = holeRad*Math.sin(ang);
                    //Adjust by the center distances
                    edgeY[i] += 0.5*arena.yLen;
                    edgeZ[i] += 0.5*arena.zLen;
                    ang += angStep;
                }
                break;
        }
    }        

    /**
     * Reuses edgeRad and arena set by SetupArena, so it must run after it; the rim points are
     * rebuilt from the new radius, e.g. holeDist 20 with edgeRad 2 gives holeRad 12.
     */
    public static void EnlargeHoleDiam(int holeDist)
    {
        holeRad = 0.5f*holeDist + edgeRad;
        holeRad2 = holeRad*holeRad;
        switch (arena.dimension) {
            case 1:
                edgeY = edgeZ = null;
                break;
            case 2:
                //Generate two points at ends of hole cross-section
                numEdgePart = 2;
                edgeY = new double[numEdgePart];
                edgeZ = new double[numEdgePart];
                edgeY[0] = 0.5*arena.yLen + holeRad;
                edgeY[1] = 0.5*arena.yLen - holeRad;
                edgeZ[0] = edgeZ[1] = 0;
                break;
            case 3:
                //Calculate the number of points needed at 
                //the hole opening edges
                numEdgePart = (int) Math.round(4*Math.PI*holeRad/edgeRad);
                edgeY = new double[numEdgePart];
                edgeZ = new double[numEdgePart];
                double angStep = 2*Math.PI/numEdgePart;
                double ang = 0;
                //Generate circle points in clockwise fashion starting 
                //from theta = 0
                for (int i=0; i<numEdgePart; i++) {
                    //Deterimine the position at angle ang
                    edgeY[i] = holeRad*Math.cos(ang);
                    edgeZ[i] = holeRad*Math.sin(ang);
                    //Adjust by the center distances
                    edgeY[i] += 0.5*arena.yLen;
                    edgeZ[i] += 0.5*arena.zLen;
                    ang += angStep;
                }
                break;
        }       
    }


    //Constructor sets up for later stats collection and inputs
    //the velocity values and color designation for this particl
    public Particle(double nx, double ny, double nz,
                    double nxVel, double nyVel, double nzVel,
                    int nrad, double nmass, int ncolor, double initTime)
    {
        //Set particle positions and velocities
        x  = nx; y = ny; z= nz;
        xVel = nxVel; yVel = nyVel; zVel = nzVel;
        //Determine particle mass, radius, color, and bin number, 
        //if applicable
        rad   = nrad;
        mass  = nmass;
        color = ncolor;
        binNum = 0;
        bFlag = 0;
        t0 = initTime;
        cumTime = 0;
        startTime = initTime;
        numCollisions = 0;
        ttwPath = ttwKE = ttwRMS = ttwVel = 0;

        //Setup stats
        val = new double[numStats];
        weight = new double[numStats];
        for (int i=0; i<numStats; i++) {
            val[i] = weight[i] = 0;
        }   
        
        restoreVel = false;
    }

    private boolean GenericOverlap(double dx, double dy, 
                                   double dz, double Dc)
    {
        // Distance exactly equal to Dc counts as overlap, so touching particles are rejected.
        return (dx*dx + dy*dy + dz*dz <= Dc*Dc);
    }

    //Method to determine whether a particle may be 
    //placed at a certain location
    public static boolean CheckBoundaryOverlap(
            double x, double y, 
            double z, double rad)
    {
        // With periodic boundaries no placement fails here, since walls and barrier are not
        // tested.
        if (arena.periodic) {
            //This function should never be called when the 
            //periodic boundary is in effect
            //Just return false in this case
            return false;
        } 
        
        // Walls and barrier use strict comparisons, so a centre exactly rad from a wall or barrier
        // face is accepted, unlike the particle-particle test.
        boolean failed = false;
        
        //Most of what happens here is either-or
        //Any one condition that holds means the placement fails
        if (   (x < rad) /*Check edge entry here*/
            || (arena.xLen - x < rad)) 
        {
            failed = true;
        } else if (arena.dimension > 1 && 
                (y < rad || arena.yLen - y < rad)) 
        {
            failed = true;
        } else if (arena.dimension > 2 && 
                (z < rad || arena.zLen - z < rad)) 
        {
            failed = true;
        } else if (arena.divideStatus == Const.FULL ||
                    arena.divideStatus == Const.HOLE ) {
            //If an opaque barrier
            //Check x against barrierLeftX, barrierRightX
            //and check overlap with hole, if applicable
            if ((x + rad > barrierLeftX && x - rad < barrierRightX)) {
                failed = true;
            }
            // Only divideStatus HOLE has an opening, and only in 2 or 3 dimensions; in 1 dimension
            // any overlap with the barrier slab fails the placement.
            if (failed && 
                arena.divideStatus == Const.HOLE && 
                arena.dimension > 1 ) 
            {
                //Check for obvious in-hole condition
                double yPos = y - 0.5*arena.yLen;
                double zPos = arena.dimension == 2 ? 0 :
                              z - 0.5*arena.zLen;
                // Inside the hole radius the barrier slab no longer blocks, but the particle may
                // still touch the rim, modelled as circles of radius edgeRad centred at edgeX;
                // placement fails if its centre is closer than edgeRad+rad to any of them.
                if (yPos*yPos + zPos*zPos < holeRad2) {
                    failed = false;
                    double dx2 = (x - edgeX)*(x - edgeX), dy=0, dz=0;
                    double r2 = (edgeRad+rad)*(edgeRad+rad);
                    for (int i=0; i<numEdgePart && !failed; i++) {
                        dy =  y - edgeY[i];
                        dz =  arena.dimension == 2 ? 
                                  0 : z - edgeZ[i];
                        if ((dx2 + dy*dy + dz*dz) < r2) {
                            failed = true;
                        }
                    }
                }
            }
        }
        return failed;
    }

    //Method to determine whether a particle may be 
    //placed at a certain location
    public boolean CheckOverlap(double x, double y, 
                                double z, double rad)
    {
        //Without periodic boundaries only the direct distance matters;
        //otherwise also check against the periodic images
        if (!arena.periodic) {
            double xDiff = x - this.x;
            double yDiff = y - this.y;
            double zDiff = z - this.z;
            double minDist = rad + this.rad;
            return GenericOverlap(xDiff, yDiff, zDiff, minDist);
        }

        boolean image[] = new boolean[8];
        int numToCheck = 0;
        double xAdj = 0, yAdj = 0, zAdj = 0;
        double dX = this.x - x;
        double dY = this.y - y;
        double dZ = this.z - z;
        double Dc = this.rad + rad;

        //If there's no boundary, check against the true positions first
        image[numToCheck++] = GenericOverlap(dX, dY, dZ, Dc);

        //Then check against the most likely periodic boundary images
        //First choose x
        if (x < this.x) {
            xAdj = -arena.xLen;
        } else {
            xAdj = arena.xLen;
        }
        //Then y
        if (arena.dimension > 1) {
            if (y < this.y) {
                yAdj = -arena.yLen;
            } else {
                yAdj = arena.yLen;
            }
        }
        //Finally z
        if (arena.dimension > 2) {
            if (z < this.z) {
                zAdj = -arena.zLen;
            } else {
                zAdj = arena.zLen;
            }
        }
        //Check image against each of the possible permutations of 
        //the above adjustments to the true positions
        image[numToCheck++] = GenericOverlap(dX+xAdj, dY, dZ, Dc);
        if (arena.dimension > 1) {
            image[numToCheck++] = GenericOverlap(dX,    dY+yAdj, dZ, Dc);
            image[numToCheck++] = GenericOverlap(dX+xAdj, dY+yAdj, dZ, Dc);
        }
        if (arena.dimension > 2) {
            image[numToCheck++] = GenericOverlap(dX,      dY,       dZ+zAdj, Dc);
            image[numToCheck++] = GenericOverlap(dX+xAdj, dY,       dZ+zAdj, Dc);
            image[numToCheck++] = GenericOverlap(dX,      dY+yAdj, dZ+zAdj, Dc);
            image[numToCheck++] = GenericOverlap(dX+xAdj, dY+yAdj, dZ+zAdj, Dc);
        } 

        //Return the logical OR of the above checks
        boolean overlap = false;
        overlap = image[0];
        int i = 1;
        // The empty-body loop is a short-circuit OR: the step stores image[i] before i advances,
        // so the loop ends at the first overlapping image or after numToCheck entries.
        for (; i<numToCheck && !overlap; 
             overlap=image[i], i++) ;
        return overlap;
    }

    //Method to get particle current state (for 
    //passing to display object, e.g.)
    public PartState GetState()
    {
        return new PartState(x, y, z, 
                                         rad, color, 
                                         bFlag, binNum);
    }

    //Method to adjust particle velocities based on momentum change from 
    //cancellation of cooling (to normalize particle velocities to the 
    //zero-center-of-mass frame)
    public void Adjust(double xAdj, double yAdj, double zAdj)
    {
        // Dividing each momentum share by mass turns it into a velocity change; snapping keeps a
        // near-cancellation at exactly 0.
        xVel = snapSubtract(xVel, xAdj/mass);
        yVel = snapSubtract(yVel, yAdj/mass);
        zVel = snapSubtract(zVel, zAdj/mass);
    }
    
    //Subtracts value2 from value1, snapping the result to 0 when the
    //two values agree to within a tiny relative rounding error
    private double snapSubtract(double value1, double value2) {
    	double max = Math.max(Math.abs(value1), Math.abs(value2));
    	double diff = value1 - value2;
    	double rE = Math.abs(diff)/max;
    	double doublePrecisionEpsilonRegion = 1e-14; 
    	// When both inputs are 0, rE is 0/0 = NaN, the comparison is false and 0 is returned.
    	// Example: 1.0 minus (1.0 + 1e-15) gives 0 instead of about -1e-15.
    	if (rE<doublePrecisionEpsilonRegion && rE!=0)
    		return 0;
    	return diff;
    }

    //Overridden Adjust function just performs scaling of
    //velocity by the "fudge factor"
    public void Adjust(double fudgeFactor)
    {
        xVel *= fudgeFactor;
        yVel *= fudgeFactor;
        zVel *= fudgeFactor;
    }

    //Momentum and energy are probably useful
    //The momentum can is useful for determining pressure at 
    //the wall by MB statistics
    //The kinetic energy also useful for MB statistics
    public double GetXMom()
    {
        return xVel*mass;
    }

    public double GetYMom()
    {
        return yVel*mass;
    }

    public double GetZMom()
    {
        return zVel*mass;
    }

    public double GetKE()
    {
        return 0.5*mass*(xVel*xVel + yVel*yVel + zVel*zVel);
    }

    //Access reference to private particle variables as needed
    public int color()
    {
        return color;
    }

    public double rad()
    {
        return rad;
    }

    public double GetX()
    {
        return x;    
    }

    public double GetY()
    {
        return y;    
    }

    public double GetZ()
    {
        return z;    
    }
    
    //Angle of the velocity in the x-y plane, measured from the x-axis;
    //an undefined angle (zero velocity) is reported as 0
    public double GetTheta()
    {
        double theta = 0;
        if (arena.dimension == 1) {
            theta = xVel < 0 ? Math.PI : 0;
        } else if (arena.dimension >= 2) {
            // Adding PI for negative xVel extends atan to all quadrants, e.g. xVel -1, yVel 1
            // gives -PI/4 + PI = 3*PI/4. Zero velocity makes yVel/xVel NaN, reported as 0; xVel 0
            // alone gives plus or minus PI/2.
            theta = Math.atan(yVel/xVel) + 
                         (xVel < 0 ? Math.PI : 0);
            if (Double.isNaN(theta)) {
                theta = 0;
            }
        }
        return theta;
    }

    public double GetPhi()
    {
        double phi = 0;
        double vel = Math.sqrt(xVel*xVel + yVel*yVel + zVel*zVel);
        if (arena.dimension > 2) {
            // Polar angle from the z axis, in [0, PI]; the zero-speed branch avoids dividing by 0.
            if (vel == 0) {
                phi = 0;
            } else {
                phi = Math.acos(zVel/vel);
            }
        }
        return phi;    
    }
    
    public double GetVel()
    {
      return Math.sqrt(xVel*xVel+yVel*yVel+zVel*zVel);
    }
    
    public double GetMass()
    {
        return mass;
    }
    
    public double GetRad()
    {
        return rad;
    }
        
    public boolean getRestoreVel()
    {
        return restoreVel;
    }

    public StatElem GetStat(int whichStat)
    {
        return new StatElem(val[whichStat], weight[whichStat]);
    }

    public void ResetStats(double currTime)
    {
        // Only the time-weighted accumulators, start time and collision count reset; val and
        // weight keep their contents.
        cumTime = 0;
        startTime = currTime;
        ttwPath = ttwKE = ttwRMS = ttwVel = 0;
        numCollisions = 0;
    } 

    //Abstract methods for particle movement, collision, 
    //and boundary interaction
    public abstract void MoveToTime(double time);

    public abstract EventInfo PredCol(Particle other);

    public abstract EventInfo PredPistonCol();
  
    public abstract EventInfo PredBoundaryCol();

    public abstract void CollideWith(Particle other, EventInfo event);
  
    public abstract void BoundaryCollide(EventInfo event);  
            
    //Abstract methods for particle statistics gathering
    public abstract void UpdateStats(EventInfo event);

    public abstract StatElem GetInstStat(StatElem stat, 
                                         Particle neighbor,
                                         int whichStat, 
                                         double currTime); 

    //A solo function call is setup by adding an unused element
    public StatElem GetInstStat(Particle neighbor, 
                                int whichStat, 
                                double currTime)
    {
        //Create a new StatElem to pass in as the first parameter of the 
        //generic GetInstStat. If doing analysis by weight, the required 
        //weight value of 1 is passed in first. 
        return GetInstStat(new StatElem(0.0, 1.0),
                          neighbor, whichStat, currTime);
    }
 
    public abstract StatElem GetInstStat(int whichStat, 
                                         double currTime);
 
    public abstract double GetVirial(Particle other);

    //Restores the particle's initial velocities
    public abstract void RestoreVel();

    // Here for demonstrating that doubles really need an epsilon for equality
    static class Test {
	public static void main(String[] args) {
	    System.out.println("Testing expectations for floating-point results");
	    double a = 0, b = 0, c;
	    c = a/b;
	    test("/", a, b, c,  Double.NaN, Double.isNaN(c));

	    a = 1;
	    b = 0;
	    c = a/b;
	    test("/", a, b, c,  Double.POSITIVE_INFINITY, Double.isInfinite(c));

	    a = 0;
	    b = 0;
	    c = Math.atan(a/b);
	    test("Math.atan(a/b)", a, b, c,  Double.NaN, Double.isNaN(c));

	    a = 1;
	    b = 0;
	    c = Math.atan(a/b);
	    test("Math.atan(a/b)", a, b, c, Math.PI/2);

	    a = -1;
	    b = 0;
	    // Mirrors the quadrant shift in GetTheta: atan(-infinity) is -PI/2, plus PI gives PI/2.
	    c = Math.atan(a/b) + (a<0? Math.PI : 0);
	    test("Math.atan(a/b)", a, b, c, Math.PI/2);
	}
	static void test(String function, double input1, double input2,
			 double result, double expected) {
	    boolean success = (result == expected);
	    test(function, input1, input2, result, expected, success);
	}
	static void test(String function, double input1, double input2,
			 double result, double expected, boolean success) {
	    if (success)
		System.out.println("OK " + function + "(" 
				   +input1 + "," + input2 + ") = "
				   + result);
	    else
		System.err.println(function + "(" 
				   +input1 + "," + input2 + ") returns "
				   + result + ", expected " + expected);
	}
    }
}
