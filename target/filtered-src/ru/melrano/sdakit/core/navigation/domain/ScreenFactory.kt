package ru.melrano.sdakit.core.navigation.domain

import android.os.Bundle

import androidx.annotation.Keep
import androidx.fragment.app.B

/**
 * Фабрика, создающая экраны для добавления в навигацию
 */
@Keep
interface ScreenFactory {

    /**
     * Returns a non-null B built from params; null is not allowed.
     */
    fun createScreen(params: ScreenParams): B

    @Keep
    data class ScreenParams(
        val args: Bundle
    )
}
