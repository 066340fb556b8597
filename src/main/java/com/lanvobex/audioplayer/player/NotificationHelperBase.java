/*
 * Builds and posts the playback notification on a handler thread, driven by onMessage: what 1
 * starts foreground mode, 2 only re-posts, 3 leaves foreground and rebuilds, and 4 forwards
 * bitmap-loader traffic. The rebuild paths make sure the channel exists, then call the subclass
 * hooks bindContent, bindPlayState and bindTrack in that order, then buildNotification and
 * attachMediaSession, and post under id 1. Artwork is requested through sendNotificationUpdate and
 * comes back in onResult, which applies it only if it belongs to the current track. Helpers round
 * artwork corners and pick a notification type from preferences and device quirks.
 */
package com.lanvobex.audioplayer.player;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Shader;
import android.media.session.MediaSession;
import android.os.Build;
import android.os.Looper;
import android.os.Message;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;
import android.widget.ImageView;

import com.lanvobex.audioplayer.ListActivity;
import com.lanvobex.audioplayer.MainActivity;
import com.lanvobex.audioplayer.preference.TypedPrefs;
import com.lanvobex.widget.player.list.AAImageView;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

import unnamed.Arena;
import unnamed.BitmapLoader;
import unnamed.BitmapWrapper;
import unnamed.DeviceQuirks;
import unnamed.ResultCallback;
import unnamed.SafePlayerHandler;
import unnamed.Track;
import unnamed.TrackEntry;
import unnamed.UiUtils;

/**
 * Base for the player notification: notification channel setup, foreground start, media session attachment and
 * artwork updates.
 */
public abstract class NotificationHelperBase extends SafePlayerHandler implements ResultCallback {
	/**
	 * Set by ensureChannel, even below API 26, so later calls skip channel setup;
	 * refreshNotification creates the channel again whatever this flag says.
	 */
	protected boolean channelCreated;

	/**
	 * Built with what 4, which matches the case in onMessage that hands loader messages back to
	 * it; artwork results reach onResult through it.
	 */
	protected BitmapLoader.Dispatcher messageHandler;

	/**
	 * Arena over the bitmap loader; artwork requests go through it, and release clears it.
	 */
	protected final Arena notifier;

	protected @NonNull final NotificationManager notificationManager;

	public int largeIconSize; // notification large icon height

	/**
	 * Compared in sendNotificationUpdate with the pool's largest dimension to decide the low scale
	 * bit; for a 64 px large icon this is 128.
	 */
	public int maxIconSize; // twice the large icon size

	public String packageName;

	public int extraFlags;

	protected String trackTitle;

	/**
	 * Placeholder notification used by {@link #pokeForeground(PlayerService)}, built once.
	 */
	private @Nullable Notification foregroundNotification;
	private Paint roundPaint;
	private RectF roundRect;
	private RectF destRect;
	private Matrix shaderMatrix;
	private Canvas drawCanvas;

	public StringBuilder LB = new StringBuilder();

	public NotificationHelperBase(Looper looper, @NonNull PlayerService service, @NonNull BitmapLoader bitmapLoader) {
		super(looper, service);

		// Platform notification dimension; the cast result is asserted non-null because the final
		// field is used on every post.
		notificationManager = (NotificationManager)UiUtils.assertNonNull(service.getSystemService(Context.NOTIFICATION_SERVICE));
		packageName = service.getPackageName();

		largeIconSize = service.getResources().getDimensionPixelSize(android.R.dimen.notification_large_icon_height);
		maxIconSize = largeIconSize * 2;
		notifier = new Arena((bitmapLoader));
		messageHandler = new BitmapLoader.Dispatcher(this, bitmapLoader, this, 4); // 4: message what for bitmap loader messages
	}

	/**
	 * Briefly enters and leaves foreground mode with a placeholder notification (API 26+).
	 */
	public final void pokeForeground(@NonNull PlayerService service) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			if(!channelCreated) { ensureChannel(service); }
			Notification fn = foregroundNotification;
			if(fn == null) {
				// Same channel id "main-1" that createNotificationChannel registers, so
				// ensureChannel must run first.
				Notification.Builder builder = new Notification.Builder(service, "main-1");
				builder.setSmallIcon(2130837862);
				builder.setOngoing(true);
				fn = builder.build();
				foregroundNotification = fn;
			}
			try {
				service.startForeground(2, fn);
			} catch(Exception ex) {
				Log.e("NotificationHelperBase", "", ex);
			}
			try {
				service.stopForeground(true);
			} catch(Exception ex) {
				Log.e("NotificationHelperBase", "", ex);
			}
		}
	}

	@Override public final void release() {
		// Superclass cleanup runs first, then queued artwork in the arena is dropped.
		super.release();
		notifier.clearArena();
	}

	@Override public final void onMessage(Message msg, PlayerService service) {
		// For what 1 to 3, obj carries the Track and arg1 == 1 means playing; a null track makes
		// the message a no-op.
		switch (msg.what) {
			case 1: // start foreground
				if(msg.obj != null) {
					startForegroundNotification((Track)msg.obj, msg.arg1 == 1);
				}
				break;
			case 2: { // notify
				Track track = (Track)msg.obj;
				if(track != null) {
					final boolean playing = msg.arg1 == 1;

					// don't call startForeground for no reason

					PlayerService ps = UiUtils.assertNonNull(currentService);
					if(!channelCreated) { ensureChannel(ps); }
					bindContent(track, playing, false);
					bindPlayState(playing);
					bindTrack(track);

					Notification notification = buildNotification();
					attachMediaSession(notification);
					// Plain notify keeps the service's current foreground state; id 1 replaces the
					// same notification that startForegroundNotification shows.
					notificationManager.notify(1, notification);
				}
				break;
			}
			case 3: // rebind notification
				final Track track = (Track)msg.obj;
				if(track != null) {
					final boolean playing = msg.arg1 == 1;

					refreshNotification(track, playing);
				}
				break;

			case 4: // bitmap loader message
				messageHandler.deliverMessage(msg);
				break;
		}
	}

	/**
	 * @param track track to show
	 * @param playing if track is currently playing
	 */
	private void startForegroundNotification(@NonNull Track track, boolean playing) {
		// Asserts a bound service because startForeground is called on it below.
		PlayerService ps = UiUtils.assertNonNull(currentService);
		if(!channelCreated) { ensureChannel(ps); }

		// resets previous artwork loading
		trackTitle = null;

		bindContent(track, playing, false);
		bindPlayState(playing);
		bindTrack(track);

		Notification notification = buildNotification();
		attachMediaSession(notification);

		try {
			// Id 1 is shared with notify in case 2 and notifyNow, so later updates replace this
			// foreground notification instead of adding one.
			ps.startForeground(1, notification);
		} catch(Exception ex) {
			Log.e("NotificationHelperBase", "", ex);
		}
	}

	/**
	 * @param track service state track, must not be null
	 * @param playing service state playing flag
	 */
	public void refreshNotification(@NonNull Track track, boolean playing) {
		// Full rebuild: leaves foreground (removing the notification), registers the channel again
		// on API 26+, then re-enters foreground. Throwable is caught so a failing stop still lets
		// the rebuild go on.
		PlayerService ps = UiUtils.assertNonNull(currentService);

		// Leave foreground mode before the notification is rebuilt
		try {
			ps.stopForeground(true);
		} catch(Throwable ex) {
			Log.e("NotificationHelperBase", "", ex);
		}

		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(ps);
		}

		startForegroundNotification(track, playing);
	}

	@TargetApi(Build.VERSION_CODES.O)
	private void createNotificationChannel(@NonNull PlayerService ps) {
		// Low importance with lights, vibration and badge off, and public content on the lock
		// screen.
		final String channelName = ps.getString(2131231848);
		final String channelDescription = ps.getString(2131231486);
		NotificationChannel notificationChannel = new NotificationChannel("main-1", channelName, NotificationManager.IMPORTANCE_LOW);

		// Configure the notification channel
		notificationChannel.setDescription(channelDescription);
		notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);
		notificationChannel.enableLights(false);
		notificationChannel.enableVibration(false);
		notificationChannel.setShowBadge(false);

		notificationManager.createNotificationChannel(notificationChannel);
	}

	private void ensureChannel(@NonNull PlayerService ps) {
		// The flag is set before the version check so that on API 25 and lower the check is
		// skipped on later calls too.
		channelCreated = true;
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			createNotificationChannel(ps);
		}
	}

	/**
	 * setColorized exists only from API 26; on older releases the call is skipped and the builder
	 * is unchanged.
	 */
	public static void setColorizedIfSupported(Notification.Builder builder, boolean colorized) {
		if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			builder.setColorized(colorized);
		}
	}

	public void attachMediaSession(Notification notification) {
		MediaSession ms = currentService.getMediaSession();
		// A null token is stored when the service has no media session.
		notification.extras.putParcelable(Notification.EXTRA_MEDIA_SESSION, ms != null ? ms.getSessionToken() : null);
	}

	/**
	 * Requests artwork for the given track from the bitmap loader.
	 */
	public final void sendNotificationUpdate(@NonNull Track currentTrack, boolean playing) {
		final int maxPoolIconSize = notifier.getProvider().maxDimension;

		int noscale = 8 | 0x40;
		if(playing) { noscale |= 32; }
		final int maxScale = maxIconSize > maxPoolIconSize ? 1 : 0;
		int scaleFlags = noscale | maxScale;

		final int art = currentTrack.isCueTrack() ? 2 : 1;


		notifier.submit(scaleFlags, currentTrack.fileId, art, currentTrack.sampleFormat, messageHandler);

	}

	/**
	 * Applies artwork only when the current entry's fileId equals bitmapId, since a result may
	 * arrive after the track changed. Returns false for no current entry, a mismatch or an
	 * out-of-memory error; otherwise returns bindArtwork's result or notifyNow's false.
	 */
	@Override public final boolean onResult(boolean immediate, long bitmapId, int scaleFlags, int fileId, @NonNull BitmapWrapper newArtwork, @Nullable Object extra) {
		TrackEntry te = currentService.getCurrentTrackHolder();
		if(te != null) {
			final boolean isCurrent = te.fileId == bitmapId; // Checking to see if artwork was loaded for the current track
			if(isCurrent) {
				try {
					boolean diskCacheHere = false;
					// For artwork holding a bitmap, bit 0x20 of the entry is read into
					// diskCacheHere and then cleared with setMaskedFlags(0, 32), since 32 equals
					// 0x20.
					if(!newArtwork.isNoRef()) {
						final boolean diskCache = (te.flags & 0x20) != 0;
						if(diskCache) {
							diskCacheHere = true;
						}
						te.setMaskedFlags(0, 32);
					}
					// When the result comes at once only bindArtwork runs. Otherwise the whole
					// notification is rebuilt and posted.
					return immediate
							? bindArtwork(newArtwork, diskCacheHere)
							: notifyNow(te, newArtwork, diskCacheHere);
				} catch(OutOfMemoryError ex) {
					Log.e("NotificationHelperBase", "", ex);
				}
			}
		}
		return false;
	}

	/**
	 * @param diskCacheHere flag 0x20 was set on the track entry and has been cleared
	 */
	private boolean notifyNow(@NonNull Track track, @NonNull BitmapWrapper newArtwork, boolean diskCacheHere) {
		PlayerService ps = currentService;
		if(ps != null) {
			if(!channelCreated) { ensureChannel(ps); }
			// Play state 1 is playing. The fresh views get the play state's picture, as in the other rebuilds.
			bindContent(track, ps.getPlayState() == 1, true);
			bindPlayState(ps.getPlayState() == 1);
			bindTrack(track);
			bindArtwork(newArtwork, diskCacheHere);

			Notification notification = buildNotification();
			attachMediaSession(notification);
			try {
				notificationManager.notify(1, notification);
			} catch(Exception ex) {Log.e("NotificationHelperBase", "", ex);}
		}
		return false;
	}

	/**
	 * Called after the bind hooks; its result then gets the media session token and is posted.
	 */
	public abstract Notification buildNotification();

	public abstract void bindTrack(@NonNull Track track);

	public abstract void bindContent(@NonNull Track track, boolean playing, boolean artwork);

	public abstract void bindPlayState(boolean playing);

	/**
	 * Its return value becomes onResult's result when the artwork arrives immediately.
	 */
	public abstract boolean bindArtwork(@NonNull BitmapWrapper newArtwork, boolean diskCacheHere);

	/**
	 * Center-crops the input into a bitmapSize square through a shader matrix and draws it as a
	 * rounded rectangle with a 12 dp radius, for example 24 px at density 2. Returns null on
	 * out-of-memory or when bitmapSize is under 16.
	 */
	public final Bitmap roundBitmap(Bitmap in, int bitmapSize) {
		System.nanoTime();
		int width = in.getWidth();
		int height = in.getHeight();
		Bitmap out;

		try {
			float cornerRadius = 12f * currentService.getResources().getDisplayMetrics().density;

			// Paint, rects, matrix and canvas are created together on the first call and reused by
			// later ones.
			if(roundPaint == null) {
				roundPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
				roundPaint.setStyle(Paint.Style.FILL);

				roundRect = new RectF();
				destRect = new RectF();
				shaderMatrix = new Matrix();
				drawCanvas = new Canvas();// to draw at

			}
			// destRect holds the input bounds here; roundRect, filled with the shader matrix, is
			// the area drawn below.
			destRect.set(0, 0, width, height); // src
			AAImageView.computeScaleMatrix(roundRect, destRect, shaderMatrix, bitmapSize, bitmapSize, ImageView.ScaleType.CENTER_CROP, false);

			BitmapShader shader = new BitmapShader(in, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

			shader.setLocalMatrix(shaderMatrix);
			roundPaint.setShader(shader);


			out = Bitmap.createBitmap(bitmapSize, bitmapSize, Bitmap.Config.ARGB_8888); // output size
			drawCanvas.setBitmap(out);
			drawCanvas.drawRoundRect(roundRect, cornerRadius, cornerRadius, roundPaint);
			// Detaching the output leaves the reused canvas holding no reference to the returned
			// bitmap.
			drawCanvas.setBitmap(null);

			if(out != null) {
				if(out.getWidth() < 16 || out.getHeight() < 16) {
					out = null;
				}
			}
		} catch(OutOfMemoryError ex) {
			Log.e("NotificationHelperBase", "", ex);
			out = null;
		}

		return out;
	}

	/**
	 * A non-zero preference wins. Otherwise the order matters: API 26 with the quirk flag checked
	 * first gives 2; API 23 and lower gives 3; API 24 or 25 gives 3 with the CSC flag, else 1 with
	 * the API 21+ quirk flag, else 2; other API 26+ cases give 1.
	 */
	public static int getNotificationType() {
		int type = TypedPrefs.notification_type;
		if(type != 0) { return type; }
		if(DeviceQuirks.isHuawei && Build.VERSION.SDK_INT == Build.VERSION_CODES.O) {
			return 2;
		}
		if((DeviceQuirks.isSamsungCscVersioned && Build.VERSION.SDK_INT < Build.VERSION_CODES.O) || Build.VERSION.SDK_INT <= 23) {
			return 3;
		}
		if((Build.VERSION.SDK_INT >= 21 && DeviceQuirks.isXiaomi) || Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) { return 1; }
		return 2;
	}

	public static final Class mainActivityClass = MainActivity.class;
	public static final Class listActivityClass = ListActivity.class;
	public static final Class listActivityClassAlt = ListActivity.class;


	/**
	 * Notification that logs where clone() is called from.
	 */
	static class DebugNotificationWrapper extends Notification {
		public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
			@Override public final Object createFromParcel(Parcel parcel) {
				return new DebugNotificationWrapper(parcel);
			}

			@Override public final Object[] newArray(int count) {
				return new DebugNotificationWrapper[count];
			}
		};

		public DebugNotificationWrapper(Parcel parcel) {
			super(parcel);
		}

		@Override public void writeToParcel(Parcel parcel, int flags) {
			super.writeToParcel(parcel, flags);
		}

		@Override public Notification clone() {
			Log.e("NotificationHelperBase", "clone called", new Exception());
			return super.clone();
		}
	}

}
