package common

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.view.View

import java.io.File

import com.lanvobex.audioplayer.R

import unnamed.ClickActions

/**
 * Hands a view's click on to the ClickActions containers around it (ClickActions.ClickListener walks them, nearest
 * first). Each call answers whether one of them handled it.
 */
object ClickHelper {
	/** Whether a track change's flags say its artwork changed (bit 1). */
	@JvmStatic fun isArtworkChanged(changeFlags: Int): Boolean = (changeFlags and 1) != 0

	/** Whether RuStore's app is on the device. */
	@JvmStatic fun isRustoreInstalled(context: Context): Boolean = try {
		context.packageManager.getPackageInfo("ru.vk.store", 0) != null
	} catch (e: PackageManager.NameNotFoundException) {
		false
	}

	/** The icon of a store code (1 and 9 Google Play, 2 the website, 7 AppGallery, 8 RuStore); 0 for another. */
	@JvmStatic fun getStoreIcon(context: Context, store: Int): Int = when (store) {
		1, 9 -> R.drawable.gplay_icon_24dp
		2 -> R.mipmap.app_icon
		7 -> R.drawable.huawei_ag_24dp
		8 -> R.drawable.rustore_icon_24dp
		else -> 0
	}

	@JvmStatic fun handleClick(view: View): Boolean = ClickActions.ClickListener.onClick(view) != null
	@JvmStatic fun handleLongClick(view: View): Boolean = ClickActions.ClickListener.onLongClick(view) != null
	@JvmStatic fun consumeClick(view: View): Boolean = handleClick(view)
	@JvmStatic fun consumeLongClick(view: View): Boolean = handleLongClick(view)
	@JvmStatic fun consumesClick(view: View): Boolean = handleClick(view)
	@JvmStatic fun consumesLongClick(view: View): Boolean = handleLongClick(view)
	@JvmStatic fun performExtraClick(view: View): Boolean = handleClick(view)
	@JvmStatic fun notifyClicked(view: View): Boolean = handleClick(view)

	/** The folder [name] inside [dir], or null when there is no such folder. */
	@JvmStatic fun getChildDir(dir: File, name: String): File? {
		val child = File(dir, name)
		return if (child.isDirectory) child else null
	}

	/**
	 * Verifies skin package [pak] (the API's START_SKIN_VERIFICATION): its signer, read from its signing certificate,
	 * is put to the verifier, and a trusted one goes to the app's own receiver as SKIN_VERIFIED, which records it.
	 * Answers the verifier's state (1 trusted), 0 when the package has no signer.
	 */
	@JvmStatic fun startSkinVerification(flags: Int, activity: Activity, pak: String?): Int {
		val signer = SkinVerifier.resolveSigner(activity, pak) ?: return 0
		val state = SkinVerifier.INSTANCE.verify(pak, true, signer, _u5c5.BehaviorUtils.isTrusted(pak, signer))
		if (state == 1) {
			activity.sendBroadcast(Intent("com.lanvobex.audioplayer.SKIN_VERIFIED").setPackage(activity.packageName)
					.putExtra("target_pak", pak).putExtra("target_signer_key", signer.signerKey))
		}
		return state
	}
}
