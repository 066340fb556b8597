package com.lanvobex.audioplayer.widgetpackcommon;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RemoteViews;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.StyleSettings;
import unnamed.PlayerState;
import unnamed.IntArraySet;

/**
 * Reuses the 4x2 rendering, but extras and gravity are no-ops and the progress views have no
 * padding logic.
 */
public final class Widget2x2Provider extends Widget4x2Provider {
	@NonNull
	private static final IntArraySet QUEUE_STATE = new IntArraySet(false, 2);

	@Override
	protected final IntArraySet getQueueState() {
		return QUEUE_STATE;
	}

	public Widget2x2Provider() {
		layoutId = R.layout.C;
		hiddenViews = 25;

		activityClass = Widget2x2Configure.class;
	}

	@Override
	protected final void applyExtras(Context context, PlayerState playerState, StyleSettings style, RemoteViews widgetView) {
	}

	@Override
	public final String getProviderName() {
		return "2x2";
	}

	@Override
	protected final void applyGravity(StyleSettings style, RemoteViews widgetView) {
	}

	@Override
	protected final int applyFlipperViews(Context context, StyleSettings style, RemoteViews widgetView) {
		// Flag 0x1000 only toggles ll1l; the flipper id returned is R.id.d for every colorStyle,
		// unlike 4x2, which switches at style 7.
		if((style.flags & 0x1000) != 0) {
			widgetView.setViewVisibility(R.id.ll1l, View.VISIBLE);
		} else {
			widgetView.setViewVisibility(R.id.ll1l, View.GONE);
		}
		return R.id.d;
	}

	@Override
	protected final void applyProgressViews(Context context, StyleSettings style, RemoteViews widgetView) {
		final int alpha = Color.alpha(style.primaryColor);
		final int red = Color.red(style.primaryColor);
		final int green = Color.green(style.primaryColor);
		final int blue = Color.blue(style.primaryColor);

		// A shadowAlpha of 0 removes all image padding.
		final int padding = style.shadowAlpha == 0? 0 : context.getResources().getDimensionPixelSize(R.dimen.l111);
		widgetView.setViewPadding(R.id.IIll, padding, padding, padding, padding);

		// Styles not listed, such as 1 or anything above 6, use the default images. The shadow
		// drawable is set only when both primary alpha and shadowAlpha are above zero; otherwise
		// llll is used, as style 0 does for both views.
		switch (style.colorStyle) {
			default:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.IIII);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.Iili : R.drawable.llll);
				break;
			case 2:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.l1l1);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable._0x0 : R.drawable.llll);
				break;
			case 3:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.li11);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.a : R.drawable.llll);
				break;
			case 4:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.I1iI);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.IIll : R.drawable.llll);
				break;
			case 5:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.l111);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.lll1 : R.drawable.llll);
				break;
			case 6:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.l1li);
				widgetView.setImageViewResource(R.id.H, (alpha > 0 && style.shadowAlpha > 0)? R.drawable.true_ : R.drawable.llll);
				break;
			case 0:
				widgetView.setImageViewResource(R.id.IIll, R.drawable.llll);
				widgetView.setImageViewResource(R.id.H, R.drawable.llll);
				break;
		}

		// This uses the same test as the drawable choice, so alpha is only set when a shadow
		// drawable is shown.
		if(alpha > 0 && style.shadowAlpha > 0) widgetView.setInt(R.id.H, "setAlpha", style.shadowAlpha);

		// The tint is the opaque RGB, and the color's alpha goes onto the view. For example,
		// 0x80FF0000 gives a red tint at alpha 128. Style 0 is tinted here too.
		widgetView.setInt(R.id.IIll, "setColorFilter", Color.rgb(red, green, blue));
		widgetView.setInt(R.id.IIll, "setAlpha", alpha);
	}
}
