package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.StateAnimParams;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Scene;
import unnamed.UiUtils;

/**
 * Creates a round knob and optional labels around it.
 */
public class DSPRoundKnobLayout extends FastLayout {

	@NonNull private DSPRoundKnob knob;

	@Nullable private FastTextView label;
	@Nullable private FastTextView label2;
	@Nullable private FastTextView label3;
	@Nullable private FastTextView valueLabel;

	private int valueLabelRes;
	private int valueLabelStyle;

	public DSPRoundKnobLayout(Context context) {
		this(context, null, 0, 0);
	}

	public DSPRoundKnobLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public DSPRoundKnobLayout(Context context, AttributeSet attrs, int defStyle, int defStyleRes) {
		super(context, attrs, defStyle, defStyleRes);

		// Even indices hold label style resources and the following odd index holds that label's
		// text. 6 to 8 are value-label and knob styles.
		TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.i, defStyle, defStyleRes);

		int labelRes = ta.getResourceId(0, 0);
		int label2Res = ta.getResourceId(2, 0);
		int label3Res = ta.getResourceId(4, 0);
		valueLabelRes = ta.getResourceId(6, 0);
		valueLabelStyle = ta.getResourceId(7, 0);
		int knobStyle = ta.getResourceId(8, 0);

		// Text is read only for labels that have a style, and before recycle, since the TypedArray
		// is invalid afterwards.
		CharSequence labelText = labelRes != 0? ta.getText(1) : null;
		CharSequence label2Text = label2Res != 0? ta.getText(3) : null;
		CharSequence label3Text = label3Res != 0? ta.getText(5) : null;

		ta.recycle();

		if(labelRes != 0) {
			label = createLabel(context, labelRes, labelText, R.id.apw_label, false);
		}
		if(label2Res != 0) {
			label2 = createLabel(context, label2Res, label2Text, R.id.apw_label2, false);
		}
		if(label3Res != 0) {
			// Only the third label is marked as the knob's accessibility label.
			label3 = createLabel(context, label3Res, label3Text, R.id.apw_label3, true);
		}

		if(valueLabelRes != 0) {
			valueLabel = createLabel(getContext(), valueLabelRes, null, R.id.apw_valueLabel, false);
		}

		// The knob reuses the layout's attrs, with knobStyle as the default style resource for
		// both the view and its layout params.
		knob = new DSPRoundKnob(context, attrs, 0, knobStyle);
		knob.setId(R.id.apw_knob);
		// addViewInLayout adds children during construction without requesting a layout pass.
		addViewInLayout(knob, -1, new FlexLayoutParams(context, null, 0, knobStyle), true);
	}

	/**
	 * The label's own style resource also supplies its layout params.
	 */
	private FastTextView createLabel(Context context, int labelRes, CharSequence labelText, int idInLayout, boolean isForKnob) {
		FastTextView label = new FastTextView(context, null, 0, labelRes);
		label.setId(idInLayout);
		label.setText(labelText);
		if(isForKnob) {
			label.setLabelFor(R.id.apw_knob);
		}
		label.setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
		addViewInLayout(label, -1, new FlexLayoutParams(context, null, 0, labelRes), true);
		return label;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		DSPRoundKnob knob = this.knob;
		// Reassigned on every attach. Labels may be null, which the knob receives as is.
		knob.setDependentLabel(label);
		knob.setDependentLabel2(label2);
		knob.setDependentLabel3(label3);
		if(valueLabel != null) {
			if(valueLabelStyle != 0) {
				Scene scene = Scene.SceneFinder.findSceneInGroup(this);
				if(scene != null) {
					// Captures the valueLabelStyle animation under is_pressed so
					// DSPRoundKnob.setPressed can fling the label into and out of it.
					StateAnimParams.CapturedStateAnimParams capturedStateAnimParams = new StateAnimParams.CapturedStateAnimParams(this, -1, null, 0, valueLabelStyle, valueLabel);
					int[] resId = UiUtils.sTmpResId;
					resId[0] = R.id.is_pressed;
					scene.applyStateAnim(capturedStateAnimParams, resId);
				}
			}
			knob.setValueLabel(valueLabel);
		}
	}
}
