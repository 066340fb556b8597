package ru.rustore.sdk.scoring

import android.content.Context
import ru.rustore.sdk.scoring.internal.di.DiContainer

public object ScoringManagerProvider {
    public fun provide(
        context: Context,
    ): ScoringManager {
        // The container is created once per process and shared by all callers
        val deps = synchronized(DiContainer.lock) {
            // Only the application context is kept, so a passed Activity is never retained by the
            // shared container.
            DiContainer.instance ?: DiContainer(
                context.applicationContext
            ).also { DiContainer.instance = it }
        }
        return deps.scoringManager.value
    }
}
