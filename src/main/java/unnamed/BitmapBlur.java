/*
 * Makes a small blurred copy of a bitmap. The source is first scaled with filtering to 128 px on
 * its longer side into a new ARGB_8888 bitmap, then blurred in place with the RenderScript blur
 * intrinsic at radius 8. The RenderScript context and blur script are created on the first blur
 * and reused until release() destroys them; finalize() also calls release() if either is still
 * held. The canvas, paint and rects are likewise kept in fields shared by every call on the
 * instance.
 */
package unnamed;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RSRuntimeException;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicBlur;

public final class BitmapBlur {

	public BitmapBlur(Context context) {
		appContext = context.getApplicationContext();
	}

	private Context appContext;

	private RenderScript renderScript;
	private ScriptIntrinsicBlur blurScript;
	private Canvas canvas;
	private Paint paint;
	private Rect srcRect;
	private Rect dstRect;

	@Override
	protected final void finalize() throws Throwable {
		if(blurScript != null || renderScript != null) {
			release();
		}
		super.finalize();
	}

	/** Destroys the RenderScript objects */
	public final void release() {
		if(blurScript != null) {
			blurScript.destroy();
			blurScript = null;
		}
		if(renderScript != null) {
			renderScript.destroy();
			renderScript = null;
		}
	}

	/** Returns a blurred copy scaled to 128 px on the longer side, or the source bitmap if blurring is not possible */
	public final Bitmap blur(Bitmap bitmap) {
		int w = bitmap.getWidth();
		int h = bitmap.getHeight();

		// Example: a 1000×500 source gives ar = 2.0, nw = 128 and nh = (int)(64 + 0.5) = 64; a
		// 500×1000 source gives nw = 64 and nh = 128.
		final float ar = (float)w/h;
		int nw = 128;
		int nh = 128;
		if(w >= h) {
			nh = (int)(nw/ar + 0.5f);
		} else {
			nw = (int)(nw*ar + 0.5f);
		}
		// A very thin source fails this check and is returned unblurred; for example, 1000×3 gives
		// nh = (int)(0.384 + 0.5) = 0.
		if(nw > 0 && nh > 0) {
			w = nw;
			h = nh;
			final Bitmap tmpBmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			if(canvas == null) {
				canvas = new Canvas();
				paint = new Paint();
			}
			canvas.setBitmap(tmpBmp);
			paint.setFilterBitmap(true);
			if(srcRect == null) {
				srcRect = new Rect();
				dstRect = new Rect();
			}
			srcRect.set(0, 0, bitmap.getWidth(), bitmap.getHeight());
			dstRect.set(0, 0, w, h);
			canvas.drawBitmap(bitmap, srcRect, dstRect, paint);
			// Detaches the temporary bitmap so the reused canvas keeps no reference to it.
			canvas.setBitmap(null);

			try {
				RenderScript rs = this.renderScript;

				if(rs == null) {
					rs = RenderScript.create(appContext);
					this.renderScript = rs;
				}
				if(blurScript == null) {
					blurScript = ScriptIntrinsicBlur.create(rs, Element.U8_4(rs));
				}

				// Both allocations are destroyed in the finally block even if the blur throws. The
				// result is copied back into tmpBmp, so no further bitmap is created.
				final Allocation inAllocation = Allocation.createFromBitmap(rs, tmpBmp, Allocation.MipmapControl.MIPMAP_NONE, Allocation.USAGE_SCRIPT | Allocation.USAGE_GRAPHICS_TEXTURE | Allocation.USAGE_SHARED);
				Allocation outAllocation = null;
				try {
					outAllocation = Allocation.createTyped(rs, inAllocation.getType());
					final ScriptIntrinsicBlur blurScript = this.blurScript;
					blurScript.setInput(inAllocation);
					blurScript.setRadius(8);
					blurScript.forEach(outAllocation);
					outAllocation.copyTo(tmpBmp);
				} finally {
					inAllocation.destroy();
					if(outAllocation != null) {
						outAllocation.destroy();
					}
				}
				// If RenderScript fails, this assignment is skipped and the original source is
				// returned while the scaled copy is dropped.
				bitmap = tmpBmp;
			} catch(RSRuntimeException e) {
				// keep the source bitmap
			}
		}
		return bitmap;
	}
}
