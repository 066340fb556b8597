package _u5c5;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaDescriptionCompat;

/** A reused description builder: the fields of the next item, built into a MediaDescriptionCompat. */
public final class MediaItemBuilder {
	public String mediaId;
	public CharSequence title;
	public CharSequence subtitle;
	public CharSequence description;
	public Bitmap icon;
	public Uri iconUri;
	public Bundle extras;

	public MediaItemBuilder(int lines) {
	}

	public MediaDescriptionCompat build() {
		return new MediaDescriptionCompat.Builder().setMediaId(mediaId).setTitle(title).setSubtitle(subtitle)
				.setDescription(description).setIconBitmap(icon).setIconUri(iconUri).setExtras(extras).build();
	}
}
