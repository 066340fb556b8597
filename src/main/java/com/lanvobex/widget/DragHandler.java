/*
 * Turns a touch-down on a list item's handle into a drag of that item, and fades the handle in or
 * out. On ACTION_DOWN it walks from the view to its list item, the owning ListWidgetBase and that
 * widget's layout engine. Only when every type and state check passes does it start the transition
 * and the drag; the event then always goes on to the button handling. Visibility changes can be
 * animated through a ViewAlphaState created on first use.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.player.ListWidgetBase;

import org.eclipse.jdt.annotation.Nullable;

import unnamed.LayoutItem;
import unnamed.GroupLayout;
import unnamed.ListItem;
import unnamed.MotionCallback;
import unnamed.ScrollTargetListener;
import unnamed.TouchEventHandler;
import unnamed.UiUtils;
import unnamed.ViewAlphaState;

/**
 * List item drag handle
 */
public final class DragHandler extends FastButton {
	/**
	 * Created by setVisibilityAnimated; stays null until an animated change occurs.
	 */
	@Nullable
	private ViewAlphaState visibilityAnimator;

	public DragHandler(final Context context, final AttributeSet attrs){
		super(context, attrs);
	}

	@Override
	protected final void onDetachedFromWindow() {
		if( visibilityAnimator != null ){
			visibilityAnimator.detach();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public final boolean performClick() {
		// Always false and never calls super, so a tap on the handle runs no click listener.
		return false;
	}

	@Override
	public final boolean onTouchEvent(final MotionEvent event) {
		switch(event.getActionMasked() ){
			case MotionEvent.ACTION_DOWN:
			{
				final ListItem item = PowerList.findItemForView(this);
				if( item != null ){
					final PowerList powerList = PowerList.findPowerList(item.getView(), false);
					if( powerList instanceof ListWidgetBase ){
						final ListWidgetBase widget = (ListWidgetBase )powerList;
						// A drag starts only for a bound position, when interactivityState has no
						// bit set other than 0x80 (0x80 passes, 0x84 fails), and when modalState
						// is 0 or 1.
						if( item.position >= 0 && ( widget.interactivityState & ~0x80 ) == 0 && ( widget.modalState == 0 || widget.modalState == 1 ) ){
							LayoutItem itemHandler = widget.getLayoutEngine();
							final TouchEventHandler touchHandler = widget.getTouchHandler();
							widget.getProvider();
							final int viewPoolPos = item.getViewPoolPos();

							if( itemHandler instanceof GroupLayout ){
								final GroupLayout.Slot slot = ( (GroupLayout )itemHandler ).findSlot(viewPoolPos);
								// The slot for this view's pool position gives the child layout
								// that owns the item; a missing slot gives null, which fails the
								// checks below.
								itemHandler = slot != null ? slot.child : null;
							}
							if( itemHandler instanceof LayoutItem.Transition2 && itemHandler instanceof MotionCallback &&
								touchHandler instanceof ScrollTargetListener &&
								widget.canBindView(itemHandler.position, item.getType(), viewPoolPos)
							){
								// Haptic feedback, interactivity flag 4 and the drag follow only
								// when run2 returns true.
								if( ( (LayoutItem.Transition2 )itemHandler ).run2(widget, item, (ScrollTargetListener )touchHandler, widget.getResources().getInteger(R.integer.default_transition_time), widget.transitionCallback) ){
									widget.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
									widget.addInteractivityFlags(4);

									widget.startDrag();
									((PowerList)widget).willNotDrawFlag = true;
								}
							}
						}
					}
				}
				break;
			}
		}
		return super.onTouchEvent(event);
	}

	@Override
	public final void setVisibility(final int val) {
		if( visibilityAnimator != null ){
			visibilityAnimator.cancel();
		}

		super.setVisibility(val);
	}

	public final void setVisibilityAnimated(final int val, final int duration) {
		if( duration != 0 ){
			final int oldVisibility = getVisibility();
			final boolean isOldVisible = oldVisibility == VISIBLE;
			final boolean isNewVisible = val == VISIBLE;

			if( isOldVisible != isNewVisible ){
				ViewAlphaState vas = visibilityAnimator;
				if( vas == null ){
					vas = visibilityAnimator = new ViewAlphaState(this);
				} else {
					vas.cancel();
				}

				vas.visibility = val;
				if( !isOldVisible ){ // gone -> visible
					setAlpha(0f);
					// super is called directly so this class's setVisibility does not cancel the
					// animator prepared above.
					super.setVisibility(VISIBLE);
					// A GONE view took no space, so the parent is laid out again; coming from
					// INVISIBLE, no relayout is needed.
					if( oldVisibility == GONE ){
						UiUtils.relayoutInPlace(((View )getParent()));
					}
				} else {
					setAlpha(1f);
				}

				vas.animate(duration, !isOldVisible);
				return;
			}
		}

		// skip animation here
		setVisibility(val);

	}
}
