package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The welcome dialogs. After an update (a previous version code) the welcome shows the update lines of the trial
 * the licence check left, and its buy button opens the buy settings and closes it, telling the settings to close
 * when asked to (the code hides changelog there); a fresh install welcomes the trial with OK, and back closes it. The full version
 * welcome opens through showIfNeeded, once while it is due or whenever forced, and its only button, OK, closes it.
 */
@RunWith(RobolectricTestRunner.class)
public class WelcomeActivitiesTest {
	/** Its title, lines, message and buttons one under the other (drawn to target/welcome.png) */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theUpdateWelcomeShowsItsLinesAndBuyOpensTheBuySettingsClosingTheSettings() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		app.previousVersionCode = 900;
		List<Integer> cmds = new ArrayList<>();
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_app_cmd).subscribe((MsgBus.MsgBusSubscriber) (b, what, arg1, arg2, obj) -> cmds.add(what));

		Intent intent = new Intent(app, WelcomeActivity.class).putExtra("closeSettingsOnOK", "true");
		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, intent).setup().get();
		assertEquals(activity.getString(R.string.welcome_title), ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(activity.getString(R.string.paid_update_line1), ((TextView) activity.findViewById(R.id.line1)).getText().toString());
		assertFalse(((TextView) activity.findViewById(R.id.line1)).getText().toString().contains("%")); // no placeholder, which setText(resId) never fills
		assertEquals(activity.getString(R.string.welcome_msg), ((TextView) activity.findViewById(R.id.message)).getText().toString());
		ScreenLayoutsTest.layOut(activity);
		ScreenLayoutsTest.stacked(activity, R.id.title, R.id.line1, R.id.message, R.id.button3);
		com.lanvobex.audioplayer.StartTest.writeScreen(activity, new java.io.File("target/welcome.png"));

		assertEquals(View.GONE, activity.findViewById(R.id.button2).getVisibility()); // the changelog button is hidden here
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility());
		assertEquals(View.VISIBLE, activity.findViewById(R.id.button3).getVisibility());
		Finger.tap(activity.findViewById(R.id.button3));
		Intent buy = shadowOf(activity).getNextStartedActivity();
		assertEquals(SettingsActivity.class.getName(), buy.getComponent().getClassName());
		assertEquals("buy", buy.getStringExtra("open"));
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertTrue(cmds.contains(R.id.cmd_app_close_settings));
	}

	@Test
	public void aFreshInstallWelcomesTheTrialAndBackClosesWithoutClosingTheSettings() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		app.previousVersionCode = -1; // no version ran before (the settings objects keep an earlier test's run)
		List<Integer> cmds = new ArrayList<>();
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_app_cmd).subscribe((MsgBus.MsgBusSubscriber) (b, what, arg1, arg2, obj) -> cmds.add(what));

		WelcomeActivity activity = Robolectric.buildActivity(WelcomeActivity.class, new Intent(app, WelcomeActivity.class)).setup().get();
		assertEquals(activity.getString(R.string.welcome_line1), ((TextView) activity.findViewById(R.id.line1)).getText().toString());
		assertFalse(((TextView) activity.findViewById(R.id.line1)).getText().toString().contains("%"));
		assertEquals(View.GONE, activity.findViewById(R.id.button3).getVisibility());

		assertEquals(View.VISIBLE, activity.findViewById(R.id.button1).getVisibility()); // OK closes it, and so does back
		activity.onBackPressed();
		ShadowLooper.idleMainLooper();
		assertTrue(activity.isFinishing());
		assertFalse(cmds.contains(R.id.cmd_app_close_settings));
	}

	@Test
	public void theFullVersionWelcomeOpensOnceWhileDueOrWhenForcedAndOkClosesIt() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		FullVersionWelcomeActivity.showIfNeeded(app);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertNull(shadowOf(app).getNextStartedActivity());

		Application.O = true;
		FullVersionWelcomeActivity.showIfNeeded(app);
		FullVersionWelcomeActivity.showIfNeeded(app);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		assertEquals(FullVersionWelcomeActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
		assertNull(shadowOf(app).getNextStartedActivity());
		assertFalse(Application.O);

		FullVersionWelcomeActivity.showIfNeeded(app, true);
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
		Intent intent = shadowOf(app).getNextStartedActivity();
		assertEquals(FullVersionWelcomeActivity.class.getName(), intent.getComponent().getClassName());
		assertTrue(app.getPreferences().getBoolean("paid_welcome_shown", false));

		FullVersionWelcomeActivity activity = Robolectric.buildActivity(FullVersionWelcomeActivity.class, intent).setup().get();
		assertEquals(activity.getString(R.string.message_thanks_full_version), ((TextView) activity.findViewById(R.id.title)).getText().toString());
		assertEquals(View.GONE, activity.findViewById(R.id.button1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.button2).getVisibility());
		Finger.tap(activity.findViewById(R.id.button0));
		assertTrue(activity.isFinishing());
	}
}
