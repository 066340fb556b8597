package com.lanvobex.audioplayer.cast;

import common.NotificationIconSpec;
import common.Preconditions;
import common.ResourceIds;

import android.content.Context;

import com.google.android.gms.cast.LaunchOptions;
import com.google.android.gms.cast.framework.CastOptions;
import com.google.android.gms.cast.framework.media.CastMediaOptions;
import com.google.android.gms.cast.framework.media.NotificationOptions;
import com.google.android.gms.cast.framework.zzj;
import com.google.android.gms.cast.framework.zzl;

import java.util.ArrayList;
import java.util.List;

/**
 * Provides the {@link CastOptions} for Cast sessions.
 */
public class CastOptionsProvider {

	/**
	 * Returning null offers no extra session providers.
	 */
	public List getAdditionalSessionProviders(Context context) {
		return null;
	}

	public CastOptions getCastOptions(Context context) {
		ArrayList supportedNamespaces = new ArrayList<>();
		new LaunchOptions();
		ArrayList extraNamespaces = new ArrayList<>();
		LaunchOptions launchOptions = new LaunchOptions();
		launchOptions.K = false;
		NotificationIconSpec defaultActions = NotificationOptions.u;
		int[] defaultCompatActionIndices = NotificationOptions.v;
		// Resources are looked up by name through ResourceIds. The NotificationOptions arguments
		// below are positional, so their order must match its constructor exactly.
		int smallIconResId = ResourceIds.getId("smallIconDrawableResId");
		int stopLiveStreamResId = ResourceIds.getId("stopLiveStreamDrawableResId");
		int pauseResId = ResourceIds.getId("pauseDrawableResId");
		int playResId = ResourceIds.getId("playDrawableResId");
		int skipNextResId = ResourceIds.getId("skipNextDrawableResId");
		int skipPrevResId = ResourceIds.getId("skipPrevDrawableResId");
		int forwardResId = ResourceIds.getId("forwardDrawableResId");
		int forward10ResId = ResourceIds.getId("forward10DrawableResId");
		int forward30ResId = ResourceIds.getId("forward30DrawableResId");
		int rewindResId = ResourceIds.getId("rewindDrawableResId");
		int rewind10ResId = ResourceIds.getId("rewind10DrawableResId");
		int rewind30ResId = ResourceIds.getId("rewind30DrawableResId");
		int disconnectResId = ResourceIds.getId("disconnectDrawableResId");
		// Built but not passed on; only the media options below are used
		new NotificationOptions(defaultActions, defaultCompatActionIndices, 10000L, null, smallIconResId, stopLiveStreamResId,
				pauseResId, playResId, skipNextResId, skipPrevResId, forwardResId, forward10ResId, forward30ResId, rewindResId,
				rewind10ResId, rewind30ResId, disconnectResId,
				ResourceIds.getId("notificationImageSizeDimenResId"), ResourceIds.getId("castingToDeviceStringResId"),
				ResourceIds.getId("stopLiveStreamStringResId"), ResourceIds.getId("pauseStringResId"), ResourceIds.getId("playStringResId"),
				ResourceIds.getId("skipNextStringResId"), ResourceIds.getId("skipPrevStringResId"), ResourceIds.getId("forwardStringResId"),
				ResourceIds.getId("forward10StringResId"), ResourceIds.getId("forward30StringResId"), ResourceIds.getId("rewindStringResId"),
				ResourceIds.getId("rewind10StringResId"), ResourceIds.getId("rewind30StringResId"), ResourceIds.getId("disconnectStringResId"),
				null, false, false);
		// The media intent receiver is named by class string. The remaining arguments are passed
		// as null or false.
		CastMediaOptions mediaOptions = new CastMediaOptions("com.google.android.gms.cast.framework.media.MediaIntentReceiver",
				null, null, null, false, false);
		// Each library default is null-checked before it is handed to CastOptions, so a missing
		// default fails here rather than later inside a Cast session.
		Preconditions.checkNotNull(CastOptions.e, "use Optional.orNull() instead of Optional.or(null)");
		zzj firstDefault = CastOptions.b;
		Preconditions.checkNotNull(firstDefault, "use Optional.orNull() instead of Optional.or(null)");
		zzl secondDefault = CastOptions.d;
		Preconditions.checkNotNull(secondDefault, "use Optional.orNull() instead of Optional.or(null)");
		// Arguments are positional and must follow the CastOptions constructor order. Besides the
		// defaults checked above, only launchOptions and mediaOptions are built here.
		return new CastOptions("YOUR_CAST_APP_ID", supportedNamespaces, false, launchOptions, true, mediaOptions, true, 0.05000000074505806, false,
				false, false, extraNamespaces, true, false, firstDefault, secondDefault, false, false);
	}
}
