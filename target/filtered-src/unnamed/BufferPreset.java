package unnamed;

import android.os.Build;

/**
 * Output buffer preset
 */
public final class BufferPreset {

	public final int presetId;
	/** Max Buffer for player thread */
	public final int bufMs;
	public final int dspBufs;
	public final int postFadeBlocks;
	public final int visLatencyMs;


	/**
	 * Arguments: presetId, bufMs, dspBufs, postFadeBlocks, visLatencyMs.
	 */
	public static BufferPreset
		presetSmall = new BufferPreset(1, 20, 2, 0, 0),
		presetMedium = new BufferPreset(2, 50, 2, 0, 0),
		presetLarge = new BufferPreset(3, 70, 2, 0, 0),
		presetXLarge = new BufferPreset(4, 100, 3, 0, 0)
		;

	private BufferPreset(int presetId, int bufMs, int dspBufs, int postFadeBlocks, int visLatency) {
		this.presetId = presetId;
		this.bufMs = bufMs;
		this.dspBufs = dspBufs;
		this.postFadeBlocks = postFadeBlocks;
		this.visLatencyMs = visLatency;
	}

	/**
	 * Returns a new preset; the static presets are never changed. Example: Medium for output.at on
	 * device 2 gives dspBufs 1, then max(1,3)=3, and visLatencyMs 300.
	 */
	public final BufferPreset forOutput( String outputPkg, int device) {
		int dspBuffs = dspBufs;
		int _postFadeBlocks = postFadeBlocks;
		int _visLatencyMs = visLatencyMs;
		int _bufMs = bufMs;
		boolean at = "com.lanvobex.audioplayer/output.at".equals( outputPkg);

		if( at) {
			dspBuffs = 1;
		}
		if( device == 2) {
			dspBuffs = Math.max( dspBuffs, 3);
			_visLatencyMs = Math.max( _visLatencyMs, 300);
		}

		// The branches are exclusive, so the Nexus 6 check wins over the per-output rules.
		if( "Nexus 6".equalsIgnoreCase( Build.MODEL) && "motorola".equals( Build.MANUFACTURER)) {
			_postFadeBlocks = Math.max( 1, _postFadeBlocks);
		} else if( "com.lanvobex.audioplayer/output.osl".equals( outputPkg)) {
			_postFadeBlocks = Math.max( 1, _postFadeBlocks);
			// Example: Medium becomes 50+10=60 ms.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) _bufMs += 10;
		} else
		if( "com.lanvobex.audioplayer/output.oslhd".equals( outputPkg)) {
			_postFadeBlocks = Math.max( 1, _postFadeBlocks);
			// Set outright, replacing the device-2 value.
			_visLatencyMs = 300;
		} else
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && at){
			_postFadeBlocks = 1;
		}
		return new BufferPreset(presetId, _bufMs, dspBuffs, _postFadeBlocks, _visLatencyMs);
	}
}
