/*
 * Reads a file's tags, and its art when asked, through a TagReader built on the application
 * context. readTags returns the reader's own tagAndMeta field when scanFile reports a non-zero
 * result, and null otherwise or for category 1.
 */
package unnamed;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.lanvobex.audioplayer.scanner.TagAndMeta;
import com.lanvobex.audioplayer.scanner.TagReader;

import org.eclipse.jdt.annotation.NonNull;
import org.eclipse.jdt.annotation.Nullable;

public final class MetaLoader {
	@NonNull final TagReader tagReader;
	
	public MetaLoader(Context appContext) {
		tagReader = new TagReader(appContext.getApplicationContext());
	}
	
	/** @return null for category 1 or when scanning fails */
	public final TagAndMeta readTags(int category, int fileType, @NonNull String path, @Nullable ParcelFileDescriptor descriptor, boolean getArt) {
		if(category == 1) return null;
		
		// Passes the fixed option value 279 through to scanFile unchanged.
		return tagReader.scanFile(path, descriptor, getArt, fileType, 279) != 0 ? tagReader.tagAndMeta : null;
	}
	
}
