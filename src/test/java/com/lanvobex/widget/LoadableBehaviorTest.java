package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.ChangelogActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * A loadable behavior on a scene layout loads its layout into the layout when the scene changes to
 * one of its scenes and unloads it when the scene changes to another one, in an activity of the
 * program (its inflater is the program's ExtendedLayoutInflater the behavior loads with).
 */
@RunWith(RobolectricTestRunner.class)
public class LoadableBehaviorTest {

	@Test
	public void theLayoutIsLoadedForItsSceneAndUnloadedForAnother() {
		Activity activity = Robolectric.buildActivity(ChangelogActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ChangelogActivity.class)).setup().get();
		SceneFastLayout panel = new SceneFastLayout(activity);
		new LoadableBehavior(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.kMId, "@id/tag_behavior_bottom")
				.addAttribute(R.attr.kLayoutId, "@layout/a_movable_help_equalizer_pitch")
				.addAttribute(R.attr.kScene0, "@id/scene_mode_equalizer").build(), panel);
		((ViewGroup) activity.findViewById(android.R.id.content)).addView(panel);
		assertEquals(0, panel.getChildCount());

		assertTrue(panel.getScene().canHandleKey(R.id.scene_mode_equalizer));
		assertEquals(1, panel.getChildCount());
		assertTrue(panel.getChildAt(0) instanceof com.lanvobex.widget.player.HelpLayout);

		panel.getScene().canHandleKey(R.id.scene_mode_normal);
		assertEquals(0, panel.getChildCount());
	}
}
