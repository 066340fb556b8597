/*
 * Builds preference keys for audio outputs and writes their default settings into a
 * SharedPreferences editor. outputKey names the per-route choice of output package, and
 * devicePrefix prefixes per-output, per-device options such as buffers, float and DSP flags.
 * resetDefaults runs putDevicePresets for every package in outputPackages, which calls
 * putPresetValues for devices 0 to 4, and then sets the chosen output for each route. Nothing is
 * committed here; the caller owns the editor and must apply or commit it.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

public final class OutputPrefs {
	/**
	 * The five selectable output packages; resetDefaults writes per-device defaults for each one.
	 */
	public static final String[] outputPackages = {
		"com.lanvobex.audioplayer/output.at", "com.lanvobex.audioplayer/output.athd", "com.lanvobex.audioplayer/output.osl",
		"com.lanvobex.audioplayer/output.oslhd", "com.lanvobex.audioplayer/output.aa",
	};

	Context	context;

	public OutputPrefs( Context context) {
		this.context = context;
	}

	/**
	 * Example: "output_" + "com.lanvobex.audioplayer/output.at".
	 */
	public static String outputKey( String outputPkg) {
		return "output_" + outputPkg;
	}

	/**
	 * Accepts device ids 0 to 5 and throws IllegalArgumentException for any other value.
	 */
	public static String outputKeyForDevice( int deviceId) {
	    if( deviceId < 0 || deviceId > 5) {
	        throw new IllegalArgumentException("device=" + deviceId);
	    }

		return outputKey( AudioRouter.routeToName( deviceId));
	}

	/**
	 * The prefix is the sanitized output name, the device type name and a trailing underscore, so
	 * callers append a setting name such as "buf_ms" directly.
	 */
	public static String devicePrefix( String output, String deviceTypeName) {
		return DataUtils.sanitizeKey( output) + "_" + deviceTypeName + "_";
	}

	/**
	 * Maps preset ids 1 to 4 to the small through extra-large presets, adjusted by forOutput. 0
	 * returns null, and any other id is logged with a stack trace and also returns null, so
	 * callers must handle null.
	 */
	public static BufferPreset presetFor( String output, int device, int bufPreset) {
		switch( bufPreset) {
			case 0:
				return null;

			case 1:
				return BufferPreset.presetSmall.forOutput( output, device);
			case 2:
				return BufferPreset.presetMedium.forOutput( output, device);
			case 3:
				return BufferPreset.presetLarge.forOutput( output, device);
			case 4:
				return BufferPreset.presetXLarge.forOutput( output, device);
		}
		Log.e( OutputPrefs.class.getSimpleName(), "bad bufPreset=" + bufPreset, new Exception());
		return null;
	}

	public static void resetDefaults( SharedPreferences.Editor ed) {
		int i;
		for( String output : outputPackages) {
			putDevicePresets( ed, output);
		}

		// platform defaults
		final boolean forceExternalAt = ( Build.VERSION.SDK_INT >= 21 && Build.HARDWARE.startsWith( "mt"))
				|| ( Build.VERSION.SDK_INT == 28 && "oneplus".equalsIgnoreCase( Build.BRAND))
				|| ( "xiaomi".equals( Build.BRAND) && "Mi A1".equals( Build.MODEL));
		String key;
		// For routes 0 to 4: route 3 always gets output.at, and route 2 gets it on Android O and
		// later. Every route gets it when forceExternalAt holds. Otherwise any stored choice for
		// the route is removed.
		for( i = 0; i < 5; i++) {
			key = outputKey( AudioRouter.routeToName( i));
			if( forceExternalAt || i == 3) {
				ed.putString( key, "com.lanvobex.audioplayer/output.at");
			} else if( i == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
				ed.putString( key, "com.lanvobex.audioplayer/output.at");
			} else {
				ed.remove( key);
			}
		}
	}

	public static void putDevicePresets( SharedPreferences.Editor ed, String outputPkg) {
		for( int deviceId = 0; deviceId < 5; deviceId++) {
			putPresetValues( ed, outputPkg, deviceId);
		}
	}

	/**
	 * Init some settings for given output pkg and device type
	 * @param ed - Shared Preferences editor
	 * @param outputPkg - such as "com.lanvobex.audioplayer/output.at"
	 * @param deviceId - device index, [0, 4]
	 */
	public static void putPresetValues( SharedPreferences.Editor ed, String outputPkg, int deviceId) {
		// Out-of-range ids are logged and ignored, leaving the editor untouched.
		if( deviceId < 0 || deviceId >= 5) {
			Log.e( OutputPrefs.class.getSimpleName(), "bad deviceId=" + deviceId, new Exception());
			return;
		}

	    String deviceTypeName = AudioRouter.routeToName( deviceId);
        String prefix = OutputPrefs.devicePrefix( outputPkg, deviceTypeName);

		final boolean isOSLHD = "com.lanvobex.audioplayer/output.oslhd".equals( outputPkg);
		final boolean isAtHD = "com.lanvobex.audioplayer/output.athd".equals( outputPkg);
		final boolean is24SoftClippingOut = isOSLHD || isAtHD;

        // Defaults always start from the medium preset adjusted for this package and device, so
        // buf_preset is stored as 2.
        BufferPreset p = BufferPreset.presetMedium.forOutput( outputPkg, deviceId);
        ed.putInt( prefix + "buf_ms", p.bufMs);
        ed.putInt( prefix + "dsp_bufs", p.dspBufs);
        ed.putInt( prefix + "post_fade_blocks", p.postFadeBlocks);
        ed.putInt( prefix + "buf_preset", p.presetId);
        ed.putInt( prefix + "vis_latency_ms", p.visLatencyMs);
        // These flags start false; the checks below may set no_headroom and no_dvc to true for
        // some outputs.
        ed.putBoolean( prefix + "no_dvc", false);
        ed.putBoolean( prefix + "no_headroom", false);
        ed.putBoolean( prefix + "no_equ", false);

        // enableFloat is decided in order, with later blocks overriding earlier ones: first the at
        // rules, then athd on device 2, then the oslhd/athd rule on O and later. That last rule
        // can also switch float back off on default-vendor devices.
        boolean enableFloat = false;
        if( "com.lanvobex.audioplayer/output.at".equals( outputPkg)) {
            if( deviceId == 3 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT < 28) {
                enableFloat = true;
            } else if( Build.VERSION.SDK_INT >= 21 && Build.HARDWARE.startsWith( "mt")) {
                enableFloat = true;
            }
            if( deviceId == 2 && DeviceQuirks.isSony && Build.VERSION.SDK_INT >= 24 && Build.VERSION.SDK_INT < 28) {
                enableFloat = true;
            }
        }
        if( isAtHD && deviceId == 2) {
            if(    Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || DeviceQuirks.isSony && Build.VERSION.SDK_INT >= 24
            ) {
                enableFloat = true;
            }
        }
        // Writing no_headroom again replaces the false value written above for the same key in
        // this editor.
        if( is24SoftClippingOut && deviceId == 2 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if( DeviceQuirks.isDefaultVendor) {
                ed.putBoolean( prefix + "no_headroom", false);
                enableFloat = false;
            } else {
                ed.putBoolean( prefix + "no_headroom", true);
                enableFloat = true;
            }
        }
        ed.putBoolean( prefix + "float", enableFloat);
        ed.putInt( prefix + "sample_rate", 0);

        if( isAtHD && DeviceQuirks.isDefaultVendor && deviceId != 2
        	&& (Build.VERSION.SDK_INT == 24 || Build.VERSION.SDK_INT == 25)
        ){
            ed.putBoolean( prefix + "no_dvc", true);
        }
       // This can set no_dvc to true even when the SDK 24/25 check above did not; nothing sets
       // no_dvc back to false after this point.
       if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && isAtHD && !DeviceQuirks.isQualcomm) {
            ed.putBoolean( prefix + "no_dvc", true);
        }
        if( deviceId == 0 && DeviceQuirks.isSony && isAtHD) {
            ed.putBoolean( prefix + "oem_variant", true);
        }
        // Because && binds tighter than ||, no_duck is true in two cases. The first is device 0
        // with athd when DeviceFlags.enabled holds. The second is SDK 28, or device 2 on SDK 26
        // and later with a default vendor, provided the manufacturer is not google and
        // DeviceQuirks.isXiaomi is false. Example: SDK 28, device 1, output.osl gives true unless
        // one of those two exclusions applies.
        ed.putBoolean( prefix + "no_duck", deviceId == 0 && isAtHD && DeviceFlags.enabled
        			|| (Build.VERSION.SDK_INT == 28 || (deviceId == 2 && Build.VERSION.SDK_INT >= 26 && DeviceQuirks.isDefaultVendor)) && !"google".equalsIgnoreCase(Build.MANUFACTURER) && !DeviceQuirks.isXiaomi);
	}
}
