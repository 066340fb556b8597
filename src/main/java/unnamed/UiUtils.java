package unnamed;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;

import java.lang.reflect.Method;
import java.util.Formatter;
import java.util.Set;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

/**
 * Static functions to help with Android GUI system.
 * The shared temporary fields are not thread-safe and should be used only from the GUI thread.
 */
public class UiUtils {

    /**
     * Captured once at class load. checkMainThread compares against it by identity.
     */
    public static final Thread mainThread = Looper.getMainLooper().getThread();

    /** Shared builder. NON-THREADSAFE */
    @NonNull public static final StringBuilder sharedBuilder = new StringBuilder();
    /** Shared formatter. NON-THREADSAFE */
    @NonNull public static Formatter formatter = new Formatter(new StringBuilder(128));
    /**
     * Shared scratch objects are for the GUI thread only, and a value must be used before any
     * other call can overwrite it.
     */
    @NonNull public static final Rect sTmpRect = new Rect(), sTmpRect2 = new Rect();
    /** Temporary TypedValue. NON-THREADSAFE */
    @NonNull public static final TypedValue sTmpValue = new TypedValue();
    @NonNull public static final int[] sTmpResId = new int[1], sTmpInts2 = new int[2];
    @NonNull public static final float[] sTmpFloats2 = new float[2];
    /** Display density, pixels per dp. */
    public static final float density = Resources.getSystem().getDisplayMetrics().density;

    /** Array singleton. */
    @NonNull public static final long[] EMPTY_LONGS = new long[0];
    /** Array singleton. */
    @NonNull public static final int[] EMPTY_INTS = new int[0];

    /**
     * A shared singleton whose ConstantState hands back the same instance, so every copy made
     * through it is this object.
     */
    @NonNull public static final Drawable NO_OP_DRAWABLE = new Drawable() { // draws nothing
        private ConstantState constateState;
        { constateState = new ConstantState() {
            @Override public Drawable newDrawable() { return NO_OP_DRAWABLE; }
            @Override public int getChangingConfigurations() { return 0; }
        }; }
        @Override public ConstantState getConstantState() { return constateState; }

        @Override public void draw(Canvas canvas) { }
        @Override public void setAlpha(int alpha) { }
        @Override public void setColorFilter(ColorFilter cf) { }
        @Override public int getOpacity() { return PixelFormat.TRANSPARENT; }
        // Invalidation and scheduling are ignored, so no callback is ever notified.
        @Override public void invalidateSelf() { }
        @Override public void scheduleSelf(Runnable what, long when) { }
    };

    UiUtils() {} // utility

    /** @return the {@code Activity} wrapped by {@code context}, or {@code null} */
    @Nullable
    public static Activity findActivity(Context context) {
        // Unwraps ContextWrapper layers; null input, or any non-wrapper context, gives null.
        Context cur = context;
        while (cur != null) {
            if (cur instanceof Activity) return (Activity) cur;
            if (cur instanceof ContextWrapper) cur = ((ContextWrapper) cur).getBaseContext();
            else break;
        }
        return null;
    }
    /** {@link #findActivity(Context)} */
    @NonNull
    public static Activity requireActivity(Context context) {
        Context cur = context;
        while (cur != null) {
            if (cur instanceof Activity) return (Activity) cur;
            if (cur instanceof ContextWrapper) cur = ((ContextWrapper) cur).getBaseContext();
            else break;
        }
        // Reached when the chain ends without an Activity. The message is the last context
        // examined, or null.
        throw new AssertionError(cur);
    }

    /** Get a {@code Context} of type {@code clazz} from any sufficiently-bound {@code Context}, or {@code null} */
    @Nullable @SuppressWarnings("unchecked")
    public static <T> T findContextOfType(Context context, Class<T> clazz) {
        Context cur = context;
        while (cur != null) {
            // isAssignableFrom also matches subclasses, so asking for Context.class returns the
            // argument itself.
            if (clazz.isAssignableFrom(cur.getClass())) return (T) cur;
            if (cur instanceof Application) break; // stop at the application, its application context is itself
            else if (cur instanceof ContextWrapper) cur = ((ContextWrapper) cur).getBaseContext();
            else cur = cur.getApplicationContext();
        }
        return null;
    }
    /** @throws AssertionError if not found {@link #findContextOfType(Context, Class)} */
    @NonNull
    public static <T> T requireContextOfType(Context context, Class<T> clazz) {
        T ret = findContextOfType(context, clazz);
        if (ret != null) return ret;
        throw new AssertionError("context="+context+" clazz="+clazz);
    }
    /**
     * @param exclusiveAnchor ancestor at which the search stops (<b>not included</b>)
     * @return {@code v} or its first ancestor that is an instance of {@code clazz}, or {@code null}
     */
    @Nullable @SuppressWarnings("unchecked")
    public static <V> V findAncestor(@Nullable View v, Class<V> clazz, @Nullable View exclusiveAnchor) {
        // The view itself is tested first. The search stops before reaching the anchor and at the
        // first parent that is not a ViewGroup, returning null.
        V p = null;
        while (v != null) {
            if (clazz.isAssignableFrom(v.getClass())) { p = (V) v; break; }
            ViewParent vp = v.getParent();
            p = null;
            if (vp == exclusiveAnchor || !(vp instanceof ViewGroup)) break;
            v = (ViewGroup) vp;
        }
        return p;
    }
    /** @return first descendant whose class is exactly {@code clazz}, searched depth-first. */
    @Nullable
    public static View findDescendant(@NonNull ViewGroup v, @NonNull Class<? extends View> clazz) {
        View result = null;
        // Preorder: each child is tested, then its whole subtree is searched before the next
        // sibling. Only an exact class match counts, not a subclass.
        for (int i = 0, len = v.getChildCount(); i < len; i++) {
            View p = v.getChildAt(i);
            if (p.getClass() == clazz) { result = p; break; }
            if (p instanceof ViewGroup) {
                View res = findDescendant((ViewGroup) p, clazz);
                if (res != null) { result = res; break; }
            }
        }
        return result;
    }

    public static void checkMainThread() {
        if (Thread.currentThread() != mainThread) throw new IllegalStateException("bad thread="+Thread.currentThread()+", expected GUI");
    }

    /** @return always non-null lines containing {@link Bundle} keys & values */
    @SuppressWarnings("NonConstantStringShouldBeStringBuffer")
    @NonNull
    public static String bundleToString(@Nullable Bundle b) {
        String result;
        if (b == null) { result = "null bundle"; }
        else {
            StringBuilder sb = new StringBuilder();
            Set<String> keys = b.keySet();
            // The leading newline starts the entries on a fresh line when the result is appended
            // to a message.
            sb.append("\n");
            // One line per entry, for example "\tn=5 Integer\n". A null value has no class name
            // after it.
            for (String key : keys) {
                sb.append('\t').append(key).append("=");
                Object value = b.get(key);
                sb.append(value);
                if (value != null) sb.append(" ").append(value.getClass().getSimpleName());
                sb.append("\n");
            }
            result = sb.toString();
        }
        return result;
    }

    /**
     * The lower bound is fixed at 0: clampInt(-3, 10) = 0 and clampInt(12, 10) = 10. If max is
     * negative, every positive value returns max.
     */
    public static int clampInt(int curValue, int max) {
        int min = 0;
        return curValue <= min? min : curValue >= max? max : curValue;
    }
    public static float clampFloat(float curValue, float min, float max) {
        // NaN fails both comparisons and is returned unchanged.
        return curValue <= min? min : curValue >= max? max : curValue;
    }

    /** Not thread-safe {@code String.format} with a single argument, reusing the shared formatter */
    public static String formatOne(String fmt, Object arg1) {
        try {
            Formatter f = formatter;
            // The formatter appends to a shared buffer, which must be cleared after toString or
            // the next call would return this text as well.
            String r = f.format(fmt, arg1).toString();
            StringBuilder sb = (StringBuilder) f.out();
            sb.setLength(0);
            return r;
        } catch (ClassCastException ex) {
            // fall back to a plain description
            return "fmt="+fmt+" arg1="+arg1;
        }
    }

    /** Not thread-safe {@code String.format}, reusing the shared formatter */
    public static String formatVarargs(String fmt, Object... args) {
        // Same reuse rule as formatOne: the shared buffer is emptied after every call.
        Formatter f = UiUtils.formatter;
        String res = f.format(fmt, args).toString();
        StringBuilder sb = (StringBuilder) f.out();
        sb.setLength(0);
        return res;
    }

    private static Method forceSoftwareMethod;
    public static void setRippleForceSoftware(RippleDrawable rippleDrawable) {
        // only on API 23 to 26; the hidden method is looked up once by reflection, a failure disables further attempts
        if (Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 27) return;
        try {
            // A null field means the method has not been looked up yet, and the sentinel means an
            // earlier attempt failed, so the call is skipped.
            if (forceSoftwareMethod != aNoMethodRef) {
                if (forceSoftwareMethod == null) forceSoftwareMethod = RippleDrawable.class.getDeclaredMethod("setForceSoftware", boolean.class);
                forceSoftwareMethod.invoke(rippleDrawable, true);
            }
        } catch (Throwable e) {
            forceSoftwareMethod = aNoMethodRef;
            Log.e("Utils", "", e);
        }
    }
    /**
     * aNoMethod is kept through shrinking so its reflective lookup succeeds, giving a sentinel
     * Method that can never equal the looked-up setForceSoftware.
     */
    @Keep private static void aNoMethod() { } private static Method aNoMethodRef; static { try {
        aNoMethodRef = UiUtils.class.getDeclaredMethod("aNoMethod");
    } catch (NoSuchMethodException e) { Log.e("Utils", "", e); } }

    /**
     * Rounds half up for non-negative p, so 0.125 becomes 12.5 + 0.5 = 13. Negative values
     * truncate toward zero: -0.126 becomes -12.
     */
    public static String formatPercent(float p) { return Integer.toString((int) (p *100f+.5f)); }

    public static int resolveContextResourceId(Context context, int resAttr) {
        TypedValue tv = sTmpValue; // XXX reentrant or ensure main-thread
        // Returns 0 when the attribute is not resolved. Uses the shared TypedValue, so it is for
        // the GUI thread only.
        return context.getTheme().resolveAttribute(resAttr, tv, true)? tv.resourceId : 0;
    }
    public static int resolveThemeResourceId(@NonNull Resources.Theme theme, int resAttr) {
        TypedValue tv = sTmpValue; // XXX reentrant or ensure main-thread
        return theme.resolveAttribute(resAttr, tv, true)? tv.resourceId : 0;
    }
    /** Resolves a boolean theme attribute; {@code false} if the theme doesn't set it */
    public static boolean resolveBooleanAttr(Context c) {
        boolean r = false;
        TypedValue tv = sTmpValue;
        // A value of any other type throws instead of being coerced.
        if (c.getTheme().resolveAttribute(2130773107, tv, true)) {
            if (tv.type != TypedValue.TYPE_INT_BOOLEAN) throw new RuntimeException("bad boolean attr=0x"+Integer.toHexString(2130773107)+" tv="+tv);
            r = tv.data != 0;
        }
        return r;
    }

    /** sign(v) * sqrt(clamp(|v|, 0, 1) * c) * m */
    public static double signedSqrtScale(double v, double c, double m) {
        // Example: v = -0.25, c = 4, m = 2 gives sqrt(0.25 * 4) * 2 = 2, signed to -2. Values with
        // |v| > 1 count as 1, and v = 0 gives 0.
        double x0 = Math.max(0, Math.min(1, Math.abs(v))), x1 = Math.sqrt(x0 *c)*m;
        return Math.signum(v)*x1;
    }

    public static double squareScaled(double x) {
        // Equals x * x / 0.027, so x = 0.3 gives about 3.33.
        double s = x / 0.3;
        return s * s / 0.3;
    }

    /** @return parameter type variable allows slight convenience in using shorthand returned types */
    @NonNull
    public static <T> T nonNull(T v) { //noinspection ConstantConditions
        // Nothing is checked here, so null passes through despite the annotation.
        return v;
    }

    @NonNull
    public static <T> T assertNonNull(T t) {
        //noinspection ConstantConditions
        if (t == null) throw new AssertionError();
        return t;
    }

    @NonNull
    public static <T> T assertNonNullWithMessage(T t, String msg) {
        //noinspection ConstantConditions
        if (t == null) throw new AssertionError(msg);
        return t;
    }

    @NonNull public static String emptyIfNull(String s) { return s == null? "" : s; }

    /** @return true iff n == null || n.length() == 0 */
    public static boolean isNullOrEmpty(@Nullable CharSequence n) { return n == null || n.length() == 0; }
    /** @return true iff n != null && n.length() > 0 */
    public static boolean isNotEmpty(@Nullable CharSequence n) { return n != null && n.length() > 0; }

    public static boolean contentEquals(CharSequence n, CharSequence s) {
        // Identity covers two nulls, while a single null gives false. Only characters are compared
        // and spans are ignored.
        boolean eq = n == s;
        if (!eq && n != null && s != null) {
            int len = n.length();
            if (len == s.length()) {
                if (n instanceof String && s instanceof String) eq = n.equals(s);
                else {
                    eq = true;
                    for (int i = 0; i < len; i++) if (n.charAt(i) != s.charAt(i)) { eq = false; break; }
                }
            }
        }
        return eq;
    }

    /** Re-measures and re-lays out the view with its current size and position */
    public static void relayoutInPlace(View v) {
        // Takes the last measured size, so the view must already have been measured once.
        int w = v.getMeasuredWidth(), h = v.getMeasuredHeight();
        v.forceLayout();
        // forceLayout comes first so measure is not skipped as unchanged when the specs match the
        // cached ones.
        v.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
        v.layout(v.getLeft(), v.getTop(), v.getRight(), v.getBottom());
    }

    /** Measures exactly to {@code w}x{@code h} and lays out at the origin */
    public static void measureAndLayout(View v, int w, int h) {
        v.forceLayout();
        v.measure(View.MeasureSpec.makeMeasureSpec(0 + w, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0 + h, View.MeasureSpec.EXACTLY));
        v.layout(0, 0, w, h);
    }

    /** Jumps to the current state, also for each layer of a {@link LayerDrawable} on API 23 and below */
    public static void jumpToCurrentStateRecursive(@NonNull Drawable d) {
        d.jumpToCurrentState();
        // Layers are visited only up to API 23, and null layers are skipped.
        if (Build.VERSION.SDK_INT <= 23) {
            if (d instanceof LayerDrawable) {
                LayerDrawable ld = (LayerDrawable) d;
                for (int i = 0, count = ld.getNumberOfLayers(); i < count; i++) {
                    Drawable l = ld.getDrawable(i);
                    if (l != null) jumpToCurrentStateRecursive(l);
                }
            }
        }
    }

    public static float lerp(float progress, float from, float to) {
        return from + progress * (to-from);
    }

    /** Location of the view in its root, accounting for translation and scrolling but not scale */
    public static void computeLocationInRoot(@NonNull View v, @NonNull int[] xy) {
        if (xy.length < 2) throw new IllegalArgumentException("outLocation");
        // A detached view reports (0, 0).
        if (!v.isAttachedToWindow()) { xy[1] = xy[0] = 0; return; }
        float x = v.getX(), y = v.getY();
        ViewParent p = v.getParent();
        while (p instanceof View) {
            View pv = (View) p;
            // Each ancestor's scroll is subtracted and its position, translation included, is
            // added. The walk ends at the root, whose parent is not a View.
            x -= pv.getScrollX(); y -= pv.getScrollY();
            x += pv.getX(); y += pv.getY();
            p = pv.getParent();
        }
        xy[0] = Math.round(x);
        xy[1] = Math.round(y);
    }

    /** Product of the view's scale and the scales of its ancestors */
    public static void computeScaleInRoot(@NonNull View v, @NonNull float[] sxy) {
        if (sxy.length < 2) throw new IllegalArgumentException("outScale");
        sxy[0] = v.getScaleX(); sxy[1] = v.getScaleY();
        // When detached, only the view's own scale is reported.
        if (!v.isAttachedToWindow()) return;
        ViewParent p = v.getParent();
        while (p instanceof View) {
            View pv = (View) p;
            sxy[0] *= pv.getScaleX(); sxy[1] *= pv.getScaleY();
            p = pv.getParent();
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static void appendWithSpan(SpannableStringBuilder b, CharSequence s, Object span) {
        int i = b.length();
        b.append(s);
        // With exclusive-exclusive, text inserted later at either edge is not covered by the span.
        // An empty s gives a zero-length span.
        b.setSpan(span, i, b.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    public static float distance(float x0, float y0, float x1, float y1) {
        return (float) Math.sqrt((x0 -x1)*(x0 -x1) + (y0 -y1)*(y0 -y1));
    }

    @NonNull
    public static String getIdName(@NonNull View v, int id) {
        Context c = v.getContext();
        // Id 0 skips the resource lookup. A nonzero id with no entry throws
        // Resources.NotFoundException.
        return id != 0? c.getResources().getResourceEntryName(id) : "0x0";
    }
}
