package com.lanvobex.audioplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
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

/** After the public API's stop the main screen's seek bar stands at 0 with no fill drawn. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SeekFillAtZeroTest extends PlayerServiceHarness {
	@Test
	public void afterAStopTheSeekBarDrawsNoFill() throws Exception {
		com.lanvobex.widget.player.UITypedPrefs.vis_mode = 0;
		startService();
		MainActivity main = launchMain(libraryTrack()); // 30 s
		SeekBar bar = main.findViewById(R.id.player_seekbar);
		playOnUntil(() -> core.getForegroundHelper().getPosition(null) >= 18000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		int x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) / 3;
		int fill = pixel(bar, x);

		command(14, null);
		waitFor(() -> core.getPlayerState() == 0);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertEquals(0, bar.getProgress());
		assertNotEquals("the fill still drawn a third along", Integer.toHexString(fill), Integer.toHexString(pixel(bar, x)));
	}

	/** The bar drawn to a bitmap: the colour at x on its middle row */
	private static int pixel(SeekBar bar, int x) {
		Bitmap b = Bitmap.createBitmap(bar.getWidth(), bar.getHeight(), Bitmap.Config.ARGB_8888);
		bar.draw(new Canvas(b));
		return b.getPixel(x, b.getHeight() / 2);
	}
}
