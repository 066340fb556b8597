package unnamed;

import android.graphics.Color;
import android.support.annotation.ColorInt;
import android.support.annotation.IntRange;

public final class ColorUtils {

    /**
     * Composite two potentially translucent colors over each other.
     * @param fg The foreground {@code ColorInt}
     * @param bg The background {@code ColorInt}
     * @return the composited {@code ColorInt}
     */
    public static int blend(@ColorInt final int fg, @ColorInt final int bg) {
        final int baseA = Color.alpha(bg);
        final int fgA = Color.alpha(fg);
        // Result alpha follows 1-(1-a1)(1-a2), scaled to 0..255. Two alphas of 128 give
        // 255-127*127/255 = 192.
        final int a = 0xFF - (0xFF - baseA) * (0xFF - fgA) / 0xFF;

        final int r = blendChannel(Color.red(fg), fgA, Color.red(bg), baseA, a);
        final int g = blendChannel(Color.green(fg), fgA, Color.green(bg), baseA, a);
        final int b = blendChannel(Color.blue(fg), fgA, Color.blue(bg), baseA, a);
        return Color.argb(a, r, g, b);
    }

    private static int blendChannel(int cur, int cA, int prev, int pA, int a) {
        // Both colors fully transparent: return 0 rather than divide by zero.
        if (a == 0) return 0;
        final int pCBase = prev * pA;
        final int pCAdd = pCBase * (0xFF - cA);
        final int cCBase = cur * 0xFF * cA;
        // Integer division truncates. Red 255 at alpha 128 over opaque red 0 gives
        // 255*255*128/(255*255) = 128.
        return (pCAdd + cCBase) / (a * 0xFF);
    }

    /**
     * Set the alpha component of a color.
     * @param color   The {@code ColorInt} to set the alpha of
     * @param alpha   The {@code int} alpha value to set
     *
     * @return the modified {@code ColorInt}
     */
    @ColorInt
    public static int withAlpha(@ColorInt int color, @IntRange int alpha) {
        if (alpha < 0 || alpha > 255) {
            throw new IllegalArgumentException("alpha must be between 0 and 255.");
        }
        // 0xFF112233 with alpha 0x80 gives 0x80112233; alpha above 127 makes the int negative.
        return (color & 0x00ffffff) | (alpha << 24);
    }
}
