package com.lanvobex.audioplayer.player;

import common.AppState;

public final class AudioPlatform {
	public static final Companion companion = new Companion();
	public static long initFlags;
	
	public final StringBuilder buffer = new StringBuilder();

	/** True once the native audio platform is loaded and has reported its init flags. */
	public static boolean isSupported() {
		return companion.getInitFlags() != 0;
	}

	
	
	public final String detect() {
		StringBuilder b = buffer;
		b.setLength( 0 );
		
		native_detect();
		
		return b.toString();
	}
	
	// Appends a line to the detection output
	private final void log( String s ) {
		buffer.append( s ).append( '\n' );
	}
	
	private final native void native_detect();
	

	
	
	
	public static final class Companion {
		public final long getInitFlags() {
			if( initFlags == 0 && AppState.isNativeReady() ) {
				initFlags = native_get_init_flags();
			}
			return initFlags;
		}
		
		public final boolean hasDefaultFlag() {
			long flags = getInitFlags();
			return ( flags & 0x100000000000L ) != 0;
		}
		
		/** Whether the audio core takes the screen state (set once its init flags are known). */
		public final boolean supportsScreenState() {
			return getInitFlags() != 0;
		}

		private final native long native_get_init_flags();
	}

}
