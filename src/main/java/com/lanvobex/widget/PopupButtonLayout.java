/*
 * A popup layout that builds FastButton children from labels and icons given as style attributes,
 * and keeps one selected button shown and activated while the others are hidden and deactivated.
 * The constructor reads the attributes into fields. onAttachedToWindow creates the buttons once,
 * then selects the first FastButton child without animation. A click passed to onChildViewClicked
 * goes to selectButton, which can start a SelectionTransition that fades the new button in and the
 * old one out. preparePopup stops that transition before the popup is shown.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.FrameAnimator;
import unnamed.MessageBus;
import unnamed.Scene;
import unnamed.UiUtils;

/**
 * Popup layout holding FastButtons. <br>
 * It activates the selected button and deactivates all others
 */
public class PopupButtonLayout extends BasePopupLayout {

	/**
	 * Button labels taken from the text-array attribute; while drawableIds is non-null, index i
	 * here matches index i there.
	 */
	@Nullable protected CharSequence[] labels;
	/**
	 * Icon resource ids, one per label; left null unless the icon array has at least as many
	 * entries as there are labels.
	 */
	@Nullable private int[] drawableIds;

	/**
	 * Set on the first attach so that later re-attaches do not add the buttons a second time.
	 */
	private boolean labelsApplied;
	@Nullable private String popupTitle;

	/**
	 * Chooses the gesture that opens the popup: true means a click opens it, false means a long
	 * click does.
	 */
	private boolean opened;
	private int layoutResId;
	/**
	 * Delay passed to startDelayed before the selection fade begins.
	 */
	private int animationDuration;
	private int buttonStyleRes;
	private int sceneStyleRes;
	/**
	 * Created on the first animated selection and reused after that.
	 */
	@Nullable private SelectionTransition transition;

	public PopupButtonLayout(Context context) {
		this(context, null, 0);
	}

	public PopupButtonLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PopupButtonLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle, 0);

		final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.W);

		opened = a.getBoolean(5, false);
		animated = a.getBoolean(6, true);
		// Integer attribute divided by 1000, so the default of 350 becomes 0.35.
		enterDuration = a.getInteger(2, 350) / 1000f;
		exitDuration = a.getInteger(3, 350) / 1000f;
		anchorViewId = a.getResourceId(4, R.id.top_level);
		layoutResId = a.getResourceId(7, 0);
		animationDuration = a.getInteger(10, 350);
		closeOnClick = a.getBoolean(8, true);
		transitionsEnabled = a.getBoolean(9, true);
		buttonStyleRes = a.getResourceId(0, 0);
		sceneStyleRes = a.getResourceId(13, 0);

		popupTitle = a.getString(1);

		CharSequence[] buttonLabels = a.getTextArray(11);
		labels = buttonLabels;
		if(labels != null){
			final int battonIconsId = a.getResourceId(12, 0);
			final int[] icons;
			if(battonIconsId != 0){
				final Resources.Theme theme = context.getTheme();
				final Resources res = context.getResources();
				final TypedArray buttonIcons = res.obtainTypedArray(battonIconsId);

				// Only as many icons as there are labels are read; for example, 3 labels and 5
				// icons give N = 3.
				final int N = Math.min(buttonIcons.length(), buttonLabels.length);
				icons = new int[N];
				for(int i = 0; i < N; i++){
					if(buttonIcons.getType(i) == TypedValue.TYPE_ATTRIBUTE){
						// resolve theme attribute references to the actual drawable
						final TypedValue value = buttonIcons.peekValue(i);
						// peekValue leaves the attribute id in data; resolving it through the
						// theme with references followed puts the final drawable id in resourceId.
						theme.resolveAttribute(value.data, value, true);
						icons[i] = value.resourceId;
					}else{
						icons[i] = buttonIcons.getResourceId(i, 0);
					}
				}
				buttonIcons.recycle();
			}else{
				icons = null;
			}
			// Because N is capped at the label count, this holds only when the icon array is at
			// least as long as the labels. With 3 labels and 2 icons, N = 2, 3 <= 2 fails, and
			// drawableIds stays null, so no buttons are built.
			if(icons != null && buttonLabels.length <= icons.length){
				// apply to PopupButtonLayout for further use in onAttachedToWindow
				drawableIds = icons;
				labels = buttonLabels;
			}
		}

		// Set unconditionally here, not read from an attribute.
		popupScrollable = true;

		a.recycle();
	}

	@Override
	protected final boolean canOpenOnClick() {
		// With opened set, a click opens the popup and a long click does not, as
		// canOpenOnLongClick returns the opposite.
		return opened;
	}

	@Override
	protected final boolean canOpenOnLongClick() {
		return !opened;
	}

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();

		// With labels but no drawableIds, no buttons are created, and the first FastButton already
		// among the children is selected.
		if(labels != null && !labelsApplied){
			labelsApplied = true;
			if(drawableIds != null){
				Context context = getContext();
				Scene scene = Scene.SceneFinder.requireScene(this);

				int i = 0;
				for(CharSequence chars : labels){
					int iconRes = drawableIds[i];

					// Each button and its layout params are styled from buttonStyleRes.
					FastButton button = createButton(context, i, buttonStyleRes);
					FastLayout.FlexLayoutParams buttonLp = new FastLayout.FlexLayoutParams(context, null, 0, buttonStyleRes);

					button.setDrawable(iconRes, 0);
					button.setText(chars);

					addView(button, buttonLp);

					// Add scene params

					FastLayout.FlexLayoutParams lp2 = new FastLayout.FlexLayoutParams(context, null, 0, sceneStyleRes);
					// Two sets of scene params are applied: one built from sceneStyleRes under
					// scene_params, and one built from buttonStyleRes under
					// scene_params_not_activated. These are the ids selectButton reads back as
					// view tags.
					SceneParams.CapturedSceneParams values2 = new SceneParams.CapturedSceneParams(this, -1, null, 0, sceneStyleRes, false);
					scene.applySceneParams(values2, R.id.scene_params, 0, lp2, null, sceneStyleRes);

					FastLayout.FlexLayoutParams lp3 = new FastLayout.FlexLayoutParams(context, null, 0, buttonStyleRes);
					SceneParams.CapturedSceneParams values3 = new SceneParams.CapturedSceneParams(this, -1, null, 0, buttonStyleRes, false);
					scene.applySceneParams(values3, R.id.scene_params_not_activated, 0, lp3, null, buttonStyleRes);
					i++;
				}
			}
			selectFirstButton();
		}
	}

	/**
	 * Default action to do right after addition of the button if labels were specified directly in the layout declaration
	 */
	protected void selectFirstButton() {
		final int count = getChildCount();
		for(int i = 0; i < count; i++){
			final View child = getChildAt(i);
			if(child instanceof FastButton){
				// Select first button and do no animations
				selectButton(child, false, false, false);
				break;
			}
		}
	}

	@Override
	protected final void preparePopup(@NonNull View anchor, @NonNull Object secondaryAnchor) {
		// Any running fade is cancelled and both buttons are set back to full opacity, so the
		// popup never opens with a half-faded button.
		final SelectionTransition transition = this.transition;
		if(transition != null){
			transition.cancel();
			if(transition.button != null){
				transition.button.setAlpha(1f);
			}
			if(transition.previousButton != null){
				transition.previousButton.setAlpha(1f);
			}
		}
	}

	@Override
	protected final void removePopup() {
		// do nothing
	}

	protected FastButton createButton(Context context, @SuppressWarnings("unused") int index, int style) {
		return new FastButton(context, null, 0, style);
	}

	@Override
	public boolean onChildViewLongClicked(View v) {
		return false;
	}

	@Override
	public boolean onChildViewClicked(View v) {
		// Clicks are handled only while state equals 1; otherwise the click is left to other
		// handlers.
		if(state != 1){
			return false;
		}
		if(v instanceof PopupButton){
			selectButton(v, false, true, true);
		}
		if(closeOnClick){
			dismissPopup();
		}
		return true;
	}

	/**
	 * Makes passed button visible and activated and hides and deactivates all other buttons. Typically is called when user pressed some button
	 *
	 * @param button
	 * 	pressed button
	 * @param animate
	 * 	animate selection
	 * @param showTitle
	 * 	display group toast
	 */
	protected void selectButton(@NonNull final View button, boolean animate, boolean fromScene, boolean showTitle) {
		// Every PopupButton child must carry both scene-params tags, because they are cast and
		// used without a null check.
		SelectionTransition transition = this.transition;
		if(transition != null){
			transition.start();
		}

		// Visibility and alpha change only when state is 0; in other states, only the scene params
		// and the activated flag are switched.
		final boolean firstOpen = state == 0;
		View prev = null;
		final int N = getChildCount();
		for(int i = 0; i < N; i++){
			final View v = getChildAt(i);
			if(v instanceof PopupButton && v != button){
				SceneParams.CapturedSceneParams values = (SceneParams.CapturedSceneParams) v.getTag(R.id.scene_params_not_activated);
				values.setToVisibility(View.GONE);
				values = (SceneParams.CapturedSceneParams) v.getTag(R.id.scene_params);
				values.setToVisibility(View.GONE);
				v.setActivated(false);

				// With animation on, the first visible non-selected button stays visible as prev
				// so that it can fade out. Any further visible ones are hidden at once, and
				// without animation all of them are.
				if(firstOpen && v.getVisibility() != View.GONE){
					if(prev != null || !animate){
						v.setVisibility(View.GONE);
					}else{
						// keep the first visible button for the fade-out
						prev = v;
					}
				}
			}
		}

		SceneParams.CapturedSceneParams values = (SceneParams.CapturedSceneParams) button.getTag(R.id.scene_params_not_activated);
		values.setToVisibility(View.VISIBLE);
		values = (SceneParams.CapturedSceneParams) button.getTag(R.id.scene_params);
		values.setToVisibility(View.VISIBLE);
		button.setActivated(true);

		if(firstOpen){
			button.setVisibility(View.VISIBLE);
			if(animate){
				// The new button starts fully transparent, and the transition raises its alpha
				// after animationDuration.
				button.setAlpha(0f);
				if(transition == null){
					transition = new SelectionTransition();
					this.transition = transition;
				}
				transition.button = button;
				transition.previousButton = prev;
				transition.startDelayed(animationDuration);
			}else{
				button.setAlpha(1f);
			}
			// Relayout at once, so the visibility changes above take effect before the popup is
			// measured.
			UiUtils.relayoutInPlace(this);
		}

		if(firstOpen && showTitle && popupTitle != null && popupTitle.length() > 0){
			if(button instanceof FastTextView){
				FastTextView btnView = (FastTextView) button;
				CharSequence buttonText = btnView.getText();
				int iconId = btnView.getDrawableResId();
				// When the button has text, the toast gets both the text and the title as an
				// array; otherwise it gets the title alone.
				Object toastMessage = UiUtils.isNotEmpty(buttonText) ? new CharSequence[] { buttonText, popupTitle } : popupTitle;
				MessageBus.MessageBusHelper.getBus(getContext(), R.id.group_common).postNow(this, R.id.common_message_toast, iconId, 0, toastMessage);
			}
		}
	}

	/**
	 * Animate transition between two buttons
	 */
	final class SelectionTransition extends FrameAnimator {
		@Nullable public View previousButton;
		@Nullable public View button;

		@Override
		protected final void onUpdate(double progress) {
			if(button != null){
				button.setAlpha((float) progress);
			}
			if(previousButton != null){
				previousButton.setAlpha(1 - (float) progress);
			}
		}

		@Override
		protected final void onEnd(@SuppressWarnings("unused") boolean forced) {
			if(previousButton != null){
				previousButton.setVisibility(View.GONE);
			}
		}
	}
}
