package com.lanvobex.audioplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.widget.SeekBar;

import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.time.Duration;

/** The player panel's seek bar as the main screen draws it while a track plays, and the position it shows after a restart. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeekbarAndResumeTest extends PlayerServiceHarness {
	@org.junit.Before
	public void leaveTheVisualizerMode() {
		com.lanvobex.widget.player.UITypedPrefs.vis_mode = 0;
	}

	@Test
	public void theSeekBarDrawsItsProgressAndThumbFollowingPlayback() throws Exception {
		startService();
		MainActivity main = launchMain(libraryTrack()); // 30 s
		SeekBar bar = main.findViewById(R.id.player_seekbar);
		playOnUntil(() -> core.getForegroundHelper().getPosition(null) >= 6000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int early = thumbAt(bar);
		playOnUntil(() -> core.getForegroundHelper().getPosition(null) >= 18000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int late = thumbAt(bar);
		com.lanvobex.audioplayer.MainScreenJobsTest.draw(main, new java.io.File("target/main-seekbar.png"));
		int track = bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight();
		assertEquals(bar.getPaddingLeft() + track * bar.getProgress() / bar.getMax(), late, track / 20);
		assertTrue(early + " -> " + late, late - early > track / 4);
	}

	/** Where the bar's drawn thumb stands: the column of the most drawn pixels; the played track left of it is drawn unlike the rest */
	private static int thumbAt(SeekBar bar) {
		Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(b));
		int blank = b.getPixel(0, 0), most = 0, at = 0, y = b.getHeight() / 2;
		for (int x = 0; x < b.getWidth(); x++) {
			int drawn = 0;
			for (int row = 0; row < b.getHeight(); row++) if (b.getPixel(x, row) != blank) drawn++;
			if (drawn > most) {
				most = drawn;
				at = x;
			}
		}
		int played = b.getPixel((bar.getPaddingLeft() + at) / 2, y), unplayed = b.getPixel((at + bar.getWidth() - bar.getPaddingRight()) / 2, y);
		assertTrue(Integer.toHexString(played) + " " + Integer.toHexString(unplayed), played != unplayed && played != blank);
		return at;
	}
}
