package com.lanvobex.widget.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.TextView;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.StartTest;
import com.lanvobex.audioplayer.StartupActivity;
import com.lanvobex.audioplayer.common.BaseStartupActivity;
import com.lanvobex.audioplayer.dialogs.EqPresetActivity;
import com.lanvobex.audioplayer.rest.provider.EqContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import common.AppPrefKeys;
import core.ScanState;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

/** The answer of a question dialog (AlertDialogActivity) reaches the listeners its asker set, by the dialog's serial. */
@RunWith(RobolectricTestRunner.class)
public class PseudoAlertDialogTest {
	/** Shows the question the asker started, as the system would. */
	private static AlertDialogActivity show(Intent question) {
		assertEquals(AlertDialogActivity.class.getName(), question.getComponent().getClassName());
		return Robolectric.buildActivity(AlertDialogActivity.class, question).setup().get();
	}

	/** Shows the question and presses one of its views. */
	private static void answer(Activity asker, int viewId) {
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(show(shadowOf(asker).getNextStartedActivity()).findViewById(viewId));
		ShadowLooper.idleMainLooper();
	}

	private static int count(Activity a, long id) {
		try (Cursor c = a.getContentResolver().query(EqContract.PRESETS_URI, new String[] {"eq_presets._id"},
				"eq_presets._id=?", new String[] {Long.toString(id)}, null)) {
			return c.getCount();
		}
	}

	@Test
	public void deletingAPresetHappensOnOkAndNotOnCancel() {
		ContentValues v = new ContentValues();
		v.put("_data", "preamp=3");
		v.put("name", "Rock");
		long rock = Long.parseLong(RuntimeEnvironment.getApplication().getContentResolver().insert(EqContract.PRESETS_URI, v).getLastPathSegment());
		EqPresetActivity list = Robolectric.buildActivity(EqPresetActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), EqPresetActivity.class)).setup().get();

		list.handleMenuItem(new RoboMenuItem(R.id.delete), rock);
		answer(list, R.id.button2);
		assertEquals(1, count(list, rock));

		list.handleMenuItem(new RoboMenuItem(R.id.delete), rock);
		answer(list, R.id.button1);
		assertEquals(0, count(list, rock));
	}

	/** The launcher, as the system starts it, once it has asked what it asks */
	private static StartupActivity start() {
		android.app.Application app = RuntimeEnvironment.getApplication();
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		return startup;
	}

	/** The system's permission dialog denies all: the permissions question, its "Dont show again" box ticked by finger */
	private static AlertDialogActivity tickDontShowAgain(StartupActivity startup) {
		ShadowActivity.PermissionsRequest request = shadowOf(startup).getLastRequestedPermission();
		startup.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[request.requestedPermissions.length]);

		AlertDialogActivity dialog = show(shadowOf(startup).getNextStartedActivity());
		assertEquals(startup.getString(R.string.permissions), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		CheckBox dontShowAgain = null;
		for (int i = 0; i < dialog.contentLayout.getChildCount(); i++) {
			if (dialog.contentLayout.getChildAt(i) instanceof CheckBox) dontShowAgain = (CheckBox) dialog.contentLayout.getChildAt(i);
		}
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(dontShowAgain);
		assertTrue(AppPrefKeys.ignorePermissionErrors.value);
		return dialog;
	}

	/** A fresh install: the box was never ticked (the setting outlives a test in this process) */
	@Before
	public void nothingTicked() {
		AppPrefKeys.ignorePermissionErrors.set(false);
	}

	@Test
	public void startWithPermissionsDeniedTakesDontShowAgainAndGoesOnWhenTheQuestionIsCancelled() throws Exception {
		StartupActivity startup = start();
		AlertDialogActivity dialog = tickDontShowAgain(startup);

		// Back cancels the question: the start goes on to the main screen.
		dialog.onBackPressed();
		assertNotNull(StartTest.awaitStart(startup, MainActivity.class));
	}

	@Test
	public void dontShowAgainTickedAndContinueLeaveTheQuestionOutOfTheNextStart() throws Exception {
		StartupActivity startup = start();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(tickDontShowAgain(startup).findViewById(R.id.button1));
		assertNotNull(StartTest.awaitStart(startup, MainActivity.class));

		// The next start asks neither the system nor the question, and goes on to the main screen.
		StartupActivity next = start();
		assertNull(shadowOf(next).getLastRequestedPermission());
		assertNotNull(StartTest.awaitStart(next, MainActivity.class));
	}

	@Test
	public void startWithACrashReportSendsItOnOkAndGoesOnWhenTheQuestionCloses() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).grantPermissions(((com.lanvobex.app.base.BaseApplication) app).getDataFileNames(false));
		Files.write(new File(app.getFilesDir(), "1.stacktrace").toPath(), "java.lang.IllegalStateException: boom".getBytes());
		File mark = new File(app.getFilesDir(), "has.stacktrace");
		assertTrue(mark.createNewFile());
		BaseStartupActivity.errorReportChecked = true;
		ScanState.status = 2; // a later start in the process: the library is already prepared
		StartupActivity startup = Robolectric.buildActivity(StartupActivity.class,
				app.getPackageManager().getLaunchIntentForPackage(app.getPackageName())).setup().get();

		AlertDialogActivity dialog = show(StartTest.awaitStart(startup, AlertDialogActivity.class));
		assertEquals(startup.getString(R.string.send_app_error_log_q), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(dialog.findViewById(R.id.button1));
		Intent send = shadowOf(startup).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("boom"));
		assertFalse(mark.exists());
		// The question closes after the answer: the start goes on to the main screen.
		assertNotNull(StartTest.awaitStart(startup, MainActivity.class));
	}
}
