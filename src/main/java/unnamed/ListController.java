/*
 * Chooses which list page a ListWidget shows and swaps between pages. A content Uri is resolved to
 * a library entity, a page factory is picked by the entity's class, and a ListSource page is
 * either reused from a bounded stack or created. A page asked for with forceNew becomes nextPage
 * and waits until it has data and the widget's layout is enabled. onChanged then finds matching
 * rows in the outgoing and incoming pages, picks a transition class and scale, and
 * commitPendingPage makes the page current. Requests that arrive during a pending swap are stored
 * in the pending fields and replayed by ensureNotified after the commit, while onBusMsg turns
 * track changes and command messages into refreshes, page opens or data-bus posts.
 */
package unnamed;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.view.View;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.dialogs.ListOptsActivity;
import com.lanvobex.audioplayer.dialogs.PlaylistSelectActivity;
import com.lanvobex.audioplayer.dialogs.PlaylistSortActivity;
import com.lanvobex.audioplayer.list.ListWidget;
import com.lanvobex.audioplayer.preference.SettingsActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.audioplayer.rest.library.UriAndIds;
import com.lanvobex.widget.app.BasePowerWidgetActivity;
import com.lanvobex.widget.PowerList;
import com.lanvobex.widget.player.ListWidgetBase;
import com.lanvobex.widget.player.UITypedPrefs;
import com.lanvobex.widget.player.list.AAItemView;
import com.pixplicity.htmlcompat.HtmlCompat;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * The controller takes three roles: pages report loaded data back through onChanged as its
 * Listener, factories receive it as the Environment2 that supplies config, art loader, view cache
 * and player state, and buses deliver commands to onBusMsg.
 */
public final class ListController implements ListSource.Listener, ListSource.Environment2, MessageBus.BusMessageListener {
    /**
     * Maps the class that a resolved entity returns from getEntityClass to the factory that builds
     * its page. The lookup is by exact key, so an entity class not put here in the constructor
     * makes openUri return null.
     */
    @NonNull
    private final ResultCache viewTypeRegistry = new ResultCache(16);
    /**
     * Pages kept alive for reuse, in registration order. The items array is cast to ListSource[]
     * and read directly with size as the bound throughout this class. registerPage adds to it and
     * trims it once it holds more than five entries, and recyclePage takes pages out.
     */
    @NonNull
    public final ObjectList pageStack = new ObjectList(true, 7, ListSource.class);
    /**
     * Visitor passed to entity.accept in openUri, which rewrites or rejects the UriEntity before
     * the factory lookup.
     */
    @NonNull
    private final ResolverCallbacks resolverCallbacks = new ResolverCallbacks();
    /**
     * One-slot scratch for the scale chosen in onChanged. A value of 0 turns off animation,
     * because animate needs both a non-zero scale and pendingLayout.
     */
    @NonNull
    private final float[] transitionScale = new float[1];
    /**
     * Flag words keyed by file id and written by message 2131558959. The low three bits hold a
     * mode and bit 3 marks the word as set (see extractMode). applyPageFlags hands the store to
     * each page that becomes nextPage, and onChanged or reloadPages clear it.
     */
    @NonNull
    private final ListItemClick flagStore = new ListItemClick(32);
    /**
     * Message 1 opens the start page and is posted asynchronously by refreshLayout. Message 2
     * retries scrollToIndex with arg1 and is posted by ensureNotified while a transition runs.
     * openUri, openPage and openFilter remove queued 1 messages, so an explicit open wins over a
     * queued start-page open.
     */
    @NonNull
    protected final Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    openStartPage();
                    return;
                case 2:
                    scrollToIndex(msg.arg1);
                    return;
                default:
                    return;
            }
        }
    };
    /**
     * Supplies findUriEntity, the content Uri, the entity table and the searchProvider used to
     * open pages.
     */
    @NonNull
    protected RestLibrary library;
    @NonNull
    Context context;
    /**
     * Bus provided for R.id.bus_player_cmd. showAddResult posts an item Uri on it.
     */
    @NonNull
    public MessageBus pageBuilder;
    /**
     * State bus for R.id.bus_player. Every read of state_player_track in this class goes through
     * it.
     */
    @NonNull
    public StateBus playerState;
    @NonNull
    public MessageBus stateBus;
    @NonNull
    protected ListWidget listWidget;
    /**
     * The one SongListAdapter page. registerPage replaces it and recycles the previous one unless
     * that one is still currentPage.
     */
    @Nullable
    private SongListAdapter libraryPage;
    /**
     * The page on screen. commitPendingPage(false) is the only place that assigns it.
     */
    @Nullable
    public ListSource currentPage;
    /**
     * The page waiting to be swapped in. While it is non-null, most open requests are stored as
     * pending work instead of running.
     */
    @Nullable
    public ListSource nextPage;
    @NonNull
    public BitmapLoader aaProvider;
    /**
     * Assigned by the owner. getViewCache throws AssertionError until it is set.
     */
    @Nullable
    public ViewRecycler viewCache;
    @NonNull
    public MessageBus messageBus = MessageBus.NOOP;
    @NonNull
    public StateBus uiPrefsState = StateBus.NULL;
    /**
     * Read from a theme attribute in the constructor; it is an empty string when the theme leaves
     * that attribute unset.
     */
    @NonNull
    protected String defaultAZChars;
    /**
     * sampleFormat of the track last bound into the library page. openLibraryPage and
     * refreshLayout compare it with the playing track to choose between an in-place update and a
     * rebind.
     */
    private int currentLayoutKey;
    /**
     * When true, the page that leaves the screen or is discarded in commitPendingPage is recycled.
     * Every commit resets it to false.
     */
    public boolean needsFullLayout;
    public boolean restoreCursor;
    @Nullable
    private ListSource.Factory libraryFactory;
    @Nullable
    private FolderFilesList.FolderFilesListFactory playlistFactory;
    /**
     * Built on the first call of getRatingCatIcons and returned as is after that.
     */
    @Nullable
    private int[] ratingCatIcons;
    /**
     * Ripple flag saved by the last bindPage. onChanged reads it to choose an animated transition.
     */
    private boolean pendingLayout;
    /**
     * Uri of the last committed Tickable page that supports zoom. A committed library page clears
     * it, and main_button_open_library reopens it.
     */
    @Nullable
    private Uri lastUri;
    /**
     * pendingRefresh, pendingFlag and pendingMode hold one refresh that refreshLayout deferred
     * while busy. ensureNotified replays it through refresh.
     */
    private boolean pendingRefresh;
    private boolean pendingFlag;
    private int pendingMode;
    /**
     * Set by performPendingLayout while layout is disabled, so that ensureNotified runs the pass
     * later.
     */
    private boolean pendingReload;
    private int selectionPos;
    /**
     * Wall-clock milliseconds of the last flagStore write. onChanged compares page ids with it,
     * and reloadPages resets it to 0.
     */
    private long lastTouchTime;
    /**
     * 0 is nothing pending, 1 is openPage, 2 is openUri with pendingUri and pendingPosition, and 3
     * is openFilter with pendingFilter. pendingSilent carries the ripple flag for each of them.
     * ensureNotified throws AssertionError on any other value.
     */
    private int pendingAction;
    @Nullable
    private Uri pendingUri;
    private boolean pendingSilent;
    private int pendingPosition;
    /**
     * A scrollToIndex call deferred while layout was disabled or a transition was active.
     * pendingScrollPos keeps its mode argument.
     */
    private boolean pendingScroll;
    private int pendingScrollPos;
    @Nullable
    private String pendingFilter;
    @NonNull
    public StateBus fallbackState = StateBus.NULL;
    /**
     * Cleared by msg_app_screen_on with arg1 other than 1. While false, openLibraryPage and
     * refreshLayout bind without the animated ripple.
     */
    public boolean visible = true;

    /**
     * A context without a BitmapLoader makes construction fail with AssertionError. Everything
     * else is looked up from the context before the factory table is filled.
     */
    public ListController(@NonNull Context context, @NonNull ListWidget listWidget) {
        RestLibrary library = RestLibrary.get(context);
        BitmapLoader aaProvider = BitmapLoader.peek(context);
        if (aaProvider == null) {
            throw new AssertionError();
        }
        this.library = library;
        this.context = context;
        this.aaProvider = aaProvider;
        this.listWidget = listWidget;
        this.pageBuilder = MessageBus.BusProvider.BusProviderHelper.getProvider(context).provideBus(R.id.bus_player_cmd);
        this.playerState = StateBus.StateBusLookup.requireBus(context, R.id.bus_player);
        this.stateBus = this.playerState.getStateMsgBus();

        // Reads a single theme attribute. The TypedArray is recycled straight after index 0 is
        // read and must not be used after that.
        TypedArray a = this.context.obtainStyledAttributes(new int[]{2130772596});
        this.defaultAZChars = UiUtils.emptyIfNull(a.getString(0));
        a.recycle();

        // Both fields are also used outside the table: openLibraryPage builds library pages with
        // libraryFactory, and openFilter builds search pages with playlistFactory.
        this.libraryFactory = new SongListAdapter.SongListFactory();
        this.playlistFactory = new FolderFilesList.FolderFilesListFactory();

        viewTypeRegistry.put(RestLibrary.class, new LibraryList.Factory());
        viewTypeRegistry.put(RestFilesBase.class, new BaseMediaListItem.ListItemFactory());
        viewTypeRegistry.put(AlbumList.class, new AbstractListAdapter.ListAdapterFactory());
        // SearchProvider shares the same playlistFactory instance that openFilter uses directly,
        // so search pages come from one factory either way.
        viewTypeRegistry.put(SearchProvider.class, this.playlistFactory);
        viewTypeRegistry.put(Folders.class, new FolderItemsList.Factory());
        FoldersList.Factory foldersFactory = new FoldersList.Factory();
        // FolderHierarchyTable and its FolderHierarchyFiles share one factory instance. The two
        // SimpleListAdapterFactory entries below are separate instances.
        viewTypeRegistry.put(FolderHierarchyTable.class, foldersFactory);
        viewTypeRegistry.put(FolderHierarchyTable.FolderHierarchyFiles.class, foldersFactory);
        viewTypeRegistry.put(ArtistsSource.ArtistsList.class, new SimpleListAdapter.SimpleListAdapterFactory());
        viewTypeRegistry.put(AlbumArtistsSource.class, new SimpleListAdapter.SimpleListAdapterFactory());
        viewTypeRegistry.put(GenreTable.class, new FolderTreeList.Factory());
        viewTypeRegistry.put(ComposerHandler.class, new CacheFolderHeaderList.Factory());
        viewTypeRegistry.put(Playlists.class, new PlaylistItemsBrowser.ItemFactory());
    }

    /** Returns the low three bits of the flags when bit 3 marks them as set, else 0. */
    public static int extractMode(int listFlags) {
        // Example: 13 is binary 1101, so bit 3 is set and the result is 13 & 7 = 5. The value 5
        // alone has bit 3 clear and gives 0.
        return (listFlags & 8) != 0 ? listFlags & 7 : 0;
    }

    /**
     * Shows the page for uri. Unless fromTransition is true, any stored request is dropped first.
     * A non-forced call during a pending swap does nothing, and a forced call that cannot run now
     * is stored as action 2. Otherwise the entity is resolved, normalized, matched to a factory
     * and bound with transitionType 0, which reuses a stacked page. fromTransition skips all
     * gating and leaves the pending fields untouched.
     */
    @Nullable
    public final ListSource openUri(@NonNull Uri uri, boolean forceNew, boolean fromTransition, int flags, boolean ripple) {
        ListSource result = null;
        // Cancels a queued start-page open so it cannot replace the page asked for here.
        this.mainHandler.removeMessages(1);
        TouchEventHandler.ScrollDelegate interactivity = this.listWidget.getActiveTouchInteractivity();

        if (!fromTransition) {
            this.pendingAction = 0;
            this.pendingUri = null;
            this.pendingSilent = false;
            this.pendingPosition = -1;
            this.pendingFilter = null;

            if (!forceNew && this.nextPage != null) {
                return result;
            }
            // && binds tighter than ||. The request is deferred when a swap is pending, or when
            // layout is disabled and no touch interaction can scroll. While the user scrolls, an
            // open may still go ahead with layout disabled.
            if (this.nextPage != null || !this.listWidget.isLayoutEnabled() && (interactivity == null || !interactivity.canScroll())) {
                if (forceNew) {
                    this.pendingAction = 2;
                    this.pendingUri = uri;
                    this.pendingSilent = ripple;
                    this.pendingPosition = flags;
                }
                return result;
            }
        }

        UriEntity uriTuple = this.library.findUriEntity(uri);
        if (uriTuple != null) {
            // accept may swap in another UriEntity, for example the library root for raw files or
            // a fragment-free Uri for REST files. It may also return null for handlers without
            // support, and that ends the open with null.
            uriTuple = (UriEntity) uriTuple.entity.accept(resolverCallbacks, uriTuple);

            if (uriTuple != null) {
                ListSource.Factory pageFactory = (ListSource.Factory) this.viewTypeRegistry.get(uriTuple.entity.getEntityClass());
                if (pageFactory != null) {
                    // forceNew passes through as bindPage's isVisible, so only forced opens make
                    // the bound page nextPage.
                    result = bindPage(pageFactory, uriTuple, forceNew, 0, (TrackEntry) this.playerState.getStateValue(R.id.state_player_track), flags, ripple);
                }
            }
        }
        return result;
    }

    @Nullable
    public final ListSource openStartPage() {
        // Also runs when the handler delivers message 1. fromPending true becomes the ripple flag
        // for the library page.
        return openPage(true, true, false);
    }

    /**
     * pendingAction is reset even on the paths that open nothing. The library page opens when no
     * swap is pending and either fromTransition is true or layout is enabled. Otherwise a forced
     * call stores action 1 for ensureNotified.
     */
    public final ListSource openPage(boolean forceNew, boolean fromPending, boolean fromTransition) {
        ListSource result = null;
        this.mainHandler.removeMessages(1);
        this.pendingAction = 0;
        if (forceNew || this.nextPage == null) {
            if (this.nextPage == null && (fromTransition || this.listWidget.isLayoutEnabled())) {
                result = openLibraryPage(forceNew, (TrackEntry) this.playerState.getStateValue(R.id.state_player_track), false, fromPending);
            } else if (forceNew) {
                this.pendingAction = 1;
                this.pendingSilent = fromPending;
                this.pendingPosition = -1;
            }
        }
        return result;
    }

    /**
     * Binds the library page to the track's file Uri and returns it, or returns null when nothing
     * was bound. mode is 1, a forced rebuild, only when forceNew, no skipUri, a library page
     * exists, the track is in the library and its sampleFormat differs from currentLayoutKey. The
     * work is skipped when mode is 0, skipUri is false and the library page is already current.
     */
    @Nullable
    private ListSource openLibraryPage(boolean forceNew, @Nullable TrackEntry currentEntry, boolean skipUri, boolean ripple) {
        ListSource result = null;
        if (currentEntry != null) {
            int mode = (forceNew && !skipUri && this.libraryPage != null && this.currentLayoutKey != currentEntry.sampleFormat && currentEntry.isInLibrary()) ? 1 : 0;
            boolean modeChanged = (mode != 0 || skipUri || !(this.currentPage instanceof SongListAdapter));

            if (modeChanged) {
                Uri newUri = currentEntry.fileUri;
                UriEntity uriTuple = this.library.findUriEntity(newUri);

                if (uriTuple != null) {
                    // Example: currentLayoutKey 1 and sampleFormat 2 give type 3 when mode is 1
                    // (bindPage builds a new page) and type 2 when it is 0 (the old page is
                    // refiltered and released). Equal formats give type 1, which reuses the page
                    // unchanged.
                    int transitionType = mode != 0 ? 3 : this.currentLayoutKey != currentEntry.sampleFormat ? 2 : 1;
                    ListSource.Factory pageFactory = this.libraryFactory;
                    if (pageFactory != null) {
                        ListSource page = bindPage(pageFactory, uriTuple, forceNew, transitionType, currentEntry, -1,
                                ripple && this.visible && ((BasePowerWidgetActivity) UiUtils.requireActivity(this.context)).isActivityStarted());
                        if (page != null) {
                            // Depends on bindPage having set or kept libraryPage for this page.
                            SongListAdapter sla = UiUtils.assertNonNull(this.libraryPage);
                            sla.currentItem = currentEntry;
                            this.currentLayoutKey = currentEntry.sampleFormat;
                            // The track's list Uri comes from the page. If there is none, the file
                            // Uri with an empty fragment and no query is used instead.
                            Uri defaultUri = sla.buildTrackUri(currentEntry.getPlayableId(), currentEntry.position);
                            if (defaultUri == null) {
                                Track trackInfo = sla.currentItem;
                                defaultUri = trackInfo != null ? trackInfo.fileUri.buildUpon().fragment("").clearQuery().build() : null;
                            }
                            if (defaultUri != null) {
                                // fromTransition bypasses the pending gates. Because forceNew is
                                // false, bindPage registers and loads that page without making it
                                // nextPage, so it waits in pageStack to be reused later.
                                openUri(UiUtils.assertNonNull(defaultUri), false, true, -1, true);
                            }
                            result = page;
                        }
                    }
                }
            }
        }
        return result;
    }

    private void registerPageDefault(boolean ripple) {
        // Forced open of the library's root content Uri. With no swap pending and layout enabled
        // it usually shows at once, otherwise it is stored as action 2.
        openUri(this.library.getContentUri(), true, false, -1, ripple);
    }

    /**
     * Shows the search page, filtered by text when given. Nothing happens when the current page is
     * already a FolderFilesList, because the router message filters such a page in place. A
     * request that cannot run now is stored as action 3.
     */
    private void openFilter(boolean ripple, @Nullable String text) {
        this.pendingAction = 0;
        this.mainHandler.removeMessages(1);

        if (!(this.currentPage instanceof FolderFilesList)) {
            if (this.nextPage != null || !this.listWidget.isLayoutEnabled()) {
                this.pendingAction = 3;
                this.pendingFilter = text;
                this.pendingSilent = ripple;
                this.pendingPosition = -1;
            } else if (this.playlistFactory != null) {
                Uri uri = this.library.searchProvider.getContentUri();
                // Example: text "abc" adds the query parameter flt=abc to the search content Uri.
                // A null text uses the bare Uri.
                Uri filterUri = text != null ? UiUtils.assertNonNull(uri.buildUpon().appendQueryParameter("flt", text).build()) : uri;
                TrackEntry currentEntry = (TrackEntry) this.playerState.getStateValue(R.id.state_player_track);
                // transitionType 0 lets a stacked search page that accepts this tuple be
                // refiltered and reused before a new one is created.
                bindPage(this.playlistFactory, new UriEntity(this.library.searchProvider, filterUri), true, 0, currentEntry, -1, ripple);
            }
        }
    }

    /**
     * Finds or creates the page for tuple and, when isVisible, makes it nextPage. Type 0 searches
     * the stack for a non-library page. Types 1 and 2 reuse libraryPage, type 2 after a refilter
     * and release, and type 3 forces a new page. A page that is already current is only updated or
     * scrolled and returned.
     */
    @Nullable
    private ListSource bindPage(@NonNull ListSource.Factory factory, @NonNull UriEntity tuple, boolean isVisible, int transitionType, @Nullable TrackEntry currentEntry, int flags, boolean ripple) {
        ListSource source;
        lookup:
        {
            if (transitionType == 0) {
                ListSource[] pages = (ListSource[]) this.pageStack.items;
                int count = this.pageStack.size;
                for (int i = 0; i < count; i++) {
                    source = pages[i];
                    // A page that answers 1 from getSortColumn for this tuple is taken as able to
                    // show it, and it is retargeted with setFilter and not rebuilt.
                    if (source != null && !(source instanceof SongListAdapter) && source.getSortColumn(tuple) == 1) {
                        source.setFilter(tuple);
                        break lookup;
                    }
                }
                source = null;
            } else {
                source = this.libraryPage;
                if (source != null) {
                    if (transitionType != 3) {
                        if (transitionType != 1) {
                            source.setFilter(tuple);
                            // release drops the loaded data so the page loads again for the new
                            // filter.
                            source.release();
                        }
                    } else {
                        source = null;
                    }
                }
            }
        }

        if (source != null) {
            if (source == this.currentPage) {
                if (currentEntry != null) {
                    // The library page on screen gets the track change in place, with the caller's
                    // ripple, and no swap.
                    if (this.currentPage == this.libraryPage) {
                        source.applyChange(currentEntry, ripple);
                        return source;
                    } else if (isVisible) {
                        // Without a position of the caller's, the row that the uri's item names (show current over its own page)
                        long named = DataUtils.parseLongOrZero(source.getUri().getEncodedFragment());
                        // Example: flags -1 and an encoded fragment of 42 give named 42, and
                        // findPosition looks for id 42 near the pos query parameter. With no
                        // fragment, named is 0 and flags stays -1.
                        if (flags == -1 && named != 0L) flags = source.findPosition(named, DataUtils.getIntQueryParam(source.getUri(), "pos"), source, false);
                        source.scrollTo(flags);
                        updateActionBar(source, ripple);
                        return source;
                    }
                }
                return source;
            } else {
                // A stacked page that is coming back but is not on screen is resumed before it is
                // set up as nextPage.
                source.onResume();
            }
        } else {
            // The controller is passed twice, as the page's Listener and as its Environment. A
            // factory that returns null ends the call with null.
            source = factory.create(this, tuple, this);

            if (source == null) return null;
            source.onResume();
            registerPage(source);
        }
        // Saved for onChanged. The value of flags becomes the scroll position, and ripple
        // decides whether the transition animates.
        this.selectionPos = flags;
        this.pendingLayout = ripple;
        if (currentEntry != null) {
            // Every bound page gets the current track with ripple forced on, whatever the caller
            // passed.
            source.applyChange(currentEntry, true);
        }
        if (isVisible) {
            // Flags are applied before the page is made nextPage, so the page has them when
            // onChanged swaps it in.
            applyPageFlags(source);
            this.nextPage = source;
        }
        // If the page has no data yet, the swap waits for a later onChanged call.
        if (source.isAvailable()) {
            onChanged(source);
        }
        return source;
    }

    /**
     * Adds a page to pageStack. A non-library page is added only when it is not already there by
     * identity. A library page replaces libraryPage and is always added. When the stack then holds
     * more than five entries, the first entry that is none of libraryPage, currentPage, nextPage
     * or the new source is recycled, and only one per call.
     */
    public final void registerPage(@NonNull ListSource source) {
        if (!(source instanceof SongListAdapter)) {
            ObjectList pageStack = this.pageStack;
            Object[] pageItems = pageStack.items;
            int posIndex = pageStack.size - 1;

            boolean found;
            // Identity search from the newest entry back to index 0. found is false once posIndex
            // passes 0.
            while (true) {
                if (posIndex >= 0) {
                    int nextIndex = posIndex - 1;
                    if (pageItems[posIndex] == source) {
                        found = true;
                        break;
                    }
                    posIndex = nextIndex;
                } else {
                    found = false;
                    break;
                }
            }

            if (!found) {
                this.pageStack.add(source);
            }
        } else {
            if (this.libraryPage != null && this.libraryPage != source && this.libraryPage != this.currentPage) {
                recyclePage(this.libraryPage);
            }
            this.libraryPage = (SongListAdapter) source;
            this.pageStack.add(source);
        }
        int count = this.pageStack.size;
        // Example: six entries with the library page at index 0 and an old page at index 1. The
        // old page is recycled and five entries remain.
        if (count > 5) {
            for (int stackCount = 0; stackCount < count; stackCount++) {
                ListSource candidate = ((ListSource[]) this.pageStack.items)[stackCount];
                if (candidate != null && candidate != this.libraryPage && candidate != this.currentPage && candidate != this.nextPage && candidate != source) {
                    recyclePage(candidate);
                    return;
                }
            }
        }
    }

    @Override
    public final void onChanged(@NonNull ListSource readyPage) {
        ListSource current = this.currentPage;
        ListSource nextPage = this.nextPage;

        // Flags are kept while any available page, the library page included, has an id below
        // lastTouchTime. Example: with lastTouchTime 1000 and available pages with ids 1200 and
        // 900, the page with 900 keeps them.
        if (this.flagStore.count > 0) {
            boolean isNext = true;
            int pageCount = this.pageStack.size;
            ListSource[] pageList = (ListSource[]) this.pageStack.items;

            for (int i = 0; i < pageCount; ++i) {
                ListSource page = pageList[i];
                if (page != null && page.isAvailable() && page.getId() < this.lastTouchTime) {
                    isNext = false;
                    break;
                }
            }

            boolean lib = this.libraryPage != null && this.libraryPage.isAvailable() && this.libraryPage.getId() < this.lastTouchTime;
            if (isNext && lib) {
                isNext = false;
            }
            if (isNext) {
                this.flagStore.clear();
            }
        }

        // The swap happens only for the page that is pending and only while the widget is idle.
        // Otherwise nextPage stays pending until a later onChanged call.
        if (nextPage == readyPage && this.listWidget.isLayoutEnabled()) {
            // sTmpInts2 is a static scratch array. Slot 0 gets the item position in the outgoing
            // page and slot 1 the position in the incoming page, where -1 means unknown. Both
            // slots are copied into swapA and swapB right away, before any other call can reuse
            // the array.
            int[] posArr = UiUtils.sTmpInts2;
            posArr[0] = -1;
            // Slot 1 starts as the incoming page's own sort order. With no outgoing page this is
            // the value that swapB receives.
            posArr[1] = nextPage.getSortOrder();
            boolean overlapped;
            if (current != null) {
                overlapped = resolvePosition(current, nextPage, posArr);
            } else {
                overlapped = false;
            }
            int swapA = posArr[0];
            int swapB = posArr[1];

            TransitionManager.TransitionTarget targetInfo = nextPage.getSortInfo();
            ListWidget listWidget = this.listWidget;
            boolean committed;

            // A transition starts only when the target layout is neither the current nor the next
            // engine. When it already is one of them, committed stays false and the pending page
            // is discarded below without being shown.
            if (targetInfo.layout != listWidget.getLayoutEngine() && targetInfo.layout != listWidget.getNextLayoutEngine() && listWidget.isLayoutEnabled()) {
                int pos;
                if (nextPage != this.libraryPage) {
                    // The library page passes -1 so it falls back to swapB, while other pages
                    // scroll to the position that bindPage saved.
                    pos = this.selectionPos;
                } else {
                    pos = -1;
                }
                // Over the empty scene, with no transition running, the new layout state is applied
                // at once and the page is committed directly (the list swaps no other engine so).
                // Otherwise a transition class and scale are chosen below.
                if (!listWidget.getTransitionManager().active && (listWidget.getLayoutEngine() == null || listWidget.getLayoutEngine() instanceof ListScene)) {
                    updateActionBar(nextPage, false);
                    listWidget.getTransitionManager().applyState(targetInfo.layout, targetInfo.provider, targetInfo.touchHandler);
                    // Without a position of the caller's, the row its address's item names
                    if (pos == -1) pos = swapB;
                    // Position 0 is the top row, so a scroll is needed only for a real position
                    // above 0.
                    if (nextPage != this.libraryPage && pos != -1 && pos != 0) {
                        listWidget.scrollToPositionInternal(false, pos, true);
                        // The scroll sets the range; the next layout pass lays the rows out there
                        listWidget.requestLayout();
                    }
                    // Passing false makes nextPage current, and that runs ensureNotified for the
                    // deferred work.
                    commitPendingPage(false);
                    committed = true;
                } else {
                    ListSource currentPage = this.currentPage;
                    boolean pendingLayout = this.pendingLayout;
                    // Assumes the widget has a ListConfig. Scales come from it, and the default is
                    // baseScale.
                    ListWidgetBase.ListConfig listConfig = (ListWidgetBase.ListConfig) UiUtils.assertNonNull(getListConfig());

                    float[] scale = this.transitionScale;
                    scale[0] = listConfig.baseScale;
                    Class transitionClass;

                    chooseTransition:
                    {
                        // A missing outgoing page or a non-animated request always gets the plain
                        // transition. The other branches depend on whether each page has a default
                        // Uri, the page types, and whether resolvePosition found a shared row.
                        if (currentPage == null) {
                            transitionClass = SimpleTransition.class;
                        } else if (!pendingLayout) {
                            transitionClass = SimpleTransition.class;
                        } else if (currentPage.getDefaultUri() == null) {
                            if (nextPage.getDefaultUri() == null) {
                                transitionClass = ReversibleTransition.BackwardTransition.class;
                            } else {
                                // When uiPrefsState reports 2131558485 for 2131558456, the fade
                                // scale applies whatever the incoming page type is.
                                if (this.uiPrefsState.getStateIndex(2131558456) == 2131558485) {
                                    scale[0] = listConfig.fadeScale;
                                } else if (nextPage instanceof FolderFilesList) {
                                    if (!overlapped) {
                                        scale[0] = listConfig.filterScale;
                                    }
                                } else if (nextPage instanceof LibraryList) {
                                    scale[0] = listConfig.libraryScale;
                                }
                                if (!overlapped) {
                                    transitionClass = ReversibleTransition.BackwardTransition.class;
                                } else {
                                    // moveItem hands the shared row from slot swapA of the
                                    // outgoing page to slot swapB of the incoming one before the
                                    // shared-element transition runs.
                                    currentPage.moveItem(nextPage, swapA, swapB);
                                    transitionClass = SharedElementTransition.class;
                                }
                            }
                        } else {
                            // The library page arriving from another page with no shared row goes
                            // back with the artist or fade scale. Arriving from a FolderFilesList,
                            // it keeps albumScale and goes on to the overlap checks.
                            if (nextPage instanceof SongListAdapter) {
                                if (currentPage instanceof FolderFilesList) {
                                    scale[0] = listConfig.albumScale;
                                } else if (!overlapped) {
                                    if (this.uiPrefsState.getStateIndex(2131558457) == 2131558485) {
                                        scale[0] = listConfig.fadeScale;
                                    } else {
                                        scale[0] = listConfig.artistScale;
                                    }
                                    transitionClass = ReversibleTransition.BackwardTransition.class;
                                    break chooseTransition;
                                }
                            } else if ((nextPage instanceof FolderFilesList && currentPage instanceof LibraryList)
                                    || (nextPage instanceof LibraryList && currentPage instanceof FolderFilesList)) {
                                scale[0] = listConfig.fadeScale;
                            }
                            if (overlapped) {
                                if (nextPage.getDefaultUri() == null) {
                                    currentPage.moveItem(nextPage, swapA, swapB);
                                    transitionClass = SharedElementTransition.class;
                                    break chooseTransition;
                                }
                                // isSameItem is directional. The incoming page naming the outgoing
                                // one slides in, and the reverse slides out.
                                if (nextPage.isSameItem(currentPage)) {
                                    transitionClass = ItemTransition.SlideTransition.SlideInTransition.class;
                                    break chooseTransition;
                                }
                                if (currentPage.isSameItem(nextPage)) {
                                    transitionClass = ItemTransition.SlideTransition.SlideOutTransition.class;
                                    break chooseTransition;
                                }
                                if (currentPage instanceof FolderFilesList) {
                                    scale[0] = listConfig.fadeScale;
                                }
                            } else {
                                // A FolderFilesList opened from a page that came from search moves
                                // forward without changing the scale.
                                if (nextPage instanceof FolderFilesList && currentPage instanceof BaseMediaListItem && ((BaseMediaListItem) currentPage).isFromSearch()) {
                                    transitionClass = ReversibleTransition.ForwardTransition.class;
                                    break chooseTransition;
                                }
                                // A BaseMediaListItem page with a saved position goes back at base
                                // scale and keeps that position.
                                if (nextPage instanceof BaseMediaListItem && pos != -1) {
                                    scale[0] = listConfig.baseScale;
                                    transitionClass = ReversibleTransition.BackwardTransition.class;
                                    break chooseTransition;
                                }
                                scale[0] = listConfig.fadeScale;
                            }
                            // Final choice: back when the outgoing page names the incoming one,
                            // forward otherwise.
                            if (currentPage.isSameItem(nextPage)) {
                                transitionClass = ReversibleTransition.BackwardTransition.class;
                            } else {
                                transitionClass = ReversibleTransition.ForwardTransition.class;
                            }
                        }
                    }

                    float f1 = this.transitionScale[0];
                    // Example: fadeScale 0 turns animation off even when the request asked for a
                    // ripple.
                    boolean animate = f1 != 0.0F && this.pendingLayout;
                    updateActionBar(nextPage, animate);

                    // A transition that cannot begin leaves committed false, and the pending page
                    // is then discarded.
                    if (listWidget.getTransitionManager().beginTransition(transitionClass, targetInfo, swapA, swapB, false, animate, null)) {
                        // Without a position of the caller's, the incoming page's row: its address's item (or the shared one)
                        if (pos == -1) pos = swapB;
                        if (pos != -1 && pos != 0) {
                            listWidget.scrollToPositionInternal(true, pos, false);
                        }
                        // The computed scale is passed to animateTo as the final argument.
                        listWidget.getTransitionManager().animateTo(true, animate, false, f1);
                        committed = true;
                    } else {
                        committed = false;
                    }
                }
            } else {
                committed = false;
            }

            if (!committed) {
                // Discards nextPage, so a later open can start, and runs ensureNotified.
                commitPendingPage(true);
            }
        }
    }

    /**
     * Only ItemActions pages take the shared flagStore. Other pages get nothing.
     */
    public final void applyPageFlags(@NonNull ListSource page) {
        if (page instanceof ListSource.ItemActions) {
            ((ListSource.ItemActions) page).onItemClick(this.flagStore);
        }
    }

    /**
     * Fills positions[0] with the row in from and positions[1] with the row in to, where -1 means
     * unknown, and returns whether both pages show a common item. Both pages must be loaded, or
     * both slots become -1 and the result is false. A pos query parameter of -1 is treated as
     * absent.
     */
    public static boolean resolvePosition(@NonNull ListSource from, @NonNull ListSource to, @NonNull int[] positions) {
        boolean resolved;
        if (from.isAvailable() && to.isAvailable()) {
            // The row that the incoming page's uri names: a page reused from the stack keeps the
            // target of its last load, which may name another item or none.
            long named = DataUtils.parseLongOrZero(to.getUri().getEncodedFragment());
            if (named != 0L) positions[1] = to.findPosition(named, DataUtils.getIntQueryParam(to.getUri(), "pos"), from, false);
            // Leaving the library page uses its current track. See resolveLibraryPosition.
            if (from instanceof SongListAdapter) {
                resolved = resolveLibraryPosition((SongListAdapter) from, to, positions);
            } else if (to instanceof SongListAdapter) {
                SongListAdapter library = (SongListAdapter) to;
                int found;
                // Entering the library page finds its current track in the outgoing page. A
                // missing pos parameter falls back to that page's last position. Not finding it
                // clears both slots.
                if (library.isPlayable(from)) {
                    long id = library.getCurrentId();
                    positions[1] = library.getCurrentPos();
                    if (id != 0L) {
                        int pos = DataUtils.getIntQueryParam(to.getUri(), "pos");
                        found = from.findPosition(id, pos == -1 ? from.getLastPos() : pos, to, true);
                        positions[0] = found;
                    } else {
                        found = -1;
                    }
                } else {
                    found = -1;
                }
                if (found != -1) {
                    resolved = true;
                } else {
                    positions[0] = -1;
                    positions[1] = -1;
                    resolved = false;
                }
            } else if (from instanceof LibraryList) {
                int pos = DataUtils.getIntQueryParam(to.getUri(), "pos");
                // Leaving a LibraryList looks for the id that the incoming page's Uri names. The
                // result is true when that row is found.
                resolved = (positions[0] = from.findPosition(to.getDataSource().getIdFromUri(to.getUri()), pos, to, false)) != -1;
            } else {
                // Entering a LibraryList only places its own row from the fragment id, and slot 0
                // stays -1.
                if (to instanceof LibraryList) {
                    positions[0] = -1;
                    long id = DataUtils.parseLongOrZero(to.getUri().getEncodedFragment());
                    if (id != 0L) {
                        return (positions[1] = to.findPosition(id, -1, from, false)) != -1;
                    }
                }
                // When one page names the other, the named side's selected id is located on the
                // other side. A selected id of 0 falls through to false.
                if (from.isSameItem(to)) {
                    long parentId = to.getSelectedId();
                    if (parentId != 0L) {
                        return (positions[0] = from.findPosition(parentId, DataUtils.getIntQueryParam(to.getUri(), "pos"), to, false)) != -1;
                    }
                } else if (to.isSameItem(from)) {
                    long parentId = from.getSelectedId();
                    if (parentId != 0L) {
                        int found = positions[1] = to.findPosition(parentId, DataUtils.getIntQueryParam(to.getUri(), "pos"), from, false);
                        positions[0] = -1;
                        return found != -1;
                    }
                } else if (from instanceof FolderFilesList) {
                    // Leaving a FolderFilesList for an unrelated page counts as overlapping and
                    // keeps whatever the slots already held.
                    return true;
                }
                resolved = false;
            }
        } else {
            positions[0] = -1;
            positions[1] = -1;
            resolved = false;
        }
        return resolved;
    }

    /**
     * Passing false makes nextPage the current page. Passing true discards nextPage without
     * showing it: its selection is cleared and it may be recycled. In both cases nextPage ends up
     * null and deferred work runs through ensureNotified.
     */
    public final void commitPendingPage(boolean discard) {
        // nextPage is cleared before anything else runs, so the ensureNotified at the end sees no
        // pending swap.
        if (this.nextPage != null) {
            ListSource pageToCommit = UiUtils.assertNonNull(this.nextPage);
            this.nextPage = null;

            if (!discard) {
                ListSource oldSource = this.currentPage;
                this.currentPage = pageToCommit;

                if (oldSource != null) {
                    oldSource.clearSelection();
                    // The outgoing page is recycled when a full layout was asked for or when it is
                    // an editable Gated page. Otherwise it stays stacked for reuse.
                    if (this.needsFullLayout || oldSource instanceof ListSource.Gated && ((ListSource.Gated) oldSource).isEditable()) {
                        recyclePage(oldSource);
                    }
                }
                // The committed page refreshes once it is on screen.
                pageToCommit.refresh();

                if (pageToCommit instanceof ListSource.Tickable && ((ListSource.Tickable) pageToCommit).supportsZoom()) {
                    this.lastUri = pageToCommit.getUri();
                } else if (pageToCommit instanceof SongListAdapter) {
                    this.lastUri = null;
                }
            } else {
                pageToCommit.clearSelection();
                if (this.needsFullLayout || pageToCommit instanceof ListSource.Gated && ((ListSource.Gated) pageToCommit).isEditable()) {
                    recyclePage(pageToCommit);
                }
            }
            this.needsFullLayout = false;
            ensureNotified();
        }
    }

    private void recyclePage(@NonNull ListSource page) {
        // The page leaves the stack before reset, so no later stack scan reaches a page after its
        // reset.
        pageStack.removeValue(page);
        page.reset();
    }

    /**
     * Locates the library page's current track in target. Example: current position 3 and id 77
     * call findPosition(77, 3, …). A result of 10 yields [3, 10] and true, and a miss yields [-1,
     * -1] and false. A target that isPlayable rejects also yields [-1, -1].
     */
    public static boolean resolveLibraryPosition(@NonNull SongListAdapter currentPage, @NonNull ListSource target, @NonNull int[] outPositions) {
        boolean resolved = false;
        if (currentPage.isPlayable(target)) {
            outPositions[0] = currentPage.getCurrentPos();
            outPositions[1] = target.findPosition(currentPage.getCurrentId(), outPositions[0], currentPage, false);
            if (outPositions[1] != -1) {
                resolved = true;
            }
        }
        if (!resolved) {
            outPositions[0] = -1;
            outPositions[1] = -1;
        }
        return resolved;
    }

    /**
     * Makes sure some page is showing or on its way. Returns true when a swap is already pending,
     * layout is disabled, or an open started. Returns false when there was nothing to open. With
     * start_at_lib set, the library root is preferred over the library page.
     */
    public final boolean ensureStarted() {
        if (this.nextPage != null) return true;
        if (!this.listWidget.isLayoutEnabled()) return true;

        if (UITypedPrefs.start_at_lib && this.currentPage instanceof SongListAdapter) {
            registerPageDefault(true);
        } else {
            // Null while the current page has no default Uri or no current page exists.
            Uri uri = currentUri();

            if (uri == null) {
                if (UITypedPrefs.start_at_lib) {
                    if (!(this.currentPage instanceof LibraryList)) {
                        registerPageDefault(true);
                    } else {
                        return false;
                    }
                } else if (this.currentPage instanceof SongListAdapter || openPage(true, true, false) == null) {
                    return false;
                }
            } else if (openUri(uri, true, false, -1, true) == null) {
                return false;
            }
        }
        return true;
    }

    @Override
    @NonNull
    public final String getDefaultAZChars() {
        return this.defaultAZChars;
    }

    @Override
    @NonNull
    public final BitmapLoader getAAProvider() {
        return this.aaProvider;
    }

    @Override
    @Nullable
    public final ListWidgetBase.ListConfig getListConfig() {
        return listWidget.getListConfig();
    }

    @Override
    @NonNull
    public final PowerList getList() {
        return this.listWidget;
    }

    @Override
    @NonNull
    public final ViewRecycler getViewCache() {
        // Throws AssertionError until the owner assigns viewCache.
        ViewRecycler recycler = this.viewCache;
        if (recycler == null) {
            throw new AssertionError();
        }
        return recycler;
    }

    @Override
    public final Context getContext() {
        return this.context;
    }

    @Override
    @NonNull
    public final StateBus getPlayerState() {
        return playerState;
    }

    /**
     * In modal state 1 a long click selects the row. Otherwise the page's item Uri decides:
     * Uri.EMPTY, matched by identity, only updates the hotspot, another Uri opens that list, and
     * null does nothing.
     */
    public final void onItemLongClick(@NonNull ListItem item) {
        ListSource source = this.currentPage;
        if (source != null) {
            View itemView = item.getView();
            if (this.listWidget.getModalState() == 1) {
                if (itemView instanceof AAItemView) {
                    ((AAItemView) itemView).updateHotspot();
                }
                this.listWidget.selectItem(item);
            } else {
                Uri uri = source.getItemUri(item.position, true);
                if (uri == Uri.EMPTY) {
                    if (itemView instanceof AAItemView) {
                        ((AAItemView) itemView).updateHotspot();
                    }
                } else if (uri != null) {
                    openUri(uri, true, false, -1, true);
                }
            }
        }
    }

    public final void onItemClick(@NonNull ListItem item) {
        SongListAdapter library = this.libraryPage;
        if (this.currentPage == library && library != null) {
            View itemView = item.getView();
            if (itemView instanceof AAItemView) {
                ((AAItemView) itemView).resetPressedState();
            }
            // A click on the library page's current row shows the popup only while the carousel
            // has settled within ±0.01. The cast assumes the library page's layout state is a
            // CarouselLayout.
            if (library.getCurrentPos() == item.position) {
                float settleTransition = ((CarouselLayout) library.mLayoutState).getSettleTransition();
                if (settleTransition < 0.01F && settleTransition > -0.01F) {
                    this.listWidget.performHapticFeedback(0);
                    this.listWidget.showPopupMenu(item);
                }
            }
        } else {
            int modalState = this.listWidget.getModalState();
            // In modal states 0 and 1 the click selects the row, with haptic feedback only when
            // selectItem reports success.
            if (modalState == 1 || modalState == 0) {
                View itemView = item.getView();
                if (itemView instanceof AAItemView) {
                    ((AAItemView) itemView).updateHotspot();
                }
                if (this.listWidget.selectItem(item)) {
                    this.listWidget.performHapticFeedback(0);
                }
            }
        }
    }

    /**
     * Replays deferred work once layout is enabled and no swap is pending. The order is a layout
     * pass, then the stored open or scroll, then a stored refresh. Each open method resets
     * pendingAction first and stores it again if it still cannot run.
     */
    public final void ensureNotified() {
        boolean scrollHandled = true;

        if (this.listWidget.isLayoutEnabled() && this.nextPage == null) {
            if (this.pendingReload) {
                performPendingLayout();
            }

            switch (this.pendingAction) {
                case 0:
                    if (this.pendingScroll) {
                        // While a transition runs, the scroll is re-posted as message 2 and
                        // pendingScroll stays set until scrollToIndex handles it.
                        if (this.listWidget.getTransitionManager().active) {
                            mainHandler.obtainMessage(2, pendingScrollPos, 0).sendToTarget();
                            scrollHandled = false;
                            break;
                        }
                        scrollToIndex(this.pendingScrollPos);
                    }
                    break;
                case 1:
                    openPage(true, this.pendingSilent, false);
                    break;
                case 2:
                    if (this.pendingUri != null) {
                        openUri(this.pendingUri, true, false, this.pendingPosition, this.pendingSilent);
                    }
                    break;
                case 3:
                    openFilter(this.pendingSilent, this.pendingFilter);
                    break;
                default:
                    throw new AssertionError(this.pendingAction);
            }

            if (scrollHandled) {
                this.pendingScroll = false;
                this.pendingScrollPos = 0;
            }
            if (this.pendingRefresh) {
                refresh(this.pendingFlag, this.pendingMode);
            }
        }
    }

    public final Uri currentUri() {
        // Null while a swap is pending, so callers never act on a page that is about to leave.
        return this.nextPage != null || this.currentPage == null ? null : this.currentPage.getDefaultUri();
    }

    public final void refresh(boolean mode, int triggerMode) {
        refreshLayout((TrackEntry) this.playerState.getStateValue(R.id.state_player_track), mode, triggerMode, false);
    }

    private void refreshLayout(@Nullable TrackEntry currentEntry, boolean fromManualSwitch, int triggerMode, boolean applyState) {
        // Nothing happens while the hosting activity is not started, and nothing is stored for
        // later. A busy widget or pending swap does store the refresh for ensureNotified.
        boolean started = ((BasePowerWidgetActivity) UiUtils.requireActivity(this.context)).isActivityStarted();

        if (started) {
            if (this.nextPage == null && listWidget.isLayoutEnabled() && started) {
                this.pendingRefresh = false;
                SongListAdapter library = this.libraryPage;

                int flags = 0;
                if (currentEntry != null) flags = currentEntry.sampleFormat;

                // newLayoutKey is 1 for an explicit trigger mode 1 or when no page exists at all.
                // It forces a rebuild or a start-page open.
                int newLayoutKey = triggerMode == 1 || library == null && this.currentPage == null && this.nextPage == null ? 1 : 0;
                boolean autoSwitch = (this.currentPage instanceof SongListAdapter
                        && currentEntry != null
                        && currentEntry.isInLibrary()
                        && this.uiPrefsState.getStateIndex(2131558456) == 2131558483);
                boolean layoutChanged = flags != this.currentLayoutKey;

                this.restoreCursor = currentEntry != null && currentEntry.hasFileFlag();
                boolean cursorChanged = (started && this.visible);

                if (newLayoutKey == 0 && !autoSwitch && layoutChanged && library != null) {
                    // A format change with an existing library page rebinds it through type 2
                    // without forcing a swap.
                    openLibraryPage(false, currentEntry, true, cursorChanged);
                } else if (library != null && !autoSwitch && newLayoutKey == 0 && !layoutChanged) {
                    // Example: currentLayoutKey 2, track sampleFormat 2, trigger mode 0 and no
                    // auto switch apply the change in place.
                    library.applyChange(currentEntry, cursorChanged);
                } else if (applyState && newLayoutKey != 0) {
                    // Only a track-changed message sets applyState, and it then defers the
                    // start-page open to the handler and does not swap during this callback.
                    Message msg = this.mainHandler.obtainMessage(1);
                    msg.setAsynchronous(true);
                    msg.sendToTarget();
                } else {
                    openLibraryPage(newLayoutKey != 0 || autoSwitch, currentEntry, false, cursorChanged);
                }

                // The other stacked pages also get the track, so their highlighted rows follow
                // playback.
                ListSource[] pages = (ListSource[]) this.pageStack.items;
                int count = this.pageStack.size;

                for (int i = 0; i < count; ++i) {
                    ListSource page = pages[i];
                    if (page != null && page != library) {
                        page.applyChange(currentEntry, cursorChanged);
                    }
                }
            } else {
                this.pendingRefresh = true;
                this.pendingFlag = fromManualSwitch;
                this.pendingMode = triggerMode;
            }
        }
    }

    private void resumePages() {
        ListSource[] items = (ListSource[]) this.pageStack.items;
        int count = this.pageStack.size;

        for (int i = 0; i < count; ++i) {
            ListSource page = items[i];
            if (page != null) {
                // Each stacked page receives onPause here, including the library page.
                page.onPause();
            }
        }
    }

    private void reloadPages() {
        // The library page is also released unless it exists and has rows. For example, with no
        // library page shouldRelease is true.
        boolean shouldRelease = this.libraryPage == null || !this.libraryPage.hasRows();
        reloadPages(shouldRelease, null);
    }

    private void reloadPages(boolean release, Object entity) {
        // Only null, "settings", a LibraryEntity or the string "eq_preset_song_bind_data" start a
        // reload. Any other data is ignored.
        boolean reset = "settings".equals(entity);
        boolean relevant = entity == null || reset || entity instanceof LibraryEntity || "eq_preset_song_bind_data".equals(entity);

        if (relevant) {
            ListSource[] items = (ListSource[]) this.pageStack.items;
            int count = this.pageStack.size;

            boolean clearCache = true;

            // Changes to rated files or the queue release only the non-library pages that read
            // that source, and the flags are kept.
            if (entity instanceof RestFilesBase.RatedFilesBase) {
                for (int i = 0; i < count; ++i) {
                    ListSource page = items[i];
                    if (page != null && page != this.libraryPage && page.getDataSource() instanceof RestFilesBase.RatedFilesBase) {
                        page.release();
                    }
                }
                clearCache = false;
            } else if (entity instanceof QueueEntity) {
                for (int i = 0; i < count; ++i) {
                    ListSource page = items[i];
                    if (page != null && page != this.libraryPage && page.getDataSource() instanceof QueueEntity) {
                        page.release();
                    }
                }
                clearCache = false;
            } else {
                this.resumePages();

                for (int i = 0; i < count; ++i) {
                    ListSource page = items[i];
                    // Every other change releases all pages, the library page only when release is
                    // true. "settings" also resets the widget's layouts.
                    if (page != null && (page != this.libraryPage || release)) {
                        page.release();
                    }
                }

                if (reset) {
                    this.listWidget.resetLayouts();
                }
            }

            if (clearCache) {
                this.flagStore.clear();
                this.lastTouchTime = 0L;
            }

            ListWidgetBase listWidget = this.listWidget;
            LayoutItem layoutEngine = listWidget.getLayoutEngine();
            // Rebuilds the list scroller for the current engine so it matches the reloaded data.
            if (layoutEngine != null) {
                listWidget.setupListScrollerForLayout(layoutEngine);
            }
        }
    }

    private void performPendingLayout() {
        if (this.listWidget.isLayoutEnabled()) {
            this.pendingReload = false;
            resumePages();
            this.listWidget.requestLayout();
            this.listWidget.updateWillNotDraw();
        } else {
            // Remembered for ensureNotified while layout is disabled.
            this.pendingReload = true;
        }
    }

    public final void updateActionBar(@NonNull ListSource page, boolean hideOverlay) {
        // 268435456 is 0x10000000, the same arg2 bit that onBusMsg reads to derive its ripple
        // flag. It is sent only when hideOverlay is false.
        int targetMode = 268435456;

        // A FolderFilesList asks for state 2131558484 and a page with a default Uri asks for
        // 2131558482. Each is posted only when uiPrefsState does not already report it.
        if (page instanceof FolderFilesList) {
            if (this.uiPrefsState.getStateIndex(2131558456) != 2131558484) {
                this.messageBus.postNow(this, 2131558484, 0, hideOverlay ? 0 : targetMode, null);
            }
        } else if (page.getDefaultUri() != null && this.uiPrefsState.getStateIndex(2131558456) != 2131558482) {
            this.messageBus.postNow(this, 2131558482, 0, hideOverlay ? 0 : targetMode, null);
        }
    }

    @Override
    @NonNull
    public final int[] getRatingCatIcons() {
        int[] result = this.ratingCatIcons;
        if (result == null) {
            // rating_type 0 gives no icons. Type 2 takes five ids from indices 0 to 4. Any other
            // type puts index 1 in slot 0 and index 0 in slot 4 and leaves the three middle slots
            // at 0. Missing resources read as 0.
            switch (UITypedPrefs.rating_type) {
                case 0:
                    result = UiUtils.EMPTY_INTS;
                    this.ratingCatIcons = result;
                    break;
                case 2:
                    TypedArray a = this.context.obtainStyledAttributes(R.styleable.ai);
                    result = new int[]{a.getResourceId(0, 0), a.getResourceId(1, 0), a.getResourceId(2, 0), a.getResourceId(3, 0), a.getResourceId(4, 0)};
                    this.ratingCatIcons = result;
                    a.recycle();
                    break;
                default:
                    a = this.context.obtainStyledAttributes(R.styleable.aj);
                    result = new int[]{a.getResourceId(1, 0), 0, 0, 0, a.getResourceId(0, 0)};
                    this.ratingCatIcons = result;
                    a.recycle();
                    break;
            }
        }
        return result;
    }

    /**
     * On a loaded FolderFilesList, posts the selection's Uris to the data bus and then one of two
     * messages, chosen by whether messageId is 0. On another loaded non-library page, passes the
     * same number to getUriAt and posts that Uri on pageBuilder.
     */
    private void showAddResult(int messageId) {
        ListSource current = this.currentPage;
        if (current instanceof FolderFilesList) {
            FolderFilesList source = (FolderFilesList) UiUtils.assertNonNull(this.currentPage);
            if (source.isAvailable()) {
                UriAndIds selection = source.buildSelectionUris();
                if (selection != null) {
                    MessageBus.MessageBusHelper.getBus(this.context, R.id.bus_data_cmd).postNow(this, 2131558526, 1, messageId, selection);
                    String fallbackMessage = this.context.getString(2131231685);
                    if (messageId != 0) {
                        this.messageBus.postNow(this, 2131558487, messageId, 0, fallbackMessage);
                    } else {
                        this.messageBus.postNow(this, 2131558486, 0, 0, fallbackMessage);
                    }
                }
            }
        } else {
            if (current == null || !current.isAvailable()) {
                return;
            }
            if (!(current instanceof SongListAdapter)) {
                Uri uri = current.getUriAt(messageId);
                this.pageBuilder.postNow(this, 2131558602, 0, 0, uri);
                if (messageId != 0) {
                    this.messageBus.postNow(this, 2131558487, messageId, 0, null);
                }
            }
        }
    }

    public final Uri currentListUri() {
        ListSource current = this.currentPage;
        // Example: a filter Uri ending in ?flt=a comes back without the query. With no current
        // page the result is null.
        return current != null ? current.getFilterState().uri.buildUpon().clearQuery().build() : null;
    }

    /**
     * Acts only on a loaded current page. The argument is stored as pendingScrollPos when the work
     * has to wait for layout or a transition. The target is the page's first position, and the
     * transition begins only when that row is a separator and differs from getSelectedCount.
     */
    protected final void scrollToIndex(int mode) {
        PowerList list = this.listWidget;
        ListSource current = this.currentPage;
        if (current != null && current.isAvailable()) {
            if (list.isLayoutEnabled() && !list.getTransitionManager().active) {
                int targetIndex = current.getFirstPos();
                if (targetIndex != current.getSelectedCount() && current.isSeparator(targetIndex)) {
                    this.pendingScroll = false;
                    this.pendingScrollPos = 0;
                    if (mode != 0) {
                        // Drop hidden pages that share the current zoomable data source
                        ListSource[] pages = (ListSource[]) this.pageStack.items;
                        LibraryEntity currentEntity = current.getDataSource();
                        int count = this.pageStack.size;
                        ObjectList stalePages = new ObjectList(false, count);
                        for (int i = 0; i < count; i++) {
                            ListSource page = pages[i];
                            if (page != null && !page.isActive()) {
                                LibraryEntity pageEntity = page.getDataSource();
                                if (pageEntity instanceof LibraryEntity.ZoomSettings && currentEntity == pageEntity) {
                                    stalePages.add(page);
                                }
                            }
                        }
                        // Stacked pages on the same ZoomSettings source would keep the old zoom,
                        // so they leave the stack. Unlike recyclePage, this does not reset them.
                        this.pageStack.removeAll(stalePages);
                    }
                    TransitionHandler.IndexedTransition command = new TransitionHandler.IndexedTransition(targetIndex);
                    if (list.getTransitionManager().beginTransitionFor(command)) {
                        // The indexed transition animates over the list's manual-commit time.
                        list.getTransitionManager().animateTo(true, true, false, list.getManualCommitAnimTimeS());
                    }
                }
            } else {
                this.pendingScroll = true;
                this.pendingScrollPos = mode;
            }
        }
    }

    public final boolean isSelectionEditable() {
        boolean editable = false;
        // True only for exactly one selected row in modal state 1 that the current page reports as
        // selected.
        if (this.listWidget.getModalState() == 1 && this.listWidget.getSelectionCount() == 1) {
            int[] selectedPoses = this.listWidget.getSelectedPoses();
            if (selectedPoses != null && selectedPoses.length == 1 && this.currentPage != null) {
                editable = this.currentPage.isSelected(selectedPoses[0]);
            }
        }
        return editable;
    }

    @Override
    public final void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object data) {
        ListSource source;

        switch (what) {
            case 2131558467: {
                ListSource[] pages = (ListSource[]) this.pageStack.items;
                int count = this.pageStack.size;
                for (int i = 0; i < count; i++) {
                    ListSource page = pages[i];
                    if (page instanceof ListSource.Refreshable) {
                        ((ListSource.Refreshable) page).refreshNow();
                    }
                }
                break;
            }
            case 2131558468:
                performPendingLayout();
                break;
            case R.id.msg_app_dir_scan_finished: {
                source = this.libraryPage;
                // A library page that already has rows is not reloaded after a directory scan.
                if (source != null && source.hasRows()) {
                    break;
                }
                reloadPages();
                break;
            }
            case R.id.msg_app_tag_scan_finished: {
                boolean commitPending = arg1 == 1;
                boolean notifyOnly = arg2 == 1;
                // A tag scan reloads when either arg flag is 1 or when no page is showing.
                if (!commitPending && !notifyOnly && this.currentPage != null) {
                    break;
                }
                reloadPages();
                break;
            }
            // A list turned on or off in the list options (msg_refresh_opts): the pages, the root among them, read the library again
            case R.id.msg_refresh_opts:
            case R.id.msg_app_data_changed:
                reloadPages(false, data);
                break;
            case R.id.main_button_open_library:
                // Open requests act only while uiPrefsState has 2131558537.
                if (this.uiPrefsState.hasState(2131558537)) {
                    boolean activity = (arg2 & 0x10000000) == 0;

                    if (data instanceof Uri) {
                        // Example: arg2 0x20000000 with arg1 12 opens at position 12 with a
                        // ripple, and with arg2 0 the position is -1.
                        openUri((Uri) data, true, false, (arg2 & 0x20000000) != 0 ? arg1 : -1, activity);
                        break;
                    }
                    if (this.currentPage instanceof LibraryList && TypedPrefs.library_home == -1) {
                        updateActionBar(this.currentPage, activity);
                        break;
                    }
                    Uri lastUri = this.lastUri;
                    // Reopens the last zoomable page when a different page is showing.
                    if (lastUri != null && this.currentPage != null && !lastUri.equals(this.currentPage.getUri())) {
                        openUri(lastUri, true, false, -1, activity);
                        break;
                    }
                    EntityTable entries = library.entityTable;
                    int libraryHome = TypedPrefs.library_home;
                    EntityTable.IndexedEntry indexedEntry;

                    // An out-of-range library_home falls back to the library content uri.
                    // library_home holds an entry's idx, which is not its position in the array.
                    indexedEntry = null;
                    // No break, so when several entries share the idx, the last one is used.
                    for (EntityTable.IndexedEntry e : entries.entries) if (e.idx == libraryHome) indexedEntry = e;

                    if (indexedEntry == null) {
                        this.registerPageDefault(activity);
                        break;
                    }
                    this.openUri(indexedEntry.entity.getContentUri(), true, false, -1, activity);
                }
                break;
            case R.id.main_button_router:
                if (this.uiPrefsState.hasState(2131558537)) {
                    String filter = null;

                    if (data instanceof String) {
                        filter = (String) data;
                    }
                    source = this.currentPage;
                    boolean activity = (arg2 & 0x10000000) == 0;
                    // A FolderFilesList on screen is filtered in place. Any other page opens the
                    // search page.
                    if (source instanceof FolderFilesList) {
                        if (filter != null) {
                            ((FolderFilesList) source).applyFilter(filter);
                        }
                        this.updateActionBar(source, activity);
                        break;
                    }
                    this.openFilter(activity, filter);
                }
                break;
            case 2131558483:
                this.openPage(true, (arg2 & 0x10000000) == 0, false);
                break;
            case 2131558497: {
                source = this.currentPage;

                if (source instanceof SongListAdapter) {
                    // Posts the current file id with arg1 1. A PositionFinder page instead writes
                    // the position into the shared scratch array and posts it as arg1. An id of 0
                    // posts nothing.
                    long id = ((SongListAdapter) source).getCurrentFileId();
                    if (id != 0L) {
                        MessageBus.MessageBusHelper.getBus(this.context, R.id.bus_data_cmd).postNow(this, 2131558498, 1, 0, id);
                    }
                    break;
                }
                if (source instanceof ListSource.PositionFinder) {
                    int[] result = UiUtils.sTmpResId;
                    long id = ((ListSource.PositionFinder) source).loadItemId(result);
                    if (id != 0L) {
                        int position = result[0];
                        MessageBus.MessageBusHelper.getBus(this.context, R.id.bus_data_cmd).postNow(this, 2131558498, position, 0, id);
                    }
                }
                break;
            }
            case 2131558504: {
                source = this.currentPage;

                if (source != null && this.nextPage == null) {
                    boolean selected = false;
                    UriAndIds specs = null;

                    // Under a Sticky layout only the library page's current track counts, and
                    // other pages leave specs null. Otherwise the modal selection is used.
                    if (this.listWidget.getLayoutEngine() instanceof LayoutItem.Sticky) {
                        if (source instanceof SongListAdapter) {
                            long entityId = ((SongListAdapter) source).getCurrentId();
                            if (entityId != 0L) {
                                specs = source.getUriAndIds(new long[]{entityId});
                                if (specs == null) break;
                            } else {
                                specs = null;
                            }
                            selected = false;
                        }
                    } else if (listWidget.getModalState() == 1 && listWidget.getSelectionCount() > 0) {
                        long[] selectedIds = listWidget.getSelectedIds();
                        if (selectedIds == null || selectedIds.length == 0) break;
                        specs = source.getUriAndIds(selectedIds);
                        if (specs == null) break;

                        selected = true;
                    }

                    if (specs != null) {
                        final UriAndIds finalSpecs = specs;
                        final boolean finalSelected = selected;

                        Bundle extras = specs.extraParams;
                        // The confirmation dialog shows only when the specs carry a dialog_title
                        // extra. Without one, nothing is posted.
                        if (extras != null && extras.containsKey("dialog_title")) {
                            Spanned msg = HtmlCompat.fromHtml(this.context, UiUtils.emptyIfNull(extras.getString("dialog_message")), 0, null);

                            new AlertDialogWrapper.Builder((BasePowerWidgetActivity) UiUtils.requireActivity(this.context))
                                    .setTitle(extras.getString("dialog_title"))
                                    .setMessage(msg)
                                    .setDismissOnPositive()
                                    .setPositiveButton(2131230785, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(final DialogInterface dlg, int which) {
                                            // which == -1 is DialogInterface.BUTTON_POSITIVE. For
                                            // the current track, the player command is sent first
                                            // and the data command follows after delaySeconds. For
                                            // example, 0.5 gives a delay of 500 ms.
                                            if (which == -1) {
                                                if (!finalSelected) {
                                                    MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_player_cmd).postNow(this, 2131558607, 0, 0, null);
                                                    mainHandler.postDelayed(new Runnable() {
                                                        @Override
                                                        public final void run() {
                                                            MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_data_cmd).postAsync(2131558505, 1, 0, finalSpecs);
                                                        }
                                                    }, (int) (listWidget.getListConfig().delaySeconds * 1000.0F));
                                                    ((AlertDialogWrapper) dlg).setMessage(2131231519);

                                                } else if (listWidget.isAttachedToWindow()) {
                                                    MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_data_cmd).postNow(this, 2131558505, 0, 0, finalSpecs);
                                                    ((AlertDialogWrapper) dlg).setTitle(2131230854);
                                                    // For a selection, the dialog waits for the next
                                                    // msg_app_data_changed on the app bus, updates its
                                                    // message, and the listener then unsubscribes
                                                    // itself.
                                                    final MessageBus progressBus = MessageBus.MessageBusHelper.getBus(context, R.id.bus_app);
                                                    progressBus.subscribe(new MessageBus.BusMessageListener() {
                                                        @Override
                                                        public final void onBusMsg(MessageBus bus, int what, int arg1, int arg2, Object data) {
                                                            if (what == R.id.msg_app_data_changed) {
                                                                ((AlertDialogWrapper) dlg).setMessage(2131231519);
                                                                progressBus.unsubscribe(this);
                                                            }
                                                        }
                                                    });
                                                }
                                            }
                                        }
                                    }).setNegativeButton(17039360, null).show();
                        }
                    }
                }
                break;
            }
            case 2131558506: {
                source = this.currentPage;

                if (source != null && this.nextPage == null && !(this.listWidget.getLayoutEngine() instanceof LayoutItem.Sticky)
                        && listWidget.getModalState() == 1 && listWidget.getSelectionCount() > 0) {
                    long[] selectedIds = this.listWidget.getSelectedIds();
                    if (selectedIds != null && selectedIds.length != 0) {
                        final UriAndIds removeSelection = source.getUriAndIdsFor(selectedIds, false);
                        if (removeSelection != null) {
                            // Fewer than 600 ids on a RestFilesBase source are removed at once.
                            // Larger selections or other sources need confirmation in a dialog
                            // that states the 600 limit.
                            if (selectedIds.length < 600 && source.getDataSource() instanceof RestFilesBase) {
                                listWidget.selectionManager.finishCheckMode();
                                MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_data_cmd).postAsync(2131558507, 0, 0, removeSelection);
                                break;
                            }
                            new AlertDialogWrapper.Builder((BasePowerWidgetActivity) UiUtils.requireActivity(context))
                                    .setTitle(2131231144)
                                    .setMessage(UiUtils.formatOne(context.getString(2131231145), 600))
                                    .setPositiveButton(2131231144, new DialogInterface.OnClickListener() {
                                        @Override
                                        public final void onClick(DialogInterface d, int which) {
                                            if (which == -1) {
                                                listWidget.selectionManager.finishCheckMode();
                                                MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_data_cmd).postAsync(2131558507, 0, 0, removeSelection);
                                            }
                                        }
                                    })
                                    .show();
                        }
                    }
                }
                break;
            }
            case 2131558508: {
                source = this.currentPage;

                if (source != null && this.nextPage == null && !(listWidget.getLayoutEngine() instanceof LayoutItem.Sticky)
                        && listWidget.getModalState() == 1 && listWidget.getSelectionCount() == 1) {
                    int[] selectedPoses = listWidget.getSelectedPoses();
                    // Editing needs exactly one selected row on a page that provides edit info.
                    if (selectedPoses != null && selectedPoses.length == 1 && source instanceof ListSource.EditInfoProvider) {
                        UriAndIds editPointer = ((ListSource.EditInfoProvider) source).getEditInfo(selectedPoses[0]);
                        if (editPointer != null) {
                            listWidget.selectionManager.finishCheckMode();
                            ActivityRouter.routeByName(getContext(), "dialogs.EditNameActivity", 0, editPointer);
                        }
                    }
                }
                break;
            }
            case 2131558513: {
                source = this.currentPage;

                // Removal needs a playlist-entries page that does not need a refresh and a
                // non-zero id from its filter Uri.
                if (source != null && source.getDataSource() instanceof Playlists.PlaylistEntries && this.nextPage == null
                        && (!(source instanceof ListSource.Refreshable) || !((ListSource.Refreshable) source).needsRefresh())) {
                    UriEntity key = source.getFilterState();
                    final long removeId = key.entity.getIdFromUri(key.uri);
                    if (removeId != 0L) {
                        new AlertDialogWrapper.Builder((BasePowerWidgetActivity) UiUtils.requireActivity(context))
                                .setTitle(context.getString(2131230869))
                                .setMessage(context.getString(2131230870))
                                .setDismissOnPositive()
                                .setPositiveButton(2131230785, new DialogInterface.OnClickListener() {
                                    @Override
                                    public final void onClick(DialogInterface d, int which) {
                                        MessageBus.MessageBusHelper.getBus(getContext(), R.id.bus_data_cmd).postNow(this, 2131558514, 0, 0, removeId);
                                        ((AlertDialogWrapper) d).setMessage(2131231519);
                                    }
                                }).setNegativeButton(17039360, null)
                                .show();
                    }
                }
                break;
            }
            case 2131558515: {
                source = this.currentPage;

                // Sorting is offered for playlist entries and the queue when no refresh is
                // outstanding.
                if (source != null && (source.getDataSource() instanceof Playlists.PlaylistEntries || source.getDataSource() instanceof QueueEntity)
                        && this.nextPage == null
                        && (!(source instanceof ListSource.Refreshable) || !((ListSource.Refreshable) source).needsRefresh())) {
                    UriEntity key = source.getFilterState();
                    PlaylistSortActivity.launch(UiUtils.requireActivity(this.context), key.uri);
                }
                break;
            }
            case 2131558517: {
                source = this.currentPage;

                if (source != null) {
                    UriAndIds playlistSelection = null;
                    // Under a Sticky layout the library page's current track is added to a
                    // playlist, and otherwise the selection is, after which check mode ends.
                    if (this.listWidget.getLayoutEngine() instanceof LayoutItem.Sticky && source instanceof SongListAdapter) {
                        long currentId = ((SongListAdapter) source).getCurrentId();
                        playlistSelection = currentId != 0L ? source.getUriAndIdsFor(new long[]{currentId}, false) : null;
                    } else if (listWidget.getModalState() == 1 && listWidget.getSelectionCount() > 0) {
                        long[] selectedIds = listWidget.getSelectedIds();
                        if (selectedIds == null || selectedIds.length == 0) break;

                        playlistSelection = source.getUriAndIdsFor(selectedIds, false);
                        listWidget.selectionManager.finishCheckMode();
                    }
                    if (playlistSelection != null) {
                        ActivityRouter.routeByClass(UiUtils.requireActivity(this.context), PlaylistSelectActivity.class, 0, 0, playlistSelection);
                    }
                }
                break;
            }
            case 2131558519:
                if (this.currentPage != null && this.listWidget.getModalState() == 1) {
                    this.listWidget.selectionManager.finishCheckMode();
                    // Ends check mode and forwards arg1, arg2 and data unchanged to the data bus.
                    MessageBus.MessageBusHelper.getBus(this.context, R.id.bus_data_cmd).postNow(this, 2131558520, arg1, arg2, data);
                }
                break;
            case 2131558521:
                if (data instanceof LibraryEntity.ZoomSettings) {
                    scrollToIndex(((LibraryEntity.ZoomSettings) data).getListZoom());
                }
                break;
            case 2131558522: {
                source = this.currentPage;
                if (source instanceof SongListAdapter && this.nextPage == null) {
                    // 2131558522, 2131558523 and 2131558524 open the list behind the library
                    // page's track, its artist and its folder.
                    Uri track = ((SongListAdapter) source).getContentUri();
                    if (track != null) {
                        openUri(track, true, false, -1, true);
                    }
                }
                break;
            }
            case 2131558523: {
                source = this.currentPage;

                if (source instanceof SongListAdapter && this.nextPage == null) {
                    Uri artistUri = ((SongListAdapter) source).getArtistUri();
                    if (artistUri != null) {
                        openUri(artistUri, true, false, -1, true);
                    }
                }
                break;
            }
            case 2131558524: {
                source = this.currentPage;

                if (source instanceof SongListAdapter && this.nextPage == null) {
                    Uri folderUri = ((SongListAdapter) source).getFolderUri();
                    if (folderUri != null) {
                        openUri(folderUri, true, false, -1, true);
                    }
                }
                break;
            }
            case 2131558532: {
                Uri uri = this.currentListUri();
                if (uri != null) {
                    ListOptsActivity.start(UiUtils.requireActivity(this.context), uri, true);
                }
                break;
            }
            case 2131558533:
                if (this.currentPage instanceof LibraryList) {
                    ActivityRouter.routeByClass(this.getContext(), ListOptsActivity.class, 0, 0, this.currentListUri());
                    break;
                }
                // Outside a LibraryList, the settings screen opens at the music folders entry.
                ActivityRouter.routeByClass(this.getContext(), SettingsActivity.class, 0, 0, "folders_library/music_folders_button");
                break;
            // The count of started screens changed (bus_app): a track change dropped while this screen was stopped shows as it starts
            case R.id.msg_app_active_activities_change:
            case R.id.msg_player_service_connected:
                this.refresh(false, 0);
                break;
            case R.id.msg_player_track_changed: {
                boolean commitAfter = arg1 == 1;
                // arg1 1 marks the change, arg2 is the trigger mode, and applyState true lets a
                // forced rebuild wait for the handler.
                this.refreshLayout((TrackEntry) data, commitAfter, arg2, true);
                break;
            }
            case 2131558773: {
                source = this.currentPage;

                if (source != null) {
                    UriAndIds selection = null;

                    // Posts the selection, ending check mode. Under a Sticky layout nothing is
                    // posted.
                    if (!(this.listWidget.getLayoutEngine() instanceof LayoutItem.Sticky)) {
                        if (listWidget.getModalState() == 1 && listWidget.getSelectionCount() > 0) {
                            long[] selectedIds = listWidget.getSelectedIds();
                            if (selectedIds == null || selectedIds.length == 0) break;

                            selection = source.getUriAndIdsFor(selectedIds, false);
                            listWidget.selectionManager.finishCheckMode();
                        }
                        if (selection != null) {
                            MessageBus.MessageBusHelper.getBus(this.context, R.id.bus_data_cmd).postNow(this, 2131558526, 0, 0, selection);
                        }
                    }
                }
                break;
            }
            case 2131558775: {
                source = this.currentPage;

                if (source != null && this.nextPage == null && !(this.listWidget.getLayoutEngine() instanceof LayoutItem.Sticky)
                        && listWidget.getModalState() == 1 && listWidget.getSelectionCount() == 1) {
                    long[] selectedIds = listWidget.getSelectedIds();
                    if (selectedIds != null && selectedIds.length != 0) {
                        UriAndIds detailSelection = source.getUriAndIdsFor(selectedIds, false);
                        if (detailSelection != null) {
                            listWidget.selectionManager.finishCheckMode();
                            MessageBus.MessageBusHelper.getBus(this.getContext(), R.id.bus_data_cmd).postAsync(2131558494, 0, 0, detailSelection);
                        }
                    }
                }
                break;
            }
            case 2131558776:
                showAddResult(0);
                break;
            case 2131558777:
                showAddResult(4);
                break;
            case 2131558952: {
                source = this.currentPage;
                if (source != null) {
                    LibraryEntity entity = source.getDataSource();
                    // Posts the filter state only outside modal state 1 and only for DbPredicate
                    // sources.
                    if (this.listWidget.getModalState() != 1 && entity instanceof LibraryEntity.DbPredicate) {
                        MessageBus.MessageBusHelper.getBus(this.context, R.id.bus_data_cmd).postNow(this, 2131558953, 0, 0, source.getFilterState());
                    }
                }
                break;
            }
            case 2131558959:
                if (data instanceof Long) {
                    long fileId = (Long) data;
                    if (arg1 != -1) {
                        // Example: existing flags 0 and arg1 5 give 0 & ~7 | 5 | 8 = 13. An arg1
                        // of -1 leaves the flags unchanged but still scrolls the pages.
                        int flags = this.flagStore.get(fileId) & ~7 | arg1 & 7 | 8;
                        this.flagStore.put(fileId, flags);
                        this.lastTouchTime = System.currentTimeMillis();
                    }
                    ListSource[] pages = (ListSource[]) this.pageStack.items;
                    int count = this.pageStack.size;
                    for (int i = 0; i < count; i++) {
                        ListSource page = pages[i];
                        if (page instanceof ListSource.ItemActions && page.isAvailable() && page.isActive()) {
                            ((ListSource.ItemActions) page).scrollToCurrent();
                        }
                    }
                }
                break;
            case R.id.msg_app_screen_on:
                // arg1 1 means visible, and any other value hides the screen.
                this.visible = arg1 == 1;
                break;
            default:
                break;
        }
    }

    /**
     * Normalizes a resolved UriEntity for openUri. Raw files map to the library root, REST files
     * keep their table with the Uri fragment stripped, the library and other entities pass the
     * tuple through, and unsupported handlers give null, which ends the open.
     */
    final class ResolverCallbacks extends Visitor.DefaultVisitor {
        @Override
        public final Object visitRawFiles(RestFilesBase.RawFiles path, Object data) {
            return new UriEntity(ListController.this.library, ListController.this.library.getContentUri());
        }

        @Override
        public final Object visitRestFiles(@NonNull RestFilesBase table, @Nullable Object data) {
            UriEntity tuple = (UriEntity) data;
            if (tuple == null) {
                return null;
            }
            Uri newUri = (Uri) UiUtils.nonNull(RestLibrary.stripFragment(tuple.uri).build());
            return new UriEntity(table, newUri);
        }

        @Override
        public final Object visitLibrary(RestLibrary library, Object data) {
            return (UriEntity) data;
        }

        @Override
        public final Object visitEntity(LibraryEntity entity, Object data) {
            return (UriEntity) data;
        }

        @Override
        public final Object unsupported(@NonNull UriHandler handler) {
            return null;
        }
    }
}
