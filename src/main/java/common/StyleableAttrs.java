package common;

import com.lanvobex.audioplayer.R;

/**
 * The styleable arrays of the views and behaviors, under the names their callers use; each is the
 * generated R.styleable array of the same attributes.
 */
public final class StyleableAttrs {
	private StyleableAttrs() {
	}

	public static final int[] ALPHA_DISABLED_VIEW = R.styleable.AlphaDisabledView;
	public static final int[] ButtonPref = R.styleable.ButtonPref;
	public static final int[] BUS_SELECTABLE_BEHAVIOR = R.styleable.BusSelectableBehavior;
	public static final int[] BusAAScrollingBehavior = R.styleable.BusAAScrollingBehavior;
	public static final int[] BusSelectablePopupButtonLayout = R.styleable.BusSelectablePopupButtonLayout;
	public static final int[] DSPCheckBox = R.styleable.DSPCheckBox;
	public static final int[] DSP_INFO = R.styleable.DSPInfo;
	public static final int[] LIST_SCROLLER_VIEW = R.styleable.ListScrollerView;
	public static final int[] ListIndexerPopupView = R.styleable.ListIndexerPopupView;
	public static final int[] ROUND_KNOB = R.styleable.RoundKnob;
	public static final int[] RawTextPreference = R.styleable.RawTextPreference;
	public static final int[] morphableBusStateBehavior = R.styleable.MorphableBusStateBehavior;
	public static final int[] VIS_PANEL_FRAME = R.styleable.VisPanelFrame;
	public static final int[] textAppearance = R.styleable.TextAppearance;
}
