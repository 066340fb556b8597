package unnamed;

/**
 * A band in equalizer.
 * */
public final class EqBand {
	protected int type;
	protected int centerFrequency;
	protected float q;
	protected float gain = 0.0f;
	protected String label;
	protected int revision = 0;
	protected boolean adjustable;
	protected boolean active = true;
	private DspState owner;
	
	public EqBand(DspState owner, int type,
			int centerFrequency, float q, String label, boolean adjustable) {
		this.owner = owner;
		this.type = type;
		this.centerFrequency = centerFrequency;
		this.q = q;
		this.label = label;
		this.adjustable = adjustable;
	}
	
	public final float getGain(){
		return gain;
	}

	final void setGain(float gain) {
		// Exact float comparison: setting the same value does not bump the revision.
		if (this.gain != gain) {
			this.gain = gain;
			bumpRevision();
		}
		
	}
	
	public final void bumpRevision (){
		// Taken from the owner's shared counter, so revisions are unique and ordered across all
		// bands of one DspState.
		revision = owner.revisionCounter.incrementAndGet();
	}
	
	public final float getNormalizedGain() {
		// Maps -1 to 0, 0 to 0.5 and 1 to 1.
		return (gain + 1.0f) / 2.0f;
	}
	
	public final String getLabel(){
		return label;
	}
	
	public final boolean isAdjustable(){
		return adjustable;
	}
}
