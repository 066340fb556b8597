package com.lanvobex.audioplayer.processing.balance;

import android.content.Context;

import com.lanvobex.audioplayer.processing.AudioProcessor;

public class NeonBalanceFilter extends BalanceFilter {
	public NeonBalanceFilter(AudioProcessor processor, Context context) {
		super(processor, context);
		// Builds the native context with neon true. FixedBalanceFilter differs only by passing
		// false.
		contextPtr = native_build_context(true);
	}

	@Override
	protected final native void native_process(int context_ptr, int data, int length);

	protected final native int native_build_context(boolean neon);

	@Override
	protected final native void native_release_context(int context_ptr);

	@Override
	protected final native void native_set_params(int context_ptr, boolean channel_swap, float balance);
}
