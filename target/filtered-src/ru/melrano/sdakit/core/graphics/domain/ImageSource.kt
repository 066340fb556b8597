package ru.melrano.sdakit.core.graphics.domain

import androidx.annotation.Keep

@Keep
sealed class ImageSource {

    @Keep
    object NoImage : ImageSource()

    @Keep
    data class ResourceImage(val resourceId: Int) : ImageSource()

    @Keep
    data class SecureRemoteImage(val url: String, val hash: String?) : ImageSource()

    @Keep
    data class RemoteImage(val url: String) : ImageSource()

    @Keep
    data class CircleWithTextImage(
        val title: String,
        val backgroundId: Int
    ) : ImageSource()
}
