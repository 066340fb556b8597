package _u5c5

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log

object PathUtils {
	/** The last segment of [path], after its last '/'. */
	@JvmStatic fun getFileName(path: String): String = path.substring(path.lastIndexOf('/') + 1)

	/** True when [path] names no file of the file system: a URI with a scheme, or a path not starting at the root. */
	@JvmStatic fun isVirtualPath(path: String): Boolean = path.contains("://") || !path.startsWith("/")

	/**
	 * Opens the mail app on a message with [subject] and [body]; [withVersion] adds the app's version to the body,
	 * [newTask] starts it in a new task.
	 */
	@JvmStatic fun composeEmail(context: Context, subject: String, body: StringBuilder, withVersion: Boolean, newTask: Boolean) {
		if (withVersion) body.append("\n\n").append(context.packageName).append(' ').append(AppUtils.appVersionName(context))
		val intent = Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"))
			.putExtra(Intent.EXTRA_SUBJECT, subject)
			.putExtra(Intent.EXTRA_TEXT, body.toString())
		if (newTask) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
		try {
			context.startActivity(intent)
		} catch (e: Exception) {
			Log.e("PathUtils", "", e)
		}
	}
}
