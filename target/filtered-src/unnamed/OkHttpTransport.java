package unnamed;

import okhttp3.Request;

public final class OkHttpTransport extends AbstractHttpTransport {

    public OkHttpTransport(String consumerKey, String consumerSecret) {
        super(consumerKey, consumerSecret);
    }

    @Override
    protected final HttpRequest wrapRequest(Object o) {
        return new OkHttpRequestAdapter((Request) o);
    }
}
