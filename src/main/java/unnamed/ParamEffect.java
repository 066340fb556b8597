/*
 * Effect holding a channel, a slot and two float values; apply copies them into the int array from
 * AudioMath.allocate starting at PARAM_OFFSET and uploads it to the sink.
 */
package unnamed;

public final class ParamEffect extends DspEffect{
	
	public int channel, slot;
	public float ratio, gain;
	
	private ParamEffect(String name, int index){
		super(name, index);
	}
	
	public ParamEffect(String name, int index, int channel){
		this(name, index);
		this.channel = channel;
	}
	
	public ParamEffect(String name){
		// This constructor always uses index 3.
		this(name, 3);
		channel = 0;
		ratio = 0;
	}
	
	@Override
	public final String toString(){
		return super.toString() + "["
				+ "name=" + name + " index=" + index + " => "
				+ channel + ", " + slot + ", " + ratio + ", " + gain
				+ "]"; 
	}
	
	@Override
	public final void apply(BufferSink sink, int bufferID){
		final int[] params = AudioMath.allocate(bufferID, index, 0, 4);
		params[AudioMath.PARAM_OFFSET + 0] = channel;
		params[AudioMath.PARAM_OFFSET + 1] = slot;
		// Raw float bits let the floats travel in the int array without conversion.
		params[AudioMath.PARAM_OFFSET + 2] = Float.floatToRawIntBits(ratio);
		params[AudioMath.PARAM_OFFSET + 3] = Float.floatToRawIntBits(gain);
		sink.uploadIndices(params);
	}
	
}
