package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The first start's help: its hint shown over the library page above the control it tells of, gone for good after Back */
@RunWith(RobolectricTestRunner.class)
public class FirstStartHelpTest extends PlayerServiceHarness {
	private static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
	}

	@Test
	public void theFirstStartsHelpShowsOverTheLibraryUntilBackDismissesItForGood() {
		MainActivity main = launchMain(null);
		idle();
		assertTrue(main.findViewById(R.id.bus_library).isShown());
		View help = main.findViewById(R.id.help_layout_libraries);
		assertTrue(help != null && help.isShown());
		TextView hint = (TextView) ((ViewGroup) help).getChildAt(0);
		assertEquals(main.getString(R.string.help_hint_libraries), hint.getText().toString());
		// Above the nav bar's Folders, which it tells of
		int[] at = new int[2], folders = new int[2];
		hint.getLocationInWindow(at);
		main.findViewById(R.id.navbutton_folders).getLocationInWindow(folders);
		assertTrue(hint.getHeight() > 0 && at[1] + hint.getHeight() <= folders[1] && at[0] < folders[0] + main.findViewById(R.id.navbutton_folders).getWidth());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		idle();
		assertNull(main.findViewById(R.id.help_layout_libraries));
		assertFalse(main.isFinishing());

		// A restart: the screen goes, the new process reads its settings, the screen starts again with no help
		mainScreen.pause().stop().destroy();
		((unnamed.TypedPrefsManager) RuntimeEnvironment.getApplication().getSystemService("TypedPrefsManager")).loadAll();
		main = launchMain(null);
		idle();
		assertNull(main.findViewById(R.id.help_layout_libraries));
	}
}
