/*
 * Turns album art into textures for a native visualizer context and resolves APK paths and assets
 * of other packages. initialize creates the native handle in nativeContext, release frees it, and
 * finalize throws if it is still set, so each initialize needs a matching release. createAlbumArt
 * picks per-list EffectSettings from effectSlots, then either reduces the art to one palette color
 * (createPaletteBitmap) or scales it (scaleBitmap), substitutes or composes an opaque background
 * for the blended main list, optionally draws a gradient overlay (drawGradientOverlay), and hands
 * the result to native_load_aa. The Canvas inside bitmapScaler, the paints, matrix, rects and
 * blankBitmap are fields reused by every call.
 */
package com.lanvobex.milk;

import common.AlbumArt;
import common.BehaviorUtils;
import common.BitmapScaleParams;
import common.BitmapUtils;
import common.CapsReceiverRegistration;
import common.ClickHelper;
import common.CompactMap;
import common.EffectListType;
import common.EffectSettings;
import common.LoadedAlbumArt;
import common.PaletteEffectSettings;
import common.PaletteFilter;
import common.PaletteSwatch;
import common.PaletteTarget;
import common.SimpleMap;
import common.StorageVolumes;
import common.ThemeColors;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorSpace;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Build;
import android.util.Log;
import android.util.SparseBooleanArray;

import com.lanvobex.utils.Utils;

import java.util.ArrayList;

public final class MilkLoader {
	// ///////////////////////

	public final Context context;
	public final PackageManager packageManager;
	/**
	 * Fallback color when palette selection finds no swatch.
	 */
	public final int baseColor;
	/**
	 * -1 makes palette mode default to 1; any other value sends art through createPaletteBitmap.
	 */
	public final int blendMode;
	public final float scaleWidth, scaleHeight;
	public final float alpha;
	/**
	 * Size passed to native when the slot does not set one.
	 */
	public int defaultSize;
	/**
	 * Longest side allowed when scaling; a value of 1 forces the palette path, and values below 1
	 * act as 1 in getEffectSize.
	 */
	public int defaultMaxSize;
	public float offsetX;
	public float offsetY;

	// ///////////////////////////////////////////////////////// MilkEffect related

	public float sizeScale = 1.0f;
	/**
	 * Further shrinks the scaling bound for EFFECT_LIST only.
	 */
	public float effectScale = 1.0f;
	public float offsetXScale = 1.0f;
	public float offsetYScale = 1.0f;
	/**
	 * Color currently painted into blankBitmap; the default colors always carry alpha 0xFF, so the
	 * initial 0 never matches and the first placeholder is always erased.
	 */
	public int cachedColor;
	public Bitmap blankBitmap;
	public String pakName;

	// ///////////////////////
	public final BitmapScaleParams bitmapScaler;
	public final Paint fillPaint = new Paint();
	public final Paint gradientPaint = new Paint();
	/**
	 * blurRadius the cached gradient shader was built for; MIN_VALUE forces a build on first use.
	 */
	public int gradientCacheKey = Integer.MIN_VALUE;
	public final Matrix gradientMatrix = new Matrix();
	public final RectF srcRect = new RectF();
	public final RectF dstRect = new RectF();

	// ///////////////////////

	public MilkLoader(Context context, int baseColor, int blendMode, float scaleWidth, float scaleHeight, float alpha) {
		this.bitmapScaler = new BitmapScaleParams();
		this.context = context.getApplicationContext();
		this.packageManager = this.context.getPackageManager();
		// OR-ing sets the alpha byte, e.g. 0x336699 becomes 0xFF336699.
		this.baseColor = 0xff000000 | baseColor; // to be opaque
		this.blendMode = blendMode;
		this.scaleWidth = scaleWidth;
		this.scaleHeight = scaleHeight;
		this.alpha = alpha;
		
		bitmapScaler.options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		bitmapScaler.scaleMode = 1;
	}

	// ///////////////////////
	// ///////////////////////
	// ///////////////////////

	@Override
	public final void finalize() throws Throwable {
		super.finalize();
		// Surfaces a native handle left open because release was never called.
		if (nativeContext != 0) throw new RuntimeException("Leaked native_context");
	}

	public String getAPKPathForPak(String pkg) {
		try {
			ApplicationInfo applicationInfo = packageManager.getApplicationInfo(pkg, 0);
			// Returns null and logs when the package cannot be found.
			return applicationInfo.publicSourceDir;
		} catch (Exception e) {
			Log.w("MilkLoader", "", e);
		}
		return null;
	}

	public AssetManager getAssetManagerForPak(String pkg) {
		try {
			// Same failure handling as getAPKPathForPak.
			Resources res = packageManager.getResourcesForApplication(pkg);
			return res.getAssets();
		} catch (Exception e) {
			Log.w("MilkLoader", "", e);
		}
		return null;
	}

	// ///////////////////////////////////////////////////////// MilkEffect related
	
	public EffectSettings[] effectSlots = new EffectSettings[3];

	public final MilkAlbumArtRef createAlbumArt(final AlbumArt art, EffectListType listType) {
		try {
			// Returns before any native work; the finally block still releases the art.
			if (nativeContext == 0L) return null;	// Note: critical to check for
			// Non-null art must be a LoadedAlbumArt, otherwise the cast throws.
			final Bitmap artBitmap = BitmapUtils.toBitmap(art != null ? ((LoadedAlbumArt)art).getData() : null);
			int size = defaultSize;
			// Only the blended main list gets a placeholder when there is no art; other lists
			// proceed with a null bitmap.
			boolean noPicture = listType == EffectListType.EFFECT_BLENDED_MAIN && artBitmap == null;
			EffectSettings effectSettings = null;
			int listTypeIndex = listType.index;
			if (listTypeIndex >= 0 && listTypeIndex < effectSlots.length) {
				effectSettings = effectSlots[listTypeIndex];
			}
			float offsetX = this.offsetX, offsetY = this.offsetY, scaleWidth = this.scaleWidth, scaleHeight = this.scaleHeight, alpha = this.alpha;
			int defaultColor = 0xFF121212;
			float sceneAlpha = -1;
			if (effectSettings != null) {
				defaultColor = effectSettings.color;
				// A color of 0 means unset and falls back to 0xFF121212; other colors are forced
				// opaque.
				defaultColor = defaultColor != 0 ? defaultColor | 0xFF000000 : 0xFF121212;
				// Negative size or offsets keep the loader values, while the scale and alpha
				// fields below replace them unconditionally.
				if (effectSettings.size >= 0) size = effectSettings.size;
				if (effectSettings.offsetY >= 0f) offsetY = effectSettings.offsetY;
				if (effectSettings.offsetX >= 0f) offsetX = effectSettings.offsetX;
				scaleWidth = effectSettings.scaleWidth;
				sceneAlpha = effectSettings.sceneAlpha;
				scaleHeight = effectSettings.scaleHeight;
				alpha = effectSettings.alpha;
			}

			if (listType == EffectListType.EFFECT_LIST) {
				// For example size 100 with sizeScale 0.5 gives 50.
				size = Math.round(size * sizeScale);
				offsetY *= offsetYScale;
				offsetX *= offsetXScale;
			}

			// ///////////////////////////////////////////////////////// Bitmap color manipulations
			Bitmap bitmap = artBitmap != null && listType != EffectListType.EFFECT_BLENDED_MAIN &&
					(
							(effectSettings instanceof PaletteEffectSettings)
							||
							blendMode != -1 || defaultMaxSize == 1
					)
					?
					createPaletteBitmap(artBitmap, listType, effectSettings)
					:
					scaleBitmap(artBitmap, listType, size)
			;

			// Needs a picture, a positive blurRadius, and either a non-list type or forceBlend.
			boolean blur = !noPicture && blurRadius > 0 && (listType != EffectListType.EFFECT_LIST || forceBlend);
			if (noPicture) {
				// Smallest possible placeholder bitmap, filled with the default color
				if (blankBitmap == null) blankBitmap = Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888);
				if (cachedColor != defaultColor) {
					blankBitmap.eraseColor(defaultColor);
					cachedColor = defaultColor;
				}
				bitmap = blankBitmap;
				// The placeholder is sent with fixed native parameters instead of the slot's
				// values.
				offsetX = offsetY = 1.0f;
				scaleWidth = sceneAlpha = -1.0f;
				scaleHeight = 0.0f;
				size = 0;
				alpha = 1.0f;
			} else if (listType == EffectListType.EFFECT_BLENDED_MAIN) {
				// Draws the bitmap over the default color when it is missing, not opaque ARGB_8888 or shared with the art
				boolean create = bitmap == null
						|| bitmap.getConfig() != Bitmap.Config.ARGB_8888 || bitmap.hasAlpha()
						|| (blur && bitmap == artBitmap)
				;
				// getColorSpace exists only from API 26.
				if (!create && Build.VERSION.SDK_INT >= 26) { // Android 8.0
					final ColorSpace colorSpace = bitmap.getColorSpace();
					// Recreate non-sRGB bitmaps
					if (colorSpace != null && !colorSpace.isSrgb()) create = true;
				}

				if (create) {
					// With no bitmap the result is a 1x1 bitmap holding only the default color.
					Bitmap tmp = Bitmap.createBitmap(bitmap != null ? bitmap.getWidth() : 1, bitmap != null ? bitmap.getHeight() : 1, Bitmap.Config.ARGB_8888);

					Canvas canvas = bitmapScaler.canvas;
					canvas.setBitmap(tmp);

					// Filling first makes transparent pixels of the art show the default color.
					canvas.drawColor(defaultColor);
					if (bitmap != null) canvas.drawBitmap(bitmap, 0, 0, null);
					// Detaches the shared canvas so it keeps no reference to tmp.
					canvas.setBitmap(null);

					bitmap = tmp;
				}
			}
			if (blur) {
				// May return null if the mutable copy fails, and that null reaches native_load_aa.
				bitmap = drawGradientOverlay(bitmap, artBitmap);
			}


			// Positional mapping: size fills the scaleFilter slot, sceneAlpha fills scaledH and
			// scaleHeight fills scaledFrame.
			long ptr = native_load_aa(nativeContext, bitmap, size, offsetX, offsetY, scaleWidth, sceneAlpha, scaleHeight, alpha);
			if (ptr != 0L) {
				return new MilkAlbumArtRef(ptr);
			} else {
				return null;
			}

		} finally {
			// Runs on every exit, including the early null return and exceptions.
			if (art != null) art.release();
		}
	}

	public final Bitmap createPaletteBitmap(Bitmap bitmap, EffectListType listType, EffectSettings effectType) {
		// If the resize dimension is <= 0 then we don't resize.
		final int maxDimension = effectType != null ? getEffectSize(listType) : 128;

		final ArrayList<PaletteTarget> mTargets = new ArrayList<>();
		final ArrayList<PaletteFilter> mFilters = new ArrayList<>();
		if (bitmap.isRecycled()) {
			throw new IllegalArgumentException("Bitmap is not valid");
		}
		mFilters.add(BehaviorUtils.defaultFilter);
		// Targets are scored in this order and each swatch can be claimed once, so earlier targets
		// get first pick.
		mTargets.add(PaletteTarget.DEFAULT);
		mTargets.add(PaletteTarget.MODE_1);
		mTargets.add(PaletteTarget.MODE_2);
		mTargets.add(PaletteTarget.MODE_3);
		mTargets.add(PaletteTarget.MODE_4);
		mTargets.add(PaletteTarget.MODE_5);

		// Scale down so that the longest side fits maxDimension
		double scaleRatio = -1.0;
		if (maxDimension > 0) {
			final int maxSide = Math.max(bitmap.getWidth(), bitmap.getHeight());
			if (maxSide > maxDimension) {
				// For example 512x256 with a limit of 128 gives 0.25, so 128x64; ceil keeps each
				// side at least 1.
				scaleRatio = (double) maxDimension / maxSide;
			}
		}
		Bitmap scaledBitmap = bitmap;
		if (scaleRatio > 0.0) {
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, (int) Math.ceil(bitmap.getWidth() * scaleRatio),
					(int) Math.ceil(bitmap.getHeight() * scaleRatio), false);
		}

		final int width = scaledBitmap.getWidth();
		final int height = scaledBitmap.getHeight();
		final int[] pixels = new int[width * height];
		scaledBitmap.getPixels(pixels, 0, width, 0, 0, width, height);

		// Works on the copied pixel array, which is why the scaled bitmap can be recycled right
		// after; its swatches are read below.
		final CapsReceiverRegistration builder = new CapsReceiverRegistration(pixels, mFilters.isEmpty() ? null : mFilters.toArray(new PaletteFilter[mFilters.size()]));

		if (scaledBitmap != bitmap) {
			// The scaled copy is no longer needed
			scaledBitmap.recycle();
		}

		@SuppressWarnings("unchecked")
		final ArrayList<PaletteSwatch> swatches = (ArrayList<PaletteSwatch>) builder.swatches;
		// Now we need to select the generated swatches and store them in the targets
		final SparseBooleanArray selectedSwatchIds = new SparseBooleanArray();
		final SimpleMap mSelectedSwatches = new CompactMap(0);

		{
			// First lets find a dominant swatch
			PaletteSwatch dominantSwatch = null;
			{
				// The first swatch with the highest population wins ties; its population is the
				// denominator for population scores.
				int maxPop = Integer.MIN_VALUE;
				for (int i = 0, count = swatches.size(); i < count; i++) {
					final PaletteSwatch swatch = swatches.get(i);
					if (swatch.population > maxPop) {
						dominantSwatch = swatch;
						maxPop = swatch.population;
					}
				}
			}

			for (int i = 0, count = mTargets.size(); i < count; i++) {
				final PaletteTarget target = mTargets.get(i);

				{
					// Normalizes the target's weights, then scores each swatch
					final float[] weights = target.weights;
					final float[] targetSaturation = target.saturationTargets;
					float targetsSum = 0f;
					// Weights are normalized in place on the shared PaletteTarget objects; once
					// they sum to 1, later calls leave them essentially unchanged.
					for (int ti = 0; ti < weights.length; ti++) {
						float weight = weights[ti];
						if (weight > 0.0f) targetsSum += weight;
					}
					if (targetsSum != 0.0f) {
						for (int ti = 0; ti < weights.length; ti++) {
							float weight = weights[ti];
							if (weight > 0.0f) weights[ti] = weight / targetsSum;
						}
					}
					final float[] targetLightness = target.lightnessTargets;
					float maxScore = 0f;
					PaletteSwatch maxScoreSwatch = null;
					for (int si = 0, count_si = swatches.size(); si < count_si; si++) {
						final PaletteSwatch swatch = swatches.get(si);
						final float[] hsl = swatch.getHsl();

						// Index 0 is the minimum, 1 the target and 2 the maximum; swatches outside
						// either range, or whose rgb a previous target already took, are skipped.
						if (hsl[1] >= targetSaturation[0] && hsl[1] <= targetSaturation[2] &&
								hsl[2] >= targetLightness[0] && hsl[2] <= targetLightness[2] &&
								!selectedSwatchIds.get(swatch.rgb)) {
							float score = 0;
							{
								final float[] hslv = swatch.getHsl();
								// With no dominant swatch the divisor falls back to 1.
								final int maxPop3 = dominantSwatch != null ? dominantSwatch.population : 1;
								final float[] weightsv = target.weights;
								float saturationScore = 0f;
								float luminanceScore = 0f;
								float populationScore = 0f;

								float tmpWeight = weightsv[0];
								if (tmpWeight > 0) {
									// Example: weights 0.5, 0.5, 0 and saturation 0.7 against
									// target 1.0 give 0.35; lightness 0.5 against 0.5 gives 0.5;
									// score 0.85.
									saturationScore = tmpWeight * (1f - Math.abs(hslv[1] - targetSaturation[1]));
								}
								tmpWeight = weightsv[1];
								if (tmpWeight > 0) {
									luminanceScore = tmpWeight * (1f - Math.abs(hslv[2] - targetLightness[1]));
								}
								tmpWeight = weightsv[2];
								if (tmpWeight > 0) {
									populationScore = tmpWeight * ((float) swatch.population / maxPop3);
								}

								score = saturationScore + luminanceScore + populationScore;
							}

							// The first qualifying swatch is accepted even at score 0; a tie keeps
							// the earlier swatch.
							if (maxScoreSwatch == null || score > maxScore) {
								maxScore = score;
								maxScoreSwatch = swatch;
							}
						}
					}
					if (maxScoreSwatch != null) {
						selectedSwatchIds.append(maxScoreSwatch.rgb, true); // This is to use a swatch only once for all targets
					}
					// A null entry means no swatch qualified, which later falls back to baseColor.
					mSelectedSwatches.put(target, maxScoreSwatch);
				}
			}
			selectedSwatchIds.clear();
		}

		// Palette mode selects the target whose color is used
		int finalArgb = blendMode == -1 ? 1 : blendMode;
		if (effectType instanceof PaletteEffectSettings) {
			finalArgb = ((PaletteEffectSettings)effectType).paletteMode;
		}
		switch(finalArgb) {
			case 1: {
				PaletteSwatch mVibrantSwatch = (PaletteSwatch) mSelectedSwatches.get(PaletteTarget.MODE_1);
				finalArgb = mVibrantSwatch != null ? mVibrantSwatch.rgb : baseColor;
				break;
			} case 2: {
				PaletteSwatch mVibrantSwatch = (PaletteSwatch) mSelectedSwatches.get(PaletteTarget.MODE_2);
				finalArgb = mVibrantSwatch != null ? mVibrantSwatch.rgb : baseColor;
				break;
			} case 3: {
				PaletteSwatch mVibrantSwatch = (PaletteSwatch) mSelectedSwatches.get(PaletteTarget.MODE_3);
				finalArgb = mVibrantSwatch != null ? mVibrantSwatch.rgb : baseColor;
				break;
			} case 4: {
				PaletteSwatch mVibrantSwatch = (PaletteSwatch) mSelectedSwatches.get(PaletteTarget.MODE_4);
				finalArgb = mVibrantSwatch != null ? mVibrantSwatch.rgb : baseColor;
				break;
			} case 5: {
				PaletteSwatch mVibrantSwatch = (PaletteSwatch) mSelectedSwatches.get(PaletteTarget.MODE_5);
				finalArgb = mVibrantSwatch != null ? mVibrantSwatch.rgb : baseColor;
				break;
			} default: {
				PaletteSwatch mVibrantSwatch = (PaletteSwatch) mSelectedSwatches.get(PaletteTarget.DEFAULT);
				finalArgb = mVibrantSwatch != null ? mVibrantSwatch.rgb : baseColor;
				break;
			}
		}

		// The chosen color becomes a uniform 32x32 bitmap, so the texture carries a single color.
		final Bitmap swatchBitmap = Bitmap.createBitmap(32, 32, Bitmap.Config.ARGB_8888);

		Canvas canvas = bitmapScaler.canvas;
		canvas.setBitmap(swatchBitmap);

		final Paint paint = fillPaint;
		paint.setStyle(Paint.Style.FILL);
		paint.setColor(finalArgb);
		canvas.drawRect(0, 0, swatchBitmap.getWidth(), swatchBitmap.getHeight(), paint);
		canvas.setBitmap(null);

		return swatchBitmap;
	}

	public final int getEffectSize(EffectListType listType) {
		// A slot maxSize above 0 overrides defaultMaxSize, and the result is floored at 1, e.g.
		// defaultMaxSize 0 with no slot gives 1.
		int fixedSize = defaultMaxSize;
		EffectSettings effectSettings = null;
		int listTypeIndex = listType.index;
		if (listTypeIndex >= 0 && listTypeIndex < effectSlots.length) {
			effectSettings = effectSlots[listTypeIndex];
			if (effectSettings != null && effectSettings.maxSize > 0) fixedSize = effectSettings.maxSize;
		}
		if (fixedSize < 1) fixedSize = 1;
		return fixedSize;
	}

	public final Bitmap scaleBitmap(Bitmap bitmap, EffectListType listType, int scaleFilter) {
		if (bitmap != null && bitmap.getWidth() > 0 && bitmap.getHeight() > 0) {
			int maxDim = getEffectSize(listType);
			// For example maxDim 512, a 300x200 bitmap and effectScale 0.5 give round(300 * 0.5) =
			// 150.
			if (listType == EffectListType.EFFECT_LIST) maxDim = Math.max(1, Math.round(Math.min(maxDim, Math.max(bitmap.getWidth(), bitmap.getHeight())) * effectScale));
			// When both sides already fit, the bitmap is passed on without scaling.
			boolean nativeTextureSize = bitmap.getWidth() <= maxDim && bitmap.getHeight() <= maxDim;

			try {
				Bitmap scaled = bitmap;
				// On API 26+ bitmaps whose config matches StorageVolumes.getBitmapConfig() are
				// first copied to ARGB_8888; a failed copy returns null.
				if (Build.VERSION.SDK_INT >= 26 && bitmap.getConfig() == StorageVolumes.getBitmapConfig()) {
					scaled = bitmap.copy(Bitmap.Config.ARGB_8888, false);
					if (scaled == null) return null;
				}
				bitmap = scaled;
				if (!nativeTextureSize) {
					// scaleFilter 0 enables bitmap filtering; any other value disables it.
					boolean filter = scaleFilter == 0;
					BitmapScaleParams bitmapScaler = this.bitmapScaler;
					bitmapScaler.paint.setFilterBitmap(filter);
					bitmapScaler.maxWidth = maxDim;
					bitmapScaler.maxHeight = maxDim;
					bitmap = BitmapUtils.scale(bitmap, bitmapScaler);
				}
				// May return the input bitmap itself when no copy or scaling was needed.
				return bitmap;
			} catch (Throwable th) {
				// Failures (e.g. OOM) yield no bitmap
			}
		}
		return null;
	}

	/**
	 * Values of 0 or less turn the overlay off in createAlbumArt; the value also sets the
	 * gradient's strength.
	 */
	public int blurRadius;
	public boolean forceBlend;
	public final Bitmap drawGradientOverlay(Bitmap bitmap, Bitmap artBitmap) {
		if (bitmap != null) {
			// Draw on a mutable copy, never on the art bitmap itself
			if (bitmap == artBitmap || !bitmap.isMutable()) {
				Bitmap copy = null;
				try {
					copy = bitmap.copy(Bitmap.Config.ARGB_8888, true);
				} catch (OutOfMemoryError e) {
					// Handled below as a failed copy
				}
				// An OutOfMemoryError leaves copy null and yields null.
				if (copy == null) return null;
				bitmap = copy;
			}
			BitmapScaleParams bitmapScaler = this.bitmapScaler;
			Canvas canvas = bitmapScaler.canvas;

			// Bitmaps lower than 32px are rescaled to 32px
			if (bitmap.getHeight() < 32) {
				boolean filter = false;
				bitmapScaler.paint.setFilterBitmap(filter);
				bitmapScaler.maxWidth = 32;
				bitmapScaler.maxHeight = 32;
				bitmap = BitmapUtils.scale(bitmap, bitmapScaler);
			}

			canvas.setBitmap(bitmap);
			Paint paint = this.gradientPaint;
			int w = bitmap.getWidth();
			int h = bitmap.getHeight();
			if (blurRadius > 0) {
				Shader shader = paint.getShader();
				LinearGradient linearGradient;
				// The cache key covers only blurRadius, so the shader is rebuilt when the radius
				// changes or the paint lacks a LinearGradient.
				if (gradientCacheKey != blurRadius || !(shader instanceof LinearGradient)) {
					// f comes from blurRadius normalized against 0..10 and drives the gradient
					// stop positions c0 and c1 and the end alpha.
					float f = Utils.normalize(blurRadius, 0.0F, 10.0F);
					float c0 = Utils.lerp(f, 0.75F, 0.1F);
					float c1 = Utils.lerp(f, 1.0F, 0.85F);

					// Keeps only the RGB bits of the pak's theme color; alpha is set below.
					int baseColor = ThemeColors.getColor(context, pakName) & 0xffffff;
					// Without a pak color the gradient ends in opaque black
					int alpha = baseColor != 0 ? Math.round(Utils.lerp(f, 170f, 255f)) & 0xFF : 255;
					baseColor = baseColor | alpha << 24;

					// Vertical gradient over 0..1024 units: transparent up to c0, then fading to
					// baseColor at c1, clamped beyond.
					linearGradient = new LinearGradient(0.0F, 0.0f, 0.0f, 1024.0f, new int[]{0, 0, baseColor}, new float[]{0.0F, c0, c1}, Shader.TileMode.CLAMP);
					paint.setShader(linearGradient);
					gradientCacheKey = blurRadius;
				} else {
					linearGradient = (LinearGradient)shader;
				}

				Matrix gradientMatrix = this.gradientMatrix;
				gradientMatrix.reset();
				RectF srcRect = this.srcRect;
				srcRect.set(0, 0, 1024, 1024);
				RectF dstRect = this.dstRect;
				dstRect.set(0, 0, w, h);
				// Maps the 1024x1024 gradient space onto the bitmap bounds so the fade spans its
				// full height at any size.
				gradientMatrix.setRectToRect(srcRect, dstRect, Matrix.ScaleToFit.FILL);
				linearGradient.setLocalMatrix(gradientMatrix);
			}
			canvas.drawRect(0, 0, bitmap.getWidth(), bitmap.getHeight(), paint);
			canvas.setBitmap(null);
		}
		return bitmap;
	}
	
	// ///////////////////////////////////////////////////////// native
	public long nativeContext;

	public final void setEglContext(final long native_share_context) {
		if (nativeContext != 0) {
			native_set_renderer_egl_context(nativeContext, native_share_context);
		}
	}

	private static native boolean native_set_renderer_egl_context(long native_context, final long native_share_context);

	public final void initialize(final AssetManager a, String pakPath, String apkPath, int flags, int safeSize, int memFlags) {
		// A second initialize without release throws.
		if (nativeContext != 0) throw new RuntimeException();
		// When bit 0x8000 is set, extra bits from ClickHelper.getExtraFlags() are OR-ed in.
		flags = (flags & 0x8000) != 0 ? flags | ClickHelper.getExtraFlags() : flags;
		nativeContext = native_create(a, pakPath, apkPath, Build.VERSION.SDK_INT, flags, safeSize, memFlags);
	}

	private static native long native_create(final AssetManager a, String pakPath, String apkPath, int osVer, int flags, int safeSize, int memFlags);

	public final void release() {
		if (nativeContext != 0) {
			native_release(nativeContext);
			// Resetting to 0 makes release idempotent and keeps finalize from throwing.
			nativeContext = 0;
		}
	}

	private static native void native_release(final long native_context);

	public final MilkPresetRef loadPresetByUri(String uri, String name, int fformat, int flags, boolean useContentProviderFd) {
		if (nativeContext != 0) {
			long native_fx = native_load_preset_by_uri(nativeContext, uri, name, fformat, flags, useContentProviderFd);
			// A zero native pointer yields null, as does a missing context.
			if (native_fx != 0) {
				return new MilkPresetRef(native_fx);
			}
		}
		return null;
	}

	private native long native_load_preset_by_uri(long native_context, String uri, String name, int format, int milkVersion, boolean useContentProviderFd);

	private static native long native_load_aa(final long native_context, final Bitmap bitmap, int scaleFilter, float dx, float dy, float scaleW, float scaledH, float scaledFrame, float alpha);
}
