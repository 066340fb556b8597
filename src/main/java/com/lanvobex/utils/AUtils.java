/*
 * Static Android helpers that work on views, contexts, theme attributes, colors, intents, bundles,
 * drawables and raw resources. Every attribute resolver writes into the one shared
 * DefaultPrefValues.tempTypedValue and reads it back at once. Both format methods reuse the one
 * shared ResourceRefresher.formatter and clear its output after each call. Color arrays hold four
 * floats with alpha at index 3. This lets colorToHsv feed hsvToColor and interpolateColor, and
 * colorToLab feed labToColor. Reflection lookups are cached in public static fields the first time
 * they succeed.
 */
package com.lanvobex.utils;

import common.DefaultPrefValues;
import _u5c5.ResourceRefresher;
import common.StringUtils;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.DrawableWrapper;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.RippleDrawable;
import android.net.Uri;
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.Switch;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.lanvobex.app.base.BaseApplication;
import com.lanvobex.audioplayer.R;
import com.lanvobex.widget.base.FastLayout;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.util.Arrays;
import java.util.Formatter;
import java.util.Set;
import java.util.function.Predicate;

/**
 * Holds only static members; the private constructor keeps it from being instantiated.
 */
public final class AUtils {
  private AUtils() {}

  public static boolean isViewShown(View view, boolean checkBounds) {
    // A view that is not VISIBLE, or that has zero or negative alpha, counts as hidden before any
    // geometry is checked.
    if (view.getVisibility() != View.VISIBLE || view.getAlpha() <= 0) return false;
    if (checkBounds) {
      // When checkBounds is set, the direct parent must be a ViewGroup, or the cast throws.
      final ViewGroup parentView = (ViewGroup)view.getParent();
      final int width = parentView.getWidth();
      final int height = parentView.getHeight();
      // Coordinates are moved into the parent's visible window by subtracting its scroll. For
      // example, a view at x=20 with width 20, in a parent scrolled by 50, gets viewX=-30. Since
      // -30+20=-10 is at most 0, the view counts as scrolled out.
      final int viewX = (int)view.getX() - parentView.getScrollX();
      final int viewY = (int)view.getY() - parentView.getScrollY();
      // The view counts as shown if any part of its box overlaps the parent's 0..width by
      // 0..height area; touching an edge does not count.
      if (viewX >= width || viewY >= height || viewX + view.getWidth() <= 0 || viewY + view.getHeight() <= 0) return false;
    }
    return true;
  }

  public static void appendSpan(SpannableStringBuilder sb, CharSequence cs, Object span) {
    // The span start is taken before appending, so the span covers exactly the new text.
    // EXCLUSIVE_EXCLUSIVE keeps text inserted later at either edge outside the span.
    final int start = sb.length();
    sb.append(cs);
    sb.setSpan(span, start, sb.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
  }

  public static String formatWithArg(Object arg1, String fmt) {
    try {
      // The formatter is shared by every call, so its buffer is cleared after each use; otherwise
      // the next result would also hold this one's text.
      Formatter formatter = ResourceRefresher.formatter;
      String r = formatter.format(fmt, arg1).toString();
      // If the formatter's output is not a StringBuilder, the cast throws and a plain "fmt=...
      // arg1=..." string is returned instead of the formatted one.
      StringBuilder b = (StringBuilder)formatter.out();
      b.setLength(0);
      return r;
    } catch(ClassCastException e) {
      return "fmt=" + fmt + " arg1=" + arg1;
    }
  }

  /**
   * Reads entry index of an array resource and returns the resource id it points to. It returns 0
   * when the index is out of range or the entry is empty.
   */
  public static int getResourceIdFromTypedArray(Context context, int id, int index) {
    int r = 0;
    TypedArray array = context.getResources().obtainTypedArray(id);
    if(index >= 0 && index < array.length()) {
      TypedValue v = array.peekValue(index);
      if(v != null) {
        // An entry that references a theme attribute is resolved through the context's theme. The
        // same TypedValue is reused as the output, so its resourceId is the resolved one.
        if(v.type == TypedValue.TYPE_ATTRIBUTE) {
          context.getTheme().resolveAttribute(v.data, v, true);
          r = v.resourceId;
        } else {
          r = array.getResourceId(index, 0);
        }
      }
    }
    // The TypedArray is recycled before returning, after the last read from it.
    array.recycle();
    return r;
  }

  /**
   * Returns 0 for attr 0, for an attribute the theme cannot resolve, or when resolution throws; a
   * throw is logged along with the attribute's name.
   */
  public static int resolveAttrResourceId(Context context, int attr) {
    if(attr != 0) {
      try {
        final TypedValue tmpVal = DefaultPrefValues.tempTypedValue;
        if(context.getTheme().resolveAttribute(attr, tmpVal, true)) {
          return tmpVal.resourceId;
        }
      } catch(Throwable t) {
        Log.e("AUtils", "attr=0x" + Integer.toHexString(attr) + " " + getResourceName(context, attr), t);
      }
    }
    return 0;
  }

  /**
   * Same as resolveAttrResourceId but works from a Theme; the logged name comes from the theme's
   * own Resources.
   */
  public static int resolveAttrResourceIdFromTheme(Resources.Theme theme, int attr) {
    if(attr != 0) {
      try {
        final TypedValue tmpVal = DefaultPrefValues.tempTypedValue;
        if(theme.resolveAttribute(attr, tmpVal, true)) {
          return tmpVal.resourceId;
        }
      } catch(Throwable t) {
        Log.e("AUtils", "attr=0x" + Integer.toHexString(attr) + " " + getResourceNameOrHex(attr, theme.getResources()), t);
      }
    }
    return 0;
  }

  /**
   * The first successful call to enableDrawDuringWindowsAnimating caches the lookup here, and
   * later calls reuse it.
   */
  public static Method getViewRootImplMethod;
  public static Method setDrawDuringWindowsAnimatingMethod;

  @SuppressLint({"PrivateApi", "DiscouragedPrivateApi"})
  public static void enableDrawDuringWindowsAnimating(View view) {
    // Only runs below API 24; on newer versions the call does nothing.
    if(Build.VERSION.SDK_INT < 24) {
      try {
        if(getViewRootImplMethod == null) {
          Method method = view.getClass().getMethod("getViewRootImpl");
          method.setAccessible(true);
          getViewRootImplMethod = method;
        }
        // Invoking the hidden accessor returns null while the view is not attached to a window;
        // that case is logged with a stack trace and skipped.
        Object viewRootImpl = getViewRootImplMethod.invoke(view);
        if(viewRootImpl != null) {
          if(setDrawDuringWindowsAnimatingMethod == null) {
            Method method = viewRootImpl.getClass().getMethod("setDrawDuringWindowsAnimating", boolean.class);
            method.setAccessible(true);
            setDrawDuringWindowsAnimatingMethod = method;
          }
          setDrawDuringWindowsAnimatingMethod.invoke(viewRootImpl, Boolean.TRUE);
        } else {
          Log.e("AUtils", "viewRootImpl==null", new Exception());
        }
      } catch(Throwable t) {
        Log.e("AUtils", "setDrawDuringWindowsAnimating failed");
      }
    }
  }

  /**
   * Unwraps ContextWrapper layers until an Activity is found. It throws AssertionError when the
   * chain ends at a non-wrapper context first; findActivityOrNull does the same walk but returns
   * null.
   */
  public static Activity getActivity(@NonNull Context context) {
    while(context != null) {
      if(context instanceof Activity) return (Activity)context;
      if(context instanceof ContextWrapper) {
        context = ((ContextWrapper)context).getBaseContext();
      } else {
        break;
      }
    }
    throw new AssertionError(context);
  }

  @NonNull
  public static String intentToString(Intent intent) {
    StringBuilder sb = new StringBuilder();
    if(intent != null) {
      sb.append(intent).append(" data=").append(intent.getDataString()).append(" clipData=").append(intent.getClipData())
          .append(" mime=").append(intent.getType()).append(" ");
      Bundle extras = intent.getExtras();
      if(extras != null) {
        Set<String> keys = extras.keySet();
        for(String key : keys) {
          Object value = extras.get(key);
          // The type name is taken before any array is turned into text, so arrays still report
          // their array class, such as String[].
          String typeStr = value != null ? value.getClass().getSimpleName() : null;

          // Arrays are expanded with Arrays.toString so their contents print instead of an
          // identity hash.
          if(value instanceof String[]) {
            value = Arrays.toString((String[])value);
          } else if(value instanceof CharSequence[]) {
            value = Arrays.toString((CharSequence[])value);
          } else if(value instanceof Object[]) {
            value = Arrays.toString((Object[])value);
          }
          sb.append(key).append("=").append(value);
          if(typeStr != null) {
            sb.append(" ").append(typeStr);
          }
          sb.append(", ");
        }
        // Every entry appended a trailing ", "; the final one is cut off. For example, extras
        // {a=1} yield "a=1 Integer".
        if(keys.size() > 0) {
          sb.setLength(sb.length() - 2);
        }
      } else {
        sb.append("no extras");
      }
    } else {
      sb.append("null");
    }
    return sb.toString();
  }

  @Nullable
  public static ViewGroup findParentOfClass(View view, Class<?> parentClazz, ViewGroup top) {
    ViewParent p = null;
    while(view != null) {
      p = view.getParent();
      if(p == top || !(p instanceof ViewGroup)) {
        break;
      }
      view = (ViewGroup)p;
      if(parentClazz.isAssignableFrom(view.getClass())) return (ViewGroup)p;
    }
    return null;
  }

  @Nullable
  public static Context findContextOfClass(Context context, Class<?> clazz) {
    // Walks base contexts; the first non-wrapper context moves on to its application context.
    // Returns null when no match is found.
    boolean triedApp = false;
    while(context != null) {
      if(clazz.isAssignableFrom(context.getClass())) return context;
      if(context instanceof ContextWrapper) {
        context = ((ContextWrapper)context).getBaseContext();
      } else if(!triedApp) {
        triedApp = true;
        context = context.getApplicationContext();
      } else {
        break;
      }
    }
    return null;
  }

  /**
   * ARGB, [0..100, -128..127, -128..127, 0..1]
   */
  public static void colorToLab(int color, float[] hsl) {
    final int r = Color.red(color);
    final int g = Color.green(color);
    final int b = Color.blue(color);
    final int a = Color.alpha(color);

    double var_R = ( r / 255.0f );
    double var_G = ( g / 255.0f );
    double var_B = ( b / 255.0 );
    // Each channel is linearized from sRGB. Values at or above 0.04045 use the 2.4 power curve;
    // smaller ones are divided by 12.92.
    if(var_R >= 0.04045) {
      var_R = Math.pow( ( var_R + 0.055 ) / 1.055, 2.4 );
    } else {
      var_R = var_R / 12.92;
    }
    if(var_G >= 0.04045) {
      var_G = Math.pow( ( var_G + 0.055 ) / 1.055, 2.4 );
    } else {
      var_G = var_G / 12.92;
    }
    if(var_B >= 0.04045) {
      var_B = Math.pow( ( var_B + 0.055 ) / 1.055, 2.4 );
    } else {
      var_B = var_B / 12.92;
    }

    // These sums turn linear RGB into XYZ with Y in 0..1. The results are scaled by 100 into hsl
    // as scratch before the L*a*b step.
    double X = 0.4124 * var_R + 0.3576 * var_G + 0.1805 * var_B;
    double Y = 0.2126 * var_R + 0.7152 * var_G + 0.0722 * var_B;
    double Z = 0.0193 * var_R + 0.1192 * var_G + 0.9505 * var_B;

    hsl[0] = (float)(X * 100);
    hsl[1] = (float)(Y * 100);
    hsl[2] = (float)(Z * 100);
    hsl[3] = a / 255.0f;

    // Each XYZ value is divided by the reference white that labToColor multiplies back (95.047,
    // 100, 108.883) before Utils.labTransform.
    double x = Utils.labTransform(hsl[0] / 95.047);
    double y = Utils.labTransform(hsl[1] / 100.000);
    double z = Utils.labTransform(hsl[2] / 108.883);

    // L* is clamped so it never goes negative; a* and b* are signed differences and stay
    // unclamped.
    hsl[0] = (float)Math.max(0, 116.0 * y - 16.0);
    hsl[1] = (float)(500.0 * (x - y));
    hsl[2] = (float)(200.0 * (y - z));
    hsl[3] = hsl[3]; // unchanged
  }

  @Nullable
  public static Context getApplicationOfClass(Context context, Class<? extends Application> clazz) {
    context = findContextOfClass(context.getApplicationContext(), Application.class);
    if(context != null && clazz.isAssignableFrom(context.getClass())) return context;
    return null;
  }

  /**
   * Reads the "no_backstack" extra leniently. A missing key gives false, a Boolean is returned as
   * is, and a Number is true when its intValue is non-zero (0.5 truncates to 0 and gives false).
   */
  public static boolean isNoBackstack(Bundle b) {
    Object no_backstack = b.get("no_backstack");
    if(no_backstack != null) {
      if(no_backstack instanceof Boolean) return (Boolean)no_backstack;
      if(no_backstack instanceof String) {
        String s = (String)no_backstack;
        // For a String, an empty value, "false" in any case, or "0" gives false. Any other string,
        // such as "no", falls through to true, as does a value of any other type.
        if(s.length() == 0 || Boolean.FALSE.toString().equalsIgnoreCase(s) || "0".equals(no_backstack)) return false;
      } else if(no_backstack instanceof Number) {
        return ((Number)no_backstack).intValue() != 0;
      }
      return true;
    }
    return false;
  }

  @Nullable
  public static <T extends Application> T getActivityApplicationOfClass(Activity activity, Class<T> clazz) {
    Application ret = activity.getApplication();
    if(clazz.isAssignableFrom(ret.getClass())) return clazz.cast(ret);

    Context context = findContextOfClass(activity.getApplicationContext(), Application.class);
    if(context != null && clazz.isAssignableFrom(context.getClass())) return clazz.cast(context);
    return null;
  }

  public static int getThemeId(Bundle b) {
    // A Number "theme_id" is truncated to int; a String is parsed with ParseUtils.parseInt. A
    // missing key or any other type yields 0.
    Object id = b.get("theme_id");
    if(id != null) {
      if(id instanceof Number) {
        return ((Number)id).intValue();
      } else if(id instanceof String) {
        return ParseUtils.parseInt((String)id, 0, -1, 10, 0);
      }
    }
    return 0;
  }

  /**
   * Compares the current thread with the main Looper's thread. A mismatch is logged with a stack
   * trace and then thrown as IllegalStateException.
   */
  public static void debugCheckIsGuiThread() {
    if(Thread.currentThread() != Looper.getMainLooper().getThread()) {
      Log.e("AUtils", "bad thread=" + Thread.currentThread() + ", expected GUI", new Exception());
      throw new IllegalStateException("bad thread=" + Thread.currentThread() + ", expected GUI");
    }
  }

  /**
   * The inverse check: it throws when called on the main Looper's thread.
   */
  public static void debugCheckIsNotGuiThread() {
    if(Thread.currentThread() == Looper.getMainLooper().getThread()) {
      Log.e("AUtils", "bad thread=" + Thread.currentThread() + ", expected non-GUI", new Exception());
      throw new IllegalStateException("bad thread=" + Thread.currentThread() + ", expected non-GUI");
    }
  }


  public static String dumpBundle(BaseBundle b) {
    return dumpBundle(b, true);
  }

  /**
   * Lists every key as key=value plus the value's simple class name. Multiline mode puts each
   * entry on a new tab-indented line; single-line mode inserts nothing between entries.
   */
  public static String dumpBundle(BaseBundle b, boolean multiline) {
    if(b == null) return "null bundle";
    StringBuilder sb = new StringBuilder();
    for(String key : b.keySet()) {
      sb.append(multiline ? "\n" : "").append(multiline ? "\t" : "").append(key).append("=");
      // Reading a value can throw, so the failure is recorded in place as EXC=... and the dump
      // goes on with the next key.
      try {
        Object o = b.get(key);
        sb.append(o);
        if(o != null) {
          sb.append(" ").append(o.getClass().getSimpleName());
        }
      } catch(Throwable th) {
        sb.append("EXC=" + th);
      }
    }
    return sb.toString();
  }

  /**
   * A detached view reports (0,0).
   */
  public static void getAbsolutePosition(View view, PointF dst) {
    if(!view.isAttachedToWindow()) {
      dst.y = dst.x = 0;
      return;
    }
    float x = view.getX();
    float y = view.getY();
    // The loop walks up while parents are Views. At each level it subtracts the ancestor's scroll
    // and adds the ancestor's own offset. For example, a view at x=10 inside a parent at x=100
    // scrolled by 30 ends at 10-30+100=80.
    for(ViewParent p = view.getParent(); p instanceof View; p = ((View)p).getParent()) {
      view = (View)p;
      x -= view.getScrollX();
      y -= view.getScrollY();
      x += view.getX();
      y += view.getY();
    }
    dst.x = x;
    dst.y = y;
  }

  /**
   * Transform view relative to its parent rootParent's coordinates to root rootParent's coordinates
   */
  public static void getAbsoluteLocation(View view, @NonNull int[] outLocation) {
    // outLocation must have room for x and y, or IllegalArgumentException is thrown. The sum is
    // the same as in getAbsolutePosition, rounded to whole pixels at the end.
    if(outLocation.length < 2) throw new IllegalArgumentException("outLocation");
    if(!view.isAttachedToWindow()) {
      outLocation[1] = outLocation[0] = 0;
      return;
    }
    float x = view.getX(), y = view.getY();
    for(ViewParent p = view.getParent(); p instanceof View; p = ((View)p).getParent()) {
      view = (View)p;
      x -= view.getScrollX();
      y -= view.getScrollY();
      x += view.getX();
      y += view.getY();
    }
    outLocation[0] = Math.round(x);
    outLocation[1] = Math.round(y);
  }

  @NonNull
  public static String getResourceNameOrHex(int res, Resources r) {
    try {
      return res != 0 ? r.getResourceEntryName(res) : "0x0";
    } catch(Throwable th) {
    }
    return "0x" + Integer.toHexString(res);
  }

  @NonNull
  public static String getResourceName(Context context, int res) {
    // A null context is reported by adding "<null context>" to the hex id instead of throwing.
    if(context != null) return getResourceNameOrHex(res, context.getResources());
    return "0x" + Integer.toHexString(res) + "<null context>";
  }

  @NonNull
  public static String getResourceNameForView(View view, int res) {
    if(view != null) return getResourceNameOrHex(res, view.getResources());
    return "0x" + Integer.toHexString(res) + "<null view>";
  }

  /**
   * Fixes alpha
   */
  public static int hsvToColor(float[] hsv) {
    return Color.HSVToColor((int)((hsv[3] * 255.0f) + 0.5f), hsv);
  }

  /**
   * Attaches a provider object to the application by hand, then calls onCreate.
   */
  public static void initContentProvider(com.lanvobex.audioplayer.Application app, ContentProvider provider, String authority) {
    Context context = app.getApplicationContext();
    
    ProviderInfo info;
    try {
      // The ProviderInfo is looked up from the manifest by the provider's class name in this
      // package.
      info = context.getPackageManager().getProviderInfo(new ComponentName(context.getPackageName(), provider.getClass().getName()), 0);
    } catch(PackageManager.NameNotFoundException e) {
      // When the manifest has no matching provider, a ProviderInfo is built by hand with the given
      // authority, enabled and exported, so attachInfo still has one.
      Log.e("AUtils", "", e);
      info = new ProviderInfo();
      info.applicationInfo = context.getApplicationInfo();
      info.authority = authority;
      info.enabled = true;
      info.exported = true;
      info.name = provider.getClass().getName();
      info.packageName = context.getPackageName();
    }
    provider.attachInfo(context, info);
    provider.onCreate();
  }

  /**
   * @param buf Buffer to use for interim computations. Do not hold it elsewhere
   */
  public static int interpolateColor(float[] startColor, float[] endColor, float fraction, float[] buf) {
    // Each of the four components, alpha included, is blended separately with Utils.lerp at the
    // given fraction.
    buf[0] = Utils.lerp(fraction, startColor[0], endColor[0]);
    buf[1] = Utils.lerp(fraction, startColor[1], endColor[1]);
    buf[2] = Utils.lerp(fraction, startColor[2], endColor[2]);
    buf[3] = Utils.lerp(fraction, startColor[3], endColor[3]);

    return hsvToColor(buf);
  }

  /**
   * L*a*b [0..100, -128..127, -128..127, 0..1] to ARGB <br>
   */
  public static int labToColor(float[] hsl) {
    double L = hsl[0];
    double var_Y = ( L + 16.0 ) / 116.0;
    double var_X = hsl[1] / 500.0 + var_Y;
    double var_Z = var_Y - hsl[2] / 200.0;

    double cube = Math.pow( var_X, 3 );
    // Values whose cube is above 0.008856 use the cube; smaller ones use the linear segment
    // (v*116-16)/903.3.
    if ( cube > 0.008856 ) {
      var_X = cube;
    } else {
      var_X = ( var_X * 116.0 - 16.0 ) / 903.3;
    }
    // The Y test is made on L directly; the threshold equals 0.008856 times 903.3, so it is the
    // same cut as the X and Z tests.
    if ( L > 7.9996247999999985 ) {
      var_Y = (float)Math.pow( var_Y, 3 );
    } else {
      var_Y = L / 903.3;
    }
    cube = Math.pow( var_Z, 3 );
    if ( cube > 0.008856 ) {
      var_Z = cube;
    } else {
      var_Z = ( var_Z * 116.0 - 16.0 ) / 903.3;
    }

    double X = 95.047  * var_X;    //ref_X =  95.047   Observer = 2°, Illuminant = D65
    double Y = 100.000 * var_Y;    //ref_Y = 100.000
    double Z = 108.883 * var_Z;    //ref_Z = 108.883

    // These rows turn XYZ back into linear RGB, which is roughly 0..1 for colors inside the sRGB
    // range.
    double var_R = ( X *  3.2406 + Y * -1.5372 + Z * -0.4986 ) / 100;
    double var_G = ( X * -0.9689 + Y *  1.8758 + Z *  0.0415 ) / 100;
    double var_B = ( X *  0.0557 + Y * -0.2040 + Z *  1.0570 ) / 100;

    // Each channel is gamma-encoded back to sRGB: the 1/2.4 power curve above 0.0031308 and a
    // factor of 12.92 below it.
    if ( var_R > 0.0031308 ) {
      var_R = 1.055 * Math.pow(var_R, ( 1 / 2.4 )) - 0.055;
    } else {
      var_R = 12.92 * var_R;
    }
    if ( var_G > 0.0031308 ) {
      var_G = 1.055 * Math.pow(var_G, ( 1 / 2.4 )) - 0.055;
    } else {
      var_G = 12.92 * var_G;
    }
    if ( var_B > 0.0031308 ) {
      var_B = 1.055 * Math.pow(var_B, ( 1 / 2.4 )) - 0.055;
    } else {
      var_B = 12.92 * var_B;
    }

    int a = Math.round(hsl[3] * 255);
    // Out-of-range Lab input can produce channels below 0 or above 1, so each one is clamped to
    // 0..255 after scaling. Alpha is only rounded.
    int r = Utils.clampInt((int)Math.round(var_R * 255), 0, 255);
    int g = Utils.clampInt((int)Math.round(var_G * 255), 0, 255);
    int b = Utils.clampInt((int)Math.round(var_B * 255), 0, 255);

    return Color.argb(a, r, g, b);
  }

  @Nullable
  public static Drawable getAppIcon(PackageManager pm, ApplicationInfo applicationInfo) {
    int sdk = Build.VERSION.SDK_INT;
    if(sdk >= Build.VERSION_CODES.O) return pm.getDrawable(applicationInfo.packageName, applicationInfo.icon, applicationInfo);
    if(sdk >= Build.VERSION_CODES.LOLLIPOP_MR1) return applicationInfo.loadUnbadgedIcon(pm);
    return applicationInfo.loadIcon(pm);
  }


  /**
   * Shortcut
   */
  public static String formatString(Context context, int id, Object arg1) {
    // Loads the format string from resources and formats it with the single argument, so it shares
    // formatWithArg's formatter and fallback.
    return formatWithArg(arg1, context.getString(id));
  }

  /**
   * The starting view itself is tested first. The walk returns null as soon as a parent is missing
   * or is not a ViewGroup.
   */
  public static View findAncestorViewOfClass(View view, Class<?> anArrClass) {
    while(view != null && !anArrClass.isAssignableFrom(view.getClass())) {
      ViewParent parent = view.getParent();
      if(parent == null || !(parent instanceof ViewGroup)) return null;
      view = (ViewGroup)parent;
    }
    return view;
  }

  /**
   * Opens URL in system browser
   */
  public static void openUrl(Context context, String url) {
    try {
      Intent intent = new Intent(Intent.ACTION_VIEW);
      intent.setData(Uri.parse(url));
      // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK.
      if(!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      context.startActivity(intent);
    } catch(Exception e) {
      // A failed start, such as when nothing can handle the URL, is logged and shown to the user
      // as a toast. If the toast also fails, that is only logged.
      Log.e("AUtils", "", e);
      try {
        Toast.makeText(context, "Failed to open: " + e.getMessage(), Toast.LENGTH_LONG).show();
      } catch(Throwable th) {
        Log.e("AUtils", "", e);
      }
    }
  }

  /**
   * Maps the six listed integer codes to PorterDuff modes; any other code returns fallback
   * unchanged.
   */
  public static PorterDuff.Mode blendModeFromInt(int mode, PorterDuff.Mode fallback) {
    switch (mode) {
      case 3: return PorterDuff.Mode.SRC_OVER;
      case 5: return PorterDuff.Mode.SRC_IN;
      case 9: return PorterDuff.Mode.SRC_ATOP;
      case 14: return PorterDuff.Mode.MULTIPLY;
      case 15: return PorterDuff.Mode.SCREEN;
      case 16: return PorterDuff.Mode.ADD;

    }
    return fallback;
  }

  // Reads the raw beep2 resource fully into a byte array
  public static byte[] readBeepBytes(Context context) {
    try {
      // The stream is closed by try-with-resources even when reading fails; an IOException yields
      // null.
      try(InputStream is = context.getResources().openRawResource(R.raw.beep2)) {
        ReadableByteChannel rbc = Channels.newChannel(is);
        ByteBuffer buf = ByteBuffer.allocate(1024 * 16);
        while(rbc.read(buf) != -1) {
          // Whenever less than 16 KiB of space remains, the buffer is doubled and the bytes so far
          // are copied over. Because the new capacity is at least twice the old position, every
          // read has at least 16 KiB of room.
          if(buf.remaining() < 1024 * 16) {
            ByteBuffer nbuf = ByteBuffer.allocate(buf.capacity() * 2);
            ((Buffer)buf).flip();
            nbuf.put(buf);
            buf = nbuf;
          }
        }
        // position() is the number of bytes read. Resetting it to 0 lets get() copy exactly that
        // many bytes into the result.
        byte[] ret = new byte[buf.position()];
        ((Buffer)buf).position(0);
        buf.get(ret);
        return ret;
      }
    } catch(IOException e) {
      Log.e("AUtils", "e", e);
    }
    return null;
  }

  /**
   * If the text appearance cannot be loaded, a bold StyleSpan is returned instead, so the caller
   * always gets a span object.
   */
  public static Object safeNewTextAppearanceSpan(Context context, int appearance) {
    try {
      return new android.text.style.TextAppearanceSpan(context, appearance);
    } catch(Throwable t) {
      Log.e("AUtils", "", t);
      return new android.text.style.StyleSpan(Typeface.BOLD);
    }
  }

  /**
   * Returns false for attr 0, an unresolved attribute, or a value that is not a boolean; the last
   * case is logged.
   */
  public static boolean resolveBooleanFromAttr(Context context, int attr) {
    int attrResId = attr;
    if(attrResId != 0) {
        final TypedValue tmpVal = DefaultPrefValues.tempTypedValue;
        if(context.getTheme().resolveAttribute(attrResId, tmpVal, true)) {
          if(tmpVal.type != TypedValue.TYPE_INT_BOOLEAN) {
            Log.e("AUtils", "resolveBooleanFromAttr bad attr=0x" + Integer.toHexString(attrResId) + " tv=" + tmpVal);
            return false;
          }
          return tmpVal.data != 0;
        }
    }
    return false;
  }

  public static int resolveColorFromAttr(Context context, int attr) {
    if(attr != 0) {
        final TypedValue tmpVal = DefaultPrefValues.tempTypedValue;
        if(context.getTheme().resolveAttribute(attr, tmpVal, true)) {
          // Only the color int types from TYPE_FIRST_COLOR_INT through TYPE_LAST_COLOR_INT are
          // accepted. A color state list or drawable reference is logged and returns 0, which is
          // also transparent black.
          if(tmpVal.type < TypedValue.TYPE_FIRST_COLOR_INT || tmpVal.type > TypedValue.TYPE_LAST_COLOR_INT) {
            Log.e("AUtils", "resolveColorFromAttr bad attr=0x" + Integer.toHexString(attr) + " tv=" + tmpVal);
            return 0;
          }
          return tmpVal.data;
        }
    }
    return 0;
  }

  /**
   * Resolves a dimen
   */
  public static int resolveDimensionPixelOffsetFromAttr(Context context, int attr) {
    if(attr != 0) {
        final TypedValue tmpVal = DefaultPrefValues.tempTypedValue;
        if(context.getTheme().resolveAttribute(attr, tmpVal, true)) {
          if(tmpVal.type != TypedValue.TYPE_DIMENSION) {
            Log.e("AUtils", "resolveDimensionPixelOffsetFromAttr bad attr=0x" + Integer.toHexString(attr) + " tv=" + tmpVal);
            return 0;
          }
          return TypedValue.complexToDimensionPixelOffset(tmpVal.data, context.getResources().getDisplayMetrics());
        }
    }
    return 0;
  }

  /**
   * Resolves a dimen
   */
  public static int resolveDimensionPixelOffsetFromTheme(Resources.Theme theme, int attr) {
    if(attr != 0) {
      final TypedValue tmpVal = DefaultPrefValues.tempTypedValue;
      if(theme.resolveAttribute(attr, tmpVal, true)) {
        if(tmpVal.type != TypedValue.TYPE_DIMENSION) {
          Log.e("AUtils", "resolveDimensionPixelOffsetFromAttr bad attr=0x" + Integer.toHexString(attr) + " tv=" + tmpVal);
          return 0;
        }
        return TypedValue.complexToDimensionPixelOffset(tmpVal.data, theme.getResources().getDisplayMetrics());
      }
    }
    return 0;
  }

  /**
   * Copies asset auto_eq.db to destFile
   */
  public static void copyAutoEqDb(Context context, File destFile) {
    // Both streams are closed by try-with-resources, and the asset is copied in 16 KiB chunks. Any
    // failure is logged and not rethrown, so the caller gets no signal.
    try(InputStream is = context.getResources().getAssets().open("auto_eq.db")) {
      try(FileOutputStream os = new FileOutputStream(destFile)) {
        byte[] buf = new byte[1024 * 16];
        for(int rd; (rd = is.read(buf)) != -1;) {
          os.write(buf, 0, rd);
        }
      }
    } catch(Exception e) {
      Log.e("AUtils", "failed to copy asset auto_eq.db to " + destFile, e);
    }
  }

  /**
   * Replaces all ripple drawables in <b>drawable</b> with LayerDrawables holding the same layers.
   * 
   * @param drawable If null or neither a LayerDrawable nor a DrawableWrapper, returns immediately
   */
  public static void replaceRipplesInDrawable(Drawable drawable) {
    if(drawable instanceof LayerDrawable) {
      LayerDrawable ld = (LayerDrawable)drawable;
      // Ripple layers are replaced in place in the LayerDrawable; other layers are searched
      // recursively, so ripples nested at any depth are replaced.
      for(int i = 0, size = ld.getNumberOfLayers(); i < size; ++i) {
        Drawable layer = ld.getDrawable(i);
        if(layer instanceof RippleDrawable) {
          Drawable replacement = rippleToLayerDrawable((RippleDrawable)layer);
          ld.setDrawable(i, replacement);
        } else {
          replaceRipplesInDrawable(layer);
        }
      }
    } else if(drawable instanceof DrawableWrapper) {
      DrawableWrapper dw = (DrawableWrapper)drawable;
      Drawable wrapped = dw.getDrawable();
      // A ripple directly inside a wrapper is swapped for its converted copy; any other wrapped
      // drawable is searched recursively.
      if(wrapped instanceof RippleDrawable) {
        RippleDrawable wrappedRipple = (RippleDrawable)wrapped;
        Drawable replacement = rippleToLayerDrawable(wrappedRipple);
        dw.setDrawable(replacement);
      } else if(wrapped != null) {
        replaceRipplesInDrawable(wrapped);
      }
    }
  }

  /**
   * Resolves a dimen
   */
  public static int resolveDimensionPixelSizeFromAttr(Context context, int attr) {
    if(attr != 0) {
        final TypedValue tmpVal = DefaultPrefValues.tempTypedValue;
        if(context.getTheme().resolveAttribute(attr, tmpVal, true)) {
          if(tmpVal.type != TypedValue.TYPE_DIMENSION) {
            Log.e("AUtils", "resolveDimensionPixelSizeFromAttr bad attr=0x" + Integer.toHexString(attr) + " tv=" + tmpVal);
            return 0;
          }
          return TypedValue.complexToDimensionPixelSize(tmpVal.data, context.getResources().getDisplayMetrics());
        }
    }
    return 0;
  }

  /**
   * @param maybeChild Search is from this view up
   */
  @Nullable
  public static View findChildInLayout(@NonNull FastLayout layout, View maybeChild) {
    // Climbs from maybeChild until some ancestor's parent is layout. It returns maybeChild itself,
    // not the direct child of layout, and returns null once the chain leaves ViewGroups.
    for(View sub = maybeChild;;) {
      if(sub == null) break;
      ViewParent parent = sub.getParent();
      if(parent == layout) return maybeChild;
      sub = parent instanceof ViewGroup ? (ViewGroup)parent : null;
    }
    return null;
  }

  /**
   * Set on the first lookup attempt, so a failed getDeclaredMethod is not retried on later calls.
   */
  public static boolean forceSoftwareLookedUp;
  public static Method setForceSoftwareMethod; 

  @SuppressWarnings("JavaReflectionMemberAccess")
  @SuppressLint("PrivateApi")
  public static void forceSoftwareRipple(RippleDrawable switchThumbDrawable) {
    // Only API 23 to 26 are handled; on other versions the call returns without doing anything.
    if(Build.VERSION.SDK_INT < 23 || Build.VERSION.SDK_INT >= 27) return;
    try {
      if(!forceSoftwareLookedUp && setForceSoftwareMethod == null) {
        forceSoftwareLookedUp = true;
        setForceSoftwareMethod = RippleDrawable.class.getDeclaredMethod("setForceSoftware", boolean.class);
      }
      if(setForceSoftwareMethod != null) {
        setForceSoftwareMethod.invoke(switchThumbDrawable, true);
      }
    } catch(Throwable t) {
      Log.e("AUtils", "", null);
    }
  }


  /**
   * Calls <code>{@link Drawable#jumpToCurrentState()}</code>; on API 23 and below also does it for each layer of a LayerDrawable.
   */
  public static void jumpLayersToCurrentState(Drawable d) {
    // The drawable itself always jumps first. On API 23 and below, LayerDrawable children are then
    // handled recursively, skipping null layers.
    d.jumpToCurrentState();
    if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M && d instanceof LayerDrawable) {
      LayerDrawable layers = (LayerDrawable)d;
      for(int i = 0, size = layers.getNumberOfLayers(); i < size; ++i) {
        Drawable l = layers.getDrawable(i);
        if(l != null) jumpLayersToCurrentState(l);
      }
    }
  }

  @Nullable
  public static Activity findActivityOrNull(Context context) {
    // The same unwrapping walk as getActivity, but it returns null instead of throwing when no
    // Activity is found.
    while(context != null) {
      if(context instanceof Activity) return (Activity)context;
      if(context instanceof ContextWrapper) {
        context = ((ContextWrapper)context).getBaseContext();
      } else {
        break;
      }
    }
    return null;
  }

  @Nullable
  public static View findAncestorMatching(View view, Predicate<View> predicate) {
    // The starting view is tested first and must not be null for the getParent call. The walk
    // returns null when it reaches a parent that is not a View.
    while(!predicate.test(view)) {
      ViewParent parent = view.getParent();
      if(!(parent instanceof View)) return null;
      view = (View)parent;
    }
    return view;
  }

  @Nullable
  public static View findSwitch(ViewGroup view) {
    for(int i = 0, size = view.getChildCount(); i < size; ++i) {
      View child = view.getChildAt(i);
      // The class must be exactly Switch, so subclasses are skipped. The search is depth-first in
      // child order and returns the first match.
      if(child.getClass() == Switch.class) return child;
      if(child instanceof ViewGroup) {
        View found = findSwitch((ViewGroup)child);
        if(found != null) return found;
      }
    }
    return null;
  }

  public static String formatWithArgs(String fmt, Object... args) {
    try {
      Formatter formatter = ResourceRefresher.formatter;
      // The varargs array is passed through as the argument list. On a failed output cast, all
      // arguments are listed with Arrays.toString.
      String r = formatter.format(fmt, args).toString();
      StringBuilder b = (StringBuilder)formatter.out();
      b.setLength(0);
      return r;
    } catch(ClassCastException e) {
      return StringUtils.buildMessage("fmt=", fmt, " arg1=").append(Arrays.toString(args)).toString();
    }
  }

  public static void colorToHsv(int color, float[] hsl) {
    // hsl needs four slots: colorToHSV fills the first three, and alpha in 0..1 goes into index 3
    // for hsvToColor and interpolateColor.
    Color.colorToHSV(color, hsl);
    hsl[3] = Color.alpha(color) / 255.0f;
  }

  public static void remeasureView(View view) {
    // The view is measured again at its current measured size with EXACTLY specs, then laid out at
    // its current bounds, so its size and position stay the same.
    int w = view.getMeasuredWidth();
    int h = view.getMeasuredHeight();
    // forceLayout is needed because measure can skip onMeasure when the specs match the previous
    // ones and no layout has been requested.
    view.forceLayout();
    view.measure(View.MeasureSpec.makeMeasureSpec(w, View.MeasureSpec.EXACTLY), 
        View.MeasureSpec.makeMeasureSpec(h, View.MeasureSpec.EXACTLY));
    view.layout(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
  }

  @NonNull
  public static Context requireContextOfClass(Context context, Class<?> search) {
    // Does the same search as findContextOfClass but throws AssertionError instead of returning
    // null.
    Context found = findContextOfClass(context, search);
    if(found == null) {
      throw new AssertionError("context=" + context + " clazz=" + search);
    }
    return found;
  }

  @Nullable
  public static Application getServiceApplicationOfClass(Service service, Class<? extends Application> clazz) {
    // Prefers the service's own Application and falls back to searching from its application
    // context. It returns null when neither is of clazz.
    Application ret = service.getApplication();
    if(clazz.isAssignableFrom(ret.getClass())) return ret;

    Context context = findContextOfClass(service.getApplicationContext(), Application.class);
    if(context != null && clazz.isAssignableFrom(context.getClass())) return (Application)context;
    return null;
  }

  /**
   * Converts a ripple to a LayerDrawable with the same layers, recursively
   */
  @NonNull
  public static LayerDrawable rippleToLayerDrawable(RippleDrawable source) {
    // Each layer is copied, converting nested ripples and clearing ripples inside other layers.
    // This replaces the ripples in place in the shared child drawables.
    Drawable[] children = new Drawable[source.getNumberOfLayers()];
    for(int i = 0; i < children.length; ++i) {
      Drawable d = source.getDrawable(i);
      if(d instanceof RippleDrawable) {
        d = rippleToLayerDrawable((RippleDrawable)d);
      } else {
        replaceRipplesInDrawable(d);
      }
      children[i] = d;
    }
    LayerDrawable result = new LayerDrawable(children);
    // Per-layer gravity, size and insets are copied over; the bound is the smaller layer count of
    // the two drawables.
    for(int i = 0, min = Math.min(result.getNumberOfLayers(), source.getNumberOfLayers()); i < min; ++i) {
      result.setLayerGravity(i, source.getLayerGravity(i));
      result.setLayerHeight(i, source.getLayerHeight(i));
      result.setLayerWidth(i, source.getLayerWidth(i));
      result.setLayerInsetTop(i, source.getLayerInsetTop(i));
      result.setLayerInsetLeft(i, source.getLayerInsetLeft(i));
      result.setLayerInsetRight(i, source.getLayerInsetRight(i));
      result.setLayerInsetBottom(i, source.getLayerInsetBottom(i));
    }
    return result;
  }

  public static boolean hasPermission(BaseApplication context, String perm, boolean isPlayer) {
    // On API 33+, MANAGE_EXTERNAL_STORAGE is checked via Environment, and only when isPlayer is set
    if(Build.VERSION.SDK_INT >= 23) {
      // Below API 23 the method returns true without checking. Elsewhere an ordinary permission
      // must be granted, or the method returns false.
      if(Build.VERSION.SDK_INT < 33 || !Manifest.permission.MANAGE_EXTERNAL_STORAGE.equals(perm)) {
        if(context.checkSelfPermission(perm) != PackageManager.PERMISSION_GRANTED) return false;
      } else if(isPlayer) {
        try {
          return Environment.isExternalStorageManager();
        } catch(Throwable th) {
          Log.e("AUtils", "", th);
          return false;
        }
      }
    }
    return true;
  }
}
