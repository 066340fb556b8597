package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaMetadata;
import android.media.session.MediaSession;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;

import com.lanvobex.audioplayer.R;

import java.io.File;
import java.time.Duration;

import lib.DspiController;
import lib.TrackInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaSession;

/**
 * The player's jobs through the public API's intents to PlayerService, as the app's components
 * send them.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PlayerJobsTest.ShadowSessionToController.class)
public class PlayerJobsTest extends PlayerServiceHarness {
	/** Robolectric's session keeps no metadata: hand what the player sets to its controller, as the platform does. */
	@Implements(MediaSession.class)
	public static class ShadowSessionToController extends ShadowMediaSession {
		@RealObject private MediaSession session;

		@Implementation
		protected void setMetadata(MediaMetadata metadata) {
			shadowOf(session.getController()).setMetadata(metadata);
		}
	}

	@Before
	public void startThePlayer() {
		startService();
	}

	@Test
	public void openToPlayPlaysTheTrackAndPostsItsState() throws Exception {
		play(track("Song One.mp3", 60));

		TrackInfo t = core.getCrossfadeHelper().getCurrentTrack();
		assertEquals("Song One.mp3", t.fileName);
		assertEquals(60000, t.getDurationMs());
		assertEquals(1, core.getPlayerStateBus().getIntState(R.id.state_player_playing_state));
		assertEquals(t.path, ((unnamed.Track) core.getPlayerStateBus().getObjectState(R.id.state_player_track)).path);
		// The service plays in the foreground with the track in its notification and media session
		android.app.Notification n = shadowOf(controller.get()).getLastForegroundNotification();
		assertEquals("Song One.mp3", shownText(n, android.R.id.title));
		assertEquals("Song One.mp3", controller.get().getMediaSession().getController().getMetadata().getString(android.media.MediaMetadata.METADATA_KEY_TITLE));
	}

	@Test
	public void theNotificationsPlayPauseButtonTogglesThePlayerAndItsContentOpensTheMainScreen() throws Exception {
		play(track("Song One.mp3", 60));
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.app.Notification n = shadowOf(controller.get()).getLastForegroundNotification();
		shadowOf(app).clearStartedServices();
		n.contentView.apply(app, new android.widget.FrameLayout(app)).findViewById(R.id.btn_play_pause).performClick();
		command(shadowOf(app).getNextStartedService());
		waitFor(() -> core.getPlayerState() == 2);
		// The paused notification keeps the track's title and its buttons' intents
		android.app.Notification paused = shadowOf(app.getSystemService(android.app.NotificationManager.class)).getNotification(1);
		assertEquals("Song One.mp3", shownText(paused, android.R.id.title));
		paused.contentView.apply(app, new android.widget.FrameLayout(app)).findViewById(R.id.btn_play_pause).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() == 1);
		n.contentIntent.send();
		assertEquals(com.lanvobex.audioplayer.MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void theNotificationsNextAndPreviousButtonsSkipThroughTheFolder() throws Exception {
		play(libraryAlbums());
		android.app.Application app = RuntimeEnvironment.getApplication();
		shadowOf(app).clearStartedServices();
		shadowOf(controller.get()).getLastForegroundNotification().contentView.apply(app, new android.widget.FrameLayout(app)).findViewById(R.id.btn_next).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Low Tide.mp3"));
		shadowOf(controller.get()).getLastForegroundNotification().contentView.apply(app, new android.widget.FrameLayout(app)).findViewById(R.id.btn_prev).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Harbour Lights.mp3"));
	}

	@Test
	public void theNotificationsNextWhilePausedShowsTheNextTrack() throws Exception {
		play(libraryAlbums());
		android.app.Application app = RuntimeEnvironment.getApplication();
		android.app.NotificationManager notifications = app.getSystemService(android.app.NotificationManager.class);
		shadowOf(app).clearStartedServices();
		shadowOf(controller.get()).getLastForegroundNotification().contentView.apply(app, new android.widget.FrameLayout(app)).findViewById(R.id.btn_play_pause).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getPlayerState() == 2);
		shadowOf(notifications).getNotification(1).contentView.apply(app, new android.widget.FrameLayout(app)).findViewById(R.id.btn_next).performClick();
		command(startedService(API_COMMAND));
		waitFor(() -> core.getCrossfadeHelper().getCurrentTrack().path.endsWith("/Low Tide.mp3"));
		assertEquals("Low Tide", shownText(shadowOf(notifications).getNotification(1), android.R.id.title));
	}

	/** The text a notification's view shows, its views applied as the status bar applies them. */
	private static String shownText(android.app.Notification n, int id) {
		android.app.Application app = RuntimeEnvironment.getApplication();
		return ((android.widget.TextView) n.contentView.apply(app, new android.widget.FrameLayout(app)).findViewById(id)).getText().toString();
	}

	@Test
	@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
	public void theFolderCoverOfAPlayingLibraryTrackShowsInTheMediaSessionTheNotificationAndAPlacedWidget() throws Exception {
		android.appwidget.AppWidgetManager manager = android.appwidget.AppWidgetManager.getInstance(RuntimeEnvironment.getApplication());
		int widget = shadowOf(manager).createWidget(com.lanvobex.audioplayer.widgetpackcommon.Widget4x4Provider.class, R.layout.I);
		Uri track = libraryTrack();
		android.graphics.Bitmap cover = android.graphics.Bitmap.createBitmap(120, 120, android.graphics.Bitmap.Config.ARGB_8888);
		cover.eraseColor(0xFF2060C0);
		try(java.io.FileOutputStream out = new java.io.FileOutputStream(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib/cover.png"))) {
			cover.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, out);
		}
		// As the scanner keeps them: the folder's cover and the track's tags
		android.database.sqlite.SQLiteDatabase db = ((unnamed.DatabaseProvider)RuntimeEnvironment.getApplication().getSystemService("__DbAPI")).getWritableDatabase();
		db.execSQL("UPDATE folders SET thumb='cover.png'");
		db.execSQL("UPDATE folder_files SET tag_status=1");
		com.lanvobex.audioplayer.preference.TypedPrefs.ics_ls_aa = true;
		try {
			play(track);
			MediaSession session = controller.get().getMediaSession();
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				MediaMetadata m = session.getController().getMetadata();
				return m != null && m.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART) != null;
			});
			MediaMetadata shownInSession = session.getController().getMetadata();
			assertEquals("Harbour Lights", shownInSession.getString(MediaMetadata.METADATA_KEY_TITLE));
			assertEquals("Nora Quill", shownInSession.getString(MediaMetadata.METADATA_KEY_ARTIST));
			android.graphics.Bitmap art = shownInSession.getBitmap(MediaMetadata.METADATA_KEY_ALBUM_ART);
			assertEquals(0xFF2060C0, art.getPixel(art.getWidth() / 2, art.getHeight() / 2));
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				android.view.View shown = shadowOf(controller.get()).getLastForegroundNotification().contentView.apply(RuntimeEnvironment.getApplication(), new android.widget.FrameLayout(RuntimeEnvironment.getApplication()));
				android.graphics.drawable.Drawable d = ((android.widget.ImageView) shown.findViewById(R.id.cover_image)).getDrawable();
				android.graphics.Bitmap b = d instanceof android.graphics.drawable.BitmapDrawable ? ((android.graphics.drawable.BitmapDrawable) d).getBitmap() : null;
				return b != null && b.getPixel(20, 20) == 0xFF2060C0; // a notification posted before the art is loaded has none
			});
			waitFor(() -> {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				return shadowOf(manager).getViewFor(widget).findViewById(R.id.o) != null;
			});
			android.widget.ImageView shown = shadowOf(manager).getViewFor(widget).findViewById(R.id.o);
			android.graphics.Bitmap bitmap = ((android.graphics.drawable.BitmapDrawable) shown.getDrawable()).getBitmap();
			assertEquals(0xFF2060C0, bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2));
		} finally {
			com.lanvobex.audioplayer.preference.TypedPrefs.ics_ls_aa = false;
		}
	}

	@Test
	public void aServiceCreatedAgainInTheSameProcessStartsFromTheLastTrack() throws Exception {
		play(libraryTrack());
		stopService();

		startService();
		TrackInfo last = core.getCrossfadeHelper().queue.getCurrentTrack();
		assertNotNull(last);
		assertEquals(7, last.id);
		assertEquals("Harbour Lights", last.title);
	}

	@Test
	public void quickSettingsTileTogglesPlayThroughTheApiReceiverAndShowsTheTrack() throws Exception {
		play(track("Tile song.mp3", 60));
		ServiceController<com.lanvobex.audioplayer.TileService> tile = Robolectric.buildService(com.lanvobex.audioplayer.TileService.class).create();
		tile.get().onStartListening();
		assertEquals("Tile song.mp3", tile.get().getQsTile().getLabel());
		assertEquals(android.service.quicksettings.Tile.STATE_ACTIVE, tile.get().getQsTile().getState());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		tile.get().onClick();
		Intent started = startedService(API_COMMAND);
		assertEquals(1, started.getIntExtra("cmd", 0));
		controller.withIntent(started).startCommand(0, 2);
		waitFor(() -> core.getPlayerState() == 2);
		assertEquals(android.service.quicksettings.Tile.STATE_INACTIVE, tile.get().getQsTile().getState());
	}

	@Test
	public void voiceSearchFindsTheTitleInTheLibraryAndPlaysIt() throws Exception {
		libraryTrack();
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)
				.setComponent(new android.content.ComponentName(RuntimeEnvironment.getApplication(), PowerampAPIReceiver.class)).putExtra("query", "harbour"));
		controller.withIntent(startedService(android.provider.MediaStore.INTENT_ACTION_MEDIA_PLAY_FROM_SEARCH)).startCommand(0, 3);
		waitFor(() -> core.getPlayerState() == 1);
		assertEquals("Harbour Lights.mp3", core.getCrossfadeHelper().getCurrentTrack().fileName);
	}

	/** Stores an eq preset of these settings, with the columns of v, through the library's provider. */
	private Uri eqPreset(String name, String settings, android.content.ContentValues v) {
		v.put("name", name);
		v.put("_data", settings);
		return RuntimeEnvironment.getApplication().getContentResolver().insert(core.getCrossfadeHelper().library.rootUri.buildUpon().appendEncodedPath("eq_presets").build(), v);
	}

	@Test
	public void presetSavedForASongLoadsWhenTheSongPlays() throws Exception {
		Uri song = libraryTrack();
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("__bind_to_track_id", 7L);
		eqPreset("Song preset", "preamp=5", v);
		play(song);
		waitFor(() -> core.getForegroundHelper().getDsp().preamp == 5f);
	}

	@Test
	public void pauseResumeAndSeekThroughTheApi() throws Exception {
		play(track("a.mp3", 60));
		command(2, null);
		waitFor(() -> core.getPlayerState() == 2);
		command(3, null);
		waitFor(() -> core.getPlayerState() == 1);
		command(15, new Intent().putExtra("pos", 30));
		waitFor(() -> core.getForegroundHelper().getPosition(null) >= 30000);
	}

	@Test
	public void theSeekBarsSeekOnThePlayerCommandBusMovesThePlayback() throws Exception {
		play(track("s.mp3", 60));
		// As the player screen's progress controller posts it: the position in ms
		unnamed.MessageBus.MessageBusHelper.getBus(RuntimeEnvironment.getApplication(), R.id.bus_player_cmd).post(null, 2131558611, 30000, 1, null);
		waitFor(() -> core.getForegroundHelper().getPosition(null) >= 30000);
	}

	@Test
	public void pauseWhenNotPlayingIsIgnored() throws Exception {
		command(2, null);
		assertFalse(core.getPlayerState() == 2);
	}

	@Test
	public void nextAndPreviousMoveInTheFolder() throws Exception {
		play(libraryAlbums());
		assertEquals("Harbour Lights.mp3", core.getCrossfadeHelper().getCurrentTrack().fileName);
		command(4, null);
		waitFor(() -> "Low Tide.mp3".equals(core.getCrossfadeHelper().getCurrentTrack().fileName) && core.getPlayerState() == 1);
		command(5, null);
		waitFor(() -> "Harbour Lights.mp3".equals(core.getCrossfadeHelper().getCurrentTrack().fileName));
	}

	@Test
	public void aTrackWhoseFileIsGoneIsSkippedAndTheNextOnePlays() throws Exception {
		Uri folder = libraryAlbums();
		assertTrue(new File(RuntimeEnvironment.getApplication().getCacheDir(), "lib/Harbour Lights.mp3").delete());
		command(20, new Intent().setData(folder));
		waitFor(() -> "Low Tide.mp3".equals(core.getCrossfadeHelper().getCurrentTrack().fileName) && core.getPlayerState() == 1);
	}

	@Test
	public void shuffleAndRepeatCycleAndTakeGivenModes() throws Exception {
		play(libraryTrack());
		command(9, new Intent().putExtra("shuffle", 2));
		assertEquals(2, core.getCrossfadeHelper().queue.getShuffleMode());
		command(9, null);
		assertEquals(3, core.getCrossfadeHelper().queue.getShuffleMode());
		command(8, null);
		assertEquals(5, core.getCrossfadeHelper().queue.getRepeatMode());
		command(8, new Intent().putExtra("repeat", 9));
		assertEquals(5, core.getCrossfadeHelper().queue.getRepeatMode());
	}

	@Test
	public void sleepTimerPausesPlayback() throws Exception {
		play(track("c.mp3", 600));
		command(17, new Intent().putExtra("seconds", 60));
		assertTrue(core.getSleepTimer().isRunning);
		shadowOf(core.getPlayerThread().getLooper()).idleFor(Duration.ofSeconds(61));
		waitFor(() -> core.getPlayerState() == 2);
		assertFalse(core.getSleepTimer().isRunning);
	}

	@Test
	public void trackPlaysToItsEndAndStops() throws Exception {
		play(track("d.mp3", 2));
		SystemClock.setCurrentTimeMillis(SystemClock.uptimeMillis() + 3000);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		waitFor(() -> core.getPlayerState() != 1);
	}

	@Test
	public void playPauseAfterTheListsEndPlaysItsTrackAgain() throws Exception {
		play(track("d.mp3", 2));
		playOnUntil(() -> core.getPlayerState() == 0 && core.getCrossfadeHelper().activeLoad == null); // the player took the end
		command(1, null);
		waitFor(() -> core.getPlayerState() == 1);
		assertEquals("d.mp3", core.getCrossfadeHelper().getCurrentTrack().fileName);
	}

	@Test
	public void eqBandAndPreampAndPresetString() throws Exception {
		play(track("e.mp3", 10));
		DspiController dsp = core.getForegroundHelper().getDsp();
		command(52, new Intent().putExtra("name", "1K").putExtra("value", 4.5f));
		assertEquals(4.5f, dsp.eqBands.bands[5].gain, 0f);
		command(52, new Intent().putExtra("name", "preamp").putExtra("value", -3f));
		assertEquals(-3f, dsp.preamp, 0f);
		command(51, new Intent().putExtra("value", "preamp=1\n31=-6"));
		assertEquals(1f, dsp.preamp, 0f);
		assertEquals(-6f, dsp.eqBands.bands[0].gain, 0f);
		command(53, new Intent().putExtra("equ", false));
		assertFalse(dsp.eqEnabled);
	}

	@Test
	public void mediaButtonTogglesPlayback() throws Exception {
		play(track("f.mp3", 60));
		SystemClock.sleep(1100); // past the media button receiver's 1 s window after a command, as a phone's clock is
		for(int action : new int[] {KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP}) {
			Intent button = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(action, KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE));
			assertTrue(core.getMediaSessionHelper().callbackHolder.onMediaButtonEvent(button));
		}
		// The receiver's click reaches the service as the public API's toggle
		command(startedService("com.lanvobex.audioplayer.API_COMMAND"));
		waitFor(() -> core.getPlayerState() == 2);
	}

	@Test
	public void storedEqPresetLoadsThroughTheApi() throws Exception {
		play(track("g.mp3", 10));
		Uri row = eqPreset("Test preset", "preamp=2\n1K=3", new android.content.ContentValues());
		command(50, new Intent().putExtra("id", Long.parseLong(row.getLastPathSegment())));
		DspiController dsp = core.getForegroundHelper().getDsp();
		assertEquals(2f, dsp.preamp, 0f);
		assertEquals(3f, dsp.eqBands.bands[5].gain, 0f);
		// The DSP state bus shows the chosen preset
		unnamed.StateBus state = unnamed.StateBus.StateBusLookup.requireBus(RuntimeEnvironment.getApplication(), 2131558453);
		assertEquals(Long.parseLong(row.getLastPathSegment()), state.getStateLong(2131558681));
		assertEquals("Test preset", state.getStateName(2131558680));
	}

	@Test
	public void tempoAndReverbSetThroughThePipelineAreKeptForTheNextStart() throws Exception {
		play(track("t.mp3", 10));
		com.lanvobex.audioplayer.plugin.NativePluginManager pm = core.getPluginManager();
		com.lanvobex.audioplayer.processing.Pipeline2 pipeline = core.getForegroundHelper().getReadyPipeline();
		com.lanvobex.audioplayer.plugin.tempo.TempoPluginService tempo = (com.lanvobex.audioplayer.plugin.tempo.TempoPluginService) pm.getService("com.lanvobex.audioplayer/plugin.tempo");
		tempo.setParam(pipeline, 1, 0.75f);
		tempo.save(false);
		com.lanvobex.audioplayer.plugin.reverb.ReverbPluginService reverb = (com.lanvobex.audioplayer.plugin.reverb.ReverbPluginService) pm.getService("com.lanvobex.audioplayer/plugin.reverb");
		reverb.applyPreset(pipeline, false, "Hall", 12L, "1=0.3;2=0.8", true);
		reverb.save(false);

		synchronized(pm.serviceCache) {
			pm.serviceCache.clear();
		}
		assertEquals(0.75f, ((com.lanvobex.audioplayer.plugin.BaseFloatParamsPluginService) pm.getService("com.lanvobex.audioplayer/plugin.tempo")).getParam(1), 0f);
		com.lanvobex.audioplayer.plugin.reverb.ReverbPluginService reverb2 = (com.lanvobex.audioplayer.plugin.reverb.ReverbPluginService) pm.getService("com.lanvobex.audioplayer/plugin.reverb");
		assertEquals(0.8f, reverb2.getParam(2), 0f);
		assertEquals(12L, reverb2.getCurrentPreset().presetId);
	}

	@Test
	public void pluginManagerListsTheCoresPlugins() {
		com.lanvobex.audioplayer.plugin.NativePluginManager pm = core.getPluginManager();
		assertNotNull(pm.getNativePluginByName("com.lanvobex.audioplayer/output.at"));
		assertNotNull(pm.getService("com.lanvobex.audioplayer/plugin.milk"));
	}

	@Test
	public void presetBoundToTheOutputLoadsWhenTheOutputChanges() throws Exception {
		play(track("h.mp3", 10));
		android.content.ContentValues v = new android.content.ContentValues();
		v.put("bind_to_speaker", 1);
		v.put("bind_to_wired", 1);
		v.put("bind_to_bt", 1);
		v.put("bind_to_usb", 1);
		v.put("bind_to_other", 1);
		eqPreset("Speaker preset", "preamp=-4", v);
		core.getAppMsgBus().post(R.id.msg_app_data_changed, 0, 0, new lib.DspChange());
		waitFor(() -> core.getForegroundHelper().getDsp().preamp == -4f);
	}

	@Test
	public void unpluggingTheHeadsetPausesAndDropsOlderCommands() throws Exception {
		android.media.AudioManager am = (android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
		am.setWiredHeadsetOn(true);
		core.getCrashLogger().handler.obtainMessage(1).sendToTarget();
		waitFor(() -> core.getCrashLogger().getOutputType() == 0);
		play(track("i.mp3", 60));
		long beforeUnplug = SystemClock.uptimeMillis();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		am.setWiredHeadsetOn(false);
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_HEADSET_PLUG).putExtra("state", 0)
				.setComponent(new android.content.ComponentName(RuntimeEnvironment.getApplication(), ManifestHeadsetPlugReceiver.class)));
		waitFor(() -> core.getPlayerState() == 2);
		// A resume sent before the unplug arrives late and is ignored
		command(3, new Intent().putExtra("ts", beforeUnplug));
		waitFor(() -> true);
		assertEquals(2, core.getPlayerState());
	}

	@Test
	public void theOutputChosenForTheRouteInTheSettingsIsTheOnePlayedThrough() {
		com.lanvobex.audioplayer.plugin.NativePluginManager pm = core.getPluginManager();
		java.util.ArrayList<unnamed.PluginInfo> outputs = new java.util.ArrayList<>();
		assertEquals(3, pm.collectPluginInfos(outputs, new int[]{0x80000003}));
		// Nothing chosen: the default output, as the output settings show it
		assertEquals(pm.getNativePluginByName("com.lanvobex.audioplayer/output.osl").id, core.getForegroundHelper().getReadyPipeline().getOutputId());
		assertEquals(1, core.getCrashLogger().getOutputType());
		unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication()).edit()
				.putString("output_speaker", "com.lanvobex.audioplayer/output.at").commit();
		stopService();
		startService();
		assertEquals(pm.getNativePluginByName("com.lanvobex.audioplayer/output.at").id, core.getForegroundHelper().getReadyPipeline().getOutputId());
		assertTrue(pm.getService("com.lanvobex.audioplayer/output.at") instanceof com.lanvobex.audioplayer.output.at.AtPluginService);
	}

	@Test
	public void anOutputChosenButNotInstalledFallsBackToTheDefault() {
		unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication()).edit()
				.putString("output_speaker", "com.lanvobex.audioplayer/output.gone").commit();
		stopService();
		startService();
		assertEquals(core.getPluginManager().getNativePluginByName("com.lanvobex.audioplayer/output.osl").id, core.getForegroundHelper().getReadyPipeline().getOutputId());
	}

	@Test
	public void unmountingTheStorageOfThePlayingTrackPauses() throws Exception {
		play(track("m.mp3", 60));
		// Another storage leaving doesn't touch the track
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.parse("file:///storage/OTHER-CARD")));
		waitFor(() -> true);
		assertEquals(1, core.getPlayerState());
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_MEDIA_UNMOUNTED, Uri.fromFile(RuntimeEnvironment.getApplication().getCacheDir())));
		waitFor(() -> core.getPlayerState() == 2);
	}

	@Test
	public void theMasterVolumeCommandsSetAndStepTheMusicStream() {
		android.media.AudioManager am = (android.media.AudioManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.AUDIO_SERVICE);
		int max = am.getStreamMaxVolume(android.media.AudioManager.STREAM_MUSIC);
		core.getPlayerCmdBus().post(R.id.cmd_player_set_master_volume, Float.floatToRawIntBits(0.5f), 0, null);
		waitFor(() -> am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == Math.round(max * 0.5f));
		core.getPlayerCmdBus().post(R.id.cmd_player_adjust_master_volume, 1, 0, null);
		waitFor(() -> am.getStreamVolume(android.media.AudioManager.STREAM_MUSIC) == Math.round(max * 0.5f) + 1);
	}
}
