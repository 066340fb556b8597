/*
 * Decodes encoded images from a byte array or file descriptor into Android bitmaps sized for a
 * request held in a ScaleContext, and rescales bitmaps that already exist. decodeScaled first
 * reads only the bounds, picks a power-of-two sample size that keeps the image at least as large
 * as the target, and for scale type 4 tries to decode straight into a bucket-sized bitmap. If that
 * does not happen, it decodes normally and resizeBitmap or applyScaleType produce the final size.
 * The context carries the request fields, the reused decode options and the scratch Canvas, Paint,
 * Rect and Matrix that each call overwrites, so concurrent calls sharing one context would mix
 * their results.
 */
package unnamed;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;

import java.io.FileDescriptor;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class BitmapUtils
{
    /**
     * A fixed 1x1 bitmap we return in case of error. This avoid to check for null return values everywhere in the
     * caller(s).
     */
    public static final Bitmap fallbackRgb565 = Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565);
    /**
     * A fixed 1x1 ALPHA_8 bitmap.
     */
    public static final Bitmap fallbackAlpha8 = Bitmap.createBitmap(1, 1, Bitmap.Config.ALPHA_8);

    /** Bytes one pixel takes in the given config. */
    public static int getBytesPerPixel(Bitmap.Config config) {
        if (config == Bitmap.Config.ALPHA_8) return 1;
        if (config == Bitmap.Config.RGB_565 || config == Bitmap.Config.ARGB_4444) return 2;
        if (config == Bitmap.Config.RGBA_F16) return 8;
        // Every other config, including HARDWARE and null, counts as 4 bytes; bytesPerPixel below
        // uses the same table.
        return 4;
    }

    /**
     * Request parameters plus per-call scratch objects, reused across decodes. The scale types
     * handled below are: 0 (keep the sampled size), 1 (exactly scaleW x scaleH), 2 (square bucket
     * chosen between scaleH and scaleW), 3 (fit inside the scaleW x scaleH box), 4 (size taken
     * from allowedSizes) and 5 (centered square crop).
     */
    public static final class ScaleContext
    {
        /**
         * Copied into inPurgeable and inInputShareable for the pixel decode only; the bounds pass
         * always runs with both false.
         */
        public boolean purgeable;
        /**
         * When set, decoded bitmaps are requested mutable, and resizing tries to draw into a
         * pooled bitmap before allocating a new one.
         */
        public BitmapPool bitmapPool;
        /**
         * For scale type 2, scaleW is the largest bucket and scaleH the smallest, because both are
         * passed to chooseBucket as max and min.
         */
        public int scaleW;
        public int scaleH;
        /**
         * Any value other than 0 to 5 reaches applyScaleType's final branch and throws.
         */
        public int scaleType;
        /**
         * Written only by scale type 2, as source width divided by height; reset to 0 on failure
         * paths.
         */
        public float outAspect;
        /**
         * Size reported by the bounds pass, before sampling; resetOriginal sets it back to 0 when
         * decoding gives up.
         */
        public int originalWidth;
        public int originalHeight;
        /**
         * Flat width/height pairs, tried in order by findClosestSize, which needs a non-empty
         * array of even length.
         */
        public int allowedSizes[];
        /**
         * When true, an OutOfMemoryError in decodeScaled yields the shared 1x1 fallbackRgb565
         * instead of null.
         */
        public boolean useFallback;
        public boolean fixedSize;
        @NonNull
        public final BitmapFactory.Options decodeOptions = new BitmapFactory.Options();
        @Nullable
        protected Matrix matrix;
        /**
         * Canvas, Paint and Rect are reused for every draw; the canvas is detached from its target
         * after each draw.
         */
        protected final Canvas canvas = new Canvas();
        protected final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        /**
         * findClosestSize writes only right and bottom here, while the resize code uses it as the
         * full destination rectangle.
         */
        protected final Rect targetRect = new Rect();
        public final FileDescriptor fileDescriptor = new FileDescriptor();

        public ScaleContext()
        {
            // A 16 KiB scratch buffer the decoder reuses for every decode made with this context.
            this.decodeOptions.inTempStorage = new byte[16*1024];
        }

        /**
         * Copies only the request parameters; purgeable, fixedSize, the decode options (including
         * inPreferredConfig) and the original sizes keep the new context's defaults. The
         * allowedSizes array and the pool are shared by reference, not duplicated.
         */
        public ScaleContext(final ScaleContext src)
        {
            this();
            this.scaleW = src.scaleW;
            this.scaleH = src.scaleH;
            this.scaleType = src.scaleType;
            this.useFallback = src.useFallback;
            this.allowedSizes = src.allowedSizes;
            this.bitmapPool = src.bitmapPool;
        }

        @SuppressWarnings("boxing")
        @Override
        public final String toString()
        {
            return super.toString() + " scaleW=" + this.scaleW + " scaleH=" + this.scaleH +
                    " scaleType=" + this.scaleType + " outAspect=" + this.outAspect +
                    " originalBitmapW=" + this.originalWidth + " originalBitmapH=" +
                    this.originalHeight + " decodeOptions outWidth=" + this.decodeOptions.outWidth +
                    " outHeight=" + this.decodeOptions.outHeight;
        }

        /**
         * Sets a square target. Scale type 2 is refused because there scaleW and scaleH form a
         * max/min bucket range, so they must differ.
         */
        public final void setScale(final int side)
        {
            // Not allowed for the bucket scale type
            if (this.scaleType == 2)
                throw new RuntimeException("bad scaleType=" + this.scaleType);
            this.scaleW = this.scaleH = side;
        }

        /**
         * Marks that no usable image came out; called before the null or fallback returns in
         * decodeScaled.
         */
        protected final void resetOriginal()
        {
            this.originalWidth = this.originalHeight = 0;
            this.outAspect = 0;
        }
    }

    /**
     * Null or empty input is logged and returns null without touching the context; otherwise the
     * bytes go to decodeScaled with no descriptor.
     */
    @Nullable
    public static Bitmap decode(@Nullable final byte[] binary, @NonNull final ScaleContext buCtx)
    {
        if (binary != null && binary.length != 0)
            return decodeScaled(null, binary, buCtx);
        Log.e("BitmapUtils", "got null binary");
        return null;
    }

    /**
     * A non-null descriptor takes priority over the byte array. With both null, reading
     * binary.length throws, and the Throwable handler logs it and returns null. On success the
     * bitmap has been sampled, then resized per scaleType, and prepared for drawing.
     */
    @Nullable
    public static Bitmap decodeScaled(@Nullable final FileDescriptor fileDescriptor,
            @Nullable final byte[] binary, @NonNull final ScaleContext buCtx)
    {
        final BitmapFactory.Options decodeOptions = buCtx.decodeOptions;
        @Nullable Bitmap ret = null;
        try
        {
            // decodeOptions persists in the context, so values left by an earlier call must be
            // cleared before the bounds pass.
            decodeOptions.inPurgeable = false;
            decodeOptions.inInputShareable = false;
            decodeOptions.inScaled = false;
            decodeOptions.inBitmap = null; // do NOT reuse decoding mem

            // 1) get original bitmap sizes
            decodeOptions.inJustDecodeBounds = true;
            // Cleared so that a failed bounds decode shows up as width 0, instead of keeping the
            // previous image's width.
            decodeOptions.outWidth = 0;
            decodeOptions.inDensity = 0;
            decodeOptions.inTargetDensity= 0;
            decodeOptions.inScreenDensity = 0;
            decodeOptions.inScaled = false;
            decodeOptions.inSampleSize = 0;
            if (fileDescriptor != null)
            {
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, decodeOptions);
            }
            else
            {
                BitmapFactory.decodeByteArray(binary, 0, binary.length, decodeOptions);
            }
            // Width 0 after the bounds pass means the data could not be read as an image.
            if (decodeOptions.outWidth == 0)
            {
                buCtx.resetOriginal();
                return null;
            }

            final String outMimeType = decodeOptions.outMimeType;
            // WBMP input is refused right after the bounds pass, before any pixel memory is
            // allocated.
            if (outMimeType != null && outMimeType.contains("wbmp"))
            {
                // Due to https://codereview.chromium.org/377443007/
                buCtx.resetOriginal();
                Log.e("BitmapUtils",
                        "ignoring wbmp format due to the https://codereview.chromium.org/377443007/ bug");
                return null;
            }

            // 2) Scale with a factor of 2
            {
                int outWidth = decodeOptions.outWidth;
                int outHeight = decodeOptions.outHeight;
                buCtx.originalWidth = outWidth;
                buCtx.originalHeight = outHeight;

                decodeOptions.inJustDecodeBounds = false;

                final int ctxScaleW = buCtx.scaleW;
                final int ctxScaleH = buCtx.scaleH;
                decodeOptions.inPurgeable = decodeOptions.inInputShareable = buCtx.purgeable;
                decodeOptions.inSampleSize = 1;

                // Keeps doubling the sample size while the next halving still covers the target in
                // both sides. Example: 1000x800 with target 200x200 checks 500x400 (sample 2),
                // then 250x200 (sample 4), then stops at 125x100, so decoding yields 250x200. With
                // scaleW and scaleH both 0 or below, the sample size stays 1.
                outWidth >>= 1;
                outHeight >>= 1;

                while ((ctxScaleW > 0 || ctxScaleH > 0) && outWidth >= ctxScaleW && outHeight >= ctxScaleH)
                {
                    // Down-scales by 2
                    decodeOptions.inSampleSize <<= 1; // *= 2
                    outWidth >>= 1;
                    outHeight >>= 1;
                }
            }
            // A sample size doubled past the int range turns non-positive; that case returns null.
            if (decodeOptions.inSampleSize <= 0)
                return null;

            // With a pool present, decoded bitmaps are made mutable so later code can draw into
            // them; hardware bitmaps are excluded because they cannot be mutable.
            if (buCtx.bitmapPool != null && !isHardware(decodeOptions.inPreferredConfig))
                decodeOptions.inMutable = true;

            // Estimated size after sampling, by integer division (1000/4 = 250). It is replaced by
            // the real bitmap size once a decode succeeds.
            int expectedW = decodeOptions.outWidth/decodeOptions.inSampleSize;
            int expectedH = decodeOptions.outHeight/decodeOptions.inSampleSize;

            // A null preferred config is treated as ARGB_8888 for sizing and allocating.
            Bitmap.Config actualConfig = buCtx.decodeOptions.inPreferredConfig;
            if (actualConfig == null)
            {
                actualConfig = Bitmap.Config.ARGB_8888;
            }

            // 3) For scale type 4 let the decoder produce the bucket size directly
            boolean decodeToBucket = false;
            // If the bucket bitmap is smaller than the sampled size, the decoder itself scales by
            // target/density along the longer side. Example: expected 250x200 with a 128x128
            // bucket gives a bitmap reconfigured to 128x102 (128/250*200+0.5 truncated), so
            // inTargetDensity 128 and inDensity 250 make the decoder output 128x102.
            if (buCtx.scaleType == 4)
            {
                if (!isHardware(actualConfig))
                {
                    // The last argument decides whether a pooled bitmap is erased to transparent;
                    // it is true only for ARGB_8888.
                    final Bitmap reusable = obtainBitmap(expectedW, expectedH, buCtx, actualConfig,
                            actualConfig == Bitmap.Config.ARGB_8888);
                    if (reusable != null)
                    {
                        decodeOptions.inBitmap = reusable;
                        if (reusable.getWidth() < expectedW || reusable.getHeight() < expectedH)
                        {
                            decodeOptions.inScaled = true;
                            if (expectedW > expectedH)
                            {
                                decodeOptions.inTargetDensity = reusable.getWidth();
                                decodeOptions.inDensity = expectedW;
                            }
                            else
                            {
                                decodeOptions.inTargetDensity = reusable.getHeight();
                                decodeOptions.inDensity = expectedH;
                            }
                        }
                        decodeToBucket = true;
                    }
                }
                else
                {
                    // Hardware bitmaps cannot be reused
                    decodeOptions.inBitmap = null;

                    // Hardware output cannot decode into an existing bitmap, so only the bucket
                    // size from findClosestSize is used, reached through density scaling.
                    findClosestSize(expectedW, expectedH, buCtx.allowedSizes, buCtx.scaleW,
                            buCtx.scaleH, buCtx.targetRect);
                    final int ninePatchSideW = buCtx.targetRect.right;
                    final int ninePatchSideH = buCtx.targetRect.bottom;

                    if (ninePatchSideW < expectedW || ninePatchSideH < expectedH)
                    {
                        decodeOptions.inScaled = true;

                        if (expectedW > expectedH)
                        {
                            decodeOptions.inTargetDensity = ninePatchSideW;
                            decodeOptions.inDensity = expectedW;
                        }
                        else
                        {
                            decodeOptions.inTargetDensity = ninePatchSideH;
                            decodeOptions.inDensity = expectedH;
                        }
                    }
                    decodeToBucket = true;
                }
            }

            // 4) Decode pixels
            boolean decodeAgain = true;
            boolean scaledByDecoder = false;
            // If the decoder rejects the inBitmap with IllegalArgumentException, decodeAgain stays
            // true and a plain decode follows. The finally block clears the bucket and density
            // settings, so that second decode and later calls start unscaled.
            if (decodeToBucket)
            {
                try
                {
                    ret = decodeRaw(fileDescriptor, binary, decodeOptions);
                    decodeOptions.inBitmap = null;
                    if (ret != null)
                    {
                        expectedW = ret.getWidth();
                        expectedH = ret.getHeight();
                        // Density 0 means no density, so drawing will not rescale the result again
                        // by the densities used for decoding.
                        ret.setDensity(0);
                    }
                    decodeAgain = false;
                    scaledByDecoder = true;
                }
                catch (IllegalArgumentException ignored)
                {
                    // Decoding into the bucket failed: decode again without it below
                }
                finally
                {
                    decodeOptions.inBitmap = null;
                    decodeOptions.inScaled = false;
                    decodeOptions.inDensity = 0;
                    decodeOptions.inTargetDensity= 0;
                }
            }
            if (decodeAgain)
            {
                // Without decoder scaling, expectedW/H become the real sampled size that step 5
                // resizes from.
                ret = decodeRaw(fileDescriptor, binary, decodeOptions);
                if (ret != null)
                {
                    expectedW = ret.getWidth();
                    expectedH = ret.getHeight();
                }
            }
            if (ret == null)
            {
                buCtx.resetOriginal();
                return null;
            }

            // 5) Final scaling step, unless the decoder already did it or scale type 0 (no resize)
            if (!scaledByDecoder && buCtx.scaleType != 0)
            {
                ret = resizeBitmap(ret, expectedW, expectedH, buCtx, actualConfig, true);
            }
            if (ret == null)
            {
                buCtx.resetOriginal();
                return null;
            }

            // prepareToDraw lets the platform set up drawing resources ahead of the first draw.
            ret.prepareToDraw();
            return ret;
        }
        catch (@SuppressWarnings("ProhibitedExceptionCaught") final OutOfMemoryError ex)
        {
            System.gc();
            System.runFinalization(); // Raise presumability of having a bit free heap after OOME
            Log.e("BitmapUtils", "scaleW=" + buCtx.scaleW + " scaleH=" + buCtx.scaleH, ex);
            if (buCtx.useFallback)
            {
                buCtx.resetOriginal();
                ret = fallbackRgb565;
            }
            return ret;
        }
        catch (@SuppressWarnings("ProhibitedExceptionCaught") final Throwable t)
        {
            // Returns whatever ret holds at that moment; an exception raised during the final
            // resize, for example from a non-positive scaleW, therefore yields the decoded but
            // unresized bitmap.
            Log.e("BitmapUtils", "", t);
            return ret;
        }
    }

    /**
     * Same descriptor-first choice as the bounds pass, so both passes read the same source.
     */
    private static Bitmap decodeRaw(@Nullable final FileDescriptor fileDescriptor,
            @Nullable final byte[] readyBuff, @NonNull final BitmapFactory.Options options)
    {
        return fileDescriptor != null ?
                BitmapFactory.decodeFileDescriptor(fileDescriptor, null, options) :
                BitmapFactory.decodeByteArray(readyBuff, 0, readyBuff.length, options);
    }

    /**
     * Walks the pairs in order and takes the first bucket that holds the source. A bucket that is
     * too small is skipped only when both its sides are below the requested scale; otherwise the
     * requested scale is used. Example with {64,64, 128,128} and scale 100x100: a 120x90 source
     * skips 64x64 and gets 128x128, while a 300x300 source gets 100x100. If every bucket is
     * skipped, the last pair remains.
     */
    private static void findClosestSize(final int sourceW, final int sourceH,
            @NonNull final int[] allowedSizes,
            final int ctxScaleW, final int ctxScaleH, @NonNull final Rect rect)
    {
        // allowedSizes holds width/height pairs
        if (allowedSizes.length == 0 || allowedSizes.length % 2 != 0)
            throw new RuntimeException();

        int ninePatchSideW = ctxScaleW;
        int ninePatchSideH = ctxScaleH;
        for (int a = 0; a < allowedSizes.length; a += 2)
        {
            ninePatchSideW = allowedSizes[a];
            ninePatchSideH = allowedSizes[a + 1];
            // Source does not fit into this bucket ?
            if (sourceW > ninePatchSideW || sourceH > ninePatchSideH)
            {
                // Bucket below the requested scale in both dimensions: try the next one
                if (ninePatchSideW < ctxScaleW && ninePatchSideH < ctxScaleH)
                    continue;
                // Otherwise use the requested scale
                ninePatchSideW = ctxScaleW;
                ninePatchSideH = ctxScaleH;
                break;
            }
            break;
        }
        rect.right = ninePatchSideW;
        rect.bottom = ninePatchSideH;
    }

    /**
     * Returns false below API 26, where HARDWARE does not exist, and for a null config.
     */
    @TargetApi(26)
    private static boolean isHardware(final @Nullable Bitmap.Config config)
    {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O &&
                config == Bitmap.Config.HARDWARE;
    }

    public static boolean isHardwareBitmap(final @NonNull Bitmap bitmap)
    {
        return isHardware(bitmap.getConfig());
    }

    /**
     * Picks the bucket size, takes a bitmap from the pool if one is mutable (erasing it when the
     * flag is set), or else allocates one. From KitKat on, the bitmap is reconfigured to the
     * expected size, or, if that exceeds the bucket, to the bucket's longer side with the aspect
     * ratio kept. Example: 250x200 into 128x128 gives 128x102.
     */
    @Nullable
    private static Bitmap obtainBitmap(final int expectedW, final int expectedH,
            @NonNull final ScaleContext buCtx, final Bitmap.Config actualConfig,
            final boolean immutableOk)
    {
        final int[] bagOfSizes = buCtx.allowedSizes;
        findClosestSize(expectedW, expectedH, bagOfSizes, buCtx.scaleW, buCtx.scaleH,
                buCtx.targetRect);
        final int right = buCtx.targetRect.right;
        final int bottom = buCtx.targetRect.bottom;

        Bitmap ret = null;
        if (buCtx.bitmapPool != null)
        {
            ret = buCtx.bitmapPool.obtain(right, bottom);
            // A pooled bitmap that is immutable is dropped and a new one is created below.
            if (ret != null && !ret.isMutable())
                ret = null; // Only mutable bitmaps can be reused
            if (ret != null && immutableOk)
                ret.eraseColor(0);
        }
        if (ret == null)
        {
            ret = Bitmap.createBitmap(right, bottom, actualConfig);
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
        {
            // Keep the aspect ratio when the expected size exceeds the bucket
            Integer w;
            Integer h;
            if (expectedW > right || expectedH > bottom)
            {
                w = right;
                h = bottom;
                if (expectedW > expectedH)
                    h = (int) (right / (double) expectedW * expectedH + 0.5); // Round
                else
                    w = (int) (bottom / (double) expectedH * expectedW + 0.5); // Round
            }
            else
            {
                w = null;
                h = null;
            }
            // Null w and h mean the expected size fits inside the bucket and is used unchanged.
            ret.reconfigure(w != null ? w : expectedW, h != null ? h : expectedH, actualConfig);
        }

        return ret;
    }

    /**
     * Rescales an existing bitmap from its full size using the context's preferred config. The
     * source is never recycled here because wipePrevCtx is false. Only OutOfMemoryError is caught,
     * which returns null; other exceptions reach the caller.
     */
    @Nullable
    public static Bitmap scaleBitmap(@NonNull final Bitmap bitmap, @NonNull final ScaleContext buCtx)
    {
        Bitmap ret = null;
        try
        {
            ret = resizeBitmap(bitmap, bitmap.getWidth(), bitmap.getHeight(), buCtx,
                    buCtx.decodeOptions.inPreferredConfig, false);
        }
        catch (final OutOfMemoryError ex)
        {
            System.gc();
            System.runFinalization(); // Raise presumability of having a bit free heap after OOME
            Log.e("BitmapUtils", "", ex);
        }
        return ret;
    }

    /**
     * For software configs it first tries a target bitmap: the bucket for type 4, or a pooled
     * bitmap of scaleW x scaleH (or the clamped square for type 5). If the target is mutable, the
     * source is drawn into it. Otherwise applyScaleType allocates the result. When wipePrevCtx is
     * set, src is recycled only if it is not the returned bitmap.
     */
    @Nullable
    private static Bitmap resizeBitmap(final Bitmap src, final int expectedW, final int expectedH,
            @NonNull final ScaleContext buCtx, final Bitmap.Config actualConfig,
            final boolean wipePrevCtx)
    {
        Bitmap ret;
        if (!isHardware(actualConfig))
        {
            if (buCtx.scaleType == 4)
            {
                ret = obtainBitmap(expectedW, expectedH, buCtx, actualConfig, src.hasAlpha());
            }
            else if (buCtx.bitmapPool != null)
            {
                final int fancyW;
                final int fancyH;
                // Scale type 5 crops to a centered square
                if (buCtx.scaleType == 5)
                {
                    fancyW = fancyH = clampSquareSize(buCtx, expectedW, expectedH);
                }
                else
                {
                    fancyW = buCtx.scaleW;
                    fancyH = buCtx.scaleH;
                }

                ret = buCtx.bitmapPool.obtain(fancyW, fancyH);
                if (ret != null)
                {
                    // Leftover pool pixels are cleared only when the source has alpha.
                    if (src.hasAlpha())
                    {
                        ret.eraseColor(0);
                    }
                    ret.reconfigure(fancyW, fancyH, actualConfig);
                }
            }
            else
            {
                ret = null;
            }
            if (ret != null && ret.isMutable())
            {
                if (buCtx.scaleType == 5)
                {
                    drawCentered(ret, src, buCtx);
                }
                else
                {
                    if (buCtx.scaleW <= 0)
                        throw new IllegalArgumentException("scaleW must be > 0");
                    if (buCtx.scaleH <= 0)
                        throw new IllegalArgumentException("scaleH must be > 0");
                    final Rect rect = buCtx.targetRect;
                    // Stretches the whole source over the whole target, ignoring aspect ratio, and
                    // carries the source density over.
                    rect.set(0, 0, ret.getWidth(), ret.getHeight());
                    ret.setDensity(src.getDensity());
                    final Canvas canvas = buCtx.canvas;
                    canvas.setBitmap(ret);
                    canvas.drawBitmap(src, null, rect, buCtx.paint);
                    canvas.setBitmap(null);
                }
                if (wipePrevCtx && ret != src)
                {
                    src.recycle();
                }
                return ret;
            }
        }
        ret = applyScaleType(src, buCtx);
        if (wipePrevCtx && ret != src)
        {
            src.recycle();
        }
        return ret;
    }

    /**
     * Side of the square equals the shorter source side, capped by the larger of scaleW and
     * scaleH. Example: a 300x200 source with scale 128x64 gives min(200, 128) = 128.
     */
    private static int clampSquareSize(@NonNull final ScaleContext buCtx, final int expectedW,
            final int expectedH)
    {
        final int threshold;
        threshold = Math.max(buCtx.scaleW, buCtx.scaleH);
        return Math.min(Math.min(expectedW, expectedH), threshold);
    }

    /**
     * Scales by the ratio that makes the source cover the destination along its shorter relative
     * side, capped at 1 so it is never enlarged, and centers it so overflow is cropped equally on
     * both sides. Example: 300x200 into 128x128 uses factor 0.64, giving a 192-wide image with dx
     * = (128-192)/2 = -32. A hardware source is first copied into a software ARGB_8888 bitmap.
     */
    private static void drawCentered(@NonNull final Bitmap ret,
            @NonNull Bitmap src, @NonNull final ScaleContext buCtx)
    {
        if (buCtx.scaleW <= 0 || buCtx.scaleH <= 0)
            throw new IllegalArgumentException("scaleW/H must be > 0 buCtx=" + buCtx);
        // Hardware bitmaps cannot be drawn on a software canvas
        if (isHardware(src.getConfig()))
            src = src.copy(Bitmap.Config.ARGB_8888, true);

        ret.setDensity(src.getDensity());

        final Canvas canvas = buCtx.canvas;
        Matrix matrix;
        matrix = buCtx.matrix;
        if (matrix == null)
            buCtx.matrix = matrix = new Matrix();
        else
            matrix.reset();

        final int sourceW = src.getWidth();
        final int sourceH = src.getHeight();
        final int dstW = ret.getWidth();
        final int dstH = ret.getHeight();
        final float factor;
        float dx = 0;
        float dy = 0;
        if (sourceW * dstH > sourceH * dstW)
        {
            // Source wider than destination
            factor = Math.min(1f, dstH/(float) sourceH);
            dx = (dstW - sourceW * factor) * 0.5f;
        }
        else
        {
            factor = Math.min(1f, dstW/(float) sourceW);
            dy = (dstH - sourceH * factor) * 0.5f;
        }

        matrix.setScale(factor, factor);
        // The offset is rounded to whole pixels before being applied after the scale.
        matrix.postTranslate(Math.round(dx), Math.round(dy));
        canvas.setBitmap(ret);
        canvas.drawBitmap(src, matrix, buCtx.paint);
        canvas.setBitmap(null);
    }

    /**
     * Throws IllegalArgumentException when scaleW or scaleH is not positive.
     */
    public static Bitmap applyScaleType(@NonNull Bitmap src, @NonNull final ScaleContext buCtx)
    {
        // May return src itself (type 5 with a zero side, type 2 already square, type 3 already
        // fitting), so callers must compare before recycling, as resizeBitmap does.
        if (buCtx.scaleW <= 0)
            throw new IllegalArgumentException("scaleW must be > 0");
        if (buCtx.scaleH <= 0)
            throw new IllegalArgumentException("scaleH must be > 0");

        Bitmap.Config config = buCtx.decodeOptions.inPreferredConfig;
        if (config == null)
        {
            config = Bitmap.Config.ARGB_8888;
        }
        // The result is drawn through a software canvas, so a hardware preferred config is
        // replaced with ARGB_8888.
        if (isHardware(config))
        {
            config = Bitmap.Config.ARGB_8888;
        }
        final Rect rect = buCtx.targetRect;

        final int biggerW = src.getWidth();
        final int biggerH = src.getHeight();
        if (buCtx.scaleType == 5)
        {
            final int fancyW;
            final int fancyH;
            fancyW = fancyH = clampSquareSize(buCtx, biggerW, biggerH);

            // A zero side, which happens when the source has a zero dimension, returns the source
            // unchanged.
            if (fancyW > 0)
            {
                final Bitmap ret = Bitmap.createBitmap(fancyW, fancyH, config);
                if (ret != null)
                {
                    drawCentered(ret, src, buCtx);
                    return ret;
                }
            }
            return src;
        }
        final Bitmap.Config previousConfig = src.getConfig();

        if (buCtx.scaleType == 1)
        {
            rect.set(0, 0, buCtx.scaleW, buCtx.scaleH);
        }
        else if (buCtx.scaleType == 2)
        {
            // The source is kept only when it is already a square of exactly scaleW or scaleH and
            // its config matches. Example with scaleW 512, scaleH 64: a 400x200 source has aspect
            // 2, and its longer side 400 picks bucket 512, so it is stretched into 512x512.
            if ((biggerW != buCtx.scaleW || biggerH != buCtx.scaleW) &&
                    (biggerW != buCtx.scaleH || biggerH != buCtx.scaleH))
            {
                // Pick a power-of-2 bucket between scaleW (max) and scaleH (min)
                int buck;
                final float aspect;
                if (biggerW == biggerH)
                {
                    buck = chooseBucket(biggerW, buCtx.scaleW, buCtx.scaleH);
                    aspect = 1;
                }
                else
                {
                    aspect = biggerW/(float) biggerH;
                    if (biggerH > biggerW)
                        buck = chooseBucket(biggerH, buCtx.scaleW, buCtx.scaleH);
                    else
                        buck = chooseBucket(biggerW, buCtx.scaleW, buCtx.scaleH);
                }
                buCtx.outAspect = aspect;
                rect.set(0, 0, buck, buck);
            }
            else
            {
                // Already in good shape
                if (config == previousConfig)
                    return src;
            }
        }
        else if (buCtx.scaleType == 3)
        {
            // Fit into the scaleW x scaleH box
            if (biggerW <= buCtx.scaleW && biggerH <= buCtx.scaleH && config == previousConfig)
                return src;
            final float scaleBox;
            // The smaller ratio keeps both sides inside the box. Example: 400x200 into 100x100
            // gives min(0.25, 0.5) = 0.25, so the result is 100x50, rounded to nearest.
            scaleBox = Math.min(buCtx.scaleW/(float) biggerW, buCtx.scaleH/(float) biggerH);
            rect.right = (int) (biggerW * scaleBox + 0.5f);
            rect.bottom = (int) (scaleBox * biggerH + 0.5f);
            rect.top = 0;
            rect.left = 0;
        }
        else if (buCtx.scaleType == 4)
        {
            rect.set(0, 0, buCtx.scaleW, buCtx.scaleH);
        }
        else
        {
            throw new RuntimeException("bad scaleType=" + buCtx.scaleType);
        }
        // Hardware bitmaps cannot be drawn on a software canvas
        if (isHardware(previousConfig))
        {
            // Drawing needs a software source, so a hardware bitmap is copied to ARGB_8888 first.
            src = src.copy(Bitmap.Config.ARGB_8888, true);
        }
        // rect always starts at 0,0 here, so its right and bottom are the new bitmap's size.
        final Bitmap ret = Bitmap.createBitmap(rect.right, rect.bottom, config);
        final Canvas canvas = buCtx.canvas;
        ret.setDensity(src.getDensity());
        canvas.setBitmap(ret);
        canvas.drawBitmap(src, null, rect, buCtx.paint);
        canvas.setBitmap(null);
        return ret;
    }

    private static final int chooseBucket(final int dim, int maxBuck, int minBuck)
    {
        // Requires 1 <= minBuck <= maxBuck; either violation throws.
        if (maxBuck < minBuck)
        {
            throw new RuntimeException("max=" + maxBuck + " < min=" + minBuck);
        }
        if (minBuck <= 0)
        {
            throw new RuntimeException("min=" + minBuck + " < 1");
        }
        // Halve the bucket until dim is big enough for it; falls back to minBuck
        for (; maxBuck >= minBuck; maxBuck >>= 1)
        {
            if (dim >= maxBuck)
            {
                minBuck = maxBuck;
                break;
            }
            // A bucket is also accepted when dim is more than half plus a sixteenth of it, which
            // allows some enlarging. Example with max 512, min 64: dim 300 exceeds 288, so 512;
            // dim 250 drops to 256 (250 > 144); dim 20 runs below 64 and returns 64.
            if (dim > (maxBuck >> 1) + (maxBuck >> 4))
            {
                minBuck = maxBuck;
                break;
            }
        }
        return minBuck;
    }

    /**
     * Reads only the header into fresh options, leaving any context untouched. Any failure,
     * including a null array, is logged, and the options come back with outWidth and outHeight 0
     * and outMimeType null unless the decoder set them.
     */
    @NonNull
    public static BitmapFactory.Options readBounds(@NonNull final byte[] binary)
    {
        final BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inJustDecodeBounds = true;
        opts.outWidth = 0;
        opts.outHeight = 0;
        opts.outMimeType = null;
        try
        {
            BitmapFactory.decodeByteArray(binary, 0, binary.length, opts);
        }
        catch (final Throwable t)
        {
            Log.e("BitmapUtils", "", t);
        }

        return opts;
    }

    /**
     * A null config counts as 4 bytes, as does any config not listed.
     */
    public static int bytesPerPixel(@Nullable final Bitmap.Config config)
    {
        int bytes = 4;
        if (config != null)
        {
            switch (config)
            {
                case RGBA_F16:
                    bytes = 8;
                    break;
                case ALPHA_8:
                    bytes = 1;
                    break;
                case RGB_565:
                case ARGB_4444:
                    bytes = 2;
                    break;
                default:
                    break;
            }
        }
        return bytes;
    }

    @NonNull
    public static String describe(@Nullable final Bitmap ret)
    {
        // Produces a one-line debugging description; a null bitmap gives "null".
        return ret == null ? "null" :
                "b=" + ret + " w=" + ret.getWidth() +
                        " h=" + ret.getHeight() + " config=" + ret.getConfig() + " dens=" +
                        ret.getDensity() + " bytes=" + ret.getByteCount() +
                        " hasAlpha=" + ret.hasAlpha() + " hasMipMap=" + ret.hasMipMap() +
                        " mutable=" + ret.isMutable() + " recycled=" +
                        ret.isRecycled();
    }

    /**
     * Supplies reusable bitmaps. obtain may return null, and the callers here reconfigure whatever
     * it returns to the size and config they need.
     */
    public interface BitmapPool
    {
        @Nullable
        Bitmap obtain(int reqWidth, int reqHeight);
    }
}
