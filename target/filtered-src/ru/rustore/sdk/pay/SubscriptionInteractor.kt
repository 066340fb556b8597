package ru.rustore.sdk.pay

import android.content.Intent
import ru.rustore.sdk.core.tasks.Task
import ru.rustore.sdk.pay.internal.PaymentFlow
import ru.rustore.sdk.pay.internal.SubscriptionController
import ru.rustore.sdk.pay.internal.SubscriptionMapper
import ru.rustore.sdk.pay.internal.asTask
import ru.rustore.sdk.pay.internal.presentation.ui.PayActivity
import ru.rustore.sdk.pay.model.ProductId
import ru.rustore.sdk.pay.model.SdkTheme
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.observable.map
import ru.rustore.sdk.reactive.observable.subscribeOn
import ru.rustore.sdk.reactive.observable.takeFirst

class SubscriptionInteractor internal constructor(
    private val controller: SubscriptionController
) {

    fun update(
        productId: ProductId,
        sdkTheme: SdkTheme = SdkTheme.LIGHT,
    ): Task<SubscriptionUpdateResult> {
        // Old payment state is cleared first. The new flow and theme are stored before
        // startActivity, so they are in place when PayActivity starts.
        controller.paymentStateCleaner.clear()
        controller.paymentFlowInteractor.paymentFlowRepository.paymentFlowStorage.paymentFlow =
            PaymentFlow.SubscriptionUpdate(productId)
        controller.themeInteractor.themeRepository.theme.set(sdkTheme)

        val context = controller.contextHolder.context
        val intent = Intent(context, PayActivity::class.java)
        // NEW_TASK is needed because the holder's context need not be an Activity. Starting an
        // activity from a non-Activity context without this flag throws.
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        intent.putExtra("SDK_THEME_TAG", sdkTheme)
        intent.putExtra("START_DESTINATION_TAG", "START_DESTINATION_SUBSCRIPTION_UPDATE")
        context.startActivity(intent)

        // takeFirst completes the task with the first result the subject emits and ignores later
        // ones.
        return controller.paymentResultInteractor.paymentResultRepository.paymentResultStorage.resultSubject
            .observe()
            .subscribeOn(Dispatchers.io)
            .takeFirst()
            .map(SubscriptionMapper(controller))
            .asTask()
    }
}
