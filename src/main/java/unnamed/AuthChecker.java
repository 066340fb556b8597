package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Runs the login chain: load the channel if none is cached, then get or check a token, and end by
 * running the callback.
 */
public final class AuthChecker {

    final Context context;
    boolean cancelled;
    private final Runnable callback;

    public AuthChecker(Context context, Runnable callback) {
        this.context = context;
        this.callback = callback;
    }

    public final void start() {
        // The token check runs only after a fetched channel is stored, so it never sees a null
        // user on that path.
        if (SessionManager.getInstance().user == null) {
            Channel.fetch(context, new ApiCallback(context) {
                @Override
                public final void onSuccess(Object result) {
                    SessionManager.getInstance().user = (Channel) result;
                    Tracker.track(context, Tracker.TrackingEvent.VIEW_CHANNEL);
                    checkAccessToken();
                }
            });
        }
        else {
            checkAccessToken();
        }
    }

    final void checkAccessToken() {
        // An existing session skips all token work and finishes at once.
        if (SessionManager.getInstance().session == null) {
            ConfigStore store = SessionManager.getInstance().getConfig(context);
            // A configured consumer key selects the request-token flow instead of a stored access
            // token.
            boolean tokenless = store.consumerKey != null;

            if (tokenless) {
                // Request a token with the configured consumer credentials
                OAuthTokenRequest.requestToken(context, new RequestTokenCallback(this, context));
            }
            else {
                // Use the user's access token, if there is one
                AccessToken accessToken = (AccessToken) BaseApiRequest.load(SessionManager.getInstance().getPreferences(context), "access_token", "access_token", AccessToken.class);
                if (accessToken != null) {
                    // Get some info about the current user, and make sure the token is good
                    SessionManager.getInstance().accessToken = accessToken;
                    // The token is set on the session before the check and cleared again if the
                    // check fails.
                    ApiClient.verify(context, new ApiCallback(context) {
                        @Override
                        public final void onSuccess(Object result) {
                            ApiClient clientInfo = (ApiClient)result;
                            SessionManager.getInstance().setUserInfo(context, clientInfo);

                            finish();
                        }

                        @Override
                        public final void onError(ApiError error) {
                            // access token failed, so clear it
                            SessionManager.getInstance().accessToken = null;
                            SharedPreferences.Editor editor = SessionManager.getInstance().getPreferences(context).edit();
                            editor.remove("access_token");
                            // commit() writes synchronously, so the recheck below cannot reload
                            // the removed token.
                            editor.commit();

                            // Start over; with the stored token gone, this cannot loop on the same
                            // rejected token.
                            checkAccessToken();
                        }
                    });
                }
                else {
                    // No stored access token
                    finish();
                }
            }
        }
        else {
            finish();
        }
    }

    /**
     * Every successful path ends here by running the callback with no arguments.
     */
    final void finish() {
        callback.run();
    }
}

/**
 * Stores the request token as the site, then exchanges it with the consumer credentials for an
 * access token.
 */
final class RequestTokenCallback extends ApiCallback {

    final AuthChecker checker;

    RequestTokenCallback(AuthChecker checker, Context context) {
        super(context);
        this.checker = checker;
    }

    @Override
    public final void onSuccess(Object obj) {
        OAuthTokenRequest tokenRequest = (OAuthTokenRequest)obj;
        // Once cancelled, the response is dropped and the callback never runs.
        if (!checker.cancelled) {
            SessionManager.getInstance().site = tokenRequest;
            ConfigStore config = SessionManager.getInstance().getConfig(checker.context);
            ApiClient.exchangeToken(checker.context, config.consumerKey, config.consumerSecret, config.callbackUrl, new ExchangeTokenCallback(this, checker.context));
        }
    }
}

final class ExchangeTokenCallback extends ApiCallback
{

    final RequestTokenCallback parent;

    @Override
    public final void onError(ApiError error)
    {
        // An unauthorized exchange still finishes the flow, only without a token. Other errors use
        // the default handling and do not finish.
        if (error.getErrorType().equals("unauthorized"))
        {
            parent.checker.finish();
            return;
        } else
        {
            super.onError(error);
            return;
        }
    }

    @Override
    public final void onSuccess(Object obj)
    {
        obj = (AuthResult)obj;
        // A cancelled check stores nothing and skips the callback.
        if (!parent.checker.cancelled)
        {
            SessionManager.getInstance().setAccessToken(parent.checker.context, ((AuthResult) (obj)).token);
            SessionManager.getInstance().setUserInfo(parent.checker.context, (ApiClient)((AuthResult) (obj)).data);
            parent.checker.finish();
        }
    }

    ExchangeTokenCallback(RequestTokenCallback parentCallback, Context context)
    {
        super(context);
        parent = parentCallback;
    }
}
