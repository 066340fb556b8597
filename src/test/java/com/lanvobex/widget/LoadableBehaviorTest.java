package com.lanvobex.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.SceneLayoutInflater;

/**
 * A loadable behavior on a scene layout loads its layout into the layout when the scene changes to
 * one of its scenes and unloads it when the scene changes to another one.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class LoadableBehaviorTest {
	/** An activity that inflates with the scene inflater, as ListActivity does. */
	public static class SceneActivity extends Activity {
		private SceneLayoutInflater inflater;

		@Override public LayoutInflater getLayoutInflater() {
			if (inflater == null) inflater = new SceneLayoutInflater(this);
			return inflater;
		}
	}

	@Test
	public void theLayoutIsLoadedForItsSceneAndUnloadedForAnother() {
		Activity activity = Robolectric.buildActivity(SceneActivity.class).setup().get();
		SceneFastLayout panel = new SceneFastLayout(activity);
		new LoadableBehavior(activity, Robolectric.buildAttributeSet()
				.addAttribute(R.attr.kMId, "@id/tag_behavior_bottom")
				.addAttribute(R.attr.kLayoutId, "@layout/a_movable_help_equalizer_pitch")
				.addAttribute(R.attr.kScene0, "@id/scene_mode_equalizer").build(), panel);
		activity.setContentView(panel);
		assertEquals(0, panel.getChildCount());

		assertTrue(panel.getScene().canHandleKey(R.id.scene_mode_equalizer));
		assertEquals(1, panel.getChildCount());
		assertTrue(panel.getChildAt(0) instanceof LinearLayout);

		panel.getScene().canHandleKey(R.id.scene_mode_normal);
		assertEquals(0, panel.getChildCount());
	}
}
