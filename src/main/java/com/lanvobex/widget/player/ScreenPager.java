package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;

import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * The main screen's pager as PlayerPanelController reads it: a child of the player's scene whose
 * id (bus_pager) is its state bus, registered in the activity's state buses when it is inflated,
 * before the controller looks it up on attach. It reports overlay_idle while no page drag holds
 * it; no drag moves it in this build, so it stays idle and the controller opens the pages it is
 * asked for. Its page, the library list, lies in it.
 */
public class ScreenPager extends android.widget.FrameLayout implements com.lanvobex.widget.StateBus {
	/** Every state but overlay_idle is the empty one. */
	private static final com.lanvobex.widget.StateBus NONE = new common.NoopStateBus();

	public ScreenPager(Context context, AttributeSet attrs) {
		super(context, attrs);
		StateBus.BusProvider.BusProviderLookup.getProvider(context).getProvider().registerBus(this);
	}

	@Override public int getStateBusId() {
		return getId();
	}

	@Override public MsgBus getStateMsgBus() {
		return (MsgBus)MessageBus.Helper.getBus(getContext(), getId());
	}

	@Override public boolean getBooleanState(int what) {
		return what == R.id.overlay_idle;
	}

	@Override public int getIntState(int what) {
		return NONE.getIntState(what);
	}

	@Override public long getLongState(int what) {
		return NONE.getLongState(what);
	}

	@Override public String getStringState(int what) {
		return NONE.getStringState(what);
	}

	@Override public float getFloatState(int what) {
		return NONE.getFloatState(what);
	}

	@Override public Object getObjectState(int what) {
		return NONE.getObjectState(what);
	}
}
