/*
 * Shows search results in a list and drives them from a search text field, built on the shared
 * list wrapper base class. Each edit to the field is handed to SearchAdapter and restarts the
 * query. The search text and scroll offset are stored in TypedPrefs by saveState, then read back
 * by saveSearchState and restoreScrollPosition. The adapter's view type for a row picks the
 * behaviour: type 4 rows use the base class, while other rows open a content URI through the
 * activity. Context actions use the type and subtype recorded when the context menu was built.
 */
package com.lanvobex.audioplayer.widget.listwrappers;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.lanvobex.audioplayer.PlayListActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.data.Utils;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.PrefUtils;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.tables.Category100;
import com.lanvobex.audioplayer.rest.tables.Category200;
import com.lanvobex.audioplayer.rest.tables.Category320;
import com.lanvobex.audioplayer.rest.tables.Category500;
import com.lanvobex.audioplayer.rest.tables.Category600;
import com.lanvobex.audioplayer.rest.tables.Files;
import com.lanvobex.audioplayer.rest.tables.FolderFiles;
import com.lanvobex.audioplayer.rest.tables.Folders;
import com.lanvobex.audioplayer.widget.ListSource;
import com.lanvobex.audioplayer.widget.adapters.BaseMediaAdapter;
import com.lanvobex.audioplayer.widget.adapters.SearchAdapter;
import com.lanvobex.audioplayer.widget.listwrappers.actions.DeleteAction;
import com.lanvobex.audioplayer.widget.listwrappers.actions.EnqueueAction;
import com.lanvobex.audioplayer.widget.listwrappers.actions.MoveAction;

/**
 * Search results list wrapper + search field control.
 */
public final class SearchListWrapper extends BaseListWrapper implements View.OnClickListener {
	/** search field */
	private EditText searchEdit;
	/**
	 * Text to put back into the field when initSearchView first finds it; set by saveSearchState.
	 */
	private String searchText;
	/**
	 * True while a delayed applySearch is queued, so scheduleUpdate posts at most one at a time.
	 */
	private boolean updatePending;
	/**
	 * Set when saveSearchState runs before a list view exists, so restoreScrollPosition can apply
	 * the stored offset later.
	 */
	private boolean scrollRestorePending;
	/**
	 * Row type and subtype recorded by getContextMenuResId (and type by item clicks); enqueueItem,
	 * moveItem and deleteItem use them to build their target URI.
	 */
	private int itemSubtype;
	private int itemViewType;

	private ListSource primarySource;
	private ListSource secondarySource;

    public SearchListWrapper(PlayListActivity activity, ListSource primarySorce,
			ListSource secondarySource) {
        super(activity, R.id.media_list, R.menu.slw_options);
        this.primarySource = primarySorce;
        this.secondarySource = secondarySource;
    }

    /**
     * The adapter is assigned before the base call so the base setup sees the SearchAdapter.
     */
    @Override protected void createAdapter() {
    	adapter = new SearchAdapter(activity, primarySource, secondarySource);
    	super.createAdapter();
    }

    @Override protected Uri getBaseUri() {
		return baseUri;
    }

    @Override protected Uri getFoldersUri() {
        return Folders.CONTENT_URI;
    }

    /**
     * The adapter is invalidated, detached from the list view and closed before the base class
     * releases its own reference.
     */
    @Override public void releaseAdapter() {
    	if(adapter != null) {
    	    SearchAdapter searchAdapter = ((SearchAdapter)adapter);
			searchAdapter.invalidate();
			searchAdapter.setListView(null);
			searchAdapter.close();
    	}
    	super.releaseAdapter();
    }

    /**
     * Runs after the base class binds listView, so the adapter receives the bound view.
     */
    @Override protected void bindListView() {
        super.bindListView();
        if(adapter != null) {
        	((SearchAdapter)adapter).setListView(listView);
        }
	}

    /**
     * Runs once per field lookup. Saved text is restored before the listener is added, so the
     * restore itself does not reach onTextChanged.
     */
    @Override protected void initSearchView() {
        if(searchEdit == null) {
			searchEdit = (EditText)rootView.findViewById(R.id.search);
            if(searchText != null) searchEdit.setText(searchText);
            searchEdit.addTextChangedListener(this);
            rootView.findViewById(R.id.search_clear).setOnClickListener(this);
        }
    }

	/**
	 * After the base class switches the URI, the adapter is invalidated so it stops using results
	 * for the old URI.
	 */
	@Override public void onUriChanged(Uri uri, int mode) {
		super.changeUri(uri, mode, false, false);
		((SearchAdapter)adapter).invalidate();
    }

    /**
     * If the field is missing or empty, a non-empty stored string wins over the field's text. For
     * example, with an empty field and "abc" stored, searchText becomes "abc". If the field is
     * missing and nothing is stored, searchText keeps its old value.
     */
    @Override protected void saveSearchState() {
        if(searchEdit == null || searchEdit.getText().length() == 0) {
            if(!TextUtils.isEmpty(TypedPrefs.search_string)) {
                searchText = TypedPrefs.search_string;
            } else if(searchEdit != null) {
                searchText = searchEdit.getText().toString();
            }
        } else if(searchEdit != null) searchText = searchEdit.getText().toString();
        ((SearchAdapter)adapter).setSearchText(searchText);
        if(listView == null) {
        	scrollRestorePending = true;
        }
	}

    /**
     * The stored offset is applied only once, and only when the text is unchanged, because results
     * for new text would not line up with the old position.
     */
    @Override protected void restoreScrollPosition(boolean searchTextChanged) {
        if(!searchTextChanged && scrollRestorePending) {
        	listView.setSelection(TypedPrefs.search_scroll_pos);
        	scrollRestorePending = false;
        }
    }

    @Override protected void onLoadFinished() {}

    /**
     * Clearing the field triggers onTextChanged, which reruns the query; the stored string and
     * offset are reset so the cleared state is what gets restored.
     */
    @Override public void onClick(View v) {
        switch(v.getId()) {
            case R.id.search_clear:
                searchEdit.setText("");
                TypedPrefs.search_string = null;
                TypedPrefs.search_scroll_pos = 0;
                break;
            default:
            	super.onClick(v);
        }
    }
    /**
     * Edits are ignored until the list view and adapter exist. The query restarts only when the
     * text differs from the adapter's current text, so setting identical text costs nothing.
     */
    @Override public void onTextChanged(CharSequence s, int start, int before, int count) {
        if (listView == null || adapter == null) {
        	return;
        }
        final SearchAdapter searchAdapter = (SearchAdapter)adapter;
        String prevText = searchAdapter.getSearchText();
        if(!TextUtils.equals(prevText, s)) {
			searchAdapter.setSearchText(s.toString());
			restartQuery();
        }
    }

    /**
     * Coalesces updates: the first call posts applySearch 500 ms later, and calls within that
     * window add nothing. The runnable clears the flag before applying the search.
     */
    @Override public void scheduleUpdate() {
		super.scheduleUpdate();
		if(!updatePending) {
			updatePending = true;
	        hostView.postDelayed(new Runnable() {
	            @Override public void run() {
                    updatePending = false;
                    applySearch(searchEdit);
	            }
	        }, 500);
		}
	}

    /**
     * The text and first visible position are stored only when the field exists; without a list
     * view the position is stored as 0.
     */
    @Override public void saveState() {
        if(adapter != null) {
            ((SearchAdapter)adapter).invalidate();
        }
    	if(searchEdit != null) {
            TypedPrefs.search_string = searchEdit.getText().toString();
            if(listView != null) {
	            TypedPrefs.search_scroll_pos = listView.getFirstVisiblePosition();
            } else {
				TypedPrefs.search_scroll_pos = 0;
            }
    	}
    	super.saveState();
    }

	/**
	 * Reloads the adapter data and redraws the visible rows; does nothing without an adapter.
	 */
	@Override public void refreshList() {
		if(adapter != null) {
			((BaseMediaAdapter)adapter).reload();
			if(listView != null) {
                listView.invalidateViews();
			}
		}
	}

    @Override protected void onSearchTextUpdate(TextView view) {}

    /**
     * Only acts in list mode 0. The position is shifted by the header count to get the adapter
     * index, and only type 4 rows are passed on to the base class.
     */
    @Override public void onItemClick(View view, int position, long id) {
        if(listMode != 0) return;
        if(adapter == null || listView == null) return;
        switch(((SearchAdapter)adapter).getItemViewType(position - listView.getHeaderViewsCount())) {
            case 4:
                itemViewType = 4;
                super.onItemClick(view, position, id);
                break;
        }
    }

    /**
     * Rows other than type 4 are opened by building an item URI from the type's content URI and
     * the row id. The intent carries return_to_search and is dispatched through the activity. Rows
     * with no mapped URI are ignored.
     */
    @Override public void onItemActivated(View view, int position, long id, boolean isSelected) {
        if(listMode != 0) return;
        if(adapter == null || listView == null) return;
        SearchAdapter searchAdapter = ((SearchAdapter)adapter);
        int type = searchAdapter.getItemViewType(position - listView.getHeaderViewsCount());

        switch(type) {
            case 4:
                itemViewType = 4;
                super.onItemActivated(view, position, id, isSelected);
                break;
            default:
				int subtype = searchAdapter.getItemSubtype(position - listView.getHeaderViewsCount());
                Uri uri = getUriForType(type, subtype);
                if(uri != null) {
                    Intent it = new Intent();
                    it.setData(Folders.buildItemUri(uri, id));
                    it.putExtra("return_to_search", true);
                    activity.dispatchIntent(it);
                }
                break;
        }
    }

	/**
	 * The "prefer_downloaded_aa" key only refreshes the list and is not passed to the base class;
	 * every other key is.
	 */
	@Override public void onSharedPreferenceChanged(SharedPreferences sp, String key) {
        if(PrefUtils.isListDisplayPref(key)) {
			((SearchAdapter)adapter).reloadPrefs();
        }
        if("prefer_downloaded_aa".equals(key)) {
			refreshList();
        } else {
            super.onSharedPreferenceChanged(sp, key);
        }
    }
	/**
	 * Records the row's type and subtype for the later actions. Types 1 to 3 get the track menu
	 * and type 4 the base menu. Any other type resets both fields and returns 0.
	 */
	@Override public int getContextMenuResId(View v, int position, long id) {
        if(listView == null || adapter == null) {
        	itemViewType = itemSubtype = 0;
        	return 0;
        }
        SearchAdapter searchAdapter = ((SearchAdapter)adapter);
        itemViewType = searchAdapter.getItemViewType(position - listView.getHeaderViewsCount());
        itemSubtype = searchAdapter.getItemSubtype(position - listView.getHeaderViewsCount());
        switch(itemViewType) {
			case 1:
			case 2:
            case 3: return R.menu.sr_track_context;
            case 4: return super.getContextMenuResId(v, position, id);
        }
        itemSubtype = itemViewType = 0;
        return 0;
	}

    /**
     * Deletion stays visible in the context menu but is disabled unless TypedPrefs.enable_deletion
     * is set.
     */
    @Override public boolean prepareContextMenu(Menu menu, View v, int position, long id) {
		if(super.prepareContextMenu(menu, v, position, id)) {
            if(!TypedPrefs.enable_deletion) {
                menu.findItem(R.id.delete).setEnabled(false);
            }
			return true;
		}
		return false;
    }

    @Override public boolean prepareOptionsMenu(Menu menu) {
	    if(super.prepareOptionsMenu(menu)) {
            menu.findItem(R.id.shuffle).setVisible(false);
            menu.findItem(R.id.clear_list).setVisible(false);
            menu.findItem(R.id.delete).setVisible(false);
	        menu.findItem(R.id.equalizer).setVisible(false);
            menu.findItem(R.id.shutdown).setVisible(false);
	        return true;
	    }
	    return false;
    }

	@Override protected void onScrolled(int firstVisibleItem, int visibleItemCount) {}

    /**
     * Builds a FolderFiles URI filtered by parentId and selection, then passes it straight to the
     * service's load.
     */
    @Override protected void buildQueryUri(PlayerService svc, Uri.Builder b, long parentId,
            CharSequence selection, int selectionArg) {
        Uri.Builder searchUriBuilder = FolderFiles.CONTENT_URI.buildUpon();
        FolderFiles files = Folders.FILES;
        FolderFiles.appendFilter(searchUriBuilder, parentId, selection);
        svc.load(searchUriBuilder.build());
    }

    @Override protected void onPreLoad() {}

   /**
    * Maps a row type, and for types 2 and 3 a subtype, to a content URI. For example, type 2 with
    * subtype 200 gives Category200's URI. An unknown type or subtype gives null.
    */
   private static Uri getUriForType(int type, int subtype) {
       Uri uri = null;

       switch (type) {
           case 1:
               uri = Files.CONTENT_URI;
               break;
           case 2:
           case 3:
               switch (subtype) {
                   case 100:
                       uri = Category100.CONTENT_URI;
                       break;
                   case 200:
                        uri = Category200.CONTENT_URI;
                        break;
                   case 320:
                        uri = Category320.CONTENT_URI;
                        break;
                   case 500:
                        uri = Category500.CONTENT_URI;
                        break;
                   case 600:
                        uri = Category600.CONTENT_URI;
                        break;
               }
               break;
           case 4:
               uri = Folders.CONTENT_URI;
               break;
       }

       return uri;
   }

   /**
    * For example, type 3 with subtype 500 gives Category500's URI plus "/files", while type 1
    * gives Files' URI unchanged.
    */
   private static Uri getFilesUri(int type, int subtype) {
       Uri uri = getUriForType(type, subtype);

       // all but type 1 results need the 'files' path component
       if (uri != null && type != 1) {
           uri = uri.buildUpon().appendEncodedPath("files").build();
       }

       return uri;
   }

    /**
     * Uses the type recorded when the context menu was built; nothing is queued if no URI maps.
     */
    @Override protected void enqueueItem(long id) {
        Uri uri = getFilesUri(itemViewType, itemSubtype);
        if (uri != null) {
            new EnqueueAction().enqueue(activity, uri, new long[] { id }, null);
		}
    }

    /**
     * Moves the single source id to the destination under the URI for the recorded type; skipped
     * when no URI maps.
     */
    @Override protected void moveItem(long dstTweId, long srcTweId) {
        Uri uri = getFilesUri(itemViewType, itemSubtype);
        if (uri != null) {
            new MoveAction().move(activity, uri, dstTweId,
                    new long[] {srcTweId}, null);
		}
    }

    @Override protected void onItemRemoved(long dbId) {}

    /**
     * Deletes the single id under the URI for the recorded type; skipped when no URI maps.
     */
    @Override protected void deleteItem(long id) {
        Uri uri = getFilesUri(itemViewType, itemSubtype);
        if (uri != null) {
            new DeleteAction().delete(activity, uri, new long[] { id }, null);
		}
    }

	@Override protected void onPostLoad() {}

    /**
     * Setting the flag makes scheduleUpdate skip posting until a queued runnable clears it.
     */
    public void markDirty() {
		updatePending = true;
    }

    /**
     * Queries the FolderFiles row for this id for the SQL expression joining the folder path and
     * the file name with ||.
     */
    @Override protected String getItemPath(long id) {
        Uri uri = FolderFiles.CONTENT_URI.buildUpon()
            .appendEncodedPath(Long.toString(id)).build();
        return Utils.queryString(activity, uri, 
                "folders.path||folder_files.name");
    }
}
