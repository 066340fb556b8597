package common

/** Defaults of the album art sources. */
object FeatureDefaults {
	@JvmField val folderArt = true
	@JvmField val tagArt = true
	@JvmField val multiArt = false
}
