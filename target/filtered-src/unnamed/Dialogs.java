package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.StyleSpan;

/**
 * These helpers post show-message requests asynchronously on the app message bus. The message is
 * shown by whichever subscriber handles msg_show_message.
 */
public final class Dialogs {

	public static void showTitled(Context context, int messageId) {
		CharSequence message = context.getString(messageId);
		if (!TextUtils.isEmpty(null)) {
			SpannableString s = new SpannableString(message + "\n" + null);
			s.setSpan(new StyleSpan(Typeface.BOLD), 0, message.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
			message = s;
		}

		MessageBus.MessageBusHelper.getBus(context, R.id.messagebus_app).postAsync(R.id.msg_show_message, 0, 2000, new CharSequence[]{message, null});
	}

	public static void showMessage(Context context, int iconRes, CharSequence title, CharSequence message, int duration) {
		// iconRes and duration travel as arg1 and arg2, and title and message as a two-element
		// array.
		MessageBus.MessageBusHelper.getBus(context, R.id.messagebus_app).postAsync(R.id.msg_show_message, iconRes, duration, new CharSequence[]{title, message});
	}

	public static void showInfo(Context context, int messageId) {
		// A messageId of 0 posts a null message, so only the title is shown, for 5000.
		showMessage(context, 0, context.getString(2131231416), messageId != 0 ? context.getString(messageId) : null, 5000);
	}

}
