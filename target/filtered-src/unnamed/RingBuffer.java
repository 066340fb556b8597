package unnamed;

// Fixed-capacity FIFO ring buffer of 64 slots; offer fails when full, poll returns null when empty.

public class RingBuffer{
	private int					readIndex	= 0;
	private int					writeIndex	= 0;
	private int					capacity	= 64;
	/**
	 * Mask indexing needs a power-of-two capacity. Indices keep growing and still wrap correctly
	 * after int overflow, since 2^32 is a multiple of 64.
	 */
	private int					mask		= capacity - 1;
	private Object[]			buffer		= new Object[capacity];
	public int					freeSlots	= capacity;

	public final boolean offer(final Object object)
	{
		if(freeSlots <= 0)
			return false;
		buffer[writeIndex++ & mask] = object;
		freeSlots--;
		return true;
	}

	public final Object poll()
	{
		if(freeSlots >= capacity)
			return null;
		Object result;
		int tmpIndex = readIndex++;
		int bufferIndex;
		bufferIndex = (tmpIndex & mask);
		result = buffer[bufferIndex];
		buffer[bufferIndex] = null;
		freeSlots++;

		return result;
	}
}
