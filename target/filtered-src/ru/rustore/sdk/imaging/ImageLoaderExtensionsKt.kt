@file:JvmName("ImageLoaderExtensionsKt")

package ru.rustore.sdk.imaging

import android.widget.ImageView

import ru.rustore.sdk.imaging.internal.m
import ru.rustore.sdk.imaging.model.ImageLoaderNotCreatedException
import ru.rustore.sdk.imaging.model.ImageRequest

fun ImageView.load(url: String, builder: ImageRequest.Builder.() -> Unit = {}) {
    (m.o
        ?: throw ImageLoaderNotCreatedException("To get an instance of the ImageLoader, you must first initialize it"))
        .n
        .value
        .a(
            ImageRequest.Builder(this, url)
                .apply(builder)
                .build()
        )
}
