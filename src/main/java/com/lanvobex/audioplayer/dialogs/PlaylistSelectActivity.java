/*
 * Base dialog activity that only sets its title to the create-new string.
 */
package com.lanvobex.audioplayer.dialogs;

import android.os.Bundle;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;

public class PlaylistSelectActivity extends BaseDialogActivity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.create_new);
	}
}
