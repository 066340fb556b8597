package com.lanvobex.audioplayer.data.aa;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.FileNotFoundException;

import unnamed.AlbumArtResolver;
import unnamed.BitmapLoader;
import unnamed.BitmapWrapper;
import unnamed.RestLibrary;
import unnamed.UiUtils;

/**
 * Only openFile does any work; query, getType and insert return null, and update and delete return
 * 0.
 */
public class AAContentProvider extends ContentProvider {
	@Override public boolean onCreate() {
		return true;
	}

	@Override public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override public String getType(Uri uri) {
		return null;
	}

	@Override public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		// Path segment 1 holds the id; 0 means none, and -2 selects cache kind 2 instead of 1.
		long eventId = RestLibrary.getPathSegmentId(1, uri);
		ParcelFileDescriptor pfd = null;

		if(eventId != 0L) {
			// The loader comes from a custom service name on the application context; without it
			// nothing is served.
			BitmapLoader loader = (BitmapLoader) getContext().getApplicationContext().getSystemService("__AAProvider");

			if(loader != null) {
				final BitmapWrapper wrapper = loader.getCached(eventId == -2L ? 2 : 1, eventId);
				String filePath = null;
				// NonRecyclableWrapper entries and entries with a null or empty source are never
				// opened.
				if(wrapper != null && !(wrapper instanceof BitmapWrapper.NonRecyclableWrapper)) {
					filePath = wrapper.getSource();
					if(!UiUtils.isNullOrEmpty(filePath)) {
						pfd = AlbumArtResolver.openAlbumArt(getContext(), filePath);
					}
				}
				if(pfd != null) {
					return pfd;
				}
			}
		}

		// Every miss ends here, whether the id is zero, there is no loader or entry, or the open
		// fails.
		throw new FileNotFoundException();
	}
}
