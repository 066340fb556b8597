/*
 * Drives a panel that binds presets to the playing song, its category and output devices. The
 * constructor takes the bound id from the activity intent and connects to the player state bus. It
 * hides the per-song controls when no track is present, and maps eight preset slots by resource
 * name to checkboxes and optional device containers. When the view is attached it subscribes to
 * the message bus and calls reloadBindings, which runs again on pipeline-start and output-meta
 * messages. reloadBindings cancels any pending load, then either calls applyBindings(null) for a
 * zero id or starts a PresetsLoadTask chained to a main-executor task. applyBindings merges the
 * current output device with stored device rows, builds device checkboxes, and sets the preset
 * boxes once; saveBindings writes them all back into ContentValues.
 */
package com.lanvobex.audioplayer.widget;

import common.ActivityUtils;
import common.BehaviorCallbacks;
import common.CategoryObject;
import common.DataApi;
import common.DeviceBinding;
import common.DeviceIcons;
import common.EqPresetSlot;
import common.ErrorLog;
import common.ExecutorTask;
import common.Executors;
import common.FastLayoutParams;
import common.IdsUtils;
import common.MediaObject;
import common.PresetsLoadTask;
import common.PresetsQuery;
import common.RestLibrary;
import common.SpecialObject;
import common.Task;
import common.TextStyleUtils;
import common.TrackState;
import common.TrackTextFields;
import common.WeakRefStack;
import common.WeakSerialMap;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;
import com.lanvobex.widget.base.CheckBox;
import com.lanvobex.widget.base.FastLayout;
import com.lanvobex.widget.base.FastTextView;

public class EqPresetsBehavior implements BehaviorCallbacks, View.OnAttachStateChangeListener, MsgBusSubscriber {
	/**
	 * Its column order lines up with the indexes applyBindings reads: 0 id, 1 device type, 2 name,
	 * 3 address.
	 */
	public static final String[] DEVICE_PROJECTION = {"DISTINCT eq_preset_devices._id", "device", "device_name", "device_address"};
	public final View view;
	/**
	 * Replaced in the constructor by the state bus's message bus; attach subscribes to it and
	 * detach unsubscribes.
	 */
	public MsgBus msgBus = MsgBus.EMPTY;
	/**
	 * The first eight slots are matched by index to presetBoxes and presetContainers.
	 */
	public final EqPresetSlot[] presets;
	public final CheckBox[] presetBoxes;
	/**
	 * An entry stays null when its slot has no container or the view lacks it; applyBindings skips
	 * null entries.
	 */
	public final FastLayout[] presetContainers;
	public StateBus stateBus = StateBus.EMPTY;

	/**
	 * Once set, later applyBindings calls leave the preset checkboxes unchanged.
	 */
	public boolean initialized; // was preset checkboxes initialized
	/**
	 * The stored __bind_to_track value from the first load; saveBindings compares the checkbox
	 * against it.
	 */
	public boolean bindToTrack;
	/**
	 * Stays 0 when the intent carries no usable object; reloadBindings then applies bindings
	 * without a query.
	 */
	public long boundId = 0;

	/**
	 * Cleared at the start of each applyBindings and filled with each device checkbox it creates;
	 * saveBindings reads it back.
	 */
	public final WeakRefStack deviceCheckboxes = new WeakRefStack(CheckBox.class);
	/**
	 * Null when no track was present at construction; then no track id is queried and no track
	 * keys are saved.
	 */
	public final TrackState boundTrackState;
	/**
	 * The most recently started load, which reloadBindings cancels before starting another.
	 */
	public Task pendingLoad;

	public EqPresetsBehavior(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes, View view) {
		this.view = view;

		// Only android:id is read, so the behavior can be stored as a tag on the view under that
		// id.
		final TypedArray a = context.obtainStyledAttributes(attrs, new int[]{android.R.attr.id}, defStyleAttr, defStyleRes);
		final int idres = a.getResourceId(0, View.NO_ID);
		a.recycle();

		if(idres != View.NO_ID) {
			view.getTag(idres);
			view.setTag(idres, this);
		}

		Activity activity = AUtils.getActivity(context);
		Intent i = activity.getIntent();
		Bundle extras = i.getExtras();

		// A Bundle is unwrapped once via its "obj" parcelable. A Long becomes the id directly. A
		// UriAndIds with exactly one id uses it, e.g. ids {42} gives 42, and otherwise an id is
		// picked from its uri. Anything else leaves boundId at 0.
		if(extras != null) {
			Object oo = extras.get("obj");

			if(oo instanceof Bundle) {
				Bundle b = (Bundle) oo;
				oo = b.getParcelable("obj");
			}
			if(oo instanceof Long) {
				boundId = (Long) oo;
			} else if(oo instanceof UriAndIds) {
				UriAndIds u = (UriAndIds) oo;
				if(u.ids.length == 1) {
					boundId = u.ids[0];
				} else {
					boundId = IdsUtils.pickTrackId(u.uri);
				}
			}
		}

		view.addOnAttachStateChangeListener(this);

		stateBus = StateBusHelper.fromContextMainThOrThrow(context, R.id.bus_player);
		msgBus = stateBus.getStateMsgBus();

		// The view must be a FastLayout; the cast throws otherwise.
		FastLayout fastLayout = (FastLayout) view;

		presets = ActivityUtils.createPresets();
		// Sized for the eight slots the loop below fills.
		presetBoxes = new CheckBox[8];
		presetContainers = new FastLayout[8];

		final TrackState uboundTrackState = (TrackState) stateBus.getObjectState(R.id.state_player_track);
		CheckBox bindTrack = view.findViewById(R.id.__bind_to_track);
		CheckBox bindCat = view.findViewById(R.id.__bind_to_cat);
		FastTextView catIcon = view.findViewById(R.id.cat);

		final TrackState _boundTrackState;

		boolean hideTrackElems = true;
		// do/while(false) lets each failed check break out with hideTrackElems still true, so a
		// null or non-present track state hides every per-song control.
		do {
			if(uboundTrackState == null) {
				break;
			}

			final int catIconRes = uboundTrackState.catIconRes;
			final MediaObject kind = uboundTrackState.kind;

			if(!uboundTrackState.isPresent()) {
				break;
			}
			hideTrackElems = false;

			Context viewContext = view.getContext();

			bindTrack.setText(AUtils.formatWithArg(uboundTrackState.getText("", TrackTextFields.Column.TITLE), viewContext.getString(R.string.song_s)));

			// Special objects show their own name; other kinds use their plural string for
			// quantity 1.
			final CharSequence text = kind instanceof SpecialObject ? viewContext.getString(kind.getNameResId()) :
					view.getResources().getQuantityText(kind.getQuantityInfo().getPluralResId(), 1);

			// Category objects hide the category checkbox and icon even when a track is present.
			if(kind instanceof CategoryObject) {
				bindCat.setVisibility(View.GONE);
				catIcon.setVisibility(View.GONE);
			} else {
				bindCat.setText(text);
				try {
					// A bad icon resource is logged with its id and does not stop construction.
					catIcon.setDrawableResource(catIconRes);
				} catch(Throwable e) {
					Log.e("EqPresetsBehavior", "track.catMicroIconRes=0x" + Integer.toHexString(catIconRes), e);
				}
			}
		} while(false);

		if(hideTrackElems) {
			view.findViewById(R.id.songs_label).setVisibility(View.GONE);
			view.findViewById(R.id.per_song_preset_hint).setVisibility(View.GONE);
			bindTrack.setVisibility(View.GONE);
			bindCat.setVisibility(View.GONE);
			view.findViewById(R.id.song).setVisibility(View.GONE);
			catIcon.setVisibility(View.GONE);
			_boundTrackState = null;
		} else {
			_boundTrackState = uboundTrackState;
		}
		boundTrackState = _boundTrackState;

		final Resources res = fastLayout.getResources();
		// Slot ids are looked up by name in the package that owns R.id.__bind_to_track.
		final String pack = res.getResourcePackageName(R.id.__bind_to_track);

		for(int i = 0; i < 8; i++) {
			final EqPresetSlot preset = presets[i];
			final String key = preset.key;
			final int id = res.getIdentifier(key, "id", pack);

			// A key with no id resource fails construction at once; an id with no matching view
			// only leaves a null box.
			if(id == 0) {
				throw new AssertionError(key);
			}

			CheckBox box = (CheckBox) fastLayout.findChildById(id);
			presetBoxes[i] = box;
			if(box != null) {
				box.setTag(preset);
			}

			if(preset.hasContainer) {
				// A container's id is its slot key plus "_cont", e.g. key k resolves k_cont.
				final int containerId = res.getIdentifier(key + "_cont", "id", pack);

				if(containerId == 0) {
					throw new AssertionError(key);
				}

				FastLayout container = (FastLayout) fastLayout.findChildById(containerId);
				presetContainers[i] = container;
				if(container != null) {
					container.setTag(preset);
				}
			}
		}

	}

	/** @return true if the bindToTrack flag has been changed or the category binding is set */
	public final boolean saveBindings(ContentValues values) {
		// Each existing preset box is saved under its slot key as 1 or 0.
		for(int i = 0; i < presetBoxes.length; i++) {
			final CheckBox box = presetBoxes[i];

			if(box != null) {
				values.put(((EqPresetSlot) box.getTag()).key, box.isChecked() ? 1 : 0);
			}
		}

		int numBindDevices = 0;

		// Device indexes count only non-null boxes, so a null at position 1 between boxes at 0 and
		// 2 still yields keys 0 and 1.
		for(int i = 0; i < deviceCheckboxes.size; i++) {
			final CheckBox box = ((CheckBox[]) deviceCheckboxes.items)[i];

			if(box != null) {
				final DeviceBinding binding = (DeviceBinding) box.getTag();

				final String key = ErrorLog.indexedKey(numBindDevices, "__bind_to_device_");

				values.put(key, box.isChecked() ? 1 : 0);
				values.put("__device_" + numBindDevices, binding.deviceType);
				values.put("__device_name_" + numBindDevices, binding.deviceName);
				values.put("__device_address_" + numBindDevices, binding.deviceAddress);

				numBindDevices++;
			}
		}

		// With no device boxes, no count key is written.
		if(numBindDevices > 0) {
			values.put("__num_bind_devices", numBindDevices);
		}

		// Without a bound track the method returns false and writes no track keys.
		if(boundTrackState != null) {
			values.put("__bound_track_id", boundTrackState.trackId);
			values.put("__bound_cat_uri", boundTrackState.catUri.toString());

			final Boolean bindToCatBoolean = values.getAsBoolean("__bind_to_cat");
			final Boolean bindToTrackBoolean = values.getAsBoolean("__bind_to_track");
			// These come from values just filled by the preset loop. Example: with stored
			// bindToTrack true and the box now unchecked, true != false returns true. With the box
			// checked and the category unchecked, it returns false.
			return bindToTrack != (bindToTrackBoolean != null && bindToTrackBoolean)
					|| (bindToCatBoolean != null && bindToCatBoolean);
		}
		return false;
	}

	@Override public final void onBusMsg(MsgBus bus, int msg, int arg1, int arg2, Object obj) {
		// Only pipeline-start and output-meta-changed messages trigger a reload.
		if(msg != R.id.msg_pipeline_started && msg != R.id.msg_player_output_meta_changed) {
			return;
		}
		reloadBindings();
	}

	@Override public final void onViewAttachedToWindow(View v) {
		msgBus.subscribe(this);
		reloadBindings();
	}

	@Override public final void onViewDetachedFromWindow(View v) {
		// Unsubscribing on detach stops reloads while the view is off screen.
		msgBus.unsubscribe(this);
	}

	public final void reloadBindings() {
		final Task pendingLoad = this.pendingLoad;
		if(pendingLoad != null) {
			pendingLoad.cancel();
			this.pendingLoad = null;
		}

		// With no bound id there is nothing to query, but applyBindings still lists the current
		// output device.
		if(boundId == 0) {
			applyBindings(null);
			return;
		}

		if(boundId == 0) {
			throw new AssertionError();
		}

		Context c = view.getContext().getApplicationContext();

		// DataApi and RestLibrary are fetched by name as services of the application context.
		final DataApi api = (DataApi) c.getSystemService("__DataAPI");
		final Executors executors = api.executors;
		final RestLibrary library = (RestLibrary) (c instanceof Application ? c : c.getApplicationContext()).getSystemService("RestLibrary");

		if(library == null) {
			throw new AssertionError();
		}

		// Track id 0 is passed when no track state is bound.
		final PresetsQuery args = new PresetsQuery(boundId, boundTrackState != null ? boundTrackState.trackId : 0);

		final PresetsLoadTask presetsLoadTask = new PresetsLoadTask(this, api, library);
		// Loading runs on a newly created executor; the chained task starts on the main executor
		// and then receives the query arguments.
		presetsLoadTask.executor = executors.createExecutor();
		ExecutorTask task = new ExecutorTask(4, this);
		presetsLoadTask.chainTo(task);
		task.start(executors.mainExecutor);
		task.setArgs(args);
		// Kept so the next reload can cancel it.
		this.pendingLoad = task;
	}

	public final void applyBindings(PresetsQuery args) {
		final View v = view;
		StateBus bus;
		Context c = v.getContext();
		// Output endpoint and type are read from the bus on every call, so a device change shows
		// on the next reload.
		bus = StateBusHelper.fromContextMainThOrThrow(c, R.id.bus_player);
		String endpoint = bus.getStringState(R.id.state_player_output_end_device);
		int deviceType = bus.getIntState(R.id.state_player_output_device);

		final WeakSerialMap devices = new WeakSerialMap();
		// add current device
		DeviceBinding currentDeviceBinding = null;

		// The current output is listed only if it has an endpoint and one of the four types
		// checked. It starts unchecked with id 0 and the endpoint as both name and address.
		if(!TUtils.isEmpty(endpoint) && !TUtils.isEmpty(endpoint)
				&& (deviceType == 0
				|| deviceType == 5
				|| deviceType == 2
				|| deviceType == 3)) {
			WeakRefStack stack = (WeakRefStack) devices.get(deviceType);
			if(stack == null) {
				stack = new WeakRefStack(DeviceBinding.class);
				devices.put(deviceType, stack);
			}
			currentDeviceBinding = new DeviceBinding(0, endpoint, endpoint, deviceType, false);
			stack.push(currentDeviceBinding);
		}

		final EqPresetSlot[] presets = this.presets;

		if(args != null) {
			final Cursor cursor = args.cursor;

			if(cursor != null) {
				while(cursor.moveToNext()) {
					final long id = cursor.getLong(0);
					final int storedDeviceType = cursor.getInt(1);
					final String deviceName = cursor.getString(2);
					final String deviceAddress = cursor.getString(3);

					// A stored row with the current device's type and address merges into it,
					// giving it the row's id and a checked state instead of a duplicate entry.
					if(currentDeviceBinding != null && currentDeviceBinding.deviceType == storedDeviceType && currentDeviceBinding.deviceAddress.equals(deviceAddress)) {
						currentDeviceBinding.id = id;
						currentDeviceBinding.checked = true;
						continue;
					}

					WeakRefStack stack = (WeakRefStack) devices.get(storedDeviceType);
					if(stack == null) {
						stack = new WeakRefStack(DeviceBinding.class);
						devices.put(storedDeviceType, stack);
					}

					// Other stored devices are added checked, grouped by their type.
					final DeviceBinding binding = new DeviceBinding(id, deviceAddress, deviceName, storedDeviceType, true);
					stack.push(binding);
				}
				cursor.close();
			}

			// Preset boxes load from the database only on the first call that has arguments.
			if(!initialized) {
				Cursor presetCursor = args.presetCursor;

				if(presetCursor != null) {
					if(presetCursor.moveToFirst()) {
						// Presets with hasColumn take the leading columns in order; __bind_to_track is the last column
						int presetCursorIdx = 0;
						for(int i = 0; i < presets.length; i++) {
							final EqPresetSlot preset = presets[i];

							final boolean checked;

							// Example: for slots A with hasColumn, B keyed __bind_to_track, and C
							// with hasColumn, A reads column 0, C reads column 1, and B reads the
							// last column.
							if(preset.hasColumn) {
								checked = presetCursor.getLong(presetCursorIdx++) != 0;
							} else if(preset.key.equals("__bind_to_track")) {
								// Also records the stored value that saveBindings compares
								// against.
								bindToTrack = checked = presetCursor.getLong(presetCursor.getColumnCount() - 1) != 0;
							} else {
								continue;
							}

							final CheckBox box = presetBoxes[i];
							if(box != null) {
								// No transitions on init
								box.setChecked(checked);
								box.jumpDrawablesToCurrentState();
							}
						}
					}
					presetCursor.close();
				}

				// Set even when presetCursor is null or has no rows.
				initialized = true;
			}
		}

		// Create checkboxes
		c.getString(R.string.key_colon_value_s_s);

		// Device checkboxes are rebuilt on every call, and each container's views are removed
		// first.
		deviceCheckboxes.clear();

		for(int i = 0; i < presetContainers.length; i++) {
			final FastLayout container = presetContainers[i];

			if(container == null) {
				continue;
			}

			container.removeAllViews();

			final EqPresetSlot preset = presets[i];
			// A container shows only devices of its slot's deviceType; with no stack for that type
			// it stays empty.
			final WeakRefStack stack = (WeakRefStack) devices.get(preset.deviceType);
			final int deviceIconResId = DeviceIcons.getIconRes(c, preset.deviceType);

			if(stack != null) {
				final Context viewContext = view.getContext();
				for(int j = 0; j < stack.size; j++) {
					final DeviceBinding device = ((DeviceBinding[]) stack.items)[j];
					CheckBox checkBox = (CheckBox) container.findViewWithTag(device);

					if(checkBox != null) {
						checkBox.setTag(device);
						continue;
					}

					// Each device gets an icon for the slot's type, followed by a checkbox
					// labelled with the device name.
					final FastTextView icon = new FastTextView(viewContext, null, R.attr.EqPresetDeviceAssignIcon, 0);
					icon.setDrawableResource(deviceIconResId);

					container.addView(icon, new FastLayoutParams(viewContext, null, R.attr.EqPresetDeviceAssignIcon, 0));

					checkBox = new CheckBox(viewContext, null, R.attr.EqPresetDeviceAssignCheckbox, 0);

					// Text styling takes a separate path below API 26.
					if(Build.VERSION.SDK_INT < 26) {
						TextStyleUtils.applyLegacy(checkBox, viewContext, null, R.attr.EqPresetDeviceAssignCheckbox, 0);
					} else {
						TextStyleUtils.apply(checkBox, viewContext, null, R.attr.EqPresetDeviceAssignCheckbox, 0);
					}

					// Checked for stored rows and for the current device only when a stored row
					// matched it.
					checkBox.setChecked(device.checked);
					checkBox.jumpDrawablesToCurrentState();
					checkBox.setTag(device);
					checkBox.setText(device.deviceName);

					container.addView(checkBox, new FastLayoutParams(viewContext, null, R.attr.EqPresetDeviceAssignCheckbox, 0));
					deviceCheckboxes.push(checkBox);
				}
			}
		}
	}
}
