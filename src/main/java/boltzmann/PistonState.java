package boltzmann;

//----------------------------------------------------------------------------//

class PistonState
{
	/**
	 * Position used when saving and restoring piston state.
	 */
	public double pos; //Position of piston
	boolean visible;   //Whether it is visible on the screen
	
	/**
	 * The default state has the piston at 0.0 and hidden.
	 */
	public PistonState()
	{
		pos=0.0;
		visible=false;
	}
	
	public PistonState(double Pos, boolean visible)
	{
		pos = Pos;
		this.visible = visible;
	}
	
}
