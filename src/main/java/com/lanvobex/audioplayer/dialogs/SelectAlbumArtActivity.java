/*
 * Dialog activity that finds a track or library item from its launch extras, gathers candidate
 * cover images in a list and writes the one the user picks as a JPEG to a cover path built from
 * search text. startLoad runs a content-provider query on a background executor and then calls
 * loadForPath or loadForItem on the main executor. Those rebuild the list, add the placeholder
 * plus embedded and folder art, and have startArtQuery post a download onto a dedicated loader
 * thread. Results come back as uiHandler messages that feed the adapter. Tapping an item or
 * picking a file saves it on a new thread, resets the art cache and recreates the activity.
 */
package com.lanvobex.audioplayer.dialogs;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.ParcelFileDescriptor;
import android.os.Process;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.lanvobex.audioplayer.BaseDialogActivity;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;
import com.lanvobex.widget.DialogBehavior;
import com.lanvobex.widget.FastButton;
import com.lanvobex.widget.FastTextView;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.data.IdAndPath;
import com.lanvobex.widget.player.list.AAImageView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AlbumArtResolver;
import unnamed.AlbumList;
import unnamed.AudioExtensions;
import unnamed.BitmapFdDecoder;
import unnamed.BitmapUtils;
import unnamed.CursorQueries;
import unnamed.DataUtils;
import unnamed.GoogleArtDownloader;
import unnamed.PooledItemAdapter;
import unnamed.ItemProvider;
import unnamed.LibraryEntity;
import unnamed.LayoutTypeAdapter;
import unnamed.ListItem;
import unnamed.MessageBus;
import unnamed.Operation;
import unnamed.OverscrollController;
import unnamed.PowerListTouchHandler;
import unnamed.RestFilesBase;
import unnamed.RestLibrary;
import unnamed.UiUtils;
import unnamed.VerticalGridEdgeEffect;
import unnamed.ViewRecycler;

public class SelectAlbumArtActivity extends BaseDialogActivity implements PowerList.ItemActionsListener {
	private static final String TAG = "SelectAlbumArtActivity";
	
	@Nullable
	protected GoogleArtDownloader loader;

	@Nullable
	protected AlbumArtAdapter adapter;
	/**
	 * Makes the first search start only on the first attach to a window; later reattachments do
	 * not restart it.
	 */
	private boolean loadStarted;
	
	@Nullable
	protected HandlerThread loaderThread;
    @Nullable
    protected Handler loaderHandler;
	
    protected boolean highQuality;
    /**
     * The newest request from startArtQuery. Message 1001 hides the progress bar only when its obj
     * is this instance, so an older request that finishes does not hide the spinner of a newer
     * one.
     */
    private SelectedArt pendingArt;

    @Nullable
	private Bitmap placeholderBitmap;

	@Nullable
	private PowerList list;

	@Nullable
	private SelectedArt selectedArt;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
			// The theme attribute may be missing or resolve to 0; either way ic_music_box is used.
			TypedArray attrs = obtainStyledAttributes(new int[]{R.attr.aa_placeholder});
			int resid = attrs.getResourceId(0, R.drawable.ic_music_box);
			attrs.recycle();
			if (resid == 0) resid = R.drawable.ic_music_box;
			// If decoding runs out of memory, placeholderBitmap stays null and the placeholder row
			// is added with no image.
			try {
				placeholderBitmap = BitmapFactory.decodeResource(getResources(), resid);
			} catch (OutOfMemoryError e){
				System.gc();
				System.runFinalization();
			}
		
        // Download tasks from startArtQuery run in order on this background thread; shutdownLoader
        // quits it.
        HandlerThread thread = loaderThread = new HandlerThread("select album art loader", Process.THREAD_PRIORITY_BACKGROUND);
        thread.start();
        loaderHandler = new Handler(thread.getLooper());
        loader = new GoogleArtDownloader(this, false);
        
    	// The OK button is reused as "load from disk" and is handled in onClick, which opens an
    	// image chooser.
    	FastButton find = (FastButton)findViewById(R.id.select_ok); // reuse
    	find.setText(R.string.load_from_disk);
    	find.setOnClickListener(this);

    	findViewById(R.id.select_cancel).setVisibility(View.GONE);
    	findViewById(R.id.select_delete).setVisibility(View.GONE);
		
    	boolean hqEnabled;
    	// Example: with the preference off, a device on API 24 with a 268435456-byte (256 MiB)
    	// heap limit gets high quality, and a 192 MiB heap or API 23 does not.
    	if(TypedPrefs.aa_download_hd) {
    		hqEnabled = true;
    	} else {
	    	final long maxMemory = Runtime.getRuntime().maxMemory();
	    	hqEnabled = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && maxMemory >= 256L*1024*1024;
    	}
    	highQuality = hqEnabled;
    	
    	hdCheckBox = (CheckBox)findViewById(R.id.select_album_art_hd_enable);
    	// A user toggle updates highQuality and the scale sizes, then reruns the search. When
    	// updateHdCheckBox sets ignoreCheck, the sizes still follow the box but no new search
    	// starts.
    	hdCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public final void onCheckedChanged(final CompoundButton compoundButton, boolean checked) {
				highQuality = checked;
				updateCacheSizes(highQuality);
				if(!ignoreCheck) {
					startLoad();
				}
			}  
		});
        
		// fullOptions scales downloaded images; thumbOptions scales embedded, folder and
		// disk-picked images.
		BitmapUtils.ScaleContext scaleContext = fullOptions;
		scaleContext.scaleType = 3;
		scaleContext.decodeOptions.inPreferQualityOverSpeed = true;

		thumbOptions.scaleType = 3;

		updateCacheSizes(highQuality);
	}
	
	@NonNull
	private MessageBus bus = MessageBus.NOOP;
    private CheckBox hdCheckBox;
	
	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		// Subscribing here and unsubscribing in onDetachedFromWindow keeps the subscription tied
		// to the window; bus is NOOP at other times.
		bus = MessageBus.MessageBusHelper.getBus(this, R.id.msg_bus);
		bus.subscribe(this);
        if(!loadStarted) {
            loadStarted = true;
		    startLoad();
		}
	}
	

	
	@Override
	public void onDetachedFromWindow() {
		bus.unsubscribe(this);
		bus = MessageBus.NOOP;
		
		super.onDetachedFromWindow();
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	protected final @NonNull BitmapUtils.ScaleContext thumbOptions = new BitmapUtils.ScaleContext();
	protected final @NonNull BitmapUtils.ScaleContext fullOptions = new BitmapUtils.ScaleContext();
	
	private static int thumbSize(boolean highQuality) {
		return highQuality ? 1024 : 512;
	}
	
	/**
	 * Full images get twice the thumbnail bound: high quality gives 1024 and 2048, normal gives
	 * 512 and 1024.
	 */
	final void updateCacheSizes(boolean highQuality) {
		final int thumbSize = thumbSize(highQuality);
		fullOptions.setScale(thumbSize*2);
		thumbOptions.setScale(thumbSize);
	}
	
	/**
	 * Unchecks the HD box when high quality is on and the active connected network is not Wi-Fi.
	 * Through the listener this also turns highQuality off for this search. With no active or
	 * connected network the box keeps highQuality; an exception is logged and changes nothing.
	 */
	private void updateHdCheckBox() {
		boolean checked = highQuality;
		if(checked) {
			try {
				ConnectivityManager cm = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
				NetworkInfo info = cm.getActiveNetworkInfo();
				if(info != null && info.isConnected()) {
					switch(info.getType()) {
						case ConnectivityManager.TYPE_WIFI:
							break;
		
						default:{
							checked = false;
							break;
						}
					}
				}
			} catch(Exception e){
				Log.e(TAG, "", e);
			}
		}
		// Setting the box fires the listener; ignoreCheck stops it from starting a second search
		// while a load is already under way.
		ignoreCheck = true;
		hdCheckBox.setChecked(checked);
		hdCheckBox.jumpDrawablesToCurrentState();
		ignoreCheck = false;
	}	

	protected boolean ignoreCheck;
	
	@Nullable
	private Operation activeQuery;

	/**
	 * Carries the arguments of one startLoad into the background query and brings its Cursor back
	 * to the main-thread step.
	 */
	public static final class QueryState  
    {
		@Nullable
		LibraryEntity item;
		long id;
		@Nullable
		String[] projection;
		@Nullable
		String path;
		@Nullable
		Cursor cursor;
        
		@Override
		public final String toString() {
			return super.toString() + " projection=" + Arrays.toString(projection) + " id=" + id + " path=" + path + " cursor=" + cursor;
		}
    }

	private long currentId;
	@Nullable
	protected String currentPath;

	/**
	 * Clears queued downloads and UI messages, then decodes the launch extras into an id and/or
	 * path. It queues a provider query whose result later reaches loadForPath or loadForItem. Bad
	 * input shows aa_search_failed at once.
	 */
	final void startLoad() {
		boolean ok;

		cancelPending();

		final Bundle extras = getIntent().getExtras();

		if(extras == null){
			showError(R.string.err_failed);
			return;
		}

		// "arg1" chooses the branch: 0 or 1 looks up a file, any other value is looked up as a
		// library category.
		final int entity = extras.getInt("arg1");
		
		Object obj = extras.get("obj");

		long id = 0;
		String path = null;

		// The payload may arrive wrapped in a Bundle under the same "obj" key. After unwrapping it
		// may be an IdAndPath, a Long id or a CharSequence path; any other type leaves id 0 and
		// path null.
		if(obj instanceof Bundle) {
			Bundle b = (Bundle)obj;
			obj = b.getParcelable("obj");
		}
		if(obj instanceof IdAndPath) {
			IdAndPath item = (IdAndPath)obj;
			path = item.path;
			id = item.id;
		} else if(obj instanceof Long) {
			id = ((Long)obj).longValue();
		} else if(obj instanceof CharSequence) {
			path = UiUtils.assertNonNull(((CharSequence)obj).toString());
		}
		
		final boolean debug = extras.getBoolean("__debug");
		if(debug) {
			id = 1;
		}

		RestLibrary lib = RestLibrary.get(this);
		
		// Example: id 0 with path "/music/a.mp3" passes, id 5 with no path passes, id -2 always
		// fails, and id 0 with an empty path fails.
		if(entity == 0 || entity == 1) {
			ok = (id != 0 || !UiUtils.isNullOrEmpty(path)) 
					&& id != -2; 

			if(ok) {
				CursorQueries qu = (CursorQueries)UiUtils.assertNonNull(getApplication().getSystemService("__DataAPI"));

				final String[] projection = new String[]{
					"folder_files._id",
					"path||folder_files.name", 
					"title_tag", 
					"folder_files.album_id",
					"folder_files.artist_id",
					"album",
					"artist"
				};

				final QueryState state = new QueryState();
				state.path = path;
				state.id = id;
				state.projection = projection;

				// The chained operation is built once and kept in activeQuery. Later loads cancel
				// its queued work and enqueue a new state on the same chain.
				Operation op = activeQuery;
				if(op == null) {
					op = new Operation() {
						@Override
						public final boolean process(Object obj) {
							final QueryState queryState = (QueryState)obj;
							// A nonzero id queries that file's item URI. Otherwise a path WHERE
							// clause is built; if appendFilePathWhere declines, cursor stays null
							// and the next step continues with id 0 and the original path.
							if(queryState.id != 0) {
								queryState.cursor = qu.provider.query(qu.dataApi.files.buildItemUri(queryState.id, -1).build(), queryState.projection, null, null, null);
							} else {
								StringBuilder sb = new StringBuilder();
								ArrayList<String> args = new ArrayList<>(2);
								if(RestFilesBase.appendFilePathWhere(sb, args, queryState.path, false)) {
									queryState.cursor = qu.provider.query(qu.dataApi.files.getContentUri(), queryState.projection, sb.toString(), args.toArray(new String[args.size()]), null);
								}
							}
							return true; 
						}
					}
					.setExecutor(qu.executor.getExecutor())
					.chain(new Operation() {
						@Override
						public final boolean process(Object obj) {
							final QueryState res = (QueryState)obj;

							// These defaults are passed on unchanged when there is no cursor or no
							// row, so loadForPath still gets the requested path.
							long id = 0;
							String path = res.path;
							String title = null;
							String artist = null;
							String album = null;

							final Cursor cursor = res.cursor;
							if(cursor != null) {
								if(cursor.moveToFirst()) {
									id = cursor.getLong(0);
									path = cursor.getString(1);
									title = cursor.getString(2);

									long albumId = cursor.getLong(3);
									long artistId = cursor.getLong(4);

									// An album or artist id of 1000 leaves that name null, so
									// loadForPath may fill it from the file's tags.
									if(albumId != 1000) {
										album = cursor.getString(5);
									}


									if(artistId != 1000) {
										artist = cursor.getString(6);
									}
								}
								// The cursor opened on the background executor is closed here, on
								// the main executor, after its first row is read.
								cursor.close();
							}

							loadForPath(id, path, title, album, artist);
							return true;
						}
					})
					.setExecutor(qu.executor.mainExecutor);

					activeQuery = op;
				} else {
					op.cancelAll();
				}
				
				op.enqueue(state);
			}
		} else {
			// Only categories that are LibraryEntity.NullColumns can be searched, and only with a
			// nonzero id; anything else ends in aa_search_failed.
			final LibraryEntity.Category item = lib.getCategory(entity);

			if (item instanceof LibraryEntity.NullColumns) {
				ok = id != 0;

				if(ok) {
					CursorQueries qu = (CursorQueries)UiUtils.assertNonNull(getApplication().getSystemService("__DataAPI"));
					
					final LibraryEntity.NullColumns entityItem = (LibraryEntity.NullColumns)item;
	
					final QueryState state = new QueryState();
					state.id = id;
					state.item = entityItem;
					// Column order matters to the next step. For albums, column 0 is artist and
					// column 1 is the title. For other query providers, column 0 is the title and
					// column 1 is a constant NULL.
					if(entityItem instanceof AlbumList) {
						state.projection = new String[]{"artist", entityItem.getTitleColumn()};
					} else if(entityItem instanceof LibraryEntity.QueryProvider){
						state.projection = new String[]{entityItem.getTitleColumn(), "NULL"};
					}
					
					Operation op = activeQuery;
					if(op == null) {
						op = new Operation() {
							@Override
							public final boolean process(Object obj) {
								final QueryState queryState = (QueryState)obj;
								if(queryState.id == 0) throw new AssertionError();
								
								queryState.cursor = qu.provider.query(entityItem.buildItemUri(queryState.id, -1).build(), queryState.projection, null, null, null);
								return true; 
							}
						}
						.setExecutor(qu.executor.getExecutor())
						.chain(new Operation() {
							@Override
							public final boolean process(Object obj) {
								final QueryState res = (QueryState)obj;
	
								long id = res.id;
								String a, b;
								a = b = null;
								final Cursor cursor = res.cursor;
								if(cursor != null) {
									if(cursor.moveToFirst()) {
										a = cursor.getString(0);
										b = cursor.getString(1);
									}
									cursor.close();
								} 
	
								// b goes in as title and a as subtitle. startArtQuery then
								// receives them as album and artist, so an album searches by album
								// title plus artist, and other entities search by their title text
								// alone.
								loadForItem(entityItem, id, b, a);
								return true;
							}
						})
						.setExecutor(qu.executor.mainExecutor);
						activeQuery = op;
					} else {
						op.cancelAll();
					}
					
					op.enqueue(state);
				}
			} else ok = false;
		}

		if(!ok) {
			showError(R.string.aa_search_failed);
		}
	}

	/**
	 * Does nothing while isDialogInteractive() is true. Otherwise it syncs the HD box, resets the
	 * list to the placeholder and starts the download search for a library item.
	 */
	protected final void loadForItem(@NonNull LibraryEntity item, long id, @Nullable String title, @Nullable String subtitle) {
		if(isDialogInteractive()) return;
		
		updateHdCheckBox();
		
		hideTitle();
		
		prepareList();
		
		currentId = id;
		if(!startArtQuery(item, null, title, subtitle, null, id)) {
			showError(R.string.aa_search_failed);
		}
	}

	/**
	 * Fills empty album, artist and title from the file's tags and falls back to a title derived
	 * from the path. It then searches with the files entity; a null or empty path shows
	 * aa_search_failed.
	 */
	protected final void loadForPath(long id, @Nullable String path, @Nullable String title, @Nullable String album, @Nullable String artist) {
		if(isDialogInteractive()) return;

		if(UiUtils.isNullOrEmpty(path)) {
			showError(R.string.aa_search_failed);
			return;
		}

		currentPath = path;
		currentId = id;

		updateHdCheckBox();

		hideTitle();

		prepareList();
		
		path = UiUtils.assertNonNull(path);
		
		// readTagArt also adds the embedded and folder images to the list, so they follow the
		// placeholder and come before any downloads.
		TagAndMeta tagAndMeta = readTagArt(path);
		if(tagAndMeta != null && (tagAndMeta.scanRes & 1) != 0) {
			if(UiUtils.isNullOrEmpty(album)) {
				album = tagAndMeta.album;
			}
			if(UiUtils.isNullOrEmpty(artist)) {
				artist = tagAndMeta.artist;
			}
			if(UiUtils.isNullOrEmpty(title)) {
				title = tagAndMeta.title;
			}
		}

		if(UiUtils.isNullOrEmpty(title)) {
			title = DataUtils.getTitleFromPath(path);
		}

		RestLibrary lib = RestLibrary.get(this);

		if(!startArtQuery(lib.files, title, album, artist, path, id)) {
			showError(R.string.aa_search_failed);
		}
	}

	/**
	 * Builds the list and adapter on first use. Later it empties the adapter, right away if the
	 * owner accepts attachment, otherwise via clearOnNext on the next commit. It then always adds
	 * the placeholder, which onItemClicked expects at position 0.
	 */
	private void prepareList() {
		AlbumArtAdapter adapter;

		if(list == null || (adapter = this.adapter) == null) {
			PowerList list = this.list = UiUtils.assertNonNull((PowerList)findViewById(R.id.select_coverlist));

			adapter = this.adapter = new AlbumArtAdapter(this, new ViewRecycler(), list);

			final boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;

			// Passes 4 in landscape and 2 in portrait as the first VerticalGridEdgeEffect
			// argument.
			final VerticalGridEdgeEffect listEdgeEffect = new VerticalGridEdgeEffect(landscape ? 4 : 2, null, -1, 0, getResources().getDisplayMetrics().density);
			final PowerListTouchHandler listHandler = new PowerListTouchHandler(this, new OverscrollController(this, false));

			list.getTransitionManager().applyState(listEdgeEffect, adapter, listHandler);

			list.setItemActionsListener(this);
		} else {
			final ItemProvider.AttachOwner owner = adapter.owner;
			if(owner == null || !owner.onAttach(adapter)) {
				adapter.clearOnNext = true;
			} else {
				final ArrayList items = adapter.items;
				items.clear();
				adapter.commitItems(owner);
			}
			// Pending items from an earlier search are dropped so they cannot show up in the new
			// list.
			adapter.pendingItems.clear();
		}

		// add placeholder. 
		adapter.addItem(placeholderBitmap, UiUtils.emptyIfNull(getString(R.string.default_album_art)), null);
	}

	/**
	 * Hides the progress bar and shows the message as a toast through the context's
	 * DialogBehavior.
	 */
	private void showError(int errResId) {
	    findViewById(R.id.aa_pb).setVisibility(View.GONE);
	    
		final DialogBehavior behavior = DialogBehavior.requireFromContext(this);
		behavior.toToast(errResId, 0, true);
	}

	private void hideTitle() {
		TextView name = (TextView)findViewById(R.id.select_name);
		name.setVisibility(View.GONE);
	}

	/**
	 * Scans the file's tags and adds the embedded cover when present. It then adds a cover image
	 * file found next to the track, searched using the tag album name. Returns the tag data only
	 * when bit 0 of the scan result is set, else null.
	 */
	private TagAndMeta readTagArt(@NonNull String path) {
		TagAndMeta tagAndMeta = null;
		TagReader tr = new TagReader(getApplicationContext());
		final AlbumArtAdapter adapter = this.adapter;

		try{
		    int extIndex = AudioExtensions.findAudioExtensionIndex(path);
            final int scanFlags = 783;
            int scanRes = tr.scanFile(path, null, true, extIndex, scanFlags );
			if(scanRes > 0 && (scanRes & 1) != 0) {
				tagAndMeta = tr.tagAndMeta;

				if(tagAndMeta.hasAA()) {
					try {
						Bitmap bitmap = tagAndMeta.getAABitmapAndClean(thumbOptions);
						String label;

						// A failed decode still adds an entry, with a null bitmap and a failure
						// label.
						if(bitmap == null) {
							label = getString(R.string.err_failed) + "\n" + getString(R.string.embedded_aa);
						} else {
							// The label shows the width and height that the decode left in
							// thumbOptions' decode options, e.g. "500x500" over the embedded-art
							// caption.
							label = thumbOptions.decodeOptions.outWidth + "x" + thumbOptions.decodeOptions.outHeight + "\n" + getString(R.string.embedded_aa);
							bitmap.setHasAlpha(false);
						}

						if(adapter != null) {
							adapter.addItem(bitmap, label, "__embed__");
						}
					} catch(Exception e) {
						Log.e(TAG, "", e);
					}
				}
			}
		} finally {
			tr.close();
		}

		final RestLibrary lib = RestLibrary.get(this);

		AlbumArtResolver resolver = new AlbumArtResolver(getApplicationContext(), lib, AlbumArtResolver.SkipCheck.NO_OP);
		String album = tagAndMeta != null ? tagAndMeta.album : null;

		// A cover file that cannot be decoded is skipped without adding anything.
		final File aaFile = resolver.findCoverFile(path, album);
		if(aaFile != null) {
			final Bitmap bitmap = BitmapFdDecoder.decodeFromPath(aaFile.getAbsolutePath(), thumbOptions);
			if(bitmap != null) {
				String label = thumbOptions.decodeOptions.outWidth + "x" + thumbOptions.decodeOptions.outHeight + "\n" + getString(R.string.folder_aa);

				if(adapter != null) {
					adapter.addItem(bitmap, label, aaFile.getAbsolutePath());
				}
			}
		}
		
		return tagAndMeta;
	}

	/**
	 * Holds ArtItem rows for the list. Items added while no owner accepts attachment wait in
	 * pendingItems until attachTo moves them into items; count is the number of rows the list may
	 * bind.
	 */
	public static final class AlbumArtAdapter extends LayoutTypeAdapter implements ItemProvider.OwnerAttacher {
		@NonNull
		ArrayList items = new ArrayList(10);

		@NonNull
		ArrayList pendingItems = new ArrayList(10);

		boolean clearOnNext;

		@NonNull
		protected PowerList list;
		
		public AlbumArtAdapter(@NonNull Context context, @NonNull ViewRecycler viewRecycler, @NonNull PowerList list) {
			super(context, viewRecycler);
			this.list = list;
		}

		@Override
		public final int getViewTypeFor(int pos) {
			if(pos < 0){
				return pos == -4 ? R.layout.footer : super.getViewTypeFor(pos);
			} else return R.layout.select_art_item;
		}
		
		@Override
		public final void bindView(View v, ListItem holder, final int id, final int pos) {
			// Positions at or past count have not been committed yet, so binding one throws.
			if(pos >= count) throw new AssertionError("pos=" + pos + " count=" + count);
			
			if(v instanceof PooledItemAdapter.PositionOwner) ((PooledItemAdapter.PositionOwner)v).setPos(pos);
			
			if(pos != -4 && pos >= 0) {
				final ArtItem item = (ArtItem)items.get(pos);

				AAImageView aaView = (AAImageView)v.findViewById(R.id.aa);
				aaView.setBitmap(item.bitmap, 0);

				FastTextView nameView = (FastTextView)v.findViewById(R.id.item_title);
				if(!TextUtils.isEmpty(item.label)) {
					nameView.setText(item.label);
					nameView.setVisibility(View.VISIBLE);
				} else {
					nameView.setVisibility(View.GONE);
				}
				
			}
		}

		@Override
		protected final void reset() {
			count = 0;
			pendingItems.clear();
		}

		@Override
		public final void onAttached() {
			super.onAttached();

			attachTo(UiUtils.assertNonNull(owner));
		}
		

		/**
		 * Appends and commits at once when the owner accepts onAttach; otherwise the item waits in
		 * pendingItems. A pending clearOnNext empties items before the append.
		 */
		public final void addItem(@Nullable Bitmap bitmap, @NonNull String label, @Nullable String path) {
			final ArtItem artItem = new ArtItem();
			artItem.bitmap = bitmap;
			artItem.label = label;
			artItem.sourcePath = path;

			final ItemProvider.AttachOwner owner = this.owner;
			if(owner == null || !owner.onAttach(this)) {
				pendingItems.add(artItem);
			} else {
				if(clearOnNext) { items.clear(); clearOnNext = false; }
				items.add(artItem);
				commitItems(owner);
			}
		}

		@Override
		public final void attachTo(ItemProvider.AttachOwner inOwner) {
			if(pendingItems.size() > 0) {
				final ItemProvider.AttachOwner owner = this.owner;
				if(owner != null && inOwner.onAttach(this)) {
					if(clearOnNext) { items.clear(); clearOnNext = false; }
					for(int i = 0; i < pendingItems.size(); i++) {
						items.add(pendingItems.get(i));
					}
					commitItems(owner);
				}
			}
		}

		/**
		 * When clearOnNext is still set, everything in items is dropped; additions clear items
		 * first and reset the flag, so appended entries are kept. onDetach pairs with the
		 * earlier successful onAttach.
		 */
		final void commitItems(ItemProvider.AttachOwner inOwner) {
			if(clearOnNext) {
				items.clear();
			}
			count = items.size();

			inOwner.onDetach(this);

			pendingItems.clear();
			clearOnNext = false;
		}
	}

	/**
	 * sourcePath is "__embed__" for embedded tag art and the absolute file path for folder art; it
	 * is null for the placeholder and downloaded images.
	 */
	public static final class ArtItem {
		public Bitmap bitmap;
		public String label;
		public String sourcePath;

	}
	

	protected boolean artChanged;
	
	@SuppressLint("HandlerLeak")
	Handler uiHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public final void handleMessage(Message msg) {
			switch(msg.what) {
				case 1001:
				    // Compared by identity, so only the latest request's message hides the
				    // spinner.
				    if(pendingArt == msg.obj) {
				        findViewById(R.id.aa_pb).setVisibility(View.GONE);
				    }
				    break;

				case 1000:{
					if(msg.obj instanceof Bitmap) {
						final Bitmap bitmap = (Bitmap)msg.obj;
						// drop the reference held by the message. 
						msg.obj = null;
						
						final AlbumArtAdapter adapter = SelectAlbumArtActivity.this.adapter;
						if(adapter != null) {
							adapter.addItem(bitmap, msg.arg1 + "x" + msg.arg2, null);
							artChanged = true;
						}
					}

					break;
				}

			}
		}
	};

	@Override
	public void onBusMsg(MessageBus bus, int msg, int arg1, int arg2, Object obj) {
		super.onBusMsg(bus, msg, arg1, arg2, obj);
		
	}

	/**
	 * The cancel flag is set at once; quit runs as a task on the loader thread itself. Returns
	 * early if there is no handler or the thread has already ended.
	 */
	final synchronized void shutdownLoader() {
		cancelPending();
		if(loader != null) {
			loader.cancelled = true;
		}
		
		// With no handler or an ended thread there is nothing to quit, so the method returns
		// without posting.
		Handler handler = loaderHandler;
		if(handler == null) return;
		final Thread thread = handler.getLooper().getThread();
		if(!thread.isAlive()) return;
		
		handler.post(new Runnable() {
			@Override
			public final void run() {
				if(loader != null) {
					loader.cancelled = true;
				}

				if(loaderThread != null) {
					loaderThread.quit();
				}
			}
		});
	}
	
	/**
	 * Drops queued download tasks and undelivered UI messages so an earlier search cannot add
	 * results to the new list; clears the downloader's cancelled flag first.
	 */
	private void cancelPending() {
		if(loader != null) {
			loader.cancelled = false;
		}
		if(loaderHandler != null) {
			loaderHandler.removeCallbacksAndMessages(null);
		}
		uiHandler.removeCallbacksAndMessages(null);
	}
	
	@Override
	public void onDestroy() {
		shutdownLoader();
		
		final AlbumArtAdapter adapter = this.adapter;
		if(adapter != null) {
			for(int i = 0, size = adapter.items.size(); i < size; i++) {
				ArtItem item = (ArtItem)adapter.items.get(i);
				if(item == null) continue;
	
				if(item.bitmap != null) {
					item.bitmap.recycle();
				}
			}
			for(int i = 0, size = adapter.pendingItems.size(); i < size; i++) {
				ArtItem item = (ArtItem)adapter.pendingItems.get(i);
				if(item == null) continue;
	
				if(item.bitmap != null) {
					item.bitmap.recycle();
				}
			}
		}
				
		// On API 23 and lower a collection is also requested after the bitmaps are released.
		if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.M){
			System.gc();
			System.runFinalization();
		}
		
		super.onDestroy();
	}
	
	
	@Override
	public void onClick(View v) {
		switch(v.getId()) {
			case R.id.select_ok: {
				final Intent intent = new Intent();
				intent.setType("image/*");
				intent.setAction(Intent.ACTION_GET_CONTENT);
		
				try {
					startActivityForResult(Intent.createChooser(intent, getString(R.string.load_from_disk)), REQUEST_CODE_PICK_IMAGE);
				} catch(Exception e){
					Log.e(TAG, "", e);
				}
				break;
			}
			
			case R.id.select_delete:{
				// Posts a delete request for the current id and path to the media scanner bus,
				// then recreates the activity to reload.
				MessageBus bus = MessageBus.MessageBusHelper.getBus(this, R.id.msg_bus_audioplayer_media_scanner);
				bus.postNow(this, R.id.req_media_scanner_delete_aa, 0, 0, new IdAndPath(currentId, currentPath));
				
				recreate();
				
				break;
			}
		}
	}
	

	private static final int REQUEST_CODE_PICK_IMAGE = 20001;

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(requestCode == REQUEST_CODE_PICK_IMAGE) {
			final SelectedArt selected = this.selectedArt;
			if(resultCode ==-1 /* RESULT_OK */ && data != null && selected != null) {
				final StringBuilder selectedAlbumArtPath = selected.selectedPath;
				try {
					Uri uri = data.getData();
					String path = resolveUriPath(uri);
					if(path != null) {
						File file = new File(path);
						if(file.exists()) {
							final Bitmap bitmap = BitmapFdDecoder.decodeFromPath(file.getAbsolutePath(), thumbOptions);
							if(bitmap != null) {
								saveChosenArt(selectedAlbumArtPath, bitmap);
							}
						}
					} else {
						// No file path could be resolved, so the content URI is read through a
						// descriptor that is closed after decoding.
						ParcelFileDescriptor fd = getContentResolver().openFileDescriptor(uri, "r");
						if(fd != null) {
							try {
								Bitmap bitmap = BitmapFdDecoder.decodeFromFd(fd.getFd(), thumbOptions);
								if(bitmap != null) {
									saveChosenArt(selectedAlbumArtPath, bitmap);
								}
							} finally {
								fd.close();
							}
						}
					}
				} catch(Exception e) {
					Log.e(TAG, "", e);
				}
			}
		}
	}

	/**
	 * The old cover file is deleted on the calling thread. Writing and the restart run on a new
	 * thread so the UI thread does not block on JPEG encoding.
	 */
	private void saveChosenArt(@NonNull final StringBuilder selectedPath, @NonNull final Bitmap bitmap) {
		final File destFile = prepareFile(selectedPath);
		
		// save in a background
		new Thread() {
			@Override
			public final void run() {
				saveBitmap(destFile, bitmap);
				restartAfterSave();
			}
		}.start();		
	}

	/**
	 * A file URI yields its path. Otherwise the _data column of the first row is used; a missing
	 * column, no row or a query error gives null.
	 */
	private String resolveUriPath(Uri uri) {
	    if(uri == null) return null;
		String path = null;
		if("file".equals(uri.getScheme())) {
			path = uri.getPath();
		} else 
        try {
        	String[] m_projection = new String[]{ "_data"};
        	Cursor m_cursor = getContentResolver().query(uri, m_projection, null, null, null);
        	if(m_cursor != null) {
        		try {
    			int f = m_cursor.getColumnIndexOrThrow("_data");
				if(m_cursor.moveToFirst()) {
					path = m_cursor.getString(f);
				}
        		} finally {
				m_cursor.close();
        		}
        	}
        } catch(Exception e){
        	Log.e(TAG, "", e);
        }
		return path;
	}
	
	/**
	 * Download request that also carries the destination cover path; queueSerial takes the
	 * entity's getMinDepth() value.
	 */
	public static final class SelectedArt extends AlbumArtResolver.ResolveRequest {
		public final @NonNull StringBuilder selectedPath;

		public SelectedArt(@NonNull StringBuilder selectedPath, int queueSerial) {
			super(null);
			this.selectedPath = selectedPath;
			this.queueSerial = queueSerial;
		}
		
		@Override
		public final String toString() {
			return super.toString() + " selectedAlbumArtPath=" + selectedPath;
		}
	}
	
	
	/**
	 * Builds search text and a cover destination path, stores the request as selectedArt and
	 * pendingArt, shows the progress bar and posts the download to the loader thread. Returns
	 * false when the text is too short, the cover path cannot be built or there is no loader
	 * handler.
	 */
	private boolean startArtQuery(@NonNull LibraryEntity entity, @Nullable String title, @Nullable String album,
			@Nullable String artist, @Nullable String path, long id) {
		final LibraryEntity.TableNames item = ((LibraryEntity.QueryProvider)entity).getTableNames();
		final StringBuilder sb = new StringBuilder(256);
		sb.setLength(0);
		
		boolean okText;
		if(entity instanceof RestFilesBase) {
			AlbumArtResolver.buildSearchText(title, album, artist, path, sb);
			// At least 3 characters are required, e.g. "ab" is rejected and "abc" passes.
			okText = sb.length() >= 3;
		} else {
			if(id == 1000) {
				// the entity's own text is used as is, without the length check
				String text = getString(R.string.unknown);
				okText = text != null;
				if(okText) {
					sb.append(text);
				}
				
			} else {
				if(entity instanceof AlbumList) {
					AlbumArtResolver.buildSearchText(title, album, artist, path, sb);
				} else {
					// Non-album entities search only by the text passed as artist, which
					// loadForItem fills from the entity's title column.
					if(artist != null) sb.append(artist);
				}
				okText = sb.length() >= 3;
			}
		}
		
		if(!okText) {
			return false;
		}

		CharArrayBuffer coverPathBuffer = new CharArrayBuffer(512);
		// The cover path is derived from the entity's primary table name and the search text into
		// a 512-char buffer. Only its first sizeCopied chars are then copied out.
		boolean ok = AlbumArtResolver.buildCoverPath(item.getPrimaryTable(), sb, coverPathBuffer);
		if(!ok) return false;
		
		final StringBuilder coverPath = new StringBuilder(coverPathBuffer.sizeCopied).append(coverPathBuffer.data, 0, coverPathBuffer.sizeCopied);

		final SelectedArt selected = new SelectedArt(coverPath, entity.getMinDepth());
		 
		this.selectedArt = selected;
		selected.id = id;
		selected.album = album;
		selected.artist = artist;
		selected.title = title;

		findViewById(R.id.aa_pb).setVisibility(View.VISIBLE);
		
		pendingArt = selected;
		
		final Handler loaderHandler = this.loaderHandler;
		if(loaderHandler != null) {
			loaderHandler.post(new Runnable() {
				@Override
				public final void run() {
					// Checked again on the loader thread because the dialog state may change while
					// the task waits in the queue.
					if(isDialogInteractive()) return;
					
					final GoogleArtDownloader loader = SelectAlbumArtActivity.this.loader;
					if(loader != null) {
						loader.loadAlbumArt(selected, highQuality, fullOptions, uiHandler);
					}
				}
			});
			return true;
		}
		return false;
	}

	/**
	 * Tells the art provider to reset its cache, then after 100 ms stops the loader and recreates
	 * the activity so the new cover is read back. It is called from background save threads, so it
	 * posts through guiHandler instead of recreating directly.
	 */
	private void restartAfterSave() {
		MessageBus.MessageBusHelper.getBus(this, R.id.msg_bus_audioplayer_aa_provider).postAsync(R.id.msg_aa_provider_reset_cache, 0, 0, null);

		guiHandler.postDelayed(new Runnable() {
			@Override
			public final void run() {
				shutdownLoader();
				recreate();
			}
		}, 100);
	}
	
	@Override
	public final void onDialogFinish(boolean force) {
		super.onDialogFinish(force);
		shutdownLoader();
	}

	@Override
	public final void onDialogBack() {
		shutdownLoader();
	}

	@Override
	public final void onItemClicked(ListItem is) {
		final SelectedArt item = selectedArt;
		if(item == null) return;
		
		final File destFile = prepareFile(item.selectedPath);
		
		int pos = is.position;
		final AlbumArtAdapter adapter = this.adapter;
		// Requires 0 < pos < count, so only committed, non-placeholder rows are saved.
		if(pos > 0 && adapter != null && pos < adapter.count) {
			final Bitmap bitmap = UiUtils.assertNonNull(pos >= 0 && pos < adapter.count ? (ArtItem)adapter.items.get(pos) : null).bitmap;

			// save in a background
			new Thread(new Runnable() {
				@Override
				public final void run() {
					saveBitmap(destFile, bitmap);
					restartAfterSave();
				}
			}).start();
		} else if(pos == 0){
			// placeholder chosen: leave an empty file
			try {
				destFile.createNewFile();
			} catch(IOException e){
				Log.e(TAG, "", e);
			}
			restartAfterSave();
		}
	}

	/**
	 * Writes JPEG at quality 95. The thread priority is restored even if compress throws, and the
	 * file is deleted if compressing, writing or closing the stream fails.
	 */
	protected static void saveBitmap(@NonNull File destFile, @NonNull Bitmap bitmap) {
		// save with the lowest thread priority, restored afterwards
		int tid = Process.myTid();
		// The old priority is saved so the thread's own priority comes back in the outer finally.
		int oldPriority = Process.getThreadPriority(tid);
		Process.setThreadPriority(tid, Process.THREAD_PRIORITY_LOWEST);
		try{
			BufferedOutputStream out = null;
			boolean saved = false;
			try {
				out = new BufferedOutputStream(new FileOutputStream(destFile));
				saved = bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
				
			} catch(Throwable t) { 
				Log.w(TAG, "", t);
			} finally {
				if(out != null) {
					// A failing close may leave a partly flushed file, so it is deleted.
					try {
						out.close();
					} catch (IOException e) {
						if(destFile.exists()) {
							destFile.delete();
						}
					}
				}
				if(!saved && destFile.exists()) {
					destFile.delete();
				}
			}
		}finally {
			Process.setThreadPriority(tid, oldPriority);
		}
	}

	@NonNull
	private static File prepareFile(@NonNull StringBuilder selectedAlbumArtPath) {
		File destFile = new File(selectedAlbumArtPath.toString());
		if(destFile.exists()) {
			destFile.delete();
		}
		return destFile;
	}

	@Override
	public final void onItemLongClicked(ListItem is) {
	}

	@Override
	public final void onItemChildClicked(ListItem is, View view) {
	}
	
}
