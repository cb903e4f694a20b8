package boltzmann;

/**
 * The piston: a plate across y (across x in one dimension) that closes the gas off at its
 * position. Its level is the compressed fraction of the arena's length along that axis, so level
 * 0 stands at the far wall. Told a new level, it moves there at a constant speed from its current
 * time and then stops.
 */
public class Piston
{
	private double maxLevel;
	private double velocityModifier = 1.0;
	// The current move: from startPosition at startTime to stopPosition at stopTime.
	private double startTime, startPosition, stopTime, stopPosition, velocity;
	private double curTime;

	public Piston(double time, double level, double maxLevel)
	{
		this.maxLevel = maxLevel;
		// Start and stop times are equal, so the piston begins at rest.
		curTime = startTime = stopTime = time;
		startPosition = stopPosition = levelToPosition(level);
		velocity = 0;
	}

	private static double length()
	{
		return GUIGlobal.dimension == 1 ? GUIGlobal.xSize : GUIGlobal.ySize;
	}

	private static double levelToPosition(double level)
	{
		// Level 0 gives the full length and level 1 gives 0. For example, length 200 at level 0.25
		// is 150.
		return length() * (1 - level);
	}

	/**
	 * Starts a move from the present position to the given level, at most maxLevel.
	 */
	public void setTargetLevel(double level)
	{
		if (level > maxLevel) level = maxLevel;
		if (level < 0) level = 0;
		// Read before startTime is reset, because getPosition depends on the old move's startTime.
		// A move ordered mid-travel therefore starts from where the piston is.
		startPosition = getPosition();
		startTime = curTime;
		stopPosition = levelToPosition(level);
		double speed = GUIGlobal.pistonDelta * velocityModifier;
		velocity = stopPosition < startPosition ? -speed : speed;
		// Both differences share a sign, so the duration is never negative. For example, 100 to 60
		// at speed 4 takes 10. Equal positions give zero, so there is no move.
		stopTime = startTime + (stopPosition - startPosition) / velocity;
	}

	public void MoveToTime(double time)
	{
		curTime = time;
	}

	public double getPositionAtTime(double time)
	{
		if (time <= startTime) return startPosition;
		if (time >= stopTime) return stopPosition;
		return startPosition + velocity * (time - startTime);
	}

	public double getVelocityAtTime(double time)
	{
		return isMoving(time) ? velocity : 0.0;
	}

	/**
	 * A move counts from the moment it is ordered until the piston stops, so that a frame drawn
	 * just before the order does not see the piston at rest.
	 */
	public boolean isMoving(double time)
	{
		return time < stopTime;
	}

	public double getPosition()
	{
		return getPositionAtTime(curTime);
	}

	public double getVelocity()
	{
		return getVelocityAtTime(curTime);
	}

	public double getStopPosition()
	{
		return stopPosition;
	}

	public double getCurLevel()
	{
		return 1 - getPosition() / length();
	}

	public void setVelocityModifier(double modifier)
	{
		velocityModifier = modifier;
	}

	public double getVelocityModifier()
	{
		return velocityModifier;
	}

	/**
	 * The piston is shown only while the divide status is the piston's (3).
	 */
	public PistonState GetState(int divideStatus)
	{
		return new PistonState(getPosition(), divideStatus == Const.PISTON);
	}
}
