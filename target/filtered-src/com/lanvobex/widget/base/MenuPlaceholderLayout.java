package com.lanvobex.widget.base;

import shared.ChildMeasurer;
import shared.MenuHost;
import shared.MenuPlaceholderHelper;

import android.content.Context;
import android.util.AttributeSet;
import android.view.FocusFinder;
import android.view.View;
import android.view.WindowInsets;

import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

/**
 * A scene layout that hands child measuring and window insets to MenuPlaceholderHelper.
 */
public class MenuPlaceholderLayout extends SceneFastLayout implements ChildMeasurer, MenuHost {
	public final MenuPlaceholderHelper helper;

	public MenuPlaceholderLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		helper = new MenuPlaceholderHelper(context, this, attrs, 0, 0);
	}

	public MenuPlaceholderLayout(Context context) {
		super(context);
		helper = new MenuPlaceholderHelper(context, this, null, 0, 0);
	}

	public MenuPlaceholderLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		helper = new MenuPlaceholderHelper(context, this, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	public final View focusSearch(View focused, int direction) {
		// The search is rooted at this layout, so focus is looked for only among its descendants.
		View next = FocusFinder.getInstance().findNextFocus(this, focused, direction);
		return AUtils.findChildInLayout(this, next);
	}

	@Override
	public final View focusSearch(int direction) {
		View next = FocusFinder.getInstance().findNextFocus(this, null, direction);
		return AUtils.findChildInLayout(this, next);
	}

	@Override
	public final boolean dispatchUnhandledMove(View focused, int direction) {
		final MenuPlaceholderHelper h = helper;
		// Only mode 2 handles the move. Other modes return false, so the move goes on to the
		// parent.
		if (h.mode != /* selection menu*/2) return false;
		StateBus main = StateBusHelper.fromContextMainTh(h.context, R.id.bus_gui);
		if (main != null) {
			int modalScene = main.getIntState(R.id.state_gui_is_modal_now);
			// Focus moves leaving the selection menu are sent as a command while it is the modal
			// scene. The move is consumed in mode 2 either way.
			if (modalScene == R.id.scene_selection_menu) {
				h.msgBus.postCommand(h, R.id.cmd_selection_menu_focus, 0, 0, null);
			}
		}
		return true;
	}

	@Override
	public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
		helper.insetsHandler.applyInsets(insets);
		return super.onApplyWindowInsets(insets);
	}

	@Override
	public final void onAttachedToWindow() {
		super.onAttachedToWindow();
		final MenuPlaceholderHelper h = helper;
		// The bus is looked up on every attach, and this throws when the context has no gui bus.
		h.msgBus = MsgBusHelper.fromContextOrThrow(h.layout.getContext(), R.id.bus_gui);
	}

	@Override
	public final void onDetachedFromWindow() {
		// Posts after detach go to the empty bus instead of the one from the last attachment.
		helper.msgBus = MsgBus.EMPTY;
		super.onDetachedFromWindow();
	}

	@Override
	public final int measureChildWidth(View child) {
		return helper.measureChildWidth(child);
	}

	@Override
	public final int measureChildHeight(View child) {
		return helper.measureChildHeight(child);
	}

}
