package ru.melrano.sdakit.core.graphics.config

import androidx.annotation.Keep
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

/**
 * The policy describing what image URLs are considered valid.
 */
@Keep
sealed class ImageUrlValidationPolicy {

    /**
     * Validates image [url] and returns [ValidationStatus]
     */
    abstract fun getValidationStatus(
        url: String,
        checkHashFlag: CheckHashFeatureFlag
    ): ValidationStatus

    companion object {
        /**
         * This returns null for anything that okhttp cannot parse as an http or https URL. Only
         * the host is kept, so the path and port are ignored.
         */
        private fun String.toHost(): String? {
            return toHttpUrlOrNull()?.host
        }
    }

    /**
     * Validation status of url for image download
     */
    @Keep
    enum class ValidationStatus {

        /**
         * Image url is valid
         */
        VALID,

        /**
         * Image url is not valid
         */
        NOT_VALID,

        /**
         * Image url valid only if there is a hash for this domain
         */
        CHECK_HASH_REQUIRED
    }

    /**
     * No validation policy. All URLs are valid.
     */
    @Keep
    object NoValidationPolicy : ImageUrlValidationPolicy() {
        override fun getValidationStatus(
            url: String,
            checkHashFlag: CheckHashFeatureFlag
        ): ValidationStatus {
            return ValidationStatus.VALID
        }
    }

    /**
     * Validation policy using a [whitelist] of hosts and a [grayList] of hosts for checking hash.
     */
    @Keep
    data class HostWhiteList(
        val whitelist: List<String>,
        val grayList: List<String>
    ) : ImageUrlValidationPolicy() {
        private val whiteHostsSet: HashSet<String> = whitelist.mapNotNull { it.toHost() }.toHashSet()
        private val grayHostsSet: HashSet<String> = grayList.mapNotNull { it.toHost() }.toHashSet()

        override fun getValidationStatus(
            url: String,
            checkHashFlag: CheckHashFeatureFlag
        ): ValidationStatus {
            val host = url.toHost()
            return when {
                // The whitelist wins regardless of flags. An unparseable url has a null host,
                // which these sets never contain.
                whiteHostsSet.contains(host) -> ValidationStatus.VALID
                !checkHashFlag.isEnabled() -> ValidationStatus.NOT_VALID
                // With the gray list off, every non-whitelisted host falls back to a hash check.
                !checkHashFlag.grayListEnabled() -> ValidationStatus.CHECK_HASH_REQUIRED
                grayHostsSet.contains(host) -> ValidationStatus.CHECK_HASH_REQUIRED
                else -> ValidationStatus.NOT_VALID
            }
        }
    }

    /**
     * Validation policy using hosts from [whitelistProvider]; other hosts require a hash check when it is enabled.
     */
    @Keep
    data class HashCheckValidationPolicy(val whitelistProvider: () -> List<String>) :
        ImageUrlValidationPolicy() {

        override fun getValidationStatus(
            url: String,
            checkHashFlag: CheckHashFeatureFlag
        ): ValidationStatus {
            // The provider is re-read and the set rebuilt on every call, so whitelist changes
            // apply at once.
            val host = whitelistProvider().mapNotNull { it.toHost() }.toHashSet()

            return when {
                host.contains(url.toHost()) -> ValidationStatus.VALID
                // Unlike HostWhiteList, a disabled flag here makes every host valid.
                checkHashFlag.isEnabled() -> ValidationStatus.CHECK_HASH_REQUIRED
                else -> ValidationStatus.VALID
            }
        }
    }

}
