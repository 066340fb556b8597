package unnamed;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.lanvobex.audioplayer.R;
import com.lanvobex.audioplayer.player.NotificationHelperBase;
import com.lanvobex.audioplayer.player.PlayerService;
import com.lanvobex.audioplayer.preference.TypedPrefs;

import org.eclipse.jdt.annotation.NonNull;

/**
 * Keeps one Notification whose RemoteViews are replaced by bindContent and then edited in place by
 * the other bind methods.
 */
public final class MediaNotificationHelper extends NotificationHelperBase {
	/** 0 - light, 1 - dark notification colors. */
	private static int cachedColorMode = -1; // -1 - not set
    /** Preallocated notification. */
	private Notification notification;
	/** The cover flipper's shown child, 0 or 1. */
	private int flipIndex;
	
	public MediaNotificationHelper(Looper looper, @NonNull PlayerService service, @NonNull BitmapLoader bitmapLoader) {
		super(looper, service, bitmapLoader);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
    		// On O and later the notification is built with the channel id "main-1", which must
    		// name an existing channel for the notification to be shown.
    		Notification.Builder builder = new Notification.Builder(service, "main-1");
			notification = builder.build();
    	} else {
    		notification = new Notification();
    	}
		// An ongoing notification can't be swiped away.
		notification.flags |= Notification.FLAG_ONGOING_EVENT;
		notification.category = Notification.CATEGORY_TRANSPORT;
		notification.visibility = Notification.VISIBILITY_PUBLIC;
	}
	@Override public final Notification buildNotification() {
		return notification;
	}
	
	/**
	 * Replaces both RemoteViews with fresh ones. bindTrack, bindArtwork and bindPlayState only
	 * edit the views set here, so anything they set earlier is discarded.
	 */
	@Override
	public final void bindContent(Track track, boolean isPlayingContent, boolean isMaxVisible) {
		String packageName = this.packageName;
		RemoteViews contentView = new RemoteViews(packageName, R.layout.ncontent);
		RemoteViews expandedContentView = new RemoteViews(packageName, R.layout.ncontent_max);
		this.notification.contentView = contentView;
		this.notification.bigContentView = expandedContentView;
		if (isPlayingContent) {
			this.notification.icon = R.drawable.ic_stat_value_pause;
		} else {
			this.notification.icon = R.drawable.ic_stat_value;
		}
	}
	
	private void bindControlButtons(RemoteViews view, boolean isDark) {
		// Each PendingIntent has its own request code (11, 13, 15, 17: the widgets use 1 to 7 for the same action and service). Intent.filterEquals ignores
		// extras, so with one shared code these four intents, which differ only by extras, would
		// resolve to the same PendingIntent.
		view.setOnClickPendingIntent(R.id.btn_prev, PendingIntent.getService(currentService, 11, new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 5).setComponent(PlayerConstants.PLAYER_SERVICE).putExtra("fromNotification", true), 2));
		view.setOnClickPendingIntent(R.id.btn_next, PendingIntent.getService(currentService, 13, new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 4).setComponent(PlayerConstants.PLAYER_SERVICE).putExtra("fromNotification", true), 4));
		view.setOnClickPendingIntent(R.id.btn_play_pause, PendingIntent.getService(currentService, 15, new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 1).putExtra("keepService", true).setComponent(PlayerConstants.PLAYER_SERVICE).putExtra("fromNotification", true), 6));
		view.setOnClickPendingIntent(R.id.btn_close, PendingIntent.getService(currentService, 17, new Intent("com.lanvobex.audioplayer.API_COMMAND").putExtra("cmd", 100).setComponent(PlayerConstants.PLAYER_SERVICE).putExtra("fromNotification", true), 8));
		// In the light theme the icons keep the layout's own colors.
		if (isDark) {
		    Resources res = currentService.getResources();
		    int textPrimaryColor = res.getColor(R.color.text_primary_dark);
		    view.setInt(R.id.btn_prev, "setColorFilter", textPrimaryColor);
		    view.setInt(R.id.btn_next, "setColorFilter", textPrimaryColor);
		    view.setInt(R.id.btn_play_pause, "setColorFilter", textPrimaryColor);
		    view.setInt(R.id.btn_close, "setColorFilter", textPrimaryColor);
		}
	}
	
	/**
	 * Sets colors, click intents and texts on the views from the last bindContent, then posts the
	 * update.
	 */
	@Override
	public final void bindTrack(Track track) {
		boolean isDark = isDarkTheme();

		Resources res = currentService.getResources();
		Notification notification = this.notification;
		RemoteViews contentView = notification.contentView;
		int textPrimaryColor, textSecondaryColor;
		if (isDark) {
			textPrimaryColor = res.getColor(R.color.text_primary_dark);
			textSecondaryColor = res.getColor(R.color.text_secondary_dark);
		} else {
			textPrimaryColor = res.getColor(R.color.text_primary_light);
			textSecondaryColor = res.getColor(R.color.text_secondary_light);
		}
		contentView.setTextColor(android.R.id.title, textPrimaryColor);
		contentView.setTextColor(R.id.title2, textSecondaryColor);
		contentView.setTextColor(R.id.lbl_trackpos, textSecondaryColor);

		RemoteViews expandedContentView = notification.bigContentView;
		expandedContentView.setTextColor(android.R.id.title, textPrimaryColor);
		expandedContentView.setTextColor(R.id.title2, textSecondaryColor);
		expandedContentView.setTextColor(R.id.title3, textSecondaryColor);
		expandedContentView.setTextColor(R.id.lbl_trackpos, textSecondaryColor);

		bindControlButtons(contentView, isDark);
		bindControlButtons(notification.bigContentView, isDark);
		
		// With status_lib, clicking the notification shows the current list
		boolean switchToPlaylist = TypedPrefs.status_lib;
		if (switchToPlaylist) {
			notification.contentIntent = PendingIntent.getActivity(currentService, 0, new Intent(currentService, mainActivityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP)
							.setAction("com.lanvobex.audioplayer.ACTION_SHOW_CURRENT"), PendingIntent.FLAG_UPDATE_CURRENT);
		} else {
			notification.contentIntent = PendingIntent.getActivity(currentService, 0, new Intent(currentService, mainActivityClass).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP),
							PendingIntent.FLAG_UPDATE_CURRENT);
		}

		currentService.getResources();
		String titleStr = track.getDisplayName(currentService.unknownTitle, TypedPrefs.title_filename);
		String title2Str = track.getAlbumName(currentService.unknownAlbum, RestLibrary.LibraryConstants.use_albumartist);
		String title3Str = track.getArtistName(false, currentService.unknownArtist);

		// trackTitle is a shared builder that is cleared on every call.
		StringBuilder builder = LB;
		builder.setLength(0);
		// The normal view shows album and artist on one line. The expanded view puts them in
		// title2 and title3.
		StringBuilder titleBuilder = builder.append(title2Str);
		if (track.artistId != 1000L) titleBuilder.append(" - ").append(title3Str);
	    
		// --- Normal notification:
		contentView.setTextViewText(android.R.id.title, titleStr);
		contentView.setTextViewText(R.id.title2, titleBuilder);
		String trackPosStr;
		int trackPos = track.position, trackCount = track.trackCount;
		// The position label is shown only when position >= 0 and count > 0; otherwise it is
		// hidden in both views.
		if (trackPos >= 0 && trackCount > 0) {
			trackPosStr = track.getTrackPosText();
			contentView.setTextViewText(R.id.lbl_trackpos, trackPosStr);
			contentView.setViewVisibility(R.id.lbl_trackpos, View.VISIBLE);
		} else {
			trackPosStr = null;
			contentView.setViewVisibility(R.id.lbl_trackpos, View.GONE);
		}

		// --- Expanded notification:
		expandedContentView.setTextViewText(android.R.id.title, titleStr);
		expandedContentView.setTextViewText(R.id.title2, title2Str);
		expandedContentView.setTextViewText(R.id.title3, title3Str);
		if (trackPosStr != null) {
			expandedContentView.setTextViewText(R.id.lbl_trackpos, trackPosStr);
			expandedContentView.setViewVisibility(R.id.lbl_trackpos, View.VISIBLE);
		} else {
			expandedContentView.setViewVisibility(R.id.lbl_trackpos, View.GONE);
		}
		
		// --- Common settings:
		notification.priority = TypedPrefs.notify_prio;
		// Posted only after both views are fully updated.
		this.sendNotificationUpdate(track, false);
	}
	
	@Override
	public final boolean bindArtwork(BitmapWrapper bmp, boolean showAsHiRes) {
		// With no bitmap, or if rounding throws, both covers are set to null, which clears the
		// image.
		Bitmap bmp2 = (bmp.isNoRef() ? null : bmp.getBitmap());
		Bitmap user = null, user2 = null;
		if (bmp2 != null) {
			try {
				user = roundBitmap(bmp2, largeIconSize);
				user2 = roundBitmap(bmp2, maxIconSize);
			} catch (Exception e) {
				Log.e("NotificationHelperDirect", "", e);
			}
		}
		RemoteViews contentView = this.notification.contentView;
		RemoteViews expandedContentView = this.notification.bigContentView;
		try {
			int flipIndex = this.flipIndex;
			// Hi-res mode writes the cover into the hidden flipper child and switches to it,
			// toggling flipIndex between 0 and 1 so the next change flips back. Otherwise the
			// child currently shown is overwritten.
			if (showAsHiRes) {
				// With animation
				flipIndex = flipIndex != 0 ? 0 : 1;
				this.flipIndex = flipIndex;
				expandedContentView.setImageViewBitmap(flipIndex == 0 ? R.id.cover_image : R.id.cover_image2, user2);
				expandedContentView.setDisplayedChild(R.id.flipper, flipIndex);
				contentView.setImageViewBitmap(flipIndex == 0 ? R.id.cover_image : R.id.cover_image2, user);
				contentView.setDisplayedChild(R.id.flipper, flipIndex);
			} else {
				// Without animation
				expandedContentView.setImageViewBitmap(flipIndex == 0 ? R.id.cover_image : R.id.cover_image2, user2);
				contentView.setImageViewBitmap(flipIndex == 0 ? R.id.cover_image : R.id.cover_image2, user);
			}
		} catch (Throwable t) {
			Log.e("NotificationHelperDirect", "", t);
		}
		// Always returns false, on every path.
		return false;
	}
	
	/**
	 * Both views must exist, so this runs only after bindContent.
	 */
	@Override
	public final void bindPlayState(boolean isPlaying) {
		this.notification.contentView.setImageViewResource(R.id.btn_play_pause, isPlaying ? R.drawable.play_btn_pause : R.drawable.play_btn_play);
		this.notification.bigContentView.setImageViewResource(R.id.btn_play_pause, isPlaying ? R.drawable.play_btn_pause : R.drawable.play_btn_play);
	}
	
	/**
	 * @return true for dark (black bcg) notification, false for light one.
	 */
	static boolean isDarkTheme() {
        // notification_colors 1 forces dark and 2 forces light. Any other value is detected once
        // per process and cached in cachedColorMode, and never re-evaluated.
        int colorsMode = TypedPrefs.notification_colors;
        boolean isDarkNotificationTheme;
        switch (colorsMode) {
        	case 1: isDarkNotificationTheme = true; break;
        	case 2: isDarkNotificationTheme = false; break;
        	default: 
    			if (cachedColorMode == -1) {
    				String manuf = Build.MANUFACTURER;
    				// Devices matched here get the light theme; all others get dark.
    				if (DeviceQuirks.lightNotificationQuirk || "LeMobile".equals(manuf) || "nubia".equals(manuf) || Build.FINGERPRINT.contains("Flyme")) {
    					cachedColorMode = 0;
    				} else {
    					cachedColorMode = 1;
    				}
    			}
    			isDarkNotificationTheme = cachedColorMode != 0;
    	}
    	return isDarkNotificationTheme;
    }
}
