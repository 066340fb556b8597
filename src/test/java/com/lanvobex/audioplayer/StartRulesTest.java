package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.os.Looper;
import android.os.Process;

import com.lanvobex.audioplayer.dialogs.ExpiredActivity;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.base.FastButton;

import common.AppConfig;

import _u5c5.AppLsHelper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/** The start's rules: a debuggable build stops itself; the licence check's answers keep a fresh install a trial. */
@RunWith(RobolectricTestRunner.class)
public class StartRulesTest {
	@Test
	public void debuggableBuildKillsItsOwnProcess() {
		Application started = (Application) RuntimeEnvironment.getApplication();
		ApplicationInfo info = started.getApplicationInfo();
		int flags = info.flags;
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
		info.flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		try {
			Application debuggable = new Application();
			ReflectionHelpers.callInstanceMethod(android.content.ContextWrapper.class, debuggable, "attachBaseContext",
					ReflectionHelpers.ClassParameter.from(Context.class, started.getBaseContext()));
			try {
				debuggable.onCreate();
			} catch (Throwable afterKill) {
				// The process is gone at this point on a device; what follows the kill is not this test's.
			}
		} finally {
			info.flags = flags;
		}
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void freshInstallIsATrialWithTheTimeTheCheckLeft() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		assertEquals(0, AppConfig.licenseStatus.value);
		assertEquals(app.getString(R.string.time_limited_trial), app.getStringState(R.id.state_app_edition_name));
		assertEquals(AppConfig.trialRemaining.value, app.getIntState(R.id.state_app_trial_remaining_millis));
	}

	@Test
	public void checkAnswersKeepTheTrialOrMarkItEnding() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		// "Not verified, check again": nothing is saved, the status stays, a recheck is due.
		Bundle notVerified = new Bundle();
		notVerified.putInt("res", 0);
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_app_cmd).post(R.id.cmd_app_version_info, 0, 0, notVerified);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, AppConfig.licenseStatus.value);
		assertTrue(AppLsHelper.needsRecheck);

		// Result 3: the trial is ending; the status is kept and the app is still a trial.
		Bundle ending = new Bundle();
		ending.putInt("res", 3);
		MsgBusHelper.fromContextOrThrow(app, R.id.bus_app_cmd).post(R.id.cmd_app_version_info, 0, 0, ending);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, AppConfig.licenseStatus.value);
		assertFalse(AppLsHelper.needsRecheck);
		assertEquals(app.getString(R.string.time_limited_trial), app.getStringState(R.id.state_app_edition_name));
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void failedCheckDialogOffersSupportAndRetryWhichAsksTheCheckAgain() throws Exception {
		Application app = (Application) RuntimeEnvironment.getApplication();
		ExpiredActivity dialog = Robolectric.buildActivity(ExpiredActivity.class, new Intent(app, ExpiredActivity.class).putExtra("ecv", true)).setup().get();
		FastButton support = dialog.findViewById(R.id.button2), retry = dialog.findViewById(R.id.button3);
		assertEquals(app.getString(R.string.get_support), support.getTextString());
		assertEquals(app.getString(R.string.retry), retry.getTextString());

		app.appLsHelper.lastResult = null;
		StartTest.writeScreen(dialog, new java.io.File("target/dialog-expired.png"));
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.tap(retry);
		assertFalse(retry.isEnabled());
		// The check runs on the app's executor; its answer, "not verified", keeps the trial.
		for (int i = 0; i < 100 && app.appLsHelper.lastResult == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(0, app.appLsHelper.lastResult.getInt("res", -1));
		assertEquals(0, AppConfig.licenseStatus.value);
		assertFalse(dialog.isFinishing());
	}
}
