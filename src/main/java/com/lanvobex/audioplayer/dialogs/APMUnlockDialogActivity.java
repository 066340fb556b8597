/*
 * Collects an email and a numeric code, then tries to unlock through Sync. The fields start from
 * the last values saved in the app's preferences, and watchers show a check icon while each field
 * is valid. An account picker can fill the email. Pressing OK checks both fields, saves them
 * normalized, runs the Sync calls and then either closes the dialog or flags the email and shows
 * an error alert. The help button opens a search portal with a query that depends on the locale.
 */
package com.lanvobex.audioplayer.dialogs;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.Sync;
import com.lanvobex.widget.FastButton;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.UserVoiceHelper;

public class APMUnlockDialogActivity extends BaseDialogActivity implements View.OnClickListener {
	final String[] accountPermissions = {
			"android.permission.GET_ACCOUNTS"
	};

	private EditText emailEdit;

	private Matcher emailMatcher = Pattern.compile("^[^@]+@[^@]+?\\.[^@]{2,}?$", 0).matcher("");
	private EditText pinEdit;
	/**
	 * Accepts 5 to 8 digits, optionally followed by "-digits-word" and surrounding spaces. Group 1
	 * holds only the leading digits, so " 123456-7-ab " yields "123456".
	 */
	private Matcher pinMatcher = Pattern.compile("^\\s*(\\d{5,8})(?:\\-[\\d]+\\-[\\w\\d]+)?\\s*$", 0).matcher("");

	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setTitle(R.string.dialog_title_unlock_amp);

		emailEdit = (EditText) findViewById(R.id.email);
		pinEdit = (EditText) findViewById(R.id.pin);

		SharedPreferences prefs = ((Application) getApplication()).prefs;
		emailEdit.setText(prefs.getString("luae", ""));
		pinEdit.setText(prefs.getString("luao", ""));

		emailEdit.addTextChangedListener(new TextWatcher() {
			@Override public final void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			// Only the check icon is shown while typing; the incorrect icon appears only after OK
			// is pressed with an invalid value.
			@Override public final void afterTextChanged(final Editable s) {
				ImageView view = (ImageView) APMUnlockDialogActivity.this.findViewById(R.id.email_icon);
				if(isValidEmail(s)) {
					view.setImageResource(R.drawable.correct);
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		});

		pinEdit.addTextChangedListener(new TextWatcher() {
			@Override public final void onTextChanged(CharSequence s, int start, int before, int count) {}
			@Override public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}

			@Override public final void afterTextChanged(final Editable s) {
				ImageView view = (ImageView) APMUnlockDialogActivity.this.findViewById(R.id.pin_icon);
				if(isValidPin(s)) {
					view.setImageResource(R.drawable.correct);
					view.setVisibility(View.VISIBLE);
				} else {
					view.setVisibility(View.GONE);
				}
			}
		});

		FastButton ok = (FastButton) findViewById(R.id.ok);
		ok.setVisibility(View.VISIBLE);
		ok.setText(R.string.dialog_title_unlock_amp);
		ok.setOnClickListener(this);

		FastButton search = (FastButton) findViewById(R.id.search_portal);
		search.setVisibility(View.VISIBLE);
		search.setText(R.string.help);
		search.setOnClickListener(this);

		FastButton cancel = (FastButton) findViewById(R.id.cancel);
		cancel.setVisibility(View.GONE);

		FastButton accountSelect = (FastButton) findViewById(R.id.account_select);
		accountSelect.setOnClickListener(new View.OnClickListener() {
			@Override public final void onClick(View v) {
				Intent i;
				// The API 23 overload has no always-prompt flag, so older versions call the
				// eight-argument form and pass true. Request code 2 is handled in
				// onActivityResult.
				if(Build.VERSION.SDK_INT >= 23) {
					i = AccountManager.newChooseAccountIntent(null, null, null, null, null, null, null);
				} else {
					i =
						AccountManager.newChooseAccountIntent(null, null, null, true, null, null, null, null);
				}
				startActivityForResult(i, 2);
			}
		});
	}

	/**
	 * For request 2, the chosen account name fills the email field. A cancel, missing data or any
	 * exception clears the field instead.
	 */
	@Override public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == 2) {
			if(resultCode == RESULT_OK && data != null) {
				try {
					emailEdit.setText(data.getStringExtra("authAccount"));
					return;
				} catch (Throwable t) {
					Log.e("APMUnlockDialogActivity", "", t);
				}
			}
			emailEdit.setText("");
		} else {
			super.onActivityResult(requestCode, resultCode, data);
		}
	}

	protected final boolean isValidEmail(final CharSequence email) {
		return this.emailMatcher.reset(email).matches();
	}

	/**
	 * Returns -1 when the text does not match or the digits fail to parse. At most 8 digits always
	 * fit in an int.
	 */
	private int parsePin(final CharSequence pin) {
		if(this.pinMatcher.reset(pin).matches()) {
			if(this.pinMatcher.groupCount() > 0) {
				try {
					return Integer.parseInt(this.pinMatcher.group(1), 10);
				} catch (Exception ignored) {}
			}
		}

		return -1;
	}

	protected final boolean isValidPin(final CharSequence pin) {
		// The regex already demands 5 or more digits, but leading zeros lower the value: "01234"
		// parses to 1234 and is rejected.
		return parsePin(pin) > 9999;
	}

	@Override public void onClick(View v) {
		switch (v.getId()) {
			case R.id.search_portal:
				if("ru".equals(Locale.getDefault().getLanguage())) {
					UserVoiceHelper.openSearchPortal(this,
						"\u0412\u043e\u0441\u0441\u0442\u0430\u043d\u043e\u0432\u0438\u0442\u044c \u043f\u043e\u043a\u0443\u043f\u043a\u0443 c \u0441\u0430\u0439\u0442\u0430 build-550+ (RUS)", 1);
				} else {
					UserVoiceHelper.openSearchPortal(this, "Restore Purchase from website build-550+", 1);
				}

				break;
			case R.id.ok:

				// Both fields are checked before deciding, so both incorrect icons can show from a
				// single press.
				boolean allGood = true;

				final Editable email = this.emailEdit.getText();
				if(!isValidEmail(email)) {
					allGood = false;
					ImageView view = (ImageView) APMUnlockDialogActivity.this.findViewById(R.id.email_icon);
					view.setImageResource(R.drawable.incorrect);
					view.setVisibility(View.VISIBLE);
				}

				final Editable pin = this.pinEdit.getText();
				if(!isValidPin(pin)) {
					allGood = false;
					ImageView view = (ImageView) APMUnlockDialogActivity.this.findViewById(R.id.pin_icon);
					view.setImageResource(R.drawable.incorrect);
					view.setVisibility(View.VISIBLE);
				}

				if(allGood) {
					final String e = email.toString();
					final String p = pin.toString();

					final SharedPreferences.Editor prefsEditor = ((Application) getApplication()).prefs.edit();

					prefsEditor.putBoolean("hide_verified", false);
					prefsEditor.commit();

					int r = 0;

					// The email is trimmed and lowercased with the root locale, so the user's
					// locale cannot change the stored text; the code is only trimmed.
					final String emailToSave = e.trim().toLowerCase(Locale.ROOT);
					final String pinToSave = p.trim();

					((Application) getApplication()).prefs.edit()
						.putString("luae", emailToSave) // last entered email
						.putString("luao", pinToSave) // last entered pin
						.commit();

					// The key holds only the parsed leading digits, so "012345-1-x" becomes
					// "12345".
					final String pinKey = Integer.toString(parsePin(pinToSave));

					try {
						// The three Sync calls run under the Sync class lock, so other code that
						// locks the same class cannot run between them. An exception leaves r at
						// 0.
						synchronized (Sync.class) {
							Sync.acquire("aRe");

							Sync.releaseWithKey(emailToSave, pinKey, 1);

							r = Sync.unlock();
						}
					} catch (Exception ex) {
						Log.e("APMUnlockDialogActivity", "", ex);
					}

					// 0 or 1 closes the dialog, which includes the case where the Sync calls
					// threw. -1 flags the email and shows the error alert. Any other value leaves
					// the dialog open with no message.
					switch (r) {
						case 0 :
						case 1 : {
							collapseDialog();

							break;
						}

						case -1 : {
							ImageView view = (ImageView) APMUnlockDialogActivity.this.findViewById(R.id.email_icon);
							view.setImageResource(R.drawable.incorrect);
							view.setVisibility(View.VISIBLE);

							TextAlertDialogActivity.showAlertRes(APMUnlockDialogActivity.this, R.string.dialog_title_unlock_error, R.string.amp_unlock_error);

							break;
						}
					}
				}

				break;
		}
	}
}
