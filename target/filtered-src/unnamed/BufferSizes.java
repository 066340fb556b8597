package unnamed;

public final class BufferSizes{
	public static int computeBufferSize(final int input)
	{
		int result;
		result = input * 2;
		// Doubles, rounds up to the next 2^i - 12, then halves: 100 gives 244 / 2 = 122.
		for(int i = 4; i < 32; ++i)
			if(result <= (1 << i) - 12)
			{
				result = (1 << i) - 12;
				break;
			}
		result /= 2;
		
		return result;
	}
}
