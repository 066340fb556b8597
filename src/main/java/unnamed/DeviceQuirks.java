/*
 * Detects manufacturer, ROM and hardware traits once, in a static initializer, and exposes them as
 * static flags. The sources are Build fields, JVM properties and Android system properties read
 * through reflection. Screen-size and haptic flags need resources, so they stay false until
 * detectScreenFlags is called with a Context, and each call refreshes them. getSystemProperty
 * caches the reflected SystemProperties.get method after its first successful lookup and returns
 * null on any failure.
 */
package unnamed;

import android.content.ContentResolver;
import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;

import java.lang.reflect.Method;
import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;

public final class DeviceQuirks {
    /**
     * True only for Samsung devices whose model is not the Nexus S.
     */
    public static final boolean isDefaultVendor;

    public static final boolean isSamsungCscVersioned;
    public static final boolean isMotorola;
    public static final boolean isSony;
    public static final boolean isHtc;
    /**
     * Sense version times 100 as an int; for example, "4.0" becomes 400. It is 0 for non-HTC
     * devices or when the flag can't be read.
     */
    public static final int htcSenseVersion;
    public static final boolean isHuawei;
    public static final boolean isMeizu;
    public static final boolean isXiaomi;
    public static final boolean isMiui;
    public static final boolean isVivo;
    public static final boolean isLge;
    public static final boolean isQualcomm;
    public static boolean isCyanogenMod;
    /** Devices whose virtual keyboard sends the media keys of their own screen controls; none is listed. */
    public static final boolean hasVirtualSourceQuirk = false;
    /** Devices whose notification ground is light; none is listed. */
    public static final boolean lightNotificationQuirk = false;

    public static boolean isLargeLayout;
    public static boolean isLargeScreen;
    public static boolean isLargeScreenApi14;
    public static boolean hapticFeedbackEnabled;

    /**
     * Largest heap the runtime allows, in whole megabytes.
     */
    public static final int maxMemoryMb;

    static {
        final String model = Build.MODEL;
        String product = Build.PRODUCT;
        final String manufacturer = Build.MANUFACTURER;
        boolean _isSamsungCscVersioned = false;
        boolean _isMotorola = false;
        boolean _isSony = false;
        boolean _isHtc = false;
        boolean _isDefaultVendor = false;
        int _htcSenseVersion = 0;

        // The vendor branches are exclusive, so at most one of the Samsung, HTC, Motorola and Sony
        // flags is set. Locals let each final field be assigned exactly once after the branches.
        if ("samsung".equalsIgnoreCase(manufacturer)) {
            _isSamsungCscVersioned = !"Nexus S".equalsIgnoreCase(model) && !TextUtils.isEmpty(getSystemProperty("ril.official_cscver"));
            _isDefaultVendor = !"Nexus S".equalsIgnoreCase(model);
        } else if ("HTC".equalsIgnoreCase(manufacturer) && ("inc".equals(product) || product != null && product.contains("htc") || model.contains("HTC"))) {
            _isHtc = true;
            try {
                // Reads a static String field of a vendor class by reflection. If the class or
                // field is absent or the value isn't a float, the exception is swallowed and the
                // version stays 0.
                _htcSenseVersion = (int) (Float.parseFloat((String) Class.forName("com.htc.htcjavaflag.HtcBuildFlag").getField("Htc_Sense_Version").get(null)) * 100);
            } catch (Exception ignored) {
            }
        } else if ("motorola".equalsIgnoreCase(manufacturer)) {
            _isMotorola = true;
        } else if ("sony ericsson".equalsIgnoreCase(manufacturer) || "sony".equalsIgnoreCase(manufacturer)) {
            _isSony = true;
        }

        isDefaultVendor = _isDefaultVendor;

        isSamsungCscVersioned = _isSamsungCscVersioned;
        isMotorola = _isMotorola;
        isSony = _isSony;
        isHtc = _isHtc;
        htcSenseVersion = _htcSenseVersion;
        // The Huawei and LGE flags exclude devices whose brand is google.
        isHuawei = "huawei".equalsIgnoreCase(manufacturer) && !"google".equalsIgnoreCase(Build.BRAND);
        isMeizu = "meizu".equalsIgnoreCase(manufacturer);
        isXiaomi = "xiaomi".equalsIgnoreCase(manufacturer);
        // MIUI is reported only for Xiaomi devices that expose a non-empty MIUI version property.
        isMiui= isXiaomi && UiUtils.isNotEmpty(getSystemProperty("ro.miui.ui.version.name"));
        isVivo = "vivo".equalsIgnoreCase(manufacturer);
        isLge = "lge".equalsIgnoreCase(manufacturer) && !"google".equalsIgnoreCase(Build.BRAND);

        final String osVersion = System.getProperty("os.version");
        // The kernel version string marks CyanogenMod builds by a "-CM-" tag or the word
        // cyanogenmod in any case.
        if (osVersion != null && (osVersion.contains("-CM-") || osVersion.toLowerCase(Locale.ROOT).contains("cyanogenmod"))) {
            isCyanogenMod = true;
        } else {
            isCyanogenMod = false;
        }

        final String board = Build.BOARD.toLowerCase(Locale.ROOT);
        // Board names starting with sdm or msm are treated as Qualcomm chips.
        isQualcomm = board.startsWith("sdm") || board.startsWith("msm");

        // The division to KiB happens on the long before the int cast; for example, 268435456
        // bytes becomes 262144 KiB and then 256 MB.
        maxMemoryMb = (int) (Runtime.getRuntime().maxMemory() / 1024) / 1024;
    }

    public static void detectScreenFlags(@NonNull final Context context) {
        final Resources resources = context.getResources();
        try {
            final DisplayMetrics metrics = resources.getDisplayMetrics();
            final Configuration config = resources.getConfiguration();

            // Extra-large layouts always count. Large layouts count only when the longer side
            // exceeds 1000 pixels, so a large 1024x600 screen qualifies but 960x540 doesn't.
            isLargeLayout =
                    ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE) ||
                            ((config.screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_LARGE
                                    && (Math.max(metrics.widthPixels, metrics.heightPixels) > 1000));

            final long time = System.nanoTime();
            final ContentResolver contentResolver = context.getContentResolver();

            if (contentResolver != null) {
                // A missing setting counts as off, since the default is 0.
                hapticFeedbackEnabled = android.provider.Settings.System.getInt(contentResolver, android.provider.Settings.System.HAPTIC_FEEDBACK_ENABLED, 0) != 0;
            }

            // isLargeScreen needs either side above 1000 pixels and isLargeScreenApi14 needs both,
            // so a 1280x800 display sets the first flag but not the second.
            isLargeScreen = Build.VERSION.SDK_INT >= 10 && (metrics.heightPixels > 1000 || metrics.widthPixels > 1000);
            isLargeScreenApi14 = Build.VERSION.SDK_INT >= 14 && (metrics.heightPixels > 1000 && metrics.widthPixels > 1000);
        } catch (Throwable e) {
            // Failures are logged, and any flag not yet assigned in this call keeps its previous
            // value.
            Log.e("Platform", "", e);
        }
    }

    /**
     * These fields have no initializer, so the values cached while the static block runs are not
     * reset when class initialization reaches these declarations.
     */
    private static Class systemPropertiesClass;
    private static Method systemPropertiesGetMethod;

    private static String getSystemProperty(@NonNull final String property) {
        try {
            // The lookup repeats only until it succeeds once; after that the Method is reused for
            // every property.
            if (systemPropertiesGetMethod == null) {
                systemPropertiesClass = Class.forName("android.os.SystemProperties");
                systemPropertiesGetMethod = systemPropertiesClass.getMethod("get", String.class);
            }

            // SystemProperties.get is static, so the receiver is null.
            return (String) systemPropertiesGetMethod.invoke(null, property);
        } catch (Throwable e) {
            Log.e("Platform", "", e);
            return null;
        }
    }
}
