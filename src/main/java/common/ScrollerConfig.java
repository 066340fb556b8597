package common;

/** The scrolling measures and the axis (horizontal or vertical) a ScrollController works on. */
public final class ScrollerConfig {
	public final ScrollResources res;
	public final boolean horizontal;

	public ScrollerConfig(ScrollResources res, boolean horizontal) {
		this.res = res;
		this.horizontal = horizontal;
	}
}
