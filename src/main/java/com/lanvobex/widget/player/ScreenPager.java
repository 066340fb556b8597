package com.lanvobex.widget.player;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.MsgBus;

import unnamed.MessageBus;
import unnamed.StateBus;

/**
 * The main screen's pager as PlayerPanelController reads it: a child of the player's scene whose
 * id (bus_pager) is its state bus, registered in the activity's state buses when it is inflated,
 * before the controller looks it up on attach. It reports overlay_idle while no page drag holds
 * it; no drag moves it in this build, so it stays idle and the controller opens the pages it is
 * asked for.
 */
public class ScreenPager extends View implements com.lanvobex.widget.StateBus {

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
		return 0;
	}

	@Override public long getLongState(int what) {
		return 0L;
	}

	@Override public String getStringState(int what) {
		return null;
	}

	@Override public float getFloatState(int what) {
		return 0;
	}

	@Override public Object getObjectState(int what) {
		return null;
	}
}
