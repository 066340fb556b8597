/*
 * Caches decoded bitmaps at two sizes, a low-res one bounded by thumbDimension and a hi-res one
 * bounded by maxDimension, and serves requests for them. enqueue answers at once from the cache or
 * with the default bitmap and, when a load is needed, queues a TextureRef for a worker
 * HandlerThread. loadRequest resolves it there from the cache, by scaling down a cached hi-res
 * bitmap, or through the subclass's decodeFromSource and onLoadFailed, and onBitmapLoaded stores
 * the result and hands it to deliver. Entries are indexed by slot index and id in cacheSlots and
 * by source key in entryMap, and cache use is counted in slots and kept near maxSize by evicting
 * unreferenced wrappers from two LRU lists, all under lock. acquire must run before enqueue can
 * load, since it starts the worker, and the last trimMemory stops it and clears the cache.
 */
package unnamed;

import android.app.Application;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;

import java.util.HashMap;
import java.util.NoSuchElementException;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

/**
 * General-purpose image cache and loading manager.
 * Bitmaps are decoded on a background thread and delivered to {@link ResultCallback}s.
 */
public abstract class BitmapLoader implements PoolProvider, BitmapUtils.BitmapPool {
    /**
     * True on API level 28 and later; there both configs become HARDWARE when useArgb allows it,
     * and obtain gives back no bitmaps for reuse.
     */
    private static final boolean hardwareSupported = Build.VERSION.SDK_INT >= 28;

    /**
     * Shared wrapper delivered for every request whose bitmap could not be loaded; it receives the
     * default bitmap once that is decoded, and as a sourced wrapper releaseEntry and notifyResult
     * never count it down.
     */
    @NonNull
    public static final BitmapWrapper.SourcedBitmapWrapper notFoundEntry =
            new BitmapWrapper.SourcedBitmapWrapper("__://AA_NOT_FOUND");

    /**
     * One slot shared by every id whose load failed, so a missing image is cached without a bitmap
     * of its own.
     */
    @NonNull
    static final TextureSlot notFoundSlot = new TextureSlot(notFoundEntry);

    /**
     * Low-res size limit, half of maxDimension: 512 on large screens, 256 otherwise.
     */
    protected final int thumbDimension;

    /**
     * Pixel-format of low-res and hi-res bitmaps. Default-configs will be set by constructor.
     */
    protected Bitmap.Config primaryConfig, secondaryConfig;

    /**
     * Application context, so holding it does not keep an activity alive.
     */
    public final Context appContext;

    /**
     * Twelve maps, one per slot index, from id to TextureSlot; a request's type is used as the
     * index, so types must lie in 0..11.
     */
    @NonNull
    final SlotMap cacheSlots[] = new SlotMap[12];
    /**
     * Number of acquire calls not yet matched by trimMemory; the worker runs while it is above
     * zero.
     */
    private int refCount;

    /**
     * True when the shorter screen side is at least 1024 pixels; it selects the larger sizes and
     * which default resource is decoded.
     */
    private final boolean largeScreen;
    /**
     * Hi-res size limit: 1024 on large screens, 512 otherwise.
     */
    public final int maxDimension;
    /** Hi-res limit of the original size, above which a low-res result is not pinned. */
    private final int scaledThreshold;
    /** Entry kept across {@link #cancelPending()}. */
    private int pendingIndex;
    /**
     * Id of the kept entry within slot index pendingIndex; both are set by setMemoryLimit, and an
     * index of 0 keeps nothing.
     */
    private long pendingTime;
    /**
     * Requests sent to the worker and not yet started; it is reset to zero whenever the queue is
     * cleared.
     */
    private int pendingCount;
    protected boolean isTaskRunning;
    /**
     * Guards the slot maps, entryMap, the LRU lists, cacheSize, refCount and tickCounter.
     */
    protected final Object lock = new Object();
    private final Object workerLock = new Object();
    /**
     * While true, enqueue answers every request at once with the default bitmap and loads nothing.
     */
    public boolean paused;

    /**
     * Resource ids of the default bitmap for small and large screens, as the constructor's
     * parameter docs describe; zero means no default is decoded.
     */
    protected int reqWidth, reqHeight;
    /**
     * Shared scaling state used on the worker thread; it is given this loader as its bitmap pool,
     * which is what obtain serves.
     */
    @NonNull
    public final BitmapUtils.ScaleContext scaleContext = new BitmapUtils.ScaleContext();

    protected final @Nullable Choreographer.FrameCallback frameCallback = null;

    /**
     * bitmapSlots is how many slots one hi-res bitmap costs against maxSize, the cache limit in
     * slots, where each low-res bitmap costs one.
     */
    private int bitmapSlots, maxSize;
    /** Current cache usage, in slots. */
    private int cacheSize;

    /**
     * Wrapper of the default bitmap, given as the immediate answer while a load is pending; being
     * a sourced wrapper, it is never counted down.
     */
    private final @NonNull BitmapWrapper defaultEntry;

    /**
     * Hi-res wrappers go to primaryLru and low-res ones to secondaryLru; evictLru scans each list
     * from its first element.
     */
    @NonNull
    protected final EntryList primaryLru, secondaryLru;
    /** Prohibits duplication for the (possibly many) loading requests for the same source. */
    @NonNull
    final HashMap entryMap = new HashMap();

    protected final TextureRecycler recycler;

    /**
     * Runs on the main looper and handles only message 1, a TextureRef posted by deliver, whose
     * result goes to deliverResult.
     */
    final class MainHandler extends Handler {
        MainHandler(Looper looper) { super(looper); }

        @Override
        public final void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (msg.obj != null)
                        deliverResult((TextureRef)msg.obj);
                    break;
            }
        }
    }

    /**
     * Runs on the loader's HandlerThread and overrides dispatchMessage, so every message is
     * handled here: what 0 stops the thread, and any other what value is the request code of a
     * queued TextureRef.
     */
    final class WorkerHandler extends Handler {
        WorkerHandler(Looper looper) { super(looper); }

        @Override
        public final void dispatchMessage(Message msg) {
            switch (msg.what) {
                // Quitting the looper discards anything still queued behind this message.
                case 0: // QUIT THREAD
                    ((HandlerThread)getLooper().getThread()).quit();
                    return;
                default:
                    final TextureRef ref = (TextureRef)msg.obj;
                    // A restarted worker may overlap with the previous one finishing its last
                    // request, and both use the shared scale context.
                    synchronized (workerLock) {
                        loadRequest(ref, msg.what);
                    }
                    break;
            }
        }
    }

    @NonNull
    private final MainHandler mainHandler;
    private WorkerHandler workerHandler;
    protected final Choreographer choreographer;

    /**
     * Serial stamp for queued requests; it starts at 1 so that a stamp of 0 can mean a request
     * that never goes stale.
     */
    private int tickCounter = 1;

    /**
     * Initializes the cache.
     *
     * @param ctx App context.
     * @param preferredWidth  resource of the default bitmap on small screens
     * @param preferredHeight resource of the default bitmap on large screens
     */
    public BitmapLoader(Context ctx, int preferredWidth, int preferredHeight) {
        appContext = (Context)NullChecks.assertNonNull(ctx.getApplicationContext());

        final MainHandler handler = new MainHandler(Looper.getMainLooper());

        final DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
        int preferredDim;
        // The screen counts as large when its shorter side is at least 1024 pixels; a square
        // screen matches neither test and counts as small.
        if ((dm.widthPixels < dm.heightPixels && dm.widthPixels >= 1024)
                || (dm.heightPixels < dm.widthPixels && dm.heightPixels >= 1024)) {
            preferredDim = 1024;
            largeScreen = true;
        } else {
            preferredDim = 512;
            largeScreen = false;
        }

        maxDimension = preferredDim;
        thumbDimension = maxDimension / 2;
        // Example: with thumbDimension 256 this is (int) 268.8 = 268, and with 512 it is 537;
        // onBitmapLoaded compares original areas against its square.
        scaledThreshold = (int) (1.05f * thumbDimension);

        scaleContext.scaleType = 4;
        scaleContext.bitmapPool = this;

        reqWidth = preferredWidth;
        reqHeight = preferredHeight;

        // Maximum heap in whole megabytes, e.g. 268435456 bytes gives 256.
        final int mem = (int) (Runtime.getRuntime().maxMemory() / 1024L) / 1024;

        // With the default useArgb both configs are HARDWARE on API 28 and later and ARGB_8888
        // below it; an override may choose RGB_565 separately for each resolution.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && hardwareSupported
                && useArgb(false, mem)) {
            primaryConfig = secondaryConfig = Bitmap.Config.HARDWARE;
        } else {
            primaryConfig = useArgb(false, mem) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
            secondaryConfig = useArgb(true, mem) ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565;
        }

        // How many low-res slots one hi-res bitmap takes: with equal bytes per pixel this is
        // (2*thumb)^2 / thumb^2 = 4.
        bitmapSlots = maxDimension * maxDimension * BitmapUtils.getBytesPerPixel(secondaryConfig)
                / (thumbDimension * thumbDimension * BitmapUtils.getBytesPerPixel(primaryConfig));
        if (bitmapSlots <= 0) {
            bitmapSlots = 1; // Not an assert, for multiplication.
        }
        // Megabytes per low-res bitmap, e.g. 256*256*4 bytes = 0.25 MB for ARGB_8888 on a small
        // screen.
        final float slotSizeMb = thumbDimension * thumbDimension * BitmapUtils.getBytesPerPixel(primaryConfig)
                / (1024f * 1024f);

        float movablePool;
        // Share of the heap given to the cache, rising with heap size.
        if (mem < 64) {
            movablePool = 0.25f;
        } else if (mem < 192) {
            movablePool = 0.30f;
        } else if (mem < 256) {
            movablePool = 0.35f;
        } else { // >=256
            movablePool = 0.40f;
        }

        float maxMb = movablePool * mem;
        // On API 23 and below the budget is cut to three quarters.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.M) {
            maxMb *= 0.75f;
        }

        // Cache limit in slots, rounded to nearest: a 256 MB heap above API 23 gives 0.40*256 =
        // 102.4 MB, and at 0.25 MB per slot that is 409.6 + 0.5, truncated to 410 slots.
        maxSize = (int) (maxMb / slotSizeMb + 0.5f);
        defaultEntry = new BitmapWrapper.SourcedBitmapWrapper("__://DEFAULT");
        // Must run after defaultEntry exists, because the decoded bitmap is written into it.
        loadDefaultBitmap();
        scaleContext.fixedSize = true;
        scaleContext.allowedSizes = new int[]{thumbDimension, thumbDimension,
                maxDimension, maxDimension};

        // Each list is built around a sentinel wrapper with no loader; evictLru stops its scan
        // when it reaches that sentinel.
        primaryLru = new EntryList(new BitmapWrapper(null, true,
                "__sentinel__"));
        secondaryLru = new EntryList(new BitmapWrapper(null, false,
                "__sentinel__"));

        recycler = null;

        this.mainHandler = handler;

        choreographer = null;
    }

    /**
     * Returns whatever the application context's getSystemService gives for the name
     * "__AAProvider", which may be null.
     */
    @Nullable
    public static BitmapLoader peek(Context ctx) {
        if (!(ctx instanceof Application)) {
            ctx = ctx.getApplicationContext();
        }
        return (BitmapLoader)ctx.getSystemService("__AAProvider");
    }

    /**
     * Same lookup as peek, but the result is asserted to be non-null.
     */
    @NonNull
    public static BitmapLoader get(Context ctx) {
        if (!(ctx instanceof Application)) {
            ctx = ctx.getApplicationContext();
        }
        return (BitmapLoader)NullChecks.assertNonNull(
                (BitmapLoader)ctx.getSystemService("__AAProvider"));
    }

    /**
     * Only the id that loadDefaultBitmap uses counts: on small screens a new nonzero width id, on
     * large screens a new nonzero height id, stores both ids and decodes the default bitmap again.
     */
    public final void updateSize(int preferredWidth, int preferredHeight) {
        if ((!largeScreen && preferredWidth != 0 && reqWidth != preferredWidth)
                || (largeScreen && preferredHeight != 0 && reqHeight != preferredHeight)) {
            reqWidth = preferredWidth;
            reqHeight = preferredHeight;
            loadDefaultBitmap();
        }
    }

    /**
     * Hook choosing ARGB_8888 over RGB_565 for low-res (hiRes false) or hi-res bitmaps, given the
     * heap size in MB; it is called from the constructor, before any subclass constructor body has
     * run, and the default keeps full color.
     */
    public boolean useArgb(boolean hiRes, int approxMemoryClassMb) {
        return true;
    }

    public final int getThumbDimension() {
        return thumbDimension;
    }

    /**
     * Prepares the shared scale context for one resolution: the target size becomes maxDimension
     * or thumbDimension and the decode config secondaryConfig or primaryConfig.
     */
    public final void configureOptions(@NonNull BitmapUtils.ScaleContext options, boolean hiRes) {
        options.setScale(hiRes ? maxDimension : thumbDimension);
        final BitmapFactory.Options o = options.decodeOptions;
        o.inPreferredConfig = hiRes ? secondaryConfig : primaryConfig;
    }

    /** Decodes the default bitmap, used where no image is available. */
    private void loadDefaultBitmap() {
        Bitmap bmp = null;

        // reqWidth and reqHeight hold resource ids here; the screen size decides which one is
        // decoded.
        int requiredDimension = largeScreen ? reqHeight : reqWidth;

        if (requiredDimension != 0) {
            bmp = BitmapFactory.decodeResource(getResources(), requiredDimension);

            if (bmp != null) {
                // Marks the bitmap for mipmapping, a rendering hint for drawing it scaled down.
                bmp.setHasMipMap(true);
            }

            if ((bmp != null) && (bmp.getWidth() == maxDimension)) {
                bmp.getHeight();
            }
        }

        // If decoding fails, the previous default bitmap stays in place.
        if (bmp != null) {
            defaultEntry.bitmap = bmp;
            // The not-found wrapper shows the same image as the default one.
            notFoundEntry.bitmap = bmp;
        }
    }

    /**
     * The first acquire starts the worker thread; later ones only count, and each must be paired
     * with a trimMemory.
     */
    @Override
    public final void acquire() {
        synchronized (lock) {
            if (++refCount == 1) {
                startWorker();
            }
        }
    }

    /**
     * Creates a fresh worker thread and handler; acquire calls it under lock, and an older worker
     * still finishing its last request may run alongside the new one.
     */
    public void startWorker() {
        HandlerThread th = new HandlerThread("img load handler", 0);
        th.start();
        workerHandler = new WorkerHandler(th.getLooper());
    }

    /**
     * Stores limit as the slot index and params as the id of the entry that cancelPending keeps
     * cached; a limit of 0 keeps none.
     */
    @Override
    public final void setMemoryLimit(int limit, long params) {
        synchronized (lock) {
            pendingIndex = limit;
            pendingTime = params;
        }
    }

    /**
     * Undoes one acquire; when the count reaches zero the worker is stopped and the cache cleared,
     * and extra calls leave the count at zero and clear again.
     */
    @Override
    public final void trimMemory() {
        synchronized (lock) {
            if (--refCount <= 0) {
                refCount = 0;
                cancelPending();
            }
        }
    }

    /**
     * Stops loading and empties the cache, keeping only the entry named by setMemoryLimit when it
     * still has a bitmap available. Deliveries already posted to the main handler are removed too,
     * so their callbacks never receive them.
     */
    public void cancelPending() {
        TextureSlot entry = null;
        WorkerHandler workerHandler = this.workerHandler;
        if (workerHandler != null) {
            // Queued requests are removed first, so the quit message is the only one left for the
            // worker.
            workerHandler.removeCallbacksAndMessages(null);
            workerHandler.sendEmptyMessage(0); // QUIT THREAD
            pendingCount = 0;
            this.workerHandler = null;
        }
        isTaskRunning = false;
        mainHandler.removeMessages(1);

        if (pendingIndex != 0) {
            // Looked up before clearCache, which would otherwise drop it; it is then registered
            // again under its source key and its slot index and id.
            entry = findEntry(pendingIndex, pendingTime);
        }

        clearCache();

        if (entry != null && entry.hasAvailable()) {
            // Keep the pending entry cached.
            entryMap.put(entry.getSourceKey(), entry);
            putEntry(entry, pendingIndex, pendingTime);
        }
    }

    /**
     * Bitmap pool hook: only when the cache is within bitmapSlots of maxSize does it give up a
     * cached bitmap, evicting the oldest unreferenced wrapper and detaching its bitmap. Example
     * with maxSize 410 and bitmapSlots 4: at cacheSize 405 it returns null, at 406 it evicts. On
     * API 28 and later it still returns null.
     */
    @Override
    public final Bitmap obtain(int orgWidth, int orgHeight) {
        // An area above thumbDimension squared counts as hi-res, e.g. 300x300 = 90000 against
        // 256*256 = 65536.
        boolean hiRes = orgWidth * orgHeight > (thumbDimension * thumbDimension);
        Bitmap bmp = null;
        synchronized (lock) {
            if (cacheSize < maxSize - bitmapSlots) return null;

            if (!hardwareSupported) {
                // Hi-res requests take from the hi-res list, low-res ones from the low-res list.
                final BitmapWrapper wrapper = evictLru(hiRes ? primaryLru : secondaryLru);
                if (wrapper != null) {
                    bmp = wrapper.bitmap;
                    wrapper.bitmap = null;
                }
            }

            return bmp;
        }
    }

    /**
     * Gives back one reference taken when a wrapper was delivered; sourced wrappers such as the
     * default and not-found ones are shared and never counted down.
     */
    public final void releaseEntry(@NonNull BitmapWrapper entry) {
        if (!(entry instanceof BitmapWrapper.SourcedBitmapWrapper)) synchronized (lock) {
            entry.decrementRefCount();
        }
    }

    /**
     * Removes the entries of one slot index, only placeholder ones when defaultsOnly is set, and
     * -1 clears the whole cache. Returns whether anything was removed (for -1, whether entryMap
     * held anything); for a single index, entryMap and the LRU lists are left as they are.
     */
    public final boolean clearSlot(int slotIndex, boolean defaultsOnly) {
        if (slotIndex == -1) {
            return evictAll() != 0;
        } else if (slotIndex < 0 || slotIndex >= cacheSlots.length) {
            return false;
        }
        synchronized (lock) {
            SlotMap slotMap = cacheSlots[slotIndex];
            boolean found = false;
            if (slotMap != null) {
                // The map keeps two cursors created on first use; the one not currently valid is
                // reset and used while the other is marked invalid, so a nested iteration trips
                // the check below instead of disturbing this walk.
                if (slotMap.cursorA == null) {
                    slotMap.cursorA = new SlotMap.Cursor(slotMap);
                    slotMap.cursorB = new SlotMap.Cursor(slotMap);
                }
                SlotMap.Cursor regIter;
                if (!slotMap.cursorA.valid) {
                    regIter = slotMap.cursorA;
                    regIter.reset();
                    slotMap.cursorA.valid = true;
                    slotMap.cursorB.valid = false;
                } else {
                    regIter = slotMap.cursorB;
                    regIter.reset();
                    regIter.valid = true;
                    slotMap.cursorA.valid = false;
                }
                while (regIter.hasNext) {
                    if (!regIter.hasNext) {
                        throw new NoSuchElementException();
                    }
                    if (!regIter.valid) {
                        throw new RuntimeException("#iterator() cannot be used nested.");
                    }
                    long childId;
                    if (regIter.index == -1) {
                        childId = 0;
                    } else {
                        childId = regIter.map.keys[regIter.index];
                    }
                    // The key is read and the cursor advanced before any removal, so remove()
                    // deletes the entry just read through lastIndex while the walk carries on.
                    regIter.lastIndex = regIter.index;
                    regIter.advance();
                    TextureSlot movableSlot = (TextureSlot) slotMap.get(childId);
                    // Keys with no slot are dropped without counting as found.
                    if (movableSlot == null) {
                        regIter.remove();
                        continue;
                    } else if (defaultsOnly && !movableSlot.isPlaceholder()) {
                        continue;
                    }
                    regIter.remove();
                    found = true;

                    // Drops the slot's record of this slot index and id, so a later eviction of
                    // its wrappers does not touch this map for it.
                    movableSlot.remove(childId, slotIndex);
                }
            }
            return found;
        }
    }

    /**
     * Empties the whole cache and returns how many source entries entryMap held.
     */
    public final int evictAll() {
        synchronized (lock) {
            return clearCache();
        }
    }

    /**
     * Locking form of peekEntry; peekEntry itself expects lock to be held and does not range-check
     * slotIndex.
     */
    @Nullable
    private TextureSlot findEntry(int slotIndex, long childId) {
        synchronized (lock) {
            return peekEntry(slotIndex, childId);
        }
    }

    @Nullable
    private TextureSlot peekEntry(int slotIndex, long childId) {
        SlotMap slot = cacheSlots[slotIndex];
        return slot != null ? (TextureSlot)slot.get(childId) : null;
    }

    /**
     * Registers wrapper under the slot index and id, creating that index's map on first use, and
     * records the pair on the slot so evictLru can later remove it from every map. Returns the
     * slot stored there before, or null.
     */
    @Nullable
    private TextureSlot putEntry(@NonNull TextureSlot wrapper, int slotIndex, long childId) {
        SlotMap slot = cacheSlots[slotIndex];
        if (slot == null) {
            cacheSlots[slotIndex] = slot = new SlotMap();
        }

        final TextureSlot result = (TextureSlot)slot.put(childId, wrapper);
        wrapper.add(childId, slotIndex);
        return result;
    }

    /**
     * Drops every cached entry and resets the slot count to zero; it returns how many entries
     * entryMap held before clearing.
     */
    public int clearCache() {
        for (int i = 0; i < cacheSlots.length; i++) {
            SlotMap slot = cacheSlots[i];
            if (slot != null) {
                slot.clear();
            }
        }

        cacheSize = 0;
        final int size = entryMap.size();
        entryMap.clear();
        primaryLru.clear();
        secondaryLru.clear();
        return size;
    }

    /**
     * Removes the first count ids from one slot index and drops each removed slot's record of
     * them; an out-of-range index or a missing map is ignored, but count must not exceed
     * ids.length.
     */
    public final void removeEntries(long[] ids, int count, int slotIndex) {
        synchronized (lock) {
            if (slotIndex >= 0 && slotIndex < cacheSlots.length) {
                SlotMap slot = cacheSlots[slotIndex];
                if (slot != null) {
                    for (int i = 0; i < count; i++) {
                        long childId = ids[i];
                        TextureSlot entry = (TextureSlot)slot.remove(childId);
                        if (entry != null) {
                            entry.remove(childId, slotIndex);
                        }
                    }
                }
            }
        }
    }

    /**
     * Main-thread end of a delivery posted by deliver: the callback gets the wrapper with
     * calledAAReady false, which marks it as a later result, unlike the immediate answer from
     * enqueue.
     */
    protected final void deliverResult(@NonNull final TextureRef ref) {
        final BitmapWrapper entry = ref.bitmapWrapper;
        // The callback may already be gone, in which case nothing is delivered and the
        // reference taken in deliver is dropped.
        final ResultCallback callback = (ResultCallback) ref.get();
        if (callback != null && entry != null) {
            notifyResult(false, callback, ref.id, ref.type, ref.serial, entry, ref.extra);
        } else if (entry != null) {
            releaseEntry(entry);
        }
    }

    /**
     * Resources used to decode the default bitmap.
     */
    public abstract Resources getResources();

    /**
     * Subclass decode of a source key on the worker thread; returning null ends in the not-found
     * result through onBitmapLoaded.
     */
    public abstract @Nullable Bitmap decodeFromSource(@NonNull TextureRef request,
                                                      @NonNull String source);

    /**
     * Called on the worker thread when the request has no cached slot and so no known source key;
     * what is the request's message code.
     */
    public abstract void onLoadFailed(@NonNull TextureRef request, int what);

    /**
     * Requests the bitmap for id in slot index type. Flag 1 asks for hi-res, 8 exempts the request
     * from staleness, 0x10 queues it at the front, and 0x20 or 0x40 hold back the immediate
     * default or low-res answer. Returns true when the callback was answered during this call, and
     * also, with or without a callback, when serial is negative or the loader is paused; it
     * returns false with nothing done when what is 0 or a load is needed but no worker runs.
     */
    @Override
    public final boolean enqueue(final int what, int flags, final long id, final int type,
                                 int serial, @Nullable ResultCallback callback, @Nullable Object extra) {
        final boolean hiRes = (flags & 1) != 0;
        // Requests with this flag get no queue serial, so they are never dropped as stale.
        final boolean unserialized = (flags & 8) != 0;
        boolean calledAAReady;

        // what 0 is the worker's quit code, so it cannot carry a request.
        if (what == 0) {
            calledAAReady = false;
        } else if (serial < 0) {
            if (callback != null) {
                notifyResult(true, callback, id, type, serial, defaultEntry, extra);
            }
            calledAAReady = true;
        } else if (paused) {
            if (callback != null) {
                notifyResult(true, callback, id, type, serial, defaultEntry, extra);
            }
            calledAAReady = true;
        } else {
            BitmapWrapper bitmapWrapper = defaultEntry;
            boolean lowResSent;
            boolean load;
            TextureSlot sameSourceMipmap;
            WorkerHandler handler;
            int queueSerial;

            // The status of the cached slot for this id decides what is answered now and whether
            // the worker must load.
            synchronized (lock) {
                sameSourceMipmap = peekEntry(type, id);
                switch (TextureSlot.getStatusCode(sameSourceMipmap, hiRes)) {
                    // No load; the answer is the default bitmap.
                    case 1:
                        lowResSent = false;
                        load = false;
                        sameSourceMipmap = null;
                        calledAAReady = true;
                        break;
                    // The hi-res bitmap is cached: answer with it and load nothing.
                    case 2:
                        bitmapWrapper = ((TextureSlot) NullChecks.nonNull(sameSourceMipmap)).hiRes;
                        lowResSent = false;
                        load = false;
                        calledAAReady = true;
                        break;
                    // Only low-res is cached while more is wanted: answer with it and load, and
                    // lowResSent stops a later low-res result from reaching the callback again.
                    // With flag 0x40 nothing is answered now.
                    case 3:
                        bitmapWrapper = ((TextureSlot) NullChecks.nonNull(sameSourceMipmap)).lowRes;
                        if ((flags & 0x40) == 0) {
                            lowResSent = true;
                            load = true;
                            calledAAReady = true;
                            break;
                        }
                        calledAAReady = false;
                        lowResSent = false;
                        load = true;
                        break;
                    // Low-res is the result here: answer with it and load nothing.
                    case 4:
                    case 6:
                        bitmapWrapper = ((TextureSlot) NullChecks.nonNull(sameSourceMipmap)).lowRes;
                        lowResSent = false;
                        load = false;
                        calledAAReady = true;
                        break;
                    // Load while keeping the slot, so the worker can reuse it; flag 0x20 holds
                    // back the immediate default answer.
                    case 5:
                        calledAAReady = (flags & 0x20) == 0;
                        lowResSent = false;
                        load = true;
                        break;
                    // Nothing usable is cached: load from scratch, answering with the default
                    // unless 0x20 is set.
                    default:
                        calledAAReady = (flags & 0x20) == 0;
                        lowResSent = false;
                        load = true;
                        sameSourceMipmap = null;
                        break;
                }

                handler = workerHandler;
                // Without a worker, before acquire or after the last trimMemory, the request ends
                // here before anything is answered or referenced.
                if (load && handler == null) {
                    return false;
                }

                // The reference is taken under lock, before the answer, so evictLru skips the
                // wrapper in between; notifyResult drops it again if the callback does not keep
                // it.
                if (calledAAReady && callback != null && bitmapWrapper != null
                        && !(bitmapWrapper instanceof BitmapWrapper.SourcedBitmapWrapper)) {
                    bitmapWrapper.incrementRefCount();
                }

                // Each serialized request advances the stamp, even one that needs no load.
                queueSerial = unserialized ? 0 : tickCounter++;
            }

            // The callback runs outside lock; with no callback nothing counts as answered, so the
            // request records false.
            if (calledAAReady && callback != null) {
                notifyResult(true, callback, id, type, serial,
                        (BitmapWrapper) NullChecks.nonNull(bitmapWrapper), extra);
            } else {
                calledAAReady = false;
            }

            if (load) {
                final WorkerHandler worker = (WorkerHandler) NullChecks.nonNull(handler);
                // createRequest lets subclasses supply their own TextureRef; the callback is
                // carried by it and read back with get().
                final TextureRef ref = createRequest(callback);
                ref.id = id;
                ref.type = type;
                ref.flags = flags;
                ref.serial = serial;
                ref.lowResSent = lowResSent;
                ref.calledAAReady = calledAAReady;
                ref.extra = extra;
                ref.queueSerial = queueSerial;
                // Passing the slot found here lets the worker skip a second lookup.
                ref.sameSourceMipmap = sameSourceMipmap;

                // The message what is the caller's request code, by which cancelRequest can later
                // remove it.
                final Message msg = worker.obtainMessage(what, ref);
                pendingCount++;
                // Flag 0x10 jumps the queue, so this request is loaded before others already
                // waiting.
                if ((flags & 0x10) != 0) {
                    worker.sendMessageAtFrontOfQueue(msg);
                } else {
                    worker.sendMessage(msg);
                }
            }
        }

        return calledAAReady;
    }

    /**
     * Creates a new request object, to be sent to the loading thread.
     */
    @NonNull
    public TextureRef createRequest(@Nullable ResultCallback callback) {
        return new TextureRef(callback);
    }

    /** Returns the best cached wrapper for the given slot and id, or null. */
    public final @Nullable BitmapWrapper getCached(int slotIndex, long childId) {
        // Returns the wrapper without taking a reference; slotIndex must lie within cacheSlots, as
        // it is not range-checked.
        synchronized (lock) {
            final SlotMap slot = cacheSlots[slotIndex];
            if (slot != null) {
                final TextureSlot entry = (TextureSlot)slot.get(childId);
                if (entry != null) {
                    if (entry.lowRes instanceof BitmapWrapper.NonRecyclableWrapper) {
                        // Only the low-res wrapper is returned for these.
                    } else if (entry.hiRes != null) {
                        return entry.hiRes;
                    }
                    return entry.lowRes;
                }
            }
            return null;
        }
    }

    /**
     * For use during a worker load: when another id already cached the same source, the wrapper
     * that getBest picks for the request's resolution is delivered and registered for this
     * request's slot and id, so the bitmap is shared instead of decoded again. Returns false when
     * the source is unknown or only a sourced wrapper is found.
     */
    public final boolean loadFromMemory(@NonNull TextureRef request, @NonNull String source) {
        synchronized (lock) {
            TextureSlot existing = (TextureSlot)entryMap.get(source);
            if (existing == null) {
                return false;
            }
            BitmapWrapper wrapper = existing.getBest(request.isHiRes(), true);
            if (wrapper == null || wrapper instanceof BitmapWrapper.SourcedBitmapWrapper) {
                return false;
            } else if (request.sameSourceMipmap == null) {
                putEntry(existing, request.type, request.id);
            }
            deliver(wrapper, request);
            return true;
        }
    }

    /**
     * Runs on the worker thread for every queued request.
     * <p/>
     * <code>what</code> must not be <code>0</code>, as it is used for terminating the thread.
     */
    protected final void loadRequest(@NonNull TextureRef request, int what) {
        BitmapWrapper sourceWrapper;
        String source;

        boolean isHiRes = request.isHiRes();

        synchronized (lock) {
            // Decremented first, so requests dropped below are counted out as well.
            --pendingCount;
            // queueSerial == 0 means the request is never considered stale.
            int queued = tickCounter - request.queueSerial;
            // Stale requests are dropped without any result: a request stamped 100 leaves
            // tickCounter at 101, and once 31 more serialized requests raise it to 132 the
            // difference is 32 and this one is skipped.
            if (request.queueSerial != 0 && queued >= 32) {
                return;
            }
            // The cache is checked again, since another request may have filled it while this one
            // waited in the queue.
            TextureSlot slotData = request.sameSourceMipmap;
            if (slotData == null) {
                slotData = peekEntry(request.type, request.id);
            }
            request.sameSourceMipmap = null;
            switch (TextureSlot.getStatusCode(slotData, isHiRes)) {
                // The cache already has the answer: deliver it, and deliver skips results the
                // callback has already received.
                case 1:
                case 4:
                case 6:
                    deliver((BitmapWrapper) NullChecks.nonNull(
                            ((TextureSlot) NullChecks.nonNull(slotData)).lowRes), request);
                    return;
                case 2:
                    deliver((BitmapWrapper) NullChecks.nonNull(
                            ((TextureSlot) NullChecks.nonNull(slotData)).hiRes), request);
                    return;
                // Known source without a hi-res copy to scale from: decode it again through the
                // subclass.
                case 3:
                    request.sameSourceMipmap = slotData;
                    source = ((TextureSlot) NullChecks.nonNull(slotData)).getSourceKey();
                    sourceWrapper = null;
                    break;
                // If entryMap holds a hi-res wrapper for the same source, it is referenced so
                // eviction skips it while it is scaled down outside lock.
                case 5:
                    request.sameSourceMipmap = slotData;
                    source = ((TextureSlot) NullChecks.nonNull(slotData)).getSourceKey();
                    TextureSlot slotData2 = (TextureSlot)entryMap.get(source);
                    if (slotData2 != null) {
                        sourceWrapper = slotData2.hiRes;
                        if (sourceWrapper != null) {
                            sourceWrapper.incrementRefCount();
                        }
                    } else {
                        sourceWrapper = null;
                    }
                    break;
                // No slot means no source key is known here, so the subclass's onLoadFailed takes
                // over.
                default:
                    request.sameSourceMipmap = null;
                    sourceWrapper = null;
                    source = null;
                    break;
            }
        }
        // Decoding and scaling run outside lock; workerLock keeps scaleContext to one worker
        // thread at a time.
        Bitmap bmp;
        if (source != null) {
            if (sourceWrapper != null) {
                final Bitmap original = sourceWrapper.getOriginalBitmap();

                if (original != null) {
                    configureOptions(scaleContext, request.isHiRes());
                    final BitmapFactory.Options decodeOpt = scaleContext.decodeOptions;
                    final Bitmap.Config scaleConfig = decodeOpt.inPreferredConfig;
                    // Hardware bitmaps are scaled from a software copy.
                    if (BitmapUtils.isHardwareBitmap(original)) {
                        decodeOpt.inPreferredConfig = Bitmap.Config.ARGB_8888;
                        bmp = sourceWrapper.getBitmap();
                    } else {
                        bmp = original;
                    }
                    // The finally block restores the config chosen by configureOptions even if
                    // scaling throws, since scaleContext is shared between requests.
                    try {
                        bmp = bmp == null ? null : BitmapUtils.scaleBitmap(bmp, scaleContext);
                    } finally {
                        decodeOpt.inPreferredConfig = scaleConfig;
                    }
                } else {
                    bmp = null;
                }
                // Drops the reference taken in the same-source case once scaling is done, whether
                // or not it produced a bitmap.
                releaseEntry(sourceWrapper);
            } else {
                bmp = decodeFromSource(request, source);
            }
            // The original size comes from the shared scale context.
            onBitmapLoaded(bmp, scaleContext.originalWidth, scaleContext.originalHeight,
                    request, source);
        } else {
            onLoadFailed(request, what);
        }
    }

    /**
     * Stores a loaded bitmap in the cache and delivers the result to the request.
     *
     * @param input  loaded bitmap, or null if nothing was found
     * @param w      original width
     * @param h      original height
     * @param source source key of the bitmap
     */
    public final void onBitmapLoaded(@Nullable Bitmap input, int w, int h,
                                     @NonNull TextureRef request,
                                     @NonNull String source) {
        int codeType;
        BitmapWrapper loaderWrapper;

        // Classify the result: 0 not found, 1 placeholder, 2 low-res, 3 hi-res.
        if (input == null) {
            codeType = 0;
            source = "__://AA_NOT_FOUND";
            loaderWrapper = null;
        } else if (input.isRecycled() || input == BitmapUtils.fallbackRgb565
                || input.getWidth() <= 0 && input.getHeight() <= 0) {
            codeType = 0;
            loaderWrapper = null;
            source = "__://AA_NOT_FOUND";
        } else if (input == BitmapUtils.fallbackAlpha8) {
            codeType = 1;
            loaderWrapper = new BitmapWrapper.PlaceholderWrapper(source);
            loaderWrapper.bitmap = defaultEntry.bitmap;
        } else {
            // The size class is decided by the bitmap as loaded, not by what was requested.
            boolean isHighRes = input.getWidth() * input.getHeight() > (thumbDimension * thumbDimension);
            loaderWrapper = new BitmapWrapper(this, isHighRes, source);
            loaderWrapper.bitmap = input;
            if (isHighRes) {
                codeType = 3;
            } else {
                // With thumbDimension 256 the threshold area is 268*268 = 71824: a 260x260
                // original (67600) is pinned, while a 300x300 original (90000) is pinned only when
                // the request asked for hi-res.
                boolean largeOriginal = w * h > (scaledThreshold * scaledThreshold);
                loaderWrapper.pinned = request.isHiRes() || !largeOriginal;
                codeType = 2;
            }
        }

        String cacheId = source;

        synchronized (lock) {
            BitmapWrapper delivery = null;
            boolean evicted;
            final TextureSlot requestSlot = request.sameSourceMipmap;
            TextureSlot entry;
            if (requestSlot == null && cacheId.length() > 0 && !cacheId.startsWith("__://")) {
                entry = (TextureSlot)entryMap.get(cacheId);
            } else {
                entry = requestSlot;
            }
            if (entry != null) {
                switch (codeType) {
                    // A failed or placeholder load leaves an existing entry as it is and delivers
                    // that entry's best wrapper.
                    case 0: {
                        delivery = entry.getBest(request.isHiRes(), false);
                        evicted = false;
                        break;
                    }
                    case 1: {
                        delivery = entry.getBest(request.isHiRes(), false);
                        evicted = false;
                        break;
                    }
                    case 2: // LowRes
                    case 3: {
                        boolean isHiRes = codeType == 3;
                        // The new wrapper becomes the result only if hasAvailable and attach both
                        // accept it into the existing entry.
                        if (entry.hasAvailable() && entry.attach(isHiRes,
                                (BitmapWrapper) NullChecks.nonNull(loaderWrapper))) {
                            delivery = loaderWrapper;
                            evicted = false;
                            break;
                        }
                        // Not attached: put it first in line for eviction.
                        delivery = entry.getBest(request.isHiRes(), false);
                        evicted = true;
                        break;
                    }
                    default:
                        evicted = false;
                        break;
                }
                // This id is registered under the shared entry unless it was already in its slot.
                if (requestSlot == null) {
                    putEntry(entry, request.type, request.id);
                }
            } else { // Inserting as a completely new entry
                switch (codeType) {
                    case 0:
                        // All not-found ids share notFoundSlot.
                        putEntry(notFoundSlot, request.type, request.id);
                        evicted = false;
                        delivery = notFoundEntry;
                        break;
                    case 1:
                        putEntry(new TextureSlot((BitmapWrapper.PlaceholderWrapper)
                                        NullChecks.nonNull(loaderWrapper)),
                                request.type, request.id);
                        evicted = false;
                        delivery = loaderWrapper;
                        break;
                    case 2:
                    case 3:
                        TextureSlot newEntry = new TextureSlot();
                        newEntry.attach(codeType == 3, (BitmapWrapper) NullChecks.nonNull(loaderWrapper));
                        putEntry(newEntry, request.type, request.id);
                        // Only entries that other requests could reuse by source key enter
                        // entryMap.
                        if (newEntry.hasAvailable()
                                || newEntry.lowRes instanceof BitmapWrapper.PlaceholderWrapper) {
                            String sourceKey = newEntry.getSourceKey();
                            if (sourceKey != null) {
                                entryMap.put(sourceKey, newEntry);
                            }
                        }
                        evicted = false;
                        delivery = loaderWrapper;
                        break;
                    default:
                        throw new AssertionError(codeType);
                }
            }

            // Cache accounting: a hi-res wrapper costs bitmapSlots slots and a low-res one costs
            // one; NonRecyclableWrapper wrappers are not tracked.
            if (loaderWrapper != null && !(loaderWrapper instanceof BitmapWrapper.NonRecyclableWrapper)) {
                EntryList list = primaryLru;
                if (!loaderWrapper.hiRes) {
                    list = secondaryLru;
                }
                int perEntrySize = loaderWrapper.hiRes ? bitmapSlots : 1;
                if (!evicted) {
                    // Trimming runs before the add, so the new wrapper is never its victim and
                    // cacheSize may pass maxSize until the next trim.
                    if (cacheSize > maxSize) {
                        trimToSize();
                    }
                    list.addLast(loaderWrapper);
                    cacheSize += perEntrySize;
                } else if (cacheSize + perEntrySize <= maxSize) {
                    list.addFirst(loaderWrapper);
                    cacheSize += perEntrySize;
                }
            }

            // Every request gets some result; with none chosen it is the not-found wrapper.
            if (delivery != null) {
                deliver(delivery, request);
            } else {
                deliver(notFoundEntry, request);
            }
        }
    }

    /**
     * Hands a result to the request's callback on another thread, taking one reference that the
     * receiver keeps or gives back. It is skipped when the callback is gone, when a sourced
     * wrapper would follow an immediate answer, or when a low-res result would repeat the low-res
     * answer already sent.
     */
    private void deliver(@NonNull BitmapWrapper result, @NonNull TextureRef request) {
        if (request.get() == null
                || ((result instanceof BitmapWrapper.SourcedBitmapWrapper)
                ? request.calledAAReady : (!result.isHiRes() && request.lowResSent))) {
            return;
        }

        request.bitmapWrapper = result;
        result.incrementRefCount();

        final ResultCallback callback = (ResultCallback) request.get();
        // A Dispatcher gets the result on its own handler, wrapped in a ReleaseTask so the
        // reference can still be given back if the message is never handled; other callbacks get
        // it on the main thread through deliverResult.
        if (callback instanceof Dispatcher) {
            Dispatcher dispatcher = (Dispatcher)callback;
            ReleaseTask task = new ReleaseTask(dispatcher.owner, request);
            Message msg = dispatcher.handler.obtainMessage(dispatcher.what, task);
            // Asynchronous messages are not held back by the looper's synchronization barriers.
            msg.setAsynchronous(true);
            if (!dispatcher.handler.sendMessage(msg)) {
                // sendMessage fails when the handler's looper has quit, and the reference is then
                // given back at once.
                task.release();
            }
        } else {
            Message msg = mainHandler.obtainMessage(1, request);
            msg.setAsynchronous(true);
            mainHandler.sendMessage(msg);
        }
    }

    /**
     * Evicts one hi-res and one low-res wrapper in turn until cacheSize is at most maxSize, and
     * stops once the hi-res list has nothing evictable left. Example with maxSize 410 and
     * bitmapSlots 4: at cacheSize 415 a hi-res eviction gives 411, a low-res one gives 410, and
     * the loop ends. Returns the slots freed.
     */
    private int trimToSize() {
        boolean secondaryLeft = true;
        boolean primaryLeft = true;
        int sizeDecrease = 0;

        while (cacheSize > maxSize && primaryLeft) {
            if (primaryLeft) {
                primaryLeft = evictLru(primaryLru) != null;
                if (primaryLeft) {
                    sizeDecrease += bitmapSlots;
                }
            }

            if (secondaryLeft && cacheSize > maxSize) {
                secondaryLeft = evictLru(secondaryLru) != null;
                if (secondaryLeft) {
                    sizeDecrease++;
                }
            }
        }

        return sizeDecrease;
    }

    /**
     * Removes the oldest wrapper of the list that has no outstanding references, detaches it from
     * its TextureSlot and lowers cacheSize; returns it, or null when the list is empty or every
     * wrapper in it is referenced. Both callers hold lock.
     */
    @Nullable
    private BitmapWrapper evictLru(@NonNull EntryList list) {
        BitmapWrapper result;
        if (list.size == 0) {
            result = null;
        } else {
            BitmapWrapper wrapper = list.getFirst();
            BitmapWrapper sentinel = list.head;
            // Skip referenced wrappers.
            while (wrapper.refCount > 0 && wrapper != sentinel) {
                wrapper = (BitmapWrapper) NullChecks.nonNull(wrapper.next);
            }
            if (wrapper == sentinel) result = null;
            else {
                list.remove(wrapper);
                result = wrapper;
            }
        }
        if (result != null) {
            TextureSlot slot = result.slot;
            if (slot != null) {
                boolean hasEntry;
                // Clear whichever side of the slot held the wrapper; the wrapper keeps its slot
                // pointer only when isNoRef is true.
                if (result == slot.lowRes) {
                    if (!result.isNoRef()) {
                        result.slot = null;
                    }
                    slot.lowRes = null;
                    hasEntry = (slot.hiRes == null);
                } else if (result == slot.hiRes) {
                    if (!result.isNoRef()) {
                        result.slot = null;
                    }
                    slot.hiRes = null;
                    hasEntry = (slot.lowRes == null);
                } else {
                    hasEntry = false;
                }

                // The slot is empty now, so unlink it from every cache slot.
                if (hasEntry) {
                    // The slot's recorded pairs of slot index and id, added by putEntry, locate
                    // every map entry to remove; its entryMap entry is removed as well.
                    final int count = slot.count;
                    for (int i = 0; i < count; i++) {
                        int slotIdx = slot.intValues[i];
                        long childId = slot.longValues[i];
                        cacheSlots[slotIdx].remove(childId);
                    }
                    slot.count = 0;
                    entryMap.remove(result.source);
                }
            }
            final int perEntrySize = result.hiRes ? bitmapSlots : 1;
            if ((cacheSize -= perEntrySize) < 0) {
                cacheSize = 0;
            }
        }
        return result;
    }

    /**
     * Removes queued requests sent with this request code; 0 is ignored because it is the quit
     * code.
     */
    public final void cancelRequest(int magic) {
        if (magic != 0) synchronized (lock) {
            cancelMessages(magic);
        }
    }

    /**
     * Does nothing without a worker; otherwise pendingCount becomes 0 even if requests with other
     * codes stay queued.
     */
    public void cancelMessages(int magic) {
        if (workerHandler != null) {
            workerHandler.removeMessages(magic);
            pendingCount = 0;
        }
    }

    /**
     * Callers take the reference before calling; the callback's return value says whether it holds
     * on to the wrapper.
     */
    private void notifyResult(boolean calledAAReady, @NonNull ResultCallback callback,
                              long id, int type, int serial,
                              @NonNull BitmapWrapper entry, Object extra) {
        if (!callback.onResult(calledAAReady, id, type, serial, entry, extra)
                && !(entry instanceof BitmapWrapper.SourcedBitmapWrapper)) {
            // The callback did not keep the entry, so drop its reference.
            synchronized (lock) {
                entry.decrementRefCount();
            }
        }
    }

    /** Delivers results through the given handler. */
    public static final class Dispatcher implements Listener {
        @NonNull
        final Handler handler;
        int what;
        @NonNull
        final BitmapLoader owner;
        @NonNull
        final ResultCallback callback;

        public Dispatcher(@NonNull ResultCallback _callback, @NonNull BitmapLoader _owner,
                          @NonNull Handler _handler, int _msgId) {
            handler = _handler;
            what = _msgId;
            owner = _owner;
            callback = _callback;
        }

        /**
         * Takes a message posted by deliver: the task is emptied first so neither release nor its
         * finalizer gives the reference back again, then the callback gets the result with
         * calledAAReady false and the reference is released if the callback does not keep it.
         */
        public final void deliverMessage(@NonNull Message msg) {
            final ReleaseTask task = (ReleaseTask)msg.obj;

            if (task != null) {
                TextureRef ref = task.request;
                task.request = null;
                task.cache = null;

                BitmapWrapper bitmapWrapper = ref.bitmapWrapper;
                if (bitmapWrapper != null && !callback.onResult(false, ref.id, ref.type,
                        ref.serial, bitmapWrapper, ref.extra)) {
                    owner.releaseEntry(bitmapWrapper);
                }
            }
        }

        /**
         * Immediate answers from enqueue go straight to the wrapped callback on the calling
         * thread.
         */
        @Override
        public final boolean onResult(boolean calledAAReady, long id, int type, int serial,
                                      @NonNull BitmapWrapper entry, @Nullable Object extra) {
            return callback.onResult(calledAAReady, id, type, serial, entry, extra);
        }
    }

    /**
     * ResultCallback type implemented by Dispatcher; it adds no methods.
     */
    public interface Listener extends ResultCallback {
    }

    /** Releases the wrapper of a request that was not delivered. */
    public static final class ReleaseTask {
        public @Nullable BitmapLoader cache;
        public @Nullable TextureRef request;

        public ReleaseTask(@NonNull BitmapLoader _source, @NonNull TextureRef _msgTarget) {
            cache = _source;
            request = _msgTarget;
        }

        /**
         * Gives back the wrapper's reference once; later calls find the fields cleared and do
         * nothing.
         */
        public final void release() {
            TextureRef ref = request;
            BitmapLoader cache = this.cache;
            if (cache != null && ref != null) {
                BitmapWrapper wrapper = ref.bitmapWrapper;
                if (wrapper != null) {
                    cache.releaseEntry(wrapper);
                }
                request = null;
            }
            this.cache = null;
        }

        /**
         * A task finalized with its request still set was neither delivered nor released, so it is
         * logged and the reference given back.
         */
        @Override
        protected final void finalize() throws Throwable {
            TextureRef ref = request;
            if (ref != null) {
                Log.e("AAProvider", "leaked request=" + ref, new Exception());
                release();
            }
            super.finalize();
        }
    }

}
