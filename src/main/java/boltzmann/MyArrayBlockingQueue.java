package boltzmann;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * The display queue between the Physics thread and the animation thread.
 */
public class MyArrayBlockingQueue<E> extends ArrayBlockingQueue<E>
{
	private static final long serialVersionUID = 1L;

	public MyArrayBlockingQueue(int capacity)
	{
		super(capacity);
	}

	public boolean full()
	{
		// This is only a snapshot, since the other thread can add or take right after.
		return remainingCapacity() == 0;
	}

	public int capacity()
	{
		return size() + remainingCapacity();
	}
}
