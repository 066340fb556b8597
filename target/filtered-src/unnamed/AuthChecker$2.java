package unnamed;

import android.content.Context;

/**
 * Stores the request token as the site, then exchanges it with the consumer credentials for an
 * access token.
 */
final class AuthChecker$2 extends ApiCallback {

    final AuthChecker checker;

    AuthChecker$2(AuthChecker authchecker, Context context) {
        super(context);
        checker = authchecker;
    }

    @Override
    public final void onSuccess(Object obj) {
        OAuthTokenRequest oauthtokenrequest = (OAuthTokenRequest)obj;
        // Once cancelled, the response is dropped and the callback never runs.
        if (!checker.cancelled) {
            SessionManager.getInstance().site = oauthtokenrequest;
            ConfigStore configstore = SessionManager.getInstance().getConfig(checker.context);
            ApiClient.exchangeToken(checker.context, configstore.consumerKey, configstore.consumerSecret, configstore.callbackUrl, new AuthChecker$2$1(this, checker.context));
        }
    }
}
