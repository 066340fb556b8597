/*
 * Shows a dialog whose content, buttons and icon come from intent extras, and reports user choices
 * on the app message bus, tagged with the serial from the intent. applyThemeConfig reads the
 * intent and picks the list, simple or button type, and onCreate relies on both being set. Views
 * and icons not given as resources come from weak caches keyed by the serial. Results go out as
 * msg_dialog_activity_result: -1, -2 and -3 for buttons, 4 with the position for list clicks, and
 * 1 or 2 when the dialog finishes. Incoming msg_dialog_item_action messages with the same serial
 * collapse, finish or retitle the dialog, or switch it to progress or toast.
 */
package com.lanvobex.widget;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import java.lang.ref.WeakReference;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.AlertDialogWrapper;
import unnamed.MessageBus;
import unnamed.ThemeManager;

public class AlertDialogActivity extends BasePowerWidgetActivity implements
		View.OnClickListener, AdapterView.OnItemClickListener, DialogHelper.ActivityCallbacks, MessageBus.BusMessageListener {
	private static final int DIALOG_TYPE_SIMPLE = 1;
	private static final int DIALOG_TYPE_BUTTONS = 2;
	private static final int DIALOG_TYPE_LIST = 3;

	private int dialogType;

	private Intent intent;

	private int serial;
	private boolean cancelable;

	private int layoutRes = R.layout.alert_dialog;

	private FastLayout contentLayout;

	@NonNull
	private MessageBus bus = MessageBus.NOOP;

	/**
	 * Holds 2 until an item action message sets 1 or 2; onDialogFinish reads it to pick the result
	 * code.
	 */
	private int interactionMode = 2;

	@Override
	public final void applyThemeConfig(final ThemeManager tm, @NonNull final Resources.Theme theme) {
		super.applyThemeConfig(tm, theme);
		intent = getIntent();
		// Any EXTRA_ITEMS makes a list. A title with none of the three button extras makes a
		// simple dialog. Anything else, including no title at all, counts as buttons. Example: a
		// title plus EXTRA_POSITIVE_BUTTON gives DIALOG_TYPE_BUTTONS.
		dialogType = intent.hasExtra("EXTRA_ITEMS") ? DIALOG_TYPE_LIST : intent.hasExtra("EXTRA_TITLE") && !intent.hasExtra("EXTRA_POSITIVE_BUTTON")
				&& !intent.hasExtra("EXTRA_NEGATIVE_BUTTON") && !intent.hasExtra("EXTRA_NEUTRAL_BUTTON") ? DIALOG_TYPE_SIMPLE : DIALOG_TYPE_BUTTONS;
		applyDialogThemeWithSuffix(tm, dialogType == DIALOG_TYPE_LIST ? "_list" : null, theme);
	}

	@Override
	public void onCreate(final Bundle savedInstanceState) {
		// Uses the intent assigned in applyThemeConfig, so that method has to run before onCreate
		// reaches here.
		serial = intent.getIntExtra("EXTRA_SERIAL", 0);

		super.onCreate(savedInstanceState);
		setContentView(layoutRes);

		cancelable = intent.getBooleanExtra("EXTRA_CANCELABLE", true);

		contentLayout = (FastLayout) findViewById(R.id.content);

		final String title = intent.getStringExtra("EXTRA_TITLE");
		setTitle(title);

		final int view = intent.getIntExtra("EXTRA_VIEW", 0);
		final boolean hasWeakMapView = intent.getBooleanExtra("EXTRA_HAS_WEAK_MAP_VIEW", false);

		// A layout resource id wins over the cached view; if the weak reference is missing or
		// already cleared, the content stays empty.
		if (view != 0 || hasWeakMapView) {
			if (view != 0) {
				getLayoutInflater().inflate(view, contentLayout, true);
			} else {
				// view cached by serial
				final WeakReference weakView = (WeakReference) AlertDialogWrapper.viewCache.get(serial);
				if (weakView != null) {
					final View v = (View) weakView.get();
					if (v != null) {
						contentLayout.addView(v, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
					}
				}
			}
		} else if (dialogType == DIALOG_TYPE_LIST) {
			// Only single-choice lists get a ListView; a list dialog without this flag adds no
			// list content but still gets its buttons below.
			final boolean singeChoice = intent.getBooleanExtra("EXTRA_IS_SINGLE_CHOICE", false);
			if (singeChoice) {
				final ListView listView = new ListView(this);
				listView.setNestedScrollingEnabled(true);
				listView.setCacheColorHint(0x00000000);
				listView.setOverScrollMode(View.OVER_SCROLL_IF_CONTENT_SCROLLS);

				contentLayout.addView(listView, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);

				final CharSequence[] items = intent.getCharSequenceArrayExtra("EXTRA_ITEMS");
				final ChoiceListAdapter adapter = new ChoiceListAdapter(this, items);
				final int checkedItem = intent.getIntExtra("EXTRA_CHECKED_ITEM", -1);

				listView.setDivider(null);
				listView.setOnItemClickListener(this);
				listView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
				listView.setAdapter(adapter);
				// -1 is the default and means no preselection; otherwise the item is checked and
				// scrolled to the top.
				if (checkedItem != -1) {
					listView.setItemChecked(checkedItem, true);
					listView.setSelectionFromTop(checkedItem, 0);
				}
			}
		} else {
			final CharSequence message = intent.getCharSequenceExtra("EXTRA_MESSAGE");

			getLayoutInflater().inflate(R.layout.alert_dialog_content, contentLayout, true);

			int iconViewId;
			// Only the button type puts the message in the text view; the simple type passes it to
			// the toast further down.
			if (dialogType == DIALOG_TYPE_BUTTONS) {
				((TextView) findViewById(R.id.message)).setText(message);
				iconViewId = R.id.icon;
			} else {
				iconViewId = dialogType == DIALOG_TYPE_SIMPLE ? 2131559509 : R.id.icon;
			}

			final int icon = intent.getIntExtra("EXTRA_ICON", 0);
			final boolean hasWeakMapIcon = intent.getBooleanExtra("EXTRA_HAS_WEAK_MAP_ICON", false);

			// A resource icon wins over the cached drawable. The icon view is made visible only
			// when one was actually set, so a cleared weak reference leaves the layout's
			// visibility in place.
			if (icon != 0 || hasWeakMapIcon) {
				final ImageView imageView = (ImageView) findViewById(iconViewId);
				boolean requestedIconIsSet = false;
				if (icon != 0) {
					imageView.setImageResource(icon);
					requestedIconIsSet = true;
				} else {
					// icon cached by serial
					final WeakReference weakDrawable = (WeakReference) AlertDialogWrapper.iconCache.get(serial);
					if (weakDrawable != null) {
						final Drawable d = (Drawable) weakDrawable.get();
						if (d != null) {
							imageView.setImageDrawable(d);
							requestedIconIsSet = true;
						}
					}
				}
				if (requestedIconIsSet) {
					imageView.setVisibility(View.VISIBLE);
				}
			}

			if (dialogType == DIALOG_TYPE_SIMPLE) {
				final DialogBehavior b = DialogBehavior.requireFromContext(this);
				b.toToast(title, message, false);
			}
		}

		// Buttons with missing or empty text are hidden, and the rest send clicks to onClick.
		if (dialogType == DIALOG_TYPE_BUTTONS || dialogType == DIALOG_TYPE_LIST) {
			setupButton(R.id.positive_button, "EXTRA_POSITIVE_BUTTON");
			setupButton(R.id.negative_button, "EXTRA_NEGATIVE_BUTTON");
			setupButton(R.id.neutral_button, "EXTRA_NEUTRAL_BUTTON");

			final DialogBehavior b = DialogBehavior.requireFromContext(this);
			b.toNormal();
		}

		// Until here bus is the no-op bus, so anything posted earlier goes nowhere.
		bus = MessageBus.Helper.getBus(this, R.id.bus_app);
		bus.subscribe(this);
	}

	@Override
	public void onItemClick(final AdapterView parent, final View view, final int position, final long id) {
		// Result code 4 carries the clicked position; the serial lets a listener match the result
		// to its request.
		bus.postNow(this, R.id.msg_dialog_activity_result, 4, serial, position);
	}


	@Override
	public void onDestroy() {
		// Swapping back to the no-op bus makes posts from late callbacks after destroy go nowhere.
		bus.unsubscribe(this);
		bus = MessageBus.NOOP;
		super.onDestroy();
	}

	private void setupButton(final int id, final String textExtraKey) {
		final FastButton button = (FastButton) findViewById(id);

		final String text = intent.getStringExtra(textExtraKey);
		if (text != null && text.length() > 0) {
			button.setText(text);
			button.setOnClickListener(this);
			button.setVisibility(View.VISIBLE);
		} else {
			button.setVisibility(View.GONE);
		}
	}

	@Override
	public void onClick(final View view) {
		switch (view.getId()) {
			case R.id.positive_button:
				bus.postNow(this, R.id.msg_dialog_activity_result, -1, serial, null);
				// Each button dismisses by default; setting the matching EXTRA_DISMISS_ON_ extra
				// to false keeps the dialog open after the result is posted.
				if (getIntent().getBooleanExtra("EXTRA_DISMISS_ON_POSITIVE", true)) {
					final DialogBehavior b = DialogBehavior.requireFromContext(this);
					b.collapseCollapsable(false);
				}
				break;
			case R.id.negative_button:
				bus.postNow(this, R.id.msg_dialog_activity_result, -2, serial, null);
				if (getIntent().getBooleanExtra("EXTRA_DISMISS_ON_NEGATIVE", true)) {
					final DialogBehavior b = DialogBehavior.requireFromContext(this);
					b.collapseCollapsable(false);
				}
				break;
			case R.id.neutral_button:
				bus.postNow(this, R.id.msg_dialog_activity_result, -3, serial, null);
				if (getIntent().getBooleanExtra("EXTRA_DISMISS_ON_NEUTRAL", true)) {
					final DialogBehavior b = DialogBehavior.requireFromContext(this);
					b.collapseCollapsable(false);
				}
				break;
		}
	}

	@Override
	public void setTitle(final CharSequence title) {
		final View titleView = findViewById(R.id.title);
		if (titleView instanceof FastTextView) {
			((FastTextView) titleView).setText(title);
		} else if (titleView instanceof TextView) {
			((TextView) titleView).setText(title);
		}

		super.setTitle(title);
	}

	// callbacks


	@Override
	public final boolean canCollapseExternally(final boolean caller) {
		final DialogBehavior behavior = DialogBehavior.requireFromContext(this);
		// In progress state a non-cancelable dialog refuses. Otherwise a collapse with caller set
		// follows cancelable, and any other collapse is allowed. Example: not in progress, caller
		// true, cancelable false gives false.
		return behavior.getState() == DialogHelper.STATE_PROGRESS && !cancelable ? false : caller ? cancelable : true;
	}

	@Override
	public final void onDialogFinish(final boolean external) {
		// Result 1 when a cancelable dialog is closed externally or the last item action was 1;
		// otherwise result 2.
		if (cancelable && external || interactionMode == 1) {
			bus.postNow(this, R.id.msg_dialog_activity_result, 1, serial, null);
		} else {
			bus.postNow(this, R.id.msg_dialog_activity_result, 2, serial, null);
		}
	}

	@Override
	public final void onDialogBack() {
		if (cancelable) {
			final DialogBehavior behavior = DialogBehavior.requireFromContext(this);
			behavior.collapseCollapsable(true);
		}
	}

	@Override
	public final boolean isDialogInteractive() {
		// True once finishing has begun, either in the activity itself or in the behavior's state.
		return isFinishing() || DialogBehavior.requireFromContext(this).getState() == DialogHelper.STATE_FINISHING;
	}

	@Override
	public void onBusMsg(final MessageBus bus, final int category, final int message, final int argument, final Object obj) {
		// Messages carrying another serial are ignored, so several dialogs can share one bus.
		if (category == R.id.msg_dialog_item_action && argument == serial) {
			switch (message) {
				case 1:
				case 2:
					// Stores 1 or 2 for onDialogFinish before collapsing, so the finish result
					// reflects this action.
					interactionMode = message;
					final DialogBehavior behavior = DialogBehavior.requireFromContext(this);
					behavior.collapseCollapsable(false);
					break;
				case 3:
					finish();
					break;
				case 5:
					if (obj instanceof CharSequence) {
						this.setTitle((CharSequence) obj);
					} else {
						this.setTitle(null);
					}
					break;
				case 6:
					// Messages 6 and 7 both switch to progress with the given text or an empty
					// string; 6 also turns off cancel and 7 turns it on.
					cancelable = false;
					DialogBehavior b = DialogBehavior.requireFromContext(this);
					b.toProgress(obj instanceof CharSequence ? ((CharSequence) obj).toString() : "");
					break;
				case 7:
					cancelable = true;
					b = DialogBehavior.requireFromContext(this);
					b.toProgress(obj instanceof CharSequence ? ((CharSequence) obj).toString() : "");
					break;
				case 8:
					if (obj instanceof CharSequence) {
						b = DialogBehavior.requireFromContext(this);
						b.toToast(((CharSequence) obj).toString(), null, true);
					}
					break;
			}
		}
	}

	/**
	 * Item ids are the positions and are reported stable, which ListView can use to track the
	 * checked item.
	 */
	static final class ChoiceListAdapter extends ArrayAdapter {

		public ChoiceListAdapter(final Context context, final CharSequence[] items) {
			super(context, R.layout.simple_list_item_single_dark, android.R.id.text1, items);
		}

		@Override
		public final boolean hasStableIds() {
			return true;
		}

		@Override
		public final long getItemId(final int position) {
			return position;
		}
	}
}
