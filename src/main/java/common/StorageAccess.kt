package common

import android.content.Context
import android.os.Build
import android.os.Environment

/** Access to the shared storage where the music is. */
object StorageAccess {
	/** From Android 11 on, reading all music folders needs all-files access. */
	@JvmStatic fun isRequired(context: Context): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ManageStorage.isDeclared(context)

	/** True when the app works in all-files mode (its manifest asks for all-files access). */
	@JvmStatic fun hasAllFiles(context: Context): Boolean = ManageStorage.isDeclared(context)

	@JvmStatic fun isGranted(context: Context): Boolean =
		Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager()
}
