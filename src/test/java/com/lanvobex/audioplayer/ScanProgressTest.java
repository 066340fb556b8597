package com.lanvobex.audioplayer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Rect;
import android.os.Looper;
import android.view.View;

import com.lanvobex.audioplayer.dialogs.FolderChoice;
import com.lanvobex.audioplayer.dialogs.MusicFoldersActivity;
import com.lanvobex.audioplayer.scanner.ScanDispatcherService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

/**
 * The first start's scan seen on the main screen: its progress (widget/player/ScanProgress) shows while the scan
 * service walks the chosen folder and reads its tags, and goes once the scan ends (drawn to target/main-scanning.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScanProgressTest {
	@After
	public void stopPlayer() {
		StartTest.stopPlayer();
	}

	@Test
	public void theMainScreenShowsTheScanWhileItRuns() throws Exception {
		final android.app.Application app = RuntimeEnvironment.getApplication();
		StartTest.song();
		final MainActivity main = StartTest.main(app, StartTest.start(app));
		final Intent offered = StartTest.awaitStart(main, MusicFoldersActivity.class);
		final View progress = main.findViewById(R.id.scan_progress);
		assertFalse(progress.isShown());

		FolderChoice.acceptOnly(Robolectric.buildActivity(MusicFoldersActivity.class, offered).setup().get(), "Music");
		shadowOf(Looper.getMainLooper()).idle();
		Intent request = null;
		for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
			if ("folders selected".equals(started.getStringExtra("cause"))) request = started;
		}
		// The system hands the request to the scan service, whose worker walks the folder and queues the tag scan.
		final ServiceController<ScanDispatcherService> scan = Robolectric.buildService(ScanDispatcherService.class, request).create().startCommand(0, 1);
		final Intent tags = next(app, "com.lanvobex.audioplayer.ACTION_SCAN_TAGS");
		StartTest.writeScreen(main, new File("target/main-scanning.png"));
		final Rect seen = new Rect();
		assertTrue(progress.isShown() && progress.getGlobalVisibleRect(seen) && seen.width() > 0);

		scan.withIntent(tags).startCommand(0, 2);
		for (int i = 0; i < 250 && progress.isShown(); i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(1, StartTest.tracks(app, "Morning Tune"));
		assertFalse(progress.isShown());
	}

	/** The next service start with action, as the running scan asks for it */
	private static Intent next(android.app.Application app, String action) throws InterruptedException {
		for (int i = 0; i < 250; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
			for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
				if (!action.equals(started.getAction())) continue;
				shadowOf(Looper.getMainLooper()).idle();
				return started;
			}
		}
		throw new AssertionError("no " + action);
	}
}
