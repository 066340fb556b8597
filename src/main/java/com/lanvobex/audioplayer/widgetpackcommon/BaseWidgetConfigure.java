/*
 * Runs the configuration screen for one home-screen widget, where the user browses a list of
 * visual styles, edits the current one and saves it for that widget's id. On launch, styles come
 * from the retained instance, from saved-state JSON, or from a raw JSON resource plus per-provider
 * JSON files on external storage, and a draft built from the widget's current preferences goes
 * first. A style pager shows live RemoteViews previews, while a three-page options pager edits
 * fields of whichever style the pager currently shows. Each edit marks the style dirty and
 * schedules a debounced write into SharedPreferences under the widget id, followed by a preview
 * refresh. A counter set through setSuppressed makes the listeners ignore changes the code makes
 * itself.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.animation.LayoutTransition;
import android.annotation.SuppressLint;
import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.ClipboardManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.RemoteViews;
import android.widget.SeekBar;
import android.widget.ShareActionProvider;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetProvider;
import com.viewpagerindicator.PageIndicator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jdt.annotation.NonNull;

import unnamed.ColorPickerDialog;
import android.support.v4.app.FragmentManager;
import unnamed.JsonScope;
import unnamed.JsonToken;
import unnamed.PlayerConstants;
import unnamed.PlayerState;
import unnamed.PrefsReader;
import unnamed.PrefsWriter;
import unnamed.StyleSettings;
import unnamed.WidgetNotifier;

/**
 * Subclasses implement initWidgetConfig and getOptionLayoutIds and may set layoutResId and
 * configResId from initWidgetConfig. onCreate assigns widgetProvider from createProvider, whose
 * base version returns the field itself, so a subclass has to supply the provider there. All
 * listener interfaces are implemented on the activity, so each callback tells its source apart by
 * view id.
 */
@SuppressLint("InflateParams")
public abstract class BaseWidgetConfigure extends FragmentActivity implements ColorPickerDialog.Listener, View.OnClickListener,
    AdapterView.OnItemSelectedListener, CompoundButton.OnCheckedChangeListener, SeekBar.OnSeekBarChangeListener {

  /**
   * Matches any character outside word characters, space, underscore, hyphen, digits and the
   * symbols $ @ ! = . , so createStyleFile can replace each one with an underscore. For example,
   * "My/Style:1" becomes "My_Style_1".
   */
  private static final Pattern invalidNameChars = Pattern.compile("[^\\w _\\-\\d\\$\\@\\!\\=\\.\\,]");

  /**
   * Arguments are "name" (the file name to overwrite) and an optional "with_new_name". OK
   * overwrites the named style file with the current style through the hosting activity.
   */
  public static class OverwriteDialog extends DialogFragment {
    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
      // A proposed free name is present only when showNameDialog opens this dialog for a
      // file-backed style. onNameEntered passes only "name".
      final String newName = getArguments().getString("with_new_name");
      AlertDialog.Builder b = new AlertDialog.Builder(getActivity()).setTitle(
          getResources().getString(R.string._ׅ0x1, getArguments().getString("name")))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
              final BaseWidgetConfigure activity = (BaseWidgetConfigure) getActivity();
              activity.overwriteStyle(getArguments().getString("name"));
            }
          });
      // With a proposed name, the neutral button opens the name prompt prefilled with that name,
      // and cancel just closes the dialog.
      if (newName != null) {
        b.setNeutralButton(R.string._ׅ, new DialogInterface.OnClickListener() {
                public final void onClick(DialogInterface dialog, int which) {
                  ((BaseWidgetConfigure) getActivity()).promptNewStyleName(newName);
                }
              });
        b.setNegativeButton(android.R.string.cancel, null);
      } else {
        // Without a proposed name, cancel reopens the name prompt with the same name, so the user
        // can pick another instead of overwriting.
        b.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
          public final void onClick(DialogInterface dialog, int which) {
            ((BaseWidgetConfigure) getActivity()).promptNewStyleName(getArguments().getString("name"));
          }
        });
      }
      return b.create();
    }
  }

  /**
   * Shows an editable, preselected name. OK forwards this fragment's tag with the typed text, and
   * onNameEntered acts only when the tag is "dialog_name", which is the tag showNameDialog uses.
   */
  public static class EditNameDialog extends DialogFragment {
    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
      final View content = getActivity().getLayoutInflater().inflate(R.layout.enum__2, null);
      final EditText editText = (EditText) content.findViewById(R.id.v);
      editText.setText(getArguments().getString("name"));
      editText.selectAll();

      return new AlertDialog.Builder(getActivity()).setTitle(R.string.l111).setView(content)
              .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                  public final void onClick(DialogInterface dialog, int which) {
                    ((BaseWidgetConfigure) getActivity()).onNameEntered(getTag(), editText.getText().toString());
                  }
              })
              .setNegativeButton(android.R.string.cancel, null)
              .create();
    }
  }

  /**
   * The message is formatted with the style's name and file path. Confirming hands the path to
   * removeStyle, which deletes the file and the matching page.
   */
  public static class DeleteConfirmDialog extends DialogFragment {
    @Override public final Dialog onCreateDialog(Bundle savedInstanceState) {
      return new AlertDialog.Builder(getActivity()).setTitle(getResources().getString(R.string.ll1l))
          .setMessage(getResources().getString(R.string.llll,
                        getArguments().getString("name"), getArguments().getString("path")))
          .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
            @Override public final void onClick(DialogInterface dialog, int which) {
              final BaseWidgetConfigure activity = (BaseWidgetConfigure) getActivity();
              activity.removeStyle(getArguments().getString("path"));
            }
          }).setNegativeButton(android.R.string.cancel, null).create();
    }
  }

  /** Solid color square shown on the color buttons. */
  static final class ColorSwatchDrawable extends Drawable {
    /**
     * Starts transparent. tintSwatch later sets an opaque color and invalidates the drawable.
     */
    final Paint paint;

    public ColorSwatchDrawable() {
      super();
      paint = new Paint();
      paint.setColor(Color.TRANSPARENT);
    }

    @Override public final void draw(Canvas canvas) {
      canvas.drawRect(getBounds(), paint);
    }

    /**
     * Reported as opaque because tintSwatch forces the alpha byte to 0xff before each color
     * change.
     */
    @Override public final int getOpacity() {
      return PixelFormat.OPAQUE;
    }

    /**
     * Alpha and color filters are ignored, so the paint color set by tintSwatch is the only thing
     * that changes the swatch.
     */
    @Override public final void setAlpha(int alpha) {
    }

    @Override public final void setColorFilter(ColorFilter cf) {
    }
  }

  /** Called from onCreate before the content view is set up. */
  protected abstract void initWidgetConfig();

  /** @return layout resource ids of the options pages */
  protected abstract int[] getOptionLayoutIds();

  /**
   * onCreate requires a non-empty array whose length equals optionTitleIds, which holds three
   * titles there. OptionsPagerAdapter indexes both arrays by page position.
   */
  protected int[] optionLayoutIds;
  protected int[] optionTitleIds;

  /**
   * The style at index i is the page at position i of stylePager and item i of the spinner
   * adapter. getCurrentStyle relies on this, so additions and removals must keep the list, the
   * pager adapter's page count and the spinner in step.
   */
  protected ArrayList<StyleSettings> styles;

  /**
   * The full list is written in the internal format (including path and isModified), so that
   * readStyleList with saved set to true can rebuild file links and dirty markers when there is no
   * retained instance.
   */
  @Override protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    outState.putInt("currentStyleIndex", stylePager.getCurrentItem());
    final String json = serializeStyles();
    outState.putString("widgetStylesJson", json);
  }

  /**
   * The live list object survives a configuration change. onCreate checks it before the saved
   * JSON, so unsaved in-memory edits carry over without reparsing.
   */
  @Override public final Object onRetainCustomNonConfigurationInstance() {
    return styles;
  }

  // resources of the application context are used instead of the activity's own
  private Resources appResources;

  /**
   * The application context's resources are captured here, and getResources below prefers them
   * once this has run.
   */
  @Override protected void attachBaseContext(@NonNull Context base) {
    super.attachBaseContext(base);
    appResources = base.getApplicationContext().getResources();
  }

  /**
   * Before attachBaseContext has run, the field is null and the activity's own resources are used.
   */
  @Override public Resources getResources() {
    return appResources != null ? appResources : super.getResources();
  }

  /**
   * The order matters: the provider and widget id are read first, subclass setup runs before the
   * content view is built, and the style list must exist before the pager, spinner adapter and
   * option pages bind to it.
   */
  @Override protected void onCreate(final Bundle savedInstanceState) {
    widgetProvider = createProvider();
    final Intent intent = getIntent();
    appWidgetId = intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);

    // On the first launch, which has no "redirect" extra, the activity reports RESULT_OK with the
    // widget id, finishes, and 750 ms later starts the same intent with "redirect" set to true.
    // Only that second instance builds the screen. super.onCreate is still called before
    // returning, as the activity lifecycle requires.
    if (!intent.getBooleanExtra("redirect", false)) {
      // finish this instance and restart the activity shortly with the redirect flag set
      super.onCreate(savedInstanceState);
      final Intent cantgowrong = new Intent();
      cantgowrong.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
      setResult(RESULT_OK, cantgowrong);
      finish();
      intent.putExtra("redirect", true);
      uiHandler.postDelayed(new Runnable() { public final void run() { startActivity(intent); } }, 750);
      return;
    }

    // The package name is used by getIdentifier when a JSON label or color starts with "@".
    resourcePackage = getResources().getResourcePackageName(R.id.null__3);

    optionLayoutIds = getOptionLayoutIds();
    // There are exactly three titles, so a subclass's getOptionLayoutIds must also return three
    // layouts or the check below throws.
    optionTitleIds = new int[] {R.string.null__3, R.string.l11l, R.string.l1l1,
    };
    if (optionLayoutIds == null || optionTitleIds == null || optionLayoutIds.length == 0 || optionLayoutIds.length != optionTitleIds.length) {
      throw new RuntimeException("bad mOptionTitleIds or mOptionTitleIds");
    }

    // Suppression covers the whole setup. The matching release comes after the spinner adapter is
    // built, so no listener writes to a style while views are first populated.
    setSuppressed(true);

    final Window window = getWindow();
    final Resources resources = getResources();
    final DisplayMetrics metrics = resources.getDisplayMetrics();

    // Only the size bits of screenLayout are compared, so long/notlong and other layout bits do
    // not affect the choice.
    final int screenLayoutSize = resources.getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    if (screenLayoutSize == Configuration.SCREENLAYOUT_SIZE_SMALL) window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
    prefs = WidgetNotifier.getPrefs(this);
    setTitle(R.string.enum__2);

    // Orientation is locked to portrait unless the screen is xlarge, or large with its longer side
    // at least 600 dp. For example, a large 800x480 screen at density 1.5 gives 533 dp and is
    // locked, while 1280x800 at density 2 gives 640 dp and is not.
    if (screenLayoutSize != Configuration.SCREENLAYOUT_SIZE_XLARGE && (screenLayoutSize != Configuration.SCREENLAYOUT_SIZE_LARGE ||
            Math.max(metrics.widthPixels, metrics.heightPixels) / metrics.density < 600)) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }

    // A missing widget id is logged with a stack trace and finish is requested, but setup
    // continues, so the code below must tolerate the invalid id.
    if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
      Log.e("BaseWidgetConfigure", "AppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID", new Exception());
      finish();
    }

    // Runs before setContentView and before configResId is read, so values the subclass sets here
    // are already in place when they are used below.
    initWidgetConfig();

    super.onCreate(savedInstanceState);

    // The result is set again for this redirected instance, so the host gets the widget id
    // whichever instance finishes.
    final Intent result = new Intent();
    result.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
    setResult(RESULT_OK, result);

    setContentView(R.layout.N);
    rootContainer = (ViewGroup) findViewById(R.id.I1iI);
    optionsContainer = (ViewGroup) rootContainer.findViewById(R.id.w);
    advancedPanel = (ViewGroup) optionsContainer.findViewById(R.id.x);
    // The subclass layout is appended to the root. Its last child is then moved to index 0 so the
    // subclass content appears before the shared containers.
    getLayoutInflater().inflate(layoutResId, rootContainer, true);
    View v = rootContainer.getChildAt(rootContainer.getChildCount() - 1);
    rootContainer.removeView(v);
    rootContainer.addView(v, 0);

    optionsContainer.findViewById(R.id.b).setOnClickListener(this);

    // Each color button gets its own swatch instance because tintSwatch changes the paint of a
    // single drawable.
    bgColorSwatch = createSwatchDrawable(metrics);
    textColorSwatch = createSwatchDrawable(metrics);
    iconsColorSwatch = createSwatchDrawable(metrics);

    String json = null;
    // A retained ArrayList takes priority. The saved JSON is read only when there is none, and an
    // empty or absent string leaves styles null so the defaults below load.
    final Object restored = getLastCustomNonConfigurationInstance();
    if (restored instanceof ArrayList) {
      styles = (ArrayList<StyleSettings>) restored;
    } else if (savedInstanceState != null){
      json = savedInstanceState.getString("widgetStylesJson");
      if (!TextUtils.isEmpty(json)) {
        styles = readStyleList(new StringReader(json), true);
      }
    }

    StyleSettings draftStyle = null;
    // A draft is built only when nothing was restored and the preferences already hold this
    // widget's keys. For example, widget id 42 checks "42flags" and "42shadow".
    if (styles == null) {
      // draft style from the widget's current settings
      if (prefs.contains(appWidgetId + "flags") || prefs.contains(appWidgetId + "shadow")) {
        // draftPending later selects a shorter confirmation toast in saveAndFinish.
        draftStyle = widgetProvider.loadWidgetState(this, prefs, appWidgetId);
        draftStyle.name = getString(R.string.l1li);
        draftPending = true;
      }
    }

    // The action bar shows only the custom spinner view, which switches between styles.
    final ActionBar actionBar = getActionBar();
    actionBar.setCustomView(R.layout.T);
    styleSpinner = (Spinner) actionBar.getCustomView();
    actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
    // A non-null tag makes consumeProgrammaticTag swallow the spinner's first selection callback,
    // which would otherwise fire when the adapter is attached.
    styleSpinner.setTag(new Object());

    // Defaults load only when nothing was restored: first the list from the raw resource, then
    // every saved style file for this provider, appended in the order listFiles returns. A parse
    // exception here leaves an empty list.
    if (configResId != 0 && styles == null) {
      try {
        styles = readStyleList(new InputStreamReader(resources.openRawResource(configResId), "UTF-8"), false);
      } catch (Exception e) {
        Log.e("BaseWidgetConfigure", "", e);
        styles = new ArrayList<StyleSettings>();
      }
      loadSavedStyles();
    }

    if (styles == null) {
      styles = new ArrayList<StyleSettings>();
    }

    // A single default style from createWidgetState is added when nothing loaded, so the pager
    // always has at least one page and getCurrentStyle has an item to return.
    if (styles.size() == 0) {
      Log.e("BaseWidgetConfigure", "Failed to get styles for " + this + ", using empty style");
      styles.add(widgetProvider.createWidgetState());
    }

    if (styles != null && styles.size() > 0) {
      if (draftStyle != null) {
        // The draft is inserted at index 0, so it becomes the first page and the initial
        // selection.
        styles.add(0, draftStyle);
      }
      // This is 8 dp converted to pixels with rounding (16 px at density 2). It is used as the gap
      // between a dirty label and its marker icon.
      final int paddingTop = (int) (8f * metrics.density + 0.5f);
      styleAdapter = new ArrayAdapter<StyleSettings>(this, R.layout.B, styles) {
        @Override public final View getView(int position, View convertView, ViewGroup parent) {
          final TextView textView = (TextView) super.getView(position, convertView, parent);
          return bindLabel(textView, position);
        }

        @Override public final View getDropDownView(int position, View convertView, ViewGroup parent) {
          final TextView textView = (TextView) super.getDropDownView(position, convertView, parent);
          return bindLabel(textView, position);
        }

        // Styles without a backing file (presetName null) are shown in bold. Dirty styles get a
        // leading marker icon, which clears once saving resets dirty.
        private TextView bindLabel(TextView textView, int position) {
          final StyleSettings w = getItem(position);
          if (w.presetName == null) {
            textView.setTypeface(Typeface.DEFAULT_BOLD, Typeface.BOLD);
          } else {
            textView.setTypeface(Typeface.DEFAULT, Typeface.NORMAL);
          }

          if (w.dirty) {
            textView.setCompoundDrawablesWithIntrinsicBounds(R.drawable.l1ll, 0, 0, 0);
            textView.setCompoundDrawablePadding(paddingTop);
          } else {
            textView.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
          }
          return textView;
        }

      };
      // The drop-down list uses a different row layout than the collapsed spinner.
      styleAdapter.setDropDownViewResource(R.layout.A);
    }

    // Releases the suppression taken at the start of setup, so the page listener invoked just
    // below is not skipped.
    setSuppressed(false);

    stylePager = (ViewPager) rootContainer.findViewById(R.id.Z);
    // The pager adapter keeps its own page count, taken from the list size here. addStyle and
    // removeStyle adjust it by hand.
    stylePagerAdapter = new WidgetStylePagerAdapter(getSupportFragmentManager(), styles.size());
    stylePager.setAdapter(stylePagerAdapter);

    int currentItem = 0;
    // After a restore, selectStyle moves to the saved page and refreshes the options from a
    // delayed task. On a fresh start the listener is called directly for page 0, because it is
    // attached to the indicator only a few lines later.
    if (savedInstanceState != null) {
      currentItem = savedInstanceState.getInt("currentStyleIndex");
      selectStyle(currentItem);
    } else {
      stylePageListener.onPageSelected(0);
    }

    // The indicator wraps the pager and forwards page changes to stylePageListener.
    stylePageIndicator = (PageIndicator) rootContainer.findViewById(R.id.O);
    stylePageIndicator.setViewPager(stylePager, currentItem);
    stylePageIndicator.setOnPageChangeListener(stylePageListener);

    // The spinner's selection is set silently before its listener is attached, so the initial
    // position does not trigger selectStyle.
    if (styleSpinner != null && styleAdapter != null && stylePager != null) {
      styleSpinner.setAdapter(styleAdapter);
      setSpinnerSelectionSilently(styleSpinner, stylePager.getCurrentItem());
      styleSpinner.setOnItemSelectedListener(this);
    }

    optionsPager = (ViewPager) optionsContainer.findViewById(R.id.z);
    // With three option pages, an offscreen limit of 2 keeps every page's fragment view alive, so
    // updateTextSizes can find and refresh controls on pages that are not visible.
    optionsPager.setOffscreenPageLimit(2);
    optionsPagerAdapter = new OptionsPagerAdapter(getSupportFragmentManager());
    optionsPager.setAdapter(optionsPagerAdapter);
    optionsPageIndicator = (PageIndicator) optionsContainer.findViewById(R.id.y);
    optionsPageIndicator.setViewPager(optionsPager);
    optionsPageIndicator.setOnPageChangeListener(optionsPageListener);

    // The toggle flips the advanced panel through onClick, and the panel state is stored under the
    // "advanced" preference.
    advancedToggle = (Button) optionsContainer.findViewById(R.id.l1ll);
    advancedToggle.setOnClickListener(this);

    // advancedShown starts false, so collapseAdvanced does nothing at startup and the panel keeps
    // its layout-defined visibility. Only expandAdvanced changes the view here.
    if (prefs.getBoolean("advanced", false)) {
      expandAdvanced();
    } else {
      collapseAdvanced();
    }
  }

  /** Computes the preview widget size from the widget options, falling back to the given dimensions. */
  protected final void updateWidgetSize(int widthDimenId, boolean useDefaultWidth, int heightDimenId) {
    // In portrait the width comes from appWidgetMinWidth and the height from appWidgetMaxHeight;
    // in landscape they are swapped. For example, 250 dp at density 2 gives (int)(500 + 0.5) = 500
    // px. Non-positive widths, or useDefaultWidth, fall back to the dimension resource. Both
    // results are capped at the screen size, and -1 means no size has been computed yet.
    final Resources resources = getResources();
    final float density = resources.getDisplayMetrics().density;
    final Bundle options = AppWidgetManager.getInstance(this).getAppWidgetOptions(appWidgetId);
    final boolean portrait = resources.getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;

    final int widthDp = options.getInt(portrait ? "appWidgetMinWidth" : "appWidgetMaxWidth");
    if (!useDefaultWidth && widthDp > 0) {
      widgetWidthPx = (int) (widthDp * density + 0.5f);
    } else {
      widgetWidthPx = resources.getDimensionPixelSize(widthDimenId);
    }
    if (widgetWidthPx > resources.getDisplayMetrics().widthPixels) {
      widgetWidthPx = resources.getDisplayMetrics().widthPixels;
    }

    final int heightDp = options.getInt(portrait ? "appWidgetMaxHeight" : "appWidgetMinHeight");
    if (heightDp != 0) {
      widgetHeightPx = (int) (heightDp * density + 0.5f);
    } else {
      widgetHeightPx = resources.getDimensionPixelSize(heightDimenId);
    }
    if (widgetHeightPx > resources.getDisplayMetrics().heightPixels) {
      widgetHeightPx = resources.getDisplayMetrics().heightPixels;
    }
  }

  /**
   * Only files whose names start with the provider name and end in ".json" are read. Files that
   * fail to parse, or whose style has an empty name, are skipped without a message.
   */
  private void loadSavedStyles() {
    File stylesDir = getStylesDir();
    if (stylesDir.exists()) {
      final String prefix = widgetProvider.getProviderName();
      File[] files = stylesDir.listFiles(new FilenameFilter() {
        public final boolean accept(File dir, String filename) {
          return filename.startsWith(prefix) && filename.endsWith(".json");
        }
      });
      if (files != null) {
        for (File file : files) {
          StyleSettings widget = readStyleFile(file);
          if (widget != null && !TextUtils.isEmpty(widget.name)) {
            styles.add(widget);
          }
        }
      }
    }
  }

  /**
   * On success, presetName is set to the file's absolute path. That marks the style as
   * file-backed, which enables deletion and makes saving write back to the same file. Any failure
   * is logged and returns null.
   */
  private StyleSettings readStyleFile(File file) {
    PrefsReader r = null;
    try {
      r = new PrefsReader(new InputStreamReader(new FileInputStream(file), "UTF-8"));
      r.lenient = true;
      StyleSettings w = readStyle(r, false);
      if (w != null) {
        w.presetName = file.getAbsolutePath();
      }
      return w;
    } catch (Exception e) {
      Log.e("BaseWidgetConfigure", "", e);
    } finally {
      try {
        if (r != null) {
          r.close();
        }
      }  catch (IOException e) {
        Log.e("BaseWidgetConfigure", "", e);
      }
    }
    return null;
  }

  /**
   * Expects a JSON array of style objects. Reading stops at the first element that is not an
   * object, returning the styles read so far. Any exception is logged and returns null. The saved
   * flag permits the internal "path" and "isModified" keys.
   */
  private ArrayList<StyleSettings> readStyleList(Reader source, boolean saved) {
    PrefsReader r = null;
    try {
      r = new PrefsReader(source);
      r.lenient = true;
      final ArrayList<StyleSettings> widgets = new ArrayList<StyleSettings>();

      r.expect(JsonToken.BEGIN_ARRAY);

      while (r.hasNext()) {
        final StyleSettings w = readStyle(r, saved);
        if (w == null) {
          return widgets;
        }
        widgets.add(w);
      }
      r.expect(JsonToken.END_ARRAY);

      return widgets;
    } catch (Exception e) {
      Log.e("BaseWidgetConfigure", "", e);
    } finally {
      try {
        if (r != null) {
          r.close();
        }
      }  catch (IOException e) {
        Log.e("BaseWidgetConfigure", "", e);
      }
    }
    return null;
  }

  /**
   * Starts from the provider's default state, so keys absent from the JSON keep their defaults.
   * Some keys map to differently named fields (icons_color to shadowColor, font_size to
   * borderStyle, font_family to shapeStyle, title_font_size to fontStyle), and writeStyleFields
   * uses the same mapping, so the two must change together. A non-object token returns null, which
   * readStyleList treats as the end of the list.
   */
  private StyleSettings readStyle(PrefsReader reader, boolean saved) throws IOException {
    final Resources resources = getResources();
      StyleSettings style = widgetProvider.createWidgetState();
      JsonToken token = reader.peek();
      if (token == JsonToken.BEGIN_OBJECT) {
        reader.expect(JsonToken.BEGIN_OBJECT);
        while (reader.hasNext()) {
          reader.peek();
          if (reader.currentToken != JsonToken.NAME) {
            throw new IllegalStateException("Expected a name but was " + reader.peek());
          }
          final String name = reader.currentName;
          reader.advance();
          if ("label".equals(name)) {
            String label = reader.nextString();
            // A label starting with "@" is looked up as a string resource in resourcePackage. If
            // no id is found, the literal text, "@" included, becomes the name.
            if (label.startsWith("@")) {
              int id = resources.getIdentifier(label, "string", resourcePackage);
              if (id != 0) label = resources.getString(id);
            }
            style.name = label;
          } else if ("flags".equals(name)) {
            // Flags are split on every '|' (limit 0), while the other readFlags callers pass limit
            // 1 and so read one whole token.
            style.flags = readFlags(reader, "FLAG_", 0);
          } else if ("style".equals(name)) {
            style.colorStyle = readFlags(reader, "STYLE_", 1);
          } else if ("bg_color".equals(name)) {
            style.primaryColor = readColor(reader, resources);
          } else if ("text_color".equals(name)) {
            style.textColor = readColor(reader, resources);
          } else if ("icons_color".equals(name)) {
            style.shadowColor = readColor(reader, resources);
          } else if ("font_size".equals(name)) {
            style.borderStyle = readFlags(reader, "FONT_INDEX_", 1);
          } else if ("font_family".equals(name)) {
            style.shapeStyle = readFlags(reader, "FONT_FAMILY_", 1);
          } else if ("title_font_size".equals(name)) {
            style.fontStyle = readFlags(reader, "FONT_INDEX_", 1);
          } else if ("shadow_alpha".equals(name)) {
            // Masking keeps the value in 0 to 255, so "0x1ff" is read as 511 and stored as 255.
            style.shadowAlpha = readAlpha(reader) & 0xff;
          } else if ("aa_alpha".equals(name)) {
            style.alpha = readAlpha(reader) & 0xff;
          } else if (saved && "isModified".equals(name)) {
            reader.peek();
            if (reader.currentToken != JsonToken.BOOLEAN) {
              throw new IllegalStateException("Expected a boolean but was " + reader.currentToken);
            }
            // compared by reference to the reader's literal
            final boolean val = reader.currentValue == "true";
            reader.advance();
            style.dirty = val;
          } else if (saved && "path".equals(name)) {
            token = reader.peek();
            if (token == JsonToken.STRING) {
              final String val = reader.nextString();
              style.presetName = val;
            } else if (token == JsonToken.NULL) {
              style.presetName = null;
              reader.peek();
              if (reader.currentToken != JsonToken.NULL) {
                throw new IllegalStateException("Expected null but was " + reader.currentToken);
              }
              reader.advance();
            }
          } else if (! readExtraField(name, reader, style)) {
            // A key that neither this method nor a subclass's readExtraField consumed has its
            // value skipped, so the reader stays positioned at the next name.
            reader.skipValue();
          }
        }
        // The closing brace is consumed here, so the next readStyle call, or readStyleList's
        // END_ARRAY check, starts at the following token.
        reader.expect(JsonToken.END_OBJECT);
      } else {
        // readStyleList bumps into end array
        style = null;
      }
      return style;
  }

  /**
   * Subclass hook for extra keys. It must consume the value and return true, or return false so
   * readStyle skips it.
   */
  protected boolean readExtraField(String name, PrefsReader reader, StyleSettings style) throws IOException {
    return false;
  }

  /**
   * Numeric tokens are narrowed from long, which keeps the low 32 bits. Strings may be "@" color
   * resources (0 if not found) or hex with "#" or "0x". Other forms give 0.
   */
  private int readColor(PrefsReader reader, final Resources resources) throws IOException {
    if (reader.peek() == JsonToken.NUMBER) {
      return (int) reader.nextLong();
    }

    String str = reader.nextString();
    if (str.startsWith("@")) {
      final int id = resources.getIdentifier(str, "color", resourcePackage);
      return id != 0 ? resources.getColor(id) : 0;
    } else if (str.startsWith("#")) {
      // Parsing as a long lets 8-digit ARGB values above Integer.MAX_VALUE pass. For example,
      // "#ff336699" gives 0xff336699 after the cast, where Integer.parseInt would throw.
      return (int) Long.parseLong(str.substring(1), 16);
    } else if (str.startsWith("0x")) {
      return (int) Long.parseLong(str.substring(2), 16);
    }
    return 0;
  }

  /** Reads '|' separated constant names of the provider class or numbers. */
  private int readFlags(PrefsReader reader, String s, int limit) throws IOException {
    // Names that start with the given prefix are resolved by reflection as public static final
    // fields on the concrete provider class and ORed in. For example, "FLAG_A|FLAG_B" yields the
    // OR of both constants.
    final Class providerClass = widgetProvider.getClass();
    String flagsStr = reader.nextString();

    // Per String.split, a limit of 1 returns the whole string as one token, and a limit of 0
    // splits on every '|' and drops trailing empty tokens.
    final String[] tokens = separatorPattern.split(flagsStr, limit);
    int flags = 0;
    for (String token : tokens) {
      try {
        if (token.startsWith(s)) {
          final Field f = providerClass.getField(token);
          final int modifiers = f.getModifiers();
          if (Modifier.isPublic(modifiers) && Modifier.isStatic(modifiers) && Modifier.isFinal(modifiers))  {
            flags |= ((Integer) f.get(null)).intValue();
          }
        } else if (token.startsWith("0x")) {
          // A numeric token replaces everything accumulated so far instead of being ORed, so in
          // "FLAG_A|0x10" the result is just 16.
          flags = (int) Long.parseLong(token.substring(2), 16);
        } else {
          flags = Integer.parseInt(token);
        }
      } catch (Exception e) {
      }
    }

    return flags;
  }

  /**
   * Shared by every readFlags call. It splits on a literal '|'.
   */
  private Pattern separatorPattern = Pattern.compile("\\|");

  /**
   * Accepts "0x"-prefixed hex or decimal. An unparseable string is logged and read as 0.
   */
  private static int readAlpha(PrefsReader reader) throws IOException {
    int alpha = 0;
    final String str = reader.nextString();
    try {
      alpha = str.startsWith("0x") ? (int) Long.parseLong(str.substring(2), 16) : Integer.parseInt(str);
    } catch (Exception e) {
      Log.e("BaseWidgetConfigure", "", e);
    }
    return alpha;
  }

  /**
   * Called from OptionsFragment.onCreateView for each page's new view, so listeners are attached
   * once per inflated page. Values are pushed into the controls separately by updateTextSizes.
   */
  protected final void setupPageViews(ViewGroup content, int index) {
    switch (index) {
      case 0:
        setupGeneralPage(content);
        break;
      // The two spinners that share an option array start at entry 3, set silently so their
      // initial callback does not write to the style.
      case 1:
        bindColorButton(content.findViewById(R.id.Q), textColorSwatch);
        setupSpinner(content, R.id.i, R.array.null__3, 0);
        setupSpinner(content, R.id.j, R.array.enum__2, 3);
        setupSpinner(content, R.id.U, R.array.enum__2, 3);
        ((CheckBox) content.findViewById(R.id.V)).setOnCheckedChangeListener(this);
        ((CheckBox) content.findViewById(R.id.k)).setOnCheckedChangeListener(this);
        ((CheckBox) content.findViewById(R.id.W)).setOnCheckedChangeListener(this);
        ((CheckBox) content.findViewById(R.id.l)).setOnCheckedChangeListener(this);
        ((CheckBox) content.findViewById(R.id.S)).setOnCheckedChangeListener(this);
        ((CheckBox) content.findViewById(R.id.A)).setOnCheckedChangeListener(this);
        break;
      case 2:
        setupAdvancedPage(content);
        break;
      default:
        break;
    }
  }

  /**
   * Overridable so a subclass can attach listeners to extra controls on the third page. An
   * override should keep these registrations.
   */
  protected void setupAdvancedPage(ViewGroup content) {
    bindColorButton(content.findViewById(R.id.n), iconsColorSwatch);
    ((SeekBar) content.findViewById(R.id.m)).setOnSeekBarChangeListener(this);
    ((SeekBar) content.findViewById(R.id.null__3)).setOnSeekBarChangeListener(this);
    ((CheckBox) content.findViewById(R.id.t)).setOnCheckedChangeListener(this);
    ((CheckBox) content.findViewById(R.id.C)).setOnCheckedChangeListener(this);
  }

  /**
   * The share intent starts with empty text. The current style's JSON is filled in when the share
   * item is selected.
   */
  @Override public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.null__3, menu);
    {
      final MenuItem item = menu.findItem(R.id.L);
      shareProvider = (ShareActionProvider) item.getActionProvider();
      // The same Intent object is kept and changed later, then passed again to setShareIntent so
      // the provider sees the new extras.
      shareIntent = new Intent(Intent.ACTION_SEND);
      shareIntent.setType("text/plain");
      shareIntent.putExtra(Intent.EXTRA_TEXT, "");
      shareProvider.setShareIntent(shareIntent);
    }
    optionsMenu = menu;
    return super.onCreateOptionsMenu(menu);
  }

  /** Restores the state with change notifications suppressed. */
  @Override protected void onRestoreInstanceState(Bundle savedInstanceState) {
    // View-state restoration can toggle checkboxes and spinners. Raising the suppression depth
    // keeps those callbacks from writing flags into the current style.
    setSuppressed(true);
    super.onRestoreInstanceState(savedInstanceState);
    setSuppressed(false);
  }

  /**
   * Item enablement is recomputed each time the menu is prepared. Delete needs a file-backed
   * style, and paste needs clipboard text.
   */
  @Override public boolean onPrepareOptionsMenu(Menu menu) {
    final StyleSettings currentStyle = getCurrentStyle();
    final MenuItem delete = menu.findItem(R.id.a);
    delete.setEnabled(currentStyle != null && currentStyle.presetName != null);

    final MenuItem share = menu.findItem(R.id.G);
    share.setEnabled(currentStyle != null);

    final MenuItem copyStyle = menu.findItem(R.id.li11);
    copyStyle.setEnabled(currentStyle != null);

    final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
    final MenuItem paste = menu.findItem(R.id.p);
    paste.setEnabled(cm.hasText());

    return super.onPrepareOptionsMenu(menu);
  }

  @Override public boolean onOptionsItemSelected(MenuItem item) {
    final int id = item.getItemId();
    if (id == R.id.L) {
      // see onCreateOptionsMenu for share setup
      if (shareProvider != null && shareIntent != null) {
        // The subject and text are refreshed with the current style's compact JSON before the item
        // is handed back to the framework.
        final StyleSettings currentStyle = getCurrentStyle();
        if (currentStyle != null) {
          shareIntent.putExtra(Intent.EXTRA_SUBJECT, currentStyle.name);
          shareIntent.putExtra(Intent.EXTRA_TEXT, serializeStyle(currentStyle));
          shareProvider.setShareIntent(shareIntent);
        }
      }
      return super.onOptionsItemSelected(item);
    } else if (id == R.id.a) {
      // The confirmation dialog opens only if the style's file still exists on disk. A missing
      // file leaves the item without effect.
      final StyleSettings currentStyle = getCurrentStyle();
      if (currentStyle != null && currentStyle.presetName != null) {
        final File f = new File(currentStyle.presetName);
        if (f.exists()) {
          DeleteConfirmDialog dlg = new DeleteConfirmDialog();
          Bundle args = new Bundle();
          args.putString("name", currentStyle.name);
          args.putString("path", f.getAbsolutePath());
          dlg.setArguments(args);
          dlg.show(getSupportFragmentManager(), "dialog_delete_confirm");
        }
      }
    } else if (id == R.id.li11) {
      // Copies the compact, single-line JSON of the current style. The internal "path" and
      // "isModified" keys are not included.
      final StyleSettings currentStyle = getCurrentStyle();
      if (currentStyle != null) {
        final String str = serializeStyle(currentStyle);
        if (! TextUtils.isEmpty(str)) {
          final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
          cm.setText(str);
          Toast.makeText(this, R.string._0x0, Toast.LENGTH_LONG).show();
        }
      }
    } else if (id == R.id.p) {
      final ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
      final CharSequence text = cm.getText();
      if (! TextUtils.isEmpty(text)) {
        final String innermostStyle = text.toString();
        // Only the text from the first '{' to the last '}' is parsed, so surrounding words are
        // ignored. For example, "Try this: {\"label\":\"Blue\"} enjoy" parses the object alone.
        final int fidx = innermostStyle.indexOf('{');
        final int lidx = innermostStyle.lastIndexOf('}');
        if (fidx != -1 && lidx != -1 && fidx < lidx) {
          PrefsReader reader = null;
          try {
            reader = new PrefsReader(new StringReader(innermostStyle.substring(fidx, lidx + 1)));
            reader.lenient = true;
            // Parsed with saved set to false, so a pasted "path" or "isModified" key is skipped
            // and cannot link the style to an arbitrary file.
            final StyleSettings style = readStyle(reader, false);
            if (style != null) {
              String name = style.name;
              if (TextUtils.isEmpty(name)) {
                name = "Style";
              }
              // A free file name is derived from the pasted label, so an existing file is not
              // overwritten. The style is then renamed from that file and written in indented form
              // before being added as a new page.
              File f = createStyleFile(name);
              if (f != null) {
                style.name = styleNameFromFile(f);
                style.presetName = f.getAbsolutePath();

                writeStyle(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"), style, true);
                addStyle(style);
                Toast.makeText(this, getString(R.string.true_, style.name),
                               Toast.LENGTH_LONG).show();
              }
            }
          } catch (Exception e) {
            Log.e("BaseWidgetConfigure", "", e);
          } finally {
            try {
              if (reader != null) {
                reader.close();
              }
            }  catch (IOException e) {
              Log.e("BaseWidgetConfigure", "", e);
            }
          }
        }
      }
    } else if (id == R.id.G) {
      // Opens the name flow for the current style. A null name lets showNameDialog choose between
      // the overwrite prompt and a fresh name.
      promptNewStyleName(null);
    } else {
      return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Acts only for the EditNameDialog opened with the "dialog_name" tag. The name is used as
   * entered, without the character cleanup createStyleFile applies.
   */
  public final void onNameEntered(String tag, String name) {
    if ("dialog_name".equals(tag)) {
        File f = getStyleFile(name);
        final StyleSettings style = getCurrentStyle();
        if (f != null && style != null) {
          // An existing file leads to the overwrite prompt with no proposed alternative, so
          // cancelling reopens the name prompt with the same text.
          if (f.exists()) {
            OverwriteDialog dlg = new OverwriteDialog();
            Bundle args = new Bundle();
            args.putString("name", name);
            dlg.setArguments(args);
            dlg.show(getSupportFragmentManager(), "dialog_overwrite");
          } else {
            saveStyleFile(f, false, true);
          }
        }
    }
  }

  /** Overwrites the style file with the given name with the current style. */
  protected final void overwriteStyle(String name) {
    // getStyleFile returns null when the styles directory is unavailable, and then nothing is
    // written.
    File f = getStyleFile(name);
    if (f != null) {
      saveStyleFile(f, true, true);
    }
  }

  protected final void promptNewStyleName(String name) {
    showNameDialog(name);
  }

  /**
   * Overwrite mode writes the current style into f and refreshes the views. Otherwise the current
   * style is marked clean, cloned, renamed from the file, written, and then read back from disk
   * and appended as a new page, so the new entry's presetName is the file path. The return value
   * is false on every path.
   */
  private boolean saveStyleFile(File f, boolean overwrite, boolean showToast) {
    StyleSettings style = getCurrentStyle();
    if (style != null) {
      if (!overwrite) {
        try {
          // The original is marked clean before cloning, so the clone also starts clean and the
          // original's dirty marker disappears.
          style.dirty = false;
          style = (StyleSettings) style.clone();
        } catch (CloneNotSupportedException e) {
          Log.e("BaseWidgetConfigure", "", e);
          return false;
        }
        style.name = styleNameFromFile(f);
      }
      try {
        writeStyle(new OutputStreamWriter(new FileOutputStream(f), "UTF-8"), style, true);
        style.dirty = false;
        if (!overwrite) {
          // Appending the re-read copy, rather than the clone, gives the new page its presetName
          // from readStyleFile.
          addStyle(readStyleFile(f));
        } else {
          notifyStylesChanged();
        }
        if (showToast) {
          Toast.makeText(this, getString(R.string.lll1) + "\n" + f, Toast.LENGTH_LONG).show();
        }
      } catch (Exception e) {
        // Write failures show a toast with the exception message, and the style stays as it was.
        Log.e("BaseWidgetConfigure", "", e);
        Toast.makeText(this, getString(R.string.l1ll) + "\n" + e.getMessage(),
                       Toast.LENGTH_LONG).show();
      }
    }
    return false;
  }

  /** Deletes the style file at the given path and removes its style from the pager. */
  protected final void removeStyle(String path) {
    // The file is deleted first. The matching page is removed after a short animation, and only
    // the first style whose presetName equals the path is affected.
    new File(path).delete();

    try {
      setSuppressed(true);
      for (int index = 0; index < styles.size(); index++) {
        if (path.equals(styles.get(index).presetName)) {

          // The pager is moved to the page before the removed one, and the value is clamped to
          // zero. For example, removing index 3 of 5 moves to 2, and removing index 0 gives -1,
          // which is clamped to 0.
          final int size = styles.size();
          int currentItem = 0;
          if (size >= 2) {
            if (index - 1 < size - 1) {
              currentItem = index - 1;
            } else {
              currentItem = size - 2;
            }
          }
          // don't remove yet, let's show user a smooth transition animation!
          if (currentItem < 0)  {
            currentItem = 0;
          }
          final int removedIndex = index;
          final int fCurrentItem = currentItem;
          // The smooth scroll plays while the page still exists. The delayed task then removes the
          // entry after the animation has had 350 ms.
          stylePager.setCurrentItem(currentItem, true);
          uiHandler.postDelayed(new Runnable() {
            @Override public final void run() {
              // The list entry, the adapter's record for that position and its page count are all
              // reduced together before a new adapter is installed, so positions line up with the
              // shortened list.
              styles.remove(removedIndex);
              final WidgetStylePagerAdapter adapter = stylePagerAdapter;
              if (adapter.pageCount > 0) {
                adapter.fragments.delete(removedIndex);
                adapter.pageCount--;
                adapter.notifyDataSetChanged();
              }
              // A fresh adapter makes the pager rebuild its pages for the shifted indices, then
              // the target page is set without animation.
              stylePagerAdapter = new WidgetStylePagerAdapter(BaseWidgetConfigure.this.getSupportFragmentManager(), styles.size());
              stylePager.setAdapter(stylePagerAdapter);

              stylePager.setCurrentItem(fCurrentItem, false);
              notifyStylesChanged();
            }
          }, 350);
          break;
        }
      }
    } finally {
      setSuppressed(false);
    }
  }

  @Override public void startIntentSender(IntentSender intent, Intent fillInIntent, int flagsMask, int flagsValues, int extraFlags, Bundle options) {
    // intentionally ignored
  }

  /**
   * Suppression covers the list, page count and adapter updates. It is released before the spinner
   * selection, so the spinner's listener reacts and brings the pager to the new last style.
   */
  private void addStyle(StyleSettings widget) {
    setSuppressed(true);
    styles.add(widget);
    final WidgetStylePagerAdapter adapter = stylePagerAdapter;
    adapter.pageCount++;
    adapter.notifyDataSetChanged();
    notifyStylesChanged();
    setSuppressed(false);
    styleSpinner.setSelection(styles.size() - 1);
  }

  /**
   * The pager, its indicator and the spinner list all read from styles, so each must be told after
   * the list or a style's label or dirty state changes.
   */
  protected final void notifyStylesChanged() {
    stylePagerAdapter.notifyDataSetChanged();
    stylePageIndicator.notifyDataSetChanged();
    styleAdapter.notifyDataSetChanged();
  }

  /**
   * The extension is dropped only when the last dot is past index 1. Then the provider name and
   * the single separator after it are cut off. For example, with provider "Foo", "Foo My Style
   * 2.json" gives "My Style 2".
   */
  private String styleNameFromFile(File f) {
    final String name = f.getName();
    final int extPeriod = name.lastIndexOf('.');
    final String noext = extPeriod > 1 ? name.substring(0, extPeriod) : name;
    final String shortName = noext.substring(widgetProvider.getProviderName().length() + 1);
    return shortName;
  }

  /**
   * Produces compact JSON without internal keys. Failures are logged and return null, which the
   * copy action treats as empty.
   */
  private String serializeStyle(StyleSettings w) {
    StringWriter writer = new StringWriter();
    String serialized = null;
    try {
      writeStyle(writer, w, false);
      serialized = writer.getBuffer().toString();
    } catch (Exception e) {
      Log.e("BaseWidgetConfigure", "", e);
    }
    return serialized;
  }

  /**
   * For a file-backed style with no requested name, a free variant of its name is computed and the
   * overwrite prompt offers overwriting the current file or saving under that variant. In every
   * other case the name prompt opens prefilled with a free name.
   */
  private void showNameDialog(String name) {
    final StyleSettings style = getCurrentStyle();
    if (style != null) {
      File f;
      if (style.presetName != null) {
        final File current = new File(style.presetName);
        if (name == null) {
          OverwriteDialog dlg = new OverwriteDialog();
          Bundle args = new Bundle();
          // For example, the current file "Foo Dark.json" gives createStyleFile("Dark"), which
          // proposes "Dark 2" if "Foo Dark 2.json" does not exist.
          final File newFile = createStyleFile(styleNameFromFile(current));
          if (newFile != null) {
            final String newName = styleNameFromFile(newFile);
            args.putString("name", styleNameFromFile(current));
            args.putString("with_new_name", newName);
            dlg.setArguments(args);
            dlg.show(getSupportFragmentManager(), "dialog_overwrite");
          }
          return;
        }
        f = createStyleFile(name);
      } else {
        final String styleName = style.name;
        // The draft's label is swapped for "Style", so saving a draft proposes "Style 2" and so
        // on, rather than the draft label.
        f = createStyleFile(getString(R.string.l1li).equals(styleName) ? "Style" : styleName);
      }
      if (f != null) {
        EditNameDialog dlg = new EditNameDialog();
        Bundle args = new Bundle();
        args.putString("name", styleNameFromFile(f));
        dlg.setArguments(args);
        dlg.show(getSupportFragmentManager(), "dialog_name");
      }
    }
  }

  /**
   * The path sits under the external storage root with an underscore before the package name.
   * mkdirs runs on every call, and if it fails the directory does not exist, so getStyleFile
   * returns null.
   */
  private File getStylesDir() {
    final String packageName = getPackageName();
    final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/Android/data/_" + packageName
        + "/widget_styles/";
    final File dir = new File(path);
    dir.mkdirs();
    return dir;
  }

  /**
   * The file name format "<provider> <name>.json" is the same one loadSavedStyles filters on and
   * styleNameFromFile reverses.
   */
  private File getStyleFile(String name) {
    final File dir = getStylesDir();
    return dir.exists() ? new File(dir, widgetProvider.getProviderName() + " " + name + ".json") : null;
  }

  /** Finds a not yet existing style file, appending or increasing a trailing number of the name. */
  private File createStyleFile(String name) {
    // For example, "Blue" tries "Blue 2", "Blue 3" and so on. "Blue 7" keeps base "Blue " and
    // starts at 7, so it is returned unchanged if that file is free. An empty or whitespace-only
    // name uses the base "Style ".
    int start = 2;
    final String trimmed = name.trim();
    final String safeName = invalidNameChars.matcher(trimmed).replaceAll("_");
    String base;
    if (TextUtils.isEmpty(safeName)) {
      base = "Style" + " ";
    } else {
      base = safeName + " ";
      // Looks for whitespace, digits and optional trailing whitespace at the end. The base then
      // keeps everything before the digits, including the preceding space.
      final Matcher matcher = Pattern.compile("\\s(\\d+)\\s*$").matcher(safeName);
      if (matcher.find()) {
        try {
          start = Integer.parseInt(matcher.group(1));
          base = safeName.substring(0, matcher.start(1));
        } catch (Exception e) {
          Log.e("BaseWidgetConfigure", "", e);
        }
      }
    }
    File file = null;
    // Tries at most 101 numbers starting from start and stops at the first file that does not
    // exist. A null from getStyleFile means there is no directory, and null is returned.
    for (int n = start; n <= start + 100; n++) {
      file = getStyleFile(base + n);
      if (file == null) {
        file = null;
        break;
      }
      if (!file.exists()) {
        break;
      }
    }
    return file;
  }

  /**
   * The indented form, with tab indent and ": " separators, is used for files on disk, while share
   * and copy use compact output. The writer is closed in finally even when writing fails.
   */
  private void writeStyle(Writer writer, StyleSettings w, boolean pretty) throws IOException {
    PrefsWriter jsonWriter = null;
    try {
      jsonWriter = new PrefsWriter(writer);
      jsonWriter.lenient = true;
      if (pretty) {
        if ("\t".length() == 0) {
          jsonWriter.indent = null;
          jsonWriter.separator = ":";
        } else {
          jsonWriter.indent = "\t";
          jsonWriter.separator = ": ";
        }
      }
      writeStyleFields(jsonWriter, w, false);
    } finally {
      if (jsonWriter != null) {
        jsonWriter.close();
      }
    }
  }

  /**
   * Wraps every style in the internal format inside one array. On failure it returns an empty
   * string, which onCreate treats as no saved styles.
   */
  private String serializeStyles() {
    PrefsWriter w = null;
    try {
      StringWriter out = new StringWriter();
      w = new PrefsWriter(out);
      w.lenient = true;
      w.open(JsonScope.EMPTY_ARRAY, "[");
      for (StyleSettings widget : styles) {
        writeStyleFields(w, widget, true);
      }
      // The array is closed by hand, matching the bracket opened with open, because this method
      // writes the elements itself instead of going through writeStyle.
      w.closeScope(JsonScope.EMPTY_ARRAY, JsonScope.NONEMPTY_ARRAY, "]");
      return out.getBuffer().toString();
    } catch (Exception e) {
      Log.e("BaseWidgetConfigure", "", e);
    } finally {
      try {
        if (w != null) {
          w.close();
        }
      }  catch (IOException e) {
        Log.e("BaseWidgetConfigure", "", e);
      }
    }
    return "";
  }

  /**
   * Numbers are written in the forms readStyle parses: flags and alphas as "0x"-prefixed hex, and
   * colors as "#" hex without zero padding. For example, 0x00ff0000 is written "#ff0000" and reads
   * back as the same int.
   */
  private void writeStyleFields(PrefsWriter w, StyleSettings style, boolean internal) throws IOException {
    w.open(JsonScope.EMPTY_OBJECT, "{");
    w.name("label").value(style.name);
    w.name("flags").value("0x" + Integer.toHexString(style.flags));
    w.name("style").valueInt(style.colorStyle);
    w.name("bg_color").value("#" + Integer.toHexString(style.primaryColor));
    w.name("text_color").value("#" + Integer.toHexString(style.textColor));
    w.name("icons_color").value("#" + Integer.toHexString(style.shadowColor));

    w.name("shadow_alpha").value("0x" + Integer.toHexString(style.shadowAlpha));
    w.name("aa_alpha").value("0x" + Integer.toHexString(style.alpha));
    w.name("font_family").valueInt(style.shapeStyle);
    w.name("font_size").valueInt(style.borderStyle);
    w.name("title_font_size").valueInt(style.fontStyle);
    // Path and dirty state are written only for the activity's own saved state, so files and
    // shared text do not carry them.
    if (internal) {
      w.name("path").value(style.presetName);
      final PrefsWriter modifiedWriter = w.name("isModified");
      final boolean dirty = style.dirty;
      // isModified is emitted as a bare true or false token after the writer's usual separator
      // handling, matching readStyle's check for a BOOLEAN token.
      modifiedWriter.beforeValue(false);
      modifiedWriter.out.write(dirty ? "true" : "false");
    }
    // Subclass fields are written inside the object before it is closed. readExtraField is the
    // matching reader.
    writeExtraFields(w, style);
    w.closeScope(JsonScope.EMPTY_OBJECT, JsonScope.NONEMPTY_OBJECT, "}");
  }

  /**
   * Hook for subclass-specific keys. Each key written here should be consumed by an override of
   * readExtraField so it survives a reload.
   */
  protected void writeExtraFields(PrefsWriter w, StyleSettings style) throws IOException {
  }

  /**
   * The click reaches onClick, which opens the color picker for this button's id. The swatch is
   * shown at the end side with its preset bounds.
   */
  private void bindColorButton(View btn, ColorSwatchDrawable icon) {
    ((Button) btn).setOnClickListener(this);
    ((Button) btn).setCompoundDrawables(null, null, icon, null);
  }


  /**
   * The size is 20 dp rounded to pixels, for example 30 px at density 1.5. The bounds are fixed
   * here because setCompoundDrawables uses the drawable's own bounds.
   */
  private static ColorSwatchDrawable createSwatchDrawable(final DisplayMetrics m) {
    final int size = (int) (20 * m.density + 0.5f);
    ColorSwatchDrawable d = new ColorSwatchDrawable();
    d.setBounds(0, 0, size, size);
    return d;
  }

  /**
   * Entries come from a string array resource. The initial position is set silently so the first
   * callback does not change the style, and the view is returned or null if it is not in the page.
   */
  private Spinner setupSpinner(ViewGroup content, int id, int optionsId, int position) {
    final Spinner spinner = (Spinner) content.findViewById(id);
    if (spinner != null) {
      final ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, optionsId, R.layout.B);
      adapter.setDropDownViewResource(R.layout.A);
      spinner.setAdapter(adapter);
      setSpinnerSelectionSilently(spinner, position);
      spinner.setOnItemSelectedListener(this);
    }
    return spinner;
  }

  /**
   * Resets the shared transition: every type disabled, no stagger, and 250 ms on API 26 and later
   * or 125 ms before. Each caller then enables only the types for its direction.
   */
  private static void configureTransition(@NonNull final LayoutTransition t) {
    t.setDuration(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? 250 : 125);
    t.setStagger(LayoutTransition.CHANGE_APPEARING, 0);
    t.setStagger(LayoutTransition.CHANGE_DISAPPEARING, 0);
    t.setStagger(LayoutTransition.CHANGING, 0);
    t.disableTransitionType(LayoutTransition.APPEARING);
    t.disableTransitionType(LayoutTransition.DISAPPEARING);
    t.disableTransitionType(LayoutTransition.CHANGE_APPEARING);
    t.disableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
    t.disableTransitionType(LayoutTransition.CHANGING);
    // Animating the parent hierarchy lets ancestors resize smoothly when the panel appears or
    // disappears.
    t.setAnimateParentHierarchy(true);
  }

  /**
   * Acts only when the panel is shown. It enables the disappearing animations, swaps the toggle's
   * arrow icon, hides the panel and stores "advanced" as false with a synchronous commit.
   */
  private void collapseAdvanced() {
    if (advancedShown) {
      final ViewGroup container = optionsContainer;
      LayoutTransition t = container.getLayoutTransition();
      if (t == null) {
        t = new LayoutTransition();
        container.setLayoutTransition(t);
      }

      configureTransition(t);

      t.enableTransitionType(LayoutTransition.CHANGE_DISAPPEARING);
      t.enableTransitionType(LayoutTransition.DISAPPEARING);

      advancedToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.ll1l), null);
      advancedPanel.setVisibility(View.GONE);
      prefs.edit().putBoolean("advanced", false).commit();
      advancedShown = false;
    }
  }

  /**
   * The mirror of collapseAdvanced. It enables the appearing animations, shows the panel and
   * stores "advanced" as true.
   */
  private void expandAdvanced() {
    if (!advancedShown) {
      final ViewGroup container = optionsContainer;
      LayoutTransition t_1 = container.getLayoutTransition();
      if (t_1 == null) {
        t_1 = new LayoutTransition();
        container.setLayoutTransition(t_1);
      }
      configureTransition(t_1);
      t_1.enableTransitionType(LayoutTransition.APPEARING);
      t_1.enableTransitionType(LayoutTransition.CHANGE_APPEARING);

      advancedToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, getResources().getDrawable(R.drawable.enum__2), null);
      advancedPanel.setVisibility(View.VISIBLE);
      prefs.edit().putBoolean("advanced", true).commit();
      advancedShown = true;
    }
  }



  /**
   * Runs under suppression so setting the seek bars and checkboxes does not feed back into the
   * style. The icon swatch is tinted opaque while the seek bar shows the real alpha of
   * shadowColor.
   */
  protected void refreshAdvancedPage(StyleSettings style, ViewGroup content) {
    setSuppressed(true);
    tintSwatch(style.shadowColor, iconsColorSwatch);

    ((SeekBar) content.findViewById(R.id.m)).setProgress(
      Color.alpha(style.shadowColor));
    ((SeekBar) content.findViewById(R.id.null__3)).setProgress(style.alpha);
    bindFlagCheckBox(style, content, R.id.t, 16);
    // This checkbox is inverted: it shows as checked when bit 4 is clear, which matches
    // onCheckedChanged clearing the bit when it is checked.
    bindFlagCheckBoxInverted(style, content, R.id.C, 4, true);
    setSuppressed(false);
  }

  @Override public void onClick(View view) {
    final int id = view.getId();
    // The color button id is remembered, so onColorSelected and syncColorDialog know which color
    // the picker is editing. It is reset to -1 when the picker is dismissed.
    if (id == R.id.IiIi || id == R.id.Q || id == R.id.n) {
      pendingDialogId = id;
      showDialog(pendingDialogId);
    } else if (id == R.id.b) {
      // A click on the view registered in onCreate saves everything and closes the screen.
      saveAndFinish();
    } else if (id == R.id.l1ll) {
      if (advancedShown) {
        collapseAdvanced();
      } else {
        expandAdvanced();
      }
    }
  }

  // saves the current style, updates the widget and finishes
  private void saveAndFinish() {
    // A file-backed current style is written back to its file in place. Any exception here,
    // including a null current style, is only logged so the widget update below still runs.
    try {
      final StyleSettings currentStyle = getCurrentStyle();
      if (currentStyle.presetName != null) {
        saveStyleFile(new File(currentStyle.presetName), true, false);
      }
    } catch (Exception e) {
      Log.e("BaseWidgetConfigure", "", e);
    }

    Toast.makeText(this, R.string.I1iI, draftPending ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();

    // Pending debounced tasks are cancelled and the current style is persisted right away, so
    // preferences hold the latest edit before the widget is redrawn.
    uiHandler.removeCallbacks(saveAndRefreshTask);
    uiHandler.removeCallbacks(persistStyleTask);
    persistStyleTask.run();
    // The provider's state cache is cleared before and after the update, so the update reads the
    // freshly committed preferences.
    BaseCommonWidgetProvider.clearStateCache();
    // When external storage is not mounted, the update is run in the provider's panic mode.
    final boolean panicMode = !Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    widgetProvider.updateWidgets(this, prefs, new int[] {appWidgetId}, panicMode, widgetProvider.getNotifier(this).readState(this));

    BaseCommonWidgetProvider.clearStateCache();
    finish();
  }

  /**
   * Writes only to preferences. scheduleDelayedSave uses it after page changes, where the preview
   * does not need rebuilding.
   */
  private Runnable persistStyleTask = new Runnable() {
    @Override public void run() {
      final StyleSettings currentStyle = getCurrentStyle();
      if (currentStyle != null) {
        persistStyle(currentStyle);
      }
    }
  };

  /**
   * Persists and then rebuilds the current page's preview from scratch. scheduleStyleSave posts it
   * after each edit.
   */
  private Runnable saveAndRefreshTask = new Runnable() {
    @Override public final void run() {
        final StyleSettings currentStyle = getCurrentStyle();
        if (currentStyle != null) {
          persistStyle(currentStyle);
          refreshCurrentPreview();
        }
    }
  };

  /**
   * Debounces edits: each call cancels both pending tasks and posts a new one, so seek bar drags
   * within the delay end in a single save and preview refresh. The dirty flag and spinner relabel
   * happen only on the first edit.
   */
  private void scheduleStyleSave(StyleSettings style, int delay) {
    if (!style.dirty) {
      style.dirty = true;
      styleAdapter.notifyDataSetChanged();
    }
    uiHandler.removeCallbacks(saveAndRefreshTask);
    uiHandler.removeCallbacks(persistStyleTask);
    uiHandler.postDelayed(saveAndRefreshTask, delay);
  }

  /**
   * Replaces any pending plain save with one that runs a second later, so quickly moving across
   * pages commits only the style on which the user settles.
   */
  protected final void scheduleDelayedSave() {
    uiHandler.removeCallbacks(persistStyleTask);
    uiHandler.postDelayed(persistStyleTask, 1000);
  }

  /**
   * The 50 ms delay matches most direct edits in this class and gives subclasses the same
   * debounce.
   */
  protected final void queueStyleSave(StyleSettings style) {
    scheduleStyleSave(style, 50);
  }

  /**
   * Writes the style's fields under this widget's id. commit is synchronous, so saveAndFinish can
   * update the widget right after it returns.
   */
  protected final void persistStyle(StyleSettings style) {
    final SharedPreferences.Editor edit = prefs.edit();
    style.saveTo(edit, appWidgetId);
    edit.commit();
  }

  /**
   * Only user drags are handled, so setProgress calls from the refresh code are ignored even
   * outside suppression.
   */
  @Override public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
    if (fromUser) {
      final int id = seekBar.getId();
      if (id == R.id.iiii) {
        StyleSettings style = getCurrentStyle();
        if (style != null) {
          // The seek bar value replaces only the alpha byte of the background color. For example,
          // progress 128 on 0xff336699 gives 0x80336699.
          setBgColor(Color.argb(progress,
            Color.red(style.primaryColor), Color.green(style.primaryColor),
            Color.blue(style.primaryColor)));
        }
      } else if (id == R.id.m) {
        StyleSettings style = getCurrentStyle();
        if (style != null) {
          int shadowColor = style.shadowColor;
          // The same alpha replacement is applied to the icon color. Passing false keeps
          // setIconsColor from setting flag 8 for alpha-only changes.
          shadowColor = Color.argb(progress, Color.red(shadowColor), Color.green(shadowColor), Color.blue(shadowColor));
          setIconsColor(shadowColor, false);
        }
      } else if (id == R.id.I) {
        StyleSettings style = getCurrentStyle();
        if (style != null) {
          style.shadowAlpha = progress;
          onShadowChanged(style);
          // A zero delay still goes through the handler, so rapid drags collapse into one save per
          // message-loop turn.
          scheduleStyleSave(style, 0);
        }
      } else if (id == R.id.null__3) {
        StyleSettings style = getCurrentStyle();
        if (style != null) {
          style.alpha = progress;
          scheduleStyleSave(style, 0);
        }
      }
    }
  }

  @Override public void onStartTrackingTouch(SeekBar seekBar) {
  }

  @Override public void onStopTrackingTouch(SeekBar seekBar) {
  }


  /**
   * Hook called after the background color changes, before the save is scheduled.
   */
  protected void onStyleUpdated(StyleSettings widget) {
  }


  /**
   * Hook called after the icon color changes, before the save is scheduled.
   */
  protected void onStyleColorChanged(StyleSettings widget) {
  }

  /**
   * Hook called after shadowAlpha changes from its seek bar, before the save is scheduled.
   */
  protected void onShadowChanged(StyleSettings widget) {
  }

  /**
   * Updates the field and swatch, calls the subclass hook, then schedules a save and preview
   * refresh.
   */
  private void setBgColor(int bgColor) {
    StyleSettings style = getCurrentStyle();
    if (style != null) {
      style.primaryColor = bgColor;
      tintSwatch(bgColor, bgColorSwatch);
      onStyleUpdated(style);
      scheduleStyleSave(style, 50);
    }
  }

  private static void tintSwatch(int bgColor, ColorSwatchDrawable swatch) {
    // The swatch is always drawn opaque. For example, 0x80336699 is drawn as 0xff336699, and the
    // drawable is invalidated only when the shown color actually changes.
    bgColor = 0xff000000 | (0x00ffffff & bgColor);
    if (swatch.paint.getColor() != bgColor) {
      swatch.paint.setColor(bgColor);
      swatch.invalidateSelf();
    }
  }

  /**
   * The color is stored and the swatch tinted. A user-picked color whose RGB is not pure white
   * also sets bit 8 in flags, while alpha changes from the seek bar pass false and leave flags
   * alone.
   */
  private void setIconsColor(int icolor, boolean userChange) {
    StyleSettings style = getCurrentStyle();
    if (style != null) {
      style.shadowColor = icolor;
      tintSwatch(icolor, iconsColorSwatch);
      if ((style.shadowColor & 0xffffff) != 0xffffff && userChange) {
        style.flags |= 8;
      }
      onStyleColorChanged(style);
      scheduleStyleSave(style, 50);
    }
  }

  /**
   * A new picker is built for any id while a style exists. It is kept in colorDialog so
   * onPrepareDialog can reset its color each time the managed dialog is shown again.
   */
  @Override protected Dialog onCreateDialog(int id) {
    Dialog dialog = null;
    final StyleSettings currentStyle = getCurrentStyle();
    if (currentStyle != null) {
      colorDialog = new ColorPickerDialog(this, this);
      syncColorDialog(id);
      dialog = colorDialog.dialog;
    } else {
      dialog = super.onCreateDialog(id);
    }
    return dialog;
  }

  @Override protected void onPrepareDialog(int id, Dialog dialog) {
    super.onPrepareDialog(id, dialog);
    // The managed dialog is reused on later showDialog calls, so the picker is reset here to the
    // color of the button just pressed.
    syncColorDialog(id);
  }

  private ColorPickerDialog colorDialog;

  private void syncColorDialog(int id) {
    final StyleSettings style = getCurrentStyle();
    if (style != null && colorDialog != null) {
      // Red is only the fallback for an id that is not one of the three color buttons.
      int color = Color.RED;
      if (id == R.id.IiIi) {
        color = style.primaryColor;
      } else if (id == R.id.Q) {
        color = style.textColor;
      } else if (id == R.id.n) {
        color = style.shadowColor;
      }
      colorDialog.setColor(color);
    }
  }

  @Override public final void onColorSelected(int color) {
    final StyleSettings style = getCurrentStyle();
    if (style == null) {
      return;
    }
    if (pendingDialogId == R.id.IiIi) {
      // The background and icon colors keep their current alpha and take only RGB from the picker,
      // because alpha has its own seek bar. The text color below is stored exactly as picked.
      setBgColor(Color.argb(Color.alpha(style.primaryColor),
        Color.red(color), Color.green(color), Color.blue(color)));
    } else if (pendingDialogId == R.id.Q) {
      final StyleSettings currentStyle = getCurrentStyle();
      if (currentStyle != null) {
        currentStyle.textColor = color;
        tintSwatch(color, textColorSwatch);
        scheduleStyleSave(currentStyle, 50);
      }
    } else if (pendingDialogId == R.id.n) {
      setIconsColor(Color.argb(Color.alpha(style.shadowColor),
                               Color.red(color), Color.green(color), Color.blue(color)), true);
    }
  }

  /**
   * Clearing the id means a late color callback after dismissal matches no branch.
   */
  @Override public final void onColorDialogDismissed() {
    pendingDialogId = -1;
  }

  /** Sets the flag on the current style and fires style updates into interactive preview widget */
  protected final void setFlag(int flag, boolean enable) {
    // Sets or clears the bits of flag on the current style, then schedules a save and preview
    // refresh 50 ms later.
    final StyleSettings style = getCurrentStyle();
    if (style != null) {
      if (enable) {
        style.flags |= flag;
      } else {
        style.flags &= ~flag;
      }
      scheduleStyleSave(style, 50);
    }
  }

  @Override public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
    // Programmatic setChecked calls made during refreshes run under suppression and are ignored
    // here, so only user taps change flags.
    if (isSuppressed()) {
      return;
    }
    int flag;
    // For the three inverted boxes the bit is the opposite of the check state. For example,
    // checking the box mapped to 1024 clears bit 1024, matching bindFlagCheckBoxInverted, which
    // shows it checked when the bit is clear.
    boolean enable = isChecked;
    final int id = buttonView.getId();
    final StyleSettings currentStyle = getCurrentStyle();
    if (id == R.id.t) {
      flag = 16;
    } else if (id == R.id.k) {
      flag = 32;
    } else if (id == R.id.l) {
      flag = 64;
    } else if (id == R.id.V) {
      flag = 128;
    } else if (id == R.id.W) {
      flag = 256;
    } else if (id == R.id.s) {
      flag = 512;
    } else if (id == R.id.S) {
      flag = 1024;
      enable = !isChecked;
    } else if (id == R.id.A) {
      flag = 2048;
      enable = !isChecked;
    } else if (id == R.id.C) {
      flag = 4;
      enable = !isChecked;
    } else {
      return;
    }
    setFlag(flag, enable);
  }

  @Override public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
    // A tag set by setSpinnerSelectionSilently or at setup marks a selection made by the code
    // itself. That callback is consumed and ignored.
    if (consumeProgrammaticTag(parent)) return;

    final StyleSettings current = getCurrentStyle();
    final int viewId = parent.getId();
    // The general page's spinner position is stored directly as colorStyle, and position 0 is the
    // unnumbered first entry.
    if (viewId == R.id.iIiI) {
      if (current != null && current.colorStyle != position) {
        current.colorStyle = position;
        scheduleStyleSave(current, 50);
      }
    } else if (viewId == R.id.N) {
      // The style spinner moves the pager only when it is on a different page, which avoids a loop
      // with the page listener that syncs the spinner.
      if (stylePager != null) {
        if (stylePager.getCurrentItem() != position) selectStyle(position);
      }
    } else if (viewId == R.id.j) {
      if (current != null && current.borderStyle != position) {
        current.borderStyle = position;
        scheduleStyleSave(current, 50);
      }
    } else if (viewId == R.id.U) {
      if (current != null && current.fontStyle != position) {
        current.fontStyle = position;
        scheduleStyleSave(current, 50);
      }
    } else if (viewId == R.id.i) {
      if (current != null && current.shapeStyle != position) {
        current.shapeStyle = position;
        scheduleStyleSave(current, 50);
      }
    }
  }

  /** @return true if the selection was set programmatically, clearing the marker tag */
  protected static boolean consumeProgrammaticTag(AdapterView<?> parent) {
    // Any non-null tag counts as a marker and is cleared, so exactly one following callback is
    // swallowed.
    if (parent.getTag() != null) {
      parent.setTag(null);
      return true;
    }
    return false;
  }

  /**
   * A shared marker object. consumeProgrammaticTag checks only for non-null, not for this object.
   */
  private Object spinnerTagMarker = new Object();

  protected final boolean setSpinnerSelectionSilently(Spinner spinner, int position) {
    // The tag is set only when the position really changes, because setting the same position
    // produces no callback and a leftover tag would swallow the user's next selection.
    if (spinner.getSelectedItemPosition() != position) {
      spinner.setTag(spinnerTagMarker);
      spinner.setSelection(position);
      return true;
    }
    return false;
  }

  @Override public void onNothingSelected(AdapterView<?> parent) {
  }

  /**
   * Builds one OptionsFragment per layout id. The page count comes from the title array, which
   * onCreate checked has the same length.
   */
  final class OptionsPagerAdapter extends FragmentPagerAdapter {
    public OptionsPagerAdapter(FragmentManager fm) {
      super(fm);
    }

    @Override public final Fragment getItem(int position) {
      return OptionsFragment.newInstance(optionLayoutIds[position], position);
    }

    @Override public final int getCount() {
      return optionTitleIds.length;
    }

    @Override public final CharSequence getPageTitle(int position) {
      // Titles are upper-cased with the default locale before being handed to the indicator.
      return getString(optionTitleIds[position]).toUpperCase(Locale.getDefault());
    }
  }

  /**
   * The fragment keeps its inflated view in pageView, which updateTextSizes reads to push values
   * into the controls. The layout id and page index travel in the arguments so re-created
   * fragments rebuild the same page.
   */
  public static class OptionsFragment extends Fragment {
    /**
     * The arguments are sized for the two entries, layout id and index.
     */
    public static OptionsFragment newInstance(int optionsPageLayout, int index) {
      final OptionsFragment f = new OptionsFragment();
      final Bundle args = new Bundle(2);
      args.putInt("layoutId", optionsPageLayout);
      args.putInt("index", index);
      f.setArguments(args);
      return f;
    }

    /**
     * The view is inflated without attaching it and handed to the activity for listener setup.
     * onResume later fills in the current style's values.
     */
    @Override public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      final Bundle args = getArguments();
      pageView = (ViewGroup) inflater.inflate(args.getInt("layoutId"), container, false);
      ((BaseWidgetConfigure) getActivity()).setupPageViews(pageView, args.getInt("index"));
      return pageView;
    }

    /**
     * Clearing the outgoing bundle stores no view state for the page, so controls are filled only
     * from the current style by refreshPage.
     */
    @Override public final void onSaveInstanceState(Bundle savedInstanceState) {
      savedInstanceState.clear();
    }

    /**
     * Each time the page resumes, the controls are refreshed from whatever style is current at
     * that moment.
     */
    @Override public final void onResume() {
      super.onResume();
      final Bundle args = getArguments();
      ((BaseWidgetConfigure) getActivity()).refreshPage(args.getInt("index"));
    }

    ViewGroup pageView;
  }

  /**
   * Used when an options page resumes or is selected, refreshing that page from the current style.
   */
  protected final void refreshPage(int index) {
    final StyleSettings style = getCurrentStyle();
    updateTextSizes(index, style);
  }
  /**
   * Refreshes only the options page currently shown. The others catch up when they are selected or
   * resumed.
   */
  protected final void refreshOptionsPage(StyleSettings style) {
    updateTextSizes(optionsPager.getCurrentItem(), style);
  }

  private void updateTextSizes(int index, StyleSettings style) {
    // The fragment for the index is taken from the adapter. If its view has not been created yet,
    // nothing is refreshed.
    final ViewGroup pageView = ((OptionsFragment) optionsPagerAdapter.instantiateItem(optionsPager, index)).pageView;
    if (pageView != null) {
      int pageIndex = index;
      switch (pageIndex) {
        // Each page's controls are set under suppression so listeners do not write the same values
        // back.
        case 0: setSuppressed(true);
        ((SeekBar) pageView.findViewById(R.id.iiii)).setProgress(Color.alpha(style.primaryColor));
        ((SeekBar) pageView.findViewById(R.id.I)).setProgress(style.shadowAlpha);

        tintSwatch(style.primaryColor, bgColorSwatch);
        bindFlagCheckBox(style, pageView, R.id.s, 512);
        Spinner colorStyle = (Spinner) pageView.findViewById(R.id.iIiI);
        if (colorStyle != null) {
          setSpinnerSelectionSilently(colorStyle, style.colorStyle);
        }
        setSuppressed(false);
        break;
        case 1: setSuppressed(true);
        tintSwatch(style.textColor, textColorSwatch);
        Spinner s = (Spinner) pageView.findViewById(R.id.j);
        if (s != null) {
          setSpinnerSelectionSilently(s, style.borderStyle);
        }
        s = (Spinner) pageView.findViewById(R.id.U);
        if (s != null) {
          setSpinnerSelectionSilently(s, style.fontStyle);
        }
        s = (Spinner) pageView.findViewById(R.id.i);
        if (s != null) {
          // A shapeStyle beyond the spinner's entries falls back to 0. For example, 5 with three
          // entries selects entry 0.
          if (style.shapeStyle < s.getAdapter().getCount()) {
            setSpinnerSelectionSilently(s, style.shapeStyle);
          } else {
            setSpinnerSelectionSilently(s, 0);
          }
        }


        bindFlagCheckBox(style, pageView, R.id.k, 32);
        bindFlagCheckBox(style, pageView, R.id.V, 128);
        bindFlagCheckBox(style, pageView, R.id.l, 64);
        bindFlagCheckBox(style, pageView, R.id.W, 256);

        // These two boxes use the inverted display, matching the inverted handling of bits 1024
        // and 2048 in onCheckedChanged.
        bindFlagCheckBoxInverted(style, pageView, R.id.S, 1024, true);
        bindFlagCheckBoxInverted(style, pageView, R.id.A, 2048, true);
        setSuppressed(false);
        break;
        case 2: {
          refreshAdvancedPage(style, pageView);
          break;
        }
        default:
          break;
      }
    }
  }
  private void selectStyle(int styleIndex) {
    // Out-of-range indices and a missing list are ignored, so stale spinner positions after a
    // removal do nothing.
    if (styles == null || styleIndex < 0 || styleIndex >= styles.size()) {
      return;
    }
    final StyleSettings style = styles.get(styleIndex);
    if (style != null) {
      // Suppression covers the pager move, so stylePageListener skips its own spinner sync and
      // delayed apply for this change.
      setSuppressed(true);

      stylePager.setCurrentItem(styleIndex, true);
      // After 200 ms, the options page is refreshed for whatever page the pager then shows, and a
      // one-second preference save is scheduled.
      uiHandler.postDelayed(new Runnable() {
          @Override public final void run() {
          final StyleSettings style = styles.get(stylePager.getCurrentItem());
          refreshOptionsPage(style);
          scheduleDelayedSave();
        }
      }, 200);

      setSuppressed(false);
    }
  }

  /**
   * The color-style spinner gets colorStyleCount + 1 entries: a fixed first label then numbered
   * labels from 1. With the default of 8 that is nine entries, and positions map directly to
   * colorStyle.
   */
  protected void setupGeneralPage(ViewGroup content) {
    Resources r = getResources();
    bindColorButton(content.findViewById(R.id.IiIi), bgColorSwatch);
    ((SeekBar) content.findViewById(R.id.iiii)).setOnSeekBarChangeListener(this);
    ((SeekBar) content.findViewById(R.id.I)).setOnSeekBarChangeListener(this);
    ((CheckBox) content.findViewById(R.id.s)).setOnCheckedChangeListener(this);

    Spinner spinner = (Spinner) content.findViewById(R.id.iIiI);
    if (spinner != null) {
      List<String> options = new ArrayList<String>(colorStyleCount + 1);
      options.add(r.getString(R.string.IIII));
      for (int i = 1; i <= colorStyleCount; i++) {
        options.add(r.getString(R.string.Il1L, i));
      }
      ArrayAdapter adapter = new ArrayAdapter<String>(this, R.layout.B, options);
      adapter.setDropDownViewResource(R.layout.A);
      spinner.setAdapter(adapter);
      // The tag makes the first selection callback, fired when the adapter is attached, a no-op.
      spinner.setTag(new Object());
      spinner.setOnItemSelectedListener(this);
    }
  }

  /**
   * Shows a checkbox as checked when the bit is set in the style's flags.
   */
  protected static void bindFlagCheckBox(StyleSettings style, ViewGroup content, int res, int value) {
    bindFlagCheckBoxInverted(style, content, res, value, false);
  }

  /**
   * Sets the check state from one flag bit, or from its absence when inverted is true.
   */
  private static void bindFlagCheckBoxInverted(StyleSettings style, ViewGroup content,
                                               int id, int value, boolean inverted) {
    final CheckBox checkbox = (CheckBox) content.findViewById(id);
    if (inverted) {
      checkbox.setChecked((style.flags & value) == 0);
    } else {
      checkbox.setChecked((style.flags & value) != 0);
    }
    // Jumps the checkbox's drawable straight to its new state, so page refreshes do not animate
    // every box.
    checkbox.jumpDrawablesToCurrentState();
  }

  /**
   * The adapter's fragment map is keyed by page position. No preview is rebuilt if the current
   * page's fragment is not registered.
   */
  protected final void refreshCurrentPreview() {
    WidgetStyleFragment current = (WidgetStyleFragment) stylePagerAdapter.fragments.get(stylePager.getCurrentItem());
    if (current != null) {
      refreshWidgetPreview(stylePager.getCurrentItem(), current, true);
    }
  }

  protected final void refreshAllPreviews() {
    // Iterates the registered fragments, passing each key as the style index. Existing views are
    // reapplied rather than rebuilt.
    for (int idx = 0; idx < stylePagerAdapter.fragments.size(); idx++) {
      WidgetStyleFragment current = (WidgetStyleFragment) stylePagerAdapter.fragments.valueAt(idx);
      if (current != null) {
        refreshWidgetPreview(stylePagerAdapter.fragments.keyAt(idx), current, false);
      }
    }
  }

  /**
   * The frame is sized to the computed widget size, where -1 equals MATCH_PARENT until
   * updateWidgetSize runs. The provider builds RemoteViews from the current player state and the
   * style at idx. The first call inflates the views, later calls reapply, and recreate forces a
   * fresh inflate.
   */
  public final void refreshWidgetPreview(int idx, WidgetStyleFragment content, boolean recreate) {
    final ViewGroup interactiveWidgetFrame = (ViewGroup) content.pageView.findViewById(R.id.Y);
    ViewGroup.MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams) interactiveWidgetFrame.getLayoutParams();
    layoutParams.height = widgetHeightPx;
    layoutParams.width = widgetWidthPx;

    interactiveWidgetFrame.setLayoutParams(layoutParams);

    Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

      PlayerState playerState = widgetProvider.getNotifier(this).readState(this);
      // The state is stamped with the current time and marked for refresh before being passed to
      // the provider.
      playerState.timestamp = System.currentTimeMillis();
      playerState.refresh = true;
      BaseWidgetProvider.WidgetInfo options = new BaseWidgetProvider.WidgetInfo();

      final StyleSettings style = styles.get(idx);
      RemoteViews views = widgetProvider.createRemoteViews(this, playerState, style, options);

      if (recreate) {
        interactiveWidgetFrame.removeAllViews();
      }

      try {
        // An empty frame gets a new inflated widget view. Otherwise the new RemoteViews are
        // applied onto the existing child, and failures are logged without disturbing the page.
        if (interactiveWidgetFrame.getChildCount() == 0) {
          View v = views.apply(this, interactiveWidgetFrame);
          interactiveWidgetFrame.addView(v);
        } else {
          views.reapply(this, interactiveWidgetFrame.getChildAt(0));
        }
      } catch (Exception e) {
        Log.e("BaseWidgetConfigure", "", e);
      }

  }

  /**
   * Returns null when the current page's fragment is not registered with the adapter.
   */
  public final ViewGroup getCurrentPageView() {
    final WidgetStyleFragment style_line = (WidgetStyleFragment) stylePagerAdapter.fragments.get(stylePager.getCurrentItem());
    return style_line != null ? style_line.pageView : null;
  }

  /**
   * Returns null only before the pager or list exists. Otherwise it indexes the list by the pager
   * position, which relies on the two staying in step.
   */
  public final StyleSettings getCurrentStyle() {
    return stylePager != null && styles != null ? styles.get(stylePager.getCurrentItem()) : null;
  }

  @Override protected void onStart() {
    // Suppression is raised before the activity restarts its views and is released in onResume, so
    // restored control states do not reach the listeners.
    setSuppressed(true);
    final Intent serviceIntent = new Intent().setComponent(PlayerConstants.PLAYER_SERVICE);
    // Binding with BIND_AUTO_CREATE creates the player service if needed. The explicit start is
    // attempted too, and its failure is only logged.
    bindService(serviceIntent, serviceConnection, BIND_AUTO_CREATE | BIND_IMPORTANT);
    try {
      startService(serviceIntent);
    } catch (Throwable e) {
      Log.w("BaseWidgetConfigure", "", e);
    }

    super.onStart();
  }

  @Override protected void onStop() {
    try {
      // Unbinding a connection that is not bound throws IllegalArgumentException, which is logged
      // and ignored.
      unbindService(serviceConnection);
    } catch (IllegalArgumentException e) {
      Log.e("BaseWidgetConfigure", "", e);
    }

    super.onStop();
  }

  /**
   * The callbacks do nothing. The binding is used only to create the service and keep it bound
   * while the screen is started.
   */
  @NonNull protected final ServiceConnection serviceConnection = new ServiceConnection() {
    public final void onServiceConnected(ComponentName name, IBinder service) {
    }

    public final void onServiceDisconnected(ComponentName name) {
    }
  };

  /**
   * Counts status broadcasts and starts refreshing every preview from the fourth one on. The
   * counter is not reset in this class, so after a pause and resume, broadcasts refresh right
   * away.
   */
  private BroadcastReceiver statusReceiver = new BroadcastReceiver() {
    @Override
    public void onReceive(Context context, Intent intent) {
      // the first broadcasts are skipped
      if (! isFinishing()) {
        // Post-increment means the broadcasts seen at counts 0, 1 and 2 are skipped, and the
        // fourth broadcast is the first that refreshes.
        if (statusUpdateCount++ >= 3) {
          refreshAllPreviews();
        }
      }
    }
  };

  /**
   * Releases the suppression raised in onStart and registers for the player's status, album-art
   * and playing-mode broadcasts and for media removal.
   */
  @Override protected void onResume() {
    setSuppressed(false);
    super.onResume();

    IntentFilter filter = new IntentFilter();

    filter.addAction("com.lanvobex.audioplayer.STATUS_CHANGED");
    filter.addAction("com.lanvobex.audioplayer.AA_CHANGED");
    filter.addAction("com.lanvobex.audioplayer.PLAYING_MODE_CHANGED");
    filter.addAction(Intent.ACTION_MEDIA_REMOVED);
    registerReceiver(statusReceiver, filter);
  }

  /**
   * Unregistering is wrapped in a try because it throws when the receiver is not registered. Any
   * exception is ignored.
   */
  @Override protected void onPause() {
    try { unregisterReceiver(statusReceiver); } catch (Exception e) {
    }
    super.onPause();
  }

  /**
   * Page changes while not suppressed sync the spinner silently, refresh the options page after
   * 300 ms, and schedule a one-second save. Quick swipes collapse into one refresh because the
   * pending task is cancelled first.
   */
  private ViewPager.OnPageChangeListener stylePageListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override
    public final void onPageSelected(int position) {
      if (!isSuppressed()) {
        selectStyleInSpinner(position);
        uiHandler.removeCallbacks(applyStyleTask);
        uiHandler.postDelayed(applyStyleTask, 300);
        scheduleDelayedSave();
      }
    }
  };

  /**
   * Selecting an options page refreshes it from the current style, since only the visible page is
   * refreshed after style changes.
   */
  private ViewPager.OnPageChangeListener optionsPageListener = new ViewPager.SimpleOnPageChangeListener() {
    @Override public final void onPageSelected(int position) {
      refreshPage(position);
    }
  };

  /**
   * Saving and updating the widget happen before the default back handling.
   */
  @Override public void onBackPressed() {
    saveAndFinish();
    super.onBackPressed();
  }

  /**
   * Keeps the action bar spinner on the pager's page without triggering selectStyle.
   */
  protected final void selectStyleInSpinner(int position) {
    if (styleSpinner != null) {
      setSpinnerSelectionSilently(styleSpinner, position);
    }
  }

  /**
   * Refreshes the options page for the pager's current position when the debounce posted by
   * stylePageListener fires.
   */
  protected Runnable applyStyleTask = new Runnable() {
    @Override public final void run() {
      int position = stylePager.getCurrentItem();
      final StyleSettings style = styles.get(position);
      refreshOptionsPage(style);
    }
  };

  /**
   * Id of the color button whose picker is open, or -1 when none is.
   */
  protected int pendingDialogId = -1;

  /**
   * Nesting depth: each true call adds one and each false call removes one, floored at zero. For
   * example, onStart raises it to 1, onRestoreInstanceState goes to 2 and back to 1, and onResume
   * returns it to 0.
   */
  private int suppressDepth; // general 'suppress notifications' depth

  protected final void setSuppressed(boolean suppressed) {
    if (suppressed) {
      suppressDepth += 1;
    } else {
      suppressDepth -= 1;
      // The floor lets release calls outnumber raises, as with onResume after an unsuppressed
      // start, without leaving a negative depth.
      if (suppressDepth < 0) {
        suppressDepth = 0;
      }
    }
  }

  /**
   * Checked by the checkbox and style page listeners before they act on a change.
   */
  protected final boolean isSuppressed() {
    return suppressDepth > 0;
  }

  /**
   * Layout inflated into the root container in onCreate and moved in front of the shared views.
   */
  protected int layoutResId;
  /**
   * Raw JSON resource holding the default style list. A value of 0 skips defaults and saved files
   * entirely.
   */
  protected int configResId;

  /**
   * The action bar spinner, with one entry per style in the same order as the pager.
   */
  protected Spinner styleSpinner;
  /**
   * Adapter over the live styles list, so list changes show up after notifyDataSetChanged.
   */
  protected ArrayAdapter<StyleSettings> styleAdapter;

  /**
   * Tracks the panel's shown state, so expand and collapse act only on a real change.
   */
  private boolean advancedShown;
  private Button advancedToggle;

  /**
   * Preview frame size in pixels, computed by updateWidgetSize. -1 leaves the frame matching its
   * parent.
   */
  protected int widgetHeightPx = -1, widgetWidthPx = -1;
  /**
   * Status broadcasts received so far, compared against 3 in statusReceiver.
   */
  protected int statusUpdateCount;

  private ViewPager optionsPager;
  private OptionsPagerAdapter optionsPagerAdapter;
  private ViewGroup advancedPanel;
  private ViewGroup optionsContainer;
  private ViewGroup rootContainer;

  // number of numbered entries in the color style spinner
  protected int colorStyleCount = 8;

  /**
   * True when a draft from the widget's saved preferences was added, which shortens the
   * confirmation toast.
   */
  private boolean draftPending;

  /**
   * Provider used to load defaults, build previews, resolve flag constants and update the widget.
   */
  protected BaseCommonWidgetProvider widgetProvider;

  /** The provider this screen configures; the cover screens hand their own. */
  public BaseCommonWidgetProvider createProvider() {
    return widgetProvider;
  }

  /**
   * Preferences from WidgetNotifier that hold each widget's style keys and the "advanced" panel
   * state.
   */
  protected SharedPreferences prefs;
  /**
   * Swatch for the background color button, shared by tintSwatch calls from the bg seek bar, the
   * picker and page refreshes.
   */
  private ColorSwatchDrawable bgColorSwatch;
  private ColorSwatchDrawable textColorSwatch;
  private ColorSwatchDrawable iconsColorSwatch;

  private PageIndicator optionsPageIndicator;

  protected int appWidgetId;

  protected ViewPager stylePager;
  private PageIndicator stylePageIndicator;
  protected WidgetStylePagerAdapter stylePagerAdapter;

  private Menu optionsMenu;
  private ShareActionProvider shareProvider;
  private Intent shareIntent;

  /**
   * Created with the activity on the main thread, so every delayed task here runs on the UI thread
   * and can touch views.
   */
  protected Handler uiHandler = new Handler();

  /**
   * Package that getIdentifier searches when JSON refers to resources with "@".
   */
  private String resourcePackage;
}
