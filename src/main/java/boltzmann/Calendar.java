package boltzmann;

import java.util.ArrayList;

/**
 * The Event Calendar. This is a two dimensional array of EventInfo objects.
 *	The first row is used to store all collisions with
 *	walls or boundaries. Row i (i > 0) stores the collisions of particle i
 *	with every particle of lower index.
 * 
 */
public class Calendar
{
	/**
	 * One calendar row: its events, the index of its earliest event, and whether that index must
	 * be found again.
	 */
	private class calElem
	{
		ArrayList<EventInfo> col;
		int minPos;
		boolean updateFlag;

		public calElem()
		{
			col = null;
			minPos = 0;
			updateFlag = true;
		}
		public calElem(int numCol)
		{
			col = new ArrayList<EventInfo>(numCol);
			minPos = 0;
			updateFlag = true;
		}
	}

	private ArrayList<calElem> matrix;
	private int minRow;
	private int currNumPart;//Number of particles in the current simulation

	private final int BOUNDARY_ROW = 0;

	/**
	 * Constructor
	 */
	public Calendar(int numParticles)
	{
		currNumPart = numParticles;

		// Boundary row capacity is twice the starting particle count, e.g. 10 particles reserve 20
		// slots, so Grow rarely reallocates.
		int numExpPart = (int)(numParticles * 2.0);//Amount of space to reserve
		
		/**
		 * Create the BOUNDARY_ROW (collisions against the boundary). Its
		 * capacity is numExpPart.
		 */
		matrix = new ArrayList<calElem>(1 + numExpPart);
		matrix.add(BOUNDARY_ROW, new calElem(numExpPart));//New boundary row
		
		// Fill in boundary row with with dummy elements.
		for(int i = 0; i < numParticles; i++) matrix.get(BOUNDARY_ROW).col.add(i, new EventInfo()); //Fill with empty elements
		
		/**
		 * Give each particle i (i > 0) a row of size i, one entry for each
		 * particle of lower index.
		 */
		for(int i = 1; i < numParticles; i++) // i is the row index
		{
			matrix.add(i, new calElem(i));    // Create a new particle row of size i
					
			for(int j = 0; j < i; j++)        // j is the column index within the row
				matrix.get(i).col.add(j, new EventInfo()); // Create new dummy entry.
		}

		for(int row = 0; row < numParticles; row++)
		{
			// Row 0 holds one entry per particle; row r holds r entries, columns 0..r-1. Every
			// entry starts at MAX_VALUE so it never wins the minimum until updated.
			for(int col = 0; col < row || (row == 0 && col < numParticles); col++)
			{
				if(row != 0)
				{
					matrix.get(row).col.get(col).colTime = Double.MAX_VALUE;
					matrix.get(row).col.get(col).colType = Collision.PARTICLE;
					matrix.get(row).col.get(col).part1 = col;
					matrix.get(row).col.get(col).part2 = row;
					matrix.get(row).col.get(col).side = EventInfo.SIDE_NONE;
				}
				else
				{
					/**
					 * Add a new entry that will evaluate to a collision
					 * between particle col and the border.
					 */
					matrix.get(row).col.get(col).colTime = Double.MAX_VALUE;
					matrix.get(row).col.get(col).colType = Collision.WALL;
					matrix.get(row).col.get(col).part1 = col;
					matrix.get(row).col.get(col).part2 = 0;
					matrix.get(row).col.get(col).side = EventInfo.SIDE_NONE;
				}
			}
		}
		
		// -1 means no minimum is known; FindMinimum must run before NextEvent returns a real
		// event.
		minRow = -1;
	}

	/*******************************
		Grow()
		Grows the calendar needed for new particles
		numPartToAdd is the number to increase by
	********************************/
	public void Grow(int numPartToAdd)
	{
		matrix.ensureCapacity(currNumPart + numPartToAdd + 1);
		matrix.get(BOUNDARY_ROW).col.ensureCapacity(currNumPart + numPartToAdd);//ensure capacity for boundary row
		
		int totalNumPart = currNumPart + numPartToAdd;

		for(int col = currNumPart; col < totalNumPart; col++) //add the entries to the boundary row
			matrix.get(BOUNDARY_ROW).col.add(col, new EventInfo(Collision.WALL,Double.MAX_VALUE, col, BOUNDARY_ROW, EventInfo.SIDE_NONE));
		
		// Row 0 is the boundary row, so particle rows start at 1; with 0 or 1 particles no
		// particle row exists yet.
		for(int row = (currNumPart > 1 ? currNumPart : 1); row < totalNumPart; row++) //add the rows to the array
		{
			matrix.add(row,new calElem(row));
					
			// Fill the new row with one element for each particle of lower index.
			for(int col = 0; col < row; col++) 
				matrix.get(row).col.add(col, new EventInfo(Collision.PARTICLE,Double.MAX_VALUE,col,row,EventInfo.SIDE_NONE));
		}		
				
		minRow = -1;
				
		currNumPart += numPartToAdd; //update currNumPart
	}
	
	
	
	/*******************************
		Shrink()
		Reduces the calendar size by the numPartToRemove amount
		assumes that the new calendar is smaller than the old
	********************************/
	public void Shrink(int numPartToRemove)
	{
		// Removes the highest indexed particles only; lowerIndex becomes the new particle count
		// and is clamped at zero.
		int lowerIndex = currNumPart-numPartToRemove;         //set index lower bound
		if(lowerIndex<0) lowerIndex = 0;
		 
		for(int col = currNumPart-1; col >= lowerIndex; col--) //from above down to new currNumPart remove from boundary
			matrix.get(BOUNDARY_ROW).col.remove(col);           //the extra boundary entries

		// row != 0 keeps the boundary row itself in place.
		for(int row = currNumPart-1; row >= lowerIndex && row != 0; row--) //remove appropriate particle row entries
		{
			for(int col = row-1; col >= 0; col--)           //from rightmost entry down to zero
				matrix.get(row).col.remove(col);           //entries in associated row
			matrix.remove(row);               //get ride of row
		}
		
		minRow = -1;
		currNumPart = lowerIndex;  //entirely new count
	}



	/*******************************
		NextEventTime()
		Returns the time of the next event for the
		event-driven simulation
	********************************/
	public double NextEventTime()
	{
		if(minRow == -1) return Double.MAX_VALUE;

		calElem row = matrix.get(minRow);
		return row.col.get(row.minPos).colTime;
	}



	/*******************************
		NextEvent()
		Returns a copy of the next event for the
		event-driven simulation
	********************************/
	public EventInfo NextEvent() throws CloneNotSupportedException
	{
		if(minRow == -1)
		{
			return new EventInfo(-1,Double.MAX_VALUE,-1,-1,-1);
		}
		
		calElem row = matrix.get(minRow);
		// The stored entry's time is set to MAX_VALUE so the same event is not returned again
		// until it is rescheduled.
		EventInfo event = (EventInfo)row.col.get(row.minPos).clone();
		row.col.get(row.minPos).colTime = Double.MAX_VALUE;
		minRow = -1;
		return event;
	}

	
	public void MarkEventToUpdate(EventInfo event)
	{
		// Any marking invalidates the cached overall minimum.
		minRow = -1;
		switch(event.colType)
		{
			case Collision.PARTICLE_1:
				// For marker codes, part1 and part2 are row indices to rescan.
				matrix.get(event.part1).updateFlag = true;
				break;

			case Collision.PARTICLE_2:
				matrix.get(event.part1).updateFlag = true;
				matrix.get(event.part2).updateFlag = true;
				break;

			case Collision.PARTICLE_ALL:
				for(int i = 1; i < currNumPart; i++) matrix.get(i).updateFlag = true;
				break;

			case Collision.BOUNDARY_ALL:
				matrix.get(BOUNDARY_ROW).updateFlag = true;
				break;

			case Collision.EVERYTHING:
			case Collision.RESORT:
				matrix.get(BOUNDARY_ROW).updateFlag = true;
				for(int i = 1; i < currNumPart; i++) matrix.get(i).updateFlag = true;
				break;

			case Collision.PISTON_ALL:
				matrix.get(BOUNDARY_ROW).updateFlag = true;
				break;
		}
	}
	

	/*******************************
		Update()
		Adds or changes the entry of a collision
		colType specifies the category of collision (PARTICLE, WALL, PISTON)
		part1, part2 are the particles that are involved
		side is the side of the wall, or edge of the particles
		colTime is the time of the event
	 *******************************/
	public void Update(int colType, int part1, int part2, int side, double colTime)
	{
		if(colType == Collision.PARTICLE)
		{
			// A particle cannot collide with itself, and there is no diagonal entry.
			if(part1 == part2) return;
		}

		int row, col;
		switch(colType)
		{
			case Collision.PARTICLE:
				// Particle pairs live in the row of the higher index at the column of the lower,
				// e.g. (3,7) and (7,3) both go to row 7, column 3.
				row = (part1 > part2) ? part1 : part2;
				col = (part1 < part2) ? part1 : part2;
				matrix.get(row).col.get(col).colTime = colTime;
				matrix.get(row).col.get(col).side = side;
				break;

			default: //wall, piston
				row = BOUNDARY_ROW;
				col = part1;
				matrix.get(row).col.get(col).colType = colType;
				matrix.get(row).col.get(col).side = side;
				matrix.get(row).col.get(col).colTime = colTime;
 				break;
		}
		
		calElem mRow = matrix.get(row);
		// Flagged rows get a full rescan in FindMinimum, so only clean rows keep minPos current
		// here.
		if(mRow.updateFlag == false)
		{
			if(mRow.minPos != col)     //single element changing...

			{
				// A later time on a non-minimum entry cannot change the minimum, so one comparison
				// is enough.
				if(colTime < mRow.col.get(mRow.minPos).colTime)//does the new time replace minPos?
					mRow.minPos = col;
			}
			else                    //previous least is changing... rescan the row
			{
				// The old minimum may have grown, so the whole row is searched again.
				mRow.minPos = 0;                  //restart the search at the first element
				for(int i = 1; i < matrix.get(row).col.size(); i++) 
					if(mRow.col.get(i).colTime < mRow.col.get(mRow.minPos).colTime) mRow.minPos = i;
			}
		}
	}
	

	/**************************************
		FindMinimum()
		Finds the row holding the earliest event. Each row whose update
		flag is set is searched again for its own minimum; the other rows
		keep their stored minimum position. The row minima are then
		compared to find the overall minimum.
	***************************************/
	public void FindMinimum()
	{
		// With no particles there are no entries to compare.
		if(currNumPart==0)
		{
			minRow = -1;
			return;
		}
		minRow = BOUNDARY_ROW;

		calElem row = matrix.get(minRow);                       //minRow starts at the boundary row
		if(row.updateFlag == true)
		{
			row.minPos = 0;
			for(int col = 1; col < row.col.size(); col++)   //compare each element
				if(row.col.get(col).colTime < row.col.get(row.minPos).colTime)
					row.minPos = col;
		}
		row.updateFlag = false;
			
		for(int i = 1; i < matrix.size(); i++)
		{
			row = matrix.get(i);     //update current row
			if(row.updateFlag == true) //does this row need updating?
			{
				row.minPos = 0;  //yes.. find new minimum
				for(int col = 1; col < row.col.size(); col++)
					if(row.col.get(col).colTime < row.col.get(row.minPos).colTime)
						row.minPos = col;
			}
			row.updateFlag = false;

			//if this has the smallest time, remember the ready row
			calElem minElem = matrix.get(minRow);
			// Strict less-than keeps the lowest row on equal times.
			if(row.col.get(row.minPos).colTime < minElem.col.get(minElem.minPos).colTime)
				minRow = i;
		}
	}
}
