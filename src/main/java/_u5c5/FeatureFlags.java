package _u5c5;

/**
 * The display features the views read at layout time: {@link #FF}, the switches (displayCutout: the top offset is
 * the display cutout's safe inset rather than the status bar's), and {@link #displayState}, the current display
 * mode (0 the plain one) and whether the status bar is hidden.
 */
public final class FeatureFlags {
	private FeatureFlags() {
	}

	public static final class Flags {
		public boolean displayCutout;
	}

	public static final class DisplayState {
		public int mode;
		public boolean hidden;
	}

	public static final Flags FF = new Flags();
	public static final DisplayState displayState = new DisplayState();
}
