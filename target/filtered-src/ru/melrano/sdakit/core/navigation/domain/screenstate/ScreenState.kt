package ru.melrano.sdakit.core.navigation.domain.screenstate

import androidx.annotation.Keep

/**
 * Describes the state of the screen.
 *
 * @param screenType the [ScreenType] of the screen.
 * @param orientationType the [OrientationType] of the screen.
 */
@Keep
data class ScreenState(
    val screenType: ScreenType = ScreenType.ORDINARY,
    val orientationType: OrientationType = OrientationType.DEFAULT
)
