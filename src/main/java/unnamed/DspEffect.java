/*
 * Base for effects with a fixed name and index; subclasses apply themselves to a BufferSink for a
 * buffer id.
 */
package unnamed;

public abstract class DspEffect{
	
	public final String name;
	public final int index;
	
	public DspEffect(String name, int index){
		this.name = name;
		this.index = index;
	}
	
	public abstract void apply(BufferSink sink, int bufferID);
	
}
