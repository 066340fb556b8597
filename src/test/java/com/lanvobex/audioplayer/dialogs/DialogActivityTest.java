package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.ActivityRouter;

/**
 * The layout dialog, routed as the program routes its dialogs (ActivityRouter's "arg1"): it shows the layout given by
 * arg1 in its frame, and closes at once without one.
 */
@RunWith(RobolectricTestRunner.class)
public class DialogActivityTest {
	private DialogActivity route(int layout) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		ActivityRouter.routeByClass(app, DialogActivity.class, layout, 0, null);
		Intent intent = shadowOf(app).getNextStartedActivity();
		return Robolectric.buildActivity(DialogActivity.class, intent).setup().get();
	}

	@Test
	public void showsTheLayoutGivenByArg1() {
		DialogActivity activity = route(R.layout.dialog_yesno);
		View text = activity.findViewById(R.id.text);
		assertSame(activity.findViewById(R.id.mainProgress), ((View) text.getParent()).getParent());
	}

	@Test
	public void closesWithoutALayout() {
		assertTrue(route(0).isFinishing());
	}
}
