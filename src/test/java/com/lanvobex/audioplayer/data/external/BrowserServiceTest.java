package com.lanvobex.audioplayer.data.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.sqlite.SQLiteDatabase;
import android.media.session.MediaController;
import android.media.session.MediaSession;
import android.os.Looper;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;

import com.lanvobex.audioplayer.R;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/** The media browser service as a host (a car, the assistant) uses it: connect through the declared action, browse the library. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(shadows = {BrowserServiceTest.ShadowSessionCallback.class, BrowserServiceTest.ShadowTransportControls.class})
public class BrowserServiceTest extends com.lanvobex.audioplayer.player.PlayerServiceHarness {
	/** Robolectric's session service answers no controller: keep each session's callback by its token, as the platform does */
	@Implements(MediaSession.class)
	public static class ShadowSessionCallback extends org.robolectric.shadows.ShadowMediaSession {
		static final java.util.Map<MediaSession.Token, MediaSession.Callback> callbacks = new java.util.HashMap<>();
		static final java.util.Map<MediaSession.Token, android.media.session.PlaybackState> states = new java.util.HashMap<>();
		@RealObject private MediaSession session;

		@Implementation
		protected void setPlaybackState(android.media.session.PlaybackState state) {
			states.put(session.getSessionToken(), state);
		}

		@Implementation
		protected void setCallback(MediaSession.Callback callback, android.os.Handler handler) {
			callbacks.put(session.getSessionToken(), callback);
		}
	}

	/** ... and hand a controller's transport to the callback that its token's session holds */
	@Implements(className = "android.media.session.MediaController$TransportControls")
	public static class ShadowTransportControls {
		@RealObject private Object controls;

		private MediaSession.Callback session() {
			return ShadowSessionCallback.callbacks.get(((MediaController) ReflectionHelpers.getField(controls, "this$0")).getSessionToken());
		}

		@Implementation protected void play() { session().onPlay(); }
		@Implementation protected void pause() { session().onPause(); }
		@Implementation protected void skipToNext() { session().onSkipToNext(); }
		@Implementation protected void skipToPrevious() { session().onSkipToPrevious(); }
		@Implementation protected void seekTo(long pos) { session().onSeekTo(pos); }
		@Implementation protected void playFromMediaId(String id, android.os.Bundle extras) { session().onPlayFromMediaId(id, extras); }
		@Implementation protected void playFromSearch(String query, android.os.Bundle extras) { session().onPlayFromSearch(query, extras); }
	}

	private List<MediaItem> loaded;

	private List<MediaItem> children(MediaBrowserCompat browser, String parentId) throws InterruptedException {
		loaded = null;
		browser.subscribe(parentId, new MediaBrowserCompat.SubscriptionCallback() {
			@Override public void onChildrenLoaded(String id, List<MediaItem> children) { loaded = children; }
		});
		for (int i = 0; i < 250 && loaded == null; i++) {
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertNotNull("children of " + parentId, loaded);
		browser.unsubscribe(parentId);
		return loaded;
	}

	private static MediaItem named(List<MediaItem> items, CharSequence title) {
		for (MediaItem item : items) if (title.toString().equals(String.valueOf(item.getDescription().getTitle()))) return item;
		throw new AssertionError(title + " not in " + items);
	}

	/** Connects as a host through the declared action, with its root hints */
	private static MediaBrowserCompat connect(android.os.Bundle hints) {
		Application app = RuntimeEnvironment.getApplication();
		ComponentName declared = null;
		for (ResolveInfo info : app.getPackageManager().queryIntentServices(new Intent("android.media.browse.MediaBrowserService"), 0)) {
			if (BrowserService.class.getName().equals(info.serviceInfo.name)) declared = new ComponentName(info.serviceInfo.packageName, info.serviceInfo.name);
		}
		assertNotNull(declared);
		BrowserService service = Robolectric.buildService(BrowserService.class).create().get();
		shadowOf(app).setComponentNameAndServiceForBindService(declared, service.onBind(new Intent("android.media.browse.MediaBrowserService")));

		final boolean[] connected = {false};
		MediaBrowserCompat browser = new MediaBrowserCompat(app, declared, new MediaBrowserCompat.ConnectionCallback() {
			@Override public void onConnected() { connected[0] = true; }
		}, hints);
		browser.connect();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(connected[0]);

		return browser;
	}

	/** The transport controls of a controller on the session whose token the connected browser hands out */
	private static android.support.v4.media.session.MediaControllerCompat.TransportControls controls(MediaBrowserCompat browser) throws android.os.RemoteException {
		return new android.support.v4.media.session.MediaControllerCompat(RuntimeEnvironment.getApplication(), browser.getSessionToken()).getTransportControls();
	}

	/** A controller's command, past the player's 200 ms key-repeat window */
	private static void sent(Runnable command) {
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
		command.run();
	}

	@Test
	public void aConnectedControllersTransportStartsThePlayerAndReachesIt() throws Exception {
		android.support.v4.media.session.MediaControllerCompat.TransportControls controls = controls(connect(null));
		controls.play();
		Intent started = startedService(API_COMMAND);
		assertEquals(3, started.getIntExtra("cmd", 0));
		assertEquals(com.lanvobex.audioplayer.player.PlayerService.class.getName(), started.getComponent().getClassName());
		startService();
		command(started);

		play(libraryAlbums());
		sent(controls::pause);
		waitFor(() -> core.getPlayerState() == 2);
		sent(controls::play);
		waitFor(() -> core.getPlayerState() == 1);
		sent(controls::skipToNext);
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Low Tide.mp3"));
		sent(controls::skipToPrevious);
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Harbour Lights.mp3"));
		sent(() -> controls.seekTo(20000));
		waitFor(() -> core.getForegroundHelper().getPosition(null) >= 20000);
	}

	@Test
	public void aControllerConnectedAfterThePlayerStoppedStartsItAgainOnTheLastTrack() throws Exception {
		startService();
		play(libraryTrack());
		stopService();
		controls(connect(null)).play();
		Intent started = startedService(API_COMMAND);
		assertEquals(3, started.getIntExtra("cmd", 0));
		coldStart(started);
		waitFor(() -> core.getPlayerState() == 1);
		assertEquals("Harbour Lights", core.getCrossfadeHelper().getCurrentTrack().title);
	}

	@Test
	public void aMediaIdPlayedWhileThePlayerIsNotRunningStartsItOnThatLibraryEntry() throws Exception {
		libraryTrack();
		controls(connect(null)).playFromMediaId("/files/7", null);
		coldStart(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() == 1);
		assertEquals("Harbour Lights", core.getCrossfadeHelper().getCurrentTrack().title);
	}

	@Test
	public void aSearchPlaysWhatTheLibrarysVoiceSearchFinds() throws Exception {
		startService();
		libraryTrack();
		MediaBrowserCompat browser = connect(null);
		// the session offers the host its search (and media id) play
		long actions = ShadowSessionCallback.states.get(core.getMediaSessionHelper().sessionToken).getActions();
		assertEquals(android.media.session.PlaybackState.ACTION_PLAY_FROM_SEARCH, actions & android.media.session.PlaybackState.ACTION_PLAY_FROM_SEARCH);
		assertEquals(android.media.session.PlaybackState.ACTION_PLAY_FROM_MEDIA_ID, actions & android.media.session.PlaybackState.ACTION_PLAY_FROM_MEDIA_ID);
		controls(browser).playFromSearch("Harbour", null);
		waitFor(() -> core.getPlayerState() == 1);
		assertEquals("Harbour Lights", core.getCrossfadeHelper().getCurrentTrack().title);
	}

	@Test
	public void recentsAnswerThePlayingTrack() throws Exception {
		startService();
		play(libraryTrack());
		android.os.Bundle hints = new android.os.Bundle();
		hints.putBoolean("android.service.media.extra.RECENT", true);
		List<MediaItem> recents = children(connect(hints), "_recents_");

		assertEquals(1, recents.size());
		assertEquals("Harbour Lights", String.valueOf(recents.get(0).getDescription().getTitle()));
		assertEquals("/files/7", recents.get(0).getMediaId());
	}

	@Test
	public void recentsWithNoTrackAnswerThePressToPlayItemAfterFiveSeconds() throws Exception {
		android.os.Bundle hints = new android.os.Bundle();
		hints.putBoolean("android.service.media.extra.RECENT", true);
		MediaBrowserCompat browser = connect(hints);
		assertEquals("_recents_", browser.getRoot());

		loaded = null;
		browser.subscribe(browser.getRoot(), new MediaBrowserCompat.SubscriptionCallback() {
			@Override public void onChildrenLoaded(String id, List<MediaItem> children) { loaded = children; }
		});
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(4));
		assertEquals(null, loaded);
		shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(2));
		assertEquals(1, loaded.size());
		assertEquals(RuntimeEnvironment.getApplication().getString(R.string.press_to_play_last_song), String.valueOf(loaded.get(0).getDescription().getTitle()));
		assertTrue(loaded.get(0).isPlayable());
	}

	@Test
	public void hostBrowsesTheRootAnAlbumAndItsTracks() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		SQLiteDatabase db = ((unnamed.DatabaseProvider)app.getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("INSERT INTO folders (_id, name, path, sort_path, parent_id, parent_name, num_files, num_all_files, is_cue) VALUES (1, 'lib', '/music/', '/music/', 0, '/', 1, 1, 0)");
		db.execSQL("INSERT INTO artists (_id, artist, artist_sort) VALUES (1, 'Nora Quill', 'Nora Quill')");
		db.execSQL("INSERT INTO albums (_id, album, album_sort, album_artist_id, num_files) VALUES (1, 'Paper Boats', 'Paper Boats', 1, 1)");
		db.execSQL("INSERT INTO folder_files (_id, folder_id, name, track_number, title_tag, album_id, artist_id, duration, created_at) VALUES (7, 1, 'Harbour Lights.mp3', 1, 'Harbour Lights', 1, 1, 30000, 1)");

		MediaBrowserCompat browser = connect(null);
		assertEquals("/", browser.getRoot());

		List<MediaItem> root = children(browser, browser.getRoot());
		assertTrue(root.get(0).isPlayable());
		assertEquals(app.getString(R.string.shuffle_all), String.valueOf(root.get(0).getDescription().getTitle()));
		MediaItem albums = named(root, app.getString(R.string.albumsLabel));
		assertTrue(albums.isBrowsable());

		MediaItem album = named(children(browser, albums.getMediaId()), "Paper Boats");
		assertTrue(album.isBrowsable());
		MediaItem track = named(children(browser, album.getMediaId()), "Harbour Lights");
		assertTrue(track.isPlayable());
		browser.disconnect();
	}
}
