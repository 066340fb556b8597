package com.lanvobex.audioplayer.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static com.lanvobex.audioplayer.MainScreenJobsTest.longPress;
import static com.lanvobex.audioplayer.MainScreenJobsTest.tap;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.ServiceConnection;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

import unnamed.ListItem;
import unnamed.MessageBus;
import unnamed.Scene;

/**
 * The main screen's nav bar: its buttons post on the settings bus (bus_prefs). The more button (tapped) and the menu key
 * open and close its panel, and back closes it; a plain button's tap selects it only where the two-pane setting is on,
 * a long press on folders always. The main screen's player connection asks for the player state the nav bar answers, and the
 * nav bar reads the playing track from the player's state bus.
 */
@RunWith(RobolectricTestRunner.class)
public class NavbarTest extends PlayerServiceHarness {
	private final List<Integer> posted = new ArrayList<>();
	private Object lastPayload;
	private MainActivity main;

	private Navbar startMainScreen() {
		Application app = (Application) RuntimeEnvironment.getApplication();
		app.getMsgBus(R.id.bus_prefs).subscribe((MessageBus.BusMessageListener) (bus, msg, arg1, arg2, obj) -> {
			posted.add(msg);
			lastPayload = obj;
		});
		// An activity's context is a display's, as on a device (the main screen reads its display's corners).
		System.setProperty("robolectric.createActivityContexts", "true");
		common.ActivityUtils.lastLaunchTime = System.currentTimeMillis(); // the startup has run
		bindingPending(); // the main screen binds the player service
		main = Robolectric.buildActivity(MainActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return main.findViewById(R.id.navbar);
	}

	@After
	public void tearDown() {
		System.clearProperty("robolectric.createActivityContexts");
	}

	@Test
	public void theMainScreenShowsTheNavBarWhoseMoreButtonAndMenuKeyOpenAndCloseItsPanel() {
		Navbar navbar = startMainScreen();
		assertTrue(navbar.isShown() && navbar.getHeight() > 0);
		View more = navbar.findViewById(R.id.navbutton_more);

		tap(more);
		assertTrue(navbar.opened && more.isActivated());
		assertEquals(Integer.valueOf(R.id.bus_navbar_open), posted.get(posted.size() - 1));

		// The menu key asks for the same panel (cmd_nav_more on the activity's bus).
		main.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		assertFalse(navbar.opened || more.isActivated());
		assertEquals(Integer.valueOf(R.id.bus_navbar_close), posted.get(posted.size() - 1));
	}

	@Test
	public void backClosesTheOpenMorePanelAndTheActivityStaysThenLeaves() {
		Navbar navbar = startMainScreen();
		tap(navbar.findViewById(R.id.navbutton_more));
		Scene scene = Scene.SceneFinder.findSceneInGroup(main.findViewById(R.id.view_navbar_extension));
		assertEquals(2131558735, scene.getSceneMode()); // the more panel's scene

		main.onBackPressed();
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
		assertEquals(0, scene.getSceneMode());
		assertFalse(navbar.opened || main.isFinishing());
		assertEquals(Integer.valueOf(R.id.bus_navbar_close), posted.get(posted.size() - 1));

		// The first start's help, shown by now, takes the next press; one that no listener takes is the platform's: it leaves.
		main.onBackPressed();
		assertFalse(main.isFinishing());
		main.onBackPressed();
		assertTrue(main.isFinishing());
	}

	@Test
	public void whenThePlayerServiceBindsTheMainScreensConnectionAsksForThePlayerStateAndTheNavBarTakesIt() {
		List<Integer> player = new ArrayList<>();
		Application app = (Application) RuntimeEnvironment.getApplication();
		app.getMsgBus(R.id.bus_player).subscribe((MessageBus.BusMessageListener) (bus, msg, arg1, arg2, obj) -> player.add(msg));
		Navbar navbar = startMainScreen();
		assertFalse(player.contains(R.id.msg_refresh_player_state));

		// The service comes up and the system hands its binder to the main screen's connection.
		Intent intent = new Intent(app, PlayerService.class);
		ServiceController<PlayerService> service = Robolectric.buildService(PlayerService.class, intent).create();
		for (ServiceConnection c : shadowOf(app).getBoundServiceConnections()) c.onServiceConnected(intent.getComponent(), service.get().onBind(intent));
		assertTrue(player.contains(R.id.msg_refresh_player_state));
		// The nav bar keeps the update for when its list is shown.
		assertTrue((Boolean) ReflectionHelpers.getField(navbar, "needsUpdate"));
		service.destroy();
	}

	@Test
	public void withATrackPlayingTheNavBarTakesItOnAttachAndItsListActsOnIt() throws Exception {
		startService();
		play(libraryTrack());
		Navbar navbar = startMainScreen();
		// Attached while the player plays, the nav bar keeps the track's update for when its list is shown.
		assertTrue((Boolean) ReflectionHelpers.getField(navbar, "needsUpdate"));
		List<Object> menus = new ArrayList<>();
		((Application) RuntimeEnvironment.getApplication()).getMsgBus(R.id.bus_default).subscribe((MessageBus.BusMessageListener) (bus, msg, arg1, arg2, obj) -> {
			if(msg == R.id.msg_open_nav_context_menu) menus.add(obj);
		});

		// A long press on a row of the nav bar's list opens its menu for the playing track (file 7 of the library).
		ListItem row = new ListItem();
		navbar.onItemLongClicked(row);
		assertEquals("7", ((Uri) menus.get(0)).getLastPathSegment());
	}

	@Test
	public void aPlainButtonSelectsItselfOnlyWithTheTwoPaneSettingALongPressOnFoldersAlways() {
		Navbar navbar = startMainScreen();
		View folders = navbar.findViewById(R.id.navbutton_folders);
		View files = navbar.findViewById(R.id.navbutton_files);
		// The setting's default selects.
		tap(files);
		assertTrue(files.isActivated());
		assertEquals(Integer.valueOf(R.id.navbutton_files), posted.get(posted.size() - 1));
		tap(navbar.findViewById(R.id.navbutton_back));
		assertEquals(Integer.valueOf(R.id.navbutton_back), posted.get(posted.size() - 1));

		// Turned off, a tap selects nothing; a long press on folders selects it and asks for the library's root.
		PreferenceManager.getDefaultSharedPreferences(navbar.getContext()).edit().putBoolean("pref_twopane_major", false).commit();
		posted.clear();
		tap(files);
		assertFalse(posted.contains(R.id.navbutton_files));
		longPress(folders);
		assertTrue(folders.isActivated() && !files.isActivated());
		assertEquals(Integer.valueOf(R.id.navbutton_folders), posted.get(posted.size() - 1));
		assertEquals(navbar.appPrefs.rootUri, lastPayload);
	}
}
