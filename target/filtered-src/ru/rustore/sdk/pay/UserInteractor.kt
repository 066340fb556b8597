package ru.rustore.sdk.pay

import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.internal.AuthorizationStatusQuery
import ru.rustore.sdk.pay.internal.DefaultStatusHandler
import ru.rustore.sdk.pay.internal.StatusMapper
import ru.rustore.sdk.pay.internal.UserController
import ru.rustore.sdk.pay.internal.asTask
import ru.rustore.sdk.reactive.single.map
import ru.rustore.sdk.reactive.single.onErrorReturn

class UserInteractor internal constructor(
    private val controller: UserController
) {

    fun getUserAuthorizationStatus(): Task<UserAuthorizationStatus> {
        val userComponents = controller.userComponents
        val statusSource = userComponents.authorizationStatusSource
        // Any error from the request or the mapping becomes a status through DefaultStatusHandler,
        // so the task reports a fallback status instead of failing.
        return statusSource
            .request(AuthorizationStatusQuery(statusSource))
            .map(StatusMapper(userComponents.statusFactory))
            .onErrorReturn(DefaultStatusHandler)
            .asTask()
    }
}
