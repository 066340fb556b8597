package com.lanvobex.audioplayer.preference

import android.content.Context
import android.util.AttributeSet

open class RedirectPreference @JvmOverloads constructor(context: Context,
                                                        attrs: AttributeSet?,
                                                        persistent: Boolean = false,) : RawTextPreference(context, attrs, persistent) {
    /**
     * Only stores the key; it is applied as the dependency once the preference is attached.
     */
    fun setDependencyRaw(key: String?) {
        dependencyKey = key
    }

    override fun onAttachedToHierarchy() {
        super.onAttachedToHierarchy()
        // Runs after super, so the preference is already in the hierarchy when the key is applied.
        if (dependencyKey != null) {
            dependency = dependencyKey
        }
    }

    private var dependencyKey: String? = null
}
