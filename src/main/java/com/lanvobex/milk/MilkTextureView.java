/*
 * Hosts a MilkRenderer on a TextureView and keeps one Surface built from the first SurfaceTexture
 * it receives. Styled attributes set the renderer's background colors, aspect ratio and blur
 * settings. A renderer released on detach is rebuilt on the next attach with the previous
 * renderer's loader settings. When the texture is destroyed the view stops frames, hides itself
 * and keeps the SurfaceTexture, which it attaches again on the next availability callback instead
 * of creating another Surface. Visibility changes resume the renderer or pause it after a delay,
 * and subclasses may override createRenderer.
 */
package com.lanvobex.milk;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.SurfaceTexture;
import android.os.Build;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.BitmapHolder;
import unnamed.RendererControl;

public class MilkTextureView extends TextureView implements TextureView.SurfaceTextureListener, RendererControl {
	/**
	 * Static and shared by all instances, so debug thread checks compare against the thread that
	 * constructed the most recent view.
	 */
	private static Thread renderThread;

	/**
	 * Also read by subclasses in their createRenderer overrides.
	 */
	protected static boolean debugAssertions = false;

	private static boolean debugThreadCheck = false;
	/**
	 * Set together on the first availability callback and cleared together in releaseSurface; a
	 * non-null surfaceTexture makes onSurfaceTextureDestroyed keep the texture.
	 */
	private Surface surface;
	private SurfaceTexture surfaceTexture;

	{
		if (debugThreadCheck) {
			renderThread = Thread.currentThread();
		}
	}

	@NonNull
	protected MilkRenderer renderer;
	private boolean detachmentManaged;
	/**
	 * Kept so onAttachedToWindow can rebuild a released renderer with the same colors.
	 */
	private int bgColorStart;
	private int bgColorEnd;


	public MilkTextureView(Context context) {
		this(context, null, 0, 0);
	}


	public MilkTextureView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	public MilkTextureView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		// The TextureView superclass gets only defStyleAttr; defStyleRes is used just for reading
		// the styled attributes.
		super(context, attrs, defStyleAttr);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.attributes, defStyleAttr, defStyleRes);
		int bgColorStart = a.getColor(R.styleable.bgColorStart, 0xFF000000);
		// Both colors default to opaque black here, unlike MilkSurfaceView, whose end color
		// defaults to white.
		int bgColorEnd = a.getColor(R.styleable.bgColorEnd, 0xFF000000);
		this.bgColorStart = bgColorStart;
		this.bgColorEnd = bgColorEnd;
		// Only a fully zero color counts: 0x00000000 makes the view non-opaque, while a
		// translucent non-zero color such as 0x80000000 leaves it opaque.
		if (bgColorStart == 0 || bgColorEnd == 0) {
			// A transparent background color needs a non-opaque view
			setOpaque(false);
		}
		// The renderer field is still null during this call, so the debug check in createRenderer
		// passes; the loader setters below need the new renderer.
		renderer = createRenderer(bgColorStart, bgColorEnd, a.getFloat(R.styleable.aspectRatio, 0f));
		renderer.setLoaderScale(a.getFloat(R.styleable.aaBlurSaturation, 1f));
		renderer.setLoaderMode(a.getInteger(R.styleable.aaBlurLevel, 0));
		renderer.setLoaderIndex(a.getInteger(R.styleable.aaBlurScaleSize, 32));
		renderer.setLoaderRatio(a.getFloat(R.styleable.aaBlurIntensity, 1f));
		a.recycle();
		setSurfaceTextureListener(this);
	}

	@NonNull
	protected MilkRenderer createRenderer(int bgColorStart, int bgColorEnd, float aspectRatio) {
		if (debugAssertions) {
			// Debug check that a live renderer is never replaced without being released first.
			if (renderer != null && !renderer.released) throw new RuntimeException();
		}
		return new MilkRenderer(getContext(), this, MilkRenderer.Profile.BIG, 2,
				bgColorStart, bgColorEnd, aspectRatio);
	}

	@Override
	public boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (renderer.released) {
			// The styled loader settings go on to the new renderer.
			Loader old = renderer.loader;
			// The old loader was read before this assignment, and the aspect ratio argument is
			// also read from the released renderer before it is replaced.
			renderer = createRenderer(bgColorStart, bgColorEnd, renderer.aspectRatio);
			renderer.setLoaderScale(old.aaBlurSaturation);
			renderer.setLoaderMode(old.aaBlurLevel);
			renderer.setLoaderIndex(old.aaBlurScaleSize);
			renderer.setLoaderRatio(old.aaBlurIntensity);
		}
	}

	@Override
	protected void onDetachedFromWindow() {
		if (!detachmentManaged) {
			releaseSurface();
		}
		super.onDetachedFromWindow();
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		if (debugThreadCheck) {
			checkGuiThread();
		}

		// Only the first SurfaceTexture becomes a Surface for the renderer. Later callbacks attach
		// the kept texture again and undo the setAlpha(0f) from onSurfaceTextureDestroyed.
		if (this.surface == null) {
			Surface newSurface = new Surface(surface);
			renderer.setSurface(newSurface);
			this.surface = newSurface;
			this.surfaceTexture = surface;
		} else {
			setSurfaceTexture(surfaceTexture);
			setAlpha(1f);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		if (debugThreadCheck) {
			checkGuiThread();
		}

		// Frames are stopped only from Lollipop on, but the view is hidden on every version.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			renderer.stopFrames();
		}
		setAlpha(0f);
		// Returning false while a texture is kept tells TextureView not to release it, so it can
		// be attached again; after releaseSurface has cleared it, true lets TextureView release
		// it.
		return this.surfaceTexture == null;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width,
			int height) {
		if (debugThreadCheck) {
			checkGuiThread();
		}

		if (debugAssertions && (width >= 4000 || height >= 4000)) {
			throw new AssertionError("w=" + width + " h=" + height);
		}
		// Only sizes from 1 to 4000 on both sides reach the renderer; a 0x720 or 4096x2160 change
		// is dropped and is logged only with debug assertions on.
		if (width > 0 && height > 0 && width <= 4000 && height <= 4000) {
			renderer.setSize(width, height);
		} else {
			if (debugAssertions) {
				Log.e("MilkTextureView", "width=" + width + " height=" + height + " me=" + this, new Exception());
			}
		}
	}

	/**
	 * Invoked when the specified {@link SurfaceTexture} is updated through
	 * {@link SurfaceTexture#updateTexImage()}.
	 *
	 * @param surface The surface just updated
	 */
	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
	}

	@Override
	protected void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		// Any other visibility, INVISIBLE or GONE, leads to a delayed pause rather than an
		// immediate one.
		if (visibility == VISIBLE) {
			renderer.resume();
		} else {
			renderer.pauseDelayed();
		}
	}

	public void setDetachmentManaged(boolean detachmentManaged) {
		this.detachmentManaged = detachmentManaged;
	}

	public void stopRendering() {
		if (debugThreadCheck) {
			checkGuiThread();
		}

		renderer.startFrames(0);
	}

	public void onResume() {
		if (debugThreadCheck) {
			checkGuiThread();
		}

		renderer.stopFrames();
	}

	public final void loadPreset(String presetUri) {
		// Loads by URI, passing null and false as the renderer's other two arguments.
		renderer.loadPreset(presetUri, null, false);
	}

	public void setAA(String bmpUri, Bitmap bitmap, boolean forceShader, int threadIdleTimeout) {
		renderer.setBitmap(bitmap, forceShader, threadIdleTimeout);
	}

	@Override
	public void setAABitmapWrapper(String bmpUri, BitmapHolder holder, boolean forceShader,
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

	public void setAshmemAudioSourceFD(long serial) {
		renderer.setAudioSerial(serial);
	}

	public void releaseSurface() {
		// The Surface is released only together with a live renderer and after it; clearing
		// surfaceTexture makes a later onSurfaceTextureDestroyed return true.
		if (!renderer.released) {
			renderer.release();
			if (surface != null) {
				surface.release();
				surface = null;
				surfaceTexture = null;
			}
		}
	}

	public final boolean isReady() {
		return renderer.released;
	}

	public String getPresetUri() {
		return renderer.getCurrentPresetName();
	}

	public final void destroy() {
		renderer.destroy();
	}

	@Override
	public void setBarsRect(int preferredWidth, int preferredHeight, int cs_width, int cs_height) {
		if (debugThreadCheck) {
			checkGuiThread();
		}

		renderer.setBarsRect(preferredWidth, preferredHeight, cs_width, cs_height);
	}

	/**
	 * Unlike MilkSurfaceView, these setters keep no copy; onAttachedToWindow reads the values back
	 * from the old renderer's loader.
	 */
	public void setAaBlurIntensity(float ratio) {
		renderer.setLoaderRatio(ratio);
	}

	public void setAaBlurLevel(int mode) {
		renderer.setLoaderMode(mode);
	}

	public void setAaBlurScaleSize(int index) {
		renderer.setLoaderIndex(index);
	}

	public void setAaBlurSaturation(float scale) {
		renderer.setLoaderScale(scale);
	}

	private static boolean checkGuiThread() {
		// Throws instead of returning false, so any return value is true.
		boolean isGuiThread = Thread.currentThread() == renderThread;
		if (!isGuiThread) throw new RuntimeException("NOT A GUI THREAD=" + Thread.currentThread());
		return true;
	}

}
