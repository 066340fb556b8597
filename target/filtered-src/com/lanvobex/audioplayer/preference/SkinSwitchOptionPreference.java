package com.lanvobex.audioplayer.preference;

import common.SkinOptionPreferenceHost;
import common.FsPrefs;
import common.PrefEntry;
import common.MediaSessionHandle;
import common.ColorCompat;
import common.ThemeManager;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.preference.SwitchPreference;
import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.plugin.SkinInfo;
import com.lanvobex.audioplayer.plugin.SkinOption;
import com.lanvobex.utils.AUtils;
import com.lanvobex.utils.TUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Switch bound to one skin option's boolean, stored in the skin's own FsPrefs rather than the
 * default preferences.
 */
public final class SkinSwitchOptionPreference extends SwitchPreference implements SkinOptionPreferenceHost {
	public SkinSwitchOptionPreference(Context context) {
		super(context);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) setSingleLineTitle(false);
	}

	public ColorStateList iconTintList;

	@Override public final boolean getPersistedBoolean(boolean defaultReturnValue) {
		if (!shouldPersist()) return defaultReturnValue;

		final SkinOption skinOption = this.skinOption;
		if (skinOption == null) return defaultReturnValue;

		final FsPrefs prefs = this.skinPreferences;
		if (prefs == null) return defaultReturnValue;

		// When the key is not stored yet, the option's hidden flag is the default.
		return prefs.getBoolean(skinOption.key, skinOption.hidden);
	}

	/**
	 * This is null until setSkinOptions assigns skin preferences.
	 */
	@Override public SharedPreferences getSharedPreferences() {
		return skinPreferences;
	}

	@Override
	public final void onAttachedToActivity() {
		final SkinOption skinOption = this.skinOption;
		// Preference.onAttachedToActivity registers the dependency, so it must be set before the
		// super call.
		if (skinInfo != null && skinOption != null
				&& !TUtils.isEmpty(skinOption.subtitle)) {
			String dep = skinOption.subtitle;
			setDependency(dep);
		}

		super.onAttachedToActivity();
	}

	@Override public final void onBindView(View view) {
		super.onBindView(view);
		// The unindented path unboxes the tag stored in onCreateView. That tag must be present on
		// every bound view.
		view.setPaddingRelative(indent ? AUtils.resolveDimensionPixelSizeFromAttr(getContext(), R.attr.preferenceIndentPadding)
										: (int)view.getTag(R.id.insetLeft), view.getPaddingTop(), view.getPaddingEnd(), view.getPaddingBottom());
		MediaSessionHandle.applyDivider(view, showOwnDivider);
	}

	@Override public final View onCreateView(ViewGroup parent) {
		View view = MediaSessionHandle.wrapView(super.onCreateView(parent), parent);
		// Keeps the original start padding so that each bind restores it instead of stacking
		// indent on indent.
		view.setTag(R.id.insetLeft, view.getPaddingStart());
		return view;
	}

	@Override public final void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		SkinOption option = skinOption;
		if (option != null) {
			// The initial value always comes from the option's hidden flag, and the passed default
			// is ignored. Without an option, nothing is initialized.
			super.onSetInitialValue(restorePersistedValue, option.hidden ? Boolean.TRUE : Boolean.FALSE);
		}
	}

	@Override public final boolean persistBoolean(boolean value) {
		if (!shouldPersist() || skinOption == null) {
			return false;
		}
		if (skinPreferences == null) {
			return false;
		}

		// Reading with !value as the default makes an absent key count as a change, so the first
		// toggle is always written.
		if (value != getPersistedBoolean(!value)) {
			final FsPrefs prefs = this.skinPreferences;
			final boolean trackChanges = prefs.trackChanges;
			Thread.currentThread();
			List<String> changedKeys;
			if (trackChanges) {
				changedKeys = new ArrayList<>();
			} else {
				changedKeys = null;
			}
			final String key = skinOption.key;
			if (key != null) {
				PrefEntry entry = prefs.putBoolean(key, value);
				if (trackChanges && entry != null && changedKeys != null) {
					changedKeys.add(key);
				}
			}
			// Saves even when the option has no key.
			prefs.save();
			final SkinInfo skinInfo = this.skinInfo;
			if (skinInfo != null) {
				// Reapplies the skin so the changed option takes effect.
				ThemeManager skinManager = (ThemeManager)getContext().getApplicationContext().getSystemService("__ThemeManager");
				skinManager.applySkin(skinInfo.styleRes, skinInfo.packageName);
			}
		}
		// Returns true even when the stored value already equalled value.
		return true;
	}

	@Override
	public boolean scrollToThisForKey(CharSequence key) {
		final SkinOption skinOption = this.skinOption;
		return skinOption != null && TUtils.isSameString(skinOption.key, key);
	}

	@Override public String toString() {
		return super.toString() + " key=" + getKey() + " persistent=" + isPersistent();
	}

	@Override public void setIcon(Drawable drawable) {
		super.setIcon(drawable);
		if (drawable != null) {
			ColorStateList tintList = iconTintList;
			if (tintList == null) {
				Context context = getContext();
				int resId = AUtils.resolveAttrResourceId(context, android.R.attr.textColorSecondary);
				if (resId != 0) {
					// The resolved default tint is cached for later icons. An unresolved attribute
					// leaves the icon untinted.
					tintList = iconTintList = Build.VERSION.SDK_INT >= 23 ? context.getResources().getColorStateList(resId, context.getTheme())
			                                     : ColorCompat.getColorStateList(context, resId);
				}
			}
			drawable.setTintList(tintList);
		}
	}

	public void setIconTint(ColorStateList tint) {
		// This only applies when an icon exists. With no icon, the tint is not remembered either,
		// which is why setSkinOptions sets the icon first.
		final Drawable drawable = getIcon();
		if (drawable != null) {
			drawable.setTintList(tint);
			iconTintList = tint;
		}
	}

	/** SkinOption being displayed */
	public SkinOption skinOption;

	public SkinInfo skinInfo;

	public boolean showOwnDivider, indent;

	public void setSkinOptions(FsPrefs skinPreferences, SkinInfo skinInfo, SkinOption skinOption) {
		this.skinOption = skinOption;
		this.skinInfo = skinInfo;
		this.skinPreferences = skinPreferences;

		final Context context = getContext();
		setTitle(skinOption.getName(context));
		setKey(skinOption.key);
		setSummary(skinOption.getTitle(context));
		if (skinOption.icon != null) {
			setIcon(skinOption.icon.resolveDrawable(skinOption.key, skinInfo));
			// 1 keeps the default tint, 0 removes the tint, otherwise the value is the tint color
			int iconTint = skinOption.type;
			if (iconTint != 1) {
				setIconTint(iconTint == 0 ? null : ColorStateList.valueOf(iconTint));
			}
		}
	}

	public void setShowOwnDivider(boolean showOwnDivider) {
		this.showOwnDivider = showOwnDivider;
	}

	public void setIndent(boolean indent) {
		this.indent = indent;
	}

	public FsPrefs skinPreferences;
}
