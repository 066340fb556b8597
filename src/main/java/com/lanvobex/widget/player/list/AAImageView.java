/*
 * Android view that draws a bitmap through a BitmapShader, scaled by the chosen ScaleType and
 * clipped to a plain or rounded rectangle, for use inside list items. Binding runs in stages:
 * setImageSource records the item's type and id and marks a request pending, onDetached submits
 * that request to the Arena, and onResult applies the returned BitmapWrapper if the view is still
 * bound to the same item. applyBitmap swaps images, either at once or by fading over the old image
 * or from a cleared view, and releases old wrappers back to the Arena. Layout and scale changes go
 * through updateShader, which rebuilds viewRect and the shader matrix. Scene callbacks
 * (onInflated, onStateChanged, onParamsAnim, onPositionChanged) swap corner-dimension sets and
 * animate the corner radius between them.
 */
package com.lanvobex.widget.player.list;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Matrix.ScaleToFit;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.view.ViewParent;
import android.widget.ImageView.ScaleType;

import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.SceneParams;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Arena;
import unnamed.BitmapWrapper;
import unnamed.FrameAnimator;
import unnamed.ImageTarget;
import unnamed.LayoutItem;
import unnamed.ListItem;
import unnamed.ListItem;
import unnamed.ResultCallback;
import unnamed.Scene;
import unnamed.VersionInfo;

public final class AAImageView extends View implements ImageTarget, Scene.ParamsAnimListener, Scene.InflateListener, ResultCallback {
	/**
	 * Values for transitionMode; FadeNone means the new image is shown at full alpha with no
	 * animation.
	 */
	private static final int FadeNone = 0;
	private static final int FadeWithFallback = 1;
	private static final int FadeWithClear = 3;

	/**
	 * When apiLevel is positive this is FadeNone, and applyBitmap passes a requested fade mode
	 * through unchanged; otherwise any requested fade becomes FadeWithClear.
	 */
	private static final int fallbackMode = VersionInfo.apiLevel > 0 ? FadeNone : FadeWithClear;

	/**
	 * Indexed by the scale type attribute read in the constructor, so attribute value 6 selects
	 * CENTER_CROP.
	 */
	private static final ScaleType[] scaleTypes = {
		ScaleType.MATRIX, ScaleType.FIT_XY, ScaleType.FIT_START, ScaleType.FIT_CENTER, ScaleType.FIT_END,
		ScaleType.CENTER, ScaleType.CENTER_CROP, ScaleType.CENTER_INSIDE
	};

	/**
	 * Indexed by ScaleType ordinal minus one in toScaleToFit, so FIT_XY, FIT_START, FIT_CENTER and
	 * FIT_END map in order to FILL, START, CENTER and END.
	 */
	private static final ScaleToFit[] scaleToFits = {
		ScaleToFit.FILL, ScaleToFit.START, ScaleToFit.CENTER, ScaleToFit.END
	};

	/**
	 * Chooses flag 1 rather than 2 when onDetached submits a request; scene params can change it
	 * through PerViewParams.enabled.
	 */
	private boolean preferSmall;

	/** Image view rect in the View coords */
	@NonNull protected final RectF viewRect = new RectF();
	/** Bitmap rect in the Bitmap coords */
	@NonNull private final RectF bitmapRect = new RectF();

	/**
	 * Image still drawn under the new one during a FadeWithFallback transition, with fadingPaint
	 * at oldImageRect; released when the fade ends or a new image arrives.
	 */
	@Nullable protected BitmapWrapper fadingImage;
	/**
	 * Wrapper owned by this view until released to aaProviderArena; bitmap holds its original
	 * bitmap, or a fallback bitmap with no wrapper.
	 */
	@Nullable private BitmapWrapper currentImage;
	@NonNull protected Paint paint;
	@NonNull protected final Paint fadingPaint;
	@Nullable protected Bitmap bitmap;
	/**
	 * One of the Fade constants; set when a fade starts and reset to FadeNone in the fader's
	 * onEnd.
	 */
	protected int transitionMode;

	/**
	 * Scratch matrix reused by updateShader for both the current and the fading shader.
	 */
	@NonNull private final Matrix shaderMatrix = new Matrix();
	/**
	 * False until the first onLayout; getImageMatrix, updateShader and invalidateOutline do
	 * nothing geometric before it.
	 */
	private boolean laidOut;
	/**
	 * Read from attributes with Integer.MAX_VALUE as the default when unset.
	 */
	private int maxWidth;
	private int maxHeight;
	private int bitmapWidth;
	private int bitmapHeight;
	private int viewWidth;
	private int viewHeight;
	/** Bounds set by getImageMatrix() */
	@Nullable private Rect destRect;

	/**
	 * Starts null, so the constructor's first setScaleType call always counts as a change.
	 */
	private ScaleType scaleType;

	/**
	 * Index into layoutDims picking the corner dimension for the bound item; setBitmap resets it
	 * to 0.
	 */
	private int boundIndex;
	private int bindState; // 0 = none, 1 = request pending, 2 = requested
	private int boundType; // Type of the item this AA is currently bound to
	private long boundId; // Id of the item this AA is currently bound to

	/**
	 * Set between onStartTemporaryDetach and onFinishTemporaryDetach; keeps onResult accepting
	 * results and stops onDetachedFromWindow from releasing images.
	 */
	private boolean temporarilyDetached;

	/**
	 * Arena from the latest setImageSource; requests are submitted to it and released wrappers
	 * returned to it, and when null nothing is submitted or released.
	 */
	@Nullable private Arena aaProviderArena;

	/**
	 * Snapshot of viewRect and bitmapRect taken when a FadeWithFallback starts, so the old image
	 * keeps its own geometry while the new one is drawn at viewRect.
	 */
	@NonNull protected final RectF oldImageRect = new RectF();
	@NonNull private final RectF oldBitmapRect = new RectF();

	/**
	 * Shader of the current bitmap, also held by paint; moved to fadingPaint when a fallback fade
	 * starts.
	 */
	@Nullable private BitmapShader shader;

	/**
	 * Shared by all instances and set in the constructor; it casts the view back to AAImageView to
	 * read its bitmap, viewRect and cornerRadius.
	 */
	private final static ViewOutlineProvider outlineProvider = new ViewOutlineProvider() {
		@Override
		public final void getOutline(View view, Outline outline) {
			AAImageView aaiv = (AAImageView)view;
			RectF viewRect = aaiv.viewRect;
			Bitmap b = aaiv.bitmap;
			// An outline is set only for an opaque bitmap over a non-empty viewRect; otherwise the
			// outline is left as the framework passed it in.
			if (b != null && !b.hasAlpha() && !viewRect.isEmpty()) {
				if (aaiv.cornerRadius > 0) {
					outline.setRoundRect((int)viewRect.left, (int)viewRect.top, (int)viewRect.right, (int)viewRect.bottom, aaiv.cornerRadius);
				} else {
					outline.setRect((int)viewRect.left, (int)viewRect.top, (int)viewRect.right, (int)viewRect.bottom);
				}
				// Outline alpha just below 1 rather than exactly 1.
				outline.setAlpha(.999f);
			}
		}
	};

	/** Corner dimensions indexed by {@link #boundIndex}. -1 means half of the view height. */
	@NonNull private int[] layoutDims = new int[3];

	/**
	 * layoutDimensionValue captured in onStateChanged and restored by onPositionChanged when the
	 * transition does not reach its end.
	 */
	private int savedLayoutSize;

	/** Corner dimension used for drawing. -1 means half of the view height. */
	protected int layoutDimensionValue;
	/**
	 * Holds cornerRadius captured in onStateChanged; onParamsAnim interpolates from it toward the
	 * new dimension.
	 */
	private int savedBoundPos;

	/** Corner radius for this AAImageView, also used for the outline */
	protected int cornerRadius;

	/**
	 * Drives both fade kinds: progress 0..1 becomes a paint alpha of 0..255, for example 0.5 gives
	 * 127.
	 */
	private FrameAnimator fader = new FrameAnimator() {
		@Override
		protected final void onUpdate(double progress) {
			int paintAlpha = (int)(progress * 255);
			// FadeWithClear fades the whole view through View alpha, which applyBitmap set to 0;
			// the other mode fades only the new paint.
			if (transitionMode == FadeWithClear) {
				setAlpha((float)progress);
			} else {
				Paint p = paint;
				p.setAlpha(paintAlpha);
				int alphaDelta = paintAlpha - p.getAlpha();
				if (fadingImage != null && transitionMode == FadeWithFallback) {
					int a = fadingPaint.getAlpha() - alphaDelta;
					if (a <= 0) {
						releaseFadingImage(false);
					} else {
						fadingPaint.setAlpha(a);
					}
				}
				invalidate();
			}
		}

		// When the fade finishes or is cancelled, any remaining old image goes back to the Arena
		// and the view leaves transition mode.
		@Override
		protected final void onEnd(boolean cancelled) {
			if (fadingImage != null) {
				releaseFadingImage(false);
			}
			transitionMode = FadeNone;
			if (transitionMode != FadeWithClear) {
				invalidate();
			}
		}
	};

	/**
	 * Scene params waiting to be applied; set by onStateChanged, read while animating and cleared
	 * by onPositionChanged.
	 */
	@Nullable private PerViewParams pendingParams;


	@Override
	public final String toString() {
		return super.toString() + " mBoundPos" + '=' + boundPos + " mBoundId" + '=' + boundId + " mBoundType" + '=' + boundType;
	}

	@Override
	public final Bitmap getDrawingCache() {
		return super.getDrawingCache();
	}

	@Override
	public final Bitmap getDrawingCache(boolean autoScale) {
		return super.getDrawingCache(autoScale);
	}

	@Override
	public final int getDrawingCacheBackgroundColor() {
		return super.getDrawingCacheBackgroundColor();
	}

	/**
	 * Returning false lets the framework apply View alpha, used by FadeWithClear, without an
	 * offscreen layer.
	 */
	@Override
	public final boolean hasOverlappingRendering() {
		return false;
	}

	@Override
	public final void onItemInfo(LayoutItem.ItemInfoReceiver.ItemInfo info) {
		info.id = boundId;
		info.aaType = boundType;
	}

	/**
	 * Outline updates are skipped until there is a bitmap and a first layout, since the provider
	 * needs both.
	 */
	@Override
	public final void invalidateOutline() {
		if (bitmap != null && laidOut) {
			super.invalidateOutline();
		}
	}

	/**
	 * Rebuilds the shader matrices only on a real change; before the first layout updateShader
	 * returns early.
	 */
	public final void setScaleType(ScaleType scaleType) {
		if (this.scaleType != scaleType) {
			this.scaleType = scaleType;
			updateShader(true);
			invalidate();
		}
	}

	@Nullable
	public final Arena getAAProviderArena() {
		return aaProviderArena;
	}

	private int boundPos;

	/**
	 * First binding stage: records the item and marks a request pending (bindState 1) for
	 * onDetached to submit. The bitmap is not loaded here.
	 */
	@Override
	public final void setImageSource(@Nullable Arena arena, int aaType, long aaId, int pos, final int selectorBits) {
		boundPos = pos;
		aaProviderArena = arena;

		// Release existing bitmap first
		if (currentImage != null) {
			// Rebinding to the same type and id keeps the current image and only stops any running
			// fade; any other item drops the old image.
			if (boundType != aaType || boundId != aaId) {
				releaseCurrentImage();
				bitmap = null;
			} else {
				fader.cancel();
			}
		} else {
			bitmap = null;
		}
		// A half-finished fade from the previous binding is always dropped.
		if (fadingImage != null) {
			releaseFadingImage(true);
		}

		boundType = aaType;
		boundId = aaId;
		boundIndex = selectorBits;

		bindState = 1;

		boundPos = pos;
		layoutDimensionValue = layoutDims[selectorBits];
		// -1 in layoutDims means a pill shape: for a 48 px tall view the radius becomes 24.
		cornerRadius = layoutDimensionValue == -1 ? getHeight() / 2 : layoutDimensionValue;
	}

	/**
	 * Shows a ready bitmap directly, without a wrapper, and ends any pending request by setting
	 * bindState to 0.
	 */
	@Override
	public final void setBitmap(@Nullable Bitmap bitmap, int fallbackDrawableId) {
		bindState = 0; // Unbind
		// A null bitmap falls back to the drawable resource, used only if it is a BitmapDrawable;
		// otherwise the view ends up empty.
		if (bitmap == null) {
			if (fallbackDrawableId != 0) {
				Drawable d = getContext().getDrawable(fallbackDrawableId);
				if (d instanceof BitmapDrawable) {
					bitmap = ((BitmapDrawable)d).getBitmap();
				} else {
					bitmap = null;
				}
			} else {
				bitmap = null;
			}
		}
		// Fallback or direct bitmaps always use the first corner dimension set.
		boundIndex = 0;

		layoutDimensionValue = layoutDims[0];
		cornerRadius = layoutDimensionValue == -1 ? getHeight() / 2 : layoutDimensionValue;

		// No wrapper is passed, so the Arena is never asked to release this bitmap; if it is the
		// same object as the shown bitmap, nothing changes.
		applyBitmap(bitmap, null, FadeNone);
	}

	/**
	 * Only marks a request as pending again; the shown image is left in place until a result
	 * replaces it.
	 */
	@Override
	public final void clear() {
		bindState = 1;
	}


	public AAImageView(Context context) {
		this(context, null, 0, 0);
	}

	/**
	 * Reads the three corner dimensions (attribute indexes 4 to 6), preferSmall, max sizes, scale
	 * type and an initial drawable, then installs the shared outline provider.
	 */
	public AAImageView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);

		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.AAImageView, defStyleAttr, defStyleRes);
		layoutDimensionValue = layoutDims[0] = a.getLayoutDimension(4, 0);
		layoutDims[1] = a.getLayoutDimension(5, 0);
		layoutDims[2] = a.getLayoutDimension(6, 0);
		preferSmall = a.getBoolean(7, false);
		paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		fadingPaint = new Paint(paint);

		// These defaults leave the size unbounded when the attributes are absent.
		maxWidth = a.getDimensionPixelSize(2, Integer.MAX_VALUE);
		maxHeight = a.getDimensionPixelSize(3, Integer.MAX_VALUE);

		// A negative or missing attribute value falls back to CENTER_CROP.
		int index = a.getInt(1, -1);
		if (index >= 0) {
			setScaleType(scaleTypes[index]);
		} else {
			// The default scale type is CENTER_CROP.
			setScaleType(ScaleType.CENTER_CROP);
		}

		// Only a BitmapDrawable with a bitmap is shown, wrapped with an empty source string and
		// applied without a fade.
		final Drawable drawable = a.hasValue(0) ? a.getDrawable(0) : null;
		if (drawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable)drawable).getBitmap();
			if (bitmap != null) {
				setImage(new BitmapWrapper.SourcedBitmapWrapper("", bitmap), FadeNone);
			}
		}

		a.recycle();

		// Drawing is done by onDraw from shaders, so the view opts out of the drawing cache.
		setWillNotCacheDrawing(true);
		setOutlineProvider(outlineProvider);
	}

	/**
	 * Builds a fresh matrix mapping bitmap to content-area coordinates, like ImageView's, and
	 * records the bitmap's bounds in destRect for getDrawable. It returns identity before layout
	 * or without a bitmap. For CENTER_CROP with a 200x100 content area and a 100x100 bitmap: scale
	 * 2, top = round((100 - 200) * 0.5) = -50.
	 */
	@Override
	public final Matrix getImageMatrix() {
		Matrix m = new Matrix();
		if (bitmap == null || !laidOut) {
			return m;
		}

		ScaleType scaleType = this.scaleType;

		Rect destRect = this.destRect;
		// destRect is reused between calls but reset to null after layout and bitmap changes, so
		// getDrawable only sees bounds computed for the current geometry.
		if (destRect == null) {
			destRect = this.destRect = new Rect();
		} else {
			destRect.setEmpty();
		}

		int bitmapWidth = this.bitmapWidth;
		int bitmapHeight = this.bitmapHeight;
		int viewWidth = getWidth() - getPaddingLeft() - getPaddingRight();
		int viewHeight = getHeight() - getPaddingTop() - getPaddingBottom();
		// A bitmap already the size of the content area needs no transform, whatever the scale
		// type.
		boolean fits =
				(bitmapWidth < 0 || viewWidth == bitmapWidth) &&
						(bitmapHeight < 0 || viewHeight == bitmapHeight);

		// With unknown or zero bitmap size, or FIT_XY, the whole content area is the destination.
		if (bitmapWidth <= 0 || bitmapHeight <= 0 || ScaleType.FIT_XY == scaleType) {
			destRect.set(0, 0, viewWidth, viewHeight);
			RectF bitmapRect = new RectF();
			bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
			RectF viewRect = new RectF();
			viewRect.set(0, 0, viewWidth, viewHeight);
			m.setRectToRect(bitmapRect, viewRect, toScaleToFit(scaleType));

			return m;
		}

		destRect.set(0, 0, bitmapWidth, bitmapHeight);
		// Identity for MATRIX as well, since this view has no user-supplied matrix.
		if (ScaleType.MATRIX == scaleType || fits) {
			return m; // Use identity matrix
		}

		if (ScaleType.CENTER == scaleType) {
			int left = Math.round((viewWidth - bitmapWidth) * 0.5f);
			int top = Math.round((viewHeight - bitmapHeight) * 0.5f);
			m.setTranslate(left, top);
			return m;
		}

		// Scales to the content width only and centers vertically, so a tall bitmap is cropped top
		// and bottom; a wide one is not cropped sideways.
		if (ScaleType.CENTER_CROP == scaleType) {
			float scale = viewWidth / (float)bitmapWidth;
			m.setScale(scale, scale);
			int top = Math.round((viewHeight - bitmapHeight * scale) * 0.5f);
			m.postTranslate(Math.round(0.0f),
					top);
			return m;
		}

		if (ScaleType.CENTER_INSIDE == scaleType) {
			float scale;
			float dx, dy;

			// Bitmaps that already fit keep scale 1; larger ones shrink by the tighter ratio, for
			// example 400x200 into 100x100 gives min(0.25, 0.5) = 0.25.
			if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {
				scale = 1.0f;
			} else {
				scale = Math.min(viewWidth / (float)bitmapWidth,
						viewHeight / (float)bitmapHeight);
			}

			dx = Math.round((viewWidth - bitmapWidth * scale) * 0.5f);
			dy = Math.round((viewHeight - bitmapHeight * scale) * 0.5f);
			m.setScale(scale, scale);
			m.postTranslate(dx, dy);

			return m;
		}

		// Generate the required transform.
		RectF bitmapRect = new RectF();
		bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
		RectF viewRect = new RectF();
		viewRect.set(0, 0, viewWidth, viewHeight);
		m.setRectToRect(bitmapRect, viewRect, toScaleToFit(scaleType));

		return m;
	}

	/**
	 * Depends on ScaleType's declared order, in which FIT_XY through FIT_END follow MATRIX.
	 */
	private static ScaleToFit toScaleToFit(ScaleType scaleType) {
		return scaleToFits[scaleType.ordinal() - 1];
	}

	/**
	 * Asks for the bitmap's intrinsic size plus padding, at least 1x1 when a bitmap exists and 0x0
	 * plus padding when none does, then lets the parent's spec decide.
	 */
	@Override
	protected final void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int w;
		int h;

		int widthSpecMode = MeasureSpec.getMode(widthMeasureSpec);
		int heightSpecMode = MeasureSpec.getMode(heightMeasureSpec);

		// use intrinsic dimensions, since it's very likely the bitmap will be drawn at its native resolution.
		if (bitmap == null) {
			// -1 marks an unknown size, which getImageMatrix treats as fitting.
			bitmapWidth = bitmapHeight = -1;
			w = h = 0;
		} else {
			w = bitmapWidth;
			h = bitmapHeight;
			if (w <= 0)
				w = 1;
			if (h <= 0)
				h = 1;
		}

		int paddingLeft = getPaddingLeft();
		int paddingRight = getPaddingRight();
		int paddingTop = getPaddingTop();
		int paddingBottom = getPaddingBottom();
		w += paddingLeft + paddingRight;
		h += paddingTop + paddingBottom;

		int resolveWidth = Math.max(w, getSuggestedMinimumWidth());
		int resolveHeight = Math.max(h, getSuggestedMinimumHeight());

		// State bits are discarded; only the resolved sizes are used.
		resolveWidth = resolveSizeAndState(resolveWidth, widthMeasureSpec, 0);
		resolveHeight = resolveSizeAndState(resolveHeight, heightMeasureSpec, 0);

		setMeasuredDimension(resolveWidth, resolveHeight);
	}

	/**
	 * Geometry is rebuilt only on the first layout or a real size or position change, so repeated
	 * identical layouts cost nothing.
	 */
	@Override
	protected final void onLayout(boolean changed, int left, int top, int right, int bottom) {
		if (changed || !laidOut) {
			laidOut = true;
			viewWidth = right - left;
			viewHeight = bottom - top;
			// Forces getImageMatrix to recompute bounds for the new size.
			destRect = null;
			updateShader(true);
		}
	}

	public AAImageView(Context context, AttributeSet attrs) {
		this(context, attrs, 0, 0);
	}

	/**
	 * Passing the wrapper already shown is a no-op returning false, so a repeated result neither
	 * restarts a fade nor releases the image.
	 */
	private boolean setImage(BitmapWrapper bmp, int mode) {
		if (currentImage == bmp) {
			return false;
		}
		return applyBitmap(bmp.getOriginalBitmap(), bmp, mode);
	}

	/**
	 * Replaces the shown bitmap and returns whether anything changed. With a fade, the old shader
	 * and geometry move to fadingPaint and the new paint starts transparent; FadeWithClear instead
	 * drops the old image and hides the whole view. Without a fade the old image is released and
	 * everything is made fully opaque. A new REPEAT shader is built for the new bitmap in every
	 * case that has one.
	 */
	private boolean applyBitmap(@Nullable Bitmap bitmap, @Nullable BitmapWrapper drawable, int mode) {
		// Identity check on the Bitmap object, so the same bitmap in a different wrapper is
		// ignored.
		if (bitmap == this.bitmap) {
			return false;
		}

		if (fallbackMode != FadeNone) {
			if (mode != FadeNone) {
				mode = fallbackMode;
			}
		}
		// Only one old image is kept for fading; an older one still fading is released first.
		if (fadingImage != null) {
			releaseFadingImage(true);
		}
		int paintAlpha;
		if (mode != FadeNone) { // Init fadingImage
			paint.setShader(null);
			// FadeWithClear releases the current image, so fadingImage becomes null below and
			// nothing is drawn underneath.
			if (mode == FadeWithClear) {
				if (currentImage != null) {
					releaseCurrentImage();
				}
			} else {
				// The old image is drawn at whatever alpha the current paint had, so interrupting
				// a fade does not pop it to full opacity.
				lastAlpha = paint.getAlpha();
				Paint p = fadingPaint;
				p.setAlpha(lastAlpha);
				p.setShader(shader);
				oldImageRect.set(viewRect);
				oldBitmapRect.set(bitmapRect);
			}
			shader = null;
			// Ownership of the current wrapper passes to fadingImage; it goes back to the Arena
			// when the fade ends.
			fadingImage = currentImage;
			if (mode == FadeWithClear) {
				paintAlpha = 0xff;
				paint.setAlpha(paintAlpha);
				setAlpha(0);
			} else {
				paintAlpha = 0;
				paint.setAlpha(paintAlpha);
			}
			transitionMode = mode;
			// The fade starts after a 200 ms delay; until then the new image stays at alpha 0 and
			// only the old one shows.
			fader.startDelayed(200L);
		} else {
			// Without a fade the old wrapper is released at once.
			if (currentImage != null) {
				releaseCurrentImage(); // discard current
			}
			paintAlpha = 0xff;
			paint.setAlpha(paintAlpha);
			setAlpha(1f);
		}

		this.bitmap = bitmap;
		currentImage = drawable;
		if (bitmap != null) {
			bitmapWidth = bitmap.getWidth();
			bitmapHeight = bitmap.getHeight();
		} else {
			bitmapWidth = 0;
			bitmapHeight = 0;
		}
		// Zero size is stored for a null bitmap, so getImageMatrix takes its whole-content-area
		// branch.
		bitmapRect.set(0, 0, bitmapWidth, bitmapHeight);
		destRect = null;

		if (this.bitmap == null) {
			shader = null;
			paint.setShader(null);
		} else {
			BitmapShader newShader = new BitmapShader(this.bitmap, TileMode.REPEAT, TileMode.REPEAT);
			paint.setShader(newShader);
			shader = newShader;
		}
		// false keeps the fading shader's matrix as captured, since its rects are the saved ones.
		updateShader(false);
		invalidate();
		return true;
	}

	/** Applied on layout changes or when bitmap changes */
	private void updateShader(boolean updateFadingShader) {
		// Recomputes viewRect and the shader matrix for the current view size and scale type; does
		// nothing before layout or without a bitmap and shader.
		if (bitmap == null || !laidOut) {
			return;
		}
		BitmapShader s = shader;
		if (s == null) {
			return;
		}
		// viewWidth and viewHeight are the full view size from onLayout, so padding is not applied
		// to the drawn area here, unlike getImageMatrix.
		computeScaleMatrix(viewRect, bitmapRect, shaderMatrix, viewWidth, viewHeight, scaleType, true /* doesShowBmp */);
		s.setLocalMatrix(shaderMatrix);

		// On layout or scale type changes the fading image is refit too, using its saved
		// oldImageRect and oldBitmapRect.
		if (updateFadingShader && fadingImage != null) {
			computeScaleMatrix(oldImageRect, oldBitmapRect, shaderMatrix, viewWidth, viewHeight, scaleType, true /* doesShowBmp */);
			fadingPaint.getShader().setLocalMatrix(shaderMatrix);
		}

		invalidateOutline();
	}

	/**
	 * Draws the fading image first so the new image, whose alpha rises during the fade, paints
	 * over it. A non-zero layoutDimensionValue gives rounded corners, and -1 means half the
	 * current height.
	 */
	@Override
	protected final void onDraw(Canvas canvas) {
		int radius = layoutDimensionValue;
		if (radius != 0) {
			if (radius == -1) {
				radius = getHeight() / 2;
			}
			float r = radius;
			if (fadingImage != null) {
				canvas.drawRoundRect(oldImageRect, r, r, fadingPaint);
			}
			if (bitmap != null) {
				canvas.drawRoundRect(viewRect, r, r, paint);
			}
			// Keeps cornerRadius, which the outline uses, matched to the radius just drawn after
			// height changes.
			cornerRadius = radius;
		} else {
			if (fadingImage != null) {
				canvas.drawRect(oldImageRect, fadingPaint);
			}
			if (bitmap != null) {
				canvas.drawRect(viewRect, paint);
			}
		}
	}

	/**
	 * Returns the old wrapper to the Arena and clears fadingPaint's shader; cancelAnim is false
	 * when called from the fader itself, which must not cancel its own animation.
	 */
	protected final void releaseFadingImage(boolean cancelAnim) {
		BitmapWrapper b = fadingImage;
		if (b != null) {
			if (cancelAnim && transitionMode != FadeNone) {
				fader.cancel();
			}
			fadingPaint.setShader(null);

			Arena aal = aaProviderArena;
			if (aal != null) {
				aal.releaseBitmap(b);
			}
			fadingImage = null;
		}
	}

	/**
	 * Drops the current image entirely: bitmap, shader and any running fade, then returns the
	 * wrapper to the Arena.
	 */
	private void releaseCurrentImage() {
		BitmapWrapper b = currentImage;
		if (b != null) {
			bitmap = null; // Discard current bitmap
			if (shader != null) {
				paint.setShader(null);
				shader = null;
			}
			if (transitionMode != FadeNone) {
				fader.cancel();
			}
			Arena aal = aaProviderArena;
			if (aal != null) {
				aal.releaseBitmap(b);
			}
			currentImage = null;
		}
	}

	/**
	 * @return A Drawable wrapping the current bitmap, or null
	 */
	@Override
	public final Drawable getDrawable() {
		// Returns a new BitmapDrawable only while the view is shown and after getImageMatrix has
		// filled destRect for the current geometry; otherwise null.
		BitmapDrawable d = null;
		if (isShown()) {
			Bitmap bitmap = this.bitmap;
			Rect r = destRect;
			if (bitmap != null && r != null) {
				d = new BitmapDrawable(getResources(), this.bitmap);
				d.setBounds(r);
			}
		}
		return d;
	}

	/**
	 * Apply the matrix to the src ShaderRect, and write the result
	 * into dst ShaderRect.
	 *
	 * @param src ShaderRect before scaling matrix applied
	 * @param dst ShaderRect after scaling matrix applied
	 */
	public static void computeScaleMatrix(RectF dst,
										  RectF src, Matrix m, float dstWidth, float dstHeight, ScaleType scaleType, boolean doesShowBmp) {
		// Writes into dst the area the bitmap covers after scaling, and into m the matrix mapping
		// src onto it; callers pass src as a rect at the origin, so right and bottom are its width
		// and height.
		switch (scaleType) {
			case FIT_XY:
				dst.set(0, 0, dstWidth, dstHeight);
				m.reset();
				m.setRectToRect(src, dst, ScaleToFit.FILL);
				break;
			case CENTER:
				dst.set(src);
				float tx = (dstWidth - src.right) * 0.5f;
				float ty = (dstHeight - src.bottom) * 0.5f;
				dst.offsetTo(tx, ty);
				m.reset();
				m.setTranslate(tx, ty);
				break;
			// With doesShowBmp true, scales to the destination width and clips the height: src
			// 100x100 into 200x100 gives scale 2, dst (0,0,200,100) and a y translation of (100 -
			// 200) * 0.5 = -50.
			case CENTER_CROP:
			{
				m.reset();
				float left = 0;
				float scale, scaledHeight, width, height, dx;
				if (doesShowBmp) {
					scale = dstWidth / src.right;
					scaledHeight = src.bottom * scale;
					height = scaledHeight > dstHeight ? dstHeight : scaledHeight;
					dx = 0;
					width = src.right * scale;
				} else {
					// Otherwise it scales by the shorter side: src 200x100 into 100x100 gives
					// scale 1, width clipped to 100, dx -50 and left 0.
					float scaledWidth;
					if (src.bottom >= src.right) {
						scale = dstWidth / src.right;
						scaledHeight = src.bottom * scale;
						scaledWidth = src.right * scale;
						width = scaledWidth;
						height = scaledHeight > dstHeight ? dstHeight : scaledHeight;
					} else {
						scale = dstHeight / src.bottom;
						scaledHeight = src.bottom * scale;
						scaledWidth = src.right * scale;
						width = scaledWidth > dstWidth ? dstWidth : scaledWidth;
						height = scaledHeight;
					}
					dx = (dstWidth - scaledWidth) * 0.5f;
					left = (dstWidth - width) * 0.5f;
				}
				float top = (dstHeight - height) * 0.5f;
				dst.set(left, top, width + left, height + top);
				m.setScale(scale, scale);
				m.postTranslate(dx, (dstHeight - scaledHeight) * 0.5f);

				break;
			}
			// Centers the scaled image, rounding offsets to whole pixels: src 400x200 into 100x100
			// gives scale 0.25, dx 0, dy (int)(25 + 0.5) = 25, so dst becomes (0,25,100,75).
			case CENTER_INSIDE:
			{
				m.reset();
				float scale;
				float dx;
				float dy;

				if (src.right <= dstWidth && src.bottom <= dstHeight) {
					scale = 1.0f;
				} else {
					scale = Math.min(dstWidth / (float)src.right,
							dstHeight / (float)src.bottom);
				}

				dx = (int)((dstWidth - src.right * scale) * 0.5f + 0.5f);
				dy = (int)((dstHeight - src.bottom * scale) * 0.5f + 0.5f);
				m.setScale(scale, scale);
				m.postTranslate(dx, dy);
				dst.set(src);
				m.mapRect(dst); // Maps the src. rectangle to the dst. rectangle, scaling and translating as necessary.
				// Rebuilt as a plain src-to-dst mapping, so the shader matrix matches the drawn
				// rect exactly.
				m.setRectToRect(src, dst, ScaleToFit.FILL);
				break;
			}
			// dst = rectangle to map to, src = rectangle to map from
			case FIT_START:
				// Fits with ScaleToFit.START inside the destination, then keeps only the mapped
				// image rect as dst; FIT_END and the default (FIT_CENTER and MATRIX) do the same
				// with END and CENTER.
				dst.set(0, 0, dstWidth, dstHeight);
				m.setRectToRect(src, dst, ScaleToFit.START);
				dst.set(src);
				m.mapRect(dst);
				m.setRectToRect(src, dst, ScaleToFit.FILL);
				break;
			case FIT_END:
				dst.set(0, 0, dstWidth, dstHeight);
				m.setRectToRect(src, dst, ScaleToFit.END);
				dst.set(src);
				m.mapRect(dst);
				m.setRectToRect(src, dst, ScaleToFit.FILL);
				break;
			default:
				dst.set(0, 0, dstWidth, dstHeight);
				m.setRectToRect(src, dst, ScaleToFit.CENTER);
				dst.set(src);
				m.mapRect(dst);
				m.setRectToRect(src, dst, ScaleToFit.FILL);
				break;
		}
	}

	/**
	 * Returns Integer.MIN_VALUE when the view has no parent; otherwise the parent is cast to
	 * AAItemView.
	 */
	private int getDebugPos() {
		ViewParent p = getParent();
		return p == null ? Integer.MIN_VALUE : ((AAItemView)p).getPos();
	}

	/**
	 * Second binding stage: submits the pending request once and moves bindState from 1 to 2, so a
	 * later call does not submit it again.
	 */
	@Override
	public final void onDetached() {
		if (bindState == 1) {
			int aaType = boundType;
			Arena aal = aaProviderArena;
			if (aal != null) {
				// Flag 1 or 2 depends on preferSmall; 0x20 is added when an image is already
				// shown.
				int flags = preferSmall ? 1 : 2;
				if (currentImage != null) {
					flags |= 0x20;
				}
				aal.submit(flags, boundId, aaType, 0, this);
			}
			// Marked as requested even when there is no Arena.
			bindState = 2;
		}
	}

	/**
	 * @return true if the image was applied
	 */
	@Override
	public final boolean onResult(boolean immediate, long reqId, int reqType, int flags, @NonNull BitmapWrapper bmp, @Nullable Object cookie) {
		boolean result;
		// A result is dropped when the view is fully detached or has been rebound to another item
		// since the request.
		if (!(temporarilyDetached || isAttachedToWindow()) || boundId != reqId || boundType != reqType) {
			result = false; // Not bound anymore
		} else {
			// A fade is used only for a later result when the current image is absent
			// or a SourcedBitmapWrapper.
			boolean diff = currentImage != null && !(currentImage instanceof BitmapWrapper.SourcedBitmapWrapper);
			result = setImage(bmp, immediate || diff ? FadeNone : FadeWithFallback);
		}
		return result;
	}

	/**
	 * On a real detach, as opposed to a temporary one, both images go back to the Arena and a
	 * submitted request is marked pending again so the next onDetached submits it anew.
	 */
	@Override
	protected final void onDetachedFromWindow() {
		if (!temporarilyDetached) {
			if (fader.isRunning()) {
				fader.cancel();
			}
			if (fadingImage != null) {
				releaseFadingImage(true);
			}
			if (currentImage != null) {
				releaseCurrentImage();
			}

			if (bindState == 2) {
				bindState = 1;
			}
			bitmap = null;
			// Undoes the zero View alpha a cancelled FadeWithClear would leave behind.
			if (transitionMode == FadeWithClear) {
				setAlpha(1);
			}
		}
		super.onDetachedFromWindow();
	}

	@Override
	public final void onStartTemporaryDetach() {
		super.onStartTemporaryDetach();
		temporarilyDetached = true;
	}
	@Override
	public final void onFinishTemporaryDetach() {
		super.onFinishTemporaryDetach();
		temporarilyDetached = false;
	}

	@Override
	public final Bitmap getBitmap() {
		return bitmap;
	}

	@Override
	public final long getBoundId() {
		return boundId;
	}

	@Override
	public final int getBoundType() {
		return boundType;
	}

	/**
	 * Position from the latest setImageSource.
	 */
	public final int getBoundPos() {
		return boundPos;
	}

	/**
	 * Null when the shown bitmap has no wrapper, as with setBitmap.
	 */
	@Override
	public final String getAASource() {
		return currentImage != null ? currentImage.getSource() : null;
	}

	/**
	 * Jumps a running fade to its end only for items with a view pool position.
	 */
	@Override
	public final void setItem(ListItem event) {
		// An item with a view pool position jumps any running fade to its end.
		if (event.viewPoolPos >= 0 && fader.isRunning()) {
			fader.start();
		}
	}

	/**
	 * Builds scene-specific params while a scene is inflated. The zero scene gets the view's
	 * constructor values once, and the new params start from a clone of the parent scene's values,
	 * or zeros, and are then overridden by the scene's attributes.
	 */
	@Override
	public final void onInflated(SceneParams.CapturedSceneParams intermediate, AttributeSet attrs, int parentStyle, SceneParams.CapturedSceneParams scene) {
		TypedArray a = getContext().obtainStyledAttributes(attrs, R.styleable.AAImageViewScene, 0, parentStyle);

		// Stores the view's own dimensions and preferSmall in the zero scene so moving back to it
		// restores them.
		SceneParams.CapturedSceneParams s = intermediate.getZeroSceneParams();
		PerViewParams ps = (PerViewParams)s.perViewParams;
		if (ps == null) {
			ps = new PerViewParams();
			s.perViewParams = ps;
			ps.dims = layoutDims;
			ps.enabled = preferSmall;
		}
		ps = new PerViewParams();

		// The array is cloned so later attribute overrides do not change the inherited scene's
		// values.
		if (scene != null && scene.perViewParams != null) { // inherit
			PerViewParams src = (PerViewParams)scene.perViewParams;
			ps.dims = src.dims.clone();
			ps.enabled = src.enabled;
		} else {
			ps.dims = new int[3];
		}
		intermediate.perViewParams = ps;

		// Attribute indexes 1 to 3 override the three corner dimensions and index 4 overrides the
		// enabled flag, each keeping the inherited value when absent.
		ps.dims[0] = a.getLayoutDimension(1, ps.dims[0]);
		ps.dims[1] = a.getLayoutDimension(2, ps.dims[1]);
		ps.dims[2] = a.getLayoutDimension(3, ps.dims[2]);
		ps.enabled = a.getBoolean(4, ps.enabled);

		a.recycle();
	}

	/**
	 * Starts a switch to new scene params: layoutDims switches at once, while the drawn radius is
	 * changed gradually by onParamsAnim and settled in onPositionChanged.
	 */
	@Override
	public final void onStateChanged(SceneParams.CapturedSceneParams endParams, int whichParams, boolean animate) {
		PerViewParams ps = (PerViewParams)endParams.perViewParams;
		if (ps != null) {
			pendingParams = ps; // Adjust only when animation ends

			// Saved so onPositionChanged can restore the old dimension if the transition does not
			// reach its end.
			savedLayoutSize = layoutDimensionValue;
			savedBoundPos = cornerRadius;
			layoutDims = ps.dims;

			// Turning preferSmall on takes effect at once; turning it off without animation waits
			// for onPositionChanged.
			if (ps.enabled || animate) {
				preferSmall = ps.enabled;
				if (preferSmall) {
					Arena aal = aaProviderArena;
					// Only a current image reporting hi-res triggers the request, submitted with
					// flags 99.
					if (aal != null && currentImage != null && currentImage.isHiRes()) {
						aal.submit(99, boundId, boundType, 0, this);
					}
				}
			}
		}
	}

	/**
	 * Interpolates the corner radius between the value saved at the state change and the target
	 * dimension, where -1 resolves to half the current height; nothing is redrawn when they are
	 * equal.
	 */
	@Override
	public final void onParamsAnim(float value) {
		PerViewParams ps = pendingParams;
		if (ps != null) {
			int dim = ps.dims[boundIndex];
			if (dim == -1) {
				dim = getHeight() / 2;
			}
			if (dim != savedBoundPos) {
				layoutDimensionValue = cornerRadius = PowerList.lerpInt(value, savedBoundPos, dim);
				invalidate();
			}
		}
	}

	/**
	 * Settles a pending scene change: at the end the new dimensions and preferSmall are committed,
	 * otherwise the saved dimension is restored; either way the pending params are cleared.
	 */
	@Override
	public final void onPositionChanged(SceneParams.CapturedSceneParams endParams, boolean isEnd, int jumpReason, int sceneState) {
		PerViewParams ps = pendingParams;
		if (ps != null) {
			if (isEnd) {
				layoutDimensionValue = ps.dims[boundIndex];
				layoutDims = ps.dims;
				if (!ps.enabled) {
					preferSmall = ps.enabled;
				}
			} else {
				// A transition that does not end restores the pre-transition dimension; layoutDims
				// keeps the new array set in onStateChanged.
				layoutDimensionValue = savedLayoutSize;
			}
			// Recomputed from the final dimension so the outline matches what onDraw will draw.
			cornerRadius = layoutDimensionValue == -1 ? getHeight() / 2 : layoutDimensionValue;

			invalidateOutline();
			pendingParams = null;
		}
	}

	/**
	 * Paint alpha captured when a FadeWithFallback starts.
	 */
	private int lastAlpha;

	/**
	 * Per-scene values stored in CapturedSceneParams: the three corner dimensions and the
	 * preferSmall setting.
	 */
	public static final class PerViewParams {
		/**
		 * Copied into preferSmall when the scene becomes active.
		 */
		public boolean enabled;
		/** Corner dimensions indexed by bound index. -1 means half of the view height. */
		@NonNull public int[] dims = new int[3];

		protected PerViewParams() {
		}
	}

}
