package com.lanvobex.audioplayer.processing;

import android.content.Context;

import com.lanvobex.audioplayer.decoder.TrackInfo;

public class Resampler extends BaseProcessor {

	public Resampler(AudioProcessor processor, Context c) {
		super(processor, c);
	}

	@Override
	public final void prepare() {

	}

	@Override
	public final ProcessorState createState(TrackInfo track_info, boolean seeked) {
		// A state is built only for rates above 48000, or for formats other than 1 and -1.
		// Returning null means this processor has no state for the track.
		final boolean high_samplerate = track_info.sampleRate > 48000;
		if (!high_samplerate) {
			if (track_info.sampleFormat == 1 || track_info.sampleFormat == -1) return null; // No need to resample
		}
		ResamplerContext c = new ResamplerContext();
		if (high_samplerate) {
			// Writes the target rate back into track_info, so later stages see the resampled rate.
			track_info.outputSampleRate = OutputConfig.resampleRate;
			c.init(track_info.channels, track_info.outputSampleRate, track_info.sampleRate, track_info.sampleFormat);
		} else {
			// Input and output rates are equal here, so the native context only handles the sample
			// format.
			c.init(track_info.channels, track_info.sampleRate, track_info.sampleRate, track_info.sampleFormat);
		}
		return c;
	}

	@Override
	public final void process(PinnedBuffer input, ProcessorState state) {
		final ResamplerContext context = (ResamplerContext) state;
		// The native call returns the new length; partOffset stays unchanged.
		input.partLength = native_process(context.contextPtr, input.native_pinned_buffer_ptr + input.partOffset, input.partLength);
	}

	// ////////////////// Native

	public static final class ResamplerContext implements ProcessorState {
		int contextPtr;

		public final void init(int channels, int outSampleRate, int inSampleRate, int sampleFormat) {
			// A context is built only once. Later init calls keep the first context and ignore the
			// new parameters.
			if (contextPtr == 0) {
				contextPtr = native_build_context(channels, outSampleRate, inSampleRate, sampleFormat);
			}
		}

		@Override
		public final void release() {
			// Zeroing the pointer makes a second release a no-op.
			if (contextPtr != 0) {
				native_release_context(contextPtr);
				contextPtr = 0;
			}
		}

		@Override
		protected final void finalize() throws Throwable {
			super.finalize();
		}
	}

	private static native int native_build_context(int channels, int outSampleRate, int inSampleRate, int sampleFormat);
	private static native void native_release_context(int contextPtr);
	private static native int native_process(int contextPtr, int _buffer_ptr, int length);
}
