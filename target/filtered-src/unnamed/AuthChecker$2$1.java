package unnamed;

import android.content.Context;

final class AuthChecker$2$1 extends ApiCallback
{

    final AuthChecker$2 parent;

    @Override
    public final void onError(ApiError apierror)
    {
        // An unauthorized exchange still finishes the flow, only without a token. Other errors use
        // the default handling and do not finish.
        if (apierror.getErrorType().equals("unauthorized"))
        {
            parent.checker.finish();
            return;
        } else
        {
            super.onError(apierror);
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

    AuthChecker$2$1(AuthChecker$2 parentCallback, Context context)
    {
        super(context);
        parent = parentCallback;
    }
}
