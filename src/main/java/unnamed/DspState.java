/*
 * Holds the equalizer and effect settings: scalar gains, a mode, a selected band index, an effect
 * array and twelve EqBand objects that share this object's revision counter.
 */
package unnamed;

import java.util.concurrent.atomic.AtomicInteger;

import org.eclipse.jdt.annotation.NonNull;

public final class DspState {

	/** Revision counter, incremented when a band changes. */
	@NonNull
	final AtomicInteger revisionCounter = new AtomicInteger(0);

	float trebleGain;
	float bassGain;
	int mode;
	float masterGain = 1.0f;
	/**
	 * Starts at -1, outside the valid band indexes 0 to 11.
	 */
	int selectedBand = -1;
	/**
	 * Slot 0 is left null.
	 */
	@NonNull
	final ParamEffect[] effects = { null, new ParamEffect("Limiter", 1, 1),
			new ParamEffect("StereoWide", 2, 0), new ParamEffect("Balance") };
	/**
	 * The first two bands (bass, treble) are fixed and the other ten are adjustable; each band
	 * keeps a reference to this state.
	 */
	@NonNull
	final EqBand[] bands = {
			new EqBand(this, 1, 90, 0.8f, "bass", false),
			new EqBand(this, 2, 10000, 0.6f, "treble", false),
			new EqBand(this, 3, 34, 1.5f, "31", true),
			new EqBand(this, 3, 62, 1.5f, "62", true),
			new EqBand(this, 3, 125, 1.5f, "125", true),
			new EqBand(this, 3, 250, 1.5f, "250", true),
			new EqBand(this, 3, 500, 1.5f, "500", true),
			new EqBand(this, 3, 1000, 1.5f, "1K", true),
			new EqBand(this, 3, 2000, 1.5f, "2K", true),
			new EqBand(this, 3, 4000, 1.5f, "4K", true),
			new EqBand(this, 3, 8000, 1.5f, "8K", true),
			new EqBand(this, 3, 16000, 1.5f, "16K", true) };
}
