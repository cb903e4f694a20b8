package boltzmann;

import boltzmann.audio.AudioCore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

/* This thread calculates the evolution of the molecular dynamics
* simulation.  The program advances to a specified point in simulation time.
* During the calcuations, statistics are computed and then added to an
* array of statistic objects.  When all the calculations are done, the GUI
* thread is allerted that data is available. */

/* The GUI can pause the simulation, add particles, remove particles,
* reverse particles, insert a barrier, remove a barrier, change the hole
* size in the barrier, choose which statistic to display, change the
* time step of the simulation advance and move the piston.  The GUI can
* choose if the statistic is cumulative or instantaneous. */

/* the simulation advances through a series of particle to particle collisions and
* particle to boundary collisions.  These calculations are performed on the particle
* objects.  But first the next collison event must be found.  To do this, the times of
* all possible collisions are calculated using information from the particle
* objects.  Then these times are put in a Calendar.  The Calendar then works
* out which collison is next in the queue sorted by simulated time.  A new
* calendar is not built each time the arrangement of the particles changes.
* Instead, the Calendar is updated to reflect the changes. */
public class Physics extends Thread {
    //constants
    protected static final boolean useCrossColorForRadialDistributionFunction = true;

    //data members
    public MyArrayBlockingQueue<QElement> displayQ;  //One element of this queue is filled in every time step.
    protected ArenaInfo arena;
    private MiscInfo misc;
    private Calendar cal;
    protected Statistic[][] cumulStat = new Statistic[Const.NUMSTATTYPES][Const.NUMBER_OF_COLOR_GROUPS];  //cumulative statistics will be kept for each color
    private Statistic[][] instStat = new Statistic[Const.NUMSTATTYPES][Const.NUMBER_OF_COLOR_GROUPS];
    private ArrayList<Particle> particles;
    private Piston piston;
    public Thermostat thermostat;
    private double maxHoleDiam;
    protected StatInfo activeStat;
    private int numCurrStats;
    private double currSimTime;
    private boolean paused, running;
    private Pressure leftPressure[];
    private Pressure rightPressure[];
    private PressureVirial virialPressure;
    private LinkedList<Double> virialPressureTrackerRed;
    private LinkedList<Double> virialPressureTrackerBlue;
    private LinkedList<Double> virialPressureTrackerBoth;

    /* the running average will be calculated and written to file */
    /* so that the GUI doesn't have to do it and will be free to
    display things in real time */
    PrintStream runAvg, finalOut;
    PrintStream posFile; //for position info
    boolean trackingAvg[];  //array of which stats to write
    boolean trackingBluePer; //includes a tracker of blue percentage
    private boolean[] finalDistrib;
    private boolean finalDistribBlueCount; //distribution of blue count at end
    public boolean runAvgStarted;
    boolean posFileStarted;  //true if an output file for positions is open
    boolean writeDistrib; //true if finalDistrib contains at least one true
    double timeStepRA;
    double nextUpdateRA;
    double lastResetTime; /* to calculate the interval the statistic was being recorded */
    double timeStepPF;
    double nextUpdatePF;

    //Prediction info
    double[][] predAvg, predWid;

    //public methods
    public Physics(ArenaInfo AI, BasicPartInfo PI, FullStatInfo SI, MiscInfo MI) {
        try {
            arena = AI;
            misc = MI;
            currSimTime = 0.0;
            paused = false;
            running = true;

            // A periodic arena has no barrier, so the divider status is forced to NONE.
            if (arena.periodic) arena.divideStatus = Const.NONE;
            // The hole cannot be wider than the arena's height. In 3D the smaller of height and
            // depth is the limit.
            maxHoleDiam = arena.yLen;
            if (arena.dimension > 2 && arena.zLen < maxHoleDiam)
                maxHoleDiam = arena.zLen;

            // The pressure averaging window is never shorter than one time step. For example, a
            // window of 0.5 with a step of 1.0 becomes 1.0.
            if (misc.pressureAvgTime <= misc.timeStep) {
                misc.pressureAvgTime = misc.timeStep;
            }
            // Index 0 is red and index 1 is blue, matching particle color values. Both exist even
            // when one color is absent, so colors can be added later without rebuilding.
            leftPressure = new Pressure[Const.NUMCOLORS]; //first object is red, second is blue
            rightPressure = new Pressure[Const.NUMCOLORS]; //they are always both made in case the
            for (int i = 0; i < Const.NUMCOLORS; i++) {   //user adds reds or blues
                leftPressure[i] = new Pressure(arena, misc);
                rightPressure[i] = new Pressure(arena, misc);
            }

            writeDistrib = false;
            runAvgStarted = false;
            finalOut = null;
            runAvg = null;
            lastResetTime = currSimTime;

        } catch (Exception err) {
            Main.reportError("Unexpected error setting up variables, Physics:constructor", err);
        }

        try {
            displayQ = new MyArrayBlockingQueue<QElement>(misc.maxQSize);
        } catch (Exception err) {
            Main.reportError("Unexpected error while creating the queue, Physics:constructor", err);
        }

        try {
            piston = new Piston(currSimTime, misc.pistonLevel, GUIGlobal.maxPistonLevel);
            arena.piston = piston;
            thermostat = new Thermostat(false);
        } catch (Exception err) {
            Main.reportError("Unexpected error while setting up the piston and thermostat.", err);
        }

        try {
            Particle.SetupArena(arena, misc);
            if (!GUIGlobal.limitTwoParticleTypes) {
                particles = new ArrayList<Particle>((int) (PI.numParticles * 2.0)); //avg particle space
                CreateParticles(PI.numParticles, PI.rad, PI.mass, PI.color, PI.avgVel); //if array is too small, it will expand
            } else {
                double temp = ((Double) GUIGlobal.tempSpinner.getValue()).doubleValue();
                int redParticles = ((Integer) GUIGlobal.spinnerRedParticleSpinner.getValue()).intValue();
                int blueParticles = ((Integer) GUIGlobal.spinnerBlueParticleSpinner.getValue()).intValue();
                particles = new ArrayList<Particle>((int) ((redParticles + blueParticles) * 2.0));
                double redMass = Units.toSim(Units.MASS, ((Double) GUIGlobal.spinnerRedMassSpinner.getValue()).doubleValue());
                int redRadius = (int) Math.round(Units.toSim(Units.LENGTH, ((Double) GUIGlobal.spinnerRedRadiusSpinner.getValue()).doubleValue()));
                // The speed comes from temperature and mass as sqrt(T * dimension / m) in
                // simulation units, computed separately for red and blue.
                double redAvgVelocity = Math.sqrt(Units.toSim(Units.TEMP, temp) * GUIGlobal.dimension / Units.toSim(Units.MASS, redMass));
                CreateParticles(redParticles, redRadius, redMass, Const.RED, redAvgVelocity); //creates the red particles
                // Reds are created first, so the red count is simply the list size at this point.
                // The blue count is the growth after the second batch.
                GUIGlobal.redNum = GetNumParticles();
                double blueMass = Units.toSim(Units.MASS, ((Double) GUIGlobal.spinnerBlueMassSpinner.getValue()).doubleValue());
                int blueRadius = (int) Math.round(Units.toSim(Units.LENGTH, ((Double) GUIGlobal.spinnerBlueRadiusSpinner.getValue()).doubleValue()));
                double blueAvgVelocity = Math.sqrt(Units.toSim(Units.TEMP, temp) * GUIGlobal.dimension / Units.toSim(Units.MASS, blueMass));
                CreateParticles(blueParticles, blueRadius, blueMass, Const.BLUE, blueAvgVelocity); //creates the blue particles
                GUIGlobal.blueNum = GetNumParticles() - GUIGlobal.redNum;
            }
        } catch (Exception err) {
            Main.reportError("Unexpected error while creating particles, Physics:constructor", err);
        }

        try {
            Statistic.SetMaxBinHeight(SI.maxBinHeight);
            // numCurrStats drops one statistic for each missing dimension. For example, 3D gives
            // 14, 2D gives 13 and 1D gives 12. Higher indices are out of range for that arena.
            numCurrStats = Const.NUMSTATTYPES - (3 - arena.dimension);
            //'-a.diminsion+threeDim' removes unavailable stats
            if (SI.min == null || SI.max == null) {
                throw new RuntimeException("Stat Limit arrays are null");
            }
            for (int s = 0; s < Const.NUMSTATTYPES; s++) {
                for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++) { //2 real colors and the combined stat
                    // The limits are indexed by color first and statistic second. The statistic
                    // arrays are indexed the other way round.
                    cumulStat[s][c] = new Statistic(SI.min[c][s], SI.max[c][s], SI.cumulNumBins, s);
                    instStat[s][c] = new Statistic(SI.min[c][s], SI.max[c][s], SI.instNumBins, s);
                }
            }
            StatInitBlueCount(currSimTime);

            activeStat = new StatInfo(SI.initName, SI.initType, SI.initColor);
            //keeps the initial statistic within the valid range
            if (activeStat.name >= numCurrStats) activeStat.name = Const.NO_STAT;
            if (activeStat.type >= Const.NUMTYPES) activeStat.type = Const.INST;
            if (activeStat.color > Const.BOTH) activeStat.color = Const.BOTH;
        } catch (Exception err) {
            Main.reportError("Unexpected error while setting up the statistics, Physics:constructor", err);
        }

        try {
            virialPressure = new PressureVirial(currSimTime, particles, arena);
        } catch (Exception err) {
            Main.reportError("Unexpected error while setting up the virial pressure object, Physics:constructor", err);
        }
        try {
            cal = new Calendar(particles.size()); //starts size at number of particles
            // This needs the particles, the calendar and the arena to exist. A full rebuild
            // (EVERYTHING) fills every pair and wall entry before the first event is taken.
            CalUpdate(new EventInfo(Collision.EVERYTHING));
            for (int i = 0; i < particles.size(); i++) { // initializes stats
                // Type 0 at the current time with no partners seeds each particle's statistics
                // before any collision.
                particles.get(i).UpdateStats(new EventInfo(0, currSimTime, -1, -1, -1));
            }
        } catch (Exception err) {
            Main.reportError("Unexpected error while creating event calendar, Physics:constructor", err);
        }
    }

    public void run() {
        try {
            while (running) {
                QElement element = null;
                if (paused) {
                    // When paused, the thread waits on the GUI and does not spin. FrameStep and
                    // AsyncUpdateQ produce frames while paused.
                    misc.guiPtr.waitFor(); // waits until the GUI wakes the simulation up
                } else {
                    // The step and the frame are built under the lock shared with the GUI setters.
                    // put is outside the lock because it can block while the queue is full, and
                    // blocking there would freeze every synchronized setter.
                    synchronized (this) { // critical section
                        double currTime = currSimTime + misc.timeStep;
                        AdvanceToTime(currTime);
                        element = UpdateQ();
                    }
                    displayQ.put(element);
                }
                try {
                    sleep(5);
                } catch (InterruptedException ex) {
                }
            }
        } catch (Exception err) {
            Main.reportError("Unknown error occured in the physics thread, Physics:run", err);
        }
    }

    public synchronized void Pause() {
        // While an enterPause is active, a user toggle does not change paused directly. It flips
        // the saved state that exitPause restores.
        if (pauseLevel == 0) {
            paused = !paused;
        } else {
            savedPaused = !savedPaused;
        }
    }
    
    private boolean savedPaused = false;
    private int pauseLevel = 0;
    /**
     * enterPause and exitPause nest. Only the outermost enterPause records whether the user had
     * paused, and only the matching last exitPause restores that state. For example, with the user
     * running: enter, enter, exit, exit leaves the simulation running again.
     */
    public synchronized void enterPause () {
        if (pauseLevel == 0) {
            savedPaused = paused;
        }
        pauseLevel++;
        paused = true;
    }
    public synchronized void exitPause() {
        pauseLevel--;
        // Each exitPause must pair with an earlier enterPause. One extra call drives the level
        // below zero and throws.
        if (pauseLevel == 0) {
            paused = savedPaused;
        } else if (pauseLevel < 0) {
            String message = "There was a problem resuming the simulation";
            System.err.println(message);
            throw new RuntimeException(message);
        }
    }

    public synchronized void FrameStep() {
        if (paused) {
            double nextFrame = currSimTime + misc.timeStep;
            AdvanceToTime(nextFrame);
            AsyncUpdateQ();
        }
    }

    public void Kill() // will kill the thread
    {
        try {
            // The queue is drained only when it is full, so a run loop blocked in put can return
            // and see running become false.
            paused = true;
            if (displayQ.full()) {
                int size = displayQ.capacity();
                for (int i = 0; i < size; i++)
                    displayQ.take(); //empties queue
            }
            StopRunAvg(); //ends and closes output file
            // running is cleared before paused is cleared. A thread waking from waitFor then finds
            // the loop condition false and ends.
            running = false;
            paused = false;
        } catch (Exception err) {
            Main.reportError("Error in Physics:Kill()", err);
        }
    }

    public synchronized void AddBarrier() {
        arena.divideStatus = Const.FULL;
        CalUpdate(new EventInfo(Collision.BOUNDARY_ALL));
    }

    public synchronized void AdjustPistonLevel(double targetLevel) {
        piston.setTargetLevel(targetLevel);
        CalUpdate(new EventInfo(Collision.PISTON_ALL));
        thermostat.setThermostatController(ThermostatFactory.createController(Const.WALLTHERMOSTAT));
        if (GUIGlobal.pistonMode == Const.ISOTHERMAL)
            thermostat.setEnabled(true);
        else if (GUIGlobal.pistonMode == Const.ADIABATIC)
            thermostat.reset(false);

        ResetStats();
    }

    public synchronized void RemoveBarrier(int newStatus) {
        if (arena.periodic) return;
        // The barrier can only be lowered to a smaller status, except for PISTON, which is
        // always accepted. Periodic arenas never change here.
        if (newStatus >= arena.divideStatus && newStatus != Const.PISTON)
            return;

        // In 1D, status HOLE is treated as no barrier.
        if (arena.dimension == 1 && newStatus == Const.HOLE)
            arena.divideStatus = Const.NONE;
        else
            arena.divideStatus = newStatus;
        CalUpdate(new EventInfo(Collision.BOUNDARY_ALL));
        if (paused) {
            AsyncUpdateQ();
        }
    }

    public synchronized boolean SetHoleDiam(int newDiam) {
        // A hole cannot shrink, or stay the same size, while the barrier is in status HOLE. It also
        // cannot exceed maxHoleDiam. In both cases false is returned and nothing changes.
        if (arena.divideStatus == Const.HOLE && newDiam <= misc.holeDist || newDiam > maxHoleDiam) {
            return false;
        }
        misc.holeDist = newDiam;
        Particle.EnlargeHoleDiam(misc.holeDist);
        CalUpdate(new EventInfo(Collision.BOUNDARY_ALL));
        if (paused)
            AsyncUpdateQ();
        return true;
    }

    public synchronized void SetActiveStat(int whichStat, int type, int color) {
        //must update Q
        activeStat.name = whichStat;
        activeStat.type = type;
        activeStat.color = color;
        activeStat.bins = null;
        // The cached bins and moments are cleared and update is set, so the next frame recomputes
        // them for the new selection.
        activeStat.avg = activeStat.wid = 0.0;
        activeStat.update = true;
        if (activeStat.name >= numCurrStats)
            activeStat.name = Const.NO_STAT;
        if (activeStat.type >= Const.NUMTYPES)
            activeStat.type = Const.INST;
        if (activeStat.color > Const.BOTH) activeStat.color = Const.BOTH;
        if (paused) AsyncUpdateQ();
    }

    public synchronized void SetStatLimit(double min, double max) {
        // With no active statistic there is nothing to set limits on.
        if (activeStat.name == Const.NO_STAT)
            return;
        instStat[activeStat.name][activeStat.color].SetLimit(min, max);
        cumulStat[activeStat.name][activeStat.color].SetLimit(min, max);
        if (paused) {
            activeStat.update = true;
            AsyncUpdateQ();
        }
    }

    /**
     * Each array is indexed by statistic and must hold at least 14 entries.
     */
    public synchronized void SetAllStatLimits(double[] red_min, double[] red_max, double[] blue_min, double[] blue_max, double[] both_min, double[] both_max) {
        double min[][];
        double max[][];
        min = new double[3][];
        max = new double[3][];
        min[0] = red_min;
        max[0] = red_max;
        min[1] = blue_min;
        max[1] = blue_max;
        min[2] = both_min;
        max[2] = both_max;
        for (int s = 0; s < Const.NUMSTATTYPES; s++) {
            for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++) {
                instStat[s][c].SetLimit(min[c][s], max[c][s]);
                cumulStat[s][c].SetLimit(min[c][s], max[c][s]);
            }
        }
        if (paused) {
            activeStat.update = true;
            AsyncUpdateQ();
        }
    }

    public synchronized void SetTime(double newTime) {
        // Only the clocks move. The calendar and statistics are not rebuilt.
        currSimTime = newTime; //doesn't include reset stats
        for (int i = 0; i < particles.size(); i++) {
            particles.get(i).SetTime(newTime);
        }
    }

    public synchronized void SetTimeStep(double tStep) {
        misc.timeStep = tStep;
    }

    public synchronized double GetTimeStep() {
        return misc.timeStep;
    }

    public synchronized int GetNumParticles() {
        return particles.size();
    }

    public synchronized void SetPressAvgTime(double newTimeInterval) {
        misc.pressureAvgTime = newTimeInterval;
        for (int i = 0; i < Const.NUMCOLORS; i++) {
            leftPressure[i].SetAvgTime(newTimeInterval);
            rightPressure[i].SetAvgTime(newTimeInterval);
        }
    }

    //adds numPart number of particles to the arena, returns the current number of particles
    public synchronized int AddParticle(int numPart, int rad, double mass, int color, double avgVel) {
        int prevNumPart = particles.size();
        CreateParticles(numPart, rad, mass, color, avgVel);
        // The calendar grows by the number actually created, which can be fewer than numPart if
        // placement gave up.
        cal.Grow(particles.size() - prevNumPart);
        CalUpdate(new EventInfo(Collision.EVERYTHING));
        ResetStats();
        if (paused) {
            activeStat.update = true;
            AsyncUpdateQ();
        }
        return particles.size();
    }

    //adds one particle to the arena near the given location, moving in a random direction,
    // but not overlapping with an exiting particle.  Returns the new number of particles
    public synchronized int AddParticle(double x, double y, double z, int rad, double mass, int color, double avgVel) {
        int diam = 2 * rad;
        // If one diameter does not fit along any used axis, nothing is added and the current count
        // is returned.
        if (arena.xLen <= diam)
            return particles.size();
        if ((arena.dimension > 1) && (arena.yLen <= diam)) return particles.size();
        if ((arena.dimension > 2) && (arena.zLen <= diam)) return particles.size();

        // Passing false lets the search spiral around the requested point. theta of -1 asks for a
        // random direction.
        Particle newPartObj = TryToAddParticle(x, y, z, -1, -1, rad, mass, color, avgVel, false);
        if (newPartObj != null) {
            particles.add(newPartObj);
            cal.Grow(1);
            CalUpdate(new EventInfo(Collision.EVERYTHING));
            ResetStats();
            if (paused) {
                activeStat.update = true;
                AsyncUpdateQ();
            }
        }
        return particles.size();
    }

    /**
     * This is called from synchronized methods while the thread may be blocked. The oldest frame
     * is dropped when the queue is full so that put never waits while the lock is held.
     */
    public void AsyncUpdateQ() {
        try {
            QElement element = UpdateQ();
            if (displayQ.full())
                displayQ.take();
            displayQ.put(element);
        } catch (Exception e) {
            Main.reportError(null, e);
        }
    }


    //adds one particle to the arena with a given position and direction, Returns the new number of particles
    public synchronized int AddParticle(double x, double y, double z, double theta, double phi, int rad, double mass, int color, double avgVel) {
        int diam = 2 * rad;
        if (arena.xLen <= diam)
            return particles.size();
        if ((arena.dimension > 1) && (arena.yLen <= diam)) return particles.size();
        if ((arena.dimension > 2) && (arena.zLen <= diam)) return particles.size();

        // Passing true means only the exact point is tried. The given theta and phi set the
        // direction.
        Particle newPartObj = TryToAddParticle(x, y, z, theta, phi, rad, mass, color, avgVel, true);
        if (newPartObj != null) {
            particles.add(newPartObj);
            cal.Grow(1);
            CalUpdate(new EventInfo(Collision.EVERYTHING));
            ResetStats();
            if (paused) {
                activeStat.update = true;
                AsyncUpdateQ();
            }
        }
        return particles.size();
    }

    //remove one or more particles, returns the number of particles left.
    public synchronized int RemoveParticle(int numPart) {
        int finalIdx;
        int totalNumP = particles.size();
        // Particles are removed from the end of the list, so the most recently added go first.
        // Asking for more than exist removes all of them.
        if (numPart > totalNumP) finalIdx = 0;
        else finalIdx = totalNumP - numPart;
        for (int i = totalNumP - 1; i >= finalIdx; i--)
            particles.remove(i);
        // The calendar shrinks by the requested count, even when fewer particles existed.
        cal.Shrink(numPart);
        CalUpdate(new EventInfo(Collision.RESORT));
        ResetStats();
        if (paused) {
            activeStat.update = true;
            AsyncUpdateQ();
        }
        return particles.size();
    }

    public synchronized void SetTotalMom(double xMom, double yMom, double zMom) {
        // Only periodic arenas are adjusted. The momentum sum is taken over all particles.
        if (arena.periodic) {  //returns if not periodic because there
            boolean pausedHere = false; //would be lots of unwanted momentum
            if (!paused) {
                // If the simulation was running, it is paused for the adjustment and toggled back
                // afterwards.
                pausedHere = true;
                Pause();
            }
            double origKE = 0;
            double currKE = 0;
            double f = 0;
            double currX = 0, currY = 0, currZ = 0;
            double xAdj = 0, yAdj = 0, zAdj = 0;
            int numPart = particles.size();

            // At least two particles are needed. One particle forced to a target momentum would
            // lose all freedom.
            if (numPart >= 2) {
                for (int i = 0; i < numPart; i++) {
                    origKE += particles.get(i).GetKE();
                    currX += particles.get(i).GetXMom();
                    if (arena.dimension > 1)
                        currY += particles.get(i).GetYMom();
                    if (arena.dimension > 2)
                        currZ += particles.get(i).GetZMom();
                }
                if (origKE > 0) {
                    // Each particle takes an equal share of the excess. For example, 4 particles
                    // with a total x momentum of 10 and a target of 2 give each a share of (10 -
                    // 2) / 4 = 2.
                    xAdj = (currX - xMom) / numPart;
                    if (arena.dimension > 1)
                        yAdj = (currY - yMom) / numPart;
                    if (arena.dimension > 2)
                        zAdj = (currZ - zMom) / numPart;
                    for (int i = 0; i < numPart; i++) //adjust momentum
                    {
                        particles.get(i).Adjust(xAdj, yAdj, zAdj);
                        currKE += particles.get(i).GetKE();
                    }
                    if (currKE > 0) {
                        // The kinetic energy is then scaled back to its value before the shift.
                        // For example, 100 before and 64 after gives a velocity factor of
                        // sqrt(100/64) = 1.25.
                        f = Math.sqrt(origKE / currKE);
                        for (int i = 0; i < numPart; i++) //adjust KE
                        {
                            particles.get(i).Adjust(f);
                        }
                    }
                    CalUpdate(new EventInfo(Collision.EVERYTHING));
                    ResetStats();
                }
            }
            if (pausedHere)
                Pause();
            if (paused) {
                activeStat.update = true;
                AsyncUpdateQ();
            }
        }
    }

    //clears the cumulative statistics and restarts the pressure averages
    public synchronized void ResetStats() {

        // Any open running-average and distribution files are finished and closed first. Their
        // final rows use the statistics before they are cleared.
        StopRunAvg();
        for (int s = 0; s < Const.NUMSTATTYPES; s++) {
            for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++) { //clears all the bins
                cumulStat[s][c].ResetBins();
            }
        }
        StatResetBlueCount(currSimTime);
        for (int i = 0; i < particles.size(); i++) {
            particles.get(i).ResetStats(currSimTime);
        }

        for (int i = 0; i < Const.NUMCOLORS; i++) {
            leftPressure[i].Reset();
            rightPressure[i].Reset();
        }
        try {
            // A new virial object restarts its averaging at the current time with the current
            // particle list.
            virialPressure = new PressureVirial(currSimTime, particles, arena);
        } catch (Exception err) {
            Main.reportError("Unexpected error while setting up the virial pressure object, Physics:ResetStats", err);
        }
        // This reset time is the start of the averaging interval written in the file headers.
        lastResetTime = currSimTime;
    }


    public synchronized Particle[] GetParticles() {
        Particle[] returnVal = new Particle[particles.size()];
        returnVal = particles.toArray(returnVal);
        return returnVal;
    }

    public synchronized ArenaInfo GetArenaInfo() {
        return arena;
    }

    public synchronized MiscInfo GetMiscInfo() {
        return misc;
    }

    public synchronized double GetSimTime() {
        return currSimTime;
    }

    public synchronized double GetTotalKE() {
        double totKE = 0;
        for (int i = 0; i < particles.size(); i++)
            totKE += particles.get(i).GetKE();
        return totKE;
    }

    synchronized double getMinMass() {
        double minMass = Double.MAX_VALUE;

        for (Particle particle : particles) {
            if (particle.mass < minMass)
                minMass = particle.mass;
        }
        return minMass;
    }

    public synchronized double GetTemp() {
        double totKE = GetTotalKE();
        // Temperature is 2 * total KE / (8314.47 * dimension). With no particles this gives 0.
        return totKE * 2.0 / (8314.47 * arena.dimension);
    }

    public synchronized double GetLeftKE() {
        double leftKE = 0;
        int leftCount = 0;
        for (int i = 0; i < particles.size(); i++) {
            // A particle exactly on the midline counts as left.
            if (particles.get(i).GetX() <= arena.xLen / 2.0) {
                leftKE += particles.get(i).GetKE();
                leftCount++;
            }
        }
        if (leftCount > 0) return leftKE / leftCount;
        return 0.0;
    }

    public synchronized double GetRightKE() {
        double rightKE = 0;
        int rightCount = 0;
        for (int i = 0; i < particles.size(); i++) {
            if (particles.get(i).GetX() > arena.xLen / 2.0) {
                rightKE += particles.get(i).GetKE();
                rightCount++;
            }
        }
        if (rightCount > 0) return rightKE / rightCount;
        return 0.0;
    }

    //for convinience
    private int getEffectiveNumColors(boolean trackingBluePercent) {
        // There must be at least one particle. If the last particle is blue, three column groups
        // are written (red, blue, both). Otherwise only one group is written. This relies on blues
        // being added after reds.
        int numColors = particles.get(particles.size() - 1).color() == Const.BLUE ? Const.NUMBER_OF_COLOR_GROUPS : 1;
        if (trackingBluePercent)
            numColors = Const.NUMBER_OF_COLOR_GROUPS;
        return numColors;
    }

    /* Writes the headers of the running average file and sets up variables for udating.  statsToTrack is a boolean arrayof which stats will be written */
    public synchronized void StartRunAvg(PrintStream runAvgFileHandle, double timeInterval, PrintStream distribFileHandle, boolean[][] statsToTrack, boolean writeBlueNumber, boolean writeBlueDistribution) {

        // An empty arena is reported, the files are closed and nothing is started:
        // getEffectiveNumColors below needs at least one particle.
        if (particles.size() == 0) {
            Main.reportError(
                "There must be particles in the arena before starting the running average file.",
                new RuntimeException("Physics:StartRunAvg"));
            runAvgFileHandle.close();
            distribFileHandle.close();
            return;
        }

        double[][][] predictions = Predictor.predictAll();
        predAvg = predictions[0];
        predWid = predictions[1];


        runAvgStarted = true;
        runAvg = runAvgFileHandle;
        trackingAvg = statsToTrack[0];
        trackingBluePer = writeBlueNumber;
        finalDistribBlueCount = writeBlueDistribution;
        timeStepRA = timeInterval;
        // The first periodic row is due one interval after the start.
        nextUpdateRA = currSimTime + timeStepRA;
        int numColors = getEffectiveNumColors(trackingBluePer);

        finalDistrib = statsToTrack[1];
        writeDistrib = false;
        // Distribution output is needed if any statistic is checked or the blue-count distribution
        // is requested.
        for (int i = 0; i < finalDistrib.length; i++) writeDistrib = writeDistrib || finalDistrib[i];
        writeDistrib = writeDistrib || writeBlueDistribution;

        // if no variables are specified.
        finalOut = writeDistrib ? distribFileHandle : null;
        // An unused distribution file still gets a short note and is closed.
        if (!writeDistrib && distribFileHandle != null) {
            distribFileHandle.println("No variables were specified");
            distribFileHandle.close();
        }

        if (finalOut != null) WriteHeader(finalOut, true);
        WriteHeader(runAvg, false);

        writeRunAvgTitles(runAvg, writeBlueNumber, true);
        runAvg.print("(predicted value),");

        for (int c = 0; c < numColors; c++) {
            for (int s = 0; s < numCurrStats; s++)
                if (trackingAvg[s])
                    runAvg.print(predAvg[c][s] + "," + predWid[c][s] + ",");
            double[] predPress = Predictor.calculatePressure(c);
            // Columns 15 to 18 are virial, left, right and mean pressure. Columns 15 and 18 both
            // predict the mean of left and right.
            if (trackingAvg[Const.VIRIAL_PRESSURE])
                runAvg.print((predPress[0] + predPress[1]) / 2.0 + ",");
            if (trackingAvg[Const.LEFT_PRESSURE])
                runAvg.print(predPress[0] + ",");
            if (trackingAvg[Const.RIGHT_PRESSURE])
                runAvg.print(predPress[1] + ",");
            if (trackingAvg[Const.PRESSURE])
                runAvg.print((predPress[0] + predPress[1]) / 2.0 + ",");
        }
        if (writeBlueNumber)
            runAvg.print(Main.getPredBlueNumber() + "," + Main.getPredBlueNumberWidth() + ",");

        runAvg.println("");
        virialPressureTrackerRed = new LinkedList<Double>();
        virialPressureTrackerBlue = new LinkedList<Double>();
        virialPressureTrackerBoth = new LinkedList<Double>();

        for (int i = 0; i < Const.NUMCOLORS; i++) {
            leftPressure[i].startRunAvg(currSimTime);
            rightPressure[i].startRunAvg(currSimTime);
        }
        // An immediate row records the starting values, right under the prediction row.
        UpdateRunAvg(currSimTime); //writes first row with init values and header.
    }

    //separated from StartRunAvg for clarity
    private void writeRunAvgTitles(PrintStream runAvg, boolean writeBlueNumber, boolean writeInstDistTitles) {
        // The final flag adds the instantaneous-distribution header only when the file is started.
        // StopRunAvg reuses the three title rows without it.
        int numColors = getEffectiveNumColors(writeBlueNumber);
        // writes the titles of each column at the beginning of the file.
        runAvg.print("Time,");
        for (int c = 0; c < numColors; c++) {
            for (int s = 0; s < numCurrStats; s++)
                if (trackingAvg[s])
                    runAvg.print(Const.STATNAME[s] + ",,");
            if (trackingAvg[Const.VIRIAL_PRESSURE])
                runAvg.print("Virial Pressure,");
            if (trackingAvg[Const.LEFT_PRESSURE])
                runAvg.print("Left Pressure,");
            if (trackingAvg[Const.RIGHT_PRESSURE])
                runAvg.print("Right Pressure,");
            if (trackingAvg[Const.PRESSURE])
                runAvg.print("Pressure,");
        }
        if (writeBlueNumber)
            runAvg.print("blue count,,");
        runAvg.println("");

        // writes time units and pressure color and units when needed.
        runAvg.print(Units.TIME_TITLES[0][GUIGlobal.outputFrequencyUnits] + ",");
        for (int c = 0; c < numColors; c++) {
            for (int s = 0; s < numCurrStats; s++)
                if (trackingAvg[s])
                    runAvg.print(Units.getLabel(Const.UNITS[s]) + "," + Const.COLNAME[c] + ",");
            if (trackingAvg[Const.VIRIAL_PRESSURE])
                runAvg.print(Units.getLabel(Units.PRESSURE) + " " + Const.COLNAME[c] + ",");
            if (trackingAvg[Const.LEFT_PRESSURE])
                runAvg.print(Units.getLabel(Units.PRESSURE) + " " + Const.COLNAME[c] + ",");
            if (trackingAvg[Const.RIGHT_PRESSURE])
                runAvg.print(Units.getLabel(Units.PRESSURE) + " " + Const.COLNAME[c] + ",");
            if (trackingAvg[Const.PRESSURE])
                runAvg.print(Units.getLabel(Units.PRESSURE) + " " + Const.COLNAME[c] + ",");
        }
        if (writeBlueNumber)
            runAvg.print(",,");
        runAvg.println("");

        //individual header titles. (avg, wid,)
        runAvg.print(",");
        for (int c = 0; c < numColors; c++) {
            for (int s = 0; s < numCurrStats; s++)
                if (trackingAvg[s])
                    runAvg.print("avg,wid,");
            if (trackingAvg[Const.VIRIAL_PRESSURE])
                runAvg.print("avg,");
            if (trackingAvg[Const.LEFT_PRESSURE])
                runAvg.print("avg,");
            if (trackingAvg[Const.RIGHT_PRESSURE])
                runAvg.print("avg,");
            if (trackingAvg[Const.PRESSURE])
                runAvg.print("avg,");
        }
        if (writeBlueNumber)
            runAvg.print("avg, wid,");
        runAvg.println("");

        // writes the instantaneous distribution headers.
        if (writeDistrib && !GUIGlobal.writeCumulativeDistribution && writeInstDistTitles) {
            int statColor = GUIGlobal.statColor;
            int statType = GUIGlobal.statCombo.getSelectedIndex();
            String commas = new String(",,,,,,,,,,,,,,,,");
            String shortCommas = new String(",,,,,,,,,,,,,");
            String topLabel = new String(",,"), statNames = new String(",,"), edgeLabel = new String(",,"), leftEdges = new String(",,");
            String timeUnits = Units.TIME_TITLES[0][GUIGlobal.outputFrequencyUnits], dataLabel = new String("Time (" + timeUnits + "),,");
            for (int s = 0; s < numCurrStats; s++) {
                for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++)
                    if (finalDistrib[s]) {
                        leftEdges = instStat[s][c].WriteHorizontalDistHeader(leftEdges);
                        topLabel += ("Statistic Name,,,Color" + shortCommas);
                        statNames += (Const.STATNAME[s] + ",,," + Const.COLNAME[c] + shortCommas);
                        edgeLabel += ("Left Edge" + commas);
                        dataLabel += ("Fraction of Distribution" + commas);
                    }
            }

            finalOut.println(topLabel);
            finalOut.println(statNames);
            finalOut.println();
            finalOut.println(edgeLabel);
            finalOut.println(leftEdges);
            finalOut.println(dataLabel);

            if (finalOut.checkError()) Main.reportError(
                    "An I/O error occured while writing the instantaneous distribution file",
                    new RuntimeException("Physics:StopRunAvg"));
        }
    }

    private void WriteHeader(PrintStream fileHandle, boolean writeCounters) {
        PrintStream out = fileHandle;
        int numColors = getEffectiveNumColors(trackingBluePer);
        // Date Written
        out.println(new Date());
        out.println();

        // General Parameters
        out.println("Simulation Parameters");
        out.println("x length:," + Units.toDisp(Units.LENGTH, arena.xLen) + "," + Units.getLabel(Units.LENGTH) + ",," + "dimension:," + arena.dimension);
        out.println("y length:," + Units.toDisp(Units.LENGTH, arena.yLen) + "," + Units.getLabel(Units.LENGTH) + ",," + "boundaries:," + (arena.periodic ? "periodic" : "reflecting"));
        out.println("z length:," + Units.toDisp(Units.LENGTH, arena.zLen) + "," + Units.getLabel(Units.LENGTH) + ",," + "pressure averaging time:," +
                Units.toDisp(Units.TIME, misc.pressureAvgTime) + "," +
                Units.getLabel(Units.TIME));

        out.println();

        // temperature at this moment in time.
        for (int colorGroup = 0; colorGroup < numColors; colorGroup++) out.print("," + Const.COLNAME[colorGroup]);
        out.println();
        out.print("Temperature (K)");
        for (int colorGroup = 0; colorGroup < numColors; colorGroup++) out.print("," + GUIGlobal.temp[colorGroup]);
        out.println();

        out.println();
        out.println("Particle info");

        // the second option tries to make a shorter header block to save space.
        if (writeCounters) {
            // The long form lists each particle's own statistics, read right after a forced update
            // at the current time.
            int i, numRows = 9;
            String[] block = new String[numRows];
            Particle part;

            for (i = 0; i < numRows; i++) block[i] = new String();
            block[0] += "particle #:,,";
            block[1] += "color,,";
            block[2] += "mass," + Units.getLabel(Units.MASS) + ",";
            block[3] += "radius," + Units.getLabel(Units.LENGTH) + ",";
            block[4] += "avg velocity:," + Units.getLabel(Units.VELOCITY) + ",";
            block[5] += "avg RMS velocity:," + Units.getLabel(Units.VELOCITY) + ",";
            block[6] += "avg kinetic energy:," + Units.getLabel(Units.ENERGY) + ",";
            block[7] += "average path:," + Units.getLabel(Units.LENGTH) + ",";
            block[8] += "collision rate:," + Units.getLabel(Units.INVTIME) + ",";
            for (i = 0; i < particles.size(); i++) {
                part = particles.get(i);
                part.UpdateStats(new EventInfo(0, currSimTime, -1, -1, -1));
                block[0] += i + ",";
                block[1] += Const.COLNAME[part.color()] + ",";
                block[2] += Units.toDisp(Units.MASS, part.GetMass()) + ",";
                block[3] += Units.toDisp(Units.LENGTH, part.rad()) + ",";
                block[4] += Units.toDisp(Units.VELOCITY, part.GetInstStat(Const.AVGVEL, currSimTime).val) + ",";
                block[5] += Units.toDisp(Units.VELOCITY, part.GetInstStat(Const.AVGRMSVEL, currSimTime).val) + ",";
                block[6] += Units.toDisp(Units.ENERGY, part.GetInstStat(Const.AVGKE, currSimTime).val) + ",";
                block[7] += Units.toDisp(Units.LENGTH, part.GetInstStat(Const.AVGPATH, currSimTime).val) + ",";
                block[8] += Units.toDisp(Units.INVTIME, part.GetInstStat(Const.COLRATE, currSimTime).val) + ",";
            }
            for (i = 0; i < numRows; i++) out.println(block[i]);
            out.println("averaging time:," + Units.toDisp(Units.TIME, currSimTime - lastResetTime) + "," +
                    Units.getLabel(Units.TIME));

            out.println();
            if (arena.periodic) {
                out.println();
                out.println("virial pressure info");
                out.println("color, pressure,,pair");
                for (int c = 0; c < numColors; c++)
                    out.print(Const.COLNAME[c] + "," + Units.toDisp(Units.PRESSURE, GetVirialPressure(c)) + "," + Units.getLabel(Units.PRESSURE) + ",,");
            }
        } else {
            // The short form groups consecutive particles that have the same color, mass and
            // radius. For example, 3 identical reds followed by 2 identical blues give the counts
            // "3,2,".
            int i, numRows = 4;
            String[] block = new String[numRows];

            for (i = 0; i < numRows; i++) block[i] = new String();
            block[0] += "# particles per set:,,";
            block[1] += "color,,";
            block[2] += "mass," + Units.getLabel(Units.MASS) + ",";
            block[3] += "radius," + Units.getLabel(Units.LENGTH) + ",";

            Particle part = null;
            // This reads the first particle, so the list must not be empty.
            part = particles.get(0);
            int curCol = part.color();
            double curMass = part.GetMass();
            double curRad = part.GetRad();
            int curNum = 1;
            for (i = 1; i < particles.size(); i++) {
                part = particles.get(i);
                if (curCol == part.color() && curMass == part.GetMass() && curRad == part.GetRad())
                    curNum++;
                else {
                    block[0] += curNum + ",";
                    block[1] += Const.COLNAME[curCol] + ",";
                    block[2] += Units.toDisp(Units.MASS, curMass) + ",";
                    block[3] += Units.toDisp(Units.LENGTH, curRad) + ",";
                    curNum = 1;
                    curCol = part.color();
                    curMass = part.GetMass();
                    curRad = part.GetRad();
                }
            }
            block[0] += curNum + ",";
            block[1] += Const.COLNAME[curCol] + ",";
            block[2] += Units.toDisp(Units.MASS, curMass) + ",";
            block[3] += Units.toDisp(Units.LENGTH, curRad) + ",";
            for (i = 0; i < numRows; i++) out.println(block[i]);
        }
        out.println();
    }


    private void writeInstantaneousVelocityFooter ()
    {
        int i;
        int statColor = GUIGlobal.statColor;
        // There is one row per bin plus one. Only the first six header rows are printed.
        int numRows = instStat[0][0].GetNumBins() + 1;
        String[] block = new String[numRows];
            for (i = 0; i < numRows; i++) block[i] = new String();
        i=0;  //row accumulator

        // row labels in the first column
        int statNameRow = i; block[statNameRow] += "Statistic name,"; i++;
        int unitsRow = i; block[unitsRow] += "Units,";
        i++;
        int blankRow = i; block[blankRow] += ",";
        i++;
        int predictedRow = i; block[predictedRow] += "Predicted values,";
        i++;
        int cumulativeRow = i; block[cumulativeRow] += "Cumulative values,";
        i++;
        int blankRow2 = i; block[blankRow2] += ",";
        i++;

        for (int r=i; r<numRows; r++) block[r]+= ",";    // add comma at the end of all the rows

        //the individual titles use the title, avg, wid, pattern

            int headerLen = 6;
            int avgWidRow = 2;
            int predValRow = 3;
            int cumValRow = 4;


            for (int s = 0; s < numCurrStats; s++) {
                // Only the color chosen in the GUI is summarized here.
                int c=statColor;
                {

                    if (finalDistrib[s]) {
                        double cumAvg = Units.toDisp(Const.UNITS[s], instStat[s][c].GetAvg(s)),
                                cumWid = Units.toDisp(Const.UNITS[s], instStat[s][c].GetWid(s));

                        block[0] += (Const.STATNAME[s] + ",,,"); // Title
                        block[1] += (Units.getLabel(Const.UNITS[s]) + "," + Const.COLNAME[c] + ",,"); // units
                        block[avgWidRow] += "avg,wid,,";
                        block[predValRow] += predAvg[c][s] + "," + predWid[c][s] + ",,";
                        block[cumValRow] += cumAvg + "," + cumWid + ",,";

                    }
                }
            }

            finalOut.println();
            for (i=0; i<headerLen; i++)
                finalOut.println(block[i]);
        if (finalOut.checkError()) Main.reportError(
                "An I/O error occured while writing the instantaneous distribution file",
                new RuntimeException("Physics:StopRunAvg"));
    }





    /* Writes to the run Average file.  Should only be called if runAvgStarted is true. */
    private void UpdateRunAvg(double updateTime) {
        int numColors = getEffectiveNumColors(trackingBluePer);
        // The time column comes from the formatted time in the output units. If formatting fails,
        // the time is written as 0.
        double formattedTime = 0.0;  //different than updateTime bacause of formating
        try {
            String[] timeAndUnits = Units.timeAndUnits(updateTime, GUIGlobal.outputFrequencyUnits, 4);
            formattedTime = Double.parseDouble(timeAndUnits[0]);
        } catch (Exception e) {
        }

        // begins updating the runningaverage file.
        runAvg.print(Units.toDisp(Units.TIME, formattedTime) + ",");
        for (int c = 0; c < numColors; c++) {
            for (int s = 0; s < numCurrStats; s++)
                if (trackingAvg[s])
                    runAvg.print(Units.toDisp(Const.UNITS[s], cumulStat[s][c].GetAvg(s)) + "," + Units.toDisp(Const.UNITS[s], cumulStat[s][c].GetWid(s)) + ",");
            double lPress, rPress;
            // Periodic arenas have no walls, so the virial pressure takes the left slot and right
            // pressure is 0. Each value is also kept for the final average.
            if (arena.periodic) {
                lPress = GetVirialPressure(c);
                rPress = 0.0;
                if (c == Const.RED)
                    virialPressureTrackerRed.add(lPress);
                else if (c == Const.BLUE)
                    virialPressureTrackerBlue.add(lPress);
                else if (c == Const.BOTH)
                    virialPressureTrackerBoth.add(lPress);
            } else if (c != Const.BOTH) {
                lPress = leftPressure[c].GetAvg(updateTime);
                rPress = rightPressure[c].GetAvg(updateTime);
            } else {  //if (c == Const.BOTH) when dividerused
                // The combined color adds red and blue wall pressures.
                lPress = leftPressure[Const.RED].GetAvg(updateTime) + leftPressure[Const.BLUE].GetAvg(updateTime);
                rPress = rightPressure[Const.RED].GetAvg(updateTime) + rightPressure[Const.BLUE].GetAvg(updateTime);
            }
            if (trackingAvg[Const.VIRIAL_PRESSURE])
                runAvg.print(Units.toDisp(Units.PRESSURE, lPress) + ",");
            if (trackingAvg[Const.LEFT_PRESSURE])
                runAvg.print(Units.toDisp(Units.PRESSURE, lPress) + ",");
            if (trackingAvg[Const.RIGHT_PRESSURE])
                runAvg.print(Units.toDisp(Units.PRESSURE, rPress) + ",");
            if (trackingAvg[Const.PRESSURE])
                runAvg.print(Units.toDisp(Units.PRESSURE, (lPress + rPress) / 2.0) + ",");
        }
        if (trackingBluePer)
            runAvg.print(Main.getAvgBlueNumber() + "," + Main.getAvgBlueNumberWidth() + ",");

        runAvg.println();
        if (runAvg.checkError()) Main.reportError("An I/O error occured while updating the running avg file",
                new RuntimeException("Physics:UpdateRunAvg"));


        // Each instantaneous-distribution row is rebuilt from the particles at this exact time.
        if (writeDistrib && !GUIGlobal.writeCumulativeDistribution)
        {
            String line, uni;
            int i, statColor = GUIGlobal.statColor, statType = GUIGlobal.statCombo.getSelectedIndex();
            double time;

            line = "";

            try { // puts time and units on the first columns
                time = Units.toDisp(Units.TIME, updateTime);
                uni = Units.timeAndUnits(time, GUIGlobal.outputFrequencyUnits, 4)[0];
                line += uni + ",,";
            }
            catch (Exception exp) {
                line += ",,";
            }

            for (i = 0; i < numCurrStats; i++)
                for (int c = 0; c < Const.NUMBER_OF_COLOR_GROUPS; c++)
                    if (finalDistrib[i]) {
                        updateInstantaneousDistribution(i, c, updateTime);
                        line = instStat[i][c].WriteHorizontalDist(line);
                    }

            finalOut.println(line);
            if (finalOut.checkError()) Main.reportError(
                    "An I/O error occured while writing the instantaneous distribution file",
                    new RuntimeException("Physics:StopRunAvg"));
        }
    }

    //Writes the final averages and distributions and closes the output files.
    public synchronized void StopRunAvg() {
        // writes the final averages
        if (runAvgStarted) {
            // A closing row is written at the stop time before the summary blocks.
            UpdateRunAvg(currSimTime);
            runAvg.println("\n");
            writeRunAvgTitles(runAvg, trackingBluePer, false);
            runAvg.println("\n");

            if (!arena.periodic) {
                // With no barrier, or with the piston, left and right readings come from the same
                // gas. Each color's pressure is their mean.
                if (GUIGlobal.divider == Const.NONE || GUIGlobal.divider == Const.PISTON) {
                    runAvg.println("Total Average Pressures");
                    runAvg.println("Red,Blue,Both,");
                    double red = (Units.toDisp(Units.PRESSURE, leftPressure[Const.RED].stopRunAvg(currSimTime)) + Units.toDisp(Units.PRESSURE, rightPressure[Const.RED].stopRunAvg(currSimTime))) / 2.0,
                            blue = (Units.toDisp(Units.PRESSURE, leftPressure[Const.BLUE].stopRunAvg(currSimTime)) + Units.toDisp(Units.PRESSURE, rightPressure[Const.BLUE].stopRunAvg(currSimTime))) / 2.0;
                    runAvg.print(red + "," + blue + "," + (red + blue) + ",");
                } else {
                    runAvg.println("Total Average Pressures");
                    runAvg.println("Left,,,Right,,,");
                    runAvg.println("Red,Blue,Both,Red,Blue,Both,");

                    double leftRed = Units.toDisp(Units.PRESSURE, leftPressure[Const.RED].stopRunAvg(currSimTime)),
                            leftBlue = Units.toDisp(Units.PRESSURE, leftPressure[Const.BLUE].stopRunAvg(currSimTime)),
                            rightRed = Units.toDisp(Units.PRESSURE, rightPressure[Const.RED].stopRunAvg(currSimTime)),
                            rightBlue = Units.toDisp(Units.PRESSURE, rightPressure[Const.BLUE].stopRunAvg(currSimTime));


                    /* writes them */
                    runAvg.println(leftRed + "," + leftBlue + "," + (leftRed + leftBlue) + "," + rightRed + "," + rightBlue + "," + (rightRed + rightBlue) + ",");
                }
            } else { //periodic, uses virial pressure
                runAvg.println("Total Average Virial Pressures");
                runAvg.println("Red,Blue,Both,");
                double redAvg = 0, blueAvg = 0, bothAvg = 0;
                double size = virialPressureTrackerRed.size();
                int invalidRed = 0, invalidBlue = 0, invalidBoth = 0;
                if (size > 0) {
                    for (int x = 0; x < size; x++) {
                        Double redVal = virialPressureTrackerRed.get(x),
                                blueVal = virialPressureTrackerBlue.get(x),
                                bothVal = virialPressureTrackerBoth.get(x);
                        // NaN or infinite virial samples are skipped. The divisor is the count of
                        // valid samples only. For example, 4 samples with one NaN give the sum of
                        // 3 divided by 3.
                        if (redVal.isNaN() || redVal.isInfinite())
                            invalidRed++;
                        else
                            redAvg += redVal.doubleValue();
                        if (blueVal.isNaN() || blueVal.isInfinite())
                            invalidBlue++;
                        else
                            blueAvg += blueVal.doubleValue();
                        if (bothVal.isNaN() || bothVal.isInfinite())
                            invalidBoth++;
                        else
                            bothAvg += bothVal.doubleValue();
                    }
                    redAvg /= (size - invalidRed);
                    blueAvg /= (size - invalidBlue);
                    bothAvg /= (size - invalidBoth);
                }
                double red = Units.toDisp(Units.PRESSURE, redAvg);
                double blue = Units.toDisp(Units.PRESSURE, blueAvg);
                double both = Units.toDisp(Units.PRESSURE, bothAvg);
                runAvg.println(red + "," + blue + "," + both + ",");
            }
            if (runAvg.checkError()) Main.reportError(
                    "An I/O error occured while writing the running avg file",
                    new RuntimeException("Physics:StopRunAvg"));
            // The flag is cleared before close, so the next StatUpdate writes no rows.
            runAvgStarted = false;
            runAvg.close();
        }
        if (writeDistrib && GUIGlobal.writeCumulativeDistribution) {
            int numColors = getEffectiveNumColors(trackingBluePer);
            int i, cumBins, instBins, numRows, maxHeaderLen = 10, colWid = 3;
            String[] block;

            cumBins = cumulStat[0][0].GetNumBins();
            instBins = instStat[0][0].GetNumBins();
            // There are enough rows for the larger bin count plus up to ten header rows. Each
            // statistic fills a column group of width 3.
            numRows = (cumBins > instBins ? cumBins : instBins) + 1;
            numRows += maxHeaderLen;
            block = new String[numRows];
            for (i = 0; i < numRows; i++) block[i] = new String();
            i = 0;  //row accumulator


            // row labels in the first column
            int statNameRow = i; block[statNameRow] += "Statistic name,"; i++;
            int unitsRow = i; block[unitsRow] += "Units,";
            i++;
            int blankRow = i; block[blankRow] += ",";
            i++;
            int predictedRow = i; block[predictedRow] += "Predicted values,";
            i++;
            int cumulativeRow = i; block[cumulativeRow] += "Cumulative values,";
            i++;
            int blankRow2 = i; block[blankRow2] += ",";
            i++;

            for (int r=i; r<numRows; r++) block[r]+= ",";    // add comma at the end of all the rows

            //the individual titles use the title, avg, wid, pattern


            for (int c = 0; c < numColors; c++)
                for (int s = 0; s < numCurrStats; s++) {
                    if (finalDistrib[s]) {
                        int headerLen = 0;
                        double cumAvg = Units.toDisp(Const.UNITS[s], cumulStat[s][c].GetAvg(s)),
                                cumWid = Units.toDisp(Const.UNITS[s], cumulStat[s][c].GetWid(s));
                        block[headerLen++] += (Const.STATNAME[s] + ",,,"); // Title
                        block[headerLen++] += (Units.getLabel(Const.UNITS[s]) + "," + Const.COLNAME[c] + ",,"); // units
                        block[headerLen++] += "avg,wid,,";
                        block[headerLen++] += predAvg[c][s] + "," + predWid[c][s] + ",,";
                        block[headerLen++] += cumAvg + "," + cumWid + ",,";
                        block[headerLen++] += "left edge,fraction of distribution,,";
                        // The header offset is capped at maxHeaderLen, so bins always start inside
                        // the array.
                        cumulStat[s][c].WriteDistrib(block, headerLen > maxHeaderLen ? maxHeaderLen : headerLen, colWid);
                    }
                }
            // Index NUMPARTS is the blue-count statistic in the name table, and the color is blue.
            int s=Const.NUMPARTS;   // blue count statistic
            int c=Const.BLUE;    // blue

           if (finalDistribBlueCount) {
                int headerLen = 0;
                double cumAvg = cumulStatBlueCount.GetAvg(s); //just standard statistic
                double cumWid = cumulStatBlueCount.GetWid(s);
                block[headerLen++] += (Const.STATNAME[s] + ",,,"); // Title
                block[headerLen++] += ("count" + "," + Const.COLNAME[c] + ",,"); // units
                block[headerLen++] += "avg,wid,,";
                block[headerLen++] += Predictor.blueNumber + "," + Predictor.blueNumberWidth + ",,";
                block[headerLen++] += cumAvg + "," + cumWid + ",,";
                block[headerLen++] += "left edge,fraction of distribution,,";
                cumulStatBlueCount.WriteDistrib_blue(block, headerLen > maxHeaderLen ? maxHeaderLen : headerLen, colWid);
            }

            // turns the rows into lines and sends it to the file.
            for (i = 0; i < numRows; i++) {
                finalOut.println(block[i]);
            }
            if (finalOut.checkError()) Main.reportError(
                    "An I/O error occured while writing the final distribution file",
                    new RuntimeException("Physics:StopRunAvg"));
        }
        else if (writeDistrib && !GUIGlobal.writeCumulativeDistribution)
        {
        }

        if (writeDistrib) {
            writeDistrib = false;
            finalOut.close();
        }
        // sends a signal to update the gui.
        misc.guiPtr.fileDone();

        // This flag is cleared after every stop, whichever files were open.
        GUIGlobal.calculateAllInstantaneousDistributions = false;
    }

    public synchronized void SetRainbowMode(int rainbowType) {
        misc.rainbowMode = rainbowType;
    }

    //moves simulation to the given time
    private void AdvanceToTime(double maxTime) {
        try {
            double nextEventTime = cal.NextEventTime();
            EventInfo event = null, calAction;
            // Statistics XVEL to ZVEL change with every wall bounce and every move. They are marked
            // for refresh even when no event falls inside this step.
            if ((nextEventTime <= maxTime) || (activeStat.name == Const.XVEL) || (activeStat.name == Const.YVEL) || (activeStat.name == Const.ZVEL))
                activeStat.update = true; //will need to update the active stat on the queue

            // Events and radial distribution samples are interleaved in time order. Each pass
            // handles whichever comes first, the next calendar event or the next RDF sample, until
            // both lie past maxTime. nextUpdateRDF starts at 0, so the first pass goes to the
            // sampling branch and sets up the interval.
            while ((nextEventTime <= maxTime) || (nextUpdateRDF <= maxTime)) {
                // On a tie the collision is processed before the sample.
                if (nextEventTime <= nextUpdateRDF) {
                    try {
                        event = cal.NextEvent();
                    } catch (CloneNotSupportedException err) {
                        Main.reportError("Calendar could not create a copy "
                                + "of the next event in Physics:AdvanceToTime", err);
                    }
                    // StatUpdate may also write running-average and position rows, at most one of
                    // each per event. It uses the scheduled times nextUpdateRA and nextUpdatePF,
                    // not the event time.
                    StatUpdate(event); //update statistics, must be before the particle collision occurs
                    calAction = PerformEvent(event);
                    CalUpdate(calAction);
                    nextEventTime = cal.NextEventTime();
                } else {
                    // Sampling every particle pair costs O(n^2). It is done only when exhaustive
                    // RDF is on, or when the cumulative RDF is on display. The
                    // sample times still advance either way.
                    if (GUIGlobal.exhaustiveRDF || (GUIGlobal.statName == Const.RDF) && GUIGlobal.cumBox.isSelected()) {
                        // The piston and every particle are moved to the sample time before pair
                        // distances are taken. Otherwise positions from different times would be
                        // mixed.
                        if (arena.divideStatus == Const.PISTON)
                            piston.MoveToTime(nextUpdateRDF);

                        for (int i = 0; i < particles.size(); i++) {
                            StatUpdate(new EventInfo(13, maxTime, i, 0, 0)); //update statistics
                            particles.get(i).MoveToTime(nextUpdateRDF);
                        }
                        currSimTime = nextUpdateRDF;
                        statUpdateRDF(nextUpdateRDF);
                    }

                    // The interval is computed once, on first use, from the predicted collision
                    // times. It stays fixed until timeStepRDF is cleared.
                    if (timeStepRDF == 0.0)
                        setRDFUpdateIntervals(); // updates while the program advances.
                    nextUpdateRDF += timeStepRDF;
                }
            }
            // After the last event in the step, the piston and all particles are brought to
            // maxTime. This keeps the displayed frame and the time-location statistic consistent.
            if (arena.divideStatus == Const.PISTON)
                piston.MoveToTime(maxTime);
            //now particle positions have to be updated
            for (int i = 0; i < particles.size(); i++) {
                StatUpdate(new EventInfo(13, maxTime, i, 0, 0)); //update statistics
                particles.get(i).MoveToTime(maxTime); // for the time location statistic
            }
            currSimTime = maxTime;
        } catch (Exception err) {
            Main.reportError("Unexpected error in Physics:AdvanceToTime", err);
        }
    }

    //performs a single event - a collision and updates appropriate stats
    private EventInfo PerformEvent(EventInfo event) {
        // calAction starts as a copy of the event. Only its colType is rewritten, to PARTICLE_2
        // after a pair collision or PARTICLE_1 after a wall hit, so CalUpdate knows whether one or
        // two particles need new predictions.
        EventInfo calAction = null;
        try {
            try {
                calAction = (EventInfo) (event.clone());
            } catch (CloneNotSupportedException err) {
                Main.reportError("Could not create a copy of the event "
                        + "in Physics:PerformEvent", err);
            }
            switch (event.colType) {
                case EventInfo.EVENT_COL: // particle to particle collision
                    Particle part1 = particles.get(event.part1);
                    Particle part2 = particles.get(event.part2);
                    // Both particles must be moved to the collision time before the virial term
                    // and the collision. Both of those use the positions at contact.
                    part1.MoveToTime(event.colTime);
                    part2.MoveToTime(event.colTime);
                    // The virial contribution is taken from the velocities before CollideWith
                    // changes them.
                    virialPressure.Collision(part1, part2); //collision
                    part1.CollideWith(part2, event);
                    calAction.colType = Collision.PARTICLE_2;
                    // Only collisions that change the number of blue particles feed the blue count
                    // distribution.
                    if (event.getDeltaBlue() != 0)
                        StatUpdateBlueCount(event);
                    break;
                default:
                    particles.get(event.part1).BoundaryCollide(event);
                    calAction.colType = Collision.PARTICLE_1;
                    // plays a wall collision sound
                    AudioCore.getInstance().randomBoundaryCollision();
                    break;
            }
        } catch (Exception err) {
            Main.reportError("Unexpected error in Physics:PerformEvent", err);
        }
        return calAction;
    }


    double nextUpdateRDF = 0, timeStepRDF = 0;
    private Statistic cumulStatBlueCount; //extra stat just for the distribution of blue number


    /**
     * Sets the radial distribution function timestep to the shortest predicted collision interval
     * multiplied by the RDF multiplier, and updates the next RDF time.
     */
    void setRDFUpdateIntervals() {
        double time;
        Prediction prediction;

        time = Double.MAX_VALUE;
        // This takes the shortest nonzero predicted collision time of the three colors. If all
        // three are zero, time stays at Double.MAX_VALUE.
        for (int statColor = 0; statColor < Const.NUMBER_OF_COLOR_GROUPS; statColor++) // find the least possible collsiion score.
        {
            prediction = Predictor.getPrediction(Const.TIME, statColor, false);
            if (prediction.avg < time && prediction.avg != 0)
                time = prediction.avg;
        }

        // For example, a shortest time of 2.0 and a multiplier of 0.5 give a sample every 1.0.
        timeStepRDF = time * GUIGlobal.rdfMultiplier;
        nextUpdateRDF = currSimTime + timeStepRDF;
    }

    /**
     * Private method.
     * Executes the radial distribution function calculation.
     * Add the combination of every pair of particles to the stat.
     *
     * @param simTime the simulation time.
     */
    private void statUpdateRDF(double simTime) {
        StatElem pairStat = new StatElem(0, 1);
        int blueNum = 0;
        int redNum = 0;

        // This checks that every particle is red or blue. Any other color throws before pairs are
        // sampled.
        for (int i = 0; i < particles.size(); i++) { // cumbersome, but works.
            Particle part1 = particles.get(i);
            if (part1.color() == Const.RED)
                redNum++;
            else if (part1.color() == Const.BLUE)
                blueNum++;
            else
                throw new RuntimeException("Unknown color in particle while calculating radial distribution function");
        }

        boolean useCrossColor = useCrossColorForRadialDistributionFunction;
        int statName = Const.RDF;

        for (int i = 0; i < particles.size(); i++) {
            for (int j = i + 1; j < particles.size(); j++) {
                Particle part1 = particles.get(i);
                Particle part2 = particles.get(j);
                part1.GetInstStat(pairStat, part2, statName, simTime);

                // A same-color pair is added twice, once for each member, so the stat counts both
                // ends of the pair.
                if (part1.color() == part2.color()) { // update the appropriate color.
                    cumulStat[statName][part1.color()].Add(pairStat, part1.color());
                    cumulStat[statName][part2.color()].Add(pairStat, part2.color());
                }

                if (!useCrossColor) { // update the both color.
                    cumulStat[statName][Const.BOTH].Add(pairStat, part1.color());
                    cumulStat[statName][Const.BOTH].Add(pairStat, part2.color());
                } else if (part1.color() != part2.color() && part1.color() == Const.RED) { // cross color
                    cumulStat[statName][Const.BOTH].Add(pairStat, part1.color());
                    cumulStat[statName][Const.BOTH].Add(pairStat, part2.color());
                }
            }
        }
    }

    /**
     * Private method. Sets up the blue number distribution statistic from the current particle number
     * and resets it.
     * @param simulationTime the simulation time at which counting starts
     */
    private void StatInitBlueCount(double simulationTime) {
        int minBlueCount = 0;
        int maxBlueCount = GetNumParticles();
        cachedTotalCount = GetNumParticles();
        // numBlueBins is half the particle count. For example, 50 particles give 25 bins over
        // counts 0 to 50.
        maxBlueCount = (maxBlueCount % 1 == 0) ? maxBlueCount : maxBlueCount + 1; //no trailing fraction
        int numBlueBins = maxBlueCount / 2;
        cumulStatBlueCount = new Statistic(minBlueCount, maxBlueCount, numBlueBins, Const.NUMPARTS);
        StatResetBlueCount(simulationTime);
    }

    private synchronized void StatResetBlueCount(double simulationTime) {
        // If the particle count changed since the last build, the bin range is stale, so the
        // statistic is rebuilt. The rebuild ends in this method again, taking the else branch.
        if (GetNumParticles() != cachedTotalCount) {
            StatInitBlueCount(simulationTime);    //rebuilds the statistic when particle number changes, which also resets it
        } else {
            cumulStatBlueCount.ResetBins();
            blueCount = 0;
            for (Particle particle : particles) {
                if (particle.color() == Const.BLUE)
                    blueCount++;
            }
            lastUpdateBlueCountTime = simulationTime;
        }
    }

    private int cachedTotalCount = -1;
    private int blueCount = -1;
    private double lastUpdateBlueCountTime = 0;

    private void StatUpdateBlueCount(EventInfo event) {
        if (event.deltaBlue != 0) {
            double timeInterval = event.colTime - lastUpdateBlueCountTime;
            lastUpdateBlueCountTime = event.colTime;
            // Each count is weighted by how long it lasted. For example, a count of 10 held from
            // time 2.0 to 2.5 adds (10, 0.5) before the count changes.
            StatElem data = new StatElem(blueCount, timeInterval);
            blueCount += event.deltaBlue;
            cumulStatBlueCount.Add(data, Const.BLUE);
            // After every change the running count is checked against a full recount, and a
            // mismatch throws.
            auditBlueCount();
        }

    }

    private void auditBlueCount() {
        synchronized (this) {
            int blueCount = 0;
            for (Particle particle : particles)
                if (particle.color() == Const.BLUE) blueCount++;
            if (this.blueCount != blueCount)
                throw new RuntimeException("Inconsistent blue count!");
        }
    }

    //update the statistics for the collision between the
    //two particles involved in this collision, called before the collision is performed
    private void StatUpdate(EventInfo event) {
        try {
            // The row is stamped with the scheduled time, not the event time. Statistics at that
            // moment reflect every event before it.
            if (runAvgStarted && event.colTime > nextUpdateRA) {
                UpdateRunAvg(nextUpdateRA);
                nextUpdateRA += timeStepRA;
            }
            if (posFileStarted && event.colTime > nextUpdatePF) {
                UpdatePosFile(nextUpdatePF);
                nextUpdatePF += timeStepPF;
            }

            if (event.colType == EventInfo.EVENT_COL) {
                Particle part1 = particles.get(event.part1);
                Particle part2 = particles.get(event.part2);
                part1.UpdateStats(event);
                part2.UpdateStats(event);

                // Each particle adds to its own color and to the combined stat (index BOTH).
                for (int i = 0; i < numCurrStats; i++) {
                    StatElem p1stat = part1.GetStat(i);
                    StatElem p2stat = part2.GetStat(i);

                    cumulStat[i][part1.color()].Add(p1stat, part1.color());
                    cumulStat[i][part2.color()].Add(p2stat, part2.color());
                    cumulStat[i][Const.BOTH].Add(p1stat, part1.color());
                    cumulStat[i][Const.BOTH].Add(p2stat, part2.color());
                }
            } else { //particle hit a boundary
                // Periodic arenas have no walls, so wall events add no bounce or pressure
                // statistics.
                if (!arena.periodic) {
                    Particle part1 = particles.get(event.part1);
                    part1.UpdateStats(event);
                    // Bounce statistics occupy indices XVEL to XVEL - 1 + dimension, one per axis.
                    for (int i = Const.XVEL; i < Const.XVEL + arena.dimension; i++) //loop through possible bounces
                    {
                        StatElem p1stat = part1.GetStat(i);
                        cumulStat[i][part1.color()].Add(p1stat, part1.color());
                        cumulStat[i][Const.BOTH].Add(p1stat, part1.color());
                    }

                    //add to left or right pressure
                    if (event.colType == EventInfo.EVENT_NONPER) {
                        if (event.side == EventInfo.SIDE_LEFT)
                            leftPressure[part1.color()].Add(Math.abs(part1.GetXMom()),
                                    part1.rad(), event.colTime);
                        else if (event.side == EventInfo.SIDE_RIGHT)
                            rightPressure[part1.color()].Add(Math.abs(part1.GetXMom()),
                                    part1.rad(), event.colTime);
                    }
                }
            }
        } catch (Exception err) {
            Main.reportError("Unexpected error in Physics:StatUpdate", err);
        }
    }

    //insert appropriate times in our calendar, call after the event is performed
    protected void CalUpdate(EventInfo action) {
        try {
            // The action is marked in the calendar before any entry is rewritten. FindMinimum at
            // the end must run after every Update so that NextEventTime reflects the new entries.
            cal.MarkEventToUpdate(action);
            Particle part1, part2, part_i;
            EventInfo event = null;
            switch (action.colType) {
                // Case PARTICLE_1: one particle bounced off a wall. Its pair times with every other
                // particle and its own next wall time are refreshed, which is O(n).
                case Collision.PARTICLE_1: // only one particle has changed
                    part1 = particles.get(action.part1);
                    for (int i = 0; i < particles.size(); i++)
                    {
                        if (i != action.part1) {
                            part_i = particles.get(i);
                            event = part1.PredCol(part_i);
                            cal.Update(EventInfo.EVENT_COL, action.part1, i, event.side, event.colTime);
                        }
                    }
                    event = part1.PredBoundaryCol();
                    cal.Update(event.colType, action.part1, 0, event.side, event.colTime);
                    break;
                // Case PARTICLE_2: two particles collided. Both are re-predicted against everyone
                // else and against the walls.
                case Collision.PARTICLE_2: //two particles has changed
                    part1 = particles.get(action.part1);
                    part2 = particles.get(action.part2);
                    for (int i = 0; i < particles.size(); i++) {
                        if (i != action.part2 && i != action.part1) {
                            part_i = particles.get(i);

                            event = part1.PredCol(part_i);
                            cal.Update(EventInfo.EVENT_COL, action.part1, i, event.side, event.colTime);

                            event = part2.PredCol(part_i);
                            cal.Update(EventInfo.EVENT_COL, action.part2, i, event.side, event.colTime);
                        }
                    }
                    //a particle that just collided will be correpondent in the calendar
                    //with another particle that it just collided with.  -  don't want this collision
                    // to occur again for a while because of double collision problem
                    cal.Update(EventInfo.EVENT_COL, action.part1, action.part2, EventInfo.SIDE_NONE, Double.MAX_VALUE);

                    // In a periodic arena the same pair can meet again across the wrap, so their
                    // real next contact is predicted again.
                    if (arena.periodic) {
                        //unless in periodic arena they will collide tonow if  they are heading to each other
                        event = part1.PredCol(part2);
                        cal.Update(EventInfo.EVENT_COL, action.part1, action.part2, event.side, event.colTime);
                    }

                    event = part1.PredBoundaryCol(); //update both boundary collisions
                    cal.Update(event.colType, action.part1, 0, event.side, event.colTime);
                    event = part2.PredBoundaryCol();
                    cal.Update(event.colType, action.part2, 0, event.side, event.colTime);
                    break;
                // Case PARTICLE_ALL stores each pair once, with the higher index first and j < i,
                // which matches case EVERYTHING.
                case Collision.PARTICLE_ALL: // all particle pairs
                    for (int i = 0; i < particles.size(); i++) {
                        part1 = particles.get(i);
                        for (int j = 0; j < i; j++) {
                            event = part1.PredCol(particles.get(j));
                            cal.Update(EventInfo.EVENT_COL, i, j, event.side, event.colTime);
                        }
                    }
                    break;
                // Case BOUNDARY_ALL: only the walls changed (barrier added or removed, or hole
                // resized). Pair predictions are kept.
                case Collision.BOUNDARY_ALL: // the walls have changed
                    for (int i = 0; i < particles.size(); i++) {
                        event = particles.get(i).PredBoundaryCol();
                        cal.Update(event.colType, i, 0, event.side, event.colTime);
                    }
                    break;
                // Case EVERYTHING rebuilds every pair and every wall prediction, which is O(n^2).
                // It is used after particles are added, reversed or their momenta rescaled.
                case Collision.EVERYTHING: // all particle pairs and all boundary collisions
                    for (int i = 0; i < particles.size(); i++) {
                        part1 = particles.get(i);
                        for (int j = 0; j < i; j++) {
                            event = part1.PredCol(particles.get(j));
                            cal.Update(EventInfo.EVENT_COL, i, j, event.side, event.colTime);
                        }
                        event = part1.PredBoundaryCol();
                        cal.Update(event.colType, i, 0, event.side, event.colTime);
                    }
                    break;
                // Case PISTON_ALL: the piston moved. PredBoundaryCol may return null here, and such
                // particles keep their old entry.
                case Collision.PISTON_ALL: // the piston has moved
                    for (int i = 0; i < particles.size(); i++) {
                        event = particles.get(i).PredBoundaryCol();
                        if (event != null)
                            cal.Update(event.colType, i, 0, event.side, event.colTime);
                    }
                    break;
                // Case RESORT, after removal, changes no entries here. The calendar was already
                // shrunk before this call.
                default:
                    break;
            }
            cal.FindMinimum();
        } catch (Exception err) {
            Main.reportError("Unexpected error in Physics:CalUpdate", err);
        }
    }

    //insert new Element with particle info and statistics for a Queue
    private QElement UpdateQ() {
        try {
            QElement newFrame = new QElement(particles.size());
            newFrame.simTime = currSimTime;
            newFrame.timeStep = misc.timeStep;

            if (misc.rainbowMode != -1) //insert bin number instead of color
            {
                // In rainbow mode each particle's bin number replaces its color. The bins are
                // refilled every frame, because values change as particles move.
                Statistic rainbowStat = instStat[misc.rainbowMode][activeStat.color];
                rainbowStat.ResetBins(); //every particle's color will change each time
                for (int i = 0; i < particles.size(); i++) {
                    particles.get(i).binNum = rainbowStat.Add(particles.get(i).GetInstStat(
                            misc.rainbowMode, currSimTime), particles.get(i).color());
                }
            }
            for (int i = 0; i < particles.size(); i++) //set info for all spheres
            {
                newFrame.pInfo[i] = particles.get(i).GetState();
            }

            newFrame.pistonInfo = piston.GetState(arena.divideStatus);

            if (arena.periodic) {
                newFrame.lPress = GetVirialPressure(activeStat.color);
                newFrame.rPress = 0.0;
            } else if (activeStat.color != Const.BOTH) {
                newFrame.lPress = leftPressure[activeStat.color].GetAvg(currSimTime);
                newFrame.rPress = rightPressure[activeStat.color].GetAvg(currSimTime);
            } else { //when using the divider, we crearly need to use both pressures
                newFrame.lPress = leftPressure[Const.RED].GetAvg(currSimTime) + leftPressure[Const.BLUE].GetAvg(currSimTime);
                newFrame.rPress = rightPressure[Const.RED].GetAvg(currSimTime) + rightPressure[Const.BLUE].GetAvg(currSimTime);
            }
            // The active statistic is recomputed only when update is set. Otherwise the frame
            // reuses the last bins.
            if (activeStat.name == Const.NO_STAT)
                activeStat.bins = null;
            else if (activeStat.update) {
                if (activeStat.type == Const.INST)
                    updateInstantaneousDistribution(activeStat.name, activeStat.color, currSimTime);
                else {
                    Statistic currStat = (cumulStat[activeStat.name][activeStat.color]);
                    activeStat.bins = currStat.GetDistrib();
                    activeStat.avg = currStat.GetAvg(activeStat.name);
                    activeStat.wid = currStat.GetWid(activeStat.name);
                }
            }
            try {
                // The frame gets a copy, so later changes to activeStat do not change queued
                // frames.
                newFrame.stat = (StatInfo) (activeStat.clone());
            } catch (CloneNotSupportedException err) {
                Main.reportError("ActiveStat info could not be copied to put "
                        + "on the queue in Physics:UpdateQ", err);
            }
            return newFrame;
        } catch (Exception err) {
            Main.reportError("Unexpected error in Physics:UpdateQ", err);
        }
        return null;
    }


    private void updateInstantaneousDistribution(int stat, int statColor, double time) {
        int i;
        // Ordinary statistics bin each particle of the chosen color. Color BOTH takes all
        // particles.
        if (stat != Const.RDF) {
            Statistic currStat = (instStat[stat][statColor]);
            currStat.ResetBins();
            for (i = 0; i < particles.size(); i++)
                if (statColor == Const.BOTH || particles.get(i).color() == statColor)
                    currStat.Add(particles.get(i).GetInstStat(stat, time),
                            particles.get(i).color());
            if (stat == activeStat.name && statColor == activeStat.color)
            {
                // When both colors are shown, the red and blue averages are computed next to the
                // selected distribution.
                if (GUIGlobal.showBothStats) {
                    Statistic redStat = instStat[stat][Const.RED];
                    redStat.ResetBins();
                    for (i = 0; i < particles.size(); i++)
                        if (particles.get(i).color() == Const.RED)
                            redStat.Add(particles.get(i).GetInstStat(stat, time),
                                    particles.get(i).color());

                    activeStat.avgByColor[Const.RED] = redStat.GetAvg(stat);

                    Statistic blueStat = instStat[stat][Const.BLUE];
                    blueStat.ResetBins();
                    for (i = 0; i < particles.size(); i++)
                        if (particles.get(i).color() == Const.BLUE)
                            blueStat.Add(particles.get(i).GetInstStat(stat, time),
                                    particles.get(i).color());

                    activeStat.avgByColor[Const.BLUE] = blueStat.GetAvg(stat);
                }
                activeStat.bins = currStat.GetDistrib();
                activeStat.avg = currStat.GetAvg(stat);
                activeStat.wid = currStat.GetWid(stat);
            }
        } else {
            Statistic currStat = (instStat[stat][statColor]);
            currStat.ResetBins();

            int blueNum = 0;
            int redNum = 0;

            for (i = 0; i < particles.size(); i++) { // cumbersome, but works.
                Particle part1 = particles.get(i);
                if (part1.color() == Const.RED)
                    redNum++;
                else if (part1.color() == Const.BLUE)
                    blueNum++;
                else
                    throw new RuntimeException("Unknown color in particle while calculating radial distribution function");
            }

            boolean useCrossColor = useCrossColorForRadialDistributionFunction, useThisPair;

            for (i = 0; i < particles.size(); i++) {
                for (int j = i + 1; j < particles.size(); j++) {
                    Particle part1 = particles.get(i);
                    Particle part2 = particles.get(j);
                    useThisPair = false;
                    useThisPair |= (part1.color() == statColor && part2.color() == statColor);
                    if (useCrossColor)
                        useThisPair |= (statColor == Const.BOTH && part1.color() == Const.RED && part2.color() == Const.BLUE);
                    else
                        useThisPair |= (statColor == Const.BOTH);
                    if (useThisPair) {
                        // If this is not the active statistic, the simulation is advanced to the
                        // sample time before pairs are measured.
                        if (stat != activeStat.name || statColor != activeStat.color) // if this is not the active stat, advance the simulation to simtime.
                            AdvanceToTime(time);
                        StatElem statElem = (particles.get(i).GetInstStat(particles.get(j), stat, time));
                        currStat.Add(statElem, particles.get(i).color()); //number of similar pairs, clumsy, would be better if only a red and blue vector were recorded.
                        currStat.Add(statElem, particles.get(j).color());
                    }
                }
            }
            if (stat == activeStat.name && statColor == activeStat.color) {
                if (GUIGlobal.showBothStats) {
                    Statistic redStat = (instStat[activeStat.name][Const.RED]);
                    redStat.ResetBins();

                    for (i = 0; i < particles.size(); i++)
                        if (particles.get(i).color() == Const.RED)
                            redStat.Add(particles.get(i).GetInstStat(activeStat.name, currSimTime),
                                    particles.get(i).color());

                    activeStat.avgByColor[Const.RED] = redStat.GetAvg(activeStat.name);

                    Statistic blueStat = (instStat[activeStat.name][Const.BLUE]);
                    blueStat.ResetBins();

                    for (i = 0; i < particles.size(); i++)
                        if (particles.get(i).color() == Const.BLUE)
                            blueStat.Add(particles.get(i).GetInstStat(activeStat.name, currSimTime),
                                    particles.get(i).color());

                    activeStat.avgByColor[Const.BLUE] = blueStat.GetAvg(activeStat.name);
                }
                activeStat.bins = currStat.GetDistrib();
                activeStat.avg = currStat.GetAvg(activeStat.name);
                activeStat.wid = currStat.GetWid(activeStat.name);
            }
        }
    }

    //adds numPart number of particles to the arena
    private void CreateParticles(int numPart, int rad, double mass, int color, double avgVel) {
        try {
            //returns if not enough space
            int diam = 2 * rad;
            if (arena.xLen <= diam)
                return;
            if ((arena.dimension > 1) && (arena.yLen <= diam)) return;
            if ((arena.dimension > 2) && (arena.zLen <= diam)) return;
            double xmin = 0, xlen = 0;
            double ymin = 0, ylen = 0;
            double zmin = 0, zlen = 0;
            // With a barrier (status HOLE or FULL), reds start in the left half and blues in the
            // right, clear of the divider and the walls. For example, with xLen 100, divideRad 2
            // and rad 5, reds get x from 5 up to 5 + 38.
            if (arena.divideStatus != Const.NONE && arena.divideStatus != Const.PISTON) {
                if (color == Const.RED) {
                    xmin = rad;
                    xlen = .5 * arena.xLen - misc.divideRad - 2 * rad;
                } else {
                    xmin = .5 * arena.xLen + misc.divideRad + rad;
                    xlen = .5 * arena.xLen - misc.divideRad - 2 * rad;
                }
            } else {
                xmin = rad;
                xlen = arena.xLen - 2 * rad;
            }
            // With the piston, particles must start below its current position.
            if (arena.divideStatus == Const.PISTON) //piston
            {
                ymin = rad;
                ylen = piston.getPosition() - 2 * rad;
            } else if (arena.dimension > 1) {
                ymin = rad; //xmin, xlen, ymin, ylen... set so that no overlap at walls
                ylen = arena.yLen - 2 * rad;
            }
            if (arena.dimension > 2) {
                zmin = rad;
                zlen = arena.zLen - 2 * rad;
            }

            double x = 0, y = 0, z = 0;
            int attemptCounter;
            Particle newPartObj;

            boolean randomFailed = false;
            for (int i = 0; i < numPart && !randomFailed; i++) // repeat number of times equal to numPart
            {
                newPartObj = null;
                attemptCounter = 0;

                // Each particle gets up to PARTICLE_FAIL_LIMIT random positions. If all fail, the
                // rest of the batch is dropped and the particles already placed stay.
                while (newPartObj == null && attemptCounter++ < Const.PARTICLE_FAIL_LIMIT) // find random locatin
                {
                    x = (Math.random() * xlen) + xmin;
                    if (arena.dimension > 1)
                        y = (Math.random() * ylen) + ymin;
                    if (arena.dimension > 2)
                        z = (Math.random() * zlen) + zmin;
                    newPartObj = TryToAddParticle(x, y, z, -1, -1, rad, mass, color, avgVel, true);
                }
                if (newPartObj == null) // the program is giving up taking random loctions.
                    randomFailed = true;
                else
                    particles.add(newPartObj);
            }
        } catch (Exception err) {
            Main.reportError("Unexpected error in Physics:CreateParticles", err);
        }
    }


    private Particle TryToAddParticle(double x, double y, double z, double theta, double phi, int rad, double mass, int color, double vel, boolean quickFail) {
        Particle newPartObj = null;
        try {
            // Particles above the piston are moved just below it, along y in 2D and 3D or along x
            // in 1D.
            if (arena.divideStatus == Const.PISTON) { // pushes the particles onto the piston.
                if ((arena.dimension == 2 || arena.dimension == 3) && y + rad > GUIGlobal.physics.getPiston().getPosition())
                    y = GUIGlobal.physics.getPiston().getPosition() - 2 * rad;
                else if (arena.dimension == 1 && x + rad > GUIGlobal.physics.getPiston().getPosition()) // pushes onto piston.
                    x = GUIGlobal.physics.getPiston().getPosition() - 2 * rad;
            }
            // Unused coordinates are zeroed, so overlap checks ignore them.
            if (arena.dimension < 3) z = phi = 0;
            if (arena.dimension < 2) y = 0;

            double initX = x, initY = y, initZ = z;

            boolean failed;
            double ang = 0;
            double currRad = Const.newRadius(rad, ang);
            double ang2 = 0;
            double phiRad = 0;
            double phiStep = 0, phiLim = 2 * Math.PI;
            // The search step is a quarter radius. Rings around the start point grow with
            // Const.newRadius, and the search gives up once the ring radius passes 2 * rad.
            double stepSize = Const.PARTICLE_STEPSIZE * rad;
            //added to not check every point on a sphere's surface
            do // searches around the initial location if it fails
            {
                failed = false;
                failed = Particle.CheckBoundaryOverlap(x, y, z, rad);

                for (int i = 0; i < particles.size() && !failed; i++)
                    failed = particles.get(i).CheckOverlap(x, y, z, rad);
                // With quickFail set, only the given point is tried. Otherwise a failed spot moves
                // to the next point on the current ring.
                if (failed && !quickFail) {
                    if (arena.dimension == 1) {
                        x = initX + currRad * Math.cos(ang);
                        ang += Math.PI;
                        currRad = Const.newRadius(rad, ang);
                    } else if (arena.dimension == 2) {
                        x = initX + currRad * Math.cos(ang);
                        y = initY + currRad * Math.sin(ang);
                        ang += Const.angStep(rad, currRad);
                        currRad = Const.newRadius(rad, ang);
                    } else {
                        x = initX + currRad * Math.cos(ang);
                        y = initY + currRad * (Math.sin(ang) * Math.cos(ang2));

                        z = initZ + currRad * (Math.sin(ang) * Math.sin(ang2));
                        phiRad = Math.abs(currRad * Math.sin(ang));
                        if (ang2 > phiLim || phiRad < stepSize) {
                            ang2 = 0;
                            ang += Const.angStep(rad, currRad);
                            currRad = Const.newRadius(rad, ang);
                            phiRad = Math.abs(currRad * Math.sin(ang));
                            phiStep = stepSize / phiRad;
                        } else ang2 += phiStep;
                    }
                    if (currRad > 2 * rad) // if the particle is trapped.  always bail out at the second ring.
                        quickFail = true;
                }
            } while (failed && !quickFail);
            if (failed) return null;


            double xVel = 0.0, yVel = 0.0, zVel = 0.0;
            double dirTh, dirPh; // random direction.

            if (theta == -1) {
                dirTh = Math.random() * 2 * Math.PI;
                // acos(1 - 2u) gives polar angles evenly spread over the sphere.
                dirPh = Math.acos(1 - 2 * Math.random());
            } else {
                dirTh = theta;
                dirPh = phi;
            }
            if (arena.dimension == 1) // sets velocity depending on the dimension selected
            {
                double dir = Math.cos(dirTh);
                // In 1D only the sign of cos(theta) is used. The speed is always vel.
                if (dir < 0.0)
                    xVel = -vel;
                else
                    xVel = vel;
                newPartObj = new Particle1D(x, xVel, rad, mass, color, currSimTime);
                return newPartObj;
            } else if (arena.dimension == 2) {
                xVel = Math.cos(dirTh) * vel;
                yVel = Math.sin(dirTh) * vel;
                newPartObj = new Particle2D(x, y, xVel, yVel, rad, mass, color, currSimTime);
                return newPartObj;
            } else { // if dimension == 3
                xVel = Math.sin(dirPh) * Math.cos(dirTh) * vel;
                yVel = Math.sin(dirPh) * Math.sin(dirTh) * vel;
                zVel = Math.cos(dirPh) * vel;
                newPartObj = new Particle3D(x, y, z, xVel, yVel, zVel, rad, mass, color, currSimTime);
                return newPartObj;
            }
        } catch (Exception err) {
            Main.reportError("Unexpected error in Physics:TryToAddParticle", err);
        }
        return newPartObj;
    }

    private double GetVirialPressure(int whichColor) {
        // whichColor is not used. The same virial pressure is returned for every color.
        return virialPressure.GetPress(currSimTime);
    }

    public synchronized void startPositionFile(double timeStep, File file) throws FileNotFoundException {
        int i, j;
        Particle tmp;
        posFileStarted = true;
        posFile = new PrintStream(new FileOutputStream(file));
        timeStepPF = timeStep;
        nextUpdatePF = currSimTime + timeStepPF;
        posFile.print("Particle #,Mass(" + Units.getLabel(Units.MASS) + ")," +
                "Radius(" + Units.getLabel(Units.LENGTH) + ")\n");
        for (i = 0; i < particles.size(); i++) {
            tmp = particles.get(i);
            posFile.print((i + 1) + ", " + Units.toDisp(Units.MASS, tmp.GetMass()) + ", "
                    + Units.toDisp(Units.LENGTH, tmp.GetRad()) + "\n");
        }
        posFile.print("\n\n\nNOTE: All positions are in " +
                Units.getLabel(Units.LENGTH) + " and all momenta are in "
                + Units.getLabel(Units.MOMENTUM) + "\n\n\n");
        posFile.print("Particle #,");
        // Each particle gets 2 * dimension columns: position then momentum.
        for (i = 1; i <= particles.size(); i++)
            for (j = 0; j < arena.dimension * 2; j++)
                posFile.print(i + ", ");
        posFile.print("\nStatistic,");
        for (i = 1; i <= particles.size(); i++) {
            posFile.print("x, ");
            if (arena.dimension > 1) posFile.print("y, ");
            if (arena.dimension > 2) posFile.print("z, ");
            posFile.print("px, ");
            if (arena.dimension > 1) posFile.print("py, ");
            if (arena.dimension > 2) posFile.print("pz, ");
        }
        posFile.print("\n");
        posFile.print("Time,\n");
        UpdatePosFile(currSimTime);
        // The next position row is due one interval after the starting row.
        nextUpdatePF = currSimTime + timeStepPF;
    }

    private void UpdatePosFile(double time) {
        posFile.print(Units.toDisp(Units.TIME, time) + ", ");
        Particle part;
        for (int i = 0; i < particles.size(); i++) {
            part = particles.get(i);
            posFile.print(Units.toDisp(Units.LENGTH, part.GetX()) + ", ");
            if (arena.dimension > 1) posFile.print(Units.toDisp(Units.LENGTH, part.GetY()) + ", ");
            if (arena.dimension > 2) posFile.print(Units.toDisp(Units.LENGTH, part.GetZ()) + ", ");
            posFile.print(Units.toDisp(Units.MOMENTUM, part.GetXMom()) + ", ");
            if (arena.dimension > 1) posFile.print(Units.toDisp(Units.MOMENTUM, part.GetYMom()) + ", ");
            if (arena.dimension > 2) posFile.print(Units.toDisp(Units.MOMENTUM, part.GetZMom()) + ", ");
        }
        posFile.print("\n");
    }

    public synchronized void stopPositionFile() {
        posFile.close();
        posFile = null;
        posFileStarted = false;
        nextUpdatePF = -1;
    }


    public Piston getPiston() {
        return piston;
    }

    public Thermostat getThermostat() {
        return thermostat;
    }


    public double calculateCompressionLimit() // return the greatest possible compression percentage that would still scan the arena.
    {
        double totalParticleVolume = 0,
                independentArenaSize = 0,
                biggestDiameter = 0,
                pistonArenaSize = 0;

        switch (GUIGlobal.dimension) { // gets volume of the particle sperically depending oni deimsnion and sets the maim independent.
            case 1:
                pistonArenaSize = GUIGlobal.xSize;
                for (int i = 0; i < particles.size(); i++) {
                    double diameter = 2 * particles.get(i).rad();
                    if (diameter > biggestDiameter)
                        biggestDiameter = diameter;
                    totalParticleVolume += diameter;
                }
                independentArenaSize = 1.0;
                break;
            case 2:
                pistonArenaSize = GUIGlobal.ySize;
                for (int i = 0; i < particles.size(); i++) {
                    double diameter = 2 * particles.get(i).rad();
                    if (diameter > biggestDiameter)
                        biggestDiameter = diameter;
                    totalParticleVolume += diameter * diameter;
                }
                independentArenaSize = GUIGlobal.xSize;
                break;
            case 3:
                pistonArenaSize = GUIGlobal.ySize;
                for (int i = 0; i < particles.size(); i++) {
                    double diameter = 2 * particles.get(i).rad();
                    if (diameter > biggestDiameter)
                        biggestDiameter = diameter;
                    totalParticleVolume += diameter * diameter * diameter;
                }
                independentArenaSize = GUIGlobal.xSize * GUIGlobal.zSize;
                break;
        }

        // The densest packing height is the total particle volume divided by the cross-section,
        // plus one largest diameter, capped at the arena length. For example, in 2D two particles
        // of radius 5 give a volume of 200. With xSize 100 that is 2, plus 10 is 12, which is 10%
        // of ySize 120.
        double minimumLength = totalParticleVolume / independentArenaSize; // gets the lowest length the piston could reach based on area.

        minimumLength += biggestDiameter; // leaves room for the biggest particle.
        if (minimumLength > pistonArenaSize) // no numbers can make it larger than the arena.
            minimumLength = pistonArenaSize;

        return 100.0 * minimumLength / pistonArenaSize;
    }


    public synchronized void reverseParticles() {
        for (Particle particle : particles) {
            particle.xVel = -particle.xVel;
            particle.yVel = -particle.yVel;
            particle.zVel = -particle.zVel;
        }
        // Reversed velocities change every predicted time, so the whole calendar is rebuilt.
        CalUpdate(new EventInfo(Collision.EVERYTHING));
    }

    public QElement takeQElement() throws InterruptedException {
        return displayQ.take();
    }

}
