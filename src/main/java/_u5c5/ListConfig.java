package _u5c5;

/**
 * The main list's layout settings that the top navigation scene reads when it measures (TopNavSceneFastLayout):
 * the top/bottom/side sizes (a resource id, else pixels), the height ratio, the overlay factor and its minimum
 * padding; {@link #measure} is the state both share once enabled.
 */
public final class ListConfig {
	public boolean enabled;
	public MeasureState measure;
	public int topRes, topPx, bottomRes, bottomPx, sideRes, sidePx;
	public float ratio, factor;
	public int minPad;
}
