package common

import android.content.Context
import android.content.pm.PackageManager

object ManageStorage {
	/** True when the manifest asks for MANAGE_EXTERNAL_STORAGE. */
	@JvmStatic fun isDeclared(context: Context): Boolean {
		return try {
			val info = context.packageManager.getPackageInfo(context.packageName, PackageManager.GET_PERMISSIONS)
			info.requestedPermissions?.contains("android.permission.MANAGE_EXTERNAL_STORAGE") == true
		} catch (e: PackageManager.NameNotFoundException) {
			false
		}
	}
}
