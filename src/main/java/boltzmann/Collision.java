package boltzmann;

class Collision
{
	public static final int PARTICLE = 0;        //particle to particle elastic collision
	public static final int WALL = 1;            //particle collision with the border or barrier
	public static final int BOUNDARY = 2;        //particle starts to cross a periodic boundary
	
	/**
	 * Event code for the end of a periodic boundary crossing.
	 */
	public static final int EOB = 3;             //end of boundary crossing

	public static final int BARRIER = 4;
	public static final int EDGE = 5;
	public static final int PISTON = 6;

	//Update markers used by Calendar.MarkEventToUpdate
	public static final int PARTICLE_1 = 10;      //the row of one particle gets marked for change
	public static final int PARTICLE_2 = 11;      //the rows of two particles get marked for change
	public static final int PARTICLE_ALL = 12;    //all particles get marked for change
	public static final int BOUNDARY_ALL = 13;    //the boundary row gets marked for change
	public static final int EVERYTHING = 14;      //all particles and boundaries get marked for change
	public static final int RESORT = 15;
	public static final int PISTON_ALL = 16;
}
