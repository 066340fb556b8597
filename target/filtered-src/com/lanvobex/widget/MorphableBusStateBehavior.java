package com.lanvobex.widget;

import support.Behaviors;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

/**
 * Switches the bound action button between its default look and an enabled look, driven by the
 * boolean stateKey on stateBus.
 */
public class MorphableBusStateBehavior extends BusDisabledForStateBehavior{

	private int stateKey;
	private int enabledTextAppearance, disabledTextAppearance;
	private int enabledIconRes;
	private int enabledGravity;
	private int enabledTint;
	private String enabledText, enabledDescription;
	private int enabledBackgroundRes;
	private int enabledIconStyle;
	private BusActionBehavior actionBehavior;

	private int defaultIconRes;
	private int defaultTint;
	private int defaultIconStyle;
	private String defaultDescription;
	private CharSequence originalDescription;
	private int defaultMinWidth;
	private int defaultMinHeight;
	private boolean enabledApplied;

	public MorphableBusStateBehavior(Context context, AttributeSet attrs, View view){
		this(context, attrs, 0, 0, view, true);
	}

	public MorphableBusStateBehavior(Context context, AttributeSet attrs, int defStyle, int defStyleRes, View view, boolean init){
		super(context, attrs, defStyle, defStyleRes, view, init);

		if(attrs != null){
			final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MorphableBusStateBehavior, defStyle, defStyleRes);

			stateKey = a.getResourceId(1, -1);
			enabledTextAppearance = a.getResourceId(2, 0);
			enabledIconRes = a.getResourceId(3, 0);
			enabledGravity = a.getInteger(4, 0);
			enabledTint = a.getInteger(5, 0);
			enabledText = a.getString(6);
			enabledBackgroundRes = a.getResourceId(7, -1);
			enabledIconStyle = a.getResourceId(8, -1);
			enabledDescription = a.getString(9);

			disabledTextAppearance = a.getResourceId(0, 0);

			a.recycle();
		}

		// The default look is captured once here, before any enabled look is applied, so the
		// disabled branch can restore it.
		actionBehavior = (BusActionBehavior)Behaviors.Finder.find(BusActionBehavior.class, view, -1);
		defaultIconRes = actionBehavior.iconRes;
		defaultTint = actionBehavior.tint;
		defaultIconStyle = actionBehavior.getIconStyle();
		defaultDescription = actionBehavior.description;
		defaultMinWidth = actionBehavior.getMinWidth();
		defaultMinHeight = actionBehavior.getMinHeight();
		originalDescription = view.getContentDescription();
	}

	/**
	 * @see com.lanvobex.widget.BusDisabledForStateBehavior#updateState()
	 */
	@Override protected final void updateState(){
		if(stateBus.getBooleanState(stateKey)){
			targetView.setEnabled(true);
			// enabledApplied keeps the enabled look from being reapplied on every update while the
			// state stays true.
			if(!enabledApplied){
				actionBehavior.setAction(actionBehavior.actionId, enabledIconRes, enabledGravity, enabledTint, enabledText);
				actionBehavior.setMinSize(enabledBackgroundRes, enabledIconStyle);
				if(enabledTextAppearance != 0 && targetView instanceof FastTextView){
					((FastTextView)targetView).setTextAppearanceAnimated(enabledTextAppearance, -1, 150);
				}
				if(enabledDescription != null){
					targetView.setContentDescription(enabledDescription);
				}
				enabledApplied = true;
			}
		} else{
			if(enabledApplied){
				actionBehavior.setAction(actionBehavior.actionId, defaultIconStyle, defaultIconRes, defaultTint, defaultDescription);
				actionBehavior.setMinSize(defaultMinWidth, defaultMinHeight);
				// disabledTextAppearance is restored only when an enabled appearance was set, so
				// views without one keep their own.
				if(enabledTextAppearance != 0 && targetView instanceof FastTextView){
					((FastTextView)targetView).setTextAppearanceAnimated(disabledTextAppearance, -1, 150);
				}
				// The original description comes back only if the enabled look replaced it.
				if(enabledDescription != null){
					targetView.setContentDescription(originalDescription);
				}
				enabledApplied = false;
			}

			// The base behavior runs only in this branch; when the state is true the view is
			// enabled directly above.
			super.updateState();
		}
	}
}
