/*
 * Hosts a MilkRenderer on a SurfaceView. The constructor reads styled background colors and blur
 * settings, builds a BIG-profile renderer and registers for surface callbacks, which then pass the
 * surface, its size and stop requests to the renderer. The renderer is released on window detach
 * unless detachment is managed by the caller. A fresh one is built on the next attach from the
 * settings cached in this view's fields. Every control method forwards to whichever renderer is
 * current.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.os.Build;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.BarsRectSetter;
import unnamed.BitmapHolder;
import unnamed.RendererControl;

public class MilkSurfaceView extends SurfaceView implements SurfaceHolder.Callback, RendererControl, BarsRectSetter {
	private static String TAG = "MilkSurfaceView";

	/**
	 * Static and shared by all instances: each construction with debugThreadCheck on overwrites
	 * it, so checks compare against the thread that built the most recent view.
	 */
	private static Thread renderThread;
	private static boolean debugThreadCheck = false;

	private static boolean debugRendererCheck = false;


	@NonNull
	public MilkRenderer renderer;

	private boolean detachmentManaged;
	private boolean firstResume = true;
	/**
	 * Styled background colors and loader settings, applied again when the renderer is rebuilt.
	 */
	private int bgStart, bgEnd;
	private float loaderScale = 1f, loaderRatio = 1f;
	private int loaderMode, loaderIndex = 32;

	{
		if (debugThreadCheck) renderThread = Thread.currentThread();
	}

	public MilkSurfaceView(Context context) {
		this(context, null);
	}

	public MilkSurfaceView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MilkSurfaceView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attributes, defStyle, 0);
		// Unset colors default to opaque black for the start and opaque white for the end.
		bgStart = a.getColor(R.styleable.bgColorStart, 0xFF000000);
		bgEnd = a.getColor(R.styleable.bgColorEnd, 0xFFFFFFFF);
		// The renderer is built before the setters below because each of them forwards to it; the
		// aspect ratio starts at 0 here rather than being read from attributes.
		renderer = createRenderer(bgStart, bgEnd, 0);
		// Each setter also stores its value in a cached field, so a renderer rebuilt in
		// onAttachedToWindow gets the same values.
		setAaBlurSaturation(a.getFloat(R.styleable.aaBlurSaturation, 1f));
		setAaBlurLevel(a.getInteger(R.styleable.aaBlurLevel, 0));
		setAaBlurScaleSize(a.getInteger(R.styleable.aaBlurScaleSize, 32));
		setAaBlurIntensity(a.getFloat(R.styleable.aaBlurIntensity, 1f));
		a.recycle();
		// Registered last, so surface callbacks always find a renderer already assigned.
		getHolder().addCallback(this);
	}

	@NonNull
	private MilkRenderer createRenderer(int bgColorStart, int bgColorEnd, float aspectRatio) {
		if (debugRendererCheck) {
			if (renderer != null && !renderer.released) throw new RuntimeException();
		}
		// The fourth argument is 1 from Android M on and 0 before it, while MilkTextureView passes
		// 2.
		return new MilkRenderer(getContext(), this, MilkRenderer.Profile.BIG,
				Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? 1 : 0,
				bgColorStart, bgColorEnd, aspectRatio);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		// A renderer released on an earlier detach is replaced, keeping its aspect ratio and
		// restoring the cached loader settings; a live renderer is kept as is.
		if (renderer.released) {
			renderer = createRenderer(bgStart, bgEnd, renderer.aspectRatio);
			renderer.setLoaderScale(loaderScale);
			renderer.setLoaderMode(loaderMode);
			renderer.setLoaderIndex(loaderIndex);
			renderer.setLoaderRatio(loaderRatio);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		// With detachment managed, the renderer stays alive here and the owner has to call
		// releaseRenderer itself.
		if (!detachmentManaged) {
			releaseRenderer();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		if (debugThreadCheck) checkGuiThread();

		renderer.setSurface(holder.getSurface());
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		if (debugThreadCheck) checkGuiThread();

		renderer.setSize(width, height);
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		if (debugThreadCheck) checkGuiThread();

		// Only rendering stops; the renderer itself lives until detach or releaseRenderer, so a
		// later surfaceCreated can hand it a new surface.
		renderer.stopRendering();
	}

	public void releaseRenderer() {
		// The released check makes a second call do nothing, for example releaseRenderer followed
		// by an unmanaged detach.
		if (!renderer.released) renderer.release();
	}

	public void onResume() {
		if (debugThreadCheck) checkGuiThread();

		// The first resume passes 0 to startFrames and every later one passes 30.
		renderer.startFrames(!firstResume ? 30 : 0);
		firstResume = false;
	}

	public void onPause() {
		if (debugThreadCheck) checkGuiThread();

		renderer.stopFrames();
	}

	public void setAshmemAudioSourceFD(long serial) {
		renderer.setAudioSerial(serial);
	}

	private static boolean checkGuiThread() {
		// Throws instead of returning false, so the return value is always true.
		boolean isGuiThread = Thread.currentThread() == renderThread;
		if (!isGuiThread) throw new RuntimeException("NOT A GUI THREAD=" + Thread.currentThread());
		return true;
	}


	public void setAA(String bmpUri, Bitmap bitmap, boolean forceShader, int threadIdleTimeout) {
		renderer.setBitmap(bitmap, forceShader, threadIdleTimeout);
	}

	@Override
	public void setAABitmapWrapper(final String bmpUri, final BitmapHolder holder, boolean forceShader,
			int threadIdleTimeout) {
		renderer.setImage(holder, forceShader, threadIdleTimeout);
	}

	@Override
	public void setAARatio(float ratio) {
		renderer.setAaRatio(ratio);
	}

	@Override
	public void setMilkMode(boolean legacyAnd2nMode, int magLinearSharpenIntensity) {
		renderer.setMilkMode(legacyAnd2nMode, magLinearSharpenIntensity);
	}

	@Override
	public final void setFlags(boolean useLoadedPresets, boolean cleanIntegrations, boolean autoBpmEnabled) {
		renderer.setAaCommit(useLoadedPresets, cleanIntegrations, autoBpmEnabled);
	}

	public String getPresetUri() {
		return renderer.getCurrentPresetName();
	}

	public void setDetachmentManaged(boolean detachmentManaged) {
		this.detachmentManaged = detachmentManaged;
	}

	@Override
	public void setBarsRect(int preferredWidth, int preferredHeight, int cs_width, int cs_height) {
		if (debugThreadCheck) checkGuiThread();

		renderer.setBarsRect(preferredWidth, preferredHeight, cs_width, cs_height);
	}

	/**
	 * Each blur setter stores its value in the cached field it maps to (intensity to loaderRatio,
	 * level to loaderMode, scale size to loaderIndex, saturation to loaderScale) before
	 * forwarding.
	 */
	public void setAaBlurIntensity(float ratio) {
		loaderRatio = ratio;
		renderer.setLoaderRatio(ratio);
	}

	public void setAaBlurLevel(int mode) {
		loaderMode = mode;
		renderer.setLoaderMode(mode);
	}

	public void setAaBlurScaleSize(int index) {
		loaderIndex = index;
		renderer.setLoaderIndex(index);
	}

	public void setAaBlurSaturation(float scale) {
		loaderScale = scale;
		renderer.setLoaderScale(scale);
	}
}
