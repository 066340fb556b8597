/*
 * Renders the 4x1 widget by reusing the 4x2 provider and overriding its hooks: its own album-art
 * layouts, no transport buttons or extras, a track counter in view u, left-padding and
 * text-gravity rules, and smaller text sizes. The 4x2 applyProgressViews calls applyPadding
 * through virtual dispatch, so these padding rules apply whenever it runs, and the 4x2
 * updateTextSizes calls the applyGravity defined here.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.RemoteViews;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.StyleSettings;
import unnamed.PlayerState;
import unnamed.IntArraySet;

public class Widget4x1Provider extends Widget4x2Provider {
	@NonNull
	private static final IntArraySet QUEUE_STATE = new IntArraySet(false, 2);

	@Override
	protected IntArraySet getQueueState() {
		return QUEUE_STATE;
	}

	public Widget4x1Provider() {
		layoutId = R.layout.D;
		hiddenViews = 25;

		activityClass = Widget4x1Configure.class;
		secondaryTextOffset = 0;
	}

	@Override
	protected final int getAlbumArtLayoutId(StyleSettings settings) {
		// Style 7 and above use layout J whatever the flags; below that, flag 0x2000 picks F,
		// where the 4x2 provider picks H.
		if(settings.colorStyle >= 7) {
			return R.layout.J;
		}
		return (settings.flags & 0x2000) != 0 ? R.layout.F : R.layout.E;
	}

	@Override
	protected final void setupTransportButtons(Context context, PlayerState currentState, StyleSettings settings, RemoteViews widgetView) {
	}

	@Override
	protected final void applyExtras(Context context, PlayerState currentState, StyleSettings settings, RemoteViews widgetView) {
	}

	@Override
	public String getProviderName() {
		return "4x1";
	}

	@Override
	protected final void setupTrackNumber(PlayerState currentState, StyleSettings settings, RemoteViews widgetView, RemoteViews trackView) {
		// Cleared first so repeated updates never stack a second counter into u.
		widgetView.removeAllViews(R.id.u);

		// Without a queue, or with flag 0x10 clear, the container is hidden and left empty.
		if(!currentState.hasQueue) {
			widgetView.setViewVisibility(R.id.u, View.GONE);
			return;
		}
		if((settings.flags & 0x10) == 0) {
			widgetView.setViewVisibility(R.id.u, View.GONE);
			return;
		}

		widgetView.setViewVisibility(R.id.u, View.VISIBLE);
		final int queueSize = currentState.queueSize;
		// Below 200 queued items the container stays visible but holds no counter.
		if(queueSize < 200) return;

		if(trackView != null) {
			final int idx = currentState.trackIndex;
			final int count = currentState.trackCount;

			// The counter is one-based: trackIndex 4 with trackCount 12 shows 5/12; a negative
			// index or a zero count adds nothing.
			if(idx >= 0 && count > 0) {
				trackView.setTextViewText(R.id.P, (idx + 1) + "/" + count);
				widgetView.addView(R.id.u, trackView);
			}
		}
	}

	@Override
	protected final void applyPadding(RemoteViews widgetView, @NonNull StyleSettings settings, int paddingTB1, int paddingRight, int paddingTop, int paddingLeft,
			int paddingTB2) {
		// The left padding depends on the style and on whether flag 0x1000 is set
		final boolean shiftTextToLeft = (settings.flags & 0x1000) == 0;
		// The 4x2 applyProgressViews passes its bottom padding as paddingTB1, 0 as paddingLeft and
		// the shadow padding as paddingTB2. Example: style 2 with flag 0x1000 set, flag 0x2000
		// clear and shadowAlpha 0 gives paddingTB1 0, so the left padding becomes the shadow
		// padding.
		switch (settings.colorStyle) {
			default:
				if(paddingTB1 == 0 && !shiftTextToLeft) {
					paddingLeft = paddingTB2;
				}
				break;

			// Style 7 keeps the passed left padding.
			case 7:
				break;

			// Style 0 uses the shadow padding on the left when flag 0x1000 is set, otherwise 0.
			case 0:
				if(!shiftTextToLeft) {
					paddingLeft = paddingTB2;
				} else {
					paddingLeft = 0;
				}
		}
		super.applyPadding(widgetView, settings, paddingTB1, paddingRight, paddingTop, paddingLeft, paddingTB2);
	}


	@Override
	protected final void applyGravity(StyleSettings style, RemoteViews widgetView) {
		// Same left-align condition as the 4x2 provider, but applied to views T and r instead of
		// D, l11l and u.
		if((style.flags & 0x1000) != 0 && style.colorStyle < 7) {
			widgetView.setInt(R.id.T, "setGravity", Gravity.LEFT);
			widgetView.setInt(R.id.r, "setGravity", Gravity.LEFT);
		} else {
			widgetView.setInt(R.id.T, "setGravity", Gravity.CENTER_HORIZONTAL);
			widgetView.setInt(R.id.r, "setGravity", Gravity.CENTER_HORIZONTAL);
		}
	}

	@Override
	protected final int scaleTextSize(int textSize) {
		// In Widget4x1 default text sizes are smaller
		switch (textSize) {
			case 0:
				return 11;
			case 1:
				return 12;
			case 2:
				return 13;
			// Values outside 0 to 10 fall through to the case 3 size, 14.
			default:
			case 3:
				return 14;
			case 4:
				return 15;
			case 5:
				return 18;
			case 6:
				return 20;
			case 7:
				return 22;
			case 8:
				return 24;
			case 9:
				return 26;
			case 10:
				return 30;
		}
	}
}
