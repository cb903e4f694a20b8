package boltzmann;

import boltzmann.audio.AudioCore;

public class Particle3D extends Particle
{
	public Particle3D(double x, double y, double z, double xVel, double yVel, double zVel, int rad, double mass,
		int color, double initTime)
	{
		super(x, y, z, xVel, yVel, zVel, rad, mass, color, initTime);

		// Coordinates are wrapped into the arena first. A particle within rad of a low edge is
		// flagged; one within rad of a high edge is shifted by one arena length to just below zero
		// and flagged. The flag means the particle straddles the periodic boundary and has an
		// image on the far side.
		if (arena.periodic)
		{
			if (this.x < 0) this.x += arena.xLen;
			if (this.y < 0) this.y += arena.yLen;
			if (this.z < 0) this.z += arena.zLen;

			if (this.x < rad) bFlag |= 0x01; //left boundary wrap
			else if (arena.xLen - this.x < rad)
			{
				this.x -= arena.xLen;

				if (this.x < rad) bFlag |= 0x01; //right boundary wrap
			}

			if (this.y < rad) bFlag |= 0x04; //top boundary wrap
			else if (arena.yLen - this.y < rad)
			{
				this.y -= arena.yLen;

				if (this.y < rad) bFlag |= 0x04; //bottom boundary wrap
			}

			if (this.z < rad) bFlag |= 0x10; //front boundary wrap
			else if (arena.zLen - this.z < rad)
			{
				this.z -= arena.zLen;

				if (this.z < rad) bFlag |= 0x10; //back boundary wrap
			}
		}
	}

	//calculate (and return) virial of pair of particles
	@Override
	public double GetVirial(Particle other)
	{
		double dX = other.x - x;
		double dY = other.y - y;
		double dZ = other.z - z;

		if (arena.periodic)
		{
			// Minimum-image correction: a separation larger than the arena length minus both radii
			// can only come from pairs that meet across the wrap.
			if (dX > arena.xLen - other.rad - rad) dX -= arena.xLen;

			if (dX < -arena.xLen + other.rad + rad) dX += arena.xLen;

			if (dY > arena.yLen - other.rad - rad) dY -= arena.yLen;

			if (dY < -arena.yLen + other.rad + rad) dY += arena.yLen;

			if (dZ > arena.zLen - other.rad - rad) dZ -= arena.zLen;

			if (dZ < -arena.zLen + other.rad + rad) dZ += arena.zLen;
		}

		// The sum is the pair's relative position dotted with its relative velocity, returned per
		// pair to the caller.
		double xVal = dX*(other.xVel - xVel);
		double yVal = dY*(other.yVel - yVel);
		double zVal = dZ*(other.zVel - zVel);
		
		return xVal + yVal + zVal;
	}

	//move particle to current time
	@Override
	public void MoveToTime(double time)
	{
		// cumTime accumulates the free-flight time since the last particle collision; CollideWith
		// resets it to zero.
		double dt = time - t0;

		x += xVel*dt;
		y += yVel*dt;
		z += zVel*dt;
		t0 = time;
		cumTime += dt;
	}

	@Override
	public EventInfo PredCol(Particle target)
	{
		EventInfo event = null;
		double currTime, dX, dY, dZ, dVx, dVy, dVz, dt;

		//advance each particle's time back to later of the 2 times
		if (t0 > target.t0)
		{
			currTime = t0;
			dt = currTime - target.t0;
			dX = x - (target.x + target.xVel*dt);
			dY = y - (target.y + target.yVel*dt);
			dZ = z - (target.z + target.zVel*dt);
			dVx = xVel - target.xVel;
			dVy = yVel - target.yVel;
			dVz = zVel - target.zVel;
		}
		else
		{
			currTime = target.t0;
			dt = currTime - t0;
			dX = (x + xVel*dt) - target.x;
			dY = (y + yVel*dt) - target.y;
			dZ = (z + zVel*dt) - target.z;
			dVx = xVel - target.xVel;
			dVy = yVel - target.yVel;
			dVz = zVel - target.zVel;
		}

		double Dc = rad + target.rad;

		if (!arena.periodic)
		{
			//no need to search for other particle images
			event = new EventInfo(EventInfo.EVENT_COL, PredCol(dX, dY, dZ, dVx, dVy, dVz, Dc, currTime), 0, 0, EventInfo.SIDE_NONE);
		}
		else //periodic boundaries
		{
			//search through each particle image to see which comes
			//into contact with source particle first
			EventInfo[] image = new EventInfo[8]; //8 images is "greatest height" of permutation tree
			int numToCheck = 0;
			boolean checkX = false, checkY = false, checkZ = false;
			double xAdj = 0, yAdj = 0, zAdj = 0;
			final int xSide = EventInfo.SIDE_LEFT, ySide = EventInfo.SIDE_TOP, zSide = EventInfo.SIDE_FRONT;

			image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX, dY, dZ, dVx, dVy, dVz, Dc, currTime), 0, 0, EventInfo.SIDE_NONE);

			//if either particle is on the edge, check for partner particle
			//in opposite edge
			if (((bFlag & xSide) ^ (target.bFlag & xSide)) == xSide) checkX = true;

			if (((bFlag & ySide) ^ (target.bFlag & ySide)) == ySide) checkY = true;

			if (((bFlag & zSide) ^ (target.bFlag & zSide)) == zSide) checkZ = true;

			if (checkX)
			{
				xAdj = ((bFlag & xSide) == xSide) ? arena.xLen : -arena.xLen;
				// The shift sign follows which particle carries the edge flag. If this particle is
				// flagged, the partner's image is one arena length away on the other side.
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX + xAdj, dY, dZ, dVx, dVy, dVz, Dc, currTime), 0, 0, xSide);
			}

			if (checkY)
			{
				yAdj = ((bFlag & ySide) == ySide) ? arena.yLen : -arena.yLen;
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX, dY + yAdj, dZ, dVx, dVy, dVz, Dc, currTime), 0, 0, ySide);
			}

			if (checkZ)
			{
				zAdj = ((bFlag & zSide) == zSide) ? arena.zLen : -arena.zLen;
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX, dY, dZ + zAdj, dVx, dVy, dVz, Dc, currTime), 0, 0, zSide);
			}

			// Corner images combine the per-axis shifts, so at most 1 + 3 + 3 + 1 = 8 candidates
			// exist, which matches the array size.
			if (checkX && checkY)
			{
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX + xAdj, dY + yAdj, dZ, dVx, dVy, dVz, Dc, currTime), 0, 0, xSide | ySide);
			}

			if (checkX && checkZ)
			{
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX + xAdj, dY, dZ + zAdj, dVx, dVy, dVz, Dc, currTime), 0, 0, xSide | zSide);
			}

			if (checkY && checkZ)
			{
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX, dY + yAdj, dZ + zAdj, dVx, dVy, dVz, Dc, currTime), 0, 0, ySide | zSide);
			}

			if (checkX && checkY && checkZ)
			{
				image[numToCheck++] = new EventInfo(EventInfo.EVENT_COL, PredCol(dX + xAdj, dY + yAdj, dZ + zAdj, dVx, dVy, dVz, Dc, currTime), 0, 0, xSide | ySide | zSide);
			}

			event = image[0];

			// The earliest image collision wins. Its side bits tell CollideWith which axes to
			// shift when recomputing the separation.
			for (int i = 1; i < numToCheck; i++)
				if (image[i].colTime < event.colTime) event = image[i];
		}

		if (event.colTime < currTime)
		{
			Main.reportError("Particle-Particle collision predicted in the past",
				new RuntimeException("Particle3D:PredCol, event.colTime<currTime"));
		}

		return event;
	}

	//calculates time (after currt0) at which 2 particles collide
	//given their relative positions & velocities
	private double PredCol(
		double dX,
		double dY,
		double dZ,
		double dVx,
		double dVy,
		double dVz,
		double Dc,
		double currt0)
	{
		// B is the dot product of relative position and relative velocity; B >= 0 means the pair
		// is not approaching, so no contact is possible and MAX_VALUE acts as "never".
		double B = dX*dVx + dY*dVy + dZ*dVz;

		if (B >= 0.0) return Double.MAX_VALUE;

		double A = dVx*dVx + dVy*dVy + dVz*dVz;
		double C = dX*dX + dY*dY + dZ*dZ - Dc*Dc;
		// Discriminant of A*dt^2 + 2*B*dt + C = 0, where dt is time from currt0 and Dc is the
		// contact distance. For example dX=3, dVx=-1, Dc=1 gives B=-3, A=1, C=8, a discriminant of
		// 1 and dt=2, when the separation has closed from 3 to 1.
		double rad = B*B - A*C;

		if (rad < 0) return Double.MAX_VALUE; //never collide

		// The smaller root is the first contact. A is never zero here because B < 0 requires a
		// nonzero relative velocity.
		double dt = -(B + Math.sqrt(rad))/A;

		// A negative dt means the pair already overlaps; the collision is then taken as
		// happening at once, at currt0, not in the past.
		return (dt >= 0.0) ? (currt0 + dt) : currt0;
	}

	@Override
	public EventInfo PredPistonCol()
	{
		double colTime = Double.MAX_VALUE;
		final int side = EventInfo.SIDE_TOP;
		Piston piston = GUIGlobal.physics.getPiston();
		double dC = rad;
		double dX = 0.0;
		double dY = y - piston.getPositionAtTime(t0);
		double dZ = 0.0;
		double dVx = 0.0;
		double dVy = yVel - piston.getVelocityAtTime(t0);
		double dVz = 0.0;

		colTime = PredCol(dX, dY, dZ, dVx, dVy, dVz, dC, t0);

		//if moving piston doesn't collide, check if moving piston will stop
		//and collide after it's stopped
		if (piston.isMoving(t0) && !piston.isMoving(colTime) && yVel > 0.0)
		{
			dVy = yVel;
			dY = y - piston.getStopPosition();
			colTime = PredCol(dX, dY, dZ, dVx, dVy, dVz, dC, t0);
		}

		return new EventInfo(EventInfo.EVENT_PARTPLATE, colTime, 0, 0, side);
	}

	@Override
	public EventInfo PredBoundaryCol()
	{
		// The array is sized for one entry per axis, one extra slot for the glider wall or piston,
		// and one slot per glider edge particle.
		EventInfo event = null, boundary[] = new EventInfo[arena.dimension + 1 + numEdgePart];
		double colTime = Double.MAX_VALUE;
		int side = EventInfo.SIDE_NONE;
		int numToCheck = 0;

		if (arena.periodic) //periodic boundaries
		{
			//if particle has zero velocity in x-direction, it never
			//reaches a boundary
			if (xVel == 0.0) boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
					Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			else if ((bFlag & 0x01) == 0x01) //near left edge; wrap around
			{
				if (xVel < 0.0)
				{
					//moving into boundary;  hit corner
					side = EventInfo.SIDE_LEFT;
					// Flagged near the left edge with x possibly negative: moving left, the
					// particle leaves the wrap zone when x reaches -rad. Event type 3 then moves
					// it to the far side.
					colTime = (x + rad)/-xVel;
				}
				else
				{
					//hit inner edge of right wrap around boundary
					side = EventInfo.SIDE_RIGHT;
					// Moving right while flagged, the particle clears the zone when x reaches rad.
					colTime = (rad - x)/xVel;
				}

				boundary[numToCheck++] = new EventInfo(Collision.EOB, t0 + colTime, 0, 0, side);
			}
			else //not near wrap around boundary
			{
				if (xVel < 0.0)
				{
					//hit left wall
					side = EventInfo.SIDE_LEFT;
					// Unflagged particles enter a wrap zone when they come within rad of either
					// wall. Event type 2 then sets the flag.
					colTime = (rad - x)/xVel;
				}
				else
				{
					//hit right wall
					side = EventInfo.SIDE_RIGHT;
					colTime = (arena.xLen - rad - x)/xVel;
				}

				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
						t0 + colTime, 0, 0, side);
			}

			if (yVel == 0.0) boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
					Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			else if ((bFlag & 0x04) == 0x04) //near top edge; wrap around
			{
				if (yVel < 0.0)
				{
					//moving into boundary; hit corner
					side = EventInfo.SIDE_TOP;
					colTime = (y + rad)/-yVel;
				}
				else
				{
					//hit inner edge of bottom wrap around boundary;
					side = EventInfo.SIDE_BOTTOM;
					colTime = (rad - y)/yVel;
				}

				boundary[numToCheck++] = new EventInfo(Collision.EOB, t0 + colTime, 0, 0, side);
			}
			else //not near wrap around boundary
			{
				//don't set bFlag here; it is set when the particle is advanced
				//during collision

				if (yVel < 0.0)
				{
					side = EventInfo.SIDE_TOP;
					colTime = (rad - y)/yVel;
				}
				else
				{
					side = EventInfo.SIDE_BOTTOM;
					colTime = (arena.yLen - rad - y)/yVel;
				}

				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
						t0 + colTime, 0, 0, side);
			}

			if (zVel == 0.0) boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
					Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			else if ((bFlag & 0x10) == 0x10) //near front edge; wrap around
			{
				if (zVel < 0.0)
				{
					//moving into boundary; hit corner
					side = EventInfo.SIDE_FRONT;
					colTime = (z + rad)/-zVel;
				}
				else
				{
					//hit inner edge of back wrap around boundary;
					side = EventInfo.SIDE_BACK;
					colTime = (rad - z)/zVel;
				}

				boundary[numToCheck++] = new EventInfo(Collision.EOB, t0 + colTime, 0, 0, side);
			}
			else //not near wrap around boundary
			{
				//don't set bFlag here; it is set when the particle is advanced
				//during collision

				if (zVel < 0.0)
				{
					side = EventInfo.SIDE_FRONT;
					colTime = (rad - z)/zVel;
				}
				else
				{
					side = EventInfo.SIDE_BACK;
					colTime = (arena.zLen - rad - z)/zVel;
				}

				boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
						t0 + colTime, 0, 0, side);
			}
		}
		else //not periodic
		{
			if (xVel == 0.0) boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
					Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			else
			{
				if (xVel < 0.0)
				{
					side = EventInfo.SIDE_LEFT;
					colTime = (rad - x)/xVel;
				}
				else
				{
					side = EventInfo.SIDE_RIGHT;
					colTime = (arena.xLen - rad - x)/xVel;
				}

				boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_NONPER, t0 + colTime, 0, 0, side);
			}

			if (yVel == 0.0) boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
					Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			else
			{
				if (yVel < 0.0)
				{
					side = EventInfo.SIDE_TOP;
					colTime = (rad - y)/yVel;
				}
				else
				{
					side = EventInfo.SIDE_BOTTOM;
					colTime = (arena.yLen - rad - y)/yVel;
				}

				boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_NONPER, t0 + colTime, 0, 0, side);
			}

			if (zVel == 0.0) boundary[numToCheck++] = new EventInfo(Collision.BOUNDARY,
					Double.MAX_VALUE, 0, 0, EventInfo.SIDE_NONE);
			else
			{
				if (zVel < 0.0)
				{
					side = EventInfo.SIDE_FRONT;
					colTime = (rad - z)/zVel;
				}
				else
				{
					side = EventInfo.SIDE_BACK;
					colTime = (arena.zLen - rad - z)/zVel;
				}

				boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_NONPER, t0 + colTime, 0, 0, side);
			}

			// divideStatus PISTON is the top piston, and FULL or HOLE is the glider wall, with HOLE
			// meaning the wall has a hole. These are the only values this method branches on.
			if (arena.divideStatus == Const.PISTON) //top piston
			{
				boundary[numToCheck++] = this.PredPistonCol();
			}
			else if (arena.divideStatus == Const.FULL || arena.divideStatus == Const.HOLE) //glider wall
			{
				side = -1;

				// The wall is only hit from the side the particle is on, while moving toward it.
				if (x <= barrierLeftX - rad && xVel > 0.0)
				{
					side = EventInfo.SIDE_LEFT;
					colTime = (barrierLeftX - rad - x)/xVel;
				}
				else if (x >= barrierRightX + rad && xVel < 0.0)
				{
					side = EventInfo.SIDE_RIGHT;
					colTime = (barrierRightX + rad - x)/xVel;
				}

				if (arena.divideStatus == Const.HOLE) //hole in glider wall
				{
					if (side != -1)
					{
						//this sets the center of the hole at the center of the divider
						double yPos = y + yVel*colTime - 0.5*arena.yLen;
						double zPos = z + zVel*colTime - 0.5*arena.zLen;
						
						//if particle would be within hole, then it will not collide
						//with wall
						if (yPos*yPos + zPos*zPos > holeRad2)
							boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_GLIDER,
									t0 + colTime, 0, 0, side);
					}

					double Dc = rad + edgeRad, dX, dY, dZ, dVx = xVel, dVy = yVel, dVz = zVel;

					// Edge particles are treated as fixed spheres of radius edgeRad along the
					// hole's rim. event.side carries the edge index i rather than a side.
					for (int i = 0; i < numEdgePart; i++)
					{
						dX = x - edgeX;
						dY = y - edgeY[i];
						dZ = z - edgeZ[i];
						boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_GLIDEREDGE,
								PredCol(dX, dY, dZ, dVx, dVy, dVz, Dc, t0), 0, 0, i);
					}
				}
				else //no hole in glider wall
				{
					if (side != -1) boundary[numToCheck++] = new EventInfo(EventInfo.EVENT_GLIDER,
							t0 + colTime, 0, 0, side);
				}
			}
		}

		event = boundary[0];

		for (int i = 1; i < numToCheck; i++)
		{
			if (boundary[i].colTime < event.colTime) event = boundary[i];
		}

		// Every candidate is absolute time t0 + dt, so a value before t0 signals a negative dt.
		if (event.colTime < t0)
		{
			Main.reportError("Boundary collision predicted in the past",
				new RuntimeException("Particle3D:PredBoundaryCol, event.colTime<currTime"));
		}

		return event;
	}

	@Override
	public void CollideWith(Particle target, EventInfo event)
	{
		double dt1 = event.colTime - t0;
		double dt2 = event.colTime - target.t0;

		//advance each particle to time of collision
		x += xVel*dt1;
		y += yVel*dt1;
		z += zVel*dt1;
		target.x += target.xVel*dt2;
		target.y += target.yVel*dt2;
		target.z += target.zVel*dt2;

		double dX = target.x - x;
		double dY = target.y - y;
		double dZ = target.z - z;

		// The event's side bits say which image collided. The same shift used in PredCol has to be
		// reapplied here, or the contact normal would point across the arena.
		if (arena.periodic) //handle boundaries
		{
			//source particle has hit left edge
			if ((event.side & EventInfo.SIDE_LEFT) == EventInfo.SIDE_LEFT)
			{
				if ((bFlag & 0x01) == 0x01) dX -= arena.xLen;
				else dX += arena.xLen;
			}

			if ((event.side & EventInfo.SIDE_TOP) == EventInfo.SIDE_TOP)
			{
				if ((bFlag & 0x04) == 0x04) dY -= arena.yLen;
				else dY += arena.yLen;
			}

			if ((event.side & EventInfo.SIDE_FRONT) == EventInfo.SIDE_FRONT)
			{
				if ((bFlag & 0x10) == 0x10) dZ -= arena.zLen;
				else dZ += arena.zLen;
			}
		}

		double realDc = Math.sqrt(dX*dX + dY*dY + dZ*dZ);
		// A is the unit contact normal. B and C complete an orthonormal frame, so only the
		// velocity component along A changes.
		double Ax = dX/realDc, Ay = dY/realDc, Az = dZ/realDc;
		double dVx = target.xVel - xVel;
		double dVy = target.yVel - yVel;
		double dVz = target.zVel - zVel;
		double Dot = dVx*Ax + dVy*Ay + dVz*Az;
		double Tx = dVx - Ax*Dot, Ty = dVy - Ay*Dot, Tz = dVz - Az*Dot;
		double Norm = Math.sqrt(Tx*Tx + Ty*Ty + Tz*Tz);

		//these are probabalistically unlikely
		if (Norm < 1.0e-10)
		{
			dVz = dVy = dVx = 0.0;
			Tx = Math.abs(Ax);
			Ty = Math.abs(Ay);
			Tz = Math.abs(Az);

			if (Tx <= Ty && Tx <= Tz) dVx = 1.0;
			else if (Ty <= Tx && Ty <= Tz) dVy = 1.0;
			else dVz = 1.0;

			Dot = dVx*Ax + dVy*Ay + dVz*Az;
			Tx = dVx - Ax*Dot;
			Ty = dVy - Ay*Dot;
			Tz = dVz - Az*Dot;
			Norm = Math.sqrt(Tx*Tx + Ty*Ty + Tz*Tz);
		}

		double Bx = Tx/Norm, By = Ty/Norm, Bz = Tz/Norm;
		double Cx = Ay*Bz - Az*By, Cy = Az*Bx - Ax*Bz, Cz = Ax*By - Ay*Bx;

		double V1a = xVel*Ax + yVel*Ay + zVel*Az;
		double V1b = xVel*Bx + yVel*By + zVel*Bz;
		double V1c = xVel*Cx + yVel*Cy + zVel*Cz;

		double V2a = target.xVel*Ax + target.yVel*Ay + target.zVel*Az;
		double V2b = target.xVel*Bx + target.yVel*By + target.zVel*Bz;
		double V2c = target.xVel*Cx + target.yVel*Cy + target.zVel*Cz;

		//since V2b & V1b & V2c & V1c don't change, we'll just deal w/ the "a" componants
		double dVa = V1a - V2a;
		double vRelSquared = dVa*dVa;
		double mu = mass*target.mass/(mass + target.mass);

		double eRel = 0.5*mu*vRelSquared;
		//get the rms instantaneous velocity to compare with audio energy
		double rmsVel = Units.toSim(Units.VELOCITY, Predictor.getPrediction(Const.RMSVEL, GUIGlobal.statColor, false).avg);
		//is  0.5*mu*pow(2kt/m,1/2) correct?  I think mu should just be mass
		double avgERel = 0.5*mu*Math.pow(rmsVel,2.0);
		//report collision to audio core
		AudioCore.getInstance().generateNote(eRel, avgERel);
		
		double deltaE;

		//type should be determined by color of impacting particle
		if (misc.reactionMode && color == Const.RED && target.color == Const.RED &&
				eRel > misc.redToBlue)
		{
			//excite both particles
			target.color = color = Const.BLUE;
			deltaE = misc.redToBlue - misc.blueToRed;
			event.setDeltaBlue(2);
		}
		else if (misc.reactionMode && color == Const.BLUE && target.color == Const.BLUE &&
				eRel > misc.blueToRed && GUIGlobal.allowReactionBlueToRed)
		{
			//relax both particles
			target.color = color = Const.RED;
			deltaE = misc.blueToRed - misc.redToBlue;
			event.setDeltaBlue(-2);
		}
		else
		{
			deltaE = 0.0;
		}

		double nV1a, nV2a;

		if (deltaE == 0.0)
		{
			//elastic collision

	   //determine final interparticle velocities along e = a body frame
			nV1a = (2.0*target.mass*V2a + (mass - target.mass)*V1a)/(mass + target.mass);
			nV2a = (2.0*mass*V1a + (target.mass - mass)*V2a)/(mass + target.mass);
		}
		else
		{
			//inelastic collision:  either exciting or relaxing
			double rootVal = Math.sqrt(dVa*dVa - 2.0*deltaE/mu);
			double t = this.mass*V1a + target.mass*V2a;

			// With deltaE = 0 this reduces to the elastic formulas above. For equal masses it
			// simply swaps V1a and V2a.
			nV1a = (t - target.mass*rootVal)/(this.mass + target.mass);
			nV2a = (t + this.mass*rootVal)/(this.mass + target.mass);
		}

		//now determine final particle velocities in lab frame
		double nV1x = Ax*nV1a + Bx*V1b + Cx*V1c;
		double nV1y = Ay*nV1a + By*V1b + Cy*V1c;
		double nV1z = Az*nV1a + Bz*V1b + Cz*V1c;
		double nV2x = Ax*nV2a + Bx*V2b + Cx*V2c;
		double nV2y = Ay*nV2a + By*V2b + Cy*V2c;
		double nV2z = Az*nV2a + Bz*V2b + Cz*V2c;

		xVel = nV1x;
		target.xVel = nV2x;
		yVel = nV1y;
		target.yVel = nV2y;
		zVel = nV1z;
		target.zVel = nV2z;

		// Both free-flight timers restart at the collision, which is what UpdateStats and
		// GetInstStat measure from.
		cumTime = target.cumTime = 0.0;
		t0 = target.t0 = event.colTime;
	}

	@Override
	public void BoundaryCollide(EventInfo event)
	{
		double dt = event.colTime - t0;

		cumTime += dt;
		t0 = event.colTime;
		double velAdjust = 1.0;

		//calculate speed adjustment if thermostat is active
		double oldKE = GetKE();
		Piston piston = GUIGlobal.physics.getPiston();
		Thermostat thermostat = GUIGlobal.physics.getThermostat();
		
		if (thermostat.isEnabled() && thermostat.isActive())
			velAdjust = thermostat.calcModifier(event, this);

		switch (event.colType)
		{
			case EventInfo.EVENT_NONPER:
			{
				switch (event.side)
				{
					case EventInfo.SIDE_LEFT:
					{
						x = rad;
						y += yVel*dt;
						z += zVel*dt;
						xVel = -xVel*velAdjust;

						break;
					}

					case EventInfo.SIDE_RIGHT:
					{
						x = arena.xLen - rad;
						y += yVel*dt;
						z += zVel*dt;
						xVel = -xVel*velAdjust;

						break;
					}

					case EventInfo.SIDE_TOP:
					{
						y = rad;
						x += xVel*dt;
						z += zVel*dt;
						yVel = -yVel*velAdjust;

						//particle can bounce twice if hits in different places
						//on glider wall
						if (arena.divideStatus == Const.FULL || arena.divideStatus == Const.HOLE)
						{
							if (xVel > 0.0 && x >= barrierLeftX - rad && x <= barrierRightX + rad)
							{
								x = barrierLeftX - rad;
								xVel = -xVel;
							}
							else if (xVel < 0.0 && x >= barrierLeftX - rad && x <= barrierRightX + rad)
							{
								x = barrierRightX + rad;
								xVel = -xVel;
							}
						}

						break;
					}

					case EventInfo.SIDE_BOTTOM:
					{
						y = arena.yLen - rad;
						x += xVel*dt;
						z += zVel*dt;
						yVel = -yVel*velAdjust;

						//particle can bounce twice if hits in different places
						//on glider wall
						if (arena.divideStatus == Const.FULL || arena.divideStatus == Const.HOLE)
						{
							if (xVel > 0.0 && x >= barrierLeftX - rad && x <= barrierRightX + rad)
							{
								x = barrierLeftX - rad;
								xVel = -xVel;
							}
							else if (xVel < 0.0 && x >= barrierLeftX - rad && x <= barrierRightX + rad)
							{
								x = barrierRightX + rad;
								xVel = -xVel;
							}
						}

						break;
					}

					case EventInfo.SIDE_FRONT:
					{
						z = rad;
						x += xVel*dt;
						y += yVel*dt;
						zVel = -zVel*velAdjust;

						//particle can bounce twice if hits in different places
						//on glider wall
						if (arena.divideStatus == Const.FULL || arena.divideStatus == Const.HOLE)
						{
							if (xVel > 0.0 && x >= barrierLeftX - rad && x <= barrierRightX + rad)
							{
								x = barrierLeftX - rad;
								xVel = -xVel;
							}
							else if (xVel < 0.0 && x >= barrierLeftX - rad && x <= barrierRightX + rad)
							{
								x = barrierRightX + rad;
								xVel = -xVel;
							}
						}

						break;
					}

					case EventInfo.SIDE_BACK:
					{
						z = arena.zLen - rad;
						x += xVel*dt;
						y += yVel*dt;
						zVel = -zVel*velAdjust;

						//particle can bounce twice if hits in different places
						//on glider wall
						if (arena.divideStatus == Const.FULL || arena.divideStatus == Const.HOLE)
						{
							if (xVel > 0.0 && x >= barrierLeftX - rad && x <= barrierRightX + rad)
							{
								x = barrierLeftX - rad;
								xVel = -xVel;
							}
							else if (xVel < 0.0 && x >= barrierLeftX - rad && x <= barrierRightX + rad)
							{
								x = barrierRightX + rad;
								xVel = -xVel;
							}
						}

						break;
					}
				}

				break;
			}

			// Event type 2 enters a wrap zone. Leaving through the high side puts the particle at
			// -rad, so it now straddles the low edge.
			case Collision.BOUNDARY: //particle enters wrap around zone
			{
				switch (event.side)
				{
					case EventInfo.SIDE_LEFT:
					{
						x = rad;
						y += yVel*dt;
						z += zVel*dt;
						bFlag |= 0x01; //wrap around to right boundary

						break;
					}

					case EventInfo.SIDE_RIGHT:
					{
						x = -rad;
						y += yVel*dt;
						z += zVel*dt;
						bFlag |= 0x01; //wrap around to left boundary

						break;
					}

					case EventInfo.SIDE_TOP:
					{
						y = rad;
						x += xVel*dt;
						z += zVel*dt;
						bFlag |= 0x04; //wrap around to bottom boundary

						break;
					}

					case EventInfo.SIDE_BOTTOM:
					{
						y = -rad;
						x += xVel*dt;
						z += zVel*dt;
						bFlag |= 0x04; //wrap around to top boundary

						break;
					}

					case EventInfo.SIDE_FRONT:
					{
						z = rad;
						x += xVel*dt;
						y += yVel*dt;
						bFlag |= 0x10; //wrap around to back boundary

						break;
					}

					case EventInfo.SIDE_BACK:
					{
						z = -rad;
						x += xVel*dt;
						y += yVel*dt;
						bFlag |= 0x10; //wrap around to front boundary

						break;
					}
				}

				break;
			}

			// Event type 3 leaves a wrap zone. A particle exiting past the low edge reappears at
			// the high side minus rad, and its flag is cleared.
			case Collision.EOB: //particle leaves wrap around zone
			{
				switch (event.side)
				{
					case EventInfo.SIDE_LEFT:
					{
						x = arena.xLen - rad;
						y += yVel*dt;
						z += zVel*dt;
						bFlag &= ~0x01; //wrap around to boundary

						break;
					}

					case EventInfo.SIDE_RIGHT:
					{
						x = rad;
						y += yVel*dt;
						z += zVel*dt;
						bFlag &= ~0x01; //wrap around to boundary

						break;
					}

					case EventInfo.SIDE_TOP:
					{
						y = arena.yLen - rad;
						x += xVel*dt;
						z += zVel*dt;
						bFlag &= ~0x04; //wrap around to boundary

						break;
					}

					case EventInfo.SIDE_BOTTOM:
					{
						y = rad;
						x += xVel*dt;
						z += zVel*dt;
						bFlag &= ~0x04; //wrap around to boundary

						break;
					}

					case EventInfo.SIDE_FRONT:
					{
						z = arena.zLen - rad;
						x += xVel*dt;
						y += yVel*dt;
						bFlag &= ~0x10; //wrap around to boundary

						break;
					}

					case EventInfo.SIDE_BACK:
					{
						z = rad;
						x += xVel*dt;
						y += yVel*dt;
						bFlag &= ~0x10; //wrap around to boundary

						break;
					}
				}

				break;
			}

			case EventInfo.EVENT_GLIDER:
			{
				switch (event.side)
				{
					case EventInfo.SIDE_LEFT:
					{
						x = barrierLeftX - rad;
						y += yVel*dt;
						z += zVel*dt;
						xVel = -xVel;

						break;
					}

					case EventInfo.SIDE_RIGHT:
					{
						x = barrierRightX + rad;
						y += yVel*dt;
						z += zVel*dt;
						xVel = -xVel;

						break;
					}
				}

				break;
			}

			case EventInfo.EVENT_GLIDEREDGE:
			{
				x += xVel*dt;
				y += yVel*dt;
				z += zVel*dt;
				EdgeCollide(edgeX, edgeY[event.side], edgeZ[event.side]);

				break;
			}

			case EventInfo.EVENT_PARTPLATE:
			{
				switch (event.side)
				{
					case EventInfo.SIDE_TOP:
					{
						y += yVel*dt;
						x += xVel*dt;
						z += zVel*dt;

						//if piston is still moving after collision, velocity
						//of particle is 2x velocity of disk less current velocity;
						//otherwise, invert current velocity
						//TODO: need to expand mechanics so that piston thermostat
						//can scale particle velocities
						if (piston.isMoving(event.colTime))
							yVel = 2.0*piston.getVelocity() - yVel;
						else
							yVel = -yVel*velAdjust;

						break;
					}
				}

				break;
			}
		}

		//calculate delta energy (if any)
		double deltaKE = GetKE() - oldKE;
		
		if (deltaKE != 0.0 && thermostat.isEnabled()) thermostat.adjustKE(deltaKE);
		
	}

	private void EdgeCollide(double edgeXPos, double edgeYPos, double edgeZPos)
	{
		double dX = edgeXPos - x;
		double dY = edgeYPos - y;
		double dZ = edgeZPos - z;
		// Same frame construction as CollideWith, with the edge treated as infinitely heavy, so
		// only the normal component is reversed.
		double realDc = Math.sqrt(dX*dX + dY*dY + dZ*dZ);
		double Ax = dX/realDc, Ay = dY/realDc, Az = dZ/realDc;
		double dVx = xVel;
		double dVy = yVel;
		double dVz = zVel;
		double Dot = dVx*Ax + dVy*Ay + dVz*Az;
		double Tx = dVx - Ax*Dot, Ty = dVy - Ay*Dot, Tz = dVz - Az*Dot;
		double Norm = Math.sqrt(Tx*Tx + Ty*Ty + Tz*Tz);

		//these are probabalistically unlikely
		if (Norm < 1.0e-10)
		{
			dVz = dVy = dVx = 0.0;
			Tx = Math.abs(Ax);
			Ty = Math.abs(Ay);
			Tz = Math.abs(Az);

			if (Tx <= Ty && Tx <= Tz) dVx = 1.0;
			else if (Ty <= Tx && Ty <= Tz) dVy = 1.0;
			else dVz = 1.0;

			Dot = dVx*Ax + dVy*Ay + dVz*Az;
			Tx = dVx - Ax*Dot;
			Ty = dVy - Ay*Dot;
			Tz = dVz - Az*Dot;
			Norm = Math.sqrt(Tx*Tx + Ty*Ty + Tz*Tz);
		}

		double Bx = Tx/Norm, By = Ty/Norm, Bz = Tz/Norm;
		double Cx = Ay*Bz - Az*By, Cy = Az*Bx - Ax*Bz, Cz = Ax*By - Ay*Bx;

		double V1a = xVel*Ax + yVel*Ay + zVel*Az;
		double V1b = xVel*Bx + yVel*By + zVel*Bz;
		double V1c = xVel*Cx + yVel*Cy + zVel*Cz;

		//invert particle which has hit edge
		double nV1a = -V1a;

		//now determine final particle velocities in lab frame
		double nV1x = Ax*nV1a + Bx*V1b + Cx*V1c;
		double nV1y = Ay*nV1a + By*V1b + Cy*V1c;
		double nV1z = Az*nV1a + Bz*V1b + Cz*V1c;

		xVel = nV1x;
		yVel = nV1y;
		zVel = nV1z;
	}

	@Override
	public void UpdateStats(EventInfo event)
	{
		//update lifetime statistics for this particle
		//calculate time particle has gone since last updating lifetime
		//statistics (this is full time since each component of lifetime
		//statistics needs time in a slightly different way)
		double part_dt = event.colTime - t0; //partial amount of time from last collision/creation
		double full_dt = part_dt + cumTime; //full amount of time from last collision/creation

		if (event.colType == EventInfo.EVENT_COL)
		{
			// This is the reciprocal of elapsed lifetime, so each val multiplied by it is a time
			// average. The value is infinite if colTime equals startTime.
			double total_dt = 1.0/(event.colTime - startTime);
			double vel2 = xVel*xVel + yVel*yVel + zVel*zVel;
			double vel = Math.sqrt(vel2);
			double KE = 0.5*mass*vel2;
			double path = vel*full_dt;

			//update total values and summed values (ttw = time times weighted) for each statistic
			numCollisions++;
			ttwVel += vel*full_dt;
			ttwRMS += vel2*full_dt;
			ttwKE += KE*full_dt;
			ttwPath += path;

			val[Const.VEL] = vel;
			this.weight[Const.VEL] = full_dt;

			//instead of dividing total velocity by lifetime, we'll divide by the time the particle has existed
			val[Const.AVGVEL] = ttwVel*total_dt;
			this.weight[Const.AVGVEL] = 1.0;
			val[Const.RMSVEL] = vel;
			this.weight[Const.RMSVEL] = full_dt;

			val[Const.AVGRMSVEL] = Math.sqrt(ttwRMS*total_dt);
			this.weight[Const.AVGRMSVEL] = 1.0;

			val[Const.KE] = KE;
			this.weight[Const.KE] = full_dt;
			val[Const.AVGKE] = ttwKE*total_dt;
			this.weight[Const.AVGKE] = 1.0;
			val[Const.PATH] = path;
			this.weight[Const.PATH] = 1.0;

			// ttwPath divided by numCollisions is the mean path per collision, and numCollisions
			// is at least 1 here.
			val[Const.AVGPATH] = ttwPath/numCollisions; //approximation of current time average without using totalTime (value we don't have)
			this.weight[Const.AVGPATH] = 1.0;

			val[Const.TIME] = full_dt;
			this.weight[Const.TIME] = 1.0;
			val[Const.COLRATE] = numCollisions*total_dt;
			this.weight[Const.COLRATE] = 1.0;

			val[Const.XVEL] = xVel;
			val[Const.YVEL] = yVel;
			val[Const.ZVEL] = zVel;

			//periodic systems weight velocities by full time, others by partial time
			if (arena.periodic)
			{
				this.weight[Const.XVEL] = full_dt;
				this.weight[Const.YVEL] = full_dt;
				this.weight[Const.ZVEL] = full_dt;
			}
			else
			{
				this.weight[Const.XVEL] = part_dt;
				this.weight[Const.YVEL] = part_dt;
				this.weight[Const.ZVEL] = part_dt;
			}
		}
		else //not EVENT_COL
		{
			if (!arena.periodic)
			{
				val[Const.XVEL] = xVel;
				val[Const.YVEL] = yVel;
				val[Const.ZVEL] = zVel;
				this.weight[Const.XVEL] = part_dt;
				this.weight[Const.YVEL] = part_dt;
				this.weight[Const.ZVEL] = part_dt;
			}
		}
	}

	// Return a StatElem containing instantaneous statistic whichStat
	@Override
	public StatElem GetInstStat(StatElem stat, Particle neighbor, int whichStat, double currTime)
	{
		stat.weight = 1.0;

		switch (whichStat)
		{
			case Const.RDF:
			{
				if (t0 != currTime)
				{
					Main.reportError("Particles must be advanced to present before GetInstStat",
						new RuntimeException("particles must be advanced to present before GetInstStat"));
				}

				double dx, dy, dz;

				if (GUIGlobal.periodic) // periodic
				{
					dx = Math.abs(this.x - neighbor.x);
					dy = Math.abs(this.y - neighbor.y);
					dz = Math.abs(this.z - neighbor.z);

					// The minimum image is taken per axis from the GUI sizes rather than from the
					// arena lengths.
					double dxImage = GUIGlobal.xSize - dx;
					double dyImage = GUIGlobal.ySize - dy;
					double dzImage = GUIGlobal.zSize - dz;

					if (dxImage < dx) dx = dxImage;

					if (dyImage < dy) dy = dyImage;

					if (dzImage < dz) dz = dzImage;
				}
				else
				{
					dx = this.x - neighbor.x;
					dy = this.y - neighbor.y;
					dz = this.z - neighbor.z;
				}

				double r2 = dx*dx + dy*dy + dz*dz;
				stat.val = Math.sqrt(r2);
				// r2 is zero if both positions coincide, which gives an infinite weight.
				stat.weight = 1.0/r2; // prior to creating histograms, initialize the normalization array using 1/r2 values // will correct for 1/r2 and volumes when populating histogram

				break;
			}

			default:
			{
				Main.reportError("Invalid statistic type in Particlexx.GetInstStat",
					new RuntimeException("Invalid statistic type in Particlexx.GetInstStat"));
			}
		}

		return stat;
	}

	//returns an instantaneous statistic of specified type for particle
	//for non-cumulative statistic, just return the value; for cumulative, calculate total and divide by current time
	@Override
	public StatElem GetInstStat(int whichStat, double currTime)
	{
		StatElem stat = new StatElem(0, 1.0);
		double vel2, vel, KE, full_dt, path, totalVel, totalRMS, totalKE, totalPath;

		//calculate the statistic(s) from the instantaneous particle values
		switch (whichStat)
		{
			case Const.VEL:
			{
				vel = Math.sqrt(xVel*xVel + yVel*yVel + zVel*zVel);
				stat.val = vel;

				break;
			}

			case Const.AVGVEL:
			{
				full_dt = currTime - t0 + cumTime;
				vel = Math.sqrt(xVel*xVel + yVel*yVel + zVel*zVel);
				totalVel = ttwVel + vel*full_dt;
				stat.val = totalVel/(currTime - startTime);

				break;
			}

			case Const.RMSVEL:
			{
				vel = Math.sqrt(xVel*xVel + yVel*yVel + zVel*zVel);
				stat.val = vel;

				break;
			}

			case Const.AVGRMSVEL:
			{
				full_dt = currTime - t0 + cumTime;
				vel2 = xVel*xVel + yVel*yVel + zVel*zVel;
				totalRMS = ttwRMS + vel2*full_dt;
				stat.val = Math.sqrt(totalRMS/(currTime - startTime));

				break;
			}

			case Const.KE:
			{
				vel2 = xVel*xVel + yVel*yVel + zVel*zVel;
				KE = 0.5*mass*vel2;
				stat.val = KE;

				break;
			}

			case Const.AVGKE:
			{
				full_dt = currTime - t0 + cumTime;
				vel2 = xVel*xVel + yVel*yVel + zVel*zVel;
				KE = 0.5*mass*vel2;
				totalKE = ttwKE + KE*full_dt;
				stat.val = totalKE/(currTime - startTime);

				break;
			}

			case Const.PATH:
			{
				full_dt = currTime - t0 + cumTime;
				vel = Math.sqrt(xVel*xVel + yVel*yVel + zVel*zVel);
				path = vel*full_dt;
				stat.val = path;

				break;
			}

			case Const.AVGPATH:
			{
				full_dt = currTime - t0 + cumTime;
				vel = Math.sqrt(xVel*xVel + yVel*yVel + zVel*zVel);
				path = vel*full_dt;
				totalPath = ttwPath + path;
				// With no collisions yet this divides by zero and yields infinity or NaN.
				stat.val = totalPath/numCollisions;

				break;
			}

			case Const.TIME:
			{
				full_dt = currTime - t0 + cumTime;
				stat.val = full_dt;

				break;
			}

			case Const.COLRATE:
			{
				stat.val = numCollisions/(currTime - startTime);

				break;
			}

			case Const.XVEL:
			{
				stat.val = xVel;
				break;
			}

			case Const.YVEL:
			{
				stat.val = yVel;
				break;
			}

			case Const.ZVEL:
			{
				stat.val = zVel;
				break;
			}

			default:
			{
				break;
			}
		}

		return stat;
	}

	//nothing to restore in Particle3D
	@Override
	public void RestoreVel()
	{
		if (restoreVel)
		{
		}
	}
}
