package unnamed;

/**
 * Sort modes read when a list query is built. Counter holds the visualizer presets' sort mode:
 * the low bits pick the mode, 0x40000000 reverses it (see PresetTables.appendSortOrder).
 */
public final class SortSettings {
	public static final class Counter {
		public static int value;
	}
}
