/*
 * Wraps native output-plugin queries so that any Throwable, including a link error from an
 * unloaded native library, is logged and replaced by a fallback value instead of propagating. The
 * static methods go through the shared INSTANCE, while the instance methods call the natives
 * directly on whichever object they are invoked on. Each query is independent and keeps no state
 * between calls.
 */
package com.lanvobex.audioplayer.plugin;

import android.util.Log;

public final class OutputInternalHelper {
	public final static OutputInternalHelper INSTANCE = new OutputInternalHelper();

	public final static long getOptions( int pluginId, int device, byte[] uniqNameBytes ) {
		try {
			return INSTANCE.native_output_get_options( pluginId, device, uniqNameBytes );
		} catch( Throwable t ) {
			Log.e("OutputInternalHelper", "", t );
			return 0;
		}
	}

	public final static int getSupportedDevices(int pluginId ) {
		try {
			return INSTANCE.native_output_get_supported_devices( pluginId );
		} catch( Throwable t ) {
			Log.e("OutputInternalHelper", "", t );
			// ~0 is -1 with every bit set, unlike the 0 fallback the other queries use.
			return ~0;
		}
	}

	public final int getSampleRates( int pluginId, int device, boolean exclusive ) {
		try {
			return native_output_get_sample_rates( pluginId, device, exclusive );
		} catch( Throwable t ) {
			Log.e("OutputInternalHelper", "", t );
			return 0;
		}
	}

	public final int getSampleFormats( int pluginId, int device ) {
		try {
			return native_output_get_sample_formats( pluginId, device );
		} catch( Throwable t ) {
			Log.e("OutputInternalHelper", "", t );
			return 0;
		}
	}

	public final int getGenericProperty( int pluginId, int property ) {
		try {
			// The third native argument, the device, is fixed at 1 here.
			return native_output_get_generic_property( pluginId, property, 1);
		} catch( Throwable t ) {
			Log.e("OutputInternalHelper", "", t );
			return 0;
		}
	}

	private final native long native_output_get_options(int pluginId, int device, byte[] uniqNameb);
	private final native int native_output_get_supported_devices(int pluginId );
	private final native int native_output_get_sample_rates(int pluginId, int device, boolean asProvided);
	private final native int native_output_get_sample_formats(int pluginId, int device);
	private final native int native_output_get_generic_property(int pluginId, int property, int device );

}
