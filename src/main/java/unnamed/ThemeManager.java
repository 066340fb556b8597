/*
 * Keeps application-wide theme state and is looked up from any context through from().
 * logActivityThemes walks the app's declared activities and logs XML snippets: an attr line for
 * each activity as it is found, then the collected style and item lines together at the end.
 * buildThemeName builds the name used in each snippet. Subclasses supply the theme and layout ids,
 * and the theme-change, start and stop hooks.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Log;

import java.util.Locale;

import org.eclipse.jdt.annotation.NonNull;

public abstract class ThemeManager extends support.SkinnedAppState {
    
    public static interface ActivityFilter {
        boolean matches(@NonNull String name);
    }
    
    /**
     * Returns the ThemeManager registered as a system service of the application context.
     * 
     * @param context Any non-null context
     * @return Non-null ThemeManager
     */
    public static @NonNull ThemeManager from(Context context) {
        // Resolves through the Application context so every caller gets the same instance. The
        // lookup works only if the application answers this service name; a null result raises
        // AssertionError.
        ThemeManager themeManager = (ThemeManager)(context instanceof Application ? context : context.getApplicationContext()).getSystemService("__ThemeManager");
        if (themeManager == null) {
            throw new AssertionError();
        }
        return themeManager;
    }

    public Application app;
    
    public ThemeManager(Application app) {
        super(app);
        this.app = app;
    }

    public final int logActivityThemes(ActivityFilter addActivityFilter) {
        String pkg = app.getPackageName();
        
        PackageManager pm = app.getPackageManager();
        Resources res = app.getResources();
        
        StringBuilder style = new StringBuilder();
        StringBuilder attr = new StringBuilder();

        try {
            // GET_ACTIVITIES fills pi.activities; any exception is logged at the catch, and
            // snippets gathered so far are still logged.
            PackageInfo pi = pm.getPackageInfo(pkg, PackageManager.GET_ACTIVITIES);
    
            ActivityInfo ai[] = pi.activities;
            for (ActivityInfo activityInfo : ai) {
                // Activity aliases point to another activity through targetActivity and are
                // skipped, so each real activity is handled once.
                if (!TextUtils.isEmpty(activityInfo.targetActivity)) continue;
                
                String name = activityInfo.name;
                
                // Only activities in the app's own package that the filter accepts are included.
                if (name.startsWith(pkg) && addActivityFilter.matches(name)) {
                    boolean dialog;
                    if (activityInfo.theme != 0) {
                        // A theme counts as a dialog when its resource entry name contains
                        // "dialog" in any case; theme 0 means the activity declares none.
                        String resName = res.getResourceEntryName(activityInfo.theme).toLowerCase(Locale.ROOT);
                        
                        dialog = resName.contains("dialog");
                    } else {
                        dialog = false;
                    }
                    // For example, a dialog-themed com.x.ui.PlayerActivity gives
                    // dialog_PlayerActivity.
                    String style2 = buildThemeName(name, null, dialog);
                    
    
                    res.getIdentifier(style2, "attr", pkg);
    
                    Log.e("ThemeManager", "<attr name=\"" + style2 + "\" format=\"reference\"/>");
                    // Dialog activities get the CenteredDialog parent and all others get
                    // ActivityTheme_White.
                    style.append("<style name=\"" + style2 + "\" " + "parent=\"" + (dialog ? "CenteredDialog" : "ActivityTheme_White") + "\"></style>\n");
                    attr.append("<item name=\"" + style2 + "\">@style/" + style2 + "</item>\n");
                }
            }
        } catch (Exception e) {
            Log.e("ThemeManager", "", e);
        }
        
        if (attr.length() != 0) {
            Log.e("ThemeManager", attr.toString());
        }
        if (style.length() != 0) {
            Log.e("ThemeManager", style.toString());
        }
        
        return 0;
    }
    
    public static String buildThemeName(String name, String sufix, boolean dialog) {
        StringBuilder style2 = new StringBuilder();

        if (dialog) style2.append("dialog_");
        
        // A name without a dot gives lastIndexOf -1, so the substring starts at 0 and the whole
        // name is kept.
        String simpleName = name.substring(name.lastIndexOf('.') + 1);
        
        style2.append(simpleName);
        
        if (sufix != null) {
            style2.append(sufix);
        }
        
        return style2.toString();
    }
    
    /**
     * Returns current resources object.
     * 
     * @return Current resources, not-null
     */
    public @NonNull Resources getResources() {
        return app.getResources();
    }
 
    /**
     * Returns current theme object.
     * 
     * @return Current Theme. Non-null.
     */
    public @NonNull Resources.Theme getTheme2() {
        return (Resources.Theme) UiUtils.assertNonNull(app.getTheme());
    }

    public abstract int getThemeId();
    public abstract int getLayoutId();
    public abstract void onThemeChanged();
    
    public abstract void onStart();
    public abstract void onStop();
        
}
