package com.lanvobex.milk;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.view.ViewGroup;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import unnamed.BitmapHolder;

/**
 * The visualizer view in a window. Its renderer library is native and absent here: the package is instrumented, so
 * each native method answers 0/false/null (the renderer stand-in named in the README), and the Java side runs.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class, instrumentedPackages = "com.lanvobex.milk")
public class MilkViewTest {

	@Test
	public void artGoesBackToItsHolderAndTheRendererFollowsTheWindow() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final MilkSurfaceView view = new MilkSurfaceView(activity);
		activity.setContentView(view);
		assertFalse(view.renderer.released);

		// No native loader could be made, so the art is not loaded, yet the holder is recycled.
		final CountDownLatch recycled = new CountDownLatch(1);
		view.setAABitmapWrapper("art", new BitmapHolder() {
			@Override public void recycle() { recycled.countDown(); }
			@Override public Bitmap getBitmap() { return Bitmap.createBitmap(600, 600, Bitmap.Config.ARGB_8888); }
		}, false, 0);
		assertTrue(recycled.await(5, TimeUnit.SECONDS));

		final MilkRenderer first = view.renderer;
		((ViewGroup) view.getParent()).removeView(view);
		assertTrue(first.released);

		// Back in a window, the view renders again through a new renderer.
		activity.setContentView(view);
		assertFalse(view.renderer.released);
		((ViewGroup) view.getParent()).removeView(view);
		assertTrue(view.renderer.released);
	}

	@Test
	public void losingTheSurfaceBeforeTheRendererStartedDoesNotHang() throws Exception {
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final MilkSurfaceView view = new MilkSurfaceView(activity);
		activity.setContentView(view);
		// The system takes the surface away while no native context could be made.
		Thread destroyed = new Thread(() -> view.surfaceDestroyed(view.getHolder()));
		destroyed.start();
		destroyed.join(5000);
		assertFalse(destroyed.isAlive());
	}
}
