package lib

import android.content.Context

import com.lanvobex.audioplayer.rest.RestProvider

import unnamed.RestLibrary

/** Where the track controller reads and writes the library for the tracks it plays. */
class ScanDecodeApi(@JvmField val context: Context, @JvmField val library: RestLibrary, @JvmField val provider: RestProvider)
