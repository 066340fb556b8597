package common;

/**
 * What a DSP parameter takes: its name and unit as string resources, its range and default, and
 * its flags (a Band's frequency: band_freq, 20..24000, 440, f0).
 */
public final class ParamSpec {
	public final int nameRes;
	public final double min;
	public final double max;
	public final float defaultValue;
	public final int unitRes;
	public final int flags;

	public ParamSpec(int nameRes, double min, double max, float defaultValue, int unitRes, int flags) {
		this.nameRes = nameRes;
		this.min = min;
		this.max = max;
		this.defaultValue = defaultValue;
		this.unitRes = unitRes;
		this.flags = flags;
	}
}
