/*
 * Exposes the player's library as a browsable tree of media items for media-browser clients and
 * feeds the results back through ResultSink callbacks. onCreate connects the app, command and
 * player buses and takes the session token from the player's media-session state; onGetRoot then
 * picks a root id from the client's package and hints. onLoadChildren dispatches on that id to the
 * recents path, to tab or root loaders, or to an ItemLoader for content nodes. Those loaders call
 * back into addRootItems, addUriItems and addCursorItems, which build items through buildMediaItem
 * against a shared parcel-size budget. Media ids are URIs with the library root prefix cut off by
 * stripRootPath, and pendingResult is shared between onLoadChildren and onBusMsg.
 */
package com.lanvobex.audioplayer.data.external;

import _u5c5.AlbumNode;
import common.AppPrefKeys;
import common.AppState;
import _u5c5.BaseBrowserService;
import _u5c5.BaseNode;
import _u5c5.BrowseNode;
import _u5c5.BufferUtils;
import _u5c5.CategoryEntry;
import _u5c5.CategoryIndex;
import _u5c5.CategoryNode;
import _u5c5.ContentNode;
import _u5c5.CursorQuery;
import _u5c5.DelayedTagClick;
import common.ErrorLog;
import _u5c5.FileNode;
import _u5c5.FilesNode;
import _u5c5.FolderNode;
import _u5c5.IgnoredNode;
import _u5c5.ItemLoader;
import _u5c5.MediaItemBuilder;
import _u5c5.MediaSessionController;
import common.MediaSessionHolder;
import lib.MediaSessionImpl;
import _u5c5.NodePath;
import _u5c5.PlaybackState;
import _u5c5.PlaylistNode;
import _u5c5.PlaylistsNode;
import _u5c5.QueryParams;
import _u5c5.ResultSink;
import _u5c5.RestLibrary;
import _u5c5.RootInfo;
import _u5c5.RootLoader;
import _u5c5.SendResultTask;
import _u5c5.SessionHost;
import _u5c5.SessionTokenTask;
import _u5c5.SortableNode;
import internal.StorageHelper;
import common.StyleAttrs;
import _u5c5.TabsLoader;
import core.TrackFormatter;
import unnamed.Track;
import _u5c5.TrackTypes;

import android.content.res.TypedArray;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcel;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaBrowserCompat.MediaItem;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.util.Log;

import com.lanvobex.audioplayer.Application;
import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.rest.RestProvider;
import com.lanvobex.utils.AUtils;
import com.lanvobex.widget.MsgBus;
import com.lanvobex.widget.MsgBusHelper;
import com.lanvobex.widget.MsgBusSubscriber;
import com.lanvobex.widget.StateBus;
import com.lanvobex.widget.StateBusHelper;

import java.util.ArrayList;

/**
 * Receives app and player bus messages so browsing clients are told which paths changed and so a
 * waiting recents request can be answered.
 */
public class BrowserService extends BaseBrowserService implements MsgBusSubscriber {
	/**
	 * Used both as a zero message argument and as the "no title resource" value in addShuffleItem.
	 */
	public static final int NONE = 0;
	public RestLibrary restLibrary;
	public RestProvider restProvider;
	public MsgBus appBus, cmdBus;
	public StateBus stateBus = StateBus.NOOP;
	public MediaSessionController mediaSessionController;
	public Bitmap shuffleIcon;
	/**
	 * Serializes the check-and-create of shuffleIcon so the lazily drawn bitmap is built once and
	 * then shared by every shuffle item.
	 */
	public final Object iconLock = new Object();
	/**
	 * Holds at most one recents request that is waiting for a track; a second waiting request
	 * replaces the first, and onBusMsg clears it after answering.
	 */
	public ResultSink pendingResult;
	/**
	 * When non-null, a refresh message also notifies the path derived from this URI, besides the
	 * root.
	 */
	public Uri pendingUri;
	public final Handler handler = new Handler();
	public String rootPath;
	/**
	 * Cached so stripRootPath can cut the root prefix off each media id without measuring rootPath
	 * again.
	 */
	public int rootPathLength;

	@Override
	public final void onCreate() {
		super.onCreate();
		// If the service runs under an unexpected application class, onCreate stops here and
		// leaves the buses and controller null, which is why onDestroy and onGetRoot check them.
		Application app = (Application)AUtils.getServiceApplicationOfClass(this, Application.class);
		if (app == null) {
			ErrorLog.report("BrowserService", "bad application=" + getApplication());
			return;
		}
		setTheme(R.style.AutoTheme);

		// The library is required for every later lookup, so a missing one fails hard instead of
		// leaving a half-built service.
		restLibrary = RestLibrary.of(app.getSystemService("RestLibrary"));
		if (restLibrary == null) {
			throw new AssertionError();
		}
		restProvider = (RestProvider)app.getSystemService("__RestProvider");

		appBus = MsgBusHelper.fromContextOrThrow(this, R.id.bus_app);
		cmdBus = MsgBusHelper.fromContextOrThrow(this, R.id.bus_app_cmd);

		// Snapshot of the root URI string; every media id handed to clients is relative to it.
		rootPath = restLibrary.root.toString();
		rootPathLength = rootPath.length();

		Uri.parse("android.resource://" + getPackageName() + "/drawable/shuffle_rounded_48dp_colored");

		// Replaces the NOOP placeholder only after the application check passed.
		stateBus = StateBusHelper.fromContextOrThrow(app, R.id.bus_player);

		mediaSessionController = new MediaSessionController(this);
		mediaSessionController.setActive(true);

		appBus.subscribe(this);
		stateBus.getStateMsgBus().subscribe(this);

		cmdBus.post(R.id.cmd_app_on_mediabrowser_started, 0, 0, "__unknown__");
		appBus.post(R.id.msg_app_mediabrowser_started, 0, 0, null);

		// The token comes from the player's media-session object in bus state; if that state is
		// missing or of another type, the casts fail and creation throws.
		MediaSessionCompat.Token token = ((MediaSessionImpl)((MediaSessionHolder)stateBus.getObjectState(R.id.state_player_media_session)).handle.impl).token;
		if (token == null) {
			throw new IllegalArgumentException("Session token may not be null");
		}
		// The token can be set only once per service instance; onGetRoot rejects clients until it
		// is set.
		if (mediaSession != null) {
			throw new IllegalStateException("The session token has already been set");
		}
		mediaSession = token;
		SessionHost host = sessionHost;
		// Hands the token to the session host on its own handler thread rather than applying it
		// inline.
		host.service.serviceHandler.post(new SessionTokenTask(host, token, 11, false));
	}

	@Override
	public final void onDestroy() {
		if (appBus != null) {
			appBus.unsubscribe(this);
		}
		// stateBus starts as StateBus.NOOP rather than null, so unlike appBus this call has no
		// null guard.
		stateBus.getStateMsgBus().unsubscribe(this);

		if (mediaSessionController != null) {
			mediaSessionController.release();
		}
		// Stop messages go out after the controller is released, mirroring the start messages
		// posted in onCreate.
		if (appBus != null) {
			appBus.post(R.id.msg_app_mediabrowser_stopped, 0, 0, null);
		}
		if (cmdBus != null) {
			cmdBus.post(R.id.cmd_app_on_mediabrowser_stopped, 0, 0, null);
		}

		super.onDestroy();
	}

	@Override
	public final void onBusMsg(MsgBus bus, int msgID, final int arg1, int arg2, final Object object) {
		switch (msgID) {
			case R.id.msg_player_track_changed: {
				// Only a recents request parked by onLoadChildren is answered; clearing it
				// afterwards keeps later track changes from answering it twice.
				if (pendingResult != null) {
					final ResultSink result = pendingResult;
					sendTrackResult(result, (Track)object);
					pendingResult = null;
				}
				break;
			}
			// Maps a changed object to the browse path clients must reload: the library or
			// "settings" gives "/", a folder or file gives its own relative URI, playlists give
			// the playlists URI, and any other content node falls back to "/". IgnoredNode objects
			// never notify.
			case R.id.msg_app_data_changed: {
				if (!(object instanceof IgnoredNode)) {
					if ((object instanceof ContentNode) || "settings".equals(object)) {
						String path = "/";
						if ((object instanceof RestLibrary)) {
							path = "/";
						} else {
							if ((object instanceof FolderNode) || (object instanceof FileNode)) {
								path = stripRootPath(((ContentNode)object).getUri().toString());
							} else if (object instanceof PlaylistsNode) {
								path = stripRootPath(restLibrary.getPlaylists().getUri().toString());
							}
						}
						notifyChanged(path);
					}
				}
				break;
			}
			case R.id.msg_app_mediabrowser_refresh: {
				// The root is always reloaded, and the remembered URI's path as well when one is
				// set.
				notifyChanged("/");
				if (pendingUri != null) {
					notifyChanged(stripRootPath(pendingUri.toString()));
				}
				break;
			}
		}
	}

	@Override
	public final RootInfo onGetRoot(String clientPackageName, Bundle rootHints) {
		// On API level R and above, system UI is served only when the preference allows it;
		// returning null refuses the connection.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			if ("com.android.systemui".equals(clientPackageName)) {
				if (!AppPrefKeys.systemUiAllowed.value) {
					return null;
				}
			}
		}
		// Without a session token clients could not control playback, so they are refused until
		// onCreate has set it.
		if (mediaSession == null) {
			Log.e("BrowserService", "onGetRoot IGNORE as !mediaSession clientPackageName=" + clientPackageName);
			return null;
		}

		// 2 - Android Auto (gearhead), 3 - Google app, 1 - any other client
		int clientType;
		if (clientPackageName.contains("gearhead")) {
			clientType = 2;
		} else if (clientPackageName.contains("googlequicksearch")) {
			clientType = 3;
		} else {
			clientType = 1;
		}

		// A missing hint bundle or key yields -1, which the checks below treat as "no limit".
		int limit = rootHints != null ? rootHints.getInt("androidx.media.MediaBrowserCompat.Extras.KEY_ROOT_CHILDREN_LIMIT", -1) : -1;
		boolean isRecent = rootHints != null && rootHints.getBoolean("android.service.media.extra.RECENT", false);

		Bundle extras = new Bundle();
		extras.putBoolean("android.media.browse.SEARCH_SUPPORTED", true);

		// tabs UI hint for Android Auto
		if (clientType == 2 && limit <= 6) {
			extras.putBoolean("android.media.browse.AUTO_TABS_OPT_IN_HINT", true);
		}

		// enables Auto content styles api
		extras.putBoolean("android.media.browse.CONTENT_STYLE_SUPPORTED", true);
		extras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);

		try {
			// 2 asks for grid browsing and 1 for list, following the same preference used in
			// addRootItems.
			extras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT",
					AppPrefKeys.browseGridStyle.value ? 2 : 1);

			// A client other than the known packages and the system UI completes the auto setup
			if (!AppPrefKeys.autoSetupDone.value) {
				// Only the first two known package names are compared; the first client outside
				// them that is not system UI marks setup done and disables the auto preferences. A
				// failure here is logged and the root is still returned.
				String[] knownPackages = BufferUtils.knownPackages;
				int idx = -1;
				for (int i = 0; i < 2; i++) {
					if (clientPackageName.equals(knownPackages[i])) {
						idx = i;
						break;
					}
				}
				if (idx == -1) {
					if (!"com.android.systemui".equals(clientPackageName)) {
						AppPrefKeys.autoSetupDone.set(true);
						AppPrefKeys.autoPrefs.setEnabled(false);
					}
				}
			}
		} catch (Throwable th) {
			Log.e("BrowserService", "", th);
		}

		// Precedence is recents, then tabs, then gearhead, then "/". For example a generic client
		// with limit 4 gets "_tabs_", while a gearhead client with limit 10 gets "_old_auto_".
		final String root = isRecent ? "_recents_" : (limit > 0 && limit <= 6) ? "_tabs_" : (clientType == 2) ? "_old_auto_" : "/";

		RootInfo rootInfo = new RootInfo(root, 20, extras);

		MsgBus cmdBus = this.cmdBus;
		// cmdBus is null when onCreate returned early, so a no-op bus is used as the fallback.
		if (cmdBus == null) {
			cmdBus = this.cmdBus = MsgBusHelper.fromContextOrNoop(this, R.id.bus_app_cmd);
		}
		cmdBus.post(R.id.cmd_app_on_mediabrowser_started, NONE, NONE, clientPackageName);

		return rootInfo;
	}

	@Override
	public final void onLoadChildren(final String parentId, ResultSink result) {
		// The client type is recomputed from the caller of the current request with the same
		// package tests as onGetRoot, because this callback receives no package name.
		int clientType = 1;
		PlaybackState playbackState = sessionHost.getPlaybackState();
		if (playbackState != null && playbackState.caller.packageName != null) {
			String clientPackageName = playbackState.caller.packageName;
			if (clientPackageName.contains("gearhead")) {
				clientType = 2;
			} else if (clientPackageName.contains("googlequicksearch")) {
				clientType = 3;
			}
		}

		Bundle extras;
		try {
			// Reading root hints can throw outside a request context; the load then continues with
			// default sizes and no extras.
			extras = sessionHost.getRootHints();
		} catch (Throwable th) {
			Log.e("BrowserService", "", th);
			extras = null;
		}

		int iconSize = 64;
		if (extras != null) {
			// The hinted icon size is doubled: a hint of 64 gives 128, and a hint bundle without
			// the key also gives 128, while no bundle at all keeps 64.
			iconSize = extras.getInt("com.google.android.gms.car.media.BrowserIconSize", 64) * 2;
		}

		if ("_recents_".equals(parentId)) {
			try {
				Track track = (Track)stateBus.getObjectState(R.id.state_player_track);
				if (track != null) {
					// With a current track the answer is immediate; otherwise the result is
					// detached and parked in pendingResult, and a task is posted to run after 5000
					// ms.
					sendTrackResult(result, track);
				} else {
					result.beginLoad();
					this.pendingResult = result;
					handler.postDelayed(new DelayedTagClick(this, 2, result), 5000L);
				}
			} catch (Throwable th) {
				String msg = th.getMessage();
				Log.e("BrowserService", msg != null ? msg : "");
				result.sendResult(null);
			}
		} else if ("_tabs_".equals(parentId)) {
			// Each loader branch detaches the result before starting, so the answer can be sent
			// later from the loader.
			result.beginLoad();
			final TabsLoader loader = new TabsLoader(this, iconSize, result, extras);
			loader.start();
		} else if ("_old_auto_".equals(parentId)) {
			result.beginLoad();
			// The older gearhead root and the plain root share RootLoader and differ only in the
			// last argument, 0 or 1.
			final RootLoader loader = new RootLoader(this, iconSize, result, clientType, 0);
			loader.start();
		} else if ("/".equals(parentId)) {
			result.beginLoad();
			final RootLoader loader = new RootLoader(this, iconSize, result, clientType, 1);
			loader.start();
		} else {
			try {
				// An absolute parent id is used as is; a relative one is appended to the library
				// root to rebuild the full URI.
				String path = StorageHelper.isAbsolutePath(parentId) ? parentId : "/".equals(parentId) ? rootPath : rootPath + parentId;
				Uri uri = Uri.parse(path);
				if (uri != null) {
					NodePath nodePath = ErrorLog.resolve(restLibrary, uri.getPathSegments());
					BaseNode node = AppState.resolveNode(nodePath);
					if (nodePath != null && node != null) {
						// Only content nodes below the library root get an ItemLoader; unresolved
						// paths, other nodes and any exception all answer null.
						if (node instanceof ContentNode && !(node instanceof RestLibrary)) {
							result.beginLoad();
							final ItemLoader loader = new ItemLoader(this, node, nodePath, uri, iconSize, result, clientType, extras);
							loader.start();
							return;
						}
					}
				}
				result.sendResult(null);
			} catch (Throwable th) {
				result.sendResult(null);
			}
		}
	}

	/**
	 * Answers with exactly one playable item, either the given track or a placeholder that prompts
	 * playing the last song.
	 */
	public final void sendTrackResult(final ResultSink result, Track track) {
		ArrayList<MediaBrowserCompat.MediaItem> trackList = new ArrayList<MediaBrowserCompat.MediaItem>();
		Uri uri;
		String mediaId;
		Uri iconUri;
		String title;
		String subTitle;
		if (track != null) {
			// The media id is the files URI with the track's file id appended, made relative to
			// the library root.
			mediaId = stripRootPath(restLibrary.getFiles().getUri().buildUpon().appendEncodedPath(Long.toString(track.fileId)).build().toString());
			title = track.getTitle(getString(R.string.unknown), TrackFormatter.Field.TITLE);
			subTitle = track.getArtistAndAlbum(getString(R.string.unknown_artist_name), getString(R.string.unknown_album_name));
			FilesNode files = restLibrary.getFiles();
			long trackId = track.fileId;
			long albumId = track.albumId;
			boolean favorite = TrackTypes.isTrackFavorite(track.rating);
			Uri.Builder filesUriBuilder = BufferUtils.buildUri(files, false);
			if (filesUriBuilder != null) {
				// The icon URI is built only when the files node supplies a base builder, and it
				// carries the album id and favorite flag.
				iconUri = BufferUtils.buildIconUri(filesUriBuilder, trackId, String.valueOf(albumId), favorite);
			} else {
				iconUri = null;
			}
			uri = null;
		} else {
			title = getString(R.string.press_to_play_last_song);
			// The placeholder uses a fixed id and an empty media URI so a click on it can be told
			// apart from a real file.
			mediaId = "___empty";
			uri = Uri.EMPTY;
			subTitle = "...";
			iconUri = null;
		}
		trackList.add(new MediaItem(new MediaDescriptionCompat.Builder()
				.setMediaId(mediaId)
				.setTitle(title)
				.setSubtitle(subTitle)
				.setIconUri(iconUri)
				.setMediaUri(uri)
				.build(),
				MediaItem.FLAG_PLAYABLE));
		result.sendResult(trackList);
	}

	public final void addUriItems(Uri rootUri, ContentNode rootNode, Uri.Builder uriBuilder, MediaItemBuilder itemBuilder, String path, Uri dirIconUri, int itemFlags, ArrayList<MediaBrowserCompat.MediaItem> list, int clientType) {
		// The six columns follow the order buildMediaItem reads from offset 0. Non-album nodes
		// repeat the id column in the album-art slot, and nodes without a sort column select
		// literal NULL, which getLong reads as 0.
		String[] projection = {
				rootNode.getColumnId(),
				rootNode.getColumnTitle(),
				rootNode.getColumnArtist(),
				rootNode.getColumnAlbum(),
				(rootNode instanceof AlbumNode) ? rootNode.getColumnAlbumArt() : rootNode.getColumnId(),
				(rootNode instanceof SortableNode) ? ((SortableNode)rootNode).getSortColumn() : "NULL"
		};

		Parcel parcel = Parcel.obtain();
		try {
			// Shared byte budget for all items in this answer; buildMediaItem decrements it and
			// returns null once it is spent.
			int[] maxSizeA = new int[] {500000};
			Cursor cursor = restProvider.query(rootUri, projection, null, null, null);
			if (cursor != null) {
				try {
					while (cursor.moveToNext()) {
						MediaItem item = buildMediaItem(cursor, 0, uriBuilder, path, itemBuilder, dirIconUri, itemFlags, null, clientType, maxSizeA, parcel);
						if (item == null) {
							// A null item means the budget is used up, so reading stops and the
							// list keeps the items added before it. A query failure is logged the
							// same way, keeping any partial list.
							break;
						} else {
							list.add(item);
						}
					}
				} finally {
					cursor.close();
				}
			}
		} catch (Throwable th) {
			Log.e("BrowserService", "uri=" + rootUri, th);
		} finally {
			parcel.recycle();
		}
	}

	public final void addShuffleItem(Canvas canvas, Uri rootUri, MediaItemBuilder itemBuilder, int iconSize, boolean hasIcon, final ArrayList<MediaBrowserCompat.MediaItem> list, int titleId, boolean split) {
		// query(null) drops any existing query before the shuffle mode is added; non-split callers
		// always pass 2 and split callers pass the shuffle mode preference.
		Uri uri = rootUri.buildUpon().query(null).appendQueryParameter("shf", Integer.toString(split ? AppPrefKeys.shuffleMode.value : 2)).build();
		itemBuilder.mediaId = stripRootPath(uri.toString());
		// NONE selects the default shuffle title.
		itemBuilder.title = getString(titleId != NONE ? titleId : R.string.shuffle);
		if (hasIcon) {
			synchronized (iconLock) {
				if (shuffleIcon == null) {
					// The canvas may be null when called without one, so a fresh one is made just
					// for this drawing.
					shuffleIcon = createIconBitmap(canvas != null ? canvas : new Canvas(), iconSize, R.drawable.shuffle_rounded_48dp_colored);
				}
				itemBuilder.icon = shuffleIcon;
			}
		}
		// The builder is shared across items, so fields from an earlier item are cleared before
		// building and the icons are reset afterwards so they do not leak into the next item.
		itemBuilder.subtitle = null;
		itemBuilder.description = null;
		list.add(new MediaItem(itemBuilder.build(), MediaItem.FLAG_PLAYABLE));
		itemBuilder.icon = null;
		itemBuilder.iconUri = null;
	}

	/**
	 * Adds one browsable entry for a fixed category, with the icon looked up through the styled
	 * attribute array when hasIcon is set.
	 */
	public final void addRootCategory(CategoryNode child, int iconSize, Canvas canvas, TypedArray array, ArrayList<MediaBrowserCompat.MediaItem> list, MediaItemBuilder itemBuilder, boolean hasIcon, Bundle typeExtras) {
		itemBuilder.title = getString(child.getTitleRes());
		if (hasIcon) {
			itemBuilder.icon = createIconBitmap(canvas, iconSize, array.getResourceId(child.getIconRes(), 0));
		}
		itemBuilder.mediaId = stripRootPath(child.getUri().toString());
		itemBuilder.extras = typeExtras;
		list.add(new MediaItem(itemBuilder.build(), MediaItem.FLAG_BROWSABLE));
	}

	/**
	 * Builds the root list in order: the shuffle item, then for a gearhead client in non-compact
	 * mode the three fixed categories whose mask bits are set, then every category entry that
	 * passes the mask. The list is delivered on the main handler.
	 */
	public final void addRootItems(int iconSize, ResultSink result, int clientType, boolean compact) {
		boolean isAuto = clientType == 2;
		Canvas canvas = new Canvas();
		int categoryMask = AppPrefKeys.categoryMask.value;
		CategoryIndex categories = restLibrary.categories.getValue();
		CategoryEntry[] categoryEntries = categories.entries;
		TypedArray array = obtainStyledAttributes(StyleAttrs.BROWSER_ATTRS);
		ArrayList<MediaBrowserCompat.MediaItem> list = new ArrayList<MediaBrowserCompat.MediaItem>();
		MediaItemBuilder itemBuilder = new MediaItemBuilder(3);
		boolean gridStyle = AppPrefKeys.browseGridStyle.value;
		Bundle typeExtras = new Bundle();
		typeExtras.putInt("android.media.browse.CONTENT_STYLE_PLAYABLE_HINT", 1);
		typeExtras.putInt("android.media.browse.CONTENT_STYLE_BROWSABLE_HINT", !gridStyle ? 1 : 2);

		// add shuffle first
		addShuffleItem(canvas, restLibrary.getFiles().getUri(), itemBuilder, iconSize, AppPrefKeys.shuffleEnabled.value, list, R.string.shuffle_all, false);

		// These three categories are added as separate root entries for gearhead clients and are
		// also subject to the category mask.
		if (isAuto && !compact) {
			if ((categoryMask & 0x4000) != 0) {
				addRootCategory(restLibrary.getRecentlyAdded(), iconSize, canvas, array, list, itemBuilder, false, typeExtras);
			}
			if ((categoryMask & 0x1000) != 0) {
				addRootCategory(restLibrary.getRecentlyPlayed(), iconSize, canvas, array, list, itemBuilder, false, typeExtras);
			}
			if ((categoryMask & 0x200) != 0) {
				addRootCategory(restLibrary.getPlaylists(), iconSize, canvas, array, list, itemBuilder, false, typeExtras);
			}
		}

		for (int i = 0; i < categoryEntries.length; i++) {
			CategoryEntry catEntry = categoryEntries[i];
			if (!compact) {
				// In non-compact mode entries of these three types are skipped; compact mode keeps
				// them.
				if (catEntry.type == 14 ||
						catEntry.type == 12 ||
						catEntry.type == 9) {
					continue;
				}
			}
			// An entry is shown when any of its flag bits is also set in the preference mask.
			if ((catEntry.flags & categoryMask) != 0) {
				CategoryNode catNode = catEntry.ref.get();
				itemBuilder.mediaId = stripRootPath(catNode.getUri().toString());
				itemBuilder.title = getString(catNode.getTitleRes());
				itemBuilder.extras = typeExtras;
				list.add(new MediaItem(itemBuilder.build(), MediaItem.FLAG_BROWSABLE));
			}
		}
		// The styled attributes must be recycled after the last icon lookup, which is why this
		// follows the loop.
		array.recycle();

		handler.post(new SendResultTask(result, list, 0));
	}

	/**
	 * Runs a paged node query and turns its rows into items. The projection is the node's own
	 * columns followed by the six item columns, so buildMediaItem reads at offset
	 * columnNames.length; a node with 3 columns has its id at index 3.
	 */
	public static void addCursorItems(BrowserService service, BrowseNode node, SQLiteDatabase db, ArrayList<MediaItem> list, QueryParams params, int clientType) {
		ContentNode rootNode = (ContentNode)node;
		String[] columnNames = node.getColumns();
		String[] extraCols = {
				rootNode.getColumnId(),
				rootNode.getColumnTitle(),
				rootNode.getColumnArtist(),
				rootNode.getColumnAlbum(),
				rootNode.getColumnAlbumArt(),
				(rootNode instanceof SortableNode) ? ((SortableNode)rootNode).getSortColumn() : "NULL"
			};
		String[] projection = new String[columnNames.length + extraCols.length];
		System.arraycopy(columnNames, 0, projection, 0, columnNames.length);
		System.arraycopy(extraCols, 0, projection, columnNames.length, extraCols.length);

		service.restLibrary.getSearch();
		BrowseNode queryNode = params.node;
		Cursor cursor;
		if (queryNode == null) {
			cursor = null;
		} else {
			cursor = CursorQuery.query(db, queryNode, params, projection, 20);
		}
		if (cursor != null) {
			MediaItemBuilder itemBuilder = new MediaItemBuilder(3);
			Uri.Builder uriBuilder = BufferUtils.buildUri(rootNode, false);
			Uri dirIconUri = uriBuilder != null ? uriBuilder.build() : null;
			Bundle typeExtras = new Bundle();
			typeExtras.putString("android.media.browse.CONTENT_STYLE_GROUP_TITLE_HINT", service.getString(((ContentNode)node).getTitleRes()));

			// Rows of playlist nodes are playable tracks; rows of every other node are browsable.
			int playable = MediaItem.FLAG_BROWSABLE;
			if (node instanceof PlaylistNode) {
				playable = MediaItem.FLAG_PLAYABLE;
			}

			int[] maxSizeA = {500000};
			Parcel parcel = Parcel.obtain();
			try {
				while (cursor.moveToNext()) {
					// The first projected column feeds the node's URI builder; rows for which it
					// returns null are skipped without costing any budget.
					Uri.Builder tmpUriBuilder = node.buildUri(params, cursor, cursor.getLong(0));
					if (tmpUriBuilder != null) {
						MediaItem item = service.buildMediaItem(cursor, columnNames.length, tmpUriBuilder, null, itemBuilder, dirIconUri, playable, typeExtras, clientType, maxSizeA, parcel);
						if (item == null) {
							break;
						} else {
							list.add(item);
						}
					}
				}
			} catch (Throwable th) {
				Log.e("BrowserService", "", th);
			} finally {
				cursor.close();
				parcel.recycle();
			}
		}
	}

	/**
	 * Reads six consecutive columns from columnOffset. When a path is given, the shared
	 * uriBuilder's path is replaced with path/id, so each row overwrites the previous one instead
	 * of appending to it.
	 */
	public final MediaItem buildMediaItem(Cursor cursor, int columnOffset, Uri.Builder uriBuilder, String path, MediaItemBuilder descBuilder, Uri dirIconUri, int extraFlags, Bundle typeExtras, final int clientType, int[] maxSizeA, Parcel parcel) {
		long id = cursor.getLong(columnOffset);
		String title = cursor.getString(columnOffset + 1);
		String artist = cursor.getString(columnOffset + 2);
		String album = cursor.getString(columnOffset + 3);
		long albumId = cursor.getLong(columnOffset + 4);
		long upAt = cursor.getLong(columnOffset + 5);

		if (path != null) {
			uriBuilder.encodedPath(path).appendEncodedPath(Long.toString(id));
		}
		descBuilder.mediaId = stripRootPath(uriBuilder.build().toString());
		descBuilder.title = title;
		descBuilder.subtitle = artist;
		// Gearhead clients get no album line as the description.
		if (clientType != 2) {
			descBuilder.description = album;
		}
		if (dirIconUri != null) {
			Uri.Builder iconUriBuilder = dirIconUri.buildUpon();
			String upAtStr = String.valueOf(upAt);
			// The icon URI is the directory icon URI plus the album id, with the row's update time
			// as up_at.
			descBuilder.iconUri = iconUriBuilder.appendEncodedPath(String.valueOf(albumId))
					.appendQueryParameter("up_at", upAtStr == null ? String.valueOf(System.currentTimeMillis()) : upAtStr).build();
		}
		descBuilder.extras = typeExtras;
		MediaItem mediaItem = new MediaItem(descBuilder.build(), extraFlags);
		// Measure the parceled item against the remaining size budget
		parcel.setDataSize(0);
		parcel.writeParcelable(mediaItem, 0);
		int size = parcel.dataSize();
		maxSizeA[0] -= size;
		maxSizeA[0] -= 8;
		return maxSizeA[0] <= 0 ? null : mediaItem;
	}

	/**
	 * Cuts the first rootPathLength characters from any longer string without checking that the
	 * prefix matches. A null string, or one no longer than the root, maps to "/".
	 */
	public final String stripRootPath(String uri) {
		if (uri != null && uri.length() > rootPathLength) {
			return uri.substring(rootPathLength);
		}
		return "/";
	}

	/**
	 * Draws the drawable into a size-by-size ARGB bitmap through the given canvas and detaches the
	 * bitmap afterwards, so the canvas can be reused. It returns null for id 0, a missing drawable
	 * or any drawing failure.
	 */
	public final Bitmap createIconBitmap(Canvas dummyCanvas, int size, int drawableId) {
		try {
			if (drawableId != 0) {
				Drawable drawable = getDrawable(drawableId);
				if (drawable != null) {
					Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
					dummyCanvas.setBitmap(bitmap);
					drawable.setFilterBitmap(true);
					drawable.setBounds(0, 0, size, size);
					drawable.draw(dummyCanvas);
					dummyCanvas.setBitmap(null);
					return bitmap;
				}
			}
		} catch (Throwable th) {
			Log.e("BrowserService", "", th);
		}
		return null;
	}
}
