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
	public static final int[] AAScrollingBehavior = R.styleable.AAScrollingBehavior;
	public static final int[] ADJUST_TO_SOFT_KEYBOARD = R.styleable.AdjustToSoftKeyboard;
	public static final int[] SEPARATOR_ITEM_STYLEABLE = R.styleable.SeparatorItemStyleable;
	public static final int[] SMART_SPACER = R.styleable.SmartSpacer;
	public static final int[] ATTRS_INTENT_ACTION = R.styleable.AttrsIntentAction;
	/** 0 DialogForcedStyle, 1 BasePoweruiStyles, 2 DialogExtraStyle, 3/4 the navigation bar option styles, dark and light. */
	public static final int[] ATTRS_DIALOG = R.styleable.AttrsDialog;
	/** 0: the dialog window is translucent */
	public static final int[] dialogAttrs = {android.R.attr.windowIsTranslucent};
	public static final int[] InfoTextView = R.styleable.InfoTextView;
	public static final int[] TextView = R.styleable.BaseFastTextView;
	public static final int[] TextViewSceneParams = R.styleable.BaseFastTextViewSceneParams;
	public static final int[] colorCircleSelector = R.styleable.ColorCircleSelector;
	public static final int[] eqPresetPopupList = R.styleable.EqPresetPopupList;
	public static final int[] BusDisabledForState = R.styleable.BusDisabledForState;
	public static final int[] SettingsSearchLayout = R.styleable.SettingsSearchLayout;
	public static final int[] TAG_LIST_PREFERENCE = R.styleable.TagListPreferenceAttrs;
	public static final int[] TAGS_PREFERENCE = R.styleable.TagsPreferenceAttrs;
	public static final int[] REDIRECT_PREF_ATTRS = R.styleable.RedirectPref;
	public static final int[] BuyPref = R.styleable.BuyPref;
	public static final int[] PREFERENCE_ATTRS = R.styleable.PrefSearch;
	public static final int[] ROOT_SCENE_ACTIVITY = R.styleable.RootSceneActivity;
	public static final int[] BUTTON_ATTRS = R.styleable.FastButtonAttrs;
	public static final int[] EDIT_TEXT_ATTRS = R.styleable.EditTextAttrs;
	public static final int[] FastCheckBox = R.styleable.FastCheckBoxAttrs;
	public static final int[] scrollingBehavior = R.styleable.ScrollingBehavior;
	public static final int[] SCENE_ATTRS = R.styleable.SceneAttrs;
	public static final int[] LAYOUT_ATTRS = R.styleable.LayoutAttrs;
}
