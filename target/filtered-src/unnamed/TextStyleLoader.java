package unnamed;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.os.Build;

import com.lanvobex.audioplayer.R;

/**
 * TextStyles helper for text appearance loading 
 */
final public class TextStyleLoader {

    /**
     * Parses and applies text appearance.
     * 
     * @param ctx context
     * @param textPaint Paint to set values to
     * @param fontMetrics FontMetrics potentially to update
     * @param cachedTheme theme to resolve the appearance resource with
     * @param a TypedArray with text appearance resource
     * @return Text color state list, or the one from the appearance resource if none is set
     */
    public static ColorStateList readTextAppearance(Context ctx, Paint textPaint, Paint.FontMetrics fontMetrics, Resources.Theme cachedTheme, TypedArray a) {
        // Indices used with ta below are positions in ATTRS, not attribute resource ids.
        final int[] ATTRS = R.styleable.aA;
        
        // -1 means no appearance resource is set; then only the values set directly in a apply.
        int ap = a.getResourceId(0, -1); // R.attr.appearance
        
        String typefaceName = null;
        int typefaceIndex = -1;
        int styleIndex = -1;
        // 20 px is used only when neither the appearance nor a gives a text size.
        int textSize = 20;
        ColorStateList retDefaultColor = null;
        
        if (ap != -1) { // R.attr.appearance
            TypedArray ta = cachedTheme.obtainStyledAttributes(ap, ATTRS);
            if (ta != null) {
                // Parse text appearance
                final int count = ta.getIndexCount();
                // getIndex visits only the attributes the appearance actually sets, so unset ones
                // keep the defaults above.
                for (int i = 0; i < count; i++) {
                    final int attr = ta.getIndex(i);
                    switch (attr) {
                    case 0: // R.attr.textSize:
                        textSize = ta.getDimensionPixelSize(attr, textSize);
                        break;
                        
                    case 1: // R.attr.typeface:
                        typefaceIndex = ta.getInt(attr, typefaceIndex);
                        break;
                        
                    case 2: // R.attr.textStyle:
                        styleIndex = ta.getInt(attr, styleIndex);
                        break;
                        
                    case 3: // R.attr.textColor:
                        // API 23 and later read the color state list from the TypedArray itself;
                        // older versions go through ColorStateLists.
                        retDefaultColor = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M 
                        ? ta.getColorStateList(attr)
                                : ColorStateLists.getColorStateList(ctx, ta, attr);
                        break;
                        
                    case 9: // R.attr.fontFamily
                        typefaceName = ta.getString(attr);
                        break;
                    }
                }
                ta.recycle();
            }
        }

        // Values set directly in a override the appearance; the appearance value is used only as
        // the fallback default.
        textSize = a.getDimensionPixelSize(1, textSize); // R.styleable.aA_textSize
        styleIndex = a.getInteger(3, styleIndex); // R.styleable.aA_textStyle
        typefaceIndex = a.getInteger(2, typefaceIndex); // R.styleable.aA_typeface

        Typeface inTypeface = null;
        final String tf = a.getString(7); // R.styleable.aA_fontFamily
        // A fontFamily in a replaces the appearance's one; when a has none, the appearance's name
        // is kept.
        if (tf != null) typefaceName = tf;

        {
            textPaint.setAntiAlias(true);

            textPaint.setTextSize(textSize);
            
            switch (typefaceIndex) {
            case 1: // R.styleable.aA_typeface_sans: 
                inTypeface = Typeface.SANS_SERIF;
                break;
                
            case 2: // R.styleable.aA_typeface_serif:
                inTypeface = Typeface.SERIF;
                break;
                    
            case 3: // R.styleable.aA_typeface_monospace:
                inTypeface = Typeface.MONOSPACE;
                break;
            }

            Typeface t;
            
            // A font family name wins over the typeface index; if Typeface.create returns null,
            // the index path below is used instead.
            if (typefaceName != null && (t = Typeface.create(typefaceName, styleIndex)) != null) {
                applyTypeface(textPaint, fontMetrics, t);
            } else {
                // Any failure to build the typeface falls back to Typeface.DEFAULT.
                try { 
                    if (inTypeface == null) {
                        t = Typeface.defaultFromStyle(styleIndex);
                    } else {
                        t = Typeface.create(inTypeface, styleIndex);
                    }
                    
                } catch(Throwable e) {
                    t = Typeface.DEFAULT;
                }

                // styleIndex -1 (unset) and 0 (normal) both take the else branch.
                if (styleIndex > 0) {
                    applyTypeface(textPaint, fontMetrics, t);

                    // Result typeface
                    int typefaceStyle = t != null ? t.getStyle() : 0;

                    // Requested styles the typeface doesn't provide are faked
                    int need = styleIndex & ~typefaceStyle;
                    // Example: requested BOLD|ITALIC (3) on a typeface whose style is BOLD (1)
                    // gives need = 2, so only the skew is faked.
                    textPaint.setFakeBoldText((need & Typeface.BOLD) != 0);
                    textPaint.setTextSkewX((need & Typeface.ITALIC) != 0 ? -0.25f : 0);

                } else {
                    // The paint may be reused, so fake bold and skew from an earlier bold or
                    // italic call are cleared here.
                    textPaint.setFakeBoldText(false);
                    textPaint.setTextSkewX(0);

                    applyTypeface(textPaint, fontMetrics, t);
                }
            }
        }        
        
        ColorStateList csl;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            csl = a.getColorStateList(4); // R.styleable.aA_textColor
        } else {
            csl = ColorStateLists.getColorStateList(ctx, a, 4); // R.styleable.aA_textColor
        }
        // The color from a wins; the appearance color is returned only when a has none, and the
        // result can be null.
        return csl != null ? csl : retDefaultColor;
    }
    
    /**
     * Apply typeface, if it differs from the current one, and recalculate metrics. 
     * 
     * @param textPaint
     * @param fontMetrics
     * @param t typeface to apply
     */
    private static void applyTypeface(Paint textPaint, Paint.FontMetrics fontMetrics, Typeface t) {
        // Identity check: the same Typeface instance skips setTypeface and the metrics refresh.
        if (textPaint.getTypeface() != t) {
            textPaint.setTypeface(t);
            
            // Metrics are refreshed only here, so a size change with the same typeface leaves
            // fontMetrics as they were.
            if (fontMetrics != null) textPaint.getFontMetrics(fontMetrics);
        }        
    }
}
