/*
 * Renders the 4x2 widget and is the parent of the 4x1 and 2x2 providers, which override its
 * protected hooks. Style 7 and up use container f and album-art layout J; below 7, flag 0x1000
 * turns on album art, left-aligned text and split clicks, and flag 0x2000 picks art layout H and
 * adds padding. applyProgressViews picks background and shadow drawables per style, tints them
 * from the primary color and ends by calling applyPadding, which subclasses may override;
 * updateTextSizes runs the inherited sizing and then applyGravity.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetProvider;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.ExtendedStyleSettings;
import unnamed.StyleSettings;
import unnamed.PlayerState;
import unnamed.IntArraySet;

/**
 * Lint's RTL warning is silenced because gravity is set with Gravity.LEFT rather than START.
 */
@SuppressLint("RtlHardcoded")
public class Widget4x2Provider extends BaseCommonWidgetProvider {
	@NonNull
	private static final IntArraySet QUEUE_STATE = new IntArraySet(false, 2);

	@Override
	protected IntArraySet getQueueState() {
		return QUEUE_STATE;
	}

	/**
	 * Subclass constructors run after this one and overwrite layoutId, hiddenViews and
	 * activityClass.
	 */
	public Widget4x2Provider() {
		layoutId = R.layout.G;
		hiddenViews = 31;

		activityClass = Widget4x2Configure.class;
	}

	@Override
	public String getProviderName() {
		return "4x2";
	}

	/**
	 * Final, so all three sizes keep their style state in ExtendedStyleSettings.
	 */
	@Override
	protected final StyleSettings createWidgetState() {
		return new ExtendedStyleSettings();
	}

	@Override
	protected int getAlbumArtLayoutId(StyleSettings settings) {
		if(settings.colorStyle >= 7) {
			return R.layout.J;
		}
		return (settings.flags & 0x2000) != 0 ? R.layout.H : R.layout.E;
	}

	@Override
	protected int applyFlipperViews(Context context, StyleSettings style, RemoteViews widgetView) {
		// applyProgressViews keeps this container and empties and hides the other one.
		return style.colorStyle >= 7 ? R.id.f : R.id.d;
	}

	@Override
	protected void applyProgressViews(Context context, final StyleSettings style, RemoteViews widgetView) {
		boolean goneProgress = ((style.flags & 0x1000) == 0);
		// Style 7 empties and hides d and q; every other style empties and hides f, and shows q
		// only when flag 0x1000 is set.
		if(style.colorStyle == 7) {
			widgetView.removeAllViews(R.id.d);

			widgetView.setViewVisibility(R.id.q, View.GONE);
			widgetView.setViewVisibility(R.id.d, View.GONE);
		} else {
			widgetView.removeAllViews(R.id.f);

			if(goneProgress) {
				widgetView.setViewVisibility(R.id.q, View.GONE);
			} else {
				widgetView.setViewVisibility(R.id.q, View.VISIBLE);
			}
			widgetView.setViewVisibility(R.id.f, View.GONE);
		}

		final int alpha = Color.alpha(style.primaryColor);
		final int red = Color.red(style.primaryColor);
		final int green = Color.green(style.primaryColor);
		final int blue = Color.blue(style.primaryColor);

		final Resources resources = context.getResources();
		final boolean shadow = (style.flags & 0x200) != 0;

		// The background gets shadow-sized padding only when shadowAlpha is non-zero.
		final int padding = style.shadowAlpha == 0? 0 : resources.getDimensionPixelSize(R.dimen.l111);
		widgetView.setViewPadding(R.id.IIll, padding, padding, padding, padding);

		final int paddingRight, paddingBottom;
		final int shadowLeftPadding = resources.getDimensionPixelSize(R.dimen.l1ll);
		// Each style sets the IIll and H drawables and one padding value passed as both right and
		// bottom; the shadow drawable and its alpha are set only when both the primary alpha and
		// shadowAlpha exceed zero. Style 1 and any unlisted value take the default branch.
		switch (style.colorStyle) {
			default:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.IIII);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.Iili : R.drawable.llll);
				if(alpha > 0 && style.shadowAlpha > 0) widgetView.setInt(R.id.H, "setAlpha", style.shadowAlpha);

				// Padding is added when flag 0x2000 is set or the primary color is non-zero;
				// primaryColor 0 with the flag clear gives 0.
				paddingRight = ((style.flags & 0x2000) != 0 || style.primaryColor != 0)? shadowLeftPadding : 0;
				paddingBottom = paddingRight;
				break;
			case 0:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.llll);
				widgetView.setImageViewResource(R.id.H, R.drawable.llll);

				paddingRight = 0;
				paddingBottom = 0;
				break;
			case 2:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.l1l1);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable._0x0 : R.drawable.llll);
				if(alpha > 0 && style.shadowAlpha > 0) widgetView.setInt(R.id.H, "setAlpha", style.shadowAlpha);

				// Styles 2, 5 and 6 test shadowAlpha instead: flag 0x2000 clear with shadowAlpha 0
				// gives 0, anything else the shadow padding.
				paddingRight = ((style.flags & 0x2000) == 0 && style.shadowAlpha == 0)? 0 : shadowLeftPadding;
				paddingBottom = paddingRight;
				break;
			case 3:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.li11);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.a : R.drawable.llll);
				if(alpha > 0 && style.shadowAlpha > 0) widgetView.setInt(R.id.H, "setAlpha", style.shadowAlpha);

				// Styles 3 and 4 use the same test as the default branch.
				paddingRight = ((style.flags & 0x2000) == 0 && (style.primaryColor == 0))? 0 : shadowLeftPadding;
				paddingBottom = paddingRight;
				break;
			case 4:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.Il1L);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.IIll : R.drawable.llll);
				if(alpha > 0 && style.shadowAlpha > 0) widgetView.setInt(R.id.H, "setAlpha", style.shadowAlpha);

				paddingRight = ((style.flags & 0x2000) == 0 && (style.primaryColor == 0))? 0 : shadowLeftPadding;
				paddingBottom = paddingRight;
				break;
			case 5:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.l111);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.lll1 : R.drawable.llll);
				if(alpha > 0 && style.shadowAlpha > 0) widgetView.setInt(R.id.H, "setAlpha", style.shadowAlpha);

				paddingRight = ((style.flags & 0x2000) == 0 && (style.shadowAlpha == 0))? 0 : shadowLeftPadding;
				paddingBottom = paddingRight;
				break;
			case 6:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.l1li);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.true_ : R.drawable.llll);
				if(alpha > 0 && style.shadowAlpha > 0) widgetView.setInt(R.id.H, "setAlpha", style.shadowAlpha);

				paddingRight = ((style.flags & 0x2000) == 0 && (style.shadowAlpha == 0))? 0 : shadowLeftPadding;
				paddingBottom = paddingRight;
				break;
			case 7:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.l111);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0) ? R.drawable._0x0 : R.drawable.llll);
				if(alpha > 0 && style.shadowAlpha > 0) widgetView.setInt(R.id.H, "setAlpha", style.shadowAlpha);

				// Style 7 pads container f by the same shadowAlpha rule as IIll and always passes
				// the full shadow padding on.
				if(style.shadowAlpha == 0) {
					widgetView.setViewPadding(R.id.f, 0, 0, 0, 0);
				} else {
					final int pad = resources.getDimensionPixelSize(R.dimen.l111);
					widgetView.setViewPadding(R.id.f, pad, pad, pad, pad);
				}
				paddingRight = shadowLeftPadding;
				paddingBottom = shadowLeftPadding;
				break;
		}
		// Style 0 leaves the image untinted
		if(style.colorStyle != 0) {
			widgetView.setInt(R.id.IIll, "setColorFilter", Color.rgb(red, green, blue));
			widgetView.setInt(R.id.IIll, "setAlpha", alpha);
		}

		// Flag 0x200 gives view u a background; otherwise it gets llll, the drawable used when no
		// shadow is drawn.
		widgetView.setInt(R.id.u, "setBackgroundResource", shadow ? R.drawable._ׅ0x1 : R.drawable.llll);
		// Called last so a subclass override can adjust the paddings; here the bottom padding
		// fills the first argument, left and top of D are 0, and the shadow padding goes last for
		// overrides such as the 4x1 one.
		applyPadding(widgetView, style, paddingBottom, paddingRight, 0, 0, shadowLeftPadding);
	}

	protected void applyPadding(RemoteViews widgetView, @NonNull StyleSettings style, int padding, int paddingRight, int paddingTop, int paddingLeft, int
			paddingBottom) {
		// setViewPadding takes left, top, right, bottom, so paddingRight affects only the right
		// side of d.
		widgetView.setViewPadding(R.id.d, padding, padding, paddingRight, padding);
		widgetView.setViewPadding(R.id.D, paddingLeft, paddingTop, 0, 0);
	}

	@Override
	protected final void updateTextSizes(Context context, PlayerState currentState, StyleSettings settings, RemoteViews widgetView, RemoteViews titleView,
			RemoteViews artistView, RemoteViews albumView, RemoteViews timeView, RemoteViews radioStatusView) {
		super.updateTextSizes(context, currentState, settings, widgetView, titleView, artistView, albumView, timeView, radioStatusView);
		// Gravity is applied after the inherited sizing; because applyGravity is overridable, the
		// 4x1 provider retargets it and the 2x2 one skips it.
		applyGravity(settings, widgetView);
	}

	protected void applyGravity(StyleSettings style, RemoteViews widgetView) {
		// Left alignment needs flag 0x1000 and a style below 7; style 7 and up always center.
		final boolean leftAlign = (style.flags & 0x1000) != 0 && style.colorStyle < 7;
		if(leftAlign) {
			// Texts are aligned to left
			widgetView.setInt(R.id.D, "setGravity", Gravity.LEFT);
			widgetView.setInt(R.id.l11l, "setGravity", Gravity.LEFT);
			widgetView.setInt(R.id.u, "setGravity", Gravity.LEFT);
		} else {
			widgetView.setInt(R.id.D, "setGravity", Gravity.CENTER_HORIZONTAL);
			widgetView.setInt(R.id.l11l, "setGravity", Gravity.CENTER_HORIZONTAL);
			widgetView.setInt(R.id.u, "setGravity", Gravity.CENTER_HORIZONTAL);
		}
	}

	@Override
	protected final boolean updateAlbumArt(Context context, PlayerState currentState, StyleSettings settings, RemoteViews widgetView, int width, BaseWidgetProvider
			.WidgetInfo artState, int metaKeys, int artViewId) {

		boolean updated = false;
		// Style 7 and up request art with view id 0 and skip it when flag 0x1000 is clear; below
		// 7, a clear flag hides q and returns false without calling the parent.
		if(settings.colorStyle >= 7) {
			if((settings.flags & 0x1000) != 0) {
				updated = super.updateAlbumArt(context, currentState, settings, widgetView, width, artState, metaKeys, 0);
			}
		} else {
			if((settings.flags & 0x1000) != 0) {
				updated = super.updateAlbumArt(context, currentState, settings, widgetView, width, artState, metaKeys, artViewId);
			} else {
				widgetView.setViewVisibility(R.id.q, View.GONE);
			}
		}
		return updated;
	}

	@Override
	protected final void setupClicks(Context context, StyleSettings style, RemoteViews widgetView) {
		// With left alignment, I1iI gets the open-main click and D the show-current click;
		// otherwise D opens the main screen.
		if((style.flags & 0x1000) != 0 && style.colorStyle < 7) {
			bindOpenMainClick(context, widgetView, R.id.I1iI);
			bindShowCurrentClick(context, widgetView, R.id.D);
		} else {
			bindOpenMainClick(context, widgetView, R.id.D);
		}
	}

	@Override
	protected int scaleTextSize(int mainTextSize) {
		// Unknown values fall back to the case 3 size, 16; the 4x1 provider overrides this with
		// smaller values.
		switch (mainTextSize) {
			case 0:
				return 13;
			case 1:
				return 14;
			case 2:
				return 15;
			default:
			case 3:
				return 16;
			case 4:
				return 19;
			case 5:
				return 22;
			case 6:
				return 26;
			case 7:
				return 29;
			case 8:
				return 32;
			case 9:
				return 35;
			case 10:
				return 38;
		}
	}
}
