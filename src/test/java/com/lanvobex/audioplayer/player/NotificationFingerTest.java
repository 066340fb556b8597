package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lanvobex.audioplayer.R;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/** The player's notification as the status bar draws it collapsed, touched by a finger */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class NotificationFingerTest extends PlayerServiceHarness {
	/** The notification's collapsed views in a status bar row of 300 x 48 dp, the least height a collapsed custom view gets */
	public static android.app.Activity collapsed(android.app.Notification n) {
		android.app.Activity bar = Robolectric.buildActivity(android.app.Activity.class).setup().get();
		android.widget.FrameLayout row = new android.widget.FrameLayout(bar);
		row.setBackgroundColor(0xFF202020);
		float dp = bar.getResources().getDisplayMetrics().density;
		row.addView(n.contentView.apply(bar, row), new android.widget.FrameLayout.LayoutParams(Math.round(300 * dp), Math.round(48 * dp)));
		bar.setContentView(row);
		shadowOf(Looper.getMainLooper()).idle();
		return bar;
	}

	@Test
	public void theCollapsedNotificationShowsCoverTitleAndPlayPauseThatAFingerPauses() throws Exception {
		startService();
		android.net.Uri track = libraryTrack();
		android.graphics.Bitmap cover = android.graphics.Bitmap.createBitmap(120, 120, android.graphics.Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xFF2060C0);
		try(java.io.FileOutputStream out = new java.io.FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib/folder.jpg"))) {
			cover.compress(android.graphics.Bitmap.CompressFormat.JPEG, 90, out);
		}
		// As the scanner keeps them: the folder's cover and the track's tags
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider)RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("UPDATE folders SET thumb='folder.jpg'");
		db.execSQL("UPDATE folder_files SET tag_status=1");
		// As on a phone, the art loader decodes the cover after the notification first shows
		Looper artLoader = null;
		for(Thread t : Thread.getAllStackTraces().keySet()) if(t.getName().equals("img load handler")) artLoader = ((android.os.HandlerThread) t).getLooper();
		shadowOf(artLoader).pause();
		play(track);
		shadowOf(artLoader).unPause();
		waitFor(() -> {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			android.app.Application app = RuntimeEnvironment.getApplication();
			View shown = shadowOf(controller.get()).getLastForegroundNotification().contentView.apply(app, new android.widget.FrameLayout(app));
			android.graphics.drawable.Drawable d = ((ImageView) shown.findViewById(R.id.cover_image)).getDrawable();
			android.graphics.Bitmap b = d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
			int shownColor = b != null ? b.getPixel(20, 20) : 0;
			return Math.abs(android.graphics.Color.blue(shownColor) - 0xC0) < 8 && Math.abs(android.graphics.Color.red(shownColor) - 0x20) < 8; // the folder.jpg's blue
		});
		android.app.Activity bar = collapsed(shadowOf(controller.get()).getLastForegroundNotification());
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(bar, new File("target/notification-collapsed.png"));

		float dp = bar.getResources().getDisplayMetrics().density;
		View art = bar.findViewById(R.id.cover_image), title = bar.findViewById(android.R.id.title);
		ImageView playPause = bar.findViewById(R.id.btn_play_pause);
		assertEquals("Harbour Lights", ((TextView) title).getText().toString());
		// side by side, left to right, each inside the row
		int[] row = new int[2], at = new int[2];
		((View) bar.findViewById(android.R.id.content)).getLocationInWindow(row);
		int right = row[0];
		for(View v : new View[] {art, title, playPause}) {
			v.getLocationInWindow(at);
			String name = v.getResources().getResourceEntryName(v.getId()) + " at " + (at[0] - row[0]) + "," + (at[1] - row[1]) + " " + v.getWidth() + "x" + v.getHeight();
			assertTrue(name, v.isShown() && at[0] >= right && Math.min(v.getWidth(), v.getHeight()) >= 16 * dp && at[1] >= row[1] && at[1] + v.getHeight() <= row[1] + 48 * dp + 1);
			right = at[0] + v.getWidth();
		}
		assertEquals("the status bar's playing icon", R.drawable.ic_stat_value_pause, shadowOf(controller.get()).getLastForegroundNotification().icon);
		assertTrue("the pause picture while playing", playPause.getDrawable() != null && shadowOf(playPause.getDrawable()).getCreatedFromResId() == R.drawable.play_btn_pause);

		boolean[] reached = {false};
		playPause.setOnTouchListener((v, e) -> {
			reached[0] |= e.getActionMasked() == android.view.MotionEvent.ACTION_DOWN;
			return false;
		});
		shadowOf(RuntimeEnvironment.getApplication()).clearStartedServices();
		com.lanvobex.audioplayer.MainScreenJobsTest.tap(playPause);
		assertTrue("Play/Pause is under the finger", reached[0]);
		command(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() == 2);
	}
}
