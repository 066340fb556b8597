package com.lanvobex.widget.player;

import android.view.View;

import com.lanvobex.widget.Behavior;

import unnamed.PlayerPanelController;

public final class TopNavBehavior extends PlayerPanelController implements View.OnAttachStateChangeListener, Behavior {

	/**
	 * Every argument passed to the PlayerPanelController constructor is null.
	 */
	protected TopNavBehavior() {
		super(null, null, null);
	}

}
