package ru.melrano.sdakit.core.utils.ssl;

import androidx.annotation.Keep;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.X509TrustManager;

/**
 * Trust manager built only on the base X509TrustManager interface, so it has no overloads that see
 * the connection.
 */
public final class CompositeX509TrustManager implements X509TrustManager {

    @Override
    public final void checkClientTrusted(
            X509Certificate[] chain,
            String authType
    ) {
        throw null;
    }

    @Override
    public final void checkServerTrusted(
            X509Certificate[] chain,
            String authType
    ) {
        throw null;
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        var acceptedIssuers = new ArrayList<X509Certificate>();
        throw null;
    }

    @Keep
    public final List checkServerTrusted(X509Certificate[] chain, String authType, String host) {
        throw null;
    }
}
