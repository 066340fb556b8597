package com.lanvobex.audioplayer.equalizer;

import android.content.Context;
import android.util.Log;

import com.lanvobex.audioplayer.processing.AudioProcessor;

/**
 * Fixed point equalizer backed by native code.
 */
public class FixedEqualizer extends AbstractEqualizer
{
	public FixedEqualizer(final AudioProcessor processor, final Context context)
	{
		super(processor, context);
		Log.w("FixedEqualizer", "Starting fixed point equalizer");
	}

	/**
	 * Fixed to false and final, so no subclass can enable DVC for this equalizer.
	 */
	@Override
	public final boolean isDvcEnabled()
	{
		return false;
	}

	/**
	 * These are implemented natively and throw UnsatisfiedLinkError if the library is not loaded.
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

	/**
	 * Unlike the two DVC equalizers, this class declares a native preamp setter.
	 */
	@Override
	protected final native void native_set_preamp(int id,
										   float preampGainDb);

	@Override
	protected final native void native_set_limiter(int id, boolean enabled);

	@Override
	protected final native void native_reset_delays(int id);

	@Override
	protected final native void native_release_context(int id);

	@Override
	protected final native void native_set_stereo_fx(int id, float left_to_left, float left_to_right, float right_to_left, int delay, int samplerate, float feedback, float amplitude, float balance);
}
