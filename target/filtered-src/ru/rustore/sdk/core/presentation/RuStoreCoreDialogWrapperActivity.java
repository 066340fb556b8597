package ru.rustore.sdk.core.presentation;

import common.ActiveCallback;
import common.AvailabilityHolder;
import common.BundleExtensions;
import common.Checks;
import common.PendingCallback;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.os.ResultReceiver;
import android.util.Log;

import ru.rustore.sdk.billingclient.model.availability.PurchaseAvailabilityResult;

public final class RuStoreCoreDialogWrapperActivity extends Activity {
    public static final int REQUEST_CODE = 0;

    public ResultReceiver resultReceiver;

    public static final class CallbackResultReceiver extends ResultReceiver {

        public final AvailabilityHolder callback;

        public CallbackResultReceiver(AvailabilityHolder availabilityHolder) {
            // With a null handler, results are delivered on the thread that sends them instead of
            // being posted to a looper.
            super(null);
            this.callback = availabilityHolder;
        }

        @Override // android.os.ResultReceiver
        public final void onReceiveResult(int i, Bundle bundle) {
            super.onReceiveResult(i, bundle);
            AvailabilityHolder availabilityHolder = this.callback;
            availabilityHolder.getClass();
            PurchaseAvailabilityResult result = null;
            // API 33 and later use the type-checked bundle lookup; older versions use the untyped
            // getParcelable.
            if (Build.VERSION.SDK_INT >= 33) {
                if (bundle != null) {
                    result = (PurchaseAvailabilityResult) BundleExtensions.getAvailabilityResult(bundle);
                }
            } else if (bundle != null) {
                result = (PurchaseAvailabilityResult) bundle.getParcelable("PURCHASE_AVAILABILITY_RESULT_KEY");
            }
            // A null bundle or a missing result key throws here instead of completing the
            // callback.
            if (result == null) {
                throw new IllegalArgumentException("Required value was null.".toString());
            }
            PendingCallback pendingCallback = availabilityHolder.listener;
            Checks.checkNotNullParameter("<this>", pendingCallback);
            ActiveCallback activeCallback = (ActiveCallback) pendingCallback;
            // Only a still-active callback is completed; a cancelled or already completed one is
            // left untouched.
            if (activeCallback.isActive()) {
                activeCallback.complete(result);
            }
        }
    }

    @Override // android.app.Activity
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the request started in onCreate is handled; the result code and extras are passed
        // through unchanged before finishing.
        if (requestCode == 0) {
            Bundle extras = data != null ? data.getExtras() : null;
            Log.d("RuStoreCoreDialogWrapperActivity", "Finishing RuStoreCoreDialogWrapperActivity");
            ResultReceiver resultReceiver = this.resultReceiver;
            if (resultReceiver != null) {
                resultReceiver.send(resultCode, extras);
                finish();
                return;
            }
            Checks.throwUninitialized("resultReceiver");
            throw null;
        }
    }

    @Override // android.app.Activity
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The receiver is read on every creation, so a recreated activity can still deliver the
        // result.
        Parcelable parcelableExtra = getIntent().getParcelableExtra("RESULT_RECEIVER");
        if (parcelableExtra == null) {
            throw new IllegalArgumentException("Required value was null.".toString());
        }
        this.resultReceiver = (ResultReceiver) parcelableExtra;
        // The confirmation intent is launched only on first creation, so recreation does not open
        // the dialog a second time.
        if (savedInstanceState == null) {
            Parcelable parcelableExtra2 = getIntent().getParcelableExtra("CONFIRMATION_PENDING_INTENT");
            if (parcelableExtra2 != null) {
                PendingIntent pendingIntent = (PendingIntent) parcelableExtra2;
                try {
                    startIntentSenderForResult(pendingIntent.getIntentSender(), REQUEST_CODE, null, 0, 0, 0);
                    return;
                } catch (ActivityNotFoundException unused) {
                    Log.d("RuStoreCoreDialogWrapperActivity", "Finishing RuStoreCoreDialogWrapperActivity");
                    ResultReceiver resultReceiver = this.resultReceiver;
                    if (resultReceiver != null) {
                        // If nothing can handle the intent, result code 2 is sent with no bundle
                        // and the activity closes.
                        resultReceiver.send(2, null);
                        finish();
                        return;
                    } else {
                        Checks.throwUninitialized("resultReceiver");
                        throw null;
                    }
                } catch (IntentSender.SendIntentException e) {
                    throw rethrow(e);
                }
            } else {
                throw new IllegalArgumentException("Required value was null.".toString());
            }
        }
    }

    // Rethrows a checked exception without declaring it.
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast is erased, so the original checked exception propagates unchanged; the return
        // type only lets callers write throw.
        throw (T) thrown;
    }
}
