/*
 * Lets code written against HttpRequest read and extend an OkHttp Request: method, URL, headers,
 * body bytes and content type. OkHttp requests are immutable, so adding a header replaces the held
 * request with a rebuilt one. getRawRequest returns whichever request is current, so it reflects
 * headers only when called after the addHeader calls.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.ProtocolException;

import okhttp3.Headers;
import okhttp3.Request;

public final class OkHttpRequestAdapter implements HttpRequest {
    private Request request;

    public OkHttpRequestAdapter(Request request) {
        this.request = request;
    }

    @Override
    public final String getMethod() {
        return request.method();
    }

    @Override
    public final String getUrl() {
        return request.url().toString();
    }

    @Override
    public final void addHeader(String name, String value) {
        // add, not set, keeps earlier values for a repeated name; getHeader then returns the last
        // one added.
        Headers moarHeaders = request.headers().newBuilder().add(name, value).build();
        // The new builder receives only headers, URL, method and body from the old request.
        request =
                new Request.Builder().headers(moarHeaders).url(request.url()).
                        method(request.method(), request.body()).build();
    }

    @Override
    public final String getHeader(String name) {
        return request.header(name);
    }

    @Override
    public final InputStream getBodyStream() throws EOFException, FileNotFoundException,
            InterruptedIOException, ProtocolException, RequestBodyException {
        // Allocated but never used
        new ByteArrayOutputStream((int) Math.max(0, this.request.body().contentLength()));
        // Copies the whole body into memory and streams from that copy; unlike getContentType,
        // this assumes the body is not null.
        BufferedBytes bytes = new BufferedBytes();
        this.request.body().writeTo(bytes);
        return bytes.asInputStream();

    }

    @Override
    public final String getContentType() {
        // Gives null when there is no body or the body declares no media type.
        return request.body() != null && request.body().contentType() != null
                ? request.body().contentType().toString() : null;
    }

    @Override
    public final Object getRawRequest() {
        return request;
    }
}
