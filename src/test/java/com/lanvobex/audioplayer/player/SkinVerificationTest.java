package com.lanvobex.audioplayer.player;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.os.Looper;

import com.lanvobex.audioplayer.PowerampAPIActivity;

import java.io.File;
import java.security.MessageDigest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLog;

/**
 * Skin verification: the SKIN_VERIFIED broadcast to the internal receiver and the API's START_SKIN_VERIFICATION.
 * The signer is read from the skin's signing certificate; the trust rules are not in the tree, so no skin passes.
 */
@RunWith(RobolectricTestRunner.class)
public class SkinVerificationTest {
	private static final String SKIN = "org.example.skin.slate";
	private static final byte[] CERT = "invented certificate of the slate skin".getBytes();

	private static String installSkin() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = SKIN;
		SigningInfo signing = Shadow.newInstanceOf(SigningInfo.class);
		org.robolectric.shadows.ShadowSigningInfo shadow = Shadow.extract(signing);
		shadow.setSignatures(new Signature[] {new Signature(CERT)});
		info.signingInfo = signing;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		StringBuilder hex = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-256").digest(CERT)) hex.append(String.format("%02x", b));
		return hex.toString();
	}

	private static boolean logged(String text) {
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("InternalAPIReceiver")) if (item.msg.contains(text)) return true;
		return false;
	}

	private static void skinVerified(String pak, String key) {
		RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.lanvobex.audioplayer.SKIN_VERIFIED").setPackage(RuntimeEnvironment.getApplication().getPackageName())
				.putExtra("target_pak", pak).putExtra("target_signer_key", key).putExtra("target_skin_style_id", 3));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void skinVerifiedWithItsSignersKeyReachesTheVerifierWhichTrustsNone() throws Exception {
		String key = installSkin();
		skinVerified(SKIN, key);

		assertTrue(logged("DISCARD not trusted pak=" + SKIN + " signerKey=" + key));
		assertFalse(logged("ACCEPTED"));
		assertFalse(new File(RuntimeEnvironment.getApplication().getFilesDir(), "fsprefs/skins").exists());
	}

	@Test
	public void anotherKeyOrAnUnknownPackageIsDiscardedBeforeTheVerifier() throws Exception {
		installSkin();
		skinVerified(SKIN, "00ff");
		assertTrue(logged("signer-key mismatch pak=" + SKIN + " token=00ff"));

		skinVerified("org.example.absent", "00ff");
		assertTrue(logged("can't resolve signer pak=org.example.absent"));
		assertFalse(logged("not trusted"));
	}

	@Test
	public void apiStartSkinVerificationSendsNoSkinVerified() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		installSkin();
		Intent start = new Intent(app, PowerampAPIActivity.class).setAction("com.lanvobex.audioplayer.START_SKIN_VERIFICATION").putExtra("pak", SKIN);
		assertTrue(Robolectric.buildActivity(PowerampAPIActivity.class, start).create().get().isFinishing());
		shadowOf(Looper.getMainLooper()).idle();

		for (Intent sent : shadowOf(app).getBroadcastIntents()) assertFalse("com.lanvobex.audioplayer.SKIN_VERIFIED".equals(sent.getAction()));
	}
}
