package com.lanvobex.widget.player;

import shared.TouchListener;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.base.LoadableBehavior;
import com.lanvobex.widget.base.SceneFastLayout;
import com.lanvobex.widget.base.Shim;

/**
 * Never intercepts touches. Ending button edit is announced on the gui bus.
 */
public final class LoadableDraggableButtonsBehavior extends LoadableBehavior implements TouchListener {
	public SceneFastLayout sceneLayout;
	public Shim shim;

	public LoadableDraggableButtonsBehavior(Context ctx, AttributeSet attrs, int defStyle, int creationDefStyle, View group) {
		super(ctx, attrs, defStyle, creationDefStyle, group);
		// Registers for the attach-state changes of group.
		group.addOnAttachStateChangeListener(this);
	}

	@Override
	public final boolean onTouchIntercept(MotionEvent ev) {
		return false;
	}

	@Override
	public final boolean onEndButtonEdit() {
		MsgBusHelper.fromContextOrNoop(group.getContext(), R.id.bus_gui).post(this, R.id.cmd_gui_end_button_edit, 0, 0, null);
		return true;
	}
}
