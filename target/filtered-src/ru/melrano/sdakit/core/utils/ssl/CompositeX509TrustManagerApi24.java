package ru.melrano.sdakit.core.utils.ssl;

import androidx.annotation.Keep;

import java.net.Socket;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * Extended variant whose Socket and SSLEngine overloads receive the live connection, so a check
 * can depend on it as well as on the chain.
 */
public final class CompositeX509TrustManagerApi24 extends X509ExtendedTrustManager {

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType) {
        throw null;
    }

    @Override
    public final void checkServerTrusted(
            X509Certificate[] chain, String authType) {
        throw null;
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        List<X509Certificate> acceptedIssuers = new ArrayList<>();
        throw null;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, Socket conn) {
        Objects.requireNonNull(chain, "chain");
        Objects.requireNonNull(authType, "authType");
        Objects.requireNonNull(conn, "conn");
        throw null;
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, Socket conn) {
        // Fails fast with the parameter name before the socket is dereferenced below.
        Objects.requireNonNull(chain, "chain");
        Objects.requireNonNull(authType, "authType");
        Objects.requireNonNull(conn, "conn");
        conn.getInetAddress().getHostName();
        throw null;
    }

    @Override
    public final void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine ssl) {
        Objects.requireNonNull(chain, "chain");
        Objects.requireNonNull(ssl, "ssl");
        throw null;
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine ssl) {
        // A null chain or engine is rejected before the engine's session is read below.
        Objects.requireNonNull(chain, "chain");
        Objects.requireNonNull(ssl, "ssl");
        ssl.getSession().getPeerHost();
        throw null;
    }

    @Keep
    public final List checkServerTrusted(X509Certificate[] chain, String authType, String host) {
        throw null;
    }
}
