package boltzmann;

import boltzmann.audio.AudioCore;

/**
 * Represents a single particle with position and velocity in 1D.
 */

//----------------------------------------------------------------------------//

public class Particle1D extends Particle
{
	/**
	 * Builds a 1D particle; y and z positions and velocities are always zero. In a periodic arena
	 * the position is wrapped into range and bit 1 of bFlag is set when the particle lies within
	 * one radius of the left edge, so its image must be checked across the boundary.
	 */
	public Particle1D(double x, double xVel, int rad, double mass,
		int color, double initTime)
	{
		super(x,0,0,xVel,0,0,rad,mass,color,initTime);
		

		if (arena.periodic==true)
		{
            // A negative start position is shifted by one arena length, so x = -3 with xLen = 100
            // becomes 97.
            if (this.x < 0) {
                this.x += arena.xLen;
            }
			if (this.x<rad) bFlag |= 1;
			else
			if (arena.xLen - this.x<rad)
			{
				// A particle overlapping the right edge is stored as its image left of zero, so x
				// = 98 with rad 5 and xLen 100 becomes -2, which then sets the boundary flag.
				this.x -= arena.xLen;
				if (this.x<rad) bFlag |= 1;
			}
		}
	}
	
	public double GetVirial(Particle other)
	{
        /* Method is invoked during a collision to find the total virial of a 
         * collision of a particle with any particle (either a hard sphere
         * or a barrier particle). Assumes that neither particle has been advanced
         * to any time (i.e in 1D, the positions and velocities are all at t0)
         */
        double dX = other.x - x;

        //If periodic, ensure that we are using actual separation, not mod shift
        if (arena.periodic==true)
		{
			// Shifts dX by one arena length when the raw gap is longer than the span across the
			// wrap, so the virial uses the image nearest to the other particle.
			if (dX > arena.xLen-other.rad-rad) dX -= arena.xLen;
			if (dX < -arena.xLen+other.rad+rad) dX += arena.xLen;
		}

        // The 1D virial is separation times relative velocity along x, with no y or z terms.
        return dX*(other.xVel-xVel);
	}
	
	public void MoveToTime(double time)
	{
        // Moves the particle to an arbitrary time during free flight
        // "Virtually" moves the particle by calculating its future c.o.m. position
        // Follows from:
        //   x(t)=x0+v.(t-t0)

		double dt = time-t0;
		
		// Only x moves; cumTime keeps the free-flight time since the last collision for the
		// statistics.
		x += xVel*dt;
        //Velocity is same as at t0 for time-translation invariant region
		
		t0 = time;
		cumTime += dt;
	}

	int errorCount=0;
	
	/**
	 * Returns the earliest particle-particle collision as a type 0 event. Both particles are
	 * compared at the later of their two t0 values without being moved.
	 */
	public EventInfo PredCol(Particle target)
	{
        //In 1D everything is shared on one axis - there can only be a collision
        // if c.o.m. approaching. Vars used in colission detect and resolve same as 2D.
		EventInfo event=null;

		double currTime;
		double dX,dVx;
		
		//Assume the earlier particle is advanced to the later of the two times t0
		if (t0 > target.t0)
		{
			// The target is projected forward to this particle's t0; its stored state is not
			// changed.
			currTime = t0;
			dX = x-(target.x+target.xVel*(currTime-target.t0));
			dVx = xVel-target.xVel;
		} else
		{
			currTime = target.t0;
			dX = x+xVel*(currTime-t0)-target.x;
			dVx = xVel-target.xVel;
		}
		
		double Dc = rad+target.rad;
		
		if (arena.periodic==false)
			event = new EventInfo(EventInfo.EVENT_COL,PredCol(dX,dVx,Dc,currTime),0,0,EventInfo.SIDE_NONE);
		else
		{
            // In periodic regions we need to work about predicting collision
            // using multiple images.
			EventInfo[] image = new EventInfo[2];
			int numToCheck = 0;

            // Each image created through a system of flags. In 1D, identical
            // to 2D case just with simpler coding to only account for position
            // on an axis, only showing x.

			boolean checkX=false;
			double xAdj=0;
			int xSide=EventInfo.SIDE_LEFT;
			
			image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL,
				PredCol(dX,dVx,Dc,currTime),0,0,EventInfo.SIDE_NONE);

            // An image is checked only when exactly one of the two particles has the boundary bit
            // set, since only then can they touch across the wrap.
            if (((bFlag & 1)^(target.bFlag & 1)) == 1)
				checkX = true;
			if (checkX == true)
			{
				// Shifting dX by ±xLen puts the target on the same side of the wrap as this
				// particle.
				xAdj = (bFlag & 1)==1?arena.xLen:-arena.xLen;
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL,
					PredCol(dX+xAdj,dVx,Dc,currTime),0,0,xSide);
			}
			event = image[0];
			// The image event wins only when it is strictly earlier; on a tie the direct event is
			// kept.
			if (numToCheck==2 && image[1].colTime < event.colTime)
				event = image[1];
		}
		
		// If the collision is predicted to occur in the past, some other
        // process has failed.
		if (event.colTime < currTime)
			Main.reportError("Particle-Particle collision predicted in the past",
				new RuntimeException("Particle1D:PredCol, event.colTime<currTime"));
		
		return event;
	}
	
	/**
	 * Returns an absolute collision time, or Double.MAX_VALUE when the particles separate or miss.
	 * B >= 0 means they are not approaching, so A > 0 whenever the division is reached.
	 */
	private double PredCol(double dX, double dVx, double Dc, double currt0)
	{
        // Again analagous to 2D, we're solving a quadratic to find out if the
        // distance between the two balls, d,  will decrease to the point where
        // d = r1 + r2, i.e. collision. d² satisfies:
        //
        // d² = (dX + t.dVx)² = dX² + 2t(dX.dVx) + t²(dVx.dVx)
        
        //Make our A, B and C terms as we're solving a quadratic
		double B = dX*dVx;
		
		//Exit if they are leaving each other
        if (B >= 0.0) return Double.MAX_VALUE;

        // dVx.dVx
		double A = dVx*dVx;

		// dX.dX - Dc^2
		double C = (dX*dX)-(Dc*Dc);
		
        // Now we check the discriminant of the quadratic formula - if it is
        // negative the particles never meet, so exit.
		double rad = B*B - A*C;
		// A negative discriminant means the closest approach is still wider than Dc.
		if (rad < 0.0) return Double.MAX_VALUE;
		
        // Finally calculate the time for the collision from our terms
		double dt = -(B+Math.sqrt(rad))/A;
		
		// A negative dt means the particles already overlap; the collision is then taken as
		// happening at once, at currt0, not in the past.
		return dt>=0.0?currt0+dt:currt0;
	}
	
    /**
     * Predicts a hit on the piston using the particle radius as the contact distance. The event is
     * always type 6 with side 2.
     */
    public EventInfo PredPistonCol()
	{
        // For Piston-Particle collisons we use adapted logic from the
        // method above, just for the particle and piston at current time.
		double colTime = Double.MAX_VALUE;
		int side = EventInfo.SIDE_RIGHT;
		
		double dC,dX,dVx;
		Piston piston = GUIGlobal.physics.getPiston();
	
        //Collision logic as within PredCol
		dC = rad;
		dX = x-piston.getPositionAtTime(t0);
		dVx = xVel-piston.getVelocityAtTime(t0);
		
		// The first prediction assumes the piston keeps its present velocity.
		colTime = PredCol(dX,dVx,dC,t0);
		
        // If the piston is moving now but won't at collision time, and
        // the particle's xVel is >0...
        
		if (piston.isMoving(t0) && !piston.isMoving(colTime) && xVel > 0.0)
		{
            // ... predict against the piston at rest at its stopping position.
			dVx = xVel;
			// If the piston stops before the predicted hit, the prediction is redone against the
			// fixed stop position, with the particle's own velocity as the closing speed.
			dX = x-piston.getStopPosition();
			colTime = PredCol(dX,dVx,dC,t0);
		}
		
		return new EventInfo(EventInfo.EVENT_PARTPLATE,colTime,0,0,side);
	}

    /**
     * Returns the earliest wall, periodic-crossing, piston or barrier event from t0. A zero
     * velocity gives a MAX_VALUE event, with type 2 when periodic and type 1 otherwise.
     */
    public EventInfo PredBoundaryCol()
	{
        // Similar logic to Particle-Particle collision, but in 1D
        // we simply consider whether the ball will hit a sidewall
		EventInfo event = null;
		EventInfo[] boundary = new EventInfo[2];
		double colTime = Double.MAX_VALUE;
		int side = EventInfo.SIDE_NONE;
		
		int numToCheck=0;

        // Ditto previous method
		if (arena.periodic==true)
		{
			if (xVel==0)
				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,Double.MAX_VALUE,0,0,EventInfo.SIDE_NONE);
			else
			if ((bFlag & 1) == 1)
			{
                // Finding the time that a particle will hit the "virtual wall"
                // that appears at a particle radius in from a real wall
				if (xVel < 0.0) {
					side = EventInfo.SIDE_LEFT;
					// For a flagged particle, x lies between -rad and rad. Moving left it reaches
					// x = -rad, where it has fully crossed and is replaced by its image (type 3).
					colTime = (x+rad)/-xVel;
                } //Offset by rad from left wall
                else {
					side = EventInfo.SIDE_RIGHT;
					colTime = (rad-x)/xVel;
                }//Offset by rad from left wall
				boundary[numToCheck++] = new EventInfo(Collision.EOB,t0+colTime,0,0,side);
			}
			else
			{
				if (xVel < 0.0) {
					side = EventInfo.SIDE_LEFT;
					// An unflagged particle reaching one radius from either edge starts to overlap
					// the wrap and becomes flagged (type 2).
					colTime = (rad-x)/xVel;
                } //Offset by rad from left wall
                else{
					side = EventInfo.SIDE_RIGHT;
					colTime = (arena.xLen-rad-x)/xVel;
                }//Offset by rad from right wall
				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,t0+colTime,0,0,side);
			}
		}
		else
		{
            if (xVel==0)
				boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_NONPER,Double.MAX_VALUE,0,0,EventInfo.SIDE_NONE);
			else
			{
				if (xVel < 0.0) {
					side = EventInfo.SIDE_LEFT;
					colTime = (rad-x)/xVel; //Offset by rad from left wall
                } else {
					side = EventInfo.SIDE_RIGHT;
					colTime = (arena.xLen-rad-x)/xVel;//Offset by rad from right wall
                }
				boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_NONPER,t0+colTime,0,0,side);
				
				// With a piston, its event competes with the wall event; the earlier one is kept.
				if (arena.divideStatus==Const.PISTON)
					boundary[numToCheck++] = PredPistonCol();
				if ((arena.divideStatus==Const.FULL)
					|| (arena.divideStatus==Const.HOLE))
				{
                    //Barrier collisions
					side = -1;
					// A barrier is hit only when approaching from outside it; a particle between
					// the barrier edges gets no barrier event.
					if (x<=barrierLeftX-rad && xVel>0.0)//Offset collision for side diameter
					{
						side = EventInfo.SIDE_LEFT;
						colTime = (barrierLeftX-rad-x)/xVel;
					} else
					if (x>=barrierRightX+rad && xVel<0.0) //Offset collision for side diameter
					{
						side = EventInfo.SIDE_RIGHT;
						colTime = (barrierRightX+rad-x)/xVel;
					}
					
					if (side!=-1)
						boundary[numToCheck++] =
							new EventInfo(EventInfo.EVENT_GLIDER,t0+colTime,0,0,side);
				}
			}
		}

        // Picks the earliest collision event. If it's
        // less than time t0, something has gone wrong.
		event = boundary[0];
		// At most two candidates are ever stored, so only index 1 needs comparing.
		if (numToCheck==2 && boundary[1].colTime < event.colTime)
			event = boundary[1];
		
		if (event.colTime < t0)
			Main.reportError("Boundary collision predicted in the past",
				new RuntimeException("Particle1D:PredBoundaryCol, event.colTime<currTime"));
		
        return event;
	}

    public void CollideWith(Particle target, EventInfo event)
	{

        // Collisions in 1D are considerably simpler than in 2D.
        // NB: With each ball projected on the x-axis, the collision
        // angle α=0, cos(α)=1, sin(α)=0. This gives identical results
        // to the 2D method but it's a lot less longwinded

        // Advance both particles to time of collision.
		double dt1 = event.colTime-t0;
		// Each particle is advanced from its own t0, since the two may differ.
		double dt2 = event.colTime-target.t0;
		x += xVel*dt1;
		target.x += target.xVel*dt2;

        // Get relative velocity for both particles, ergo the KE fo the pair
		double dVx = xVel-target.xVel;

		double vRelSquared = (dVx*dVx);
		// Reduced mass, so eRel is the kinetic energy of relative motion in the centre-of-mass
		// frame.
		double mu = mass*target.mass/(mass+target.mass);
		double eRel = 0.5*mu*vRelSquared;

		// Generate a note from the relative energy compared with the average
		double rmsVel = Units.toSim(Units.VELOCITY,Predictor.getPrediction(
			Const.RMSVEL,GUIGlobal.statColor,false).avg);
        double avgERel = 0.5*mu*Math.pow(rmsVel,2.0);
		AudioCore.getInstance().generateNote(eRel,avgERel);

		double nV1x,nV2x;

        // Reactions: red pairs with enough energy turn blue, and blue pairs
        // turn red if that is allowed.
		double deltaE,rootVal,t;
		if (misc.reactionMode==true && color==Const.RED && target.color==Const.RED
            && eRel>misc.redToBlue)
		{
			// A reaction removes or returns the difference between the two thresholds from the
			// relative kinetic energy, and both colours change together.
			deltaE = misc.redToBlue-misc.blueToRed;
			target.color=Const.BLUE;
			color=Const.BLUE;
			event.setDeltaBlue(2);
		} else
		if (misc.reactionMode==true && color==Const.BLUE && target.color==Const.BLUE
            && eRel>misc.blueToRed && GUIGlobal.allowReactionBlueToRed)
		{
			deltaE = misc.blueToRed-misc.redToBlue;
			target.color=Const.RED;
			color=Const.RED;
			event.setDeltaBlue(-2);
		} else
			deltaE = 0.0;
		
		if (deltaE == 0.0) //No reaction
		{
		    // Standard 1D elastic collision, which conserves momentum and kinetic energy.
		    nV1x = (2.0*target.mass*target.xVel
				+(mass-target.mass)*xVel)
				/(mass+target.mass);

			nV2x = (2.0*mass*xVel
				+(target.mass-mass)*target.xVel)
				/(mass+target.mass);
		}
		else //Reaction occurred, so the energy change must be included
		{
            // Actually calculating post-collision values for each ball,
            // conserving momentum with the changed relative energy
            rootVal = Math.sqrt((dVx*dVx)-2*deltaE/(mu));
			// The relative velocity turns round, so the particles separate from either side.
			if (dVx < 0) rootVal = -rootVal;

			// t is total momentum; splitting rootVal in mass ratio keeps momentum and makes the
			// new relative speed rootVal.
			t = mass*xVel + target.mass*target.xVel;
			nV1x = ( t-target.mass*rootVal)/(mass+target.mass);
			nV2x = ( t+mass*rootVal)/(mass+target.mass);
		}
		
		xVel = nV1x;
		target.xVel = nV2x;
		
		// cumTime restarts because the free path ends at a particle collision.
		cumTime=0.0;
		target.cumTime=0.0;
		
		t0=event.colTime;
		target.t0=event.colTime;
	}
	
    public void BoundaryCollide(EventInfo event)
	{
        // Executes the collision with the boundary using calculations outlined
        // in the corresponding PredBoundaryCol() method.

        // Advance ball to collision time
		double dt = event.colTime-t0;
        // Accumulate time for stats
        cumTime+=dt;
		t0=event.colTime;
		
        // This allows for the thermostat to adjust the velocities of the particles
        // for the purposes of thermostatting.
		double velAdjust = 1.0;
		boolean resetStats = false;
		
		double oldKE = GetKE();
		
		Piston piston = GUIGlobal.physics.getPiston();
		Thermostat thermostat = GUIGlobal.physics.getThermostat();
		
        // velAdjust scales only wall and barrier reflections and a stopped-piston bounce; periodic
        // crossings keep their velocity.
        if (thermostat.isEnabled() && thermostat.isActive())
			velAdjust = thermostat.calcModifier(event,this);
		
		switch (event.colType) //Collision behaviour based on type
		{			
			case EventInfo.EVENT_NONPER: //Wall
				switch(event.side)
				{
					case EventInfo.SIDE_LEFT:
						x = rad;
                        y += yVel*dt;
						xVel = -xVel*velAdjust;
						break;
					case EventInfo.SIDE_RIGHT:
						x = arena.xLen-rad;
                        y += yVel*dt;
						xVel = -xVel*velAdjust;
						break;
				}
				break;
			case Collision.BOUNDARY: //Periodic boundary
				switch(event.side)
				{
					case EventInfo.SIDE_LEFT:
						x = rad;
                        y += yVel*dt;
                        //Periodic bit - need to keep track of which side the particle is 
                        // now on in simulation.
						bFlag |= 1;
						break;
					case EventInfo.SIDE_RIGHT:
						// The particle is placed at its image just left of zero and stays flagged
						// until it crosses fully.
						x = -rad;
                        y += yVel*dt;
						bFlag |= 1;
						break;
				}
				break;
			case Collision.EOB: //Periodic boundary crossed
				switch(event.side)
				{
					case EventInfo.SIDE_LEFT:
						x = arena.xLen - rad;
                        y += yVel*dt;
						// Crossing is complete, so the boundary bit is cleared and the particle is
						// placed one radius inside the opposite edge.
						bFlag &= ~1;
						break;
					case EventInfo.SIDE_RIGHT:
						x = rad;
                        y += yVel*dt;
						bFlag &= ~1;
						break;
				}
				break;
			case EventInfo.EVENT_GLIDER: //Barrier
				switch(event.side)
				{
					case EventInfo.SIDE_LEFT:
						x = barrierLeftX - rad;
                        y += yVel*dt;
						xVel = -xVel*velAdjust;
						break;
					case EventInfo.SIDE_RIGHT:
						x = barrierRightX + rad;
                        y += yVel*dt;
						xVel = -xVel*velAdjust;
						break;
				}
				break;			
			case EventInfo.EVENT_PARTPLATE: //Piston
                y += yVel*dt;
				x += xVel*dt;
				
				//For a moving piston, new velocity = 2*vP-v0 given
                // P is piston.
				if (piston.isMoving(event.colTime))
				{
					// A moving piston reflects in its own frame: v' = 2vP - v, so v = 5 with vP =
					// -1 gives -7.
					xVel = 2*piston.getVelocity()-xVel;
					resetStats = true;
				}
				else
					xVel = -xVel*velAdjust;
				break;
		}

        //Let the thermostat account for any change in energy
		double deltaKE = GetKE()-oldKE;
		
		// Any kinetic energy change, including from a piston, is passed to the thermostat.
		if (deltaKE!=0 && thermostat.isEnabled())
			thermostat.adjustKE(deltaKE);
	}
	
    /**
     * Adds time-weighted statistics into val and weight. Only particle collisions (type 0) update
     * the running totals; other events record just the signed velocity, and only when the arena is
     * not periodic.
     */
    public void UpdateStats(EventInfo event)
	{
        // Nearly identical to 2D, just simplified a bit.

		double part_dt = event.colTime-t0;
		double full_dt = part_dt + cumTime;
		
		if (event.colType==EventInfo.EVENT_COL) //Collision
		{
            // Reciprocal of elapsed time, so the ttw sums become time averages.
            double total_dt = 1.0/(event.colTime-startTime);
			double vel2 = xVel*xVel;
            double vel = Math.abs(xVel);
			double KE = 0.5*mass*vel2;
			double path = vel*full_dt; //Change in particle's distance
			
			numCollisions++;
			ttwVel += vel*full_dt;
			ttwRMS += vel2*full_dt;
			ttwKE += KE*full_dt;
			ttwPath += path;
			
            val[Const.VEL] = vel;
            weight[Const.VEL] = full_dt;
            val[Const.AVGVEL] = ttwVel*total_dt;
            weight[Const.AVGVEL] = 1.0;
            val[Const.RMSVEL] = vel;
            weight[Const.RMSVEL] = full_dt;
            val[Const.AVGRMSVEL] = Math.sqrt(ttwRMS*total_dt);
            weight[Const.AVGRMSVEL] = 1.0;
            val[Const.KE] = KE;
            weight[Const.KE] = full_dt;
            val[Const.AVGKE] = ttwKE*total_dt;
            weight[Const.AVGKE] = 1.0;
            val[Const.PATH] = path;
            weight[Const.PATH] = 1.0;
            // Mean free path over all collisions; numCollisions has just been incremented, so it
            // is at least 1.
            val[Const.AVGPATH] = ttwPath/numCollisions;
            weight[Const.AVGPATH] = 1.0;
            val[Const.TIME] = full_dt;
            weight[Const.TIME] = 1.0;
            val[Const.COLRATE] = numCollisions*total_dt;
            weight[Const.COLRATE] = 1.0;
			
            val[Const.XVEL] = xVel;
			if (arena.periodic)
                weight[Const.XVEL] = full_dt;
			else
                weight[Const.XVEL] = part_dt;

        } else
        if (!arena.periodic)
		{
			//For other events the velocity is recorded with weight part_dt.
            val[Const.XVEL] = xVel;
			weight[Const.XVEL] = part_dt;
		}

	}
	
    public StatElem GetInstStat(StatElem stat, Particle neighbor, int whichStat,
		double currTime)
	{
		//In 1D for now there is only need to retrieve distance.
		stat.weight=1.0;
		switch (whichStat)
		{
            case Const.RDF: //Pair distance
                //Particles must already be advanced to currTime
				if (t0!=currTime)
					Main.reportError("Particles must be advanced to present before GetInstStat",
						new RuntimeException("particles must be advanced to present before GetInstStat"));
				
				if (GUIGlobal.periodic==true)
				{
                    //Calculate how far apart the balls are, also the other way
					// around. The lower will be the separation to be outputted.
					double minX,minXImage;
					
					minX = Math.abs(x-neighbor.x);
					minXImage = GUIGlobal.xSize-minX;
					// In a periodic arena the separation is the shorter of the direct gap and the
					// gap across the wrap.
					if (minXImage<minX) minX=minXImage;
					stat.val = minX;
				}
				else	
					stat.val = Math.abs(x-neighbor.x);
	
				break;
			default:
				Main.reportError("Invalid statistic type in Particlexx.GetInstStat",
					new RuntimeException("Invalid statistic type in Particlexx.GetInstStat"));
		}
		return stat;
	}
	
    /**
     * Returns the value for a stat index at currTime, extending the running totals with the
     * current free flight without changing them. Indices with no case give 0.0.
     */
    public StatElem GetInstStat(int whichStat, double currTime)
	{
        StatElem stat = new StatElem(0.0,1.0);
		switch (whichStat)
		{
			case Const.VEL:  //Average Velocity nR
			{
                double vel = Math.abs(xVel);
				stat.val=vel;
				break;
			}
			case Const.AVGVEL: //Total Average Velocity nR
			{
				double full_dt = currTime-t0+cumTime;
                double vel = Math.abs(xVel);
				double totalVel = ttwVel + vel*full_dt;
				stat.val = totalVel/(currTime-startTime);
				break;	
			}
			case Const.RMSVEL: //RMS nR
			{
				double vel = Math.abs(xVel);
				stat.val=vel;
				break;	
			}
			case Const.AVGRMSVEL: //Total RMS nR
			{
				double full_dt = currTime-t0+cumTime;
                double vel2 = xVel*xVel;
				double totalRMS = ttwRMS + vel2*full_dt;
				stat.val = Math.sqrt(totalRMS/(currTime-startTime));
				break;	
			}
			case Const.KE:  //Average KE nR
			{
                double vel2 = xVel*xVel;
				double KE = 0.5*mass*vel2;
				stat.val=KE;
				break;
			}
			case Const.AVGKE: //Total Average KE nR
			{
				double full_dt = currTime-t0+cumTime;
                double vel2 = xVel*xVel;
				double KE = 0.5*mass*vel2;
				double totalKE = ttwKE + KE*full_dt;
				stat.val = totalKE/(currTime-startTime);
				break;
			}
			case Const.PATH: //Particle Length nR
			{
				double full_dt = currTime-t0+cumTime;
				double vel = Math.abs(xVel);
				double path = vel*full_dt;
				stat.val=path;	
				break;	
			}
			case Const.AVGPATH: //Total Particle Length nR
			{
				double full_dt = currTime-t0+cumTime;
				double vel = Math.sqrt(xVel*xVel);
				double path = vel*full_dt;
				double totalPath = ttwPath + path;
				// Divides by numCollisions, which is zero before the first collision.
				stat.val = totalPath/(numCollisions);
				break;	
			}
			case Const.TIME:   //Particle Lifetime
			{
				double full_dt = currTime-t0+cumTime;
				stat.val = full_dt;
				break;	
			}
			case Const.COLRATE:   //Rate of collisions
			{
				stat.val = numCollisions/(currTime-startTime);
				break;					
			}
            case Const.XVEL: {
                //In 1D this is the signed velocity
                stat.val = xVel;
                break;
                }
		}
		return stat;
	}

    //Nothing to restore in 1D
    public void RestoreVel()
	{
		if (restoreVel==true)
		{
        }
	}

}
