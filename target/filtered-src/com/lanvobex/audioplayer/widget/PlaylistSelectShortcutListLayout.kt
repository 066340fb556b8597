package com.lanvobex.audioplayer.widget

import shared.RestLibrary
import shared.AaProvider
import shared.ItemHolder
import shared.ArtworkHelper
import shared.PlaylistSource
import shared.ShortcutListBase
import shared.PlaylistCallback

import android.app.Application
import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.Checkable

import com.lanvobex.audioplayer.R
import com.lanvobex.utils.TUtils

open class PlaylistSelectShortcutListLayout : ShortcutListBase {
    constructor(context: Context, attrs: AttributeSet?, defStyle: Int, defStyleRes: Int) : super(
        context, attrs, defStyle, defStyleRes, DEFAULT_FLAGS)
    constructor(context: Context, attrs: AttributeSet?) : super(
        context, attrs, 0, 0, DEFAULT_FLAGS)

    @JvmField val artworkHelper = ArtworkHelper()

    /**
     * Acquires the artwork provider for as long as the view is attached. Each acquire must be
     * balanced by the release on detach.
     */
    public final override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        
        val context = context
        artworkHelper.apply {
            val aaProvider = context.applicationContext.getSystemService("__AAProvider") as AaProvider
            aaProvider.acquire()
            provider = aaProvider
        }
        refreshList()
    }

    public final override fun onDetachedFromWindow() {
        artworkHelper.apply {
            provider?.release()
            provider = null
        }
        super.onDetachedFromWindow()
    }

    final override fun onItemClick(u: ItemHolder) {
        val rootView = rootView
        val powerList = this.powerList
        if(null != powerList) {
            // Clicks are ignored unless scrollState is 0.
            if(powerList.scrollState == 0) {
                val adapter = this.listAdapter as PlaylistSource?
                if(null != adapter) {
                    // Throws if the root view has no checkable shuffle_button.
                    val shuffle = (rootView.findViewById<View>(R.id.shuffle_button) as Checkable).isChecked
                    val context = context
                    val application = if(context is Application) context else (context.applicationContext)
                    val restLibrary = application.getSystemService("RestLibrary") as RestLibrary?
                        ?: throw AssertionError()
                    val playlists = restLibrary.playlists

                    val playlistId = adapter.getPlaylistId(u.position)
                    val playlistName = adapter.getPlaylistName(u.position)
                    val playlistUri = playlists.getItemUriBuilder(playlistId, -1, -1).build()
                    // The playlist opens only for an id other than -1 with a name that has text.
                    // The URI is built before this check even when it is not used.
                    if (playlistId != -1L && TUtils.hasText(playlistName)) {
                        val playlistCallback = PlaylistCallback(6, this)
                        artworkHelper.openPlaylist(context, playlistUri, playlistName,
                            true, false,
                            shuffle, false,
                            playlistCallback)
                    }
                }
            }
        }
    }

    companion object {
        const val DEFAULT_FLAGS: Int = 0
    }
}
