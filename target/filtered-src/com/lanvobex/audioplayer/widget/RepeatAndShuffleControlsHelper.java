package com.lanvobex.audioplayer.widget;

import android.app.Activity;
import android.content.res.Resources;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.widget.ImageView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.gui.menu.MenuImageButton;
import com.lanvobex.audioplayer.gui.menu.MenuPopup.OnMenuItemSelectedListener;
import com.lanvobex.audioplayer.player.PlayerControls;
import com.lanvobex.audioplayer.player.PlayerCursorAdapter;

/**
 * Handles clicks and long clicks on the repeat and shuffle buttons and the popup menus they open.
 */
public final class RepeatAndShuffleControlsHelper implements OnClickListener, OnLongClickListener, OnMenuItemSelectedListener {
	private Activity activity;
	public PlayerControls playerControls;
	private PlayerCursorAdapter adapter;
	
	private View firstButton, secondButton;

	private String[] secondLabels;
	private String[] firstLabels;
	
	private ShuffleMenu shuffleMenu;
	private RepeatMenu repeatMenu;
	private boolean repeatMenuShown;
	
	private Resources resources;
	
	
	/**
	 * Both buttons share this helper as click and long-click listener; onClick and onLongClick
	 * tell them apart by view id.
	 */
	public RepeatAndShuffleControlsHelper(Activity activity, View firstButton, View secondButton) {
		this.activity = activity;
		resources = this.activity.getResources();
		adapter = new PlayerCursorAdapter(activity);
		
		secondLabels = resources.getStringArray(2131361835);
		firstLabels = resources.getStringArray(2131361832);
		
		this.firstButton = firstButton;
		firstButton.setOnClickListener(this);
		firstButton.setOnLongClickListener(this);
		this.secondButton = secondButton;
		secondButton.setOnClickListener(this);
		secondButton.setOnLongClickListener(this);
	}
	
	/**
	 * Nulling playerControls turns every click, long-click and menu handler into a no-op; activity
	 * stays set, so a later long click can build a new menu.
	 */
	public final void release() {
		playerControls = null;
		adapter = null;
		if(repeatMenu != null) {
			repeatMenu.dismiss();
			repeatMenu = null;
		}
		if(shuffleMenu != null) {
			shuffleMenu.dismiss();
			shuffleMenu = null;
		}
	}

	public final void onFirstButtonClick() {
		if(playerControls != null) {
			playerControls.setRepeatMode(adapter.nextRepeatMode(playerControls.getRepeatMode(), true));
		}
	}

	public final void onSecondButtonClick() {
		if(playerControls != null) {
			playerControls.setShuffleMode(adapter.nextShuffleMode(playerControls.getShuffleMode(), true));
		}
	}

	/**
	 * The levels act both as drawable levels and as label indexes. A MenuImageButton gets the
	 * level and its label; any other ImageView gets only the level.
	 */
	public final void updateButtonLevels(int repeatMode, int repeatAlbumMode) {
		if(playerControls != null) {
			if(firstButton instanceof MenuImageButton) {
				MenuImageButton button = (MenuImageButton)firstButton;
				button.setDrawableLevel(repeatMode);
				button.setText(getFirstLabel(repeatMode)); // sync label names
			} else if(firstButton instanceof ImageView) {
				((ImageView)firstButton).setImageLevel(repeatMode);
			}
			
			if(secondButton instanceof MenuImageButton) {
				MenuImageButton button = (MenuImageButton)secondButton;
				button.setDrawableLevel(repeatAlbumMode);
				button.setText(getSecondLabel(repeatAlbumMode)); // sync label names
			} else if(secondButton instanceof ImageView) {
				((ImageView)secondButton).setImageLevel(repeatAlbumMode);
			}
		}
	}
	
	/**
	 * An out-of-range index, negative included, logs and yields an empty label instead of throwing
	 * during a UI update.
	 */
	private String getSecondLabel(int index) {
		try {
			return secondLabels[index];
		} catch(IndexOutOfBoundsException e) {
			Log.e("RepeatAndShuffleControlsHelper", "", e);
			return "";
		}
	}

	private String getFirstLabel(int index) {
		try {
			return firstLabels[index];
		} catch(IndexOutOfBoundsException e) {
			Log.e("RepeatAndShuffleControlsHelper", "", e);
			return "";
		}
	}

	@Override
	public final void onClick(View view) {
		if(playerControls != null) {
			switch(view.getId()) {
			case R.id.ibFirst:
				onFirstButtonClick();
				break;
			case R.id.ibSecond:
				onSecondButtonClick();
				break;
			}
		}
	}

	@Override
	public final boolean onLongClick(View view) {
		// False for an unknown id or when detached, so the long click is left unhandled.
		if(playerControls != null) {
			switch(view.getId()) {
			case R.id.ibFirst:
				showRepeatMenu(view);
				return true;
			case R.id.ibSecond:
				showShuffleMenu(view);
				return true;
			}
		}
		return false;
	}

	public final void showRepeatMenu(View anchor) {
		if(repeatMenu == null && activity != null) {
			repeatMenu = new RepeatMenu(activity);
			repeatMenu.setListener(this);
		}
		// Set before showing: the shared onMenuItemSelected reads this flag to tell which menu an
		// item came from.
		repeatMenuShown = true;
		repeatMenu.show(anchor);
	}
	
	public final void showShuffleMenu(View anchor) {
		if(shuffleMenu == null && activity != null) {
			shuffleMenu = new ShuffleMenu(activity);
			shuffleMenu.setListener(this);
		}
		repeatMenuShown = false;
		shuffleMenu.show(anchor);
	}
	
	@Override
	public final void onMenuItemSelected(MenuItem item) {
		if(playerControls != null) {
			// Both menus report here, so the flag from the last show call picks repeat or shuffle.
			// A menu choice is also saved through the adapter.
			if(repeatMenuShown) {
				int repeatMode = RepeatMenu.getMode(item);
				playerControls.setRepeatMode(repeatMode);
				adapter.saveRepeatMode(repeatMode);
				repeatMenu.dismiss();
			} else {
				int shuffleMode = ShuffleMenu.getMode(item);
				playerControls.setShuffleMode(shuffleMode);
				adapter.saveShuffleMode(shuffleMode);
				shuffleMenu.dismiss();
			}
		}
	}
}
