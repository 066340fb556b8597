package ru.rustore.sdk.pay

import android.content.Context
import ru.rustore.sdk.metrics.MetricsEvent
import ru.rustore.sdk.pay.internal.PayComponent
import ru.rustore.sdk.pay.model.ConsoleApplicationId
import ru.rustore.sdk.pay.model.RuStorePaymentException
import ru.rustore.sdk.reactive.core.Dispatchers
import ru.rustore.sdk.reactive.single.Single
import ru.rustore.sdk.reactive.single.onErrorReturn
import ru.rustore.sdk.reactive.single.subscribe
import ru.rustore.sdk.reactive.single.subscribeOn

class RuStorePayClientProvider {

    @Throws(RuStorePaymentException.RuStorePayClientAlreadyExist::class)
    fun provide(
        applicationContext: Context,
        id: ConsoleApplicationId?,
        options: Map<String, Any?>? = null,
    ): RuStorePayClient {
        // The lock makes the check and the creation of the single PayComponent one atomic step. A
        // second call throws; it never replaces the existing instance.
        val payComponent = synchronized(PayComponent.ComponentLock::class.java) {
            PayComponent.instance
                ?.let {
                    // Any existing instance makes this call fail, however it was created. The
                    // message tells the caller to remove the manifest provider if they want to
                    // initialize manually.
                    throw RuStorePaymentException.RuStorePayClientAlreadyExist("SDK Pay already initialized. " +
                            "If you want manual initialization, " +
                            "add tools:node=\"remove\" to RuStorePayContentProvider <provider> tag in your AndroidManifest.xml. ")
                }
                ?: PayComponent(
                    applicationContext,
                    id,
                    options
                ).also { PayComponent.instance = it }
        }

        // Reports SDK info metrics in the background, ignoring any failure.
        Single.from<Unit> {
            val sdkInfoReporter = payComponent.sdkInfoReporter
            val sdkInfo = sdkInfoReporter.sdkInfoRepository.dataSource.getSdkInfo()
            val params = buildMap<String, String> {
                putAll(
                    mapOf(
                        "sdkName" to "ru.rustore.sdk:pay",
                        "sdkType" to sdkInfo.sdkType,
                        "sdkVersion" to "11.1.0"
                    )
                )
                // appVersion is added only when it is known, so a null version leaves the key out.
                sdkInfoReporter.appInfoRepository.appInfo.appVersion?.let { put("appVersion", it) }
                put("package_name", sdkInfoReporter.context.packageName)
            }
            // The inner send swallows its own errors, so a failed metrics request never fails the
            // outer Single.
            sdkInfoReporter.metricsClient
                .send(MetricsEvent("sdkInfo", params))
                .subscribeOn(Dispatchers.io)
                .onErrorReturn { }
                .subscribe { }
        }
            .subscribeOn(Dispatchers.io)
            .onErrorReturn { }
            .subscribe { }

        // The client is returned without waiting for the metrics report, which runs in the
        // background.
        return payComponent.rustorePayClient
    }
}
