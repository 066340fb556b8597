package com.lanvobex.audioplayer;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.audioplayer.common.BaseActivity;
import com.lanvobex.widget.DialogBehavior;
import com.lanvobex.widget.DialogHelper;
import com.lanvobex.widget.FastTextView;

import org.eclipse.jdt.annotation.NonNull;

import common.ThemeManager;
import misc.DialogCallbacks;
import support.ThemeState;

/**
 * Base for activities shown as dialogs. The layout is taken from the theme's dialog layout attribute.
 */
public abstract class BaseDialogActivity extends BaseActivity implements View.OnClickListener, DialogHelper.ActivityCallbacks, DialogCallbacks {
	private boolean dismissed;
	public boolean debugMode;

	/**
	 * Final, so subclasses cannot skip applyDialogStyle after the base theme setup.
	 */
	@Override
	public final void applySkinTheme( @NonNull ThemeState tm, @NonNull Resources.Theme theme) {
		themedResources = ((ThemeManager)tm).resources;
		theme.setTo(((ThemeManager)tm).theme);

		applyDialogStyle(tm, null, theme);
	}
	@Override
	public void onCreate( Bundle savedInstanceState) {
		// Read before super.onCreate so the flag is already set during theme and layout setup;
		// launchDialog sets it.
		debugMode = getIntent().getBooleanExtra("__debug", false);
		super.onCreate(savedInstanceState);
		setupDialogLayout();
	}

	public void setupDialogLayout() {
		// A theme without GENERIC_dialogLayout throws rather than showing an empty dialog.
		TypedArray a = obtainStyledAttributes(new int[] {R.attr.GENERIC_dialogLayout});
		int layout = a.getResourceId(0, 0);
		a.recycle();
		if(layout == 0) throw new RuntimeException("no dialogLayout attr for me=" + this);
		setContentViewSafely(layout);
	}

	/** Puts the layout into the dialog layout's content frame (R.id.content). */
	public final void setDialogContent(int layoutResId) {
		getLayoutInflater().inflate(layoutResId, (ViewGroup)findViewById(R.id.content));
	}

	/** Logs and shows the failure; with finish set, the dialog closes. */
	protected final void handleException(Throwable e, boolean finish) {
		Log.e("BaseDialogActivity", "", e);
		Toast.makeText(getApplication(), String.valueOf(e), Toast.LENGTH_LONG).show();
		if(finish) finish();
	}

	@Override public void setTitle( CharSequence title) {
		// The title view may be a FastTextView or a plain TextView; super still gets the title.
		View v = findViewById(R.id.title);
		if(v instanceof FastTextView) {
			((FastTextView)v).setText(title);
		} else if(v instanceof TextView) ((TextView) v).setText(title);
		super.setTitle(title);
	}
	@Override
	public void setTitle(int titleId) {
		setTitle(getString(titleId));
	}

	@Override public void onClick( View v) {}
	@Override public void finish() {
		super.finish();
	}

	@Override public final boolean canCollapseExternally( boolean up) {
		return true;
	}
	@Override public void onDialogFinish( boolean canceled) {
		dismissed = true;
	}
	/** True once the dialog has finished (onDialogFinish). */
	public final boolean isDismissed() {
		return dismissed;
	}
	@Override public void onDialogBack() {
	}
	/** A hook of the dialogs that DialogActivity overrides; the base does nothing in it. */
	protected void getLockScreen() {
	}

	/** Collapse/hide dialog. */
	public final void collapseDialog() {
		// A layout with the newer dialog behavior is dismissed through it (it asks canCollapseDialog).
		com.lanvobex.widget.base.DialogBehavior b = com.lanvobex.widget.base.DialogBehavior.findBehavior(this);
		if(b != null) b.dismissDialog(false, true); else
		DialogBehavior.requireFromContext(this).collapseCollapsable(false);
	}

	// The newer dialog behavior's callbacks: the dialog collapses unless a subclass holds it.
	@Override public boolean canCollapseDialog(boolean fromMainDismiss) {
		return true;
	}
	@Override public void onDialogGotLayout() {}
	@Override public void onDialogCollapsed(boolean byBack) {}
	@Override public void onBackButtonIntercepted() {}

	public final void showButtonWithSeparator(int buttonId, int separatorId) {
		findViewById(buttonId).setVisibility(View.VISIBLE);
		findViewById(separatorId).setVisibility(View.VISIBLE);
	}
	public final void hideButtonWithSeparator(int buttonId, int separatorId) {
		findViewById(buttonId).setVisibility(View.GONE);
		findViewById(separatorId).setVisibility(View.GONE);
	}
	public final void hideButton(int id) {
		findViewById(id).setVisibility(View.GONE);
	}
	@Override
	public final boolean isDialogInteractive() {
		// 5 is the hidden state of the dialog behavior
		return isFinishing() || DialogBehavior.requireFromContext(this).getState() == 5;
	}
}
