/*
 * Builds the 4x4 home screen widget's RemoteViews on top of the shared provider. The per-widget
 * theme picks background drawables for five panels before base setup runs. colorStyle decides
 * which of the panels d, e and f is shown and which overlay views get the shadow alpha. After
 * that, padding and the primary colour are applied to the IIll image. Style flag bits choose the
 * album art layout (0x1000), progress view visibility (0x10) and its background (0x200). The theme
 * is stored per widget id and its key is removed together with the base preferences.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetProvider;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.ThemedStyleSettings;
import unnamed.StyleSettings;
import unnamed.PlayerState;
import unnamed.IntArraySet;

@SuppressLint("RtlHardcoded")
public class Widget4x4Provider extends BaseCommonWidgetProvider {
	@NonNull
	private static final IntArraySet queueState = new IntArraySet(false, 2);
	@Override
    protected IntArraySet getQueueState(){ return queueState; }

	public Widget4x4Provider() {
		layoutId = R.layout.I;
		hiddenViews = 25;
		// The configuration screen opened for this widget is Widget4x4Configure.
		activityClass = Widget4x4Configure.class;
	}

	@Override
	protected int getLayoutId() {
		return layoutId;
	}

	@Override
	protected final StyleSettings createWidgetState() { return new ThemedStyleSettings(); }

	@Override
	public String getProviderName() { return "4x4"; }

	@Override
	protected final void removeWidgetPrefs(final SharedPreferences.Editor editor, final int appWidgetId) {
		super.removeWidgetPrefs(editor, appWidgetId);

		// The key is the widget id followed by "theme", e.g. widget 42 uses "42theme".
		editor.remove(appWidgetId + "theme");
	}

	@Override
	protected final void setupControls(final Context context, final PlayerState ps, final StyleSettings style, final RemoteViews updateViews, final BaseWidgetProvider.WidgetInfo uc) {
		int topBgRes, midBgRes, bbarBgRes;

		// Theme 1 uses iIiI for all panels and theme 2 swaps only the bottom bar to null__3. Any
		// other value, including 0, uses l11l everywhere.
		switch (((ThemedStyleSettings) style).theme) {
			case 1:
				topBgRes = R.drawable.iIiI;
				bbarBgRes = topBgRes;
				midBgRes = topBgRes;
				break;
			case 2:
				topBgRes = R.drawable.l11l;
				midBgRes = topBgRes;
				bbarBgRes = R.drawable.null__3;
				break;
			default:
				topBgRes = R.drawable.l11l;
				midBgRes = topBgRes;
				bbarBgRes = topBgRes;
				break;
		}

		// The backgrounds are only set through setInt on SDK 8 and later; on older versions the
		// layout's own backgrounds stay.
		if (Build.VERSION.SDK_INT >= 8) {
			updateViews.setInt(R.id.h, "setBackgroundResource", topBgRes);
			updateViews.setInt(R.id.F, "setBackgroundResource", midBgRes);
			updateViews.setInt(R.id.B, "setBackgroundResource", bbarBgRes);
			updateViews.setInt(R.id.c, "setBackgroundResource", midBgRes);
			updateViews.setInt(R.id.g, "setBackgroundResource", topBgRes);
		}

		// The base setup runs after the theme backgrounds are set.
		super.setupControls(context, ps, style, updateViews, uc);
	}

	@Override
	protected final int getAlbumArtLayoutId(final StyleSettings style) {
		// Bit 0x1000 is the flag the configure screen toggles as 4096.
		return (style.flags & 0x1000) != 0 ? R.layout.K : R.layout.J;
	}

	@Override
	protected final boolean updateAlbumArt(final Context context, final PlayerState ps, final StyleSettings style, final RemoteViews updateViews, final int artBmpSizePx,
										   final BaseWidgetProvider.WidgetInfo uc, final int widgetWidth, final int widgetHeight) {

		boolean ok = super.updateAlbumArt(context, ps, style, updateViews, artBmpSizePx, uc, widgetWidth, widgetHeight);

		// Every colorStyle from 0 to 6 shows ll1l and 7 or higher hides it. The R.id.o background
		// is only recoloured when the base art update succeeded: primaryColor with a shadow,
		// otherwise 0 (fully transparent).
		if (style.colorStyle < 7) {
			updateViews.setViewVisibility(R.id.ll1l, View.VISIBLE);
			if (ok) {
				if (style.shadowAlpha != 0) {
					updateViews.setInt(R.id.o, "setBackgroundColor", style.primaryColor);
				} else {
					updateViews.setInt(R.id.o, "setBackgroundColor", 0);
				}
			}
		} else {
			updateViews.setViewVisibility(R.id.ll1l, View.GONE);
		}
		return ok;
	}

	@Override
	protected final void applyExtras(final Context context, final PlayerState ps, final StyleSettings style, final RemoteViews updateViews) {
		super.applyExtras(context, ps, style, updateViews);

		// Both views get the same horizontal centring regardless of style.
		int gravity = Gravity.CENTER_HORIZONTAL;
		updateViews.setInt(R.id.T, "setGravity", gravity);
		updateViews.setInt(R.id.r, "setGravity", gravity);
	}


	@Override
	protected final void applyProgressViews(final Context context, final StyleSettings style, final RemoteViews updateViews) {
		// Bit 0x10 shows the progress view and bit 0x200 picks its background; the two bits are
		// independent.
		int toVis = (style.flags & 0x10) != 0 ? View.VISIBLE : View.GONE;
		updateViews.setViewVisibility(R.id.Iili, toVis);

		int res = (style.flags & 0x200) != 0 ? R.drawable._ׅ0x1 : R.drawable.llll;
		updateViews.setInt(R.id.Iili, "setBackgroundResource", res);
	}

	@Override
	protected int applyFlipperViews(final Context context, final StyleSettings style, final RemoteViews updateViews) {
		// The colour is split so that its RGB becomes the IIll colour filter and its alpha becomes
		// the image alpha. For example, 0x80FF0000 gives filter rgb(255, 0, 0) and alpha 128.
		int argb = style.primaryColor;
		int alpha = Color.alpha(argb);
		int red = Color.red(argb);
		int green = Color.green(argb);
		int blue = Color.blue(argb);

		int viewToShow;
		switch (style.colorStyle) {
			// Style 0 returns before the shared padding and colour filter below. It zeroes d's
			// padding only when there is no shadow; otherwise it leaves d's padding as it was.
			case 0:
				updateViews.setImageViewResource(R.id.IIll, R.drawable.llll);
				updateViews.setViewVisibility(R.id.H, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.K, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.J, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.Il1L, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.e, View.GONE);
				updateViews.setViewVisibility(R.id.f, View.GONE);
				if (style.shadowAlpha == 0) {
					updateViews.setViewPadding(R.id.d, 0, 0, 0, 0);
				}
				// This style skips the common padding and color filter below
				return R.id.d;
			// Each remaining case shows exactly one of d, e or f and hides the other two. Styles
			// 2, 6 and default (which includes 1) use d, style 3 uses e, and styles 4 and 5 use f.
			case 2:
				updateViews.setImageViewResource(R.id.IIll, R.drawable._ׅ);
				updateViews.setViewVisibility(R.id.K, View.INVISIBLE);
				viewToShow = R.id.d;
				updateViews.setViewVisibility(R.id.e, View.GONE);
				updateViews.setViewVisibility(R.id.f, View.GONE);
				updateViews.setViewVisibility(R.id.H, View.VISIBLE);
				updateViews.setViewVisibility(R.id.J, View.VISIBLE);
				updateViews.setInt(R.id.H, "setAlpha", style.shadowAlpha);
				updateViews.setInt(R.id.J, "setAlpha", style.shadowAlpha);
				break;
			case 3:
				updateViews.setImageViewResource(R.id.IIll, R.drawable._ׅ);
				updateViews.setViewVisibility(R.id.H, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.K, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.J, View.INVISIBLE);
				viewToShow = R.id.e;
				updateViews.setViewVisibility(R.id.d, View.GONE);
				updateViews.setViewVisibility(R.id.f, View.GONE);
				updateViews.setViewVisibility(R.id.Il1L, View.VISIBLE);
				updateViews.setInt(R.id.Il1L, "setAlpha", style.shadowAlpha);
				break;
			case 4:
				updateViews.setImageViewResource(R.id.IIll, R.drawable._ׅ);
				updateViews.setViewVisibility(R.id.K, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.J, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.Il1L, View.INVISIBLE);
				viewToShow = R.id.f;
				updateViews.setViewVisibility(R.id.e, View.GONE);
				updateViews.setViewVisibility(R.id.d, View.GONE);
				updateViews.setViewVisibility(R.id.H, View.VISIBLE);
				updateViews.setInt(R.id.H, "setAlpha", style.shadowAlpha);
				break;
			case 5:
				updateViews.setImageViewResource(R.id.IIll, R.drawable.l1li);
				updateViews.setViewVisibility(R.id.K, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.J, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.Il1L, View.INVISIBLE);
				viewToShow = R.id.f;
				updateViews.setViewVisibility(R.id.e, View.GONE);
				updateViews.setViewVisibility(R.id.d, View.GONE);
				updateViews.setViewVisibility(R.id.H, View.VISIBLE);
				updateViews.setInt(R.id.H, "setAlpha", style.shadowAlpha);
				break;
			case 6:
				updateViews.setImageViewResource(R.id.IIll, R.drawable.l111);
				updateViews.setViewVisibility(R.id.H, View.INVISIBLE);
				updateViews.setViewVisibility(R.id.J, View.INVISIBLE);
				viewToShow = R.id.d;
				updateViews.setViewVisibility(R.id.e, View.GONE);
				updateViews.setViewVisibility(R.id.f, View.GONE);
				updateViews.setViewVisibility(R.id.K, View.VISIBLE);
				updateViews.setInt(R.id.K, "setAlpha", style.shadowAlpha);
				break;
				default:
					updateViews.setImageViewResource(R.id.IIll, R.drawable._ׅ);
					updateViews.setViewVisibility(R.id.J, View.INVISIBLE);
					viewToShow = R.id.d;
					updateViews.setViewVisibility(R.id.e, View.GONE);
					updateViews.setViewVisibility(R.id.f, View.GONE);
					updateViews.setViewVisibility(R.id.H, View.VISIBLE);
					updateViews.setViewVisibility(R.id.K, View.VISIBLE);
					updateViews.setInt(R.id.H, "setAlpha", style.shadowAlpha);
					updateViews.setInt(R.id.K, "setAlpha", style.shadowAlpha);
				break;
		}

		int pad, padBottom;
		// With no shadow all padding is 0. Otherwise every side gets the l1li size, except that
		// panel d gets no bottom padding. With pad 8px, f gets (8, 8, 8, 8) and d gets (8, 8, 8,
		// 0).
		if (style.shadowAlpha == 0) {
			pad = padBottom = 0;
		} else {
			pad = context.getResources().getDimensionPixelSize(R.dimen.l1li);
			padBottom = viewToShow == R.id.d ? 0 : pad;
		}
		// set the panel padding
		updateViews.setViewPadding(viewToShow, pad, pad, pad, padBottom);

		// IIll is padded left, right and bottom but never on top.
		updateViews.setViewPadding(R.id.IIll, pad, 0, pad, pad);


        updateViews.setInt(R.id.IIll, "setColorFilter", Color.rgb(red, green, blue));
        updateViews.setInt(R.id.IIll, "setAlpha", alpha);

		return viewToShow;
	}


	@Override
	protected final int scaleTextSize(final int materialSize) {
		int baseSize;
		// Maps size steps 0 to 10 to point sizes; step 3 and any value outside the listed cases
		// give 14. For example, step 5 gives 18 and step 10 gives 30.
		switch (materialSize) {
			case 0:  baseSize = 11; break;
			case 1:  baseSize = 12; break;
			case 2:  baseSize = 13; break;
			case 4:  baseSize = 15; break;
			case 5:  baseSize = 18; break;
			case 6:  baseSize = 20; break;
			case 7:  baseSize = 22; break;
			case 8:  baseSize = 24; break;
			case 9:  baseSize = 26; break;
			case 10: baseSize = 30; break;
			default: baseSize = 14; break;
		}
		return baseSize;
	}

	@Override
	protected final void updateSecondaryVisibility(final StyleSettings style, final RemoteViews updateViews) {
	}
}
