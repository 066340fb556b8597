package common;

public final class NumUtils {
	/** (a - b) * t + c. */
	public static float diffMulAdd(float a, float b, float t, float c) {
		return (a - b) * t + c;
	}
}
