/*
 * Shows the changelog text, followed by its link, as HTML in a dialog, with a single OK button
 * that closes it; the cancel and scan-all buttons are hidden.
 */
package com.lanvobex.audioplayer.dialogs;

import android.os.Bundle;
import android.text.Spanned;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;
import com.pixplicity.htmlcompat.HtmlCompat;

public class ChangelogActivity extends BaseDialogActivity implements View.OnClickListener {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    setTitle(R.string.about);

    TextView tv = (TextView) findViewById(R.id.text);
    // The changelog and its link are joined into one string before HTML parsing.
    String text = getString(R.string.full_changelog) + getString(R.string.full_changelog_url);
    Spanned spannedText;
    spannedText = HtmlCompat.fromHtml(this, text, 63, null);
    tv.setText(spannedText);

    FastButton accept = (FastButton) findViewById(R.id.accept);
    accept.setVisibility(View.VISIBLE);
    accept.setText(R.string.ok);
    accept.setOnClickListener(this);

    FastButton tmp = (FastButton) findViewById(R.id.cancel);
    tmp.setVisibility(View.GONE);

    tmp = (FastButton) findViewById(R.id.scan_all);
    tmp.setVisibility(View.GONE);
  }

  @Override
  public void onClick(View v) {
    // Only Accept has this listener, so other ids are ignored.
    switch (v.getId()) {
      case R.id.accept:
        collapseDialog();
        break;
    }
  }
}
