package ru.melrano.sdakit.core.di.platform;

import _u5c5.ZH;
import _u5c5.vG;

import androidx.annotation.Keep;

import java.util.HashMap;

/**
 * Keeps reference to all {@link Api}s and allows to register a new one and also to retrieve
 * existing APIs.
 */
@Keep
public final class ApiRegistry {

    private ApiRegistry() {
    }

    public static final ApiRegistry INSTANCE = new ApiRegistry();

    /**
     * [Class] to [Api] instance map.
     */
    private static final HashMap<Class<?>, Api> apis = new HashMap<>();

    /**
     * The class of base [Api] interface used for retrieve direct descendants of [Api].
     */
    private static final Class<Api> apiClass = Api.class;

    /**
     * Null until installResolver or setApiResolver runs; getApi throws while it is null.
     */
    private static ApiResolver apiResolver = null;

    /**
     * Returns the class inherited directly from [Api] interface using [interfaces]
     * to find it.
     *
     * If it is not found among the interfaces, the superclass is searched as well.
     *
     * @return direct inheritance from [Api] for passed [c] class.
     */
    private final Class<?> getDirectApiDescendant(Class<?> c) {
        // A class with no route to Api throws IllegalArgumentException instead of returning null.
        Class<?> directApiDescendant = getDirectApiDescendantInternal(c);
        if (directApiDescendant == null) {
            String message = c + " is not subclass of Api, this should not happen";
            throw new IllegalArgumentException(message.toString());
        }
        return directApiDescendant;
    }

    /**
     * Search order: c is Api itself, then c directly implements Api, then each interface
     * depth-first, then the superclass. Returns null when nothing leads to Api.
     */
    private final Class<?> getDirectApiDescendantInternal(Class<?> c) {
        if (ZH.x(c, apiClass)) {
            return c;
        }
        Class<?>[] interfaces = c.getInterfaces();
        ZH.H(interfaces, "interfaces");
        for (Class<?> it : interfaces) {
            if (ZH.x(it, apiClass)) {
                // Returns c, because c is the type directly below Api.
                return c;
            }
        }

        Class<?>[] interfaces2 = c.getInterfaces();
        ZH.H(interfaces2, "interfaces");
        // Without interfaces or a superclass there is nothing that can lead to Api
        if (interfaces2.length == 0 && c.getSuperclass() == null) {
            return null;
        }
        Class<?>[] interfaces3 = c.getInterfaces();
        ZH.H(interfaces3, "interfaces");
        for (Class<?> it2 : interfaces3) {
            // Returns it2 itself as soon as any route through it reaches Api.
            if (INSTANCE.getDirectApiDescendantInternal(it2) != null) {
                return it2;
            }
        }
        // The superclass is tried when none of the interfaces of c leads to Api.
        Class<?> superClass = c.getSuperclass();
        ZH.H(superClass, "superclass");
        return getDirectApiDescendantInternal(superClass);
    }

    /**
     * Clears inner [Api] map and [ApiResolver].
     */
    public final void clear() {
        apis.clear();
        // Dropping the resolver means getApi throws until a new one is installed.
        apiResolver = null;
    }

    /**
     * Returns [Api] for the passed [cls]. The main assumption is that there is an exactly one
     * interface inherited from the base [Api] interface for any [Api] interface in inheritance
     * hierarchy.
     *
     * If the api is not registered yet, it is resolved with the installed [ApiResolver] and registered.
     *
     * @throws [RuntimeException] if no [ApiResolver] is installed
     */
    public final Api getApi(Class<?> cls) {
        Api api;
        ZH.Р(cls, "cls");
        // The lookup key is the direct Api descendant of cls, the same key registerApi stores
        // entries under.
        vG entry = ZH.у(apis, getDirectApiDescendant(cls));
        Api api2 = (Api) (entry == null ? null : entry.B);
        if (api2 == null) {
            ApiResolver apiResolver2 = apiResolver;
            if (apiResolver2 == null) {
                throw new RuntimeException(ZH.w("No api resolver installed while trying to get api ", cls));
            } else {
                // The resolved api is registered, so the next call for the same key skips the
                // resolver.
                Api resolvedApi = apiResolver2.resolveApi(cls);
                INSTANCE.registerApi$ru_sberdevices_core_di(cls, resolvedApi);
                api = resolvedApi;
            }
        } else {
            api = api2;
        }
        return api;
    }

    /**
     * Installs passed apiResolver and makes it available.
     * If there is already some resolver installed, it is extended with the providers of
     * newApiResolver, which replace providers registered for the same classes.
     *
     * @param newApiResolver resolved to be installed
     */
    public final void installResolver(ApiResolver newApiResolver) {
        ZH.Р(newApiResolver, "newApiResolver");
        ApiResolver apiResolver2 = apiResolver;
        if (apiResolver2 == null) {
            // The first resolver is used as is; later ones are merged into it instead of replacing
            // it, so their providers win for the same class.
            apiResolver = newApiResolver;
        } else {
            apiResolver2.extend(newApiResolver);
        }
    }

    /**
     * Maps input [cls] to direct inheritance from base [Api] interface.
     *
     * @throws [RuntimeException] if [cls] was already registered.
     */
    public final void registerApi$ru_sberdevices_core_di(Class<?> cls, Api api) {
        ZH.Р(cls, "cls");
        ZH.Р(api, "api");
        // A second registration for the same cls throws RuntimeException.
        if (apis.containsKey(cls)) {
            throw new RuntimeException(
                    ZH.w("Trying to register Api, which was already registered: ", cls)
            );
        }
        Class<?> directApiDescendant = getDirectApiDescendant(cls);
        // Stored under the interface directly below Api, so subtypes along one line share a single
        // entry.
        apis.put(directApiDescendant, api);
    }

    public static void getApiResolver$annotations() {
    }

    public final ApiResolver getApiResolver() {
        return apiResolver;
    }

    public final void setApiResolver(ApiResolver apiResolver2) {
        apiResolver = apiResolver2;
    }

}
