package common;

public final class TextDefaults {
	/** Shown in place of a duration that is unknown. */
	public static final String NO_DURATION = "-:--";
}
