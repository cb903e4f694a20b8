package boltzmann;

import boltzmann.audio.AudioCore;

public class Particle2D extends Particle {
	protected double	origYVel = 0.0;

		
	/**
	 * Constructs a particle at the given position with the given velocity
	 * and other characteristics provided by user.
	 * Boundary flag bits: 1 = West, 4 = North
	 */	
	public Particle2D(double x, double y, double xVel, double yVel, int rad,
						double mass, int color, double initTime) {
		super(x, y, 0.0, xVel, yVel, 0., rad, mass, color, initTime);
		
		//Correct initial boundary flags if necessary
		if (arena.periodic) {	//Boundary collisions were not calculated - do it here
			// While a periodic crossing is under way, the coordinate lies in (-rad, rad) with the
			// side's flag bit set. A particle near the East or South edge is stored as a negative
			// offset from the West or North edge. With xLen=100, rad=5 and x=97: 100-97 < 5, so x
			// becomes -3 and bit 1 is set.
			if (this.x < 0.) this.x += arena.xLen;
			if (this.y < 0.) this.y += arena.yLen;
			
			if (this.x < rad) bFlag |= 1;	//West flag
			else if ((arena.xLen - this.x) < rad) {
				this.x -= arena.xLen;
				if (this.x < rad)
					bFlag |= 1;
			}
			if (this.y < rad) bFlag |= 4;	//North flag
			else if ((arena.yLen - this.y) < rad) {
				this.y -= arena.yLen;
				if (this.y < rad)
					bFlag |= 4;
			}
		}
	}

	
	@Override
	public double GetVirial(Particle other) {
		double dX = other.x - x, dY = other.y - y;
		
		if (arena.periodic) {
			// These adjustments apply the minimum-image offset. With xLen=100 and both radii 5,
			// dX=95 exceeds 90 and becomes -5.
			if (dX>(arena.xLen-other.rad-rad)) dX-=arena.xLen;
			if (dX<(-arena.xLen+other.rad+rad)) dX+=arena.xLen;
			if (dY>(arena.yLen-other.rad-rad)) dY-=arena.yLen;
			if (dY<(-arena.yLen+other.rad+rad)) dY+=arena.yLen;
		}
		double xVal = dX*(other.xVel - xVel);
		double yVal = dY*(other.yVel - yVel);
		
		return xVal+yVal;
	}
	
	/**
	 * Update position of the particle to the given time
	 * assumes the particle is on a free trajectory up to that time
	 */	
	@Override
	public void MoveToTime(double time) {
		double dt = time - t0;
		x += xVel*dt; y += yVel*dt;
		t0 = time;
		// cumTime grows with every free-flight step until CollideWith resets it.
		cumTime += dt;
	}
	
	/**
	 * Predict the next collision between the particles, if it will occur
	 * given: current positions, velocities, and smallest limit of prediction 'currTime'
	 *  uses coordinates with origin at center of 'this' to calculate intersection
	 * Also takes into acct. fact that one or both particles may have never
	 * collided and thus have t0 < currTime, and possibly extra boundary crossing
	 * if either particle is off a boundary being crossed
	 * Assumes both particles are in the arena
	 * @return a new EventInfo object whose side marks the periodic image used
	 * (0 for the real particle); colTime is Double.MAX_VALUE if they never collide
	 */	
	@Override
	public EventInfo PredCol(Particle target) {
		EventInfo event = null;
		double currTime;

		//Calculate coordinates relative to the particle that has been advanced furthest along
		double dX, dY, dVx, dVy;
		// Each particle's position is only valid at its own t0. The one with the older t0 is
		// projected forward to the newer one, so the prediction never extrapolates backwards.
		if (t0 > target.t0) {
			currTime = t0;
			dX = x - (target.x+target.xVel*(currTime-target.t0));
			dY = y - (target.y+target.yVel*(currTime-target.t0));
			dVx = xVel - target.xVel; dVy = yVel - target.yVel;
		} else {
			currTime = target.t0;
			dX = x + xVel*(currTime-t0) - target.x;
			dY = y + yVel*(currTime-t0) - target.y;
			dVx = xVel - target.xVel; dVy = yVel - target.yVel;
		}
		
		double Dc = rad + target.rad;
	
		if (!arena.periodic) {
			event = new EventInfo(EventInfo.EVENT_COL, PredCol(dX, dY, dVx, dVy, Dc, currTime), 0, 0, EventInfo.SIDE_NONE);
				//Done with 'simple' non-periodic case
		} else {
			EventInfo[] image = new EventInfo[4];
			int numToCheck = 0;
			boolean checkX = false, checkY = false;
			double xAdj = 0., yAdj = 0.;
			int xSide = EventInfo.SIDE_LEFT, ySide = EventInfo.SIDE_TOP;

			//The real (non-image) collision is the first array member
			image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX, dY, dVx, dVy, Dc, currTime), 0, 0, EventInfo.SIDE_NONE); 

			//Image checks are needed only if exactly one particle has a boundary flag set
			if ((((bFlag&1)^(target.bFlag&1)) == 1)
				)	checkX = true;
			if ((((bFlag&4)^(target.bFlag&4)) == 4)
				)	checkY = true;
			//If both particles have crossed same boundary, no effect on collision

			//Check image particle if the X-boundary has been crossed
			if (checkX) {
				// dX is this minus target. When this particle carries the flag, it sits near x=0
				// and its partner's copy is one arena length away, so the offset shifts by +xLen.
				// Otherwise it shifts by -xLen.
				xAdj = ((bFlag&1) == 1)
						? arena.xLen : -arena.xLen;
				// The last EventInfo argument records which image won, using bits 1 and 4.
				// CollideWith reads it back to rebuild the same offset at collision time.
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX + xAdj, dY, dVx, dVy, Dc, currTime), 0, 0, EventInfo.SIDE_LEFT);
			}
	
			//Check image particle if the Y-boundary has been crossed
			if (checkY) {
				yAdj = ((bFlag&4) == 4)
						? arena.yLen : -arena.yLen;
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX, dY + yAdj, dVx, dVy, Dc, currTime), 0, 0, EventInfo.SIDE_TOP);
			}
			
			//Check image particle if both X- and Y-boundaries have been crossed
			if (checkX && checkY) {
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX + xAdj, dY + yAdj, dVx, dVy, Dc, currTime), 0, 0, EventInfo.SIDE_LEFT|EventInfo.SIDE_TOP);
			}
			
			//Check for minimum of the real & 1,2,3 image collision
			event = image[0];
			for (int i=1; i<numToCheck; i++) {
				if (image[i].colTime < event.colTime) event = image[i];
			}
		}

		//Debugging
		if (event.colTime < currTime) {
			Main.reportError("Particle-Particle collision predicted in the past", 
					new RuntimeException("Particle2D:PredCol, event.colTime<currTime"));
		}
		
		return event;
	}

	
	//Solves the Particle-Particle intersection problem for given coordinates
	//generic enough to accept virtual, rather than actual, particle positions/VELOCITIES
	//calls this with dX,dY,dVx,dVy,Dc, current time
	private double PredCol(double dX, double dY, double dVx, double dVy,
														double Dc, double currt0) {
		//calculate the quadratic and determine if collision is possible
		double B = dX*dVx + dY*dVy;
		
		//Particles are not approaching each other
		if (B >= 0.) return Double.MAX_VALUE;

		double A = dVx*dVx + dVy*dVy,
			C = dX*dX + dY*dY - Dc*Dc,
			
			rad = B*B - A*C;
			
		//Particles will not collide
		if (rad < 0.) return Double.MAX_VALUE;

		//Predict intersection time (earlier root)
		double dt = -(B+Math.sqrt(rad))/A;

		// A negative root means C < 0, so the pair already overlaps. The collision is then
		// reported at currt0 rather than in the past.
		if (dt >= 0.0)
			return currt0 + dt;
		else
			return currt0;	//Particles already overlapping; no further processing
	}
	
	//Prediction of particle collision with the arena 'Piston Boundary'
	//Assumes particle already advanced to global, previously synchronized time.
	//This collision will refer to a single side of the Piston - do not handle corners
	@Override
	public EventInfo PredPistonCol() {
		double colTime = Double.MAX_VALUE;	//fake event
		int side = EventInfo.SIDE_TOP;	//North
		Piston piston = GUIGlobal.physics.getPiston();
		double Dc = rad;	//relative to piston
		// Only the y-axis matters: the piston spans the width, so the x offset and x velocity are
		// zero.
		double dX = 0.0, dY = y-piston.getPositionAtTime(t0);
		double dVx = 0.0, dVy = yVel-piston.getVelocityAtTime(t0);
		
		//Predict collision in the normal way
		colTime = PredCol(dX, dY, dVx, dVy, Dc, t0);
		
		//Special case - we will hit the piston AFTER it has stopped moving
		if (piston.isMoving(t0) && !piston.isMoving(colTime) && yVel>0.) {
			dVy = yVel;
			dY = y-piston.getStopPosition();
			colTime = PredCol(dX, dY, dVx, dVy, Dc, t0);
		}
		
		return new EventInfo(EventInfo.EVENT_PARTPLATE, colTime, 0, 0, side);	//piston collision
	}


	//Prediction of particle collision with the arena boundary
	//In the periodic case, predicts the start or end of a boundary crossing
	//Assumes particle already advanced to global, previously synchronized time
	//Event types: 1 = wall, 2 = crossing start, 3 = crossing end, 4 = barrier,
	//5 = hole edge, 6 = piston; sides: 1 = West, 2 = East, 4 = North, 8 = South
	@Override
	public EventInfo PredBoundaryCol() {
		EventInfo event = null;

		//Find collision times with the boundary given direction of current
		//velocity and time (r=vt) until we have collided with all boundaries it can
		EventInfo[] boundary = new EventInfo[arena.dimension+1+numEdgePart];
		double colTime = Double.MAX_VALUE;	//default
		int side = -1;

		int numToCheck = 0;		//# boundary elements to check
		
		if (arena.periodic) {
			//First, X-direction
			if (xVel==0.0) {
				// An axis with zero velocity gets a never-happening placeholder. It wins the
				// minimum search only if every other entry is also Double.MAX_VALUE.
				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY, Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			} else if ((bFlag&1)==1) {	//West boundary background flag set
				if (xVel<0.0) {	//moving West
					side = EventInfo.SIDE_LEFT;
					colTime = (x+rad)/(-xVel);
				} else {	//moving East
					side = EventInfo.SIDE_RIGHT;
					colTime = (rad-x)/xVel;
				}
				boundary[numToCheck++] = new EventInfo(Collision.EOB, t0+colTime, 0, 0, side);
			} else {	//West boundary background flag not set
				if (xVel<0.0) {	//moving West
					side = EventInfo.SIDE_LEFT;
					colTime = (rad-x)/xVel;
				} else {	//moving East
					side = EventInfo.SIDE_RIGHT;
					colTime = (arena.xLen-rad-x)/xVel;
				}
				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY, t0+colTime, 0, 0, side);
			}


			//Second, Y-direction
			if (yVel==0.0) {
				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY, Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			} else if ((bFlag&4)==4) {	//North boundary background flag set
				if (yVel<0.0) {	//moving North
					side = EventInfo.SIDE_TOP;
					colTime = (y+rad)/(-yVel);
				} else {	//moving South
					side = EventInfo.SIDE_BOTTOM;
					colTime = (rad-y)/yVel;
				}
				boundary[numToCheck++] = new EventInfo(Collision.EOB, t0+colTime, 0, 0, side);
			} else {	//North boundary background flag not set
				if (yVel<0.0) {	//moving North
					side = EventInfo.SIDE_TOP;
					colTime = (rad-y)/yVel;
				} else {	//moving South
					side = EventInfo.SIDE_BOTTOM;
					colTime = (arena.yLen-rad-y)/yVel;
				}
				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY, t0+colTime, 0, 0, side);
			}
		} else {	//non-periodic case - detect intersection with X- and Y-boundaries
			//First, X-direction
			if (xVel==0.0) {
				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY, Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			} else {
				if (xVel<0.0) {	//moving West
					side = EventInfo.SIDE_LEFT;
					colTime = (rad-x)/xVel;	//xVel<0
				} else {	//moving East
					side = EventInfo.SIDE_RIGHT;
					colTime = (arena.xLen-rad-x)/xVel;
				}
				boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_NONPER, t0+colTime, 0, 0, side);
			}

			//Second, Y-direction
			if (yVel==0.0) {
				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY, Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			} else {
				if (yVel<0.0) {	//moving North
					side = EventInfo.SIDE_TOP;
					colTime = (rad-y)/yVel;	//yVel<0
				} else {	//moving South
					side = EventInfo.SIDE_BOTTOM;
					colTime = (arena.yLen-rad-y)/yVel;
				}
				boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_NONPER, t0+colTime, 0, 0, side);
			}


			//Now deal with any other flags that are set
			//The piston is handled completely independent of INCLUDED boundaries
			if (arena.divideStatus == Const.PISTON) {
				boundary[numToCheck++] = PredPistonCol();
			} else if (arena.divideStatus == Const.FULL || arena.divideStatus == Const.HOLE) {
	
				// Only check the left face of the barrier when approaching it moving East,
				// and the right face when approaching it moving West
				side = -1;
				if (x<=(barrierLeftX-rad) && xVel>0.) {
					side = EventInfo.SIDE_LEFT;
					colTime = (barrierLeftX-rad-x)/xVel;
				} else if (x>=(barrierRightX+rad) && xVel<0.) {
					side = EventInfo.SIDE_RIGHT;
					colTime = (barrierRightX+rad - x)/xVel;
				}
				
				if (arena.divideStatus == Const.HOLE) {
					//Now check for edge collisions
					double edgeDc = this.rad + edgeRad;
					double edgeDx = x - edgeX, edgeDy;
					double edgeDvX = xVel, edgeDvY = yVel;
					for (int i=0; i<numEdgePart; i++) {
						edgeDy = y - edgeY[i];
						// The side field holds the edge-particle index, which BoundaryCollide uses
						// to look up edgeY.
						boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_GLIDEREDGE, PredCol(edgeDx, edgeDy, edgeDvX, edgeDvY, edgeDc, t0), 0, 0, i);
					}
					
					if (side != -1) {	//Barrier edge collision requires check against hole
						// colTime here is a duration from t0, not an absolute time. yPos is
						// measured from the arena's vertical center, where the hole is. For
						// example, yLen=100 and y at contact=55 give yPos=5, which passes through
						// if 25 < holeRad2.
						double yPos = y + yVel*colTime - 0.5*arena.yLen;	//ypos relative to center
						if (yPos*yPos < holeRad2) {	//Within hole - no collision - reset side
							side = -1;
						}
					}
				}

				//Add barrier collision - skipped inside the hole aperture
				if (side != -1) boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_GLIDER, t0+colTime, 0, 0, side);
			}
		}

		// On ties the earlier entry wins, so the x-axis entry takes precedence over y and later
		// entries.
		event = boundary[0];
		for (int i=1; i<numToCheck; i++) {
			if (boundary[i].colTime < event.colTime) event = boundary[i];
		}
		
		//Debugging
		if (event.colTime < t0) {
			Main.reportError("Boundary collision predicted in the past",
							new RuntimeException("Particle2D:PredBoundaryCol, event.colTime<currTime"));
		}
		
		return event;
	}
	
	/**
	 * After particle collision is predicted, establish final velocities for both particles
	 * Advances both particles to event.colTime first
	 */
	@Override
	public void CollideWith(Particle target, EventInfo event) {
		//General case: transform velocities to a frame of reference where one particle's
		  //velocity vector is parallel to X and then solve in one dimension
			
			//advance this particle to event.colTime, and target
			//particle to the event time
			double dt1 = event.colTime - t0;
			double dt2 = event.colTime - target.t0;
			x += xVel*dt1; y += yVel*dt1;
			target.x += target.xVel*dt2; target.y += target.yVel*dt2;
			
			double dX = target.x - x, dY = target.y - y;
			
			//Handle periodic particle offset; only need adjust for 1 image each x and y
			if (arena.periodic) {
				// This mirrors the image choice in PredCol. The flag on this particle decides the
				// sign, so the line of centers used below matches the predicted contact.
				if ((event.side & EventInfo.SIDE_LEFT)==EventInfo.SIDE_LEFT) {
					if ((bFlag&1)==1)
						dX -= arena.xLen;
					else
						dX += arena.xLen;
				}
				if ((event.side & EventInfo.SIDE_TOP)==EventInfo.SIDE_TOP) {
					if ((bFlag&4)==4)
						dY -= arena.yLen;
					else
						dY += arena.yLen;
				}
			}
			
			// realDc is the actual center distance at contact. Dividing by it makes A a unit
			// vector from this particle toward the target.
			double realDc = Math.sqrt(dX*dX+dY*dY);
			double Ax = dX/realDc, Ay = dY/realDc;
			double Bx = -Ay, By = Ax;  //B is just perpendicular to A
			//A is along Dc vector; B is normal to it
			
			//find particle velocities with respect to A and B; the B components
			//are unchanged by the collision
			double V1a = xVel*Ax + yVel*Ay, V1b = xVel*Bx + yVel*By;
			double V2a = target.xVel*Ax + target.yVel*Ay, V2b = target.xVel*Bx + target.yVel*By;
			
			//find the new A components using a derivation based on one of
			//two standard versions of the conservation of momentum/energy relations
			double dVa = V1a - V2a, vRelSquared=dVa*dVa;
			double nV1a, nV2a;
			
			// mu is the reduced mass. eRel is the kinetic energy of the approach along the line of
			// centers.
			double mu = (mass*target.mass)/(mass+target.mass);
			double eRel = 0.5*mu*vRelSquared;
			double rmsVel = Units.toSim(Units.VELOCITY, Predictor.getPrediction(Const.RMSVEL, GUIGlobal.statColor, false).avg);
			// avgERel is the same relative energy at the current rms speed. It gives the audio
			// note a reference level.
			double avgERel = 0.5*mu*Math.pow(rmsVel, 2.0);
			
			// Provide audio feedback if enabled
			AudioCore.getInstance().generateNote(eRel, avgERel);
						
			double deltaE;		//amount of KE 'invested' in internal state changes
								//may be negative or positive
			if (misc.reactionMode && color == Const.RED && target.color == Const.RED
					&& eRel>misc.redToBlue
				) {
			//Both red participants become blue
				deltaE = misc.redToBlue-misc.blueToRed;
				target.color = Const.BLUE;
				color = Const.BLUE;
				event.setDeltaBlue(2);
			} else if (misc.reactionMode && color == Const.BLUE && target.color == Const.BLUE
						&& eRel>misc.blueToRed
						&& GUIGlobal.allowReactionBlueToRed
						) {
			//Both blue participants become red
				deltaE = misc.blueToRed-misc.redToBlue;
				target.color = Const.RED;
				color = Const.RED;
				event.setDeltaBlue(-2);
			} else
				deltaE = 0.0;
			
			if (deltaE==0.0) {	//standard elastic collision equations
				// For equal masses the A components simply swap: nV1a=V2a and nV2a=V1a.
				nV1a = (2.*target.mass*V2a + (mass-target.mass)*V1a)/(mass+target.mass);
				nV2a = (2.*mass*V1a + (target.mass-mass)*V2a)/(mass+target.mass);
			} else {	//2mKE term divided by mass of two particles
				// The new relative speed along A comes from energy minus deltaE. The root argument
				// equals 2*(eRel - deltaE)/mu, so it stays non-negative only while eRel >= deltaE.
				double rootVal = Math.sqrt(dVa*dVa - (2.*deltaE)/mu);
				// t is the total momentum along A. Both new components keep it, and nV2a - nV1a =
				// rootVal, so the pair always separates afterwards.
				double t = mass*V1a + target.mass*V2a;
				nV1a = (t - target.mass*rootVal)/(mass + target.mass);
				nV2a = (t + mass*rootVal)/(mass + target.mass);
			}
			
			//invert the original transformations to get new x and y velocities
			//note V1b and V2b are unchanged
			
			double nV1x, nV1y, nV2x, nV2y;
			nV1x = nV1a*Ax + V1b*Bx; nV1y = nV1a*Ay + V1b*By;
			nV2x = nV2a*Ax + V2b*Bx; nV2y = nV2a*Ay + V2b*By; 

			//set new particle velocities
			target.xVel = nV2x; xVel = nV1x; target.yVel = nV2y; yVel = nV1y;
			
			// cumTime counts free-flight time since the last particle-particle collision. Boundary
			// events only add to it.
			cumTime = 0.0;
			target.cumTime = 0.0;
			
			t0 = event.colTime;
			target.t0 = event.colTime;
			
	}
	
	
	/**
	 * After boundary collision predicted, change velocity to 'bounce off' boundary
	 * or handle a periodic boundary crossing, updating bFlag (backgd bdy flag) and x,y
	 * Advances the particle to event.colTime
	 * Any KE change is passed to the thermostat when it is enabled
	 */	
	@Override
	public void BoundaryCollide(EventInfo event) {
		double dt = event.colTime - t0;
		cumTime += dt;
		
		t0 = event.colTime;
		
		double velAdjust = 1.0;
		boolean resetStats = false;	//used by piston
		
		//If thermostat enabled and active, need to track its KE change
		double oldKE = GetKE();
		
		Piston piston = GUIGlobal.physics.getPiston();
		Thermostat thermostat = GUIGlobal.physics.getThermostat();
		
		if (thermostat.isEnabled() && thermostat.isActive()) {
			velAdjust = thermostat.calcModifier(event, this);
		}
		
		
		
		switch (event.colType) {
		case EventInfo.EVENT_NONPER:	//Wall collision
			switch (event.side) {
			case EventInfo.SIDE_LEFT:	//West
				// The position snaps exactly to contact instead of advancing x, which keeps
				// rounding from leaving the particle inside the wall.
				x = rad;
				y += yVel*dt;	//We've advanced all particles to the current time
				
				xVel = -xVel*velAdjust;
				
				break;
			case EventInfo.SIDE_RIGHT:	//East
				x = arena.xLen - rad;
				y += yVel*dt;	//We've advanced all particles to the current time
				
				xVel = -xVel*velAdjust;
				
				break;
			case EventInfo.SIDE_TOP:	//North
				y = rad;
				x += xVel*dt;	//We've advanced all particles to the current time
				
				yVel = -yVel*velAdjust;
				
				//determine whether initial position of particle was between
				//current position and barrier, if it was, set position to the
				//portion of particle outside barrier but move particle opposite
				//normal component of velocity
				if (arena.divideStatus == Const.FULL || arena.divideStatus == Const.HOLE) {
					if (xVel>0 && (x+rad>=barrierLeftX) && (x-rad<=barrierRightX)) {
						x = barrierLeftX - rad;	//move back to West, just outside barrier
						xVel = -xVel;
					} else if (xVel<0 && (x+rad>=barrierLeftX) && (x-rad<=barrierRightX)) {
						x = barrierRightX + rad;
						xVel = -xVel;
					}
				}
				
				break;
			case EventInfo.SIDE_BOTTOM:	//South
				y = arena.yLen - rad;
				x += xVel*dt;	//We've advanced all particles to the current time
				
				yVel = -yVel*velAdjust;
				
				//determine whether initial position of particle was between
				//current position and barrier, if it was, set position to the
				//portion of particle outside barrier but move particle opposite
				//normal component of velocity
				if (arena.divideStatus == Const.FULL || arena.divideStatus == Const.HOLE) {
					if (xVel>0 && (x+rad>=barrierLeftX) && (x-rad<=barrierRightX)) {
						x = barrierLeftX - rad;	//move back to West, just outside barrier
						xVel = -xVel;
					} else if (xVel<0 && (x+rad>=barrierLeftX) && (x-rad<=barrierRightX)) {
						x = barrierRightX + rad;
						xVel = -xVel;
					}
				}
				
				break;
			}
			
			break;
		case Collision.BOUNDARY:	//Start of a periodic boundary crossing - set flag bit
			switch (event.side) {
			case EventInfo.SIDE_LEFT:	//West
				x = rad;
				y += yVel*dt;	//We've advanced all particles to the current time
				
				bFlag |= 1;
				
				break;
			case EventInfo.SIDE_RIGHT:	//East
				x = -rad;
				y += yVel*dt;	//We've advanced all particles to the current time
	
				bFlag |= 1;
				
				break;
			case EventInfo.SIDE_TOP:	//North
				y = rad;
				x += xVel*dt;	//We've advanced all particles to the current time
	
				bFlag |= 4;
				
				break;
			case EventInfo.SIDE_BOTTOM:	//South
				y = -rad;
				x += xVel*dt;	//We've advanced all particles to the current time
	
				bFlag |= 4;
				
				break;
			}
			
			break;
		case Collision.EOB:	//End of a periodic boundary crossing - clear flag bit
			switch (event.side) {
			case EventInfo.SIDE_LEFT:	//West
				x = arena.xLen - rad;				
				y += yVel*dt;	//We've advanced all particles to the current time
				
				bFlag &= ~1;	//Clear bit
				
				break;
			case EventInfo.SIDE_RIGHT:	//East
				x = rad;
				y += yVel*dt;	//We've advanced all particles to the current time
	
				bFlag &= ~1;	//Clear bit
				
				break;
			case EventInfo.SIDE_TOP:	//North
				y = arena.yLen-rad;
				x += xVel*dt;	//We've advanced all particles to the current time
	
				bFlag &= ~4;	//Clear bit
				
				break;
			case EventInfo.SIDE_BOTTOM:	//South
				y = rad;
				x += xVel*dt;	//We've advanced all particles to the current time
	
				bFlag &= ~4;	//Clear bit
				
				break;
			}
			
			break;
		case EventInfo.EVENT_GLIDER:	//Barrier collision
			switch (event.side) {
			case EventInfo.SIDE_LEFT:	//Collision involving West face - move to that boundary
				x = barrierLeftX - rad;
				y += yVel*dt;	//We've advanced all particles to the current time
				
				xVel = -xVel*velAdjust;
				
				break;
				
			case EventInfo.SIDE_RIGHT:	//Collision involving East face - move to that boundary
				x = barrierRightX + rad;
				y += yVel*dt;	//We've advanced all particles to the current time
				
				xVel = -xVel*velAdjust;
				
				break;
			}
			
			break;
			
		case EventInfo.EVENT_GLIDEREDGE:	//Hole edge collision
			//Advance particle to point of collision
			x+=xVel*dt;
			y+=yVel*dt;
			
			//Calculate velocity change - pass position of edge particle
			EdgeCollide(edgeX, edgeY[event.side]);
			
			break;
		
		case EventInfo.EVENT_PARTPLATE:	//Piston collision
			//Handle world boundary (top only)
			switch (event.side) {
			case EventInfo.SIDE_TOP:	//top of world
				//advance particle to Piston top
				y += yVel*dt;
				x += xVel*dt;
				if (piston.isMoving(event.colTime)) {
					// This reflects the particle in the piston's frame: the relative velocity
					// reverses. With yVel=-3 and piston velocity 1, yVel becomes 5. Kinetic energy
					// is therefore not conserved here.
					yVel = 2.0*piston.getVelocity() - yVel;
					resetStats = true;
				} else {
					yVel = -yVel*velAdjust;
				}
				break;
			
			}
			
			break;
			
		}
		
		double deltaKE = GetKE() - oldKE;
		
		if (deltaKE!=0.0) {
			if (thermostat.isEnabled()) thermostat.adjustKE(deltaKE);
		}
	}
	
	
	//Calculate new velocities for a particle bouncing off an edge particle
	//of the barrier hole: the velocity component along the line of centers is reversed.
	//Note x,y coords specify which edge particle is being bounced from
	private void EdgeCollide(double edgeXPos, double edgeYPos) {
		double dX = edgeXPos - x, dY = edgeYPos - y;
		
		double realDc = Math.sqrt(dX*dX+dY*dY);
		double Ax = dX/realDc, Ay = dY/realDc;
		double Bx = -Ay, By = Ax;  //B is just perpendicular to A
		// A is along Dc vector; B is normal to it

		// find particle velocities with respect to A and B; the B component
		// is unchanged by the collision
		double V1a = xVel*Ax + yVel*Ay, V1b = xVel*Bx + yVel*By;
		double nV1x, nV1y, nV1a;
		
		// Reversing the A component while keeping B is a mirror reflection about the contact
		// tangent. Speed and kinetic energy are unchanged.
		nV1a = -V1a; nV1x = nV1a*Ax + V1b*Bx; nV1y = nV1a*Ay + V1b*By;
		
		//set new particle velocities
		xVel = nV1x; yVel = nV1y;
	}
	
	/**
	 * Add information from the last predicted collision to the statistics of the particle.
	 * Statistic indices: 0 inst. speed, 1 mean speed, 2 inst. VRMS, 3 VRMS, 4 KE,
	 * 5 mean KE, 6 path, 7 mean path, 8 time between collisions, 9 collisions per second,
	 * 11 x-velocity, 12 y-velocity
	 * @param event the event that occurred
	 */
	@Override
	public void UpdateStats(EventInfo event) {
		// This reads t0 and cumTime as they stand before the event is applied. After CollideWith
		// or BoundaryCollide, part_dt and cumTime would already be zero or reset.
		double part_dt = event.colTime-t0, full_dt = part_dt + cumTime, total_dt;
		
		if (event.colType==EventInfo.EVENT_COL) {	//particle-particle collision
			// total_dt holds a reciprocal: one over the time since startTime. The ttw accumulators
			// therefore become time averages. For example, ttwVel=50 after 10 time units gives
			// val[1]=5.
			total_dt = 1.0/(event.colTime-startTime);
			
			//In essence, all instantaneous velocity/speed statistics are for that of the particle
			//DURING a particular 'full_dt' above, NOT at the moment of a collision
			double vel2 = xVel*xVel+yVel*yVel, vel = Math.sqrt(vel2);
			double KE = 0.5*mass*vel2, path = vel*full_dt;
			
			numCollisions++;
			ttwVel += vel*full_dt; ttwRMS += vel2*full_dt; ttwKE += KE*full_dt;
			// ttwPath is a plain sum, so val[7] is the mean path per collision.
			ttwPath += path;	//Not really weighted by residence time, of course
	
			val[Const.VEL] = vel; weight[Const.VEL] = full_dt;
			val[Const.AVGVEL] = ttwVel*total_dt; weight[Const.AVGVEL] = 1.0;
			val[Const.RMSVEL] = vel; weight[Const.RMSVEL] = full_dt;
			val[Const.AVGRMSVEL] = Math.sqrt(ttwRMS*total_dt); weight[Const.AVGRMSVEL] = 1.0;
			val[Const.KE] = KE; weight[Const.KE] = full_dt;
			val[Const.AVGKE] = ttwKE*total_dt; weight[Const.AVGKE] = 1.0;
			val[Const.PATH] = path; weight[Const.PATH] = 1.0;
			val[Const.AVGPATH] = ttwPath/numCollisions;
				weight[Const.AVGPATH] = 1.0;
			val[Const.TIME] = full_dt; weight[Const.TIME] = 1.0;
			val[Const.COLRATE] = numCollisions*total_dt; weight[Const.COLRATE] = 1.0;
			val[Const.XVEL] = xVel; val[Const.YVEL] = yVel;
			// In periodic mode, velocity samples are kept only at particle collisions, so they
			// span the whole free flight.
			if (arena.periodic) { weight[Const.XVEL] = full_dt; weight[Const.YVEL] = full_dt; }
			else { weight[Const.XVEL] = part_dt; weight[Const.YVEL] = part_dt; }
		} else if (!arena.periodic) {
			//Other events only update the velocity statistics
			val[Const.XVEL] = xVel; val[Const.YVEL] = yVel;
			weight[Const.XVEL] = part_dt; weight[Const.YVEL] = part_dt;
		}
	}
	

	/**
	 * Get an instantaneous statistic for the particle compared to neighbor
	 * @param stat the StatElem currently in use (allows reuse of memory)
	 * @param neighbor another Particle to be used to calculate a particle/particle statistic
	 * @param whichStat statistic index specifying which instantaneous measurement (10 = RDF)
	 * @param currTime the current time, used to fill in time until current event for instant stat.
	 * @PRECONDITION  All particles are advanced to currTime AND there is at least one particle
	 * @return the calculated StatElem value
	 */	
	@Override
	public StatElem GetInstStat(StatElem stat, Particle neighbor, int whichStat, double currTime) {
		stat.weight = 1.0;
		
		//Use the particle's current advanced position for statistics
		switch (whichStat) {
		case Const.RDF:	//radial distribution function
			double dx, dy;
			
			if (currTime != t0) Main.reportError("Particles must be advanced to present before GetInstStat",
					new RuntimeException("particles must be advanced to present before GetInstStat"));

			if (GUIGlobal.periodic) {
				//Use the shortest distance between the particle and the neighbor or its image
				dx = Math.abs(x-neighbor.x); dy = Math.abs(y-neighbor.y);
				
				// The shorter of the direct and wrapped distances is chosen on each axis. Neither
				// can exceed half the arena size.
				double xImage = (GUIGlobal.xSize-dx);
				double yImage = (GUIGlobal.ySize-dy);
				if (xImage<dx) dx = xImage;
				if (yImage<dy) dy = yImage;
				// The squared distance can be at most (xSize/2)^2 + (ySize/2)^2, the
				// half-diagonal.
				if ((dx*dx+dy*dy)>(GUIGlobal.xSize*GUIGlobal.xSize*.25 + GUIGlobal.ySize*GUIGlobal.ySize*.25))
					System.err.println("Incorrect calculation in periodic boundary mode (RDF)");	//shouldn't be possible
			} else {
				dx = x - neighbor.x; dy = y - neighbor.y;
			}
			stat.val = Math.sqrt(dx*dx+dy*dy);
			// Each pair is weighted by 1/r, the circumference factor in a 2D radial distribution.
			stat.weight = 1.0/stat.val;

			break;
		
		default:
			Main.reportError("Invalid statistic type in Particlexx.GetInstStat", new RuntimeException("Invalid statistic type in Particlexx.GetInstStat"));
		}

		return stat;
	}
	
	/**
	 * Get an instantaneous measurement of a statistic for this particle.
	 * @param whichStat statistic index specifying which instantaneous measurement
	 * @param currTime the current time, used to fill in time until current event for instant stat.
	 * @PRECONDITION  All particles are advanced to currTime AND there is at least one particle
	 * @return the calculated StatElem value; val is 0 for unsupported statistics
	 */
	@Override
	public StatElem GetInstStat(int whichStat, double currTime) {
		StatElem stat = new StatElem(0.0, 1.0);
		//Use the particle's current advanced position for statistics
		//Note that even boundary statistics such as KE and speed REQUIRE particles
		//be advanced to all boundary events up to 'now'
		switch(whichStat) {
		case Const.VEL:	//instantaneous speed
			double vel = Math.sqrt(xVel*xVel + yVel*yVel);
			stat.val = vel;
			break;
		case Const.AVGVEL:	//mean speed
			double full_dt = currTime - t0 + cumTime;
			vel = Math.sqrt(xVel*xVel + yVel*yVel);
			// The stored totals are extended by the current flight without changing them, so
			// repeated calls do not double count.
			double totalVel = ttwVel + vel*full_dt;
			stat.val = totalVel/(currTime - startTime);
			
			break;
		case Const.RMSVEL:	//instantaneous VRMS
			vel = Math.sqrt(xVel*xVel + yVel*yVel);
			stat.val = vel;
			break;
		case Const.AVGRMSVEL:	//VRMS
			full_dt = currTime - t0 + cumTime;
			double vel2 = xVel*xVel + yVel*yVel;
			
			double totalRMS = ttwRMS + vel2*full_dt;
			stat.val = Math.sqrt(totalRMS/(currTime - startTime));
			break;
		case Const.KE:	//instantaneous KE
			vel2 = xVel*xVel + yVel*yVel;
			double KE = 0.5*mass*vel2;
			stat.val = KE;
			break;
		case Const.AVGKE: //mean KE; this technique does NOT break into bins for the ke val.
			full_dt = currTime - t0 + cumTime;
			vel2 = xVel*xVel + yVel*yVel;
			KE = 0.5*mass*vel2;
			double totalKE = ttwKE + KE*full_dt;
			stat.val = totalKE/(currTime - startTime);
			break;
		case Const.PATH:	//path
			full_dt = currTime - t0 + cumTime;
			vel = Math.sqrt(xVel*xVel + yVel*yVel);
			double path = vel*full_dt;
			stat.val = path;
			break;
		case Const.AVGPATH:	//mean path
			full_dt = currTime - t0 + cumTime;
			vel = Math.sqrt(xVel*xVel + yVel*yVel);
			path = vel*full_dt;
			double totalPath = ttwPath + path;
			// With no collisions yet this divides by zero, giving Infinity or NaN rather than an
			// exception.
			stat.val = totalPath/numCollisions;
			break;
		case Const.TIME: //time between collisions; not normalized for time.
			full_dt = currTime - t0 + cumTime;
			stat.val = full_dt;
			break;
		case Const.COLRATE: //collisions per second; only to be used on a single particle
			stat.val = numCollisions/(currTime-startTime);
			break;
		case Const.XVEL:	//x-velocity
			stat.val = xVel;
			break;
		case Const.YVEL:	//y-velocity
			stat.val = yVel;
			break;
		default:
			break;
		}
	
		return stat;
	}
	
	//Restores the saved y-velocity if a restore is pending
	@Override
	public void RestoreVel() {
		if (restoreVel) {
			System.out.println("Restoring particle velocity");
			restoreVel = false;
			yVel = origYVel;
		}
	}
	
}
