package com.lanvobex.audioplayer;

import static com.lanvobex.audioplayer.StartTest.awaitStart;
import static com.lanvobex.audioplayer.StartTest.launcher;
import static com.lanvobex.audioplayer.StartTest.main;
import static com.lanvobex.audioplayer.StartTest.runScan;
import static com.lanvobex.audioplayer.StartTest.song;
import static com.lanvobex.audioplayer.StartTest.start;
import static com.lanvobex.audioplayer.StartTest.tracks;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.lanvobex.audioplayer.common.BaseStartupActivity;
import com.lanvobex.widget.app.AlertDialogActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The start's own scan of an empty library, and a crash offered as a report at the next start (StartTest's start) */
@RunWith(RobolectricTestRunner.class)
public class StartScanAndCrashTest {
	@After
	public void stopPlayer() {
		StartTest.stopPlayer();
	}

	@Test
	public void theStartScansAnEmptyLibrary() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		song();
		main(app, start(app));
		runScan(app, "empty db");
		assertEquals(1, tracks(app, "Morning Tune"));
	}

	/** The offer lays out its title, message and buttons one under the other (drawn to target/crash-report.png) */
	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void aCrashIsOfferedAsAReportAtTheNextStart() throws Exception {
		android.app.Application app = RuntimeEnvironment.getApplication();
		main(app, start(app));
		// A crash on the player's thread, handed to the process's handler as the runtime hands it: it throws nothing itself
		Thread.getDefaultUncaughtExceptionHandler().uncaughtException(new Thread("PSPlayerHandler"), new IllegalStateException("boom after the start"));

		// The next start, in a new process: the reports are looked for once in each.
		BaseStartupActivity.errorReportChecked = true;
		StartupActivity next = launcher(app);
		Intent question = awaitStart(next, AlertDialogActivity.class);
		assertNotNull(question);
		AlertDialogActivity dialog = Robolectric.buildActivity(AlertDialogActivity.class, question).setup().get();
		assertEquals(app.getString(R.string.send_app_error_log_q), ((TextView) dialog.findViewById(R.id.title)).getText().toString());
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.layOut(dialog);
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.stacked(dialog, R.id.title, R.id.message, R.id.button1);
		StartTest.writeScreen(dialog, new java.io.File("target/crash-report.png"));
		com.lanvobex.audioplayer.dialogs.ScreenLayoutsTest.tap(dialog.findViewById(R.id.button1));
		Intent send = null; // the chooser, among the next start's own
		for (Intent started; send == null && (started = shadowOf(next).getNextStartedActivity()) != null; ) send = started.getParcelableExtra(Intent.EXTRA_INTENT);
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).contains("IllegalStateException: boom after the start"));
	}

}
