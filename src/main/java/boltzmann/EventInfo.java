package boltzmann;

/**
 * One entry of the event calendar: what kind of collision happens, when, to which particles and
 * on which side. The particle classes fill it in when they predict a collision, and Physics reads
 * it back to perform the event.
 */
public class EventInfo implements Cloneable
{
	// Collision types: the codes of Collision under the names the particle classes use
	public static final int EVENT_COL = Collision.PARTICLE;       //particle to particle
	public static final int EVENT_NONPER = Collision.WALL;        //non-periodic wall
	// Collision.BOUNDARY and EOB (2 and 3) start and end a periodic boundary crossing
	public static final int EVENT_GLIDER = Collision.BARRIER;     //barrier face
	public static final int EVENT_GLIDEREDGE = Collision.EDGE;    //edge of the hole in the barrier
	public static final int EVENT_PARTPLATE = Collision.PISTON;   //piston

	// Sides are bits, so a periodic image can name two at once
	public static final int SIDE_NONE = 0;
	/**
	 * Each side is a bit of its own, so sides join with | and test with &: SIDE_LEFT | SIDE_TOP is
	 * 5.
	 */
	public static final int SIDE_LEFT = 1;
	public static final int SIDE_RIGHT = 2;
	public static final int SIDE_TOP = 4;
	public static final int SIDE_BOTTOM = 8;
	public static final int SIDE_FRONT = 16;
	public static final int SIDE_BACK = 32;

	public int colType;
	public double colTime;
	public int part1, part2;
	public int side;
	/**
	 * Change in the number of blue particles that this event caused (reaction mode).
	 */
	public int deltaBlue;

	public EventInfo()
	{
		// The default time is later than any finite prediction, so the first event predicted
		// always replaces this one.
		this(EVENT_COL, Double.MAX_VALUE, 0, 0, SIDE_NONE);
	}

	public EventInfo(int colType)
	{
		this(colType, Double.MAX_VALUE, 0, 0, SIDE_NONE);
	}

	public EventInfo(int colType, double colTime, int part1, int part2, int side)
	{
		this.colType = colType;
		this.colTime = colTime;
		this.part1 = part1;
		this.part2 = part2;
		this.side = side;
		deltaBlue = 0;
	}

	public int getDeltaBlue()
	{
		return deltaBlue;
	}

	public void setDeltaBlue(int deltaBlue)
	{
		this.deltaBlue = deltaBlue;
	}

	public Object clone() throws CloneNotSupportedException
	{
		// Every field is a primitive, so the copy shares nothing with this event.
		return super.clone();
	}
}
