/*
 * Shows a licence dialog in one of two forms: an expired notice with buy and already-purchased
 * buttons, or a could-not-verify notice with status details, support and retry. onCreate closes at
 * once if the app-settings-shown state is set. Otherwise it subscribes to the app state bus's
 * message bus and fills the content. A version-info-changed message closes the dialog when
 * AppLsHelper.valid is false. onNewIntent rebuilds the content, and onDestroy drops the
 * subscription.
 */
package com.lanvobex.audioplayer.dialogs;

import internal.ExpiredClickListener;
import internal.RetryClickListener;
import internal.SupportClickListener;
import common.AppConfig;
import _u5c5.AppLsHelper;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.utils.TUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;
import com.lanvobex.widget.base.DialogBehavior;
import com.lanvobex.widget.base.FastButton;

import java.util.Locale;

public class ExpiredActivity extends BaseDialogActivity {

    public static final int DEFAULT_FLAG;

    static {
        DEFAULT_FLAG = 0;
    }

    /**
     * NO_BUS marks "not subscribed", so onDestroy unsubscribes only after onCreate subscribed and
     * never does so twice.
     */
    public MsgBus mMsgBus3 = MsgBus.NO_BUS;

    @Override public void onBusMsg(final MsgBus msgBus, final int what, final int msgFlags, final int arg, final Object obj) {
        super.onBusMsg(msgBus, what, msgFlags, arg, obj);
        if(what == R.id.msg_version_info_changed && !AppLsHelper.valid){
            finish();
        }
    }

    @Override public final void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if(isFinishing()) return;

        StateBus state = StateBusHelper.fromContextMainThOrThrow(this, R.id.bus_app);
        // Finishing here happens before subscribing, so onDestroy has nothing to undo.
        if(state.getBooleanState(R.id.state_app_settings_shown)){
            finish();
            return;
        }

        mMsgBus3 = state.getStateMsgBus();
        mMsgBus3.subscribe(this);

        updateContent();
    }

    @Override public final void onDestroy() {
        if(mMsgBus3 != MsgBus.NO_BUS){
            mMsgBus3.unsubscribe(this);
            mMsgBus3 = MsgBus.NO_BUS;
        }

        super.onDestroy();
    }

    @Override public final void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);

        if(intent != null){
            updateContent();
        }
    }

    public final void updateContent() {
        // Either extra selects the could-not-verify form, but "ecvs" must be exactly "true", so
        // "TRUE" does not match.
        boolean invalid = getIntent().getBooleanExtra("ecv", false) || "true".equals(getIntent().getStringExtra("ecvs"));

        TextView message = (TextView)findViewById(R.id.text);
        FastButton button1 = (FastButton)findViewById(R.id.button1);
        FastButton button2 = (FastButton)findViewById(R.id.button2);
        FastButton button3 = (FastButton)findViewById(R.id.button3);

        // Buttons and the loading state are reset on every call because the same views are reused
        // each time a new intent refreshes the content.
        button1.setEnabled(true);
        button2.setEnabled(true);
        button3.setEnabled(true);
        DialogBehavior b = DialogBehavior.requireBehavior(this);
        b.setLoading(false);

        // Button3 starts hidden and is shown only in the could-not-verify branch.
        button3.setVisibility(View.GONE);

        if(invalid) {
            setTitle(R.string.poweramp_cant_verify);

            String statusInfo = AppConfig.statusInfo.value;
            if(statusInfo == null) statusInfo = "unknown";
            String errorInfo = AppConfig.licenseError.value;
            if(errorInfo == null) errorInfo = "unknown";
            int errorCode = AppConfig.errorCode.value;

            // Nulls were already replaced, and these lines also turn empty strings into "unknown",
            // so the detail reads "unknown / unknown" at worst.
            statusInfo = TUtils.isEmpty(statusInfo)?"unknown":statusInfo;
            errorInfo = TUtils.isEmpty(errorInfo)?"unknown":errorInfo;

            String note;
            // Error codes 1 and 9 get the store-and-retry hint, the two activation errors get no
            // hint, and every other case gets the internet hint.
            if(errorCode == 1 || errorCode == 9) {
                note = "\n\n" + getString(R.string.l_ensure_play) + "\n\n" + getString(R.string.l_need_retry);
            } else if(errorInfo.contains("NO_MORE_ACTIVATIONS_LEFT") || errorInfo.contains("NO_ORDER_FOR_ACT")) {
                note = null;
            } else {
                note = "\n\n" + getString(R.string.l_ensure_internet);
            }
            message.setMovementMethod(LinkMovementMethod.getInstance());
            // Status and error text are HTML-escaped before they go into the HTML template, so
            // their contents cannot add markup.
            message.setText(Html.fromHtml(getString(R.string.power_cant_verify_message, TextUtils.htmlEncode(statusInfo + " / " + errorInfo))) + (note != null ? note : ""));

            button1.setVisibility(View.VISIBLE);
            button1.setTextResource(R.string.pref_already_purchased_q);

            button1.setOnClickListener(new ExpiredClickListener(this, 0));

            button2.setTextResource(R.string.get_support);
            button2.setOnClickListener(new SupportClickListener(this, 0, errorInfo));

            button3.setVisibility(View.VISIBLE);
            button3.setTextResource(R.string.retry);

            button3.setOnClickListener(new RetryClickListener(this, button1, button2, button3));
        } else {
            message.setText(Html.fromHtml("" + getString(R.string.poweramp_expired_message)));

            setTitle(R.string.poweramp_expired);

            String buy = getString(R.string.buy);
            String lang = Locale.getDefault().getLanguage();
            // When the buy string is still the English "Buy" under a non-English locale, the
            // pref_buy string is used instead.
            if("Buy".equals(buy) && !("en".equals(lang))) buy = getString(R.string.pref_buy);
            button2.setTextInternal(buy);
            button2.setOnClickListener(new ExpiredClickListener(this, 1));

            button1.setVisibility(View.VISIBLE);
            button1.setTextResource(R.string.pref_already_purchased_q);

            // The ExpiredClickListener index tells the actions apart: 0 for already purchased when
            // verification failed, 1 for buy and 2 for already purchased when expired.
            button1.setOnClickListener(new ExpiredClickListener(this, 2));
        }
    }
}
