/*
 * Extends a popup list of presets with two selection actions and a one-time hint. It subscribes to
 * the app bus in setupListAsNeeded and leaves it in openPopup and removeListView. A single
 * selected entry can be renamed through an edit-name dialog, and one or more entries can be passed
 * to the add-preset dialog. Subclasses supply the entity Uri and decide which data-change notices
 * trigger a reload of the cursor-backed list. Both actions run only while canEditSelection holds.
 */
package com.lanvobex.widget.player;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.BaseAddPresetActivity;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.BasePopupLayout;
import com.lanvobex.widget.BasePopupListLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.ActivityRouter;
import unnamed.CursorPowerList;
import unnamed.MessageBus;
import unnamed.UriHandler;

/**
 * Popup list layout for presets, with rename and bind actions for the selected entries
 */
public abstract class BasePresetPopupLayout extends BasePopupListLayout {
	/**
	 * Bit tested against UITypedPrefs.help_once_flags; 0 disables the hint.
	 */
	protected int helpOnceFlag;

	protected @Nullable MessageBus presetBus;

	public BasePresetPopupLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public BasePresetPopupLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@Override
	protected final void openPopup() {
		// Dropping the subscription before opening lets the next setupListAsNeeded subscribe
		// afresh; the null checks keep the listener from being subscribed twice.
		if(presetBus != null) {
			presetBus.unsubscribe(this);
			presetBus = null;
		}

		super.openPopup();
	}

	@Override
	public final void setupListAsNeeded() {
		super.setupListAsNeeded();
		if(presetBus == null) {
			presetBus = MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_app);
			presetBus.subscribe(this);
		}
	}

	@Override
	public final void removeListView() {
		if(presetBus != null) {
			presetBus.unsubscribe(this);
			presetBus = null;
		}
		super.removeListView();
	}

	@Override
	public final void onPopupOpen(View popup, BasePopupLayout.PopupState ps) {
		super.onPopupOpen(popup, ps);
		if(helpOnceFlag != 0) {
			// The bit is recorded before the toast is posted, so the hint appears once per flag
			// for as long as help_once_flags keeps it. It is posted in the msg_post_toast_TEXT
			// form, with arg1 = 0 for no icon and arg2 = 2000 as the duration.
			if((UITypedPrefs.help_once_flags & helpOnceFlag) == 0) {
				UITypedPrefs.help_once_flags |= helpOnceFlag;
				Context c = getContext();
				MessageBus.MessageBusHelper.getDefaultBus(c).postAsync(R.id.msg_post_toast_TEXT, 0, 2000, c.getString(R.string.help_once_hint_playlist_presets_click));
			}
		}
	}

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		switch(msg) {
			// Opens the rename dialog for exactly one selected entry with a non-zero id; any
			// failed check ends the case silently.
			case R.id.msg_request_copy_to_clipboard: {
				PopupList l = popupList;
				Uri uri = getEntityUri();
				if(uri != null && canEditSelection()) {
					if(l == null) break;

					if(l.getSelectionCount() != 1) break;
					long[] ids = l.getSelectedIds();
					int[] poses = l.getSelectedPoses();
					if(ids == null || ids.length <= 0 || ids[0] == 0) break;
					if(poses == null || poses.length <= 0) break;

					if(listAdapter instanceof CursorPowerList) {
						String name = ((CursorPowerList)listAdapter).getTitle(poses[0]);
						if(name != null) {
							Context c = getContext();

							ContentValues cv = new ContentValues();
							cv.put(getEntityNameField(), name);

							// The extras preset the dialog's text, title, edited field and edit
							// mode. prepareEditBundle runs after them, so subclass values can
							// overwrite these defaults before the dialog is routed.
							Bundle extras = new Bundle();
							extras.putString("dialog_default_text", name);
							extras.putString("dialog_title", c.getString(R.string.rename_preset_title));
							extras.putString("dialog_edit_field", getEntityNameField());
							extras.putBoolean("dialog_edit_mode", true);

							UriAndIds uri_ids = new UriAndIds(uri, ids, cv, extras);

							prepareEditBundle(poses[0], extras);

							ActivityRouter.routeByName(c, "dialogs.EditNameActivity", 0, uri_ids);

							// Check mode ends only after a dialog was launched.
							l.selectionManager.finishCheckMode();
						}
					}
				}
				break;
			}

			// Any non-empty selection is handed on. Check mode ends before the add-preset message
			// is posted on the dialogs bus.
			case R.id.msg_view_long_action: {
				if(canEditSelection()) {
					PopupList l = popupList;
					if(l == null) break;

					if(l.getSelectionCount() <= 0) break;
					long[] ids = l.getSelectedIds();
					if(ids == null || ids.length <= 0) break;

					Uri uri = getEntityUri();
					if(uri == null) break;

					l.selectionManager.finishCheckMode();

					UriAndIds uri_ids = new UriAndIds(uri, ids);
					uri_ids.listener = new BaseAddPresetActivity.PresetResultListener(0, null, null, "eq_preset_song_bind_data");

					MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_dialogs).postNow(this, R.id.msg_dialog_add_preset, 0, 0, uri_ids);
				}
				break;
			}

			// The default branch sits before msg_app_data_changed, but switch order does not
			// change dispatch: that message still reaches its own case, which also forwards to the
			// superclass.
			default: super.onBusMsg(bus, msg, arg1, arg2, obj);
			break;

			case R.id.msg_app_data_changed: {
				handleEntityBusMsg(obj);
				super.onBusMsg(bus, msg, arg1, arg2, obj);
				break;
			}
		}
	}

	/**
	 * @param obj As passed with the bus message. Can be null.
	 */
	protected void handleEntityBusMsg(@Nullable Object obj) {
		// Reloads only when state is 1, obj is a UriHandler and the subclass accepts it; a null
		// obj does nothing.
		if(state == 1 && obj instanceof UriHandler) {
			UriHandler h = (UriHandler)obj;
			if(isEntityAccepted(h) && listAdapter instanceof CursorPowerList) {
				((CursorPowerList)listAdapter).load();
			}
		}
	}

	/**
	 * Override to initialize Bundle for edit activity.
	 */
	protected void prepareEditBundle(int selectedPos, Bundle extras) {}

	@NonNull
	protected String getEntityNameField() {
		return "name";
	}

	@Nullable
	protected abstract Uri getEntityUri();

	protected abstract boolean isEntityAccepted(@NonNull UriHandler h);

	/**
	 * Requires forwarded item clicks, state 1, and a popup list in modal state 1 with transition
	 * state 0.
	 */
	protected final boolean canEditSelection() {
		PopupList l = popupList;
		return forwardItemClicks && state == 1 && l != null && l.getModalState() == 1 && l.getTransitionState() == 0;
	}

}
