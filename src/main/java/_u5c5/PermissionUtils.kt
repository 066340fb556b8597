package _u5c5

import android.content.Context
import android.content.pm.PackageManager
import android.os.Build

object PermissionUtils {
	/** True when the app's language is Russian. */
	@JvmStatic fun isRuLocale(context: Context): Boolean = context.resources.configuration.locales[0].language == "ru"

	/** True when the app may write anywhere on shared storage: all-files access from Android 11, the write permission before. */
	@JvmStatic fun hasAllFilesAccess(context: Context): Boolean =
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) android.os.Environment.isExternalStorageManager()
		else context.checkSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_GRANTED

	/** True when the app may read the music on shared storage. */
	@JvmStatic fun hasStoragePermission(context: Context): Boolean {
		val permission = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) "android.permission.READ_MEDIA_AUDIO"
			else "android.permission.READ_EXTERNAL_STORAGE"
		return context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED
	}
}
