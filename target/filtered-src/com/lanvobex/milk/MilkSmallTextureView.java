package com.lanvobex.milk;

import android.content.Context;
import android.util.AttributeSet;

import org.eclipse.jdt.annotation.NonNull;

public class MilkSmallTextureView extends MilkTextureView {

	public MilkSmallTextureView(Context context) {
		super(context);
	}

	public MilkSmallTextureView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MilkSmallTextureView(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr, 0);
	}

	public MilkSmallTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
	}

	@NonNull
	@Override
	protected final MilkRenderer createRenderer(int bgColorStart, int bgColorEnd, float aspectRatio) {
		// This runs from the parent constructor, so renderer is still null the first time; later
		// calls require the previous renderer to be released.
		if (debugAssertions) {
			if (renderer != null && !renderer.released) throw new RuntimeException();
		}
		// Same as the parent view, but with the SMALL profile.
		return new MilkRenderer(getContext(), this, MilkRenderer.Profile.SMALL, 2, bgColorStart, bgColorEnd, aspectRatio);
	}
}
