package common

import unnamed.RestLibrary

/** The REST library of this application: its data is served under "<package>.data". */
class AppRestLibrary : RestLibrary("com.lanvobex.audioplayer") {
	/** The lists register their pages under the library's own class. */
	override fun getEntityClass(): Class<*> = RestLibrary::class.java
}
