package ru.melrano.sdakit.core.platform.domain.volume

import androidx.annotation.Keep

/**
 * Volume level in percent.
 */
@Keep
data class Volume(val percent: Int)
