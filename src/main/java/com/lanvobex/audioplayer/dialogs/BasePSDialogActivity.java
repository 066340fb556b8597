/*
 * A base dialog activity that owns a player API connection and a presets provider holder, and
 * gives empty bodies to every player API and player state callback so subclasses override only the
 * ones they need. The connection opens in onStart when the dialog is not dismissed and not already
 * connected; a subclass can open it earlier through connectPlayer. The connection is closed in
 * both onStop and onDestroy, so onStart reconnects after a stop. onPluginItemChanged,
 * onPlayerMessage and onSelectedIndexChanged are final, so they stay empty in every subclass.
 */
package com.lanvobex.audioplayer.dialogs;

import android.os.Bundle;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.plugin.InternalPluginService;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.PluginItem;
import unnamed.PresetsProviderHolder;
import unnamed.RestLibrary;
import unnamed.WidgetInfo;
import unnamed.WidgetListener;

@Deprecated
public abstract class BasePSDialogActivity extends BaseDialogActivity implements WidgetListener.PlayerApiListener, WidgetListener.PlayerStateListener
{
	/**
	 * This activity is passed for both constructor arguments, since it implements both listener
	 * interfaces the class declares.
	 */
	protected @NonNull final WidgetListener playerApi = new WidgetListener.PlayerApiImpl(this, this);
	/** The library provider's presets, for the preset lists. */
	protected final PresetsProviderHolder presetsProvider = new PresetsProviderHolder(RestLibrary.get(BaseApplication.getInstance()));

	@Override
	public WidgetListener getPlayerAPI()
	{
		return playerApi;
	}

	@Override public void jasi2169teamuret() {}
	@Override public final void onPluginItemChanged(PluginItem item, int pluginId) {}

	@Override public final void onPlayerMessage(int what, int arg1) {}

	@Override public void onNoDisplayChanged(int noDisplay) {
	}

	@Override
	public final void onSelectedIndexChanged(int selectedIndex)
	{
	}

	@Override public void onPlayerApiConnected(WidgetListener listener) {}
	@Override public void onWidgetInfoChanged(WidgetInfo trackInfo) {}
	@Override
	public void onPositionChanged(int position)
	{
	}

	@Override
	public void onPluginServiceChanged(InternalPluginService pluginService, int what)
	{
	}

	@Override
	public void onPlayerEvent(int what, int arg1, int arg2, Object obj)
	{
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
	}

	protected final void connectPlayer()
	{
		playerApi.connect();
	}

	@Override
	public void onStart()
	{
		super.onStart();
		// The isConnected check skips a second connect when connectPlayer already ran during
		// onCreate, and a dismissed dialog never reconnects.
		if(!isDismissed() && !playerApi.isConnected()) playerApi.connect();
	}

	@Override
	public void onStop()
	{
		playerApi.disconnect();
		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		playerApi.disconnect();
		super.onDestroy();
	}
}
