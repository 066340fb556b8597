package ru.melrano.sdakit.core.di.platform;

import _u5c5.ZH;
import _u5c5.my;

import androidx.annotation.Keep;

import java.util.Map;

/**
 * This is just a simple wrapper to avoid assignment or adding element to mapper.
 */
@Keep
public final class ApiResolver {

    private final Map apiProviders;

    public ApiResolver(Map apiProviders) {
        this.apiProviders = apiProviders;
        // extend() writes only to mutableProvides; getApiProviders still returns the map given to
        // the constructor.
        this.mutableProvides = my.w0(this.apiProviders);
    }

    private final Map mutableProvides;

    public static void getMutableProvides$annotations() {
    }

    /**
     * Returns registered provider for passed [cls].
     *
     * @throws [RuntimeException] if there is no provider for passed [cls] class registered.
     */
    private ApiProvider getProvider(Class<?> cls) {
        ApiProvider apiProvider =
                (ApiProvider) this.mutableProvides.get(cls);
        // A missing provider throws here rather than returning null.
        if (apiProvider == null) {
            throw new RuntimeException(ZH.w("API Provider not found for ", cls));
        }
        return apiProvider;
    }

    /**
     * Adds all providers from passed [with] mapper.  If some [apiProviders]'s class was added earlier it
     * will be replaced with a new [ApiProvider].
     */
    public final void extend(ApiResolver with) {
        ZH.Р(with, "with");
        // Entries from with replace existing ones for the same class; with itself is only read.
        this.mutableProvides.putAll(with.mutableProvides);
    }

    public final Map getApiProviders() {
        return this.apiProviders;
    }

    public final Map getMutableProvides() {
        return this.mutableProvides;
    }

    public final Api resolveApi(Class<?> cls) {
        ZH.Р(cls, "cls");
        ApiProvider provider = this.getProvider(cls);
        // provider.get() is called on every resolve; ApiRegistry keeps the result after the first
        // call.
        return (Api) provider.get();
    }
}
