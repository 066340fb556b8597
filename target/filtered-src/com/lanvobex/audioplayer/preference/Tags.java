package com.lanvobex.audioplayer.preference;

import common.FastCheckedListener;
import common.TagItemInfo;
import common.BufferUtils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import com.lanvobex.widget.base.FastCheckBox;
import com.lanvobex.widget.base.FastLayout;

/**
 * Row of tag check boxes. Non-exclusive tags behave like a radio group. Exclusive tags toggle on
 * their own.
 */
public final class Tags extends FastLayout
		implements View.OnClickListener, FastCheckedListener {
	public Tags(Context context) {
		this(context, null, 0, 0);
	}

	public Tags(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	public Tags(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public TagListPreference tagListPreference;

	@Override public final void onClick(View v) {
	}

	@Override public final void onCheckedChanged(View button, boolean checked, boolean userInvoked) {
		// Programmatic changes are ignored, so updates made inside this method do not recurse.
		if (!userInvoked) return;
		Object tag = button.getTag();
		if (!(tag instanceof TagItemInfo)) return;
		TagItemInfo tagItemInfo = (TagItemInfo)tag;
		final FastLayout container = this;
		final FastCheckBox check = (FastCheckBox)button;
		final int childCount = container.getChildCount();

		if (!tagItemInfo.exclusive) {
			if (!checked) { // Disallow unchecking non-exclusive tags
				// Restores the checked look of the box the user tried to clear.
				check.setCheckedInternal(true, false);
				return;
			}

			// Only the tapped box is reported. Every other non-exclusive box is cleared, and
			// exclusive boxes are left untouched.
			for (int i = 0; i < childCount; i++) {
				final View childAt = container.getChildAt(i);
				tag = childAt.getTag();
				if (!(tag instanceof TagItemInfo)) continue;
				tagItemInfo = (TagItemInfo)tag;
				if (tagItemInfo.exclusive) continue;
				final FastCheckBox childTagButton = (FastCheckBox)childAt;
				if (check == childTagButton) {
					final TagListPreference tagListPreference = this.tagListPreference;
					if (tagListPreference != null) {
						String keyStr = BufferUtils.toStringOrNull(childTagButton.keyBuffer);
						// A missing key buffer is reported as an empty key.
						if (keyStr == null) keyStr = "";
						tagListPreference.onTagChecked(keyStr, tagItemInfo.value, true);
					}
				} else {
					childTagButton.setCheckedInternal(false, false);
				}
			}
		} else {
			// exclusive tag checked/unchecked
			final TagListPreference tagListPreference = this.tagListPreference;
			if (tagListPreference != null) {
				final String key = BufferUtils.toStringOrNull(check.keyBuffer);
				// Exclusive tags are reported both when checked and when unchecked.
				tagListPreference.onTagChecked(key != null ? key : "", tagItemInfo.value, checked);
			}
		}
	}
}
