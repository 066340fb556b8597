package com.lanvobex.audioplayer.equalizer;

import android.content.Context;
import android.util.Log;

import com.lanvobex.audioplayer.processing.AudioProcessor;

/**
 * NEON optimized equalizer with DVC, backed by native code.
 */
public class DvcNeonEqualizer extends AbstractDvcEqualizer
{
	/**
	 * Each instance logs at warning level, so a log line appears every time one is built.
	 */
	public DvcNeonEqualizer(final AudioProcessor processor, final Context context)
	{
		super(processor, context);
		Log.w("DvcNeonEqualizer", "Starting fixed point NEON optimized equalizer with DVC");
	}

	/**
	 * These are implemented in native code. The library must already be loaded, otherwise any call
	 * throws UnsatisfiedLinkError.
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
	protected final native void native_release_context(int id);

	@Override
	protected final native void native_reset_delays(int id);

	@Override
	protected final native void native_set_stereo_fx(int id, float left_to_left, float left_to_right, float right_to_left, int delay, int samplerate, float feedback, float amplitude, float balance);

	/**
	 * Declared here in addition to the base equalizer's native methods. Its float result goes back
	 * to the caller.
	 */
	@Override
	protected final native float native_set_dvc_volumes(int id, float requestedMasterGainDb, float gainDbPerChannel, int dvcFlags);
}
