/*
 * Shows an alert dialog with a title, a message and up to three buttons, and can report which
 * button was pressed. Callers start it through showAlert, showAlertRes or showAlertForResult. The
 * optional args bundle, filled by putButton, carries parallel arrays of button labels and integer
 * actions. onCreate binds them to the close button and two extra buttons, storing each action in
 * the button's tag, and onClick turns that tag into the activity result.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.FastButton;

@Deprecated
public class TextAlertDialogActivity extends BaseDialogActivity implements View.OnClickListener{
	@Override public void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);

		final Intent i = getIntent();

		String title = i.getStringExtra("title");
		String msg = i.getStringExtra("msg");

		// In debug mode fixed text replaces the extras, so the dialog is always shown.
		if(debugMode){
			title = "Debug";
			msg = "Some debug message here";
		}

		// An empty or missing title or message closes the dialog at once. This also covers
		// showAlertForResult, which does not check them itself.
		if(TextUtils.isEmpty(title) || TextUtils.isEmpty(msg)){
			collapseDialog();
			return;
		}

		setTitle(title);
		((TextView)findViewById(R.id.dlg_msg)).setText(msg);

		// Buttons.
		final FastButton btnClose = (FastButton)findViewById(R.id.dlg_close);
		final FastButton btn1 = (FastButton)findViewById(R.id.dlg_btn1);
		final FastButton btn2 = (FastButton)findViewById(R.id.dlg_btn2);

		final Bundle args = i.getBundleExtra("args");
		// Without args only the close button shows, labelled OK. No button gets a tag, so onClick
		// sets no result.
		if(args == null){
			btnClose.setVisibility(View.VISIBLE);
			btnClose.setText(R.string.button_ok);
			btnClose.setOnClickListener(this);

			btn1.setVisibility(View.GONE);
			btn2.setVisibility(View.GONE);
		}else{
			final String[] labels = args.getStringArray("button_labels");
			final int[] actions = args.getIntArray("button_actions");

			if(labels != null && actions != null){
				final int len = labels.length;
				// Both arrays must have exactly three entries, mapped in order to close, btn1 and
				// btn2; otherwise the buttons keep their layout setup. A null label hides its
				// button.
				if(len == 3 && actions.length == 3){
					FastButton[] btns = new FastButton[]{btnClose, btn1, btn2};
					for(int j = 0 ; j < len; j++){
						FastButton btn = btns[j];
						String label = labels[j];
						int action = actions[j];

						if(label != null){
							btn.setOnClickListener(this);
							btn.setText(label);
							btn.setVisibility(View.VISIBLE);
							btn.setTag(action);
						}else{
							btn.setVisibility(View.GONE);
						}
					}
				}
			}
		}
	}

	@Override public void onClick(View v){
		switch(v.getId()){
			case R.id.dlg_close:
			case R.id.dlg_btn1:
			case R.id.dlg_btn2:
				final Bundle args = getIntent().getBundleExtra("args");
				Object tag = v.getTag();
				if(args != null && tag instanceof Integer){
					int pressedBtn = (Integer)tag;
					// A non-negative action gives RESULT_OK and a negative one RESULT_CANCELED.
					// Either way the result returns the original args and the action as
					// pressed_button.
					setResult((pressedBtn >= 0) ? RESULT_OK : RESULT_CANCELED, new Intent().putExtra("args", args).putExtra("pressed_button", pressedBtn));
				}
				collapseDialog();
				break;
			default:
				break;
		}
	}

	public final static synchronized void showAlert(Context ctx, String title, String msg){
		if(TextUtils.isEmpty(title) || TextUtils.isEmpty(msg)){
			return;
		}

		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity start the dialog.
		ctx.startActivity(new Intent(ctx, TextAlertDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK).putExtra("msg", msg).putExtra("title", title));
	}

	public final static synchronized void showAlertRes(Context ctx, int title, int msg){
		showAlert(ctx, ctx.getString(title), ctx.getString(msg));
	}

	public static void showAlertForResult(Activity caller, String title, String msg, Bundle args){
		final Intent intent = new Intent(caller, TextAlertDialogActivity.class);

		intent.putExtra("msg", msg);
		intent.putExtra("title", title);
		intent.putExtra("args", args);

		// The result comes back to the caller's onActivityResult with request code 2.
		caller.startActivityForResult(intent, 2);
	}

	public static void putButton(Bundle args, String label, int id){
		// Creates three-entry label and action arrays when they are absent, then writes into entry
		// 0, the close button's. Example: putButton(args, "Delete", 5) on an empty bundle gives
		// labels [Delete, null, null] and actions [5, 0, 0]. Only the close button then shows, and
		// pressing it returns RESULT_OK with pressed_button 5.
		String[] labels = args.getStringArray("button_labels");
		if(labels == null){
			labels = new String[3];
			args.putStringArray("button_labels", labels);
		}
		int[] actions = args.getIntArray("button_actions");
		if(actions == null){
			actions = new int[3];
			args.putIntArray("button_actions", actions);
		}

		labels[0] = label;
		actions[0] = id;
	}
}
