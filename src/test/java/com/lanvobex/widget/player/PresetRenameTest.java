package com.lanvobex.widget.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.EqSceneFingerTest;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.MainScreenJobsTest;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.EditNameActivity;
import com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.BasePopupListLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** A preset renamed from its row's long press, while the EQ presets popup stays open */
@RunWith(RobolectricTestRunner.class)
public class PresetRenameTest extends PlayerServiceHarness {
	@Test
	public void theOpenPresetsPopupShowsAPresetRenamedFromItsRow() throws Exception {
		startService();
		MainActivity main = EqSceneFingerTest.openEq(launchMain(null));
		BasePopupListLayout popup = main.findViewById(R.id.eq_presets);
		ViewGroup list = EqSceneFingerTest.open(popup);
		MainScreenJobsTest.longPress(list.getChildAt(0));
		EqSceneFingerTest.idle();
		ViewGroup menu = main.findViewById(R.id.selection_menu_content);
		for (int i = 0; i < menu.getChildCount(); i++) if (menu.getChildAt(i) instanceof com.lanvobex.widget.FastTextView && "Rename".equals(String.valueOf(((com.lanvobex.widget.FastTextView) menu.getChildAt(i)).getText()))) EqSceneFingerTest.tap(menu.getChildAt(i));
		EditNameActivity name = Robolectric.buildActivity(EditNameActivity.class, shadowOf(main.getApplication()).getNextStartedActivity()).setup().get();
		((android.widget.EditText) name.findViewById(R.id.edit_text)).setText("Evening Harbour");
		settle();
		ScreenLayoutsTest.tap(name.findViewById(R.id.positiveButton));
		settle();
		EqSceneFingerTest.idle();
		assertEquals(1, popup.state);
		assertTrue(EqSceneFingerTest.shows(popup.popupList, "Evening Harbour"));
	}
}
