/*
 * Builds the RemoteViews tree for a family of home-screen player widgets from one WidgetUpdateData
 * snapshot. buildRemoteViews reloads the widget's appearance from shared preferences. It also
 * fetches or creates that widget's WidgetState in a process-wide static map, then hands both to
 * buildViews. buildViews runs a fixed chain of bind steps: button images and command intents,
 * text-row layouts picked by style, font bits and text brightness, track text and sizes, category
 * icon, repeat and shuffle controls, subclass extras, album art, and click handlers. Subclasses
 * supply the root layout, the art frame id, font sizes, extras and the configure activity class,
 * and can override most bind steps.
 */
package com.lanvobex.audioplayer.widgetpackcommon;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.util.TypedValue;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.widgetpackcommon.util.IconResolver;
import com.lanvobex.poweramp.api.PlayerApi;
import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetProvider;
import com.lanvobex.poweramp.widgetpackcommon.BaseWidgetUpdaterService;
import com.lanvobex.poweramp.widgetpackcommon.WidgetUpdateData;

import java.util.Arrays;

/**
 * Base for concrete widget providers; subclasses must implement the art frame id, extras binding,
 * font sizes and name, and set mConfigClass before the first build on API 8 and newer.
 */
public abstract class CommonWidgetProvider extends BaseWidgetProvider {

	/**
	 * Bits tested against WidgetAppearance.flags, not mFlags; masking with FLAG_FONT_BOLDITALIC or
	 * FLAG_TITLE_FONT_BOLDITALIC leaves one of four values, which buildViews maps to a layout.
	 */
	public static final int FLAG_TYPE_IMAGE = 0x4;
	public static final int FLAG_FLAT = 0x8;
	public static final int FLAG_META = 0x10;
	public static final int FLAG_FONT_ITALIC = 0x40;
	public static final int FLAG_FONT_BOLD = 0x20;
	public static final int FLAG_FONT_BOLDITALIC = FLAG_FONT_BOLD | FLAG_FONT_ITALIC;
	public static final int FLAG_TITLE_FONT_BOLD = 0x80;
	public static final int FLAG_TITLE_FONT_ITALIC = 0x100;
	public static final int FLAG_TITLE_FONT_BOLDITALIC = FLAG_TITLE_FONT_BOLD | FLAG_TITLE_FONT_ITALIC;

	public static final int FLAG_META_BG = 0x200;

	public static final int FONT_FAMILY_SANS_SERIF = 0;
	public static final int FONT_FAMILY_SERIF = 1;
	public static final int FONT_FAMILY_MONOSPACE = 2;
	public static final int FONT_FAMILY_SANS_SERIF_LIGHT = 3;
	public static final int FONT_FAMILY_SANS_SERIF_THIN = 4;
	public static final int FONT_FAMILY_SANS_SERIF_CONDENSED = 5;

	/**
	 * Ascending indices 0 to 10 with NORMAL at 3, of the kind getFontSize receives through
	 * titleFontSize and metaFontSize.
	 */
	public static final int FONT_INDEX_SMALL_3 = 0;
	public static final int FONT_INDEX_SMALL_2 = 1;
	public static final int FONT_INDEX_SMALL_1 = 2;
	public static final int FONT_INDEX_NORMAL = 3;
	public static final int FONT_INDEX_BIG_1 = 4;
	public static final int FONT_INDEX_BIG_2 = 5;
	public static final int FONT_INDEX_BIG_3 = 6;
	public static final int FONT_INDEX_BIG_4 = 7;
	public static final int FONT_INDEX_BIG_5 = 8;
	public static final int FONT_INDEX_BIG_6 = 9;
	public static final int FONT_INDEX_BIG_7 = 10;

	/**
	 * Preference keys are stored per widget as the widget id followed by the key, so widget 42
	 * keeps its colors under "42colors"; removePrefs deletes them the same way.
	 */
	public static final String PREF_STYLE_BITS = "style_bits";
	public static final String PREF_FLAGS = "flags";
	public static final String PREF_COLORS = "colors";
	public static final String PREF_FONT_FAMILY = "font_family";

	/**
	 * Only STYLE_1 to STYLE_5 have their own layout sets in buildViews; STYLE_NO_BG, STYLE_6 to
	 * STYLE_8 and any other value all take the default set.
	 */
	public static final int STYLE_NO_BG = 0;
	public static final int STYLE_1 = 1;
	public static final int STYLE_2 = 2;
	public static final int STYLE_3 = 3;
	public static final int STYLE_4 = 4;
	public static final int STYLE_5 = 5;
	public static final int STYLE_6 = 6;
	public static final int STYLE_7 = 7;
	public static final int STYLE_8 = 8;

	/**
	 * Extra name and value put on the show-list intent only when the player reports an API version
	 * below 200.
	 */
	public static final String V140_LIST_TYPE = "list_type";
	public static final int V140_LIST_NOW_PLAYING = 1;

	/**
	 * Static and keyed by widget id, so WidgetState, including lastAlbumArtVersion, survives
	 * across builds and is shared by every provider instance in the process; entries are created
	 * on demand in buildRemoteViews.
	 */
	protected final static SparseArray sProviderStates = new SparseArray(2);

	public static boolean sAaEnabled;

	/**
	 * Created lazily in buildViews; bindCategoryIcon uses it without a null check and so relies on
	 * that, while bindControls only sets the mode images when it is non-null.
	 */
	protected static IconResolver sIconResolver;

	/**
	 * Set together with sIconResolver on the first build; every RemoteViews built here, nested
	 * rows and art included, is created with this package name.
	 */
	protected static String sPackageName;

	/**
	 * Scratch array reused across builds for Color.colorToHSV; only index 2, the value component,
	 * is read.
	 */
	private float[] mHsvBuffer = new float[3];

	/**
	 * Root layout that getLayoutId returns unless a subclass overrides that method.
	 */
	protected int mDefaultLayoutId;

	/**
	 * Layout inflated to hold the album art image; bindAlbumArt logs and gives up when this is 0.
	 */
	protected int mAaLayout = R.layout.P;

	// Text rows to show: 0x2 artist, 0x4 album, 0x8 artist - album line, 0x10 list position
	protected int mFlags;

	/**
	 * Activity class opened by the configure click; on API 8 and newer bindButtons calls getName
	 * on it, so it must not be null there.
	 */
	protected Class mConfigClass;

	/**
	 * Subtracted from the meta size for the list-position row before scaling, e.g. meta size 14
	 * gives 12.
	 */
	protected float mTextSizeOffset = 2; 

	/**
	 * Null until isSupportedLauncher first finishes on API 14 or newer; afterwards holds its
	 * answer for the rest of the process.
	 */
	private static Boolean sSupportedCache;
	/**
	 * Compared case-insensitively against the start of Build.MODEL, only when the manufacturer
	 * string matches.
	 */
	private static final String[] sSamsungModelPrefixes = { "gt-", "sgh", "shw", "sc", "isw" };
	// Sorted, searched with Arrays.binarySearch
	private static final String[] sKnownLauncherAffinities = { "com.gtp.nextlauncher", "com.sec.android.app.launcher", "com.sec.android.app.twlauncher" };

	/**
	 * Dropping every state makes the next build create a fresh WidgetState, so its art version
	 * comparison starts over.
	 */
	public static void clearStates() {
		sProviderStates.clear();
	}

	/**
	 * Clears the four keys of every deleted widget through one editor and writes them with a
	 * synchronous commit before the base class handles the deletion.
	 */
	@Override
	public void onDeleted(Context context, int[] appWidgetIds) {
		SharedPreferences.Editor ed = BaseWidgetUpdaterService.getPreferences(context).edit();
		for(int appWidgetId : appWidgetIds) {
			removePrefs(ed, appWidgetId);
		}
		ed.commit();

		super.onDeleted(context, appWidgetIds);
	}

	/**
	 * Subclasses that store more keys can override this; calling super keeps these four removed as
	 * well.
	 */
	protected void removePrefs(SharedPreferences.Editor ed, int appWidgetId) {
		ed.remove(appWidgetId + PREF_COLORS);
		ed.remove(appWidgetId + PREF_FLAGS);
		ed.remove(appWidgetId + PREF_STYLE_BITS);
		ed.remove(appWidgetId + PREF_FONT_FAMILY);
	}

	/**
	 * Final so every widget in the pack is updated by the same updater service, named by class
	 * inside the running package.
	 */
	@Override
	protected final ComponentName getUpdaterComponent(Context context) {
		return new ComponentName(context.getPackageName(), "com.lanvobex.audioplayer.widgetpackcommon.WidgetUpdaterService");
	}

	/**
	 * Factory hook used by loadViewState; override to return a WidgetAppearance subclass that
	 * loads more settings.
	 */
	protected WidgetAppearance createViewState() {
		return new WidgetAppearance();
	}

	protected int getLayoutId(Context context) {
		return mDefaultLayoutId;
	}

	/**
	 * Appearance is read from prefs again on every call, so a settings change shows on the next
	 * update without extra caching.
	 */
	@Override
	public final RemoteViews buildRemoteViews(Context context, WidgetUpdateData update, SharedPreferences prefs, int appWidgetId) {
		WidgetAppearance appearance = loadViewState(context, prefs, appWidgetId);

		BaseWidgetProvider.WidgetState state = (BaseWidgetProvider.WidgetState)sProviderStates.get(appWidgetId);
		if(state == null) {
			state = new BaseWidgetProvider.WidgetState();
			state.appWidgetId = appWidgetId;
			sProviderStates.put(appWidgetId, state);
		}

		return buildViews(context, update, appearance, state);
	}


	/**
	 * Order matters: the row RemoteViews must exist before bindTextSizes, the frame id from
	 * getFlipperLayoutId feeds bindAlbumArt, and the title is always added while the other rows
	 * depend on mFlags and track info.
	 */
	public final RemoteViews buildViews(final Context context, final WidgetUpdateData update, final WidgetAppearance appearance, final BaseWidgetProvider.WidgetState state) {
		// First build in the process creates the shared icon resolver and caches the package name.
		if(sIconResolver == null) {
			context.getApplicationContext();
			sIconResolver = new IconResolver();
			sPackageName = context.getPackageName();
		}

		String packageName = sPackageName;

		int layoutId = getLayoutId(context);

		final RemoteViews views = new RemoteViews(packageName, layoutId);

		bindButtons(context, update, appearance, views, state);

		final int fontColor = appearance.textColor;

		// Value 0.5 or more counts as bright: white 0xFFFFFFFF has value 1.0 and takes the first
		// layout of each pair, while 0xFF333333 has value 0.2 and takes the second.
		Color.colorToHSV(fontColor, mHsvBuffer);

		final boolean isBrightFg = mHsvBuffer[2] >= 0.50f;

		int titleLayoutId;
		int row1LayoutId;

		// Body rows follow the FLAG_FONT bits and the title follows the FLAG_TITLE_FONT bits, but
		// both draw from the same pairs; e.g. STYLE_2 with flags 0x20|0x100 gives rows l1ll or
		// lll1 and the title l1l1 or l1li.
		switch (appearance.style) {
			case STYLE_1:
				switch(appearance.flags & CommonWidgetProvider.FLAG_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_FONT_BOLDITALIC:
						row1LayoutId = isBrightFg? R.layout.F: R.layout.G;
						break;
					case CommonWidgetProvider.FLAG_FONT_BOLD:
						row1LayoutId = isBrightFg? R.layout.D: R.layout.E;
						break;
					case CommonWidgetProvider.FLAG_FONT_ITALIC:
						row1LayoutId = isBrightFg? R.layout.H: R.layout.I;
						break;
					default:
						row1LayoutId = isBrightFg? R.layout.J: R.layout.K;
						break;
				}

				switch(appearance.flags & CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC:
						titleLayoutId = isBrightFg? R.layout.F: R.layout.G;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLD:
						titleLayoutId = isBrightFg? R.layout.D: R.layout.E;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_ITALIC:
						titleLayoutId = isBrightFg? R.layout.H: R.layout.I;
						break;
					default:
						titleLayoutId = isBrightFg? R.layout.J: R.layout.K;
						break;
				}
				break;
			case STYLE_2:
				switch(appearance.flags & CommonWidgetProvider.FLAG_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_FONT_BOLDITALIC:
						row1LayoutId = isBrightFg? R.layout.l11l: R.layout.ll11;
						break;
					case CommonWidgetProvider.FLAG_FONT_ITALIC:
						row1LayoutId = isBrightFg? R.layout.l1l1: R.layout.l1li;
						break;
					case CommonWidgetProvider.FLAG_FONT_BOLD:
						row1LayoutId = isBrightFg? R.layout.l1ll: R.layout.lll1;
						break;
					default:
						row1LayoutId = isBrightFg? R.layout.l111: R.layout._0x0;
						break;
				}

				switch(appearance.flags & CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC:
						titleLayoutId = isBrightFg? R.layout.l11l: R.layout.ll11;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_ITALIC:
						titleLayoutId = isBrightFg? R.layout.l1l1: R.layout.l1li;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLD:
						titleLayoutId = isBrightFg? R.layout.l1ll: R.layout.lll1;
						break;
					default:
						titleLayoutId = isBrightFg? R.layout.l111: R.layout._0x0;
						break;
				}
				break;
			case STYLE_3:
				switch(appearance.flags & CommonWidgetProvider.FLAG_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_FONT_BOLDITALIC:
						row1LayoutId = isBrightFg? R.layout.p: R.layout.q;
						break;
					case CommonWidgetProvider.FLAG_FONT_ITALIC:
						row1LayoutId = isBrightFg? R.layout.r: R.layout.s;
						break;
					case CommonWidgetProvider.FLAG_FONT_BOLD:
						row1LayoutId = isBrightFg? R.layout.n: R.layout.o;
						break;
					default:
						row1LayoutId = isBrightFg? R.layout.t: R.layout.u;
						break;
				}

				switch(appearance.flags & CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC:
						titleLayoutId = isBrightFg? R.layout.p: R.layout.q;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_ITALIC:
						titleLayoutId = isBrightFg? R.layout.r: R.layout.s;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLD:
						titleLayoutId = isBrightFg? R.layout.n: R.layout.o;
						break;
					default:
						titleLayoutId = isBrightFg? R.layout.t: R.layout.u;
						break;
				}
				break;
			case STYLE_4:
				switch(appearance.flags & CommonWidgetProvider.FLAG_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_FONT_BOLDITALIC:
						row1LayoutId = isBrightFg? R.layout.x: R.layout.y;
						break;
					case CommonWidgetProvider.FLAG_FONT_ITALIC:
						row1LayoutId = isBrightFg? R.layout.z: R.layout.A;
						break;
					case CommonWidgetProvider.FLAG_FONT_BOLD:
						row1LayoutId = isBrightFg? R.layout.v: R.layout.w;
						break;
					default:
						row1LayoutId = isBrightFg? R.layout.B: R.layout.C;
						break;
				}

				switch(appearance.flags & CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC:
						titleLayoutId = isBrightFg? R.layout.x: R.layout.y;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_ITALIC:
						titleLayoutId = isBrightFg? R.layout.z: R.layout.A;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLD:
						titleLayoutId = isBrightFg? R.layout.v: R.layout.w;
						break;
					default:
						titleLayoutId = isBrightFg? R.layout.B: R.layout.C;
						break;
				}
				break;
			case STYLE_5:
				switch(appearance.flags & CommonWidgetProvider.FLAG_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_FONT_BOLDITALIC:
						row1LayoutId = isBrightFg? R.layout.h: R.layout.i;
						break;
					case CommonWidgetProvider.FLAG_FONT_ITALIC:
						row1LayoutId = isBrightFg? R.layout.j: R.layout.k;
						break;
					case CommonWidgetProvider.FLAG_FONT_BOLD:
						row1LayoutId = isBrightFg? R.layout.f: R.layout.g;
						break;
					default:
						row1LayoutId = isBrightFg? R.layout.l: R.layout.m;
						break;
				}

				switch(appearance.flags & CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC:
						titleLayoutId = isBrightFg? R.layout.h: R.layout.i;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_ITALIC:
						titleLayoutId = isBrightFg? R.layout.j: R.layout.k;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLD:
						titleLayoutId = isBrightFg? R.layout.f: R.layout.g;
						break;
					default:
						titleLayoutId = isBrightFg? R.layout.l: R.layout.m;
						break;
				}
				break;
			// Taken for STYLE_NO_BG, STYLE_6 to STYLE_8 and any unknown style value.
			default:
				switch(appearance.flags & CommonWidgetProvider.FLAG_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_FONT_BOLDITALIC:
						row1LayoutId = isBrightFg? R.layout.enum__2: R.layout.a;
						break;
					case CommonWidgetProvider.FLAG_FONT_ITALIC:
						row1LayoutId = isBrightFg? R.layout.b: R.layout.c;
						break;
					case CommonWidgetProvider.FLAG_FONT_BOLD:
						row1LayoutId = isBrightFg? R.layout.true_: R.layout.null__2;
						break;
					default:
						row1LayoutId = isBrightFg? R.layout.d: R.layout.e;
						break;
				}
				
				switch(appearance.flags & CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC) {
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLDITALIC:
						titleLayoutId = isBrightFg? R.layout.enum__2: R.layout.a;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_ITALIC:
						titleLayoutId = isBrightFg? R.layout.b: R.layout.c;
						break;
					case CommonWidgetProvider.FLAG_TITLE_FONT_BOLD:
						titleLayoutId = isBrightFg? R.layout.true_: R.layout.null__2;
						break;
					default:
						titleLayoutId = isBrightFg? R.layout.d: R.layout.e;
						break;
				}
				break;
		}

		final String packageName2 = sPackageName;

		RemoteViews title = null;
		RemoteViews row1 = null;
		RemoteViews row2 = null;
		RemoteViews row3 = null;
		RemoteViews row4 = null;

		final int flags = mFlags;

		// Clearing the title container first keeps reapplied actions from appending a second title
		// to views already on screen.
		views.removeAllViews(R.id.ak);

		// Each text line is its own RemoteViews inflated from the chosen layout, colored with the
		// text color and later added into its container.
		title = new RemoteViews(packageName2, titleLayoutId);
		title.setTextColor(R.id.ah, fontColor);

		if ((flags & 0x2) != 0) {
			row1 = new RemoteViews(packageName2, row1LayoutId);
			row1.setTextColor(R.id.ah, fontColor);
		}

		if ((flags & 0x4) != 0) {
			row2 = new RemoteViews(packageName2, row1LayoutId);
			row2.setTextColor(R.id.ah, fontColor);
		}

		// Container e is cleared only when an artist or album row will be added to it; otherwise
		// its layout content is left alone.
		if(row1 != null || row2 != null) {
			views.removeAllViews(R.id.e);
		}

		// Container f is cleared only when the combined line is enabled by bit 0x8.
		if ((flags & 0x8) != 0) {
			views.removeAllViews(R.id.f);
			row3 = new RemoteViews(packageName2, row1LayoutId);
			row3.setTextColor(R.id.ah, fontColor);
		}

		if ((flags & 0x10) != 0) {
			row4 = new RemoteViews(packageName2, row1LayoutId);
			row4.setTextColor(R.id.ah, fontColor);
		}

		// Sizes are applied before any row gets text; rows not enabled by mFlags are passed as
		// null and skipped.
		bindTextSizes(context, update, appearance, views, title, row1, row2, row3, row4);

		final Bundle info = update.trackInfo;

		views.addView(R.id.ak, title);

		// Without track info the title shows string e, the toggle shows the paused image, and rows
		// 1 to 3 are never added to their containers.
		if (info != null) {
			String unknown = context.getString(R.string.d);

			String emptyAlbum = context.getString(R.string.c);

			title.setTextViewText(R.id.ah, textOrDefault(info.getString("title"), context.getString(R.string.b)));

			if (row1 != null) {
				row1.setTextViewText(R.id.ah,
						textOrDefault(info.getString("artist"), unknown));
				views.addView(R.id.e, row1);
			}
			if (row2 != null) {
				String album = info.getString("album");
				row2.setTextViewText(R.id.ah, textOrDefault(album, emptyAlbum));
				views.addView(R.id.e, row2);
			}
			if (row3 != null) {
				// Builds the combined line; the album part is appended only when the "album" key
				// is non-null, e.g. artist "A" and album "B" give "A - B", and a null album gives
				// just "A".
				StringBuilder line_meta_sb = new StringBuilder();
				line_meta_sb.append(textOrDefault(info.getString("artist"), unknown));

				String album = info.getString("album");
				if(album != null) {
					line_meta_sb.append(" - ").append(textOrDefault(album, emptyAlbum));
				}

				row3.setTextViewText(R.id.ah, line_meta_sb.toString());
				line_meta_sb.setLength(0);
				views.addView(R.id.f, row3);
			}

			bindToggleIcon(update.playing, appearance, views);

			// Buttons x and y are disabled while shuffleMode equals 1 and enabled for every other
			// mode; below API 8 the layout's default state stays.
			if(Build.VERSION.SDK_INT >= 8) {
				if(update.shuffleMode == 1) {
					views.setBoolean(R.id.x, "setEnabled", false);
					views.setBoolean(R.id.y, "setEnabled", false);
				} else {
					views.setBoolean(R.id.x, "setEnabled", true);
					views.setBoolean(R.id.y, "setEnabled", true);
				}
			}
		} else {
			title.setTextViewText(R.id.ah, context.getString(R.string.e));

			bindToggleIcon(false, appearance, views);
		}

		// Runs with or without track info; it checks info and row4 itself and always refreshes the
		// list visibility.
		bindPlaylistPosition(update, appearance, views, row4, info);

		bindCategoryIcon(context, update, appearance, views);

		Bundle i = update.trackInfo;

		bindControls(context, update, appearance, views);

		// Asked before extras and art so bindAlbumArt gets the frame to fill; a result of 0 makes
		// bindAlbumArt log and return.
		int frameLayoutId = getFlipperLayoutId(appearance, views);
		bindExtras(appearance, views);
		bindAlbumArt(context, update, appearance, views, frameLayoutId, state);

		bindClickHandlers(context, update, appearance, views);

		return views;
	}

	final WidgetAppearance loadViewState(Context context, SharedPreferences prefs, int appWidgetId) {
		WidgetAppearance appearance = createViewState();
		appearance.load(context, prefs, appWidgetId);
		return appearance;
	}

	protected abstract void bindExtras(WidgetAppearance appearance, RemoteViews views);

	protected abstract int getFlipperLayoutId(WidgetAppearance viewState, RemoteViews rv);

	/**
	 * Shows the category icon only when FLAG_TYPE_IMAGE is set, otherwise hides it with GONE; with
	 * no track it shows drawable P untinted.
	 */
	protected void bindCategoryIcon(Context context, WidgetUpdateData update, final WidgetAppearance appearance, final RemoteViews views) {
		if( (appearance.flags & CommonWidgetProvider.FLAG_TYPE_IMAGE) != 0) {
			views.setViewVisibility(R.id.ao, View.VISIBLE);
			
			boolean isFlat = (appearance.flags & CommonWidgetProvider.FLAG_FLAT) != 0;
			if(update.trackInfo != null) {
				int category = update.trackInfo.getInt("cat");
				boolean isCue = update.trackInfo.getBoolean("isCue");
				
				// Player API 200 and newer uses the current icon mapping; older players use the
				// legacy one, both with the flat or normal set.
				int cat_icon_id = update.apiVersion >= 200? sIconResolver.getCategoryIcon(category, isCue, isFlat): sIconResolver.getLegacyCategoryIcon(category, isCue, isFlat);

				views.setImageViewResource(R.id.ao, cat_icon_id);
				
				if(Build.VERSION.SDK_INT > 7) {
					// Alpha is stripped from the tint and applied separately through setAlpha,
					// e.g. 0x80FF0000 gives filter 0xFFFF0000 and alpha 128; an opaque white
					// result is replaced by 0x00FFFFFF.
					int col = appearance.controlsColor & 0xFFFFFF | 0xFF000000 ;
					if(col == 0xFFFFFFFF) { 
						col = 0xFFFFFF;
					}
					views.setInt(R.id.ao, "setColorFilter", col);
					views.setInt(R.id.ao, "setAlpha", Color.alpha(appearance.controlsColor));
				}
			} else {
				views.setImageViewResource(R.id.ao, R.drawable.P);
			}
		} else {
			views.setViewVisibility(R.id.ao, View.GONE);
		}
	}

	/**
	 * Request codes 6 and 7 differ from the 1 to 5 in bindButtons because the intents differ only
	 * in the "cmd" extra, and PendingIntent matching ignores extras.
	 */
	protected void bindControls(Context context, WidgetUpdateData update, final WidgetAppearance appearance, RemoteViews views) {
		views.setOnClickPendingIntent(R.id.ae, PendingIntent.getService(context, 6, new Intent("com.lanvobex.audioplayer.API_COMMAND").setComponent(PlayerApi.SERVICE_COMPONENT).putExtra("cmd", 9), 0));
		views.setOnClickPendingIntent(R.id.V, PendingIntent.getService(context, 7, new Intent("com.lanvobex.audioplayer.API_COMMAND").setComponent(PlayerApi.SERVICE_COMPONENT).putExtra("cmd", 8), 0));
		int repeatMode = update.repeatMode;
		int shuffle = update.shuffleMode;

		if (CommonWidgetProvider.sIconResolver != null) {
			views.setImageViewResource(R.id.V, (appearance.flags & CommonWidgetProvider.FLAG_FLAT) != 0? R.drawable.n: R.drawable.K );
			views.setImageViewResource(R.id.ae, (appearance.flags & CommonWidgetProvider.FLAG_FLAT) != 0? R.drawable.p: R.drawable.M);

			// Older player APIs use other image levels for the modes
			if(update.apiVersion < 200) {
				// Remaps the modes for older players: repeat 1 and 3 become level 1, 2 becomes
				// level 3, anything else 0; shuffle 1 and 2 keep their value, 3 becomes 4,
				// anything else 0.
				switch (repeatMode) {
					case 1:
					case 3:
						repeatMode = 1;
						break;
					case 2:
						repeatMode = 3;
						break;
					default:
						repeatMode = 0;
						break;
				}

				switch (shuffle) {
					case 1:
						shuffle = 1;
						break;
					case 2:
						shuffle = 2;
						break;
					case 3:
						shuffle = 4;
						break;
					default:
						shuffle = 0;
						break;
				}
			}

			// On API 200 and newer the levels are the update's mode values unchanged.
			views.setInt(R.id.V, "setImageLevel", repeatMode);
			views.setInt(R.id.ae, "setImageLevel", shuffle);
		}

		// Tinting runs even when the resolver is null, using the same alpha split as the other
		// controls.
		if(Build.VERSION.SDK_INT > 7) {
			int col = appearance.controlsColor & 0xFFFFFF | 0xFF000000 ;
			if(col == 0xFFFFFFFF) { 
				col = 0xFFFFFF;
			}
			views.setInt(R.id.V, "setColorFilter", col);
			views.setInt(R.id.ae, "setColorFilter", col);
			views.setInt(R.id.V, "setAlpha", Color.alpha(appearance.controlsColor));
			views.setInt(R.id.ae, "setAlpha", Color.alpha(appearance.controlsColor));
		}

	}

	/**
	 * Picks the playing or paused image from the flat or normal set and tints it like the other
	 * controls.
	 */
	private static void bindToggleIcon(boolean isPlaying, final WidgetAppearance appearance, RemoteViews views) {
		int res;

		if ((appearance.flags & CommonWidgetProvider.FLAG_FLAT) != 0) {
			res = isPlaying? R.drawable.g: R.drawable.h;
		} else {
			res = isPlaying? R.drawable.D: R.drawable.E;
		}

		if(Build.VERSION.SDK_INT > 7) {
			int col = appearance.controlsColor & 0xFFFFFF | 0xFF000000 ;
			if(col == 0xFFFFFFFF) { 
				col = 0xFFFFFF;
			}
			views.setInt(R.id.T, "setColorFilter", col);
			views.setInt(R.id.T, "setAlpha", Color.alpha(appearance.controlsColor));
		}

		views.setImageViewResource(R.id.T, res);
	}

	/**
	 * Sets the four button images from the flat or normal set, tints them, and binds each to a
	 * service command intent plus the configure click.
	 */
	protected void bindButtons(Context context, final WidgetUpdateData update, final WidgetAppearance appearance, RemoteViews views, BaseWidgetProvider.WidgetState state) {
		if ((appearance.flags & CommonWidgetProvider.FLAG_FLAT) != 0) {
			views.setImageViewResource(R.id.x, R.drawable.f);
			views.setImageViewResource(R.id.y, R.drawable.j);
			views.setImageViewResource(R.id.W, R.drawable.o);
			views.setImageViewResource(R.id.t, R.drawable.a);
		} else {
			views.setImageViewResource(R.id.x, R.drawable.C);
			views.setImageViewResource(R.id.y, R.drawable.G);
			views.setImageViewResource(R.id.W, R.drawable.L);
			views.setImageViewResource(R.id.t, R.drawable.w);
		}

		if(Build.VERSION.SDK_INT > 7) {
			int col = appearance.controlsColor & 0xFFFFFF | 0xFF000000 ;
			if(col == 0xFFFFFFFF) { 
				col = 0xFFFFFF;
			}
			views.setInt(R.id.x, "setColorFilter", col);
			views.setInt(R.id.y, "setColorFilter", col);
			views.setInt(R.id.W, "setColorFilter", col);
			views.setInt(R.id.t, "setColorFilter", col);

			views.setInt(R.id.x, "setAlpha", Color.alpha(appearance.controlsColor));
			views.setInt(R.id.y, "setAlpha", Color.alpha(appearance.controlsColor));
			views.setInt(R.id.W, "setAlpha", Color.alpha(appearance.controlsColor));
			views.setInt(R.id.t, "setAlpha", Color.alpha(appearance.controlsColor));
		}

		// Request codes 1 to 5 keep the five command intents apart; FLAG_UPDATE_CURRENT refreshes
		// the extras of any PendingIntent already registered under the same code.
		views.setOnClickPendingIntent(R.id.x,
				PendingIntent.getService(context, 1, new Intent("com.lanvobex.audioplayer.API_COMMAND").setComponent(PlayerApi.SERVICE_COMPONENT)
						.putExtra("cmd", 6), PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.T,
				PendingIntent.getService(context, 2, new Intent("com.lanvobex.audioplayer.API_COMMAND").setComponent(PlayerApi.SERVICE_COMPONENT)
						.putExtra("cmd", 1), PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.y,
				PendingIntent.getService(context, 3, new Intent("com.lanvobex.audioplayer.API_COMMAND").setComponent(PlayerApi.SERVICE_COMPONENT)
						.putExtra("cmd", 7), PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.t,
				PendingIntent.getService(context, 4, new Intent("com.lanvobex.audioplayer.API_COMMAND").setComponent(PlayerApi.SERVICE_COMPONENT)
						.putExtra("cmd", 4), PendingIntent.FLAG_UPDATE_CURRENT));
		views.setOnClickPendingIntent(R.id.W,
				PendingIntent.getService(context, 5, new Intent("com.lanvobex.audioplayer.API_COMMAND").setComponent(PlayerApi.SERVICE_COMPONENT)
						.putExtra("cmd", 5), PendingIntent.FLAG_UPDATE_CURRENT));

		if(Build.VERSION.SDK_INT >= 8) {
			// The redirect extra and this widget's id go to the configure activity named by
			// mConfigClass.
			Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).setClassName(context.getPackageName(), mConfigClass.getName()).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, state.appWidgetId).putExtra("redirect", true);
			// Request code is the widget id plus 1000, e.g. widget 7 uses 1007, so each widget
			// keeps its own configure intent with its own id extra.
			PendingIntent pendingIntent = PendingIntent.getActivity(context, state.appWidgetId + 1000, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			views.setOnClickPendingIntent(R.id.k, pendingIntent);
		}
	}

	protected void bindPlaylistPosition(WidgetUpdateData update, final WidgetAppearance appearance, RemoteViews views, RemoteViews row4, Bundle info) {
		bindListVisibility(appearance, views);

		// Cleared on every build, so the position text disappears whenever the checks below fail.
		views.removeAllViews(R.id.o);

		// Needs track info, player API 200 or newer, row4 enabled by mFlags bit 0x10 and FLAG_META
		// in the appearance.
		if (info != null && update.apiVersion >= 200 && row4 != null && (appearance.flags & CommonWidgetProvider.FLAG_META) != 0) {
			int pos = info.getInt("posInList", 0);
			int total = info.getInt("listSize", 0);

			// Position is zero-based, so pos 0 of 12 shows "1/12"; a negative position or an empty
			// list adds nothing.
			if(pos >= 0 && total > 0) {
				row4.setTextViewText(R.id.ah, (pos + 1) + "/" + total);
				views.addView(R.id.o, row4);
			}
		}
	}

	protected void bindListVisibility(final WidgetAppearance appearance, RemoteViews views) {
		views.setViewVisibility(R.id.M, (appearance.flags & CommonWidgetProvider.FLAG_META) != 0? View.VISIBLE: View.GONE);
	}

	/**
	 * API 16 and newer sets the size in dip, which the user font scale does not change; older
	 * versions call TextView.setTextSize by reflection, which takes sp.
	 */
	private static void setTextSize(final RemoteViews views, int id, float unscaledSize) {
		if(Build.VERSION.SDK_INT >= 16) {
			views.setTextViewTextSize(id, TypedValue.COMPLEX_UNIT_DIP, unscaledSize);
		} else {
			views.setFloat(id, "setTextSize", unscaledSize);
		}
	}

	/**
	 * Sizes come from the subclass's getFontSize; the title uses titleFontSize and rows 1 to 3
	 * share metaFontSize.
	 */
	protected void bindTextSizes(Context context, final WidgetUpdateData update, final WidgetAppearance appearance, RemoteViews views, RemoteViews title, RemoteViews row1, RemoteViews row2, RemoteViews row3, RemoteViews row4) {
		int titleSize = getFontSize(appearance.titleFontSize);
		int row1Size = getFontSize(appearance.metaFontSize);
		float scale = 1;
		// setFloat("setTextSize") takes scaled pixels, so undo the user font scale
		if(Build.VERSION.SDK_INT < 16) {
			DisplayMetrics metrics = context.getResources().getDisplayMetrics();
			// E.g. scaledDensity 3.3 and density 3.0 give scale 1.1, so size 16 is passed as 17.6;
			// on API 16 and newer scale stays 1.
			scale = metrics.scaledDensity / metrics.density;
		}

		float meta_size = row1Size * scale;
		setTextSize(title, R.id.ah, titleSize * scale);		

		if(row2 != null) {
			setTextSize(row2, R.id.ah, meta_size);
		}
		if(row1 != null) {
			setTextSize(row1, R.id.ah, meta_size);
		}

		if(row3 != null) {
			setTextSize(row3, R.id.ah, meta_size);
		}

		if (row4 != null) {
			// List-position row is smaller by mTextSizeOffset before scaling, e.g. (14 - 2) * 1.1
			// = 13.2.
			setTextSize(row4, R.id.ah, (row1Size - mTextSizeOffset) * scale);		
		}
	}

	/**
	 * Opens the player activity with SINGLE_TOP and CLEAR_TOP so an open instance is brought
	 * forward; it shares request code 0 with the list click, and the two intents stay apart
	 * because they differ in component and action.
	 */
	protected static void setLaunchActivityClick(Context context, RemoteViews views, int id) {
		views.setOnClickPendingIntent(id,
				PendingIntent.getActivity(
						context,
						0,
						new Intent()
								.setComponent(
										new ComponentName(context.getPackageName(),
												"com.lanvobex.audioplayer.PlayerUIActivity"))
								.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP),
								PendingIntent.FLAG_UPDATE_CURRENT));
	}

	/**
	 * Players below API 200 get ACTION_SHOW_LIST with the now-playing list type; newer ones get
	 * ACTION_SHOW_CURRENT.
	 */
	protected static void setShowListClick(Context context, RemoteViews views, int id, int updaterVersion) {
		views.setOnClickPendingIntent(
				id,
				PendingIntent.getActivity(context, 0,
						updaterVersion < 200 ? new Intent("com.lanvobex.audioplayer.ACTION_SHOW_LIST").putExtra(CommonWidgetProvider.V140_LIST_TYPE, CommonWidgetProvider.V140_LIST_NOW_PLAYING) .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
					: new Intent("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT").setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP),
					PendingIntent.FLAG_UPDATE_CURRENT));
	}

	protected void bindClickHandlers(Context context, final WidgetUpdateData update, final WidgetAppearance appearance, RemoteViews views) {
		setLaunchActivityClick(context, views, R.id.lll1);
		setShowListClick(context, views, R.id.U, update.apiVersion);
	}

	/**
	 * Returns true only when art was placed. The art goes straight into the frame when the art
	 * version equals the last one seen, when the update forces it, when track flags have bit 0x40,
	 * or when sAlwaysReplaceArt is set below API 15.
	 */
	protected boolean bindAlbumArt(Context context, final WidgetUpdateData update, final WidgetAppearance appearance, RemoteViews views, int frameLayoutId, BaseWidgetProvider.WidgetState state) {
		if (frameLayoutId == 0) {
			Log.e("CommonWidgetProvider", "flipperFrameId==0", new Exception());
			return false;
		}

		if(mAaLayout == 0) {
			Log.e("CommonWidgetProvider", "mAALayout==0", new Exception());
			return false;
		}

		// Put the art into the frame directly; otherwise it goes inside the R.layout.S wrapper
		boolean replaceDirectly = false;

		if ((BaseWidgetProvider.sAlwaysReplaceArt && Build.VERSION.SDK_INT < 15) || update.forceArtUpdate
				|| state.lastAlbumArtVersion == update.albumArtVersion || (update.trackInfo != null && (update.trackInfo.getInt("flags", 0) & 0x40) != 0)) {
			replaceDirectly = true;
		}

		// Recorded before the art is checked: last 5 and update 5 goes direct; update 6 goes
		// through the wrapper and stores 6, so the next update still at 6 goes direct.
		state.lastAlbumArtVersion = update.albumArtVersion;

		// The frame is emptied every time, so exactly one art view is added per build.
		views.removeAllViews(frameLayoutId);
		Bitmap albumArt = update.albumArt;
		String uri = update.albumArtUri;

		RemoteViews rv; 
		if(replaceDirectly) {
			if((albumArt != null && albumArt.getHeight() >= 100 && albumArt.getWidth() >= 100) || !TextUtils.isEmpty(uri)) {
				rv = new RemoteViews(sPackageName, mAaLayout);

				views.setViewVisibility(frameLayoutId, View.VISIBLE);

				try {
					setArtImage(appearance, albumArt, uri, rv);
					views.addView(frameLayoutId, rv);

					views.setViewVisibility(R.id.I, View.GONE);
					return true;
				} catch (OutOfMemoryError e) {
					Log.e("CommonWidgetProvider", "", e);
				}
			}

			views.setViewVisibility(R.id.I, View.VISIBLE); 
			views.setViewVisibility(frameLayoutId, View.INVISIBLE);

			return false;
		} 

		// Wrapper layout S holds the art view inside its child ap.
		rv = new RemoteViews(sPackageName, R.layout.S);

		if((albumArt != null && albumArt.getHeight() >= 100 && albumArt.getWidth() >= 100) || !TextUtils.isEmpty(uri)) {
			RemoteViews flipper = new RemoteViews(sPackageName, mAaLayout);
			rv.addView(R.id.ap, flipper);

			views.setViewVisibility(frameLayoutId, View.VISIBLE);

			try {
				setArtImage(appearance, albumArt, uri, flipper);
				views.addView(frameLayoutId, rv);

				views.setViewVisibility(R.id.I, View.GONE);
				return true;
			} catch (OutOfMemoryError e) {
				Log.e("CommonWidgetProvider", "", e);
			}
		}

		views.setViewVisibility(R.id.I, View.VISIBLE);
		views.setViewVisibility(frameLayoutId, View.INVISIBLE);
		// The empty wrapper is still added on this path, though the frame stays invisible.
		views.addView(frameLayoutId, rv);

		return false;
	}

	private static void setArtImage(final WidgetAppearance appearance, Bitmap albumArt, String uri,
			RemoteViews rv) {
		// A non-empty uri takes priority over the bitmap. In that case albumArtAlpha is not
		// applied.
		if (!TextUtils.isEmpty(uri)) {
			rv.setImageViewUri(R.id.F, Uri.parse(uri));
		} else {
			// A bitmap with a zero or negative side is replaced by null, which clears the image.
			if (albumArt != null) {
				if (albumArt.getWidth() <= 0 || albumArt.getHeight() <= 0) {
					albumArt = null;
				}
			}
			rv.setImageViewBitmap(R.id.F, albumArt);
			
			// Art alpha is applied only to bitmaps and only above API 7.
			if(Build.VERSION.SDK_INT > 7) {
				rv.setInt(R.id.F, "setAlpha", appearance.albumArtAlpha);
			}
		}
	}

	public abstract String getWidgetName();

	/**
	 * Maps a font index to a size; bindTextSizes treats the result as dip on API 16 and newer, and
	 * as sp before the scale step otherwise.
	 */
	protected abstract int getFontSize(int fontIndex);

	/**
	 * Answers false below API 14 without caching. Otherwise the first call checks the device model
	 * prefixes and then the default home activity's task affinity against the known list, caching
	 * the result.
	 */
	public static boolean isSupportedLauncher(Context context) {
		if(Build.VERSION.SDK_INT < 14) {
			return false;
		}

		if(sSupportedCache != null) {
			return sSupportedCache.booleanValue();
		}

		String model = Build.MODEL;

		if("samsung".equalsIgnoreCase(Build.MANUFACTURER)) {
			for(String s : sSamsungModelPrefixes) {
				if(model.regionMatches(true, 0, s, 0, s.length())) {
					// Assigning to the cache and returning in one step boxes the value into
					// sSupportedCache.
					return sSupportedCache = false;
				}
			}
		}

		try {
			PackageManager packageManager = context.getPackageManager();
			Intent launcherIntent = new Intent(Intent.ACTION_MAIN);
			launcherIntent.addCategory(Intent.CATEGORY_HOME);
			launcherIntent.addCategory(Intent.CATEGORY_DEFAULT);

			// MATCH_DEFAULT_ONLY limits the match to activities that accept the DEFAULT category,
			// as the home screen does.
			ResolveInfo info = packageManager.resolveActivity(launcherIntent, PackageManager.MATCH_DEFAULT_ONLY);

			if ( info != null
					&& info.activityInfo != null
					&& info.activityInfo.taskAffinity != null
					&& Arrays.binarySearch(sKnownLauncherAffinities, info.activityInfo.taskAffinity) >= 0) {
				return sSupportedCache = false;
			}
		} catch (Exception e) {
			Log.e("CommonWidgetProvider", "", e);
			return sSupportedCache = false;
		}

		return sSupportedCache = true;
	}

}
