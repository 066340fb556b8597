package com.lanvobex.audioplayer;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.lanvobex.audioplayer.data.AppInfo;

/**
 * Support dialog that composes a mail to support. The chosen type decides which fields show, which
 * field must be long enough to enable Send, and which lines go into the body.
 */
public class SupportSendMessageActivity extends BaseDialogActivity
{
    /**
     * The type constants are used directly as spinner positions, so the entries in
     * R.array.support_message_types must stay in this order: 0, 1, 2.
     */
    public static final int TYPE_FEATURE_REQUEST = 0;
    public static final int TYPE_BUG = 1;


    public static final int TYPE_LICENSE = 2;


    /**
     * Int extra that preselects the spinner position. It defaults to TYPE_FEATURE_REQUEST.
     */
    public static final String EXTRA_TYPE = "type";


    private static final int MIN_ORDER_LENGTH = 6;
    /**
     * Kept in step with the label text msg_at_least_10_chars shown for the non-license types.
     */
    private static final int MIN_MESSAGE_LENGTH = 10;


    private EditText orderNumberEdit;
    private EditText messageEdit;
    private Button sendButton;
    private int messageType = TYPE_FEATURE_REQUEST;


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog);
        final ViewGroup customContent = (ViewGroup)findViewById(R.id.content);
        getLayoutInflater().inflate(R.layout.dialog_support_send_message, customContent);

        ((TextView)findViewById(R.id.title)).setText(R.string.get_support);

        sendButton = (Button)findViewById(R.id.button1);
        final Button closeButton = (Button)findViewById(R.id.button3);

        final Spinner comboSpinner = (Spinner)findViewById(R.id.combo);

        ArrayAdapter<CharSequence> comboAdapter = ArrayAdapter.createFromResource(this,
                R.array.support_message_types, android.R.layout.simple_spinner_item);
        comboAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        comboSpinner.setAdapter(comboAdapter);
        comboSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @Override
            public final void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                showTypeFields(position);
            }


            @Override
            public final void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        sendButton.setText(R.string.send_message);
        sendButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                sendMessage();
                finish();
            }
        });

        closeButton.setText(R.string.close);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public final void onClick(View v)
            {
                finish();
            }
        });

        messageEdit = (EditText)findViewById(R.id.edit_text);
        // Both edits share one watcher. The field initializer runs before onCreate, so it is never
        // null here.
        messageEdit.addTextChangedListener(textWatcher);
        orderNumberEdit = (EditText)findViewById(R.id.order_number);
        orderNumberEdit.addTextChangedListener(textWatcher);

        Intent intent = getIntent();
        // Must come after both edits are assigned. The selection reaches showTypeFields, which
        // reads orderNumberEdit and sets the initial Send state.
        comboSpinner.setSelection(intent.getIntExtra(EXTRA_TYPE, TYPE_FEATURE_REQUEST));
    }


    /**
     * An unknown type returns early and leaves messageType and the Send button as they were.
     */
    private void showTypeFields(int type)
    {
        final View licenseLayout = findViewById(R.id.license_layout);
        final View featureRequestMsg = findViewById(R.id.feature_request_msg);
        final TextView textLabel = (TextView)findViewById(R.id.text_label);
        switch(type)
        {
            case TYPE_FEATURE_REQUEST:
                licenseLayout.setVisibility(View.GONE);
                featureRequestMsg.setVisibility(View.VISIBLE);
                textLabel.setText(R.string.msg_at_least_10_chars);
                break;
            case TYPE_BUG:
                licenseLayout.setVisibility(View.GONE);
                featureRequestMsg.setVisibility(View.GONE);
                textLabel.setText(R.string.msg_at_least_10_chars);
                break;
            case TYPE_LICENSE:
                licenseLayout.setVisibility(View.VISIBLE);
                featureRequestMsg.setVisibility(View.GONE);
                textLabel.setText(R.string.msg_optional);
                // Focus the order number because it is the field that gates Send for this type.
                orderNumberEdit.requestFocus();
                break;
            default:
                return;
        }
        messageType = type;
        updateSendButton();
    }


    final TextWatcher textWatcher = new SendMessageTextWatcher(this);


    final void updateSendButton()
    {
        // License needs an order number of at least 6 chars and the message is optional. For
        // example, "12345" keeps Send disabled. Other types need a message of at least 10 chars.
        if(messageType == TYPE_LICENSE)
        {
            sendButton.setEnabled(orderNumberEdit.getText().length() >= MIN_ORDER_LENGTH);
        }
        else
        {
            sendButton.setEnabled(messageEdit.getText().length() >= MIN_MESSAGE_LENGTH);
        }
    }


    /**
     * Body order: message, license-only cause and order lines, separator, app info, build details.
     */
    private void sendMessage()
    {
        StringBuilder sb = new StringBuilder();
        sb.append("Message: ").append(messageEdit.getText().toString()).append("\n\n");

        String subject;
        switch(messageType)
        {
            case TYPE_FEATURE_REQUEST:
                subject = "PowerAMP Feature Request";
                break;
            case TYPE_BUG:
                subject = "PowerAMP Bug";
                break;
            case TYPE_LICENSE:
                subject = "PowerAMP License Issue";
                String lerr = Application.getInstance().getPrefs().getString("lerr_m", "unknown");
                sb.append("Cause: ").append(lerr).append("\n");
                sb.append("Order: ").append(orderNumberEdit.getText());
                break;
            default:
                // Nothing is sent, but the click handler still finishes the activity.
                return;
        }

        // Uses the application context, so the chooser needs FLAG_ACTIVITY_NEW_TASK below.
        final Context context = getApplicationContext();

        Intent intent = new Intent(Intent.ACTION_SEND);

        sb.append("\n=========================\n");
        AppInfo.appendInfo(context, sb);

        sb.append("\n");
        sb.append("Version Sign: ").append(AppSignature.getVersionSign(context)).append("\n");
        sb.append("Phone Model: ").append(Build.MODEL).append("\n");
        sb.append("Product: ").append(Build.PRODUCT).append("\n");
        sb.append("Manufacturer: ").append(Build.MANUFACTURER).append("\n");
        sb.append("Board: ").append(Build.BOARD).append("\n");
        sb.append("Device: ").append(Build.DEVICE).append("\n");
        sb.append("Display: ").append(Build.DISPLAY).append("\n");
        sb.append("Android: ").append(Build.VERSION.RELEASE).append("\n");
        sb.append("Android Build ID: ").append(Build.ID).append("\n");
        sb.append("Fingerprint: ").append(Build.FINGERPRINT).append("\n");

        intent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{"support@mail.example"});
        intent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(android.content.Intent.EXTRA_TEXT, sb.toString());
        // This MIME type steers the chooser toward mail apps.
        intent.setType("message/rfc822");
        context.startActivity(Intent.createChooser(intent, "Title:").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
