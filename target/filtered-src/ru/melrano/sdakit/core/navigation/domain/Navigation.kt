package ru.melrano.sdakit.core.navigation.domain

import _u5c5.fY
import _u5c5.pm

import androidx.annotation.Keep
import androidx.fragment.app.B

import io.reactivex.Observable

/**
 * Позволяет возвращаться между экранами, открывать и закрывать шторку
 */
@Keep
interface Navigation {

    /**
     * Состояние шторки
     */
    fun getState(): fY<out State>

    /**
     * Состояние шторки
     */
    fun getStateObservable(): Observable<out State>

    /**
     * Включение/выключение мини-панели
     */
    fun getRequiredTinyState(): fY<out RequiredTinyPanelState>

    /**
     * Состояние шторки, которое было выставлено
     */
    fun getRequiredScreenState(): fY<*>

    /**
     * События о закрытии шторки
     */
    fun getCloseEvents(): pm

    /**
     * События о сворачивании шторки
     */
    fun getCollapseEvent(): pm

    /**
     * Получение хост-фрагмента
     */
    fun getHostFragment(): B

    /**
     * Возвращает экран Navigator по id
     * @param screenId - идентификатор экрана
     */
    fun getScreen(screenId: String): B?

    /**
     * Показать экран
     */
    fun showScreen(request: NavigationRequest)

    /**
     * Перейти к уже открытому экрану
     */
    fun showExistedScreen(screenId: String)

    /**
     * Закрыть экран
     */
    fun closeScreen(screenId: String)

    /**
     * Закрыть последний открытый экран
     */
    fun closeTopScreen()

    /**
     * Закрыть все экраны
     */
    fun closeAll()

    /**
     * Нет ли открытых экранов в навигации
     */
    fun isEmpty(): Boolean

    /**
     * Параметры запроса для открытия экрана
     * @param screenId - идентификатор экрана
     * @param params - параметры экрана
     * @param screenFactory - фабрика экранов
     * @param replacedScreenId - идентификатор заменяемого экрана
     * @param removeScreenId - идентификатор экрана, который требуется закрыть
     */
    @Keep
    data class NavigationRequest(
        val screenId: String,
        val params: ScreenFactory.ScreenParams,
        val screenFactory: ScreenFactory,
        val replacedScreenId: String? = null,
        val removeScreenId: String? = null
    )

    /**
     * Состояние шторки
     */
    @Keep
    enum class State {
        /**
         * Declaration order fixes ordinals: Closed is 0 and Opened is 1. Reordering changes
         * ordinal and compareTo results.
         */
        Closed,
        Opened
    }

    /**
     * Включение/выключение мини-панели
     */
    @Keep
    enum class RequiredTinyPanelState {
        Shown,
        Hidden,
        /**
         * A third state beside Shown and Hidden, so a when over this enum must handle it too.
         */
        Undefined
    }
}
