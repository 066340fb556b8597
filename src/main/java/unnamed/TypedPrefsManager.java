/*
 * Mirrors the public static fields of registered classes into SharedPreferences, using each
 * field's name as the key. register maps each name to a Field, or to an ObjectList of Fields when
 * several classes declare the same name. loadAll reads every mapped field, and commit and
 * applyAsync write them all. When a preference changes, the fields for that key are re-read and
 * the change is forwarded to listeners. Only boolean, String, int, float and long fields are read
 * or written; others are skipped. loadAll needs register to have run first, because it reads
 * prefFields without a null check.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;
import android.util.Log;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.WeakHashMap;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Helper class to sync static fields with SharedPreferences.
 */
public class TypedPrefsManager implements OnSharedPreferenceChangeListener {
    private @NonNull final SharedPreferences prefs;
    /**
     * Weak keys: a listener stays registered only while something else holds it; lock is just a
     * placeholder value.
     */
    private @NonNull final WeakHashMap<OnSharedPreferenceChangeListener, Object> listeners = new WeakHashMap<SharedPreferences.OnSharedPreferenceChangeListener, Object>();
    private final Object lock = new Object();
    
    /**
     * Null until the first register call; each value is either a Field or an ObjectList of Fields.
     */
    private Map prefFields;
    
    public TypedPrefsManager(SharedPreferences prefs) {
        this.prefs = prefs;
        
        // SharedPreferences does not hold change listeners strongly, so this instance must stay
        // referenced to keep receiving changes.
        prefs.registerOnSharedPreferenceChangeListener(this);
    }
    
    public static String getPrefsName(Context ctx) {
        // Follows the name pattern of the default preferences file, package name plus
        // "_preferences".
        return ctx.getPackageName() + "_preferences";
    }
    
    /**
     * Registers the public static fields of the given class.
     * @param clazz 
     */
    public synchronized final void register(Class clazz) {
        Field[] fields = clazz.getDeclaredFields();
        
        Map prefFields = this.prefFields;
        if (prefFields == null) prefFields = this.prefFields = new ArrayMap();
        
        for (Field field : fields) {
            int mod = field.getModifiers();
            // Both modifiers are required. Fields that are also final pass this test, but setting
            // them in readField throws and the error is swallowed.
            if ((mod & (Modifier.PUBLIC | Modifier.STATIC)) != (Modifier.PUBLIC | Modifier.STATIC)) continue;
            String fname = field.getName();
            
            // put returns the entry already stored under that name, which happens when another
            // class declares a field with the same name.
            Object prev = prefFields.put(fname, field);
            if (prev != null) {
                if (prev instanceof ObjectList) {
                    ((ObjectList)prev).add(field);
                    
                    // The list is already in the map; putting it again leaves the entry unchanged.
                    prefFields.put(fname, prev);
                    
                } else {
                    // On the second occurrence the single Field becomes a list; for example,
                    // A.volume and B.volume are both read and written under the key "volume".
                    ObjectList list = new ObjectList(false, 2, Field.class);
                    list.add((Field) prev);
                    list.add(field);

                    prefFields.put(fname, list);                    
                }
            }
        }
    }
    
    public synchronized final void loadAll() {
        SharedPreferences prefs = this.prefs;
        
        ArrayMap map = (ArrayMap) prefFields;
        
        for (int i = 0, size = map.size(); i < size; i++) {
            Object o = map.valueAt(i);
            if (o instanceof ObjectList) {
                ObjectList list = (ObjectList) o;
                // The backing array can be longer than the list, so the loop stops at list.size.
                Field[] items = (Field[]) list.items;
                
                for (int i2 = 0, size2 = list.size; i2 < size2; i2++) {
                    readField(prefs, items[i2]);
                }
                
            } else {
                readField(prefs, (Field)o);
            }
        }
    }
    
    public synchronized final void addListener(OnSharedPreferenceChangeListener listener) {
        listeners.put(listener, lock);
    }

    public synchronized final void removeListener(OnSharedPreferenceChangeListener listener) {
        listeners.remove(listener);
    }
    
    /**
     * Save all registered fields to preferences.
     */
    public synchronized final void commit() {
        // Synchronous write through save.
        save(false);
    }

    /**
     * Save all registered fields to preferences asynchronously.
     */
    public synchronized final void applyAsync() {
        // Same as commit, but the editor writes with apply instead.
        save(true);
    }

    private void save(boolean apply) {
        SharedPreferences prefs = this.prefs;
        
        Editor ed = prefs.edit();
        
        ArrayMap map = (ArrayMap<String, Object>) prefFields;
        
        // Without registered fields, an empty editor is still committed or applied.
        if (map != null) {
            for (int i = 0, size = map.size(); i < size; i++) {
                Object o = map.valueAt(i);
                if (o instanceof ObjectList) {
                    ObjectList list = (ObjectList) o;
                    Field[] items = (Field[]) list.items;
                    
                    for (int i2 = 0, size2 = list.size; i2 < size2; i2++) {
                        writeField(ed, items[i2], prefs);
                    }
                    
                } else {
                    writeField(ed, (Field)o, prefs);
                }
            }
        }
        
        if (apply) {
            ed.apply();
        } else {
            ed.commit();
        }
    }
    
    private static void writeField(Editor ed, Field field, SharedPreferences prefs) {
        try {
            Class fclass = field.getType();
            String key = field.getName();
            
            if (boolean.class == fclass) {
                // Numbers and booleans are always put; a String is put only when it differs from
                // the stored value.
                ed.putBoolean(key, field.getBoolean(null));
                
            } else if (String.class == fclass) {
                String prev = prefs.getString(key, null);
                String val = (String) field.get(null);
                
                if (!TextUtils.equals(prev, val)) {
                    ed.putString(key, (String) field.get(null));
                }
            } else if (int.class == fclass) {
                ed.putInt(key, field.getInt(null));
                
            } else if (float.class == fclass) {
                ed.putFloat(key, field.getFloat(null));
                
            } else if (long.class == fclass) {
                ed.putLong(key, field.getLong(null));
            }

        } catch (Throwable t) {
            // A field that fails is logged and skipped, and the remaining fields are still
            // written.
            Log.e("TypedPrefsManager", "", t);
        }
    }

    private static void readField(SharedPreferences prefs, Field field) {
        try {
            Class fclass = field.getType();
            String key = field.getName();
            
            if (boolean.class == fclass) {
                // A missing key sets the field to false, null or 0, so loadAll replaces field
                // initializers with these defaults.
                field.setBoolean(null, prefs.getBoolean(key, false));
                
            } else if (String.class == fclass) {
                field.set(null, prefs.getString(key, null));
                
            } else if (int.class == fclass) {
                field.setInt(null, prefs.getInt(key, 0));
                
            } else if (float.class == fclass) {
                field.setFloat(null, prefs.getFloat(key, 0));
                
            } else if (long.class == fclass) {
                field.setLong(null, prefs.getLong(key, 0));
            }
            
        } catch (Throwable t) {
            // ignored
        }
        
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Fields are re-read and listeners called while this instance's lock is held.
        synchronized (this) {
            Map prefFields = this.prefFields;
            Object o = prefFields != null ? prefFields.get(key) : null;
            // Keys with no registered field are still passed on to listeners.
            if (o != null) {
                if (o instanceof ObjectList) {
                    ObjectList list = (ObjectList) o;
                    Field[] items = (Field[]) list.items;
                    
                    for (int i2 = 0, size2 = list.size; i2 < size2; i2++) {
                        readField(prefs, items[i2]);
                    }
                    
                } else {
                    readField(prefs, (Field)o);
                }
            }
            
            for (OnSharedPreferenceChangeListener listener : listeners.keySet()) {
                // Skips a null key, which addListener(null) would store.
                if (listener != null) listener.onSharedPreferenceChanged(prefs, key);
            }
        }
    }
    
    public static @NonNull SharedPreferences getPrefs(Context context) {
        // Opens the same file that getPrefsName names, in private mode.
        return (SharedPreferences) UiUtils.assertNonNull(context.getSharedPreferences(getPrefsName(context), Context.MODE_PRIVATE));
    }
}
