package unnamed;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen routes the intent it is opened with through the player panel's controller: a library intent asks
 * the main bus to open that list, once.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenIntentTest {
	@Test
	public void openLibraryIntentPostsTheListToOpen() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		final List<Object[]> opened = new ArrayList<>();
		app.getMsgBus(R.id.bus_main).subscribe((MessageBus.BusMessageListener) (bus, msg, arg1, arg2, obj) -> {
			if (msg == R.id.main_button_open_library) opened.add(new Object[] {arg2, obj});
		});
		Uri list = Uri.parse("content://com.lanvobex.audioplayer.data/albums/7");
		Intent intent = new Intent("com.lanvobex.audioplayer.ACTION_OPEN_LIBRARY", list, app, MainActivity.class);

		// An activity's context is a display's, as on a device (the main screen reads its display's corners).
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		com.lanvobex.audioplayer.player.PlayerServiceHarness.bindingPending(); // the main screen binds the player service
		MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, opened.size());
		assertEquals(268435456, opened.get(0)[0]);
		assertEquals(list, opened.get(0)[1]);
		// A later resume doesn't route the same intent again.
		main.onPause();
		main.onResume();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, opened.size());
		System.clearProperty("robolectric.createActivityContexts");
	}
}
