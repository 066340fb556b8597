package unnamed;

/**
 * Cubic Bezier easing through (0,0), (x1,y1), (x2,y2), (1,1), as CSS timing functions define it:
 * evaluate finds the curve parameter whose x is t (Newton steps, then bisection) and answers its y.
 */
public final class CubicBezier implements FrictionModel {
	private final float ax, bx, cx, ay, by, cy;

	/** The "ease" curve. */
	public CubicBezier() {
		this(0.25f, 0.1f, 0.25f, 1f);
	}

	public CubicBezier(float x1, float y1, float x2, float y2) {
		cx = 3f * x1;
		bx = 3f * (x2 - x1) - cx;
		ax = 1f - cx - bx;
		cy = 3f * y1;
		by = 3f * (y2 - y1) - cy;
		ay = 1f - cy - by;
	}

	private float curveX(float s) {
		return ((ax * s + bx) * s + cx) * s;
	}

	@Override
	public final float evaluate(float t, float epsilon) {
		float s = t;
		for (int i = 0; i < 8; i++) {
			final float x = curveX(s) - t;
			if (Math.abs(x) < epsilon) {
				return ((ay * s + by) * s + cy) * s;
			}
			final float d = (3f * ax * s + 2f * bx) * s + cx;
			if (Math.abs(d) < 1e-6f) {
				break;
			}
			s -= x / d;
		}
		float lo = 0f, hi = 1f;
		s = t;
		if (s <= lo) return 0f;
		if (s >= hi) return 1f;
		while (lo < hi) {
			final float x = curveX(s);
			if (Math.abs(x - t) < epsilon) {
				break;
			}
			if (t > x) {
				lo = s;
			} else {
				hi = s;
			}
			final float next = (hi - lo) * 0.5f + lo;
			if (next == s) {
				break;
			}
			s = next;
		}
		return ((ay * s + by) * s + cy) * s;
	}
}
