package unnamed;

import android.os.Build;
import android.util.Log;
import android.view.View;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Method;

import org.eclipse.jdt.annotation.NonNull;

public final class MilkUtils {
    /**
     * Cached after the first lookup and shared by all later calls, whatever view is passed.
     */
    private static Method drawDuringAnimMethod;
    private static Method viewRootImplMethod;

    // Calls the hidden ViewRootImpl.setDrawDuringWindowsAnimating(true) via reflection on API 18..23
    public static void enableDrawDuringAnimation(View v) {
        if( Build.VERSION.SDK_INT >= 18 && Build.VERSION.SDK_INT < 24 ) {
            try {
                if (viewRootImplMethod == null) {
                    // Resolved on the runtime class of the first view passed; later views reuse
                    // this Method.
                    viewRootImplMethod = v.getClass().getMethod("getViewRootImpl");
                    viewRootImplMethod.setAccessible(true);
                }
                Object viewRoot = viewRootImplMethod.invoke(v);
                if (viewRoot != null) {
                    if (drawDuringAnimMethod == null) {
                        drawDuringAnimMethod = viewRoot.getClass().getMethod("setDrawDuringWindowsAnimating", Boolean.TYPE);
                        drawDuringAnimMethod.setAccessible(true);
                    }

                    drawDuringAnimMethod.invoke(viewRoot, true);

                } else {
                    // The new Exception only puts the caller's stack trace into the log.
                    Log.e("MilkUtils", "viewRootImpl==null", new Exception());
                }
            }
            catch( Throwable th ) {
                Log.e("MilkUtils", "setDrawDuringWindowsAnimating failed");
            }
        }
    }


    // Creates the dir (with a .nomedia marker) if it doesn't exist yet
    public static File ensureDir( @NonNull File dir, @NonNull String name) {
        // The File is returned even when creation fails; callers must check that it exists.
        final File f = new File(dir, name);
        try {
            // The .nomedia marker is added only when this call creates the dir, never to an
            // existing one.
            if( !f.exists() ) {
                Log.w( "MilkUtils", "Creating dir="+f );
                //noinspection ResultOfMethodCallIgnored
                f.mkdirs();
                // An empty .nomedia file makes the Android media scanner skip this dir.
                File nm = new File(f, ".nomedia");
                if( !nm.exists() ) {
                    try {
                        nm.createNewFile();
                    }
                    catch( IOException e ) {
                        Log.e( "MilkUtils", "failed to create="+nm );
                    }
                }
            }
        } catch( Exception e ) {
            Log.e( "MilkUtils", "failed to create="+f, e );
        }
        return f;
    }
}
