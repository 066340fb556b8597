/*
 * Builds a dialog of list options for one library entity found by URI, showing only the sections
 * that match the entity's types: home and enabled-list choices for the library itself, search
 * categories, sort order with a reverse toggle, zoom and item limit radios, and a long-files
 * duration bar. Each control saves its change at once, into shared preferences, static settings or
 * the entity's setters, then posts a refresh message on a message bus. Radio groups are kept
 * exclusive by hand in uncheckSiblingsExcept, and the updatingRadios flag mutes the callbacks that
 * this causes.
 */
package com.lanvobex.audioplayer.dialogs;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastLayout;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AlbumArtistsSource;
import unnamed.AlbumList.AlbumsByArtist;
import unnamed.DataUtils;
import unnamed.EntityTable;
import unnamed.EntityTable.IndexedEntry;
import unnamed.LibraryEntity;
import unnamed.LibraryEntity.NonZeroZoom;
import unnamed.LibraryEntity.SortSpec;
import unnamed.LibraryEntity.ZoomSettings;
import unnamed.LibraryEntity.Zoomable;
import unnamed.MessageBus;
import unnamed.RestFilesBase.LongFiles;
import unnamed.RestLibrary;
import unnamed.SearchProvider;
import unnamed.TypedPrefsManager;
import unnamed.UiUtils;

public class ListOptsActivity extends BaseDialogActivity {
	@Nullable
	protected RestLibrary library;
	protected boolean updatingRadios;
	@Nullable
	private LibraryEntity entity;
	@NonNull
	private SparseIntArray categoryIds = new SparseIntArray();
	
	/**
	 * Opens the dialog for the entity URI; when options can't be reset, the no_settings_but extra
	 * makes onCreate hide the middle button holder.
	 */
	public static void start(Activity act, Uri entityUri, boolean ifOptsResettable) {
		Intent i = new Intent(act, ListOptsActivity.class);
		if(!ifOptsResettable) {
			i.putExtra("no_settings_but", true);
		}
		i.setData(entityUri);
		act.startActivity(i);
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		((TypedPrefsManager)getApplication().getSystemService("TypedPrefsManager")).commit();
		
		Intent in = getIntent();
		Uri uri = in.getData();
		// The URI comes from the intent data, or else from the obj extra; with neither, or with no
		// matching entity, the dialog closes before any view is set up.
		if(uri == null) {
			uri = in.getParcelableExtra("obj");
			if(uri == null) {
				collapseDialog();
				return;
			}
		}
		
		library = UiUtils.assertNonNull(RestLibrary.get(this));
		LibraryEntity entity = this.entity = library.findEntity(uri);
		if(entity == null) {
			collapseDialog();
			return;
		}
		final int titleRes = entity.getTitleRes();
		// The library entity gets one home button, one checkbox and an optional hint per entity
		// table entry, in that order; the long-click listeners rely on each checkbox directly
		// following its own button.
		if(entity instanceof RestLibrary) {
			EntityTable.IndexedEntry[] entries = UiUtils.assertNonNull(library).entityTable.entries;
			SharedPreferences prefs = (SharedPreferences)getApplication().getSystemService("__prefs");
			// library_lists is a bit mask of enabled lists; an entry is checked when its code bits
			// intersect it.
			int libs = prefs.getInt("library_lists", 0);
			FastLayout checks = (FastLayout)findViewById(R.id.library_home_section);
			LibraryCheckListener l = new LibraryCheckListener(this);
			PrevHomeLongClickListener prevHomeL = new PrevHomeLongClickListener(this);
			HomeLongClickListener homeL = new HomeLongClickListener(this);
			for(int i = 0; i < entries.length; i++) {
				final EntityTable.IndexedEntry e = entries[i];
				FastButton home = new FastButton(this, null, 0, R.style.MenuButtonStyle);
				
				checks.addView(home, new FastLayout.FlexLayoutParams(this, null, 0, R.style.MenuButtonStyle));
				
				// Only the entry whose index equals the stored home is fully opaque; all others
				// are dimmed to 0.1.
				home.setAlpha(TypedPrefs.library_home == e.idx? 1: 0.1f);
				home.setOnLongClickListener(homeL);
				home.setTag("home");
				home.setTag(R.id.home_key, e);
				
				CheckBox check = new CheckBox(this, null, 0, R.style.MenuCheckStyle);
				check.setText(e.entity.getTitleRes());
				check.setChecked((e.code & libs) != 0);
				check.setOnCheckedChangeListener(l);
				check.setTag(e);
				check.setOnLongClickListener(prevHomeL);
				checks.addView(check, new FastLayout.FlexLayoutParams(this, null, 0, R.style.MenuCheckStyle));
				if(e.entity instanceof AlbumArtistsSource) {
					addHintView(checks, check, R.string.list_opts_library_hidden_album_artist_hint);
				} else if(e.entity instanceof AlbumsByArtist) {
					addHintView(checks, check, R.string.list_opts_library_hidden_album_hint);
				}
			}
			checks.setVisibility(View.VISIBLE);
			setupRadioGroup(R.id.library_filter_radios, (ZoomSettings)UiUtils.assertNonNull(library));
		} else if(entity instanceof SearchProvider) {
			setupSearchCategories();
		} else if(entity instanceof SortSpec) {
			buildRadioOptions(entity);
			if(entity instanceof ZoomSettings) {
				setupRadioGroup(R.id.zoom_radios, (ZoomSettings)entity);
			}
		}
		if(entity instanceof Zoomable) {
			setupFilterRadios(entity);
		}
		
		if(entity instanceof LongFiles) {
			FastLayout root = (FastLayout)findViewById(R.id.long_files);
			root.setVisibility(View.VISIBLE);
			final TextView text = (TextView)root.findViewById(R.id.text);
			final StringBuilder sb = new StringBuilder();
			DataUtils.appendTimeMillis(sb, RestLibrary.LibraryConstants.long_files_min_duration, false);
			text.setText(sb);
			SeekBar seek = (SeekBar)root.findViewById(R.id.seek);
			// Max 119 gives 120 steps; a stored 300000 ms yields progress 300000 / 60000 - 1 = 4,
			// and values under one minute clamp to 0.
			seek.setMax(119);
			// Progress is in minutes, starting at 1 minute
			seek.setProgress(Math.max(0, RestLibrary.LibraryConstants.long_files_min_duration / 60000 - 1));
			// The label's builder is shared with the listener so drags rewrite the same text.
			seek.setOnSeekBarChangeListener(new LongFilesSeekListener(this, entity, sb, text));
		}
		
		setTitle(getString(R.string.list_opts_title, getString(titleRes)));
		final FastButton resetButton = (FastButton)findViewById(R.id.reset);
		// The reset button only closes the dialog, via onClick; ok and cancel are hidden because
		// every change is saved as it happens.
		resetButton.setVisibility(View.VISIBLE);
		resetButton.setText(R.string.list_opts_reset);
		resetButton.setOnClickListener(this);
		
		findViewById(R.id.ok).setVisibility(View.GONE);
		findViewById(R.id.cancel).setVisibility(View.GONE);
		
		if(in.getBooleanExtra("no_settings_but", false)) {
			findViewById(R.id.middle_holder).setVisibility(View.INVISIBLE);
		}
		
		setResult(Activity.RESULT_OK);
	}
	
	/**
	 * Toggles the home button immediately before the given checkbox, which onCreate places there
	 * as that entry's own button; a checkbox at index 0 or not preceded by a button is ignored.
	 */
	protected final void selectPrevHomeButton(@NonNull View check) {
		ViewGroup checks = (ViewGroup)check.getParent();
		final int index = checks.indexOfChild(check);
		if(index > 0) {
			View v = checks.getChildAt(index - 1);
			if(v instanceof FastButton) {
				FastButton home = (FastButton)v;
				toggleHome(home);
			}
		}
	}
	
	/**
	 * Sets or clears the entry's code bits in library_lists and commits synchronously; e.g. libs
	 * 0b0101 with code 0b0100 unchecked gives 0b0001.
	 */
	protected final void onLibraryListChecked(CompoundButton buttonView, boolean isChecked) {
		RestLibrary l = UiUtils.assertNonNull(library);
		SharedPreferences prefs = (SharedPreferences)getApplication().getSystemService("__prefs");
		final Object tag = buttonView.getTag();
		if(!(tag instanceof IndexedEntry)) {
			return;
		}
		IndexedEntry e = (IndexedEntry)tag;
		int bit = e.code;
		int libs = prefs.getInt("library_lists", 0);
		if(isChecked) {
			libs = libs | bit;
		} else {
			libs &= ~bit;
			// Disabling the current home list toggles its own home button, which clears the home
			// to -1.
			if(e.idx == TypedPrefs.library_home) {
				selectPrevHomeButton(buttonView);
			}
		}
		final SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("library_lists", libs);
		ed.commit();
		
		refreshOptions(l);
	}
	
	/**
	 * Makes the button's entry the home, or clears the home to -1 when it already was, then fades
	 * this button to full or dimmed opacity and dims every other home-tagged sibling, so at most
	 * one button stays bright. A button without an IndexedEntry tag is only brightened, with no
	 * setting changed.
	 */
	protected final void toggleHome(@NonNull FastButton home) {
		boolean newHome;
		Object tag = home.getTag(R.id.home_key);
		if(tag instanceof IndexedEntry) {
			IndexedEntry e = (IndexedEntry)tag;
			if(TypedPrefs.library_home == e.idx) {
				TypedPrefs.library_home = -1;
				refreshOptions(library);
				newHome = false;
			} else {
				TypedPrefs.library_home = e.idx;
				newHome = true;
			}
		} else {
			newHome = true;
		}
		home.animate().setDuration(250L).alpha(newHome? 1: 0.1f);
		FastLayout parent = (FastLayout)home.getParent();
		final int count = parent.getChildCount();
		for(int c = 0; c < count; c++) {
			View child = parent.getChildAt(c);
			if(child != home && "home".equals(child.getTag())) {
				child.animate().setDuration(250L).alpha(0.1f);
			}
		}
	}
	
	/**
	 * Posts msg_refresh_opts on the lists bus, carrying the entity that changed so listeners can
	 * reload it.
	 */
	protected final void refreshOptions(LibraryEntity entity) {
		MessageBus.MessageBusHelper.getBus(this, R.id.bus_lists).postNow(this, R.id.msg_refresh_opts, 0, 0, entity);
	}
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.reset:
				collapseDialog();
				break;
			default:
				break;
		}
	}
	
	/**
	 * Adds a hint below a checkbox, indented by the checkbox's left compound padding so it lines
	 * up with the label text. The bottom margin is 4 dp rounded, e.g. density 2.0 gives 8.5,
	 * truncated to 8 px.
	 */
	private void addHintView(FastLayout checks, CheckBox check, int string) {
		TextView text = new TextView(this, null, R.attr.edit_text_widget_inset_selector);
		text.setText(string);
		int indent = check.getCompoundPaddingLeft();
		FastLayout.FlexLayoutParams lp = new FastLayout.FlexLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.leftMargin = indent;
		lp.bottomMargin = (int)(getResources().getDisplayMetrics().density * 4.0f + 0.5f);
		lp.flags |= 0x2000000;
		checks.addView(text, lp);
	}
	
	/**
	 * Adds one checkbox for each of the first eight search provider entities, each owning bit 1 <<
	 * i of the search_cats mask; e.g. i = 3 owns bit 8. Toggling sets or clears that bit, commits,
	 * and refreshes the search provider.
	 */
	private void setupSearchCategories() {
		FastLayout root = (FastLayout)findViewById(R.id.searchCategories);
		
		final SharedPreferences prefs = (SharedPreferences)getApplication().getSystemService("__prefs");
		CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// The tag holds the category bit set below, boxed as an Integer.
				int category = (Integer)buttonView.getTag();
				int flags = prefs.getInt("search_cats", 0);

				if(isChecked) {
					flags = flags | category;
				} else {
					flags &= ~category;
				}
				
				final SharedPreferences.Editor ed = prefs.edit();
				
				ed.putInt("search_cats", flags);
				ed.commit();

				refreshOptions(UiUtils.assertNonNull(library).searchProvider);
			}
		};
		RestLibrary library = UiUtils.assertNonNull(this.library);
		int categoryFlags = prefs.getInt("search_cats", 0);
		for(int i = 0; i < 8; i++) {
			LibraryEntity entity = UiUtils.assertNonNull(library.searchProvider.entityAt(i));
			int category = 1 << i;
			CheckBox c = new CheckBox(this);
			c.setText(entity.getTitleRes());
			c.setChecked((categoryFlags & category) != 0);
			c.setOnCheckedChangeListener(l);
			c.setTag(category);
			FastLayout.FlexLayoutParams lp = new FastLayout.FlexLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
			lp.flags |= 0x2000000;
			root.addView(c, lp);
		}
		root.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Adds a radio per sort option plus a reverse order checkbox. Bit 0x40000000 marks reverse
	 * order and the rest is the option value; 0xbfffffff clears that bit, so 0x40000003 selects
	 * option 3 reversed. Nothing is shown for sort order -1 or the shared EMPTY_INTS array, and a
	 * null or odd length array yields only the checkbox.
	 */
	private void buildRadioOptions(@NonNull final LibraryEntity entity) {
		if(!(entity instanceof SortSpec)) {
			return;
		}
		final SortSpec ss = (SortSpec)entity;
		int sortorder = ss.getSortOrder();
		if(sortorder == -1) {
			return;
		}
		int options[] = ss.getSortOptions();
		if(options == RestLibrary.EMPTY_INTS) {
			return;
		}
		int order = sortorder & 0xbfffffff;
		
		FastLayout root = (FastLayout)findViewById(R.id.sortOptions);
		// Options are pairs of title resource and order value
		if(options != null && (options.length & 0x01) == 0) {
			CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
				@Override
				public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Unchecks, and those caused by uncheckSiblingsExcept, are ignored so only the
					// newly chosen radio writes the order.
					if(updatingRadios || !isChecked) {
						return;
					}
					uncheckSiblingsExcept(buttonView.getParent(), buttonView);
					int order = ss.getSortOrder();
					order = order & 0x40000000; // Keep DESC
					// E.g. current 0x40000002 and tag 5 give 0x40000005.
					order = order | ((Integer)buttonView.getTag()).intValue();
					ss.setSortOrder(order);
					refreshOptions(entity);
				}
			};
			for(int i = 0; i < options.length / 2; i++) {
				int title = options[i * 2];
				int flags = options[i * 2 + 1];
				RadioButton r = new RadioButton(this);
				r.setText(title);
				// Checked before the listener is attached, so the initial state writes nothing.
				r.setChecked(order == flags);
				r.setOnCheckedChangeListener(l);
				r.setTag(flags);
				FastLayout.FlexLayoutParams lp = new FastLayout.FlexLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				lp.flags |= 0x2000000;
				root.addView(r, lp);
			}
		}
		int order1 = sortorder & 0x40000000;
		CheckBox c = new CheckBox(this);
		c.setText(R.string.list_opts_reverse_order);
		c.setChecked(order1 != 0);
		c.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				int order = ss.getSortOrder();
				order = order & 0xbfffffff;
				if(isChecked) {
					order = order | 0x40000000;
				}
				ss.setSortOrder(order);
				refreshOptions(entity);
			}
		});
		
		FastLayout.FlexLayoutParams lp = new FastLayout.FlexLayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		lp.flags |= 0x2000000;
		root.addView(c, lp);
		root.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Shows the zoom radio group and checks the radio whose string tag equals the current zoom;
	 * for NonZeroZoom settings the radio tagged 0 is hidden. A choice stores the parsed tag as the
	 * zoom and posts msg_refresh on the screen bus, not the lists bus used elsewhere.
	 */
	private void setupRadioGroup(int id, @NonNull final ZoomSettings zoomSettings) {
		FastLayout group = (FastLayout)findViewById(id);
		group.setVisibility(View.VISIBLE);
		int zoomLevel = zoomSettings.getListZoom();
		if(zoomSettings instanceof NonZeroZoom) {
			RadioButton b = (RadioButton)group.findViewWithTag("0");
			b.setVisibility(View.GONE);
		}
		RadioButton b = (RadioButton)group.findViewWithTag(String.valueOf(zoomLevel));
		if(b != null) {
			b.setChecked(true);
		}
		CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingRadios) {
					return;
				}
				uncheckSiblingsExcept(UiUtils.assertNonNull(buttonView.getParent()), buttonView);
				int zoomLevel;
				try {
					// A tag that doesn't parse as a base 10 integer leaves the zoom unchanged.
					zoomLevel = Integer.parseInt((String)buttonView.getTag(), 10);
				} catch(Exception e) {
					return;
				}
				zoomSettings.setListZoom(zoomLevel);
				LibraryEntity entity = (LibraryEntity)zoomSettings;
				MessageBus.MessageBusHelper.getBus(ListOptsActivity.this, R.id.bus_screen).postNow(ListOptsActivity.this, R.id.msg_refresh, 0, 0, entity);
			}
		};
		for(int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if(v instanceof RadioButton) {
				((RadioButton)v).setOnCheckedChangeListener(l);
			}
		}
	}
	
	/**
	 * Shows the item limit radios, checks the one tagged with the current limit, and on choice
	 * stores the parsed tag as the new limit and refreshes the entity.
	 */
	private void setupFilterRadios(@NonNull final LibraryEntity entity) {
		if(!(entity instanceof Zoomable)) {
			return;
		}
		FastLayout group = (FastLayout)findViewById(R.id.item_filter_radios);
		group.setVisibility(View.VISIBLE);
		final Zoomable z = (Zoomable)entity;
		int p = z.getLimit();
		RadioButton b = (RadioButton)group.findViewWithTag(String.valueOf(p));
		if(b != null) {
			b.setChecked(true);
		}
		CompoundButton.OnCheckedChangeListener l = new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				if(updatingRadios) {
					return;
				}
				uncheckSiblingsExcept(UiUtils.assertNonNull(buttonView.getParent()), buttonView);
				int p;
				try {
					p = Integer.parseInt((String)buttonView.getTag(), 10);
				} catch(Exception e) {
					return;
				}
				z.setLimit(p);
				refreshOptions(entity);
			}
		};
		for(int i = 0; i < group.getChildCount(); i++) {
			View v = group.getChildAt(i);
			if(v instanceof RadioButton) {
				((RadioButton)v).setOnCheckedChangeListener(l);
			}
		}
	}
	
	/**
	 * Unchecks every RadioButton child of parent except the given one; updatingRadios stays true
	 * during the loop so the listeners fired by these unchecks return at once instead of saving or
	 * recursing.
	 */
	protected final void uncheckSiblingsExcept(@Nullable ViewParent parent, @Nullable CompoundButton except) {
		if(parent instanceof ViewGroup) {
			ViewGroup g = (ViewGroup)parent;
			updatingRadios = true;
			for(int i = 0; i < g.getChildCount(); i++) {
				View child = g.getChildAt(i);
				if(child instanceof RadioButton) {
					if(child != except) {
						((RadioButton)child).setChecked(false);
					}
				}
			}
			updatingRadios = false;
		}
	}
	
	/**
	 * Applies pending typed settings asynchronously once the dialog is no longer visible.
	 */
	@Override
	public void onStop() {
		((TypedPrefsManager)getApplicationContext().getSystemService("TypedPrefsManager")).applyAsync();
		super.onStop();
	}
	
}
