package common

import android.content.ComponentCallbacks2
import android.content.Context
import android.content.res.Resources
import android.graphics.Bitmap
import android.net.Uri
import android.os.ParcelFileDescriptor
import android.util.Log

import com.lanvobex.audioplayer.R

import java.io.File

import unnamed.AlbumArtResolver
import unnamed.BitmapLoader
import unnamed.BitmapUtils
import unnamed.MessageBus
import unnamed.RestLibrary
import unnamed.ResultCallback
import unnamed.TextureRef

/**
 * The application's album art loader, handed out as the "__AAProvider" service: the art cache of [BitmapLoader]
 * with the default art taken from the theme (defaultLowResAA/defaultHiResAA) and the art decoded from its source,
 * a file path or a content uri. An item the cache doesn't hold yet gets the art that [AlbumArtResolver] finds for it
 * (a cover in the art folders, its embedded picture, its folder's cover), else the not-found entry.
 */
class AlbumArtProvider(ctx: Context, theme: Resources.Theme, @JvmField val restLibrary: RestLibrary?) :
		BitmapLoader(ctx, themeDefault(theme, 0), themeDefault(theme, 1)) {

	/** The defaults last applied, low-res (small screens) and hi-res (large screens). */
	@JvmField var defaultLowRes = reqWidth
	@JvmField var defaultHiRes = reqHeight

	/** A picked art (the art picker's msg_aa_provider_reset_cache) drops every cached entry, the not-found ones too. */
	init {
		MessageBus.MessageBusHelper.subscribeBus(ctx, R.id.msg_bus_audioplayer_aa_provider) { _, msgId, _, _, _ -> if (msgId == R.id.msg_aa_provider_reset_cache) evictAll() }
	}

	/** Large screens (shorter side of 1024 px or more) use the hi-res default. */
	val isHiRes: Boolean
		get() = maxDimension >= 1024

	/** The player's current track, whose art the loader serves: [type] 1 a track, 2 an empty one, 0 none; [id] its id. */
	@JvmField var currentTrackType = 0
	@JvmField var currentTrackId = 0L

	fun setCurrentTrack(type: Int, id: Long) {
		currentTrackType = type
		currentTrackId = id
	}

	fun setDefaults(lowRes: Int, hiRes: Int) {
		updateSize(lowRes, hiRes)
	}

	/** From TRIM_MEMORY_MODERATE (and on a critical running level) every cached bitmap is dropped. */
	fun trimMemory(level: Int) {
		if (level >= ComponentCallbacks2.TRIM_MEMORY_MODERATE || level == ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL) {
			evictAll()
		}
	}

	override fun clear() {
		evictAll()
	}

	override fun getResources(): Resources = appContext.resources

	override fun decodeFromSource(request: TextureRef, source: String): Bitmap? {
		configureOptions(scaleContext, request.isHiRes())
		try {
			val pfd = if (source.startsWith("content:")) appContext.contentResolver.openFileDescriptor(Uri.parse(source), "r")
					else ParcelFileDescriptor.open(File(source), ParcelFileDescriptor.MODE_READ_ONLY)
			pfd?.use {
				return BitmapUtils.decodeScaled(it.fileDescriptor, null, scaleContext)
			}
		} catch (t: Throwable) {
			Log.w("AlbumArtProvider", "source=$source", t)
		}
		return null
	}

	/** Looks up the art of a library item on the loader's one worker thread (the resolver is not to be shared). */
	private val resolver by lazy { AlbumArtResolver(appContext, restLibrary ?: RestLibrary.get(appContext), AlbumArtResolver.SkipCheck.NO_OP) }

	override fun createRequest(callback: ResultCallback?): TextureRef = AlbumArtResolver.ResolveRequest(callback)

	/** The cache holds no source for the request's item ([TextureRef.type], [TextureRef.id]): the resolver looks for its art. */
	override fun onLoadFailed(request: TextureRef, what: Int) {
		val r = request as AlbumArtResolver.ResolveRequest
		configureOptions(scaleContext, request.isHiRes())
		val found = resolver.resolve(request.type, request.id, r, scaleContext)
		val path = r.outBitmapPath
		if ((found == 1 || found == 2) && path != null) onBitmapLoaded(r.outBitmap, scaleContext.originalWidth, scaleContext.originalHeight, request, path)
		else onBitmapLoaded(null, 0, 0, request, "__://AA_NOT_FOUND")
	}

	companion object {
		/** The theme's default art resource, 0 for low-res and 1 for hi-res; 0 when the theme has none. */
		@JvmStatic fun themeDefault(theme: Resources.Theme, index: Int): Int {
			val ta = theme.obtainStyledAttributes(intArrayOf(R.attr.defaultLowResAA, R.attr.defaultHiResAA))
			val res = ta.getResourceId(index, 0)
			ta.recycle()
			return res
		}
	}
}
