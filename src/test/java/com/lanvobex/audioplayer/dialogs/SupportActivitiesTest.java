package com.lanvobex.audioplayer.dialogs;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Support: the first dialog's send opens the message form; the form keeps send off for a message under ten
 * characters and mails a longer one to the support address.
 */
@RunWith(RobolectricTestRunner.class)
public class SupportActivitiesTest {
	@Before
	public void prefsReady() {
		// As the application's start does once the preferences are read.
		TypedPrefs.InitGuard.markInitialized();
	}

	@Test
	public void sendOpensTheFormAndTheFormMailsTheMessage() {
		final SupportDialogActivity first = Robolectric.buildActivity(SupportDialogActivity.class).setup().get();
		Finger.tap(first.findViewById(R.id.base_dialog_button1));
		final Intent formIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(SupportSendMessageActivity.class.getName(), formIntent.getComponent().getClassName());
		assertTrue(first.isFinishing());

		final SupportSendMessageActivity form = Robolectric.buildActivity(SupportSendMessageActivity.class, formIntent).setup().get();
		final EditText message = form.findViewById(R.id.dialog_from);
		Finger.tap(message); // the message field is on screen, under the finger
		message.setText("too short");
		assertFalse(form.findViewById(R.id.base_dialog_button1).isEnabled());
		message.setText("The queue forgets its order");
		assertTrue(form.findViewById(R.id.base_dialog_button1).isEnabled());
		Finger.tap(form.findViewById(R.id.base_dialog_button1));

		final Intent chooser = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		final Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, mail.getAction());
		assertEquals("message/rfc822", mail.getType());
		assertArrayEquals(new String[] {form.getString(R.string.support_email)}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
		assertTrue(mail.getStringExtra(Intent.EXTRA_TEXT).startsWith("Message: The queue forgets its order\n"));
		assertTrue(form.isFinishing());
	}
}
