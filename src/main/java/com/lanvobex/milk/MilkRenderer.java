/*
 * Drives a native visualization renderer from a dedicated render thread. Preset and image loading
 * runs on a loader handler that has its own thread for profiles with the 0x1000 bit, such as BIG,
 * and otherwise shares the render thread. Public methods mostly post coalesced messages, and
 * RenderHandler and LoaderHandler dispatch them to the protected methods, so native state is
 * touched only on its own thread. The native context is created by the first initSurface; any
 * preset, fade, image, milk mode, ratio or commit arriving before then is kept in pending fields
 * and replayed there. Frames run as a self-reposting loop through a Choreographer callback or
 * MSG_FRAME_NOW messages, while renderLock and finishLock park the render thread without a surface
 * and let stopRendering block until the surface is detached.
 */
package com.lanvobex.milk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Choreographer;
import android.view.Surface;
import android.view.View;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.atomic.AtomicLong;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.AaTexture;
import unnamed.BitmapHolder;
import unnamed.MilkUtils;
import unnamed.TimestampSource;

public final class MilkRenderer {
	
    /**
     * Request record built by loadPreset; it goes to the loader as the message object and is also
     * kept as pendingPreset, so getCurrentPresetName reports it even before loading finishes or if
     * loading fails.
     */
    public final static class PresetRequest {
    	protected PresetRequest() {
    	}
    	
        String presetName;
        String fragmentName;
        /**
         * Taken from the soft argument of loadPreset and passed to Loader.loadPreset as its last
         * argument.
         */
        boolean fallback;
    }
    
    /**
     * Runs on the render thread and maps each message code to one renderer method; once MSG_QUIT
     * clears the renderer reference, any later message is only logged.
     */
    public final static class RenderHandler extends Handler {
		private MilkRenderer renderer;
		/**
		 * Set when MSG_QUIT finds preset messages still queued; from then on only MSG_QUIT and
		 * MSG_SET_PRESET are handled, and the latter just releases its ref.
		 */
		private boolean quitting;

		protected RenderHandler(Looper looper, MilkRenderer renderer) {
			super(looper);
			this.renderer = renderer;
		}

		@SuppressLint("NewApi")
		@Override
		public final void handleMessage(Message msg) {
			final MilkRenderer renderer = this.renderer;
			if (renderer == null) {
				Log.e("MilkRenderer", "msg for null renderer="+msg, new Exception());
				return;
			}
			
			if (quitting) {
				switch (msg.what) {
				default:
					return;

				case MSG_QUIT:
					break;

				case MSG_SET_PRESET:
					MilkPresetRef r = (MilkPresetRef) msg.obj;
					if (r != null) {
						r.release();
					}
					return;
				}
			}

			switch (msg.what) {
			case MSG_INIT_SURFACE:
				renderer.initSurface((Surface) msg.obj);
				break;
				
			case MSG_RESUME:
				renderer.requestFrame(false);
				break;
				
			case MSG_PAUSE:
				renderer.pause();
				break;
				
			case MSG_FRAME_NOW:
				// Drives the loop without a Choreographer: doFrame re-posts this message after
				// each rendered frame.
				renderer.frameCallback.doFrame(System.nanoTime());
				break;
				
			case MSG_SET_SIZE:
				// arg1 and arg2 carry width and height.
				renderer.applySize(msg.arg1, msg.arg2);
				break;
				
			case MSG_AUDIO_SERIAL:
				renderer.setAudioSource();
				break;
				
			case MSG_QUIT:
				// Quit is deferred by re-posting it to the back of the queue, so every
				// MSG_SET_PRESET already queued is handled first in quitting mode and its
				// MilkPresetRef is released; removeMessages keeps only one quit queued.
				if (hasMessages(MSG_SET_PRESET)) {
					quitting  = true;
					removeMessages(MSG_QUIT);
					sendEmptyMessage(MSG_QUIT);
					return;
				}
				
				// destroy runs before the queue is cleared and the renderer reference dropped, so
				// native resources are freed on this thread; any late message then becomes a
				// logged no-op.
				renderer.destroy();
				removeCallbacksAndMessages(null);
				this.renderer = null;
				// quitSafely, available from API 18, still delivers messages that are already due,
				// while quit discards all remaining ones.
				if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.JELLY_BEAN_MR2) {
					getLooper().quitSafely();
				} else {
					getLooper().quit();
				}
				break;
				
			case MSG_START_FRAMES:
				renderer.startFramesInternal(msg.arg1);
				break;
				
			case MSG_STOP_FRAMES:
				renderer.stopFramesInternal();
				break;
				
			// executed on the renderer thread
			case MSG_FADE:
				renderer.fade(msg.arg1==1, msg.arg2);
				break;
				
			case MSG_SET_MILK_MODE:
				renderer.applyMilkMode(msg.arg1==1, msg.arg2);
				break;

			case MSG_SET_PRESET:
				renderer.setPreset((MilkPresetRef) msg.obj);
				break;
				
			case MSG_STOP_RENDERING:
				renderer.detachSurface();
				break;
				
			case MSG_ON_SURFACE_DETACHED:
				renderer.awaitRender();
				break;
				
			case MSG_SET_BARS_RECT:
				// Unpacks two signed 16-bit values per int, as packed by setBarsRect, and the
				// short cast restores the sign: arg1 0x0064FFFB gives l = (short)0xFFFB = -5 and t
				// = 0x0064 = 100.
				final int xy = msg.arg1;
				final int ltxy = msg.arg2;
				int l = (int) (short) (xy & 0xFFFF);
				int t = (int) (short) (xy >>> 16 & 0xFFFF);
				int r = (int) (short) (ltxy & 0xFFFF);
				int b = (int) (short) (ltxy >>> 16 & 0xFFFF);
				
				renderer.applyBarsRect(l, t, r, b);
				break;
				
			case MSG_SET_AA_IMAGE_FAST:
			case MSG_SET_AA_IMAGE_SMOOTH:
				Object o = msg.obj;
				// Only an AaTexture is applied; applyAa then passes it to native code, keeps it as
				// pending, or releases it if the renderer is already released.
				if (o instanceof AaTexture) {
					renderer.applyAa((AaTexture) o, msg.what == MSG_SET_AA_IMAGE_SMOOTH, msg.arg1,msg.arg2);
				}
				break;

			case MSG_SET_AA_RATIO:
				// The ratio travels as its raw IEEE bits in arg1, for example 0.5f as 0x3F000000,
				// and is restored bit-exact here.
				renderer.applyAaRatio(Float.intBitsToFloat(msg.arg1));
				break;

			case MSG_SET_AA_COMMIT:
				renderer.applyAaCommit(msg.arg1, msg.arg2);
				break;

			default:
				throw new RuntimeException("bad msg="+msg);
			}
		}
	}

    /**
     * Runs loader work, either on its own thread or on the render thread's looper beside
     * RenderHandler, depending on ownsThread.
     */
    public final static class LoaderHandler extends Handler {
		private MilkRenderer renderer;
		/**
		 * True only when the loader has its own thread; then MSG_QUIT quits that looper, and
		 * loaded images reach the render thread by message instead of being applied directly.
		 */
		private final boolean ownsThread;

		public LoaderHandler(Looper looper, MilkRenderer renderer, boolean ownsThread) {
			super(looper);
			this.renderer = renderer;
			this.ownsThread = ownsThread;
		}

		@Override
		public final void handleMessage(Message msg) {
			final MilkRenderer renderer = this.renderer;
			if (renderer == null) {
				Log.e("MilkRenderer", "msg for null renderer="+msg);
				return;
			}

			switch (msg.what) {
			// executed on the loader thread
			case MSG_INIT_LOADER:
				renderer.createLoader();
				break;

			case MSG_INIT_EGL_CONTEXT:
				renderer.setEglContext(msg.arg1);
				break;

			case MSG_LOAD_PRESET:
				renderer.loadPresetInternal((PresetRequest) msg.obj,msg.arg1,msg.arg2);
				break;
				
			case MSG_QUIT:
				renderer.releaseLoader();
				removeCallbacksAndMessages(null);
				this.renderer = null;
				// A shared looper belongs to the render thread, which RenderHandler quits itself.
				if (ownsThread) {
					getLooper().quit();
				}
				break;
				
			case MSG_LOAD_AA_IMAGE_SMOOTH:
			case MSG_LOAD_AA_IMAGE_FAST:
				// arg1 is the messageSeq captured when the image was queued and arg2 the commit
				// delay; both are forwarded to applyAa.
				boolean smooth = msg.what == MSG_LOAD_AA_IMAGE_SMOOTH;
				renderer.loadTexture(msg.obj, ownsThread, smooth, msg.arg1,msg.arg2);
				break;
				
				
			default:
				throw new RuntimeException("bad msg="+msg);
			}
		}
	}

	/**
	 * A code is only read by the handler it is sent to, and removal and lookup are per handler, so
	 * equal values such as MSG_INIT_SURFACE and MSG_INIT_LOADER (both -1), or 4 and 5 below, do
	 * not clash.
	 */
	private static final int MSG_INIT_SURFACE = -1;
	private static final int MSG_LOAD_PRESET = 1;
	private static final int MSG_QUIT = 3;
	private static final int MSG_RESUME = 4;
	private static final int MSG_SET_SIZE = 5;
	private static final int MSG_PAUSE = 6;
	private static final int MSG_INIT_LOADER = -1;
	private static final int MSG_SET_PRESET = 8;
	private static final int MSG_AUDIO_SERIAL = 9;
	private static final int MSG_START_FRAMES = 10;
	private static final int MSG_STOP_FRAMES = 11;
	private static final int MSG_FADE = 12;
	private static final int MSG_SET_MILK_MODE = 13;
	private static final int MSG_SET_AA_IMAGE_SMOOTH = 14;
	private static final int MSG_SET_AA_IMAGE_FAST = 15;
	private static final int MSG_STOP_RENDERING = -3;
	private static final int MSG_SET_AA_RATIO = 17;
	private static final int MSG_SET_AA_COMMIT = 18;

	private static final int MSG_INIT_EGL_CONTEXT = 2;
	private static final int MSG_LOAD_AA_IMAGE_SMOOTH = 4;
	private static final int MSG_LOAD_AA_IMAGE_FAST = 5;
	private static final int MSG_ON_SURFACE_DETACHED = 16;
	private static final int MSG_SET_BARS_RECT = 19;
	private static final int MSG_FRAME_NOW = -2;

	/**
	 * flagBits is the base native flag set, and meshCols by meshRows is the mesh size given to
	 * both native_create and the loader. BIG's 0xF000 contains PROFILE_COMPLEX_MESH, which gives
	 * it its own loader thread, and PROFILE_SUPPORT_AA, which lets initSurface merge global and
	 * low-latency flags; SMALL has neither.
	 */
	public enum Profile{
		SMALL(0, 8, 4),
		BIG(0xF000, 32, 24);
		
		public final int flagBits;
		public int meshCols;
		public int meshRows;
		
		Profile(int flagBits, int meshCols, int meshRows) {
			this.flagBits = flagBits;
			this.meshCols = meshCols;
			this.meshRows = meshRows;
		}
	}
	
	/**
	 * Cleared in initSurface when the display is smaller than 512 pixels in either dimension, or
	 * 1024 when flag bit 0x2 is also set.
	 */
	private static final int PREF_HARDWARE_SCALER_X = 0x10;
	private static final int PROFILE_LOW_LATENCY = 0x20;
	private static final int PROFILE_COMPLEX_MESH = 0x1000;
	private static final int PROFILE_SUPPORT_AA = 0x8000;
	/**
	 * setGlobalFlag keeps only bits inside this mask, so the profile bits 0x1000 and above cannot
	 * be changed globally.
	 */
	private static final int PROFILE_MASK = 0xFFF;
	
	/**
	 * Read only when a loader or native context is created, so changing it leaves existing ones as
	 * they are.
	 */
	private static boolean lowLatencyMode;
	private static int globalFlags = 0;
	/**
	 * Set once from the first Context given to any renderer and shared by all later instances.
	 */
	private static String cacheDirPath;
	
	/**
	 * Handle of the native renderer, written on the render thread; 0 means not created yet or
	 * already released, and each native call is made only while it is nonzero.
	 */
	protected int nativeContext;
	protected Surface surface;
	/**
	 * Set at the end of release, after both threads have been joined or timed out; public methods
	 * then return early.
	 */
	public boolean released;
	
	private int surfaceWidth;
	private int surfaceHeight;
	
	protected Choreographer choreographer;
	
	private final String shaderCacheDir;
	protected final HandlerThread renderThread;
	protected final Loader loader;
	protected final HandlerThread loaderThread;
	protected final RenderHandler renderHandler;
	protected final LoaderHandler loaderHandler;
	
	/**
	 * Newest serial from setAudioSerial. The render thread reads the current value rather than one
	 * carried in a message, so coalesced updates still apply the latest; 0 means none was set, and
	 * initSurface then uses the TimestampSource instead.
	 */
	private AtomicLong audioSerial = new AtomicLong();
	private static TimestampSource timestampSource;

	/**
	 * Bit 0x1 makes every frame invalidate the view; bit 0x2 selects the Choreographer frame loop.
	 */
	int rendererFlags;
	/**
	 * The flags actually passed to native_create; bit 0x40 makes doFrame render every other vsync,
	 * or about 30 fps without a Choreographer.
	 */
	int nativeFlags;
	int gridWidth;
	float aspectRatio;
	int gridHeight;
	private final Profile mode;
	
	private int pendingMilkValue;
	private boolean pendingMilkEnabled;
	
	/**
	 * Last request from loadPreset, guarded by this; only getCurrentPresetName reads it.
	 */
	private PresetRequest pendingPreset;
	/**
	 * Loaded preset ref waiting for a native context; it is held here until initSurface applies it
	 * or clearPendingPreset releases it.
	 */
	@Nullable
	private MilkPresetRef pendingPresetRef;
	
	/**
	 * -1 means no fade is pending; fade stores negative times as 0, so a real pending fade never
	 * equals it.
	 */
	private int pendingFadeMs = -1;
	private boolean pendingFadeIn;

	/**
	 * Texture waiting for a native context, with its arguments in the pendingAa fields below;
	 * released when replaced or in destroy.
	 */
	@Nullable
	private AaTexture pendingAaTexture;

	private boolean pendingAaSmooth;
	private int pendingAaX;
	private int pendingAaY;
	private float pendingAaRatio;
	private int pendingAaFlags;
	private boolean pendingAaEnabled;
	/**
	 * Makes the built-in fallback in loadPresetInternal run at most once per renderer.
	 */
	private boolean defaultPresetLoaded;
	private boolean hasPendingMilkMode;
	private boolean hasPendingAaRatio;
	/**
	 * active means rendering is allowed (set by requestFrame, cleared by pause); wantsFrames means
	 * continuous frames were requested through startFrames; frameScheduled means a loop step is
	 * outstanding, which keeps renderNow from starting a second loop.
	 */
	protected boolean active = false;
	protected boolean wantsFrames = false;
	protected boolean frameScheduled = false;
	/**
	 * Set by release under renderLock; once true, awaitRenderLock no longer waits.
	 */
	private boolean stopped;
	
	protected static native boolean native_render_frame(int context, long nanos);
	/**
	 * Counts the remaining view invalidations after frames when rendererFlags bit 0x1 is off;
	 * startFramesInternal only raises it.
	 */
	int extraFrames;
	View view;
	protected Context context;
	
	/**
	 * Toggled on each Choreographer callback in half-rate mode; starting at true means the first
	 * callback renders.
	 */
	boolean skipFrame = true;

    // renderLock: the render thread waits on it until a surface is set, rendering is stopped or the renderer is released
    // finishLock: stopRendering() waits on it until the surface is detached or the renderer is destroyed
    @NonNull
    private final Object renderLock = new Object();
	@NonNull
	private final Object finishLock = new Object();
	
	/**
	 * Starts the render thread, plus a separate loader thread for profiles with
	 * PROFILE_COMPLEX_MESH. MSG_ON_SURFACE_DETACHED is queued first so the render thread parks
	 * until setSurface, and loader creation is queued after it.
	 */
	public MilkRenderer(Context context, 
	                    View view,
	                    Profile profile,
	                    int renderFlags,
	                    int grid_x,
	                    int grid_y,
	                    float ratio) {
		
		if (cacheDirPath==null) {
			File cacheDir = context.getCacheDir();
			if (cacheDir != null) {
				cacheDirPath = cacheDir.getAbsolutePath();
			}
		}
		
		this.view = view;
		this.context = context;
		mode = profile;
		shaderCacheDir = MilkRenderer.cacheDirPath;
		rendererFlags = renderFlags;
		gridWidth = grid_x;
		gridHeight = grid_y;
		aspectRatio = ratio;
		
		// Urgent display priority goes to the render thread only; a separate loader thread gets
		// default priority.
		renderThread = new HandlerThread("milk renderer", android.os.Process.THREAD_PRIORITY_URGENT_DISPLAY);
		renderThread.start();
		
		loader = new Loader(context);

		if ((profile.flagBits & PROFILE_COMPLEX_MESH)!=0) {
			loaderThread = new HandlerThread("milk loader", android.os.Process.THREAD_PRIORITY_DEFAULT);
			loaderThread.start();
			loaderHandler = new LoaderHandler(loaderThread.getLooper(), this, true);
		} else {
			loaderThread = renderThread;
			loaderHandler = new LoaderHandler(renderThread.getLooper(), this, false);
		}
		
		renderHandler = new RenderHandler(renderThread.getLooper(), this);
		// render thread waits until a surface is set
		renderHandler.sendEmptyMessage(MSG_ON_SURFACE_DETACHED);
		
		loaderHandler.sendEmptyMessage(MSG_INIT_LOADER);
	}

	/**
	 * Callable from any thread. Under renderLock it drops a queued park message, puts
	 * MSG_INIT_SURFACE at the front so it runs before queued work, and wakes a parked render
	 * thread; because awaitRenderLock checks for a queued MSG_INIT_SURFACE under the same lock,
	 * the wakeup cannot be missed.
	 */
	public final synchronized void setSurface(Surface surface) {
		if (released) {
			return;
		}
		
		synchronized (renderLock) {
			renderHandler.removeMessages(MSG_ON_SURFACE_DETACHED);
			Message msg = renderHandler.obtainMessage(MSG_INIT_SURFACE, 0, 0, surface);
			
			renderHandler.sendMessageAtFrontOfQueue(msg);
			
			renderLock.notifyAll();
		}
	}

	// wait until surface operations are done and surface is detached
	public final synchronized void stopRendering() {
		// Cancels frames, wakes the render thread if parked, and blocks the caller until
		// detachSurface or destroy notifies finishLock. The message is posted while finishLock is
		// held, so the render thread cannot notify before this thread is waiting.
		if (released) {
			return;
		}
		
		cancelFrame();
		frameScheduled = false;
		
		synchronized (renderLock) {
			renderHandler.removeMessages(MSG_ON_SURFACE_DETACHED);
			renderLock.notifyAll();
		}
		
		synchronized (finishLock) {
			renderHandler.obtainMessage(MSG_STOP_RENDERING).sendToTarget();
			try {
				finishLock.wait();
			} catch (InterruptedException e) {
				Log.w("MilkRenderer", "", e);
			}
		}
	}
	
	public static void setLowLatencyMode(boolean enabled) {
		lowLatencyMode = enabled;
	}
	
	/**
	 * Only bits within PROFILE_MASK are kept: setGlobalFlag(0x8010, true) adds just 0x10. The
	 * result reaches native code only for profiles with PROFILE_SUPPORT_AA, when a native context
	 * is created.
	 */
	public static synchronized void setGlobalFlag(int flag, boolean enabled) {
		if (enabled) {
			globalFlags |= flag & PROFILE_MASK;
		} else {
			globalFlags &= ~(flag & PROFILE_MASK);
		}
	}
    
    @Override
    protected final void finalize() throws Throwable {
    	super.finalize();
    	// A nonzero handle here means destroy never ran on the render thread before this object
    	// became unreachable.
    	if (nativeContext != 0) {
    		throw new RuntimeException("Leaked native_context");
    	}
    }
    
	public final void startFrames(int delayedFrames) {
		if (released){
			return;
		}
		
		// Both start and stop are removed, so only the latest of the two requests is delivered;
		// resume and pauseDelayed coalesce the same way.
		renderHandler.removeMessages(MSG_START_FRAMES);
		renderHandler.removeMessages(MSG_STOP_FRAMES);
		renderHandler.obtainMessage(MSG_START_FRAMES, delayedFrames, 0).sendToTarget();
	}
	
	public final void stopFrames() {
		if (released){
			return;
		}
		renderHandler.removeMessages(MSG_START_FRAMES);
		renderHandler.removeMessages(MSG_STOP_FRAMES);
		renderHandler.obtainMessage(MSG_STOP_FRAMES, 0, 0).sendToTarget();
	}
	
	public final void resume() {
		if (released){
			return;
		}
		
		renderHandler.removeMessages(MSG_RESUME);
		renderHandler.removeMessages(MSG_PAUSE);
		renderHandler.obtainMessage(MSG_RESUME, 0, 0).sendToTarget();
	}
	
	public final void pauseDelayed() {
		if (released){
			return;
		}
		
		renderHandler.removeMessages(MSG_RESUME);
		renderHandler.removeMessages(MSG_PAUSE);
		// The pause waits 16 ms, so a resume() within that window removes it before it runs.
		renderHandler.sendMessageDelayed(renderHandler.obtainMessage(MSG_PAUSE, 0, 0), 16);
	}
	
	public final void setSize(int width, int height) {
		if (released) {
			return;
		}
		
		renderHandler.removeMessages(MSG_SET_SIZE);
		renderHandler.obtainMessage(MSG_SET_SIZE, width, height).sendToTarget();
	}
	
	public final void setBarsRect(int l, int t, int r, int b) {
		if (released) {
			return;
		}
		
		// Each value is clamped to -32767..32767 to fit a signed 16-bit half; l = -5 and t = 100
		// pack into arg1 0x0064FFFB.
		l = Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE+1, l));
		t = Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE+1, t));
		r = Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE+1, r));
		b = Math.min(Short.MAX_VALUE, Math.max(Short.MIN_VALUE+1, b));
		
		renderHandler.removeMessages(MSG_SET_BARS_RECT);
		renderHandler.obtainMessage(MSG_SET_BARS_RECT, (l & 0xFFFF) | (t & 0xFFFF)<<16, (r & 0xFFFF) | (b & 0xFFFF)<<16).sendToTarget();
	}
	
	public final void setAudioSerial(long serial) {
		// An unchanged serial posts nothing; otherwise only one MSG_AUDIO_SERIAL stays queued, and
		// it reads the newest value.
		if (released || audioSerial.get() == serial) {
			return;
		}
		
		audioSerial.set(serial);
		renderHandler.removeMessages(MSG_AUDIO_SERIAL);
		renderHandler.obtainMessage(MSG_AUDIO_SERIAL).sendToTarget();
	}
	
	/**
	 * Stops both threads and waits up to 5 s for each. stopped is set and renderLock notified
	 * first so a parked render thread can leave awaitRenderLock; then the loader queue is cleared
	 * and told to quit, and MSG_QUIT is put at the front of the render queue.
	 */
	public final synchronized void release() {
		if (released) {
			return;
		}
		
		// this uses renderLock to  be atomic
		synchronized (renderLock) {
			stopped = true;
			renderLock.notifyAll();

			loaderHandler.removeCallbacksAndMessages(null); // remove everything
			loaderHandler.sendEmptyMessage(MSG_QUIT);
		}
		
		renderHandler.sendMessageAtFrontOfQueue(renderHandler.obtainMessage(MSG_QUIT));
			
		try {
			renderThread.join(5000);
		} catch (InterruptedException e) {
			Log.e("MilkRenderer", "", e);
		}
		
		// A shared loader thread is the render thread, already joined above.
		if (loaderThread != null && loaderThread != renderThread) {
			try {
				loaderThread.join(5000);
			} catch (InterruptedException e) {
				Log.e("MilkRenderer", "", e);
			}
		}
		
		released = true;
	}
	
	public final void loadPreset(String value, String fragment, boolean soft) {
		if (released) {
			return;
		}
		
		renderHandler.removeMessages(MSG_LOAD_PRESET);
		
		Message msg = loaderHandler.obtainMessage(MSG_LOAD_PRESET);
		final PresetRequest request = new PresetRequest();
		request.presetName = value;
		request.fragmentName = fragment;
		request.fallback = soft;
		
		synchronized (this) {
			pendingPreset  = request;
		}
		
		msg.obj = request;
		// The size is the one last applied on the render thread by applySize, or 0 before any
		// setSize.
		msg.arg1 = surfaceWidth;
		msg.arg2 = surfaceHeight;
		msg.sendToTarget();
	}
	
	public final void fadeIn() {
		if (released) {
			return;
		}
		
		renderHandler.removeMessages(MSG_FADE);
		renderHandler.obtainMessage(MSG_FADE, 1, 0, null).sendToTarget();
	}
	
	public final String getCurrentPresetName() {
		synchronized (this) {
			if (pendingPreset == null) {
				return null;
			}
			// Appends the URI-encoded fragment after '#' without doubling a trailing '#': name
			// "builtin:" with fragment "a b" gives "builtin:#a%20b".
			if (!TextUtils.isEmpty(pendingPreset.fragmentName)) {
				return pendingPreset.presetName.endsWith("#")?
						pendingPreset.presetName+Uri.encode(pendingPreset.fragmentName) :
							pendingPreset.presetName+"#"+Uri.encode(pendingPreset.fragmentName);
			}
			
			return pendingPreset.presetName;
		}
	}
	
	public static File getShaderCacheDir(Context context) {
		File parent = context.getApplicationContext().getCacheDir();
		return parent != null ? MilkUtils.ensureDir(parent, "milk_shaders") : null;
	}
	
	public static void clearShaderCache(Context context) {
		final File cache = getShaderCacheDir(context);
		Log.w("MilkRenderer", "cleaning cache=" + cache);
		// The filter deletes each entry and returns false, so the returned array is empty and
		// ignored; only direct entries are removed, and File.delete leaves non-empty
		// subdirectories in place.
		cache.listFiles(new FileFilter() {

			@Override
			public final boolean accept(File file) {
				file.delete();
				return false;
			}
		});
	}

	/**
	 * These setters write loader fields from the caller's thread; no message is posted.
	 */
	public final void setLoaderRatio(float ratio) {
		loader.aaBlurIntensity = ratio;
	}

	public final void setLoaderMode(int mode) {
		loader.aaBlurLevel = mode;
	}

	public final void setLoaderIndex(int index) {
		loader.aaBlurScaleSize = index;
	}

	public final void setLoaderScale(float scale) {
		loader.aaBlurSaturation = scale;
	}

	public final void setMilkMode(boolean enabled, int value) {
		if (released) {
			return;
		}

		renderHandler.removeMessages(MSG_SET_MILK_MODE);
		renderHandler.obtainMessage(MSG_SET_MILK_MODE, enabled ? 1 : 0, value).sendToTarget();
	}
	
	/**
	 * Only the newest unprocessed image of the same kind, smooth or fast, is kept. The current
	 * messageSeq goes in arg1, tying the image to the number that a later setAaCommit advances.
	 */
	public final void setBitmap(@Nullable Bitmap bitmap, boolean smooth, int commitDelay) {
		if (released) {
			return;
		}

		int what = smooth ? MSG_LOAD_AA_IMAGE_SMOOTH : MSG_LOAD_AA_IMAGE_FAST;
		loaderHandler.removeMessages(what);
		loaderHandler.obtainMessage(what, messageSeq, commitDelay, bitmap).sendToTarget();
	}
	
	public final void setImage(@Nullable BitmapHolder h, boolean smooth, int commitDelay) {
		if (released) {
			return;
		}

		int what = smooth ? MSG_LOAD_AA_IMAGE_SMOOTH : MSG_LOAD_AA_IMAGE_FAST;
		loaderHandler.removeMessages(what);
		loaderHandler.obtainMessage(what, messageSeq, commitDelay, h).sendToTarget();
	}

	public final void setAaRatio(float ratio) {
		if (released) {
			return;
		}

		// Not coalesced: every ratio change is delivered, in order.
		renderHandler.obtainMessage(MSG_SET_AA_RATIO, Float.floatToRawIntBits(ratio), 0).sendToTarget();
	}

	public final void setAaCommit(boolean newValue, boolean newStart, boolean fade) {
		if (released) {
			return;
		}

		// newStart and fade both true give flags 3. With newValue true, messageSeq is incremented
		// first and the new number is sent; otherwise arg1 is 0.
		int flags = (newStart ? 1 : 0) | (fade ? 2 : 0);
		renderHandler.obtainMessage(MSG_SET_AA_COMMIT, newValue ? ++messageSeq : 0, flags).sendToTarget();
	}

	/**
	 * Runs on the loader thread, and a second call while a loader exists throws. Unlike
	 * initSurface, only the profile bits and the low-latency flag are passed, not the global
	 * flags.
	 */
	protected final void createLoader() {
    	String sourceDir = context.getApplicationInfo().publicSourceDir;
    	int flags = mode.flagBits;
    	
    	if (lowLatencyMode) {
    		flags |= PROFILE_LOW_LATENCY;
    	}

    	AssetManager assets = context.getResources().getAssets();
    	if (loader.nativeLoader != 0) {
    		throw new RuntimeException();
    	}
    	loader.nativeLoader = Loader.native_create(assets, sourceDir, shaderCacheDir, Build.VERSION.SDK_INT, flags, mode.meshCols,mode.meshRows);
	}
    
    /**
     * Does nothing until createLoader has created the native loader.
     */
    protected final void setEglContext(final int context) {
    	if (loader.nativeLoader != 0) {
    		Loader.native_set_renderer_egl_context(loader.nativeLoader, context);
    	}
    }
    
	private static native void native_set_bars_rect(int context, int l, int t, int r, int b);

	/**
	 * Runs on the loader thread. A shared thread is already the render thread, so the ref is
	 * applied directly; otherwise it goes over by MSG_SET_PRESET. If loading fails, the built-in
	 * preset is tried once per renderer, and its ref is always sent by message.
	 */
	protected final void loadPresetInternal(PresetRequest request, int width, int height) {
		MilkPresetRef r = loader.loadPreset(request.presetName, request.fragmentName, width, height, request.fallback);
		if (r != null) {
			if (loaderThread == renderThread) {
				setPreset(r);
			} else {
				renderHandler.obtainMessage(MSG_SET_PRESET, r).sendToTarget();
			}
		} else {
			Log.e("MilkRenderer", "preset=null, failed to load="+request.presetName+" frag="+request.fragmentName + " trying=Poweramp - spectrum-centered");
			if (!defaultPresetLoaded) {
				defaultPresetLoaded = true;
				
				r = loader.loadPreset("builtin:", "Poweramp - spectrum-centered", width, height, false);
				if (r == null) {
					Log.e("MilkRenderer", "failed to load default preset=Poweramp - spectrum-centered");
				} else {
					renderHandler.obtainMessage(MSG_SET_PRESET,r).sendToTarget();
				}
			}
		}
		
	}
	
	/**
	 * Sequence number tagged onto each queued image and advanced by setAaCommit with newValue
	 * true; starts at 1.
	 */
	private int messageSeq = 1;
	
	/**
	 * thread is LoaderHandler.ownsThread. An object that is neither a BitmapHolder nor a Bitmap
	 * reaches the loader as two nulls, like null itself; a null texture ends the request with
	 * nothing sent.
	 */
	protected final void loadTexture(@Nullable Object o, boolean thread, boolean smooth, int newValue, int varIndex) {
		BitmapHolder holder = null;
		Bitmap b = null;
		if (o != null) {
			if (o instanceof BitmapHolder) {
				holder = (BitmapHolder) o;
			} else if (o instanceof Bitmap) {
				b = (Bitmap) o;
			}
		}
		AaTexture tex = loader.loadAABitmap(b, holder);
		if (tex == null) {
			return;
		}
		
		if (thread) {
			renderHandler.obtainMessage(smooth ? MSG_SET_AA_IMAGE_SMOOTH : MSG_SET_AA_IMAGE_FAST, newValue, varIndex, tex).sendToTarget();
		} else {
			applyAa(tex, smooth, newValue, varIndex);
		}
	}
	
    /**
     * Zeroing the handle makes a later setEglContext a no-op and lets createLoader pass its check
     * again.
     */
    protected final void releaseLoader() {
    	if (loader.nativeLoader != 0) {
    		Loader.native_release(loader.nativeLoader);
    		loader.nativeLoader = 0;
    	}
    }
    
    private static native void native_set_preset(int context, int ref);
    private static native int native_create(long serial, AssetManager assets, Surface surface, String pkg, String shaderCacheDir, int sdk, int flags, int meshX, int meshY, int gridX, int gridY, float ratio);
    private static native void native_detach_surface(int context);
	private static native void native_fade(int context, boolean fadeIn, int time);
	private static native boolean native_attach_surface(int context, Surface surface);
    private static native void native_size_changed(int context, int w, int h);
    private static native void native_release(int context);
	private static native int native_get_egl_context(int context);
	private static native void native_set_audio_source_fd_and_serial(int context, long serial);
	private static native void native_set_aa(int context, int ref, boolean newValue, int newStart, int varIndex);
	private static native boolean native_set_milk_mode(int context, boolean newValue, int varIndex);
	private static native void native_set_aa_ratio(int context, float ratio);
	private static native void native_commit_aa(int context, int newStart, int fade);

    /**
     * Render thread only. A null ref is ignored, and after release the ref is released here;
     * without a native context it becomes the single pending ref, releasing any earlier one, and
     * initSurface applies it later.
     */
    protected final void setPreset(MilkPresetRef r) {
    	if (r == null) {
    		return;
    	}
    	if (released) {
    		r.release();
    		return;
    	}
    	if (nativeContext != 0) {
			native_set_preset(nativeContext, r.getNativeRef());
			requestFrame(false);
		} else {
			clearPendingPreset();
			pendingPresetRef = r;
		}
	}

	/**
	 * Without a context nothing is sent; initSurface reads audioSerial when it creates one.
	 */
	protected final void setAudioSource() {
    	if (nativeContext != 0) {
    		native_set_audio_source_fd_and_serial(nativeContext, audioSerial.get());
    	}
	}

	/**
	 * A frame is requested only when none is outstanding, since renderNow ignores the request
	 * while frameScheduled is set.
	 */
	protected final void fade(boolean fadeIn, int t) {
		if (nativeContext != 0) {
			native_fade(nativeContext, fadeIn, t);
			if (!frameScheduled) {
				requestFrame(false);
			}
		} else {
			t = t<0?0:t;
			pendingFadeIn = fadeIn;
			pendingFadeMs = t;
		}
	}

	/**
	 * Removes both kinds of pending step, the Choreographer callback and a queued MSG_FRAME_NOW,
	 * so it works in either loop mode.
	 */
	private void cancelFrame() {
		if (choreographer != null) {
			choreographer.removeFrameCallback(frameCallback);
		}
		renderHandler.removeMessages(MSG_FRAME_NOW);
	}
	
	/**
	 * Teardown run by MSG_QUIT on the render thread: stops the frame loop, wakes any stopRendering
	 * caller waiting on finishLock, releases the pending texture and preset refs, and only then
	 * releases the native context.
	 */
	protected final void destroy() {
		cancelFrameIfIdle();
		wantsFrames = false;
		active = false;
		
		frameScheduled = false;
		cancelFrame();
		
		if (choreographer != null) {
			choreographer.removeFrameCallback(frameCallback);
			choreographer.removeFrameCallback(frameCallback);
			choreographer = null;
		}
		
		synchronized (finishLock) {
			finishLock.notifyAll();
		}

		clearPendingAa();
		clearPendingPreset();
		
		if (nativeContext != 0) {
			native_release(nativeContext);
			nativeContext  = 0;
		}
		
		if (surface != null) {
			surface = null;
		}
	}
	
	/**
	 * Handler for MSG_INIT_SURFACE. The first surface creates the native context and hands its EGL
	 * context to the loader, while later surfaces are reattached to that context. The pending
	 * state is replayed afterwards; if creation or attach fails it returns first and the pending
	 * state stays stored.
	 */
	protected final void initSurface(Surface surface) {
		if (nativeContext == 0) {
			// Choreographer.getInstance is per thread, so this is the render thread's instance.
			choreographer = (rendererFlags&0x2) !=0 ? Choreographer.getInstance() : null;
			final String sourceDir = context.getApplicationInfo().publicSourceDir;
			long serial = audioSerial.get();
			// 0 means setAudioSerial has given no serial yet; a timestamp from the shared source,
			// if one is set, takes its place.
			if (serial == 0) {
				TimestampSource s;
				synchronized (MilkRenderer.class) {
					s = timestampSource;
				}
				if (s != null) {
					serial = s.getTimestamp();
				}
			}
			
			Resources resources = context.getResources();
			int flags = mode.flagBits;
			if ((flags & PROFILE_SUPPORT_AA) != 0) {
				flags |= globalFlags;
				if (lowLatencyMode) {
					flags |= PROFILE_LOW_LATENCY;
				}
				
				// For example, BIG (0xF000) with global flag 0x10 gives 0xF010; bit 0x2 is clear,
				// so the limit is 512, and a 480x800 display clears 0x10 to leave 0xF000.
				if ((flags&PREF_HARDWARE_SCALER_X) != 0) {
					int size = (flags&0x2) != 0 ? 1024 : 512;
					DisplayMetrics m = resources.getDisplayMetrics();
					if (m.heightPixels < size || m.widthPixels < size) {
						Log.w("MilkRenderer", "Disabling PREF_HARDWARE_SCALER_X");
						flags &= ~PREF_HARDWARE_SCALER_X;
					}
				}
			}
			nativeFlags = flags;
			
			nativeContext = native_create(serial, resources.getAssets(), surface, sourceDir,
					shaderCacheDir, Build.VERSION.SDK_INT, flags, mode.meshCols, mode.meshRows, gridWidth,gridHeight,aspectRatio);
			if (nativeContext == 0) {
				Log.e("MilkRenderer", "failed native_create", new Exception());
				return;
			}
			
			int context = native_get_egl_context(nativeContext);
			
			// A shared thread can give the loader the context directly; otherwise it is sent for
			// the loader thread to set itself.
			if (loaderThread == renderThread) {
				setEglContext(context);
			} else {
				loaderHandler.obtainMessage(MSG_INIT_EGL_CONTEXT, context, 0).sendToTarget();
			}
		} else {
			if (!native_attach_surface(nativeContext, surface)) {
				Log.e("MilkRenderer", "handleInit failed native_attach_surface", new Exception());
				return;
			}
		}

		this.surface = surface;
		// fade requests a frame itself when none is scheduled, so only the else branch needs
		// requestFrame.
		if (pendingFadeMs != -1) {
			fade(pendingFadeIn, pendingFadeMs);
			pendingFadeMs = -1;
		} else {
			requestFrame(false);
		}

		AaTexture tex = pendingAaTexture;
		if (tex != null) {
			applyAa(tex, pendingAaSmooth, pendingAaX, pendingAaY);
			pendingAaTexture = null;
		}
		
		if (pendingPresetRef != null) {
			setPreset(pendingPresetRef);
    		pendingPresetRef = null;
    	}

		if (hasPendingMilkMode) {
			applyMilkMode(pendingMilkEnabled, pendingMilkValue);
			hasPendingMilkMode = false;
		}

		// Ratio and commit are re-posted as messages rather than applied here; they run after this
		// message, when the context already exists.
		if (hasPendingAaRatio) {
			setAaRatio(pendingAaRatio);
			hasPendingAaRatio = false;
		}

		if (hasPendingAaCommit) {
			setAaCommit(pendingAaEnabled, (pendingAaFlags & 1) != 0, (pendingAaFlags & 2) != 0);
			hasPendingAaCommit = false;
		}
	}
	
	/**
	 * Handler for MSG_STOP_RENDERING. With a live context and surface it detaches the surface,
	 * lets stopRendering return, then parks this thread until setSurface or release; otherwise it
	 * only lets stopRendering return.
	 */
	protected final void detachSurface() {
		pause();
		
		if (nativeContext != 0 && surface != null) {
			native_detach_surface(nativeContext);
			surface = null;
			
			synchronized (finishLock) {
				finishLock.notifyAll(); // wakes stopRendering()
			}
			
			// blocks until a new surface is set, rendering is stopped or the renderer is released
			awaitRenderLock();
		} else {
			synchronized (finishLock) {
				finishLock.notifyAll(); // wakes stopRendering()
			}
		}
	}
	
	/**
	 * Blocks the render thread until renderLock is notified, unless released
	 */
	private void awaitRenderLock() {
		synchronized (renderLock) {
			// A queued MSG_ON_SURFACE_DETACHED is dropped so that it cannot block the thread a
			// second time. Once stopped is set, or while a surface init is queued, this never
			// waits. It returns after the first notify; interrupts only retry the wait.
			renderHandler.removeMessages(MSG_ON_SURFACE_DETACHED);
			if (!stopped && !renderHandler.hasMessages(MSG_INIT_SURFACE)) {
				do {
					try {
						renderLock.wait();
						return;
					} catch (InterruptedException e) {
						Log.w("MilkRenderer", "", e);
					}
				} while (true);
			}
		}
	}

	/**
	 * Marks rendering as allowed; renderNow decides whether a frame actually starts.
	 */
	protected final void requestFrame(boolean newStart) {
		active = true;
		renderNow(newStart);
	}
	
	
	protected final void pause() {
		active = false;
		cancelFrameIfIdle();
	}
	
	/**
	 * A repeated start while frames are already wanted is ignored, including its delayedFrames.
	 */
	protected final void startFramesInternal(int delayedFrames) {
		if (wantsFrames) return;
		wantsFrames = true;

		if (delayedFrames>extraFrames) {
			extraFrames = delayedFrames;
		}
		renderNow(false);
	}

	protected final void stopFramesInternal() {
		if (!wantsFrames) return;
		wantsFrames = false;
		
		cancelFrameIfIdle();
	}

	/**
	 * Starts the loop only when a context exists, no step is outstanding and rendering is active,
	 * and then only if continuous frames are wanted or force is set; applyAa passes force so a new
	 * image is drawn even with continuous frames off.
	 */
	private void renderNow(boolean force) {
		if (nativeContext == 0 || frameScheduled || !active) return;
		if (wantsFrames || force) {
			cancelFrame();
			frameScheduled = true;
			
			frameCallback.doFrame(System.nanoTime());
		}
	}

	/**
	 * The outstanding step is kept while rendering is both active and wanted; otherwise it is
	 * cancelled.
	 */
	private void cancelFrameIfIdle() {
		if (frameScheduled) {
			if (active && wantsFrames) {
				return;
			}
			
			cancelFrame();
			frameScheduled = false;
		}
	}

	/**
	 * One step of the frame loop. Each rendered frame posts the next step, so the loop runs until
	 * native_render_frame returns false, which pauses and clears frameScheduled, or until
	 * cancelFrame removes the next step.
	 */
	final Choreographer.FrameCallback frameCallback = new Choreographer.FrameCallback() {
		@Override
		public final void doFrame(long nanos) {
			if (nativeContext == 0) return;

			// In half-rate mode with a Choreographer, every other vsync callback is skipped and
			// only re-posted.
			if (choreographer != null && (nativeFlags&0x40) != 0) {
				skipFrame = !skipFrame;
				if (skipFrame) {
					choreographer.postFrameCallback(this);
					return;
				}
			}
			
			if (native_render_frame(nativeContext, nanos)) {
				if (choreographer != null) {
					choreographer.postFrameCallback(this);
					
				} else {
					if ((nativeFlags & 0x40) != 0) { // limit to 30fps
						// Without a Choreographer, sleeps so a frame lasts about 33 ms: if
						// rendering took 12 ms, wait is 12,000,000 ns and sleep is 21 ms.
						long wait = System.nanoTime() - nanos;
						int sleep = 33 - (int) wait / 1000000;
						
						if (sleep > 0) {
							SystemClock.sleep(sleep);
						}
					}
					renderHandler.sendEmptyMessage(MSG_FRAME_NOW);
				}
			} else{
				pause();
			}

			// Bit 0x1 invalidates the view after every frame; otherwise only extraFrames more
			// times.
			if ((rendererFlags&0x1) != 0) {
				view.postInvalidate();
			} else if (extraFrames>0) {
				view.postInvalidate();
				extraFrames--;
			}
		}
	};
	
	/**
	 * The size is stored even without a context, so later loadPreset calls pass it to the loader.
	 */
	protected final void applySize(int newValue, int varIndex) {
		if (nativeContext != 0) {
			native_size_changed(nativeContext, newValue, varIndex);
		}
		surfaceWidth = newValue;
		surfaceHeight = varIndex;
	}

	protected final void applyBarsRect(int l, int t, int r, int b) {
		if (nativeContext != 0) {
			native_set_bars_rect(nativeContext, l, t, r, b);
		}
	}

	/**
	 * The result of native_set_milk_mode decides whether a frame is requested.
	 */
	protected final void applyMilkMode(boolean newValue, int varIndex) {
		if (released) return;

		if (nativeContext != 0) {
			if (native_set_milk_mode(nativeContext, newValue, varIndex)) {
				requestFrame(false);
			}
		} else {
			hasPendingMilkMode = true;
			pendingMilkEnabled  = newValue;
			pendingMilkValue = varIndex;
		}
	}


	/**
	 * newValue is the smooth flag, newStart the messageSeq tag and varIndex the commit delay,
	 * which is passed only while frames run or a step is outstanding, and 0 otherwise. Without a
	 * context the texture becomes the single pending one, releasing any earlier texture.
	 */
	protected final void applyAa(@NonNull AaTexture tex, boolean newValue, int newStart, int varIndex) {
		if (released) {
			tex.release();
			return;
		}

		if (nativeContext != 0) {
			native_set_aa(nativeContext, tex.getNativeRef(), newValue, newStart, wantsFrames || frameScheduled ? varIndex : 0);
			requestFrame(true);
		} else {
			clearPendingAa();
			pendingAaTexture = tex;
			pendingAaSmooth = newValue;
			pendingAaX = newStart;
			pendingAaY = varIndex;
		}
	}

	private boolean hasPendingAaCommit;

	/**
	 * The pending texture is released before the field is cleared, so each replaced or dropped
	 * texture is released once.
	 */
	private void clearPendingAa() {
		if (pendingAaTexture != null) {
			pendingAaTexture.release();
		}
		pendingAaTexture  = null;
	}

	private void clearPendingPreset() {
		if (pendingPresetRef != null) {
			pendingPresetRef.release();
			pendingPresetRef = null;
		}
	}

	protected final void applyAaRatio(float ratio) {
		if (released) return;

		if (nativeContext != 0) {
			native_set_aa_ratio(nativeContext, ratio);
			requestFrame(false);
		} else {
			hasPendingAaRatio = true;
			pendingAaRatio = ratio;
		}
	}
    
	/**
	 * Without a context only the latest commit is kept: newStart != 0 and the flag bits are stored
	 * for initSurface.
	 */
	protected final void applyAaCommit(int newStart, int fade) {
		if (released) return;

		if (nativeContext != 0) {
			native_commit_aa(nativeContext, newStart, fade);
			requestFrame(false);
		} else {
			hasPendingAaCommit = true;
			pendingAaEnabled = newStart != 0;
			pendingAaFlags = fade;
		}
	}

	/**
	 * Handler for MSG_ON_SURFACE_DETACHED, the message the constructor queues so the render thread
	 * parks until the first setSurface.
	 */
	protected final void awaitRender() {
		awaitRenderLock();
	}
}
