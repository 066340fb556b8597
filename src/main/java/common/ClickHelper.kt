package common

import android.view.View

import java.io.File

import unnamed.ClickActions

/**
 * Hands a view's click on to the ClickActions containers around it (ClickActions.ClickListener walks them, nearest
 * first). Each call answers whether one of them handled it.
 */
object ClickHelper {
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
}
