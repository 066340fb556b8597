package com.lanvobex.audioplayer.equalizer;

/**
 * Equalizer with DVC, backed by native code.
 */
public class DvcFixed64Equalizer extends AbstractDvcEqualizer
{
	/**
	 * Passes a null processor and context to the base class. Only this package or subclasses can
	 * construct it.
	 */
	protected DvcFixed64Equalizer()
	{
		super(null, null);
	}

	/**
	 * Native methods need their library loaded before the first call, or they throw
	 * UnsatisfiedLinkError.
	 */
	@Override
	protected final native void native_process(int id, int ptr, int count);

	@Override
	protected final native int native_build_context(int freq,
											 int bandCount,
											 int[] bands,
											 int[] gains,
											 float[] equalizerGainCorrection,
											 int bitsPerSample);

	@Override
	protected final native void native_set_band_gain(int id,
										   int band,
										   float gainDb);

	@Override
	protected final native void native_set_limiter(int id, boolean enabled);

	@Override
	protected final native void native_reset_delays(int id);

	@Override
	protected final native void native_release_context(int id);

	@Override
	protected final native void native_set_stereo_fx(int id, float left_to_left, float left_to_right, float right_to_left, int delay, int samplerate, float feedback, float amplitude, float balance);

	/**
	 * This is the only native method here that returns a float.
	 */
	@Override
	protected final native float native_set_dvc_volumes(int id, float requestedMasterGainDb, float gainDbPerChannel, int dvcFlags);
}
