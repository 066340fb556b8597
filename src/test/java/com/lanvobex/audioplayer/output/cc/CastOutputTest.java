package com.lanvobex.audioplayer.output.cc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.SharedPreferences;

import com.google.android.gms.cast.MediaMetadata;
import com.google.android.gms.cast.MediaStatus;
import com.google.android.gms.cast.framework.ShadowCastDevice;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.PlayerServiceHarness;
import com.lanvobex.widget.MsgBusSubscriber;

import common.OutputMeta;

import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.AudioRouter;

/** The cast output, chosen in the output settings, plays through the cast device stand-in of stubs/. */
@RunWith(RobolectricTestRunner.class)
public class CastOutputTest extends PlayerServiceHarness {

	/** Chooses the cast output for every route, starts the player on a library track and connects the device. */
	private CcPluginService playOnTheDevice() throws Exception {
		SharedPreferences prefs = unnamed.TypedPrefsManager.getPrefs(RuntimeEnvironment.getApplication());
		for(int route = 0; route < 5; route++) {
			prefs.edit().putString("output_" + AudioRouter.routeToName(route), "com.lanvobex.audioplayer/output.cc").commit();
		}
		ShadowCastDevice.reset();
		startService();
		play(libraryTrack());
		waitFor(() -> core.getPlayerStateBus().getObjectState(R.id.state_player_track) != null);
		// A route to the device is chosen: its session starts and the output goes on in it
		ShadowCastDevice.connect();
		waitFor(() -> ShadowCastDevice.mediaStatus() != null);
		return (CcPluginService)core.getPluginManager().getService("com.lanvobex.audioplayer/output.cc");
	}

	@Test
	public void castOutputChosenInTheSettingsLoadsThePlayingTrackIntoTheConnectedDevice() throws Exception {
		playOnTheDevice();

		assertTrue(ShadowCastDevice.messages.get(0), ShadowCastDevice.messages.get(0).contains("\"msg\":\"INIT\""));
		MediaStatus status = ShadowCastDevice.mediaStatus();
		assertEquals("Harbour Lights", status.getMediaInfo().getMetadata().getString(MediaMetadata.KEY_TITLE));
		assertTrue(status.getMediaInfo().getContentId(), status.getMediaInfo().getContentId().endsWith("/wav"));
		assertEquals(MediaStatus.PLAYER_STATE_PAUSED, status.getPlayerState());

		// The device fetches the stream: a WAV of what the core hands the output (stereo 16-bit at 44100 Hz here)
		java.net.HttpURLConnection http = (java.net.HttpURLConnection)new java.net.URL(status.getMediaInfo().getContentId()).openConnection();
		try(java.io.DataInputStream in = new java.io.DataInputStream(http.getInputStream())) {
			assertEquals("audio/wav", http.getContentType());
			byte[] header = new byte[44];
			in.readFully(header);
			java.nio.ByteBuffer b = java.nio.ByteBuffer.wrap(header).order(java.nio.ByteOrder.LITTLE_ENDIAN);
			assertEquals("RIFF", new String(header, 0, 4, StandardCharsets.ISO_8859_1));
			assertEquals(1, b.getShort(20));
			assertEquals(2, b.getShort(22));
			assertEquals(44100, b.getInt(24));
			assertEquals(16, b.getShort(34));
			in.readFully(new byte[4096]);
		} finally {
			http.disconnect();
		}
	}

	@Test
	public void onceTheDeviceSaysWhatItTakesAndItsReceiverConnectsThePlayersPauseAndResumeGoToIt() throws Exception {
		CcPluginService cc = playOnTheDevice();
		OutputMeta[] meta = new OutputMeta[1];
		core.getPlayerMsgBus().subscribe((MsgBusSubscriber)(bus, what, arg1, arg2, obj) -> {
			if(what == R.id.msg_player_output_meta_changed) meta[0] = (OutputMeta)obj;
		});
		ShadowCastDevice.messageCallback.onMessageReceived(null, "urn:x-cast:com.lanvobex.audioplayer", "{\"hi_res_audio_supported\":true,\"user_agent\":\"Receiver 1\"}");
		waitFor(() -> meta[0] != null);
		assertEquals("Stand-in speaker", meta[0].deviceName);
		assertTrue(meta[0].subtitle, meta[0].subtitle.startsWith("Stand-in 127.0.0.1\n") && meta[0].subtitle.contains("Receiver 1"));

		// The device's receiver opens the output's WebSocket
		try(Socket ws = new Socket(cc.deviceIp, cc.wsPort)) {
			ws.getOutputStream().write(("GET / HTTP/1.1\r\nHost: x\r\nUpgrade: websocket\r\nConnection: Upgrade\r\n"
					+ "Sec-WebSocket-Key: dGhlIHNhbXBsZSBub25jZQ==\r\nSec-WebSocket-Version: 13\r\n\r\n").getBytes(StandardCharsets.ISO_8859_1));
			InputStream in = ws.getInputStream();
			byte[] reply = new byte[512];
			String handshake = new String(reply, 0, in.read(reply), StandardCharsets.ISO_8859_1);
			assertTrue(handshake, handshake.contains("Sec-WebSocket-Accept: s3pPLMBiTxaQ9kYGzzhZRbK+xOo="));
			waitFor(() -> cc.connected);

			command(2, null);
			command(3, null);
			waitFor(() -> ShadowCastDevice.mediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PLAYING);
			command(2, null);
			waitFor(() -> ShadowCastDevice.mediaStatus().getPlayerState() == MediaStatus.PLAYER_STATE_PAUSED);
		}
	}

	@Test
	public void whenThePlayerStopsTheOutputStopsItsServersAndLetsTheDeviceGo() throws Exception {
		CcPluginService cc = playOnTheDevice();
		assertEquals(1, ShadowCastDevice.castListeners.size());
		String ip = cc.deviceIp;
		int port = cc.httpPort;

		controller.destroy();
		controller = null;
		waitForMain(() -> ShadowCastDevice.castListeners.isEmpty());
		assertEquals(null, cc.httpServer);
		assertEquals(null, cc.msgBus);
		assertEquals(0, cc.wsPort);
		try(Socket s = new Socket(ip, port)) {
			fail("the HTTP server still listens");
		} catch(java.net.ConnectException expected) {
		}
	}

	/** Runs the main looper until condition holds, for at most 20 s. */
	private static void waitForMain(java.util.function.BooleanSupplier condition) throws InterruptedException {
		for(long end = System.currentTimeMillis() + 20000; !condition.getAsBoolean(); Thread.sleep(10)) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
		}
	}
}
