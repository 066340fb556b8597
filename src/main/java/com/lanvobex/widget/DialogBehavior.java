/*
 * Creates a DialogHelper for the activity that hosts a view and reads the alt-out-scene flag from
 * the view's styled attributes. It stores itself as a tag on the activity's decor view, so any
 * Context of that activity can look it up through getFromContext or requireFromContext. The
 * helper's window setup waits until the view is attached to a window.
 */
package com.lanvobex.widget;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.UiUtils;

public class DialogBehavior extends DialogHelper implements View.OnAttachStateChangeListener, Behavior {

	public DialogBehavior(Context ctx, AttributeSet attrs, View view) {
		super(UiUtils.requireActivity(ctx), new CollapsableHelper.CollapsableConfig(ctx, attrs));

		TypedArray a = ctx.obtainStyledAttributes(attrs, R.styleable.DialogBehavior);
		// Index 0 of the DialogBehavior styleable; the default is false, and then
		// getCollapsedSceneId never returns scene_selector.
		mDialogAltOutScene = a.getBoolean(0, false);
		a.recycle();

		view.addOnAttachStateChangeListener(this);

		View decor = mActivity.getWindow().getDecorView();
		if (decor != null) {
			// getFromContext reads the R.id.behavior_dialog tag, and it must hold this
			// DialogBehavior for the cast there.
			Behavior.TagHelper.setBehaviorTag(this, decor, R.id.behavior_dialog);
			Behavior.TagHelper.setBehaviorTag(this, decor, 2131558713);
		}
	}

	@Override
	public void onViewAttachedToWindow(View v) {
		// Runs when the view is attached, when the decor view and dialog_frame can be found.
		initAfterOnCreate();
	}

	@Override
	public void onViewDetachedFromWindow(View v) {
	}

	@Nullable
	public static DialogBehavior getFromContext(Context ctx) {
		Activity act = UiUtils.findActivity(ctx);
		if (act != null) {
			View decor = act.getWindow().getDecorView();
			if (decor != null) {
				return (DialogBehavior) Behavior.TagHelper.getBehaviorTag(decor, R.id.behavior_dialog);
			}
		}
		// Null when no activity is found for ctx or the decor view is null.
		return null;
	}

	@NonNull
	public static DialogBehavior requireFromContext(Context ctx) {
		DialogBehavior behavior = getFromContext(ctx);
		if (behavior == null) {
			// Signals a missing behavior with an AssertionError, not a checked or runtime
			// exception.
			throw new AssertionError();
		}
		return behavior;
	}
}
