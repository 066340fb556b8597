package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.TextUtils;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartTest;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.app.AlertDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * The music folders screen that the first start offers (StartTest's start): a choice of no folder, accepted by a finger,
 * is refused; the screen stays and asks for a folder, and nothing is stored or scanned.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MusicFoldersActivityTest {
	@After
	public void stopPlayer() {
		StartTest.stopPlayer();
	}

	@Test
	public void anEmptyChoiceIsRefused() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		final Intent offered = StartTest.awaitStart(StartTest.main(app, StartTest.start(app)), MusicFoldersActivity.class);
		final MusicFoldersActivity folders = Robolectric.buildActivity(MusicFoldersActivity.class, offered).setup().get();

		FolderChoice.acceptOnly(folders);

		final AlertDialogActivity whoops = Robolectric.buildActivity(AlertDialogActivity.class, shadowOf(folders).getNextStartedActivity()).setup().get();
		assertEquals(app.getString(R.string.select_a_folder), ((TextView) whoops.findViewById(R.id.message)).getText().toString());
		assertFalse(folders.isFinishing());
		assertTrue(TypedPrefs.folders, TextUtils.isEmpty(TypedPrefs.folders));
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			assertFalse("com.lanvobex.audioplayer.ACTION_SCAN_DIRS".equals(started.getAction()) && "folders selected".equals(started.getStringExtra("cause")));
		}
	}
}
