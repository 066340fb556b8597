package unnamed;

/**
 * Build-time switches of the views' drawing.
 */
public final class Flags {
	/** Waveseek draws its data animation on a hardware layer. */
	public static final boolean DATA_ANIM_LAYER = true;
	/** The same switch under the name BitmapCapWaveseek reads. */
	public static final boolean hardwareLayer = DATA_ANIM_LAYER;
	/** Album art items flip with a camera distance set. */
	public static final boolean USE_CAMERA_DISTANCE = true;
	/** The visualizer renderer's low latency mode, off unless set. */
	public static final boolean FLAG_DEFAULT = false;
}
