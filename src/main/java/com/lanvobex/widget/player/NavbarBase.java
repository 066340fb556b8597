/*
 * Implements a navigation bar that keeps one button activated, opens and collapses a companion
 * extension panel with back-button handling, and cross-fades its background between scene states.
 * Selections and open/close events go out on the settings bus. Incoming bus commands select
 * buttons, toggle the panel, set an extra drawable state or refresh the title. All four buses are
 * subscribed on attach and unsubscribed on detach. The scene callbacks must run in order:
 * onInflated stores a BackgroundParams per scene, and onStateChanged sets pendingParams and
 * newDrawable with alpha 0. onParamsAnim then raises alpha and onDraw paints the fade, and
 * onPositionChanged commits or abandons the new background and clears the pending state; without
 * pendingParams the later steps do nothing.
 */
package com.lanvobex.widget.player;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.BackButtonHelper;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastLayout;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.SceneParams.CapturedSceneParams;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ClickActions;
import unnamed.ExtraStateTarget;
import unnamed.FinishingArena;
import unnamed.IntArraySet;
import unnamed.Labeled;
import unnamed.MessageBus;
import unnamed.OutlineProviders;
import unnamed.ExtraStateDelegate;
import unnamed.RestLibrary;
import unnamed.Scene;
import unnamed.StateBus;
import unnamed.UiUtils;

public abstract class NavbarBase extends FastLayout implements BackButtonHelper.BackButtonListener, ClickActions, ExtraStateTarget,
		MessageBus.BusMessageListener, Scene.ParamsAnimListener, Scene.InflateListener {

	/**
	 * Sentinel background meaning "keep the current drawable"; it is compared by identity
	 * throughout the fade logic.
	 */
	private static final Drawable emptyDrawable = UiUtils.NO_OP_DRAWABLE;

	@Nullable
	private BackButtonHelper backButtonHelper;

	/**
	 * Starts at 0, so the first real selection always runs the button-activation loop.
	 */
	private int currentId;
	@Nullable
	private FastTextView titleView;
	/**
	 * Non-null only between onStateChanged and onPositionChanged; onDraw, onParamsAnim and
	 * onPositionChanged act only while it is set.
	 */
	@Nullable
	private BackgroundParams pendingParams;
	public boolean expanded;
	@Nullable
	private ViewGroup buttonContainer;
	@Nullable
	public PowerList powerList;
	public boolean opened;

	/**
	 * Raised around alpha, bounds and state changes on drawables, so invalidateDrawable drops the
	 * resulting redraw requests.
	 */
	protected boolean suppressDrawableInvalidate;
	/**
	 * Raised while the background is swapped and padding restored, so requestLayout ignores those
	 * intermediate calls.
	 */
	private boolean layoutSuppressed;

	@Nullable
	protected Drawable currentDrawable;
	@Nullable
	private Drawable newDrawable;

	@Nullable
	private final ExtraStateDelegate drawableStateHelper;

	private boolean sizeChanged;

	@NonNull
	public RestLibrary appPrefs;
	@NonNull
	protected MessageBus settingsBus;
	@NonNull
	protected StateBus settingsPrefs;
	@NonNull
	protected MessageBus stateBus;
	@NonNull
	public StateBus statePrefs;
	@NonNull
	public StateBus playerPrefs;
	@NonNull
	protected MessageBus playerBus;
	/** The activity's bus, where the menu key asks for the more panel (cmd_nav_more). */
	@NonNull
	protected final MessageBus guiBus;
	@Nullable
	protected NavbarExtension extension;

	@Nullable
	protected FinishingArena arena;

	/**
	 * Fade progress from 0 to 1, reset to 0 in onStateChanged and clamped in onParamsAnim.
	 */
	private float alpha;

	public NavbarBase(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);

		drawableStateHelper = new ExtraStateDelegate(this);

		appPrefs = RestLibrary.get(context);

		settingsBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_prefs);
		// App state comes from the bus_app bus, while settingsPrefs wraps bus_prefs, the same bus
		// id as settingsBus.
		statePrefs = StateBus.StateBusLookup.requireBus(context, R.id.bus_app);

		stateBus = statePrefs.getStateMsgBus();
		settingsPrefs = StateBus.StateBusLookup.requireBus(context, R.id.bus_prefs);
		playerPrefs = StateBus.StateBusLookup.requireBus(context, R.id.bus_player);
		playerBus = playerPrefs.getStateMsgBus();
		guiBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_gui);

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
			setOutlineProvider(OutlineProviders.BACKGROUND_OUTLINE);
		}
	}

	public NavbarBase(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}


	public NavbarBase(Context context) {
		this(context, null);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return true;
	}

	private void updateTitle() {
		FastTextView titleView = this.titleView;
		if(titleView != null) {
			Context ctx = getContext().getApplicationContext();
			// The title is set only when the application context implements Labeled; otherwise the
			// text is left as it is.
			if(ctx instanceof Labeled) {
				titleView.setText(((Labeled)ctx).getTitle());
			}
		}
	}

	@Override
	public void setExtraState(int extraState, boolean value) {
		// The field is null only if this runs before the constructor's assignment, that is, from
		// within the superclass constructor.
		if(drawableStateHelper != null) {
			drawableStateHelper.setExtraState(extraState, value);
		}
	}

	@Override
	protected int[] onCreateDrawableState(int extraSpace) {
		if(drawableStateHelper == null) {
			return super.onCreateDrawableState(extraSpace);
		} else {
			// Extra states are appended after the view's own states

			final IntArraySet extraState = drawableStateHelper.extraState;
			// Extra room is requested for the extra states. For example, with res=[A, B, 0, 0] and
			// two extras, the scan stops at index 1, pos becomes 2, and the extras fill indexes 2
			// and 3.
			int[] res = super.onCreateDrawableState(extraSpace + (extraState == null ? 0 : extraState.size));
			if(extraState != null && extraState.size != 0) {
				// Find first set state
				int pos;
				for(pos = res.length - 1; pos >= 0; pos--) {
					if(res[pos] != 0) {
						// Found first set pos, set new state after it
						pos++;
						break;
					}
				}
				// An all-zero array leaves the loop with pos at -1.
				if(pos < 0) {
					// Didnt find set pos
					pos = 0;
				}

				System.arraycopy(extraState.values, 0, res, pos, extraState.size);
			}

			return res;
		}
	}

	@Override
	public final void propagateExtraState(int state, boolean value) {
		if(drawableStateHelper != null) {
			drawableStateHelper.propagateExtraState(state, value);
		}
	}


	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		final Context context = getContext();

		// The extension is looked up as a sibling through the parent, so this assumes the view
		// already has a parent.
		extension = //
				(NavbarExtension)((View)getParent()).findViewById(R.id.view_navbar_extension);
		if(extension != null) {
			extension.setNavbar(this);
		}

		titleView = findViewById(R.id.title);
		updateTitle();

		buttonContainer = findViewById(R.id.buttons_container);

		// The back listener is removed on detach, so an open navbar registers it again when
		// reattached.
		if(opened && backButtonHelper != null) {
			backButtonHelper.addBackButtonListener(this);
		}

		settingsBus.subscribe(this);
		stateBus.subscribe(this);
		playerBus.subscribe(this);
		guiBus.subscribe(this);
	}

	@Override
	public void onDetachedFromWindow() {
		settingsBus.unsubscribe(this);
		stateBus.unsubscribe(this);
		playerBus.unsubscribe(this);
		guiBus.unsubscribe(this);

		if(backButtonHelper != null) {
			backButtonHelper.removeBackButtonListener(this);
		}

		// The arena is destroyed and dropped on detach.
		if(arena != null) {
			arena.destroy();
			arena = null;
		}

		super.onDetachedFromWindow();
	}

	@Override
	public void setBackground(Drawable background) {
		// The background goes through setBackgroundDrawable and is also recorded as
		// currentDrawable, which the fade uses as the outgoing background.
		super.setBackgroundDrawable(background);
		currentDrawable = background;
	}

	@Override
	public void invalidateDrawable(Drawable drawable) {
		if(!suppressDrawableInvalidate) {
			super.invalidateDrawable(drawable);
		}
	}

	@Override
	public void requestLayout() {
		if(!layoutSuppressed) {
			super.requestLayout();
		}
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		sizeChanged = true;

		super.onSizeChanged(w, h, oldw, oldh);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		final int height = getHeight();
		final int width = getWidth();

		if(pendingParams != null) {
			// Alpha is rounded to 0..255 and the two layers get complementary values, e.g. alpha
			// 0.5 gives the new drawable 128 and the current one 127.
			final int newAlpha = (int)(255 * alpha + 0.5f);
			final int currentAlpha = (255 - newAlpha);
			final Drawable newDrawable = this.newDrawable;
			final Drawable drawable = currentDrawable;
			if(newDrawable == emptyDrawable) {
				// Just restore alpha
				if(drawable != null && drawable.getAlpha() != 255) {
					suppressDrawableInvalidate = true;
					drawable.setAlpha(255);
					suppressDrawableInvalidate = false;
				}
			} else {

				if(newDrawable != null) {
					suppressDrawableInvalidate = true;
					newDrawable.setAlpha(newAlpha);
					// Bounds are refreshed after a size change or whenever they no longer match
					// the view, before the new drawable is painted.
					if(sizeChanged || newDrawable.getBounds().right != width || newDrawable.getBounds().bottom != height) {
						sizeChanged = false;
						newDrawable.setBounds(0, 0, width, height);
					}
					suppressDrawableInvalidate = false;

					newDrawable.draw(canvas);
				}
				if(drawable != null) {
					suppressDrawableInvalidate = true;
					drawable.setAlpha(currentAlpha);
					suppressDrawableInvalidate = false;
				}
			}
		}

		super.onDraw(canvas);
	}

	public abstract void initPowerList(@NonNull PowerList list);

	@Override
	public final void onInflated(CapturedSceneParams newParams, AttributeSet attrs, int attrsId, CapturedSceneParams cachedParams) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.NavbarBase, 0, attrsId);

		// The zero scene is seeded once with the current background, so returning to it can
		// restore the original drawable.
		CapturedSceneParams zero = newParams.getZeroSceneParams();
		if(zero.perViewParams == null) {
			BackgroundParams p = new BackgroundParams();
			p.background = currentDrawable;
			zero.perViewParams = p;
		}

		BackgroundParams p = new BackgroundParams();
		// The new params start from the background cached for this scene, if any.
		if(cachedParams != null && cachedParams.perViewParams != null) {
			p.background = ((BackgroundParams)cachedParams.perViewParams).background;
		}

		newParams.perViewParams = p;

		final int type = a.getType(0);
		// An integer value of 0 means "no background". Any other non-null value is loaded as a
		// drawable. A null value set explicitly as empty (checked from API 22) also clears the
		// background.
		if(type >= TypedValue.TYPE_FIRST_INT && type <= TypedValue.TYPE_LAST_INT && a.getInteger(0, 0) == 0) {
			p.background = null;
		} else if(type != TypedValue.TYPE_NULL) {
			p.background = a.getDrawable(0);
		} else {
			if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1 && a.hasValueOrEmpty(0) ) {
				p.background = null;
			} else {
				// null value means "use old value or empty drawable"
				if(p.background == null) {
					p.background = emptyDrawable;
				}
			}
		}
		a.recycle();
	}

	@Override
	public final void onStateChanged(CapturedSceneParams params, int viewState, boolean isDuringTransition) {
		BackgroundParams p = (BackgroundParams)params.perViewParams;
		if(p != null) {
			suppressDrawableInvalidate = true;

			pendingParams = p;
			final int[] state = getDrawableState();

			final Drawable oldDrawable = currentDrawable;
			Drawable drawable = p.background;
			// Re-entering the sentinel, the same object, or a drawable sharing the old one's
			// constant state counts as no change, so nothing is faded in.
			if(drawable == emptyDrawable || drawable == oldDrawable || //
					(drawable != null && oldDrawable != null
							&& drawable.getConstantState() == oldDrawable.getConstantState())) {
				// Filter out duplicates
				drawable = newDrawable = emptyDrawable;
			} else {
				newDrawable = drawable;
				if(drawable != null) {
					// Mutate or else duplicates get state
					drawable.mutate();

					// The new drawable takes the view's current state and skips state animations,
					// and its callback is set to this view so its invalidations reach it during
					// the fade.
					drawable.setState(state);
					UiUtils.jumpToCurrentStateRecursive(drawable);

					drawable.setCallback(this);
				}
			}

			// A partly faded old background is restored to full alpha. Otherwise it is mutated
			// before a real fade, so later alpha changes do not reach other drawables sharing its
			// state.
			if(oldDrawable != null) {
				int alpha = oldDrawable.getAlpha();
				if(alpha != 255) {
					oldDrawable.mutate().setAlpha(255);
				} else if(drawable != UiUtils.NO_OP_DRAWABLE) {
					oldDrawable.mutate();
				}
			}

			// Each state change restarts the fade with the new drawable invisible.
			alpha = 0;

			suppressDrawableInvalidate = false;
		}
	}

	@Override
	public final void onParamsAnim(float t) {
		if(pendingParams != null) {
			// Out-of-range progress is clamped, e.g. t=1.2 becomes 1.
			if(t > 1) {
				t = 1;
			} else if(t < 0) {
				t = 0;
			}
			this.alpha = t;
			invalidate();
		}
	}

	@Override
	public final void onPositionChanged(CapturedSceneParams params, boolean isDuringTransition, int childrenOpsCount, int viewOpsCount) {
		if(pendingParams != null) {
			suppressDrawableInvalidate = true;
			Drawable newDrawable = this.newDrawable;

			// During a transition the pending drawable, including null, becomes the real
			// background through super.setBackground, bypassing this class's override. Padding is
			// saved and put back because setting a background can apply the drawable's own
			// padding.
			if(isDuringTransition) {

				if(newDrawable != emptyDrawable) {
					layoutSuppressed = true;
					int paddingLeft = getPaddingLeft();
					int paddingTop = getPaddingTop();
					int paddingBottom = getPaddingBottom();
					int paddingRight = getPaddingRight();

					super.setBackground(newDrawable);
					currentDrawable = newDrawable;

					// Restore padding
					setPadding(paddingLeft, paddingTop, paddingRight, paddingBottom);
					layoutSuppressed = false;

					if(newDrawable != null && newDrawable.getAlpha() != 255) {
						newDrawable.setAlpha(255);
					}
				}
			} else {
				// Outside a transition the fade is abandoned: the old background returns to full
				// alpha and the new drawable's callback is detached.
				Drawable oldDrawable = currentDrawable;
				if(oldDrawable != null) {
					oldDrawable.setAlpha(255);
				}
				if(newDrawable != null && newDrawable != emptyDrawable) {
					newDrawable.setCallback(null);
				}
			}
			suppressDrawableInvalidate = false;

			this.newDrawable = null;
			pendingParams = null;
		}
	}

	/**
	 * Per-scene payload stored in CapturedSceneParams.perViewParams; background may be a drawable,
	 * null for none, or the sentinel.
	 */
	static final class BackgroundParams {
		public Drawable background;

		@Override
		public final String toString() {
			return super.toString() + " background=" + background;
		}
	}

	@Override
	public boolean onChildViewClicked(View view) {
		View parent = (View)view.getParent();
		// Only direct children of the button container are handled, and any such click is
		// consumed. A non-more button while closed selects only when the pref_twopane_major state
		// exists. The more button, or any button while open, calls expand, which toggles; clicking
		// folders while open just collapses.
		if(parent != null && parent.getId() == R.id.buttons_container) {
			int id = view.getId();
			if(id != R.id.navbutton_more && !opened) {
				if(settingsPrefs.hasState(R.id.pref_twopane_major)) {
					selectButton(id, -1, true, false, false, null);
				}
			} else {
				expand();
			}
			return true;
		}
		return false;
	}

	@Override
	public boolean onChildViewLongClicked(View view) {
		View parent = (View)view.getParent();
		if(parent != null && parent.getId() == R.id.buttons_container) {
			int id = view.getId();
			// Only the folders button reacts to a long press, selecting with the app root URI, but
			// long presses on the other container buttons are still consumed.
			switch(id) {
				case R.id.navbutton_folders:
					performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
					selectButton(id, -1, true, false, false, appPrefs.rootUri);
					break;
			}
			return true;
		}
		return false;
	}

	public final void selectButton(int id, int resultCode, boolean send, boolean noAnim, boolean applyToCurrentLayout, @Nullable Uri uri) {
		// Ids -1 and 0 are ignored, and the panel is collapsed before any selection.
		if(id == -1 || id == 0) {
			return;
		}

		collapse();

		if(currentId != id) {
			currentId = id;

			// Set activated
			if(buttonContainer != null) {
				int len = buttonContainer.getChildCount();
				for(int i = 0; i < len; i++) {
					View c = buttonContainer.getChildAt(i);
					if(c instanceof FastButton) {
						final int btn_id = c.getId();
						// The chosen button is activated and every other FastButton is
						// deactivated, except the more button, whose state follows open and
						// collapse instead.
						if(btn_id == id || btn_id == R.id.navbutton_more) {
							if(btn_id == id) {
								c.setActivated(true);
							}
						} else {
							c.setActivated(false);
						}
					}
				}
			}
		}

		if(applyToCurrentLayout) {
			final boolean newExpanded;
			// The waterfall button collapses the layout and every other id expands it. The power
			// list is found and initialized lazily on the first change.
			switch(id) {
				case R.id.navbutton_waterfall:
					newExpanded = false; // An exception !
				break;
				default:
					newExpanded = true;
				break;
			}

			if(newExpanded != expanded) {
				expanded = newExpanded;

				if(powerList == null) {
					powerList = findViewById(R.id.power_list);
					if(powerList != null) {
						initPowerList(powerList);
					}
				}

				if(extension != null) {
					extension.transitionToScene(opened, expanded, noAnim);
				}

				onExpandChanged(newExpanded);
			}
		}

		if(send) {
			// resultCode goes in arg1 and noAnim as the 0x10000000 bit of arg2, the same bit
			// onBusMsg reads back.
			settingsBus.postNow(this, id, resultCode, (noAnim ? 0x10000000 : 0), uri);
		}
	}

	private void expand() {
		if(opened) {
			collapse();
		} else if(!opened) {
			if(buttonContainer != null) {
				View v = buttonContainer.findViewById(R.id.navbutton_more);
				if(v != null) {
					v.setActivated(true);
				}
			}
			opened = true;

			if(extension != null) {
				extension.setVisibility(VISIBLE);
				extension.transitionToScene(opened, expanded, false);
			}

			// The back-button helper is fetched on first open and kept for later opens.
			BackButtonHelper helper = backButtonHelper;
			if(helper == null) {
				helper = backButtonHelper = BackButtonHelper.from(getContext());
			}
			if(helper != null) {
				helper.addBackButtonListener(this);
			}

			settingsBus.postNow(this, R.id.bus_navbar_open, 0, 0, null);
		}
	}

	public void onExpandChanged(boolean expanded) {
	}

	public final boolean canOpen() {
		return settingsPrefs.hasState(R.id.pref_twopane_major);
	}

	public final void collapse() {
		if(opened) {
			if(buttonContainer != null) {
				View v = buttonContainer.findViewById(R.id.navbutton_more);
				if(v != null) {
					v.setActivated(false);
				}
			}
			opened = false;

			if(extension != null) {
				extension.setVisibility(GONE);
				// Closing hides the extension, collapses its collapsable part and announces the
				// close on the settings bus.
				extension.collapseCollapsable(false);
			}

			if(backButtonHelper != null) {
				backButtonHelper.removeBackButtonListener(this);
			}

			settingsBus.postNow(this, R.id.bus_navbar_close, 0, 0, null);
		}
	}


	@Override
	public boolean onBackButtonPressed() {
		// Back is consumed only while the panel is open, by collapsing it.
		if(opened) {
			collapse();
			return true;
		}

		return false;
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int resultCode, int flags, Object payload) {
		switch(msg) {
			case R.id.cmd_nav_more:
			// expand toggles, so a second more command collapses the panel again.
			case R.id.navbutton_more: {
				expand();
			}
			break;
			case R.id.bus_navbar_select_folders:
			case R.id.bus_navbar_select_waterfall:
			case R.id.bus_navbar_select_files:
			case R.id.bus_navbar_select_back: {
				int command = resultCode;
				int id;
				boolean applyState = true;
				switch(msg) {
					case R.id.navbutton_more:
						id = R.id.navbutton_more;
						break;
					case R.id.bus_navbar_select_folders:
						id = R.id.navbutton_folders;
						break;
					case R.id.bus_navbar_select_waterfall:
						id = R.id.navbutton_waterfall;
						break;
					case R.id.bus_navbar_select_files:
						id = R.id.navbutton_files;
						break;
					case R.id.bus_navbar_select_back:
						id = R.id.navbutton_back;
						break;
					default:
						id = -1;
				}
				boolean noAnim = (flags & 0x10000000) != 0;
				// send is false, so a selection received from the bus is not posted again; noAnim
				// comes from the 0x10000000 flag bit.
				selectButton(id, command, false, noAnim, applyState, null);
			}
			break;
			case R.id.bus_ui_command_extra_state:
				int extraStateId = R.attr.states_extra11;
				// A resultCode of 1 sets the extra state and any other value clears it.
				setExtraState(extraStateId, resultCode == 1);
				break;

			case R.id.bus_ui_command_close:
				if(opened) {
					collapse();
				}
				break;
			case R.id.bus_title: {
				updateTitle();
			}
			break;
		}
	}
}
