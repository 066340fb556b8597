package common;

/** Small float helpers. */
public final class NumberUtils {
	/** value scaled by scale per unit, plus bias: (1.2, 1, 38, 0.5) gives 46.1 */
	public static float lerpFloat(float value, float unit, float scale, float bias) {
		return value / unit * scale + bias;
	}
}
