/*
 * Shows one skin as a radio row. bindSettings copies the skin's name, summary, enabled state and
 * icon into the preference, and onBindView fills the row's mutable container with settings rows
 * that SettingsRowBinder builds from the same skin and the preference's shared preferences. The
 * container's tag records which skin's rows it holds, so a recycled view is refilled only when the
 * skin differs. bindSettings has to run before the view is bound: while skinInfo is null,
 * bindSkinLayout only logs and the container stays empty.
 */
package com.lanvobex.audioplayer.preference;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.PreferenceBuilder;
import unnamed.SettingsRowBinder;
import unnamed.SkinInfo;
import unnamed.UiUtils;

/**
 * A RadioPreference which displays skin information.
 * @see SkinPlainPreference
 */
public class SkinRadioPreference extends RadioPreference implements PreferenceBuilder {

	/**
	 * Related skin
	 */
	@Nullable
	protected SkinInfo skinInfo;

	/**
	 * Replaced by a new binder each time bindSkinLayout fills the container.
	 */
	private SettingsRowBinder skinBinder;

	public SkinRadioPreference(Context context) {
		super(context, null);
	}

	public SkinRadioPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);

		FastLayout container = (FastLayout)view.findViewById(R.id.mutable_container);
		// Skin rows are populated into an empty container, or repopulated when a recycled view
		// holds the rows of another skin, so a view is never filled twice.
		if(container.getChildCount() == 0 || container.getTag() != skinInfo) {
			// Clearing first drops the rows of the previous skin a recycled view may still hold.
			container.removeAllViews();
			bindSkinLayout(container);
			// A null skinInfo leaves the tag null and the container empty, so the next bind tries
			// again.
			container.setTag(skinInfo);
		}
	}
	protected void bindSkinLayout(@NonNull FastLayout container) {
		if(skinInfo == null) {
			Log.e("SkinRadioPreference", "onBindView !mSkinInfo me=" + this);
			return;
		}
		
		// getSharedPreferences has to be available here, so the preference must already be
		// attached to its preference manager.
		skinBinder = new SettingsRowBinder(getContext(), skinInfo, UiUtils.assertNonNull(getSharedPreferences()));
		skinBinder.populate(container);
	}
	
	@Override
	public final void bindSettings(@NonNull SkinInfo info) {
		skinInfo = info;
		setTitle(info.name);
		label = info.container;

		if(!info.builtin) {
			// For a non-builtin skin, a disabled skin shows the disabled message; otherwise author
			// "A" with container "pkg" gives "A | pkg", and an empty or null container gives just
			// "A".
			String summary = info.disabled ?
					getContext().getString(R.string.system_disabled_skin_message) :
						(UiUtils.isNullOrEmpty(info.container) ?
								info.author : info.author + " | " + info.container);
			setSummary(summary);
		} else{
			// Builtin skins always get this summary, whatever their disabled flag.
			setSummary(R.string.builtin_app_skin);
		}
		setEnabled(!info.disabled);
		setIcon(info.icon);
	}
}
