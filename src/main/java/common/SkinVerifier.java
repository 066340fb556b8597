package common;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.os.Build;

import java.io.File;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Verifies a skin package by its signer, read from the package's signing certificate. The rules that make a signer
 * trusted are not in the tree, so this verifier trusts none: verify answers 0 (not trusted) for every skin, as the
 * licence checks refuse. A trusted skin is recorded in the verifier's file ("skins" in the fsprefs folder) under
 * buildPath(pak, signerKey, ".v").
 */
public final class SkinVerifier {
	public static final SkinVerifier INSTANCE = new SkinVerifier();

	private FsPrefs prefs;

	private SkinVerifier() {
	}

	/** The signer of package pak: the SHA-256 of its (first current) signing certificate; null when it isn't installed or is unsigned. */
	public static SignerInfo resolveSigner(Context context, String pak) {
		if (pak == null) {
			return null;
		}
		try {
			Signature[] signers;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
				PackageInfo info = context.getPackageManager().getPackageInfo(pak, PackageManager.GET_SIGNING_CERTIFICATES);
				signers = info.signingInfo != null ? info.signingInfo.getApkContentsSigners() : null;
			} else {
				signers = context.getPackageManager().getPackageInfo(pak, PackageManager.GET_SIGNATURES).signatures;
			}
			if (signers == null || signers.length == 0) {
				return null;
			}
			byte[] digest = MessageDigest.getInstance("SHA-256").digest(signers[0].toByteArray());
			StringBuilder sb = new StringBuilder(digest.length * 2);
			for (byte b : digest) {
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			}
			return new SignerInfo(sb.toString());
		} catch (PackageManager.NameNotFoundException | NoSuchAlgorithmException e) {
			return null;
		}
	}

	/** The trust state of pak signed by signer: 1 trusted. No trust rules are in the tree: every skin answers 0. */
	public int verify(String pak, boolean interactive, SignerInfo signer, boolean soft) {
		return 0;
	}

	/** The verifier's file of trusted skins */
	public synchronized FsPrefs getPrefs() {
		if (prefs == null) {
			prefs = new FsPrefs(new File(_u5c5.FsPrefs.dir, "skins"));
		}
		return prefs;
	}

	/** The entry path of a skin's signer: pak/signerKey + suffix; null without pak or signer. */
	public static String buildPath(String pak, String signerKey, String suffix) {
		if (pak == null || pak.length() == 0 || signerKey == null || signerKey.length() == 0) {
			return null;
		}
		return pak + '/' + signerKey + suffix;
	}
}
