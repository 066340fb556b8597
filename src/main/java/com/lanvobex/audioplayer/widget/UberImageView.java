package com.lanvobex.audioplayer.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;

/**
 * Displays one bitmap by drawing it with a CPU canvas into a TextureView surface, stretched to
 * fill the area inside the padding. setBitmap and the surface callbacks all go through
 * drawBitmapToSurface, which does nothing until a Surface exists, so a bitmap set early is drawn
 * once the texture becomes available. The Surface is created when the texture arrives and released
 * when it is destroyed.
 */
public class UberImageView extends TextureView implements TextureView.SurfaceTextureListener {

	private Bitmap bitmap;
	private SurfaceTexture surfaceTexture;
	private Surface surface;

	private int surfaceWidth;
	private int surfaceHeight;

	private Rect srcRect;
	private Rect destRect;
	private Paint paint;

	public UberImageView(Context context) {
		super(context);
		initState();
	}

	public UberImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initState();
	}

	public UberImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initState();
	}

	private void initState() {
		srcRect = new Rect();
		destRect = new Rect();
		paint = new Paint();

		setOpaque(true);
		setSurfaceTextureListener(this);
	}

	public void setBitmap(Bitmap bitmap) {
		Log.e("UberImageView", "setBitmap=" + bitmap);
		if (this.bitmap != bitmap) {
			this.bitmap = bitmap;
			if (this.bitmap != null) {
				// When the bitmap becomes null, srcRect keeps its old value, but drawing then
				// skips the bitmap.
				srcRect.set(0, 0, this.bitmap.getWidth(), this.bitmap.getHeight());
			}
			drawBitmapToSurface();
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture surface, int width, int height) {
		Log.e("UberImageView", "onSurfaceTextureAvailable w=" + width + " h=" + height + " th=" + Thread.currentThread() + " bitmap=" + bitmap);
		surfaceTexture = surface;
		surfaceWidth = width;
		surfaceHeight = height;
		this.surface = new Surface(surfaceTexture);
		drawBitmapToSurface();
	}

	private void drawBitmapToSurface() {
		// Before the texture exists or after it is destroyed, surface is null and nothing draws.
		if (surface != null) {
			Log.e("UberImageView", "drawBitmap");
			destRect.set(getPaddingLeft(), getPaddingTop(), surfaceWidth - getPaddingRight(), surfaceHeight - getPaddingBottom());
			Canvas canvas = surface.lockCanvas(null);
			// Clearing first keeps an earlier frame from showing through, and a null bitmap leaves
			// the surface empty.
			canvas.drawColor(0, PorterDuff.Mode.CLEAR);

			if (bitmap != null) {
				canvas.drawBitmap(bitmap, srcRect, destRect, paint);
				Log.e("UberImageView", "got it");
			}
			surface.unlockCanvasAndPost(canvas);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
		Log.e("UberImageView", "onSurfaceTextureDestroyed");
		if (this.surface != null) {
			this.surface.release();
			this.surface = null;
		}
		// Returning true tells TextureView to release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
		Log.e("UberImageView", "onSurfaceTextureSizeChanged w=" + width + " h=" + height + " thread=" + Thread.currentThread());
		surfaceWidth = width;
		surfaceHeight = height;
		// The bitmap is redrawn into the new padded size because drawing uses the stored surface
		// size.
		drawBitmapToSurface();
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture surface) {
		Log.e("UberImageView", "onSurfaceTextureUpdated");
	}
}
