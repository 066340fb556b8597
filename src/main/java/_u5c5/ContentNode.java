package _u5c5;

import android.net.Uri;

import unnamed.LibraryEntity;
import unnamed.RestFilesBase;

/**
 * A list of the library as the browser shows it: one library entity at one content uri, whose rows are its
 * children, read through RestProvider with the columns below.
 */
public class ContentNode extends BaseNode {
	public final LibraryEntity entity;
	public final Uri uri;

	public ContentNode(LibraryEntity entity, Uri uri) {
		this.entity = entity;
		this.uri = uri;
	}

	public Uri getUri() {
		return uri;
	}

	public int getTitleRes() {
		return entity.getTitleRes();
	}

	/** Whether its rows are tracks (playable) rather than lists */
	public boolean hasTracks() {
		return entity instanceof RestFilesBase;
	}

	public String getColumnId() {
		return entity.getIdColumn();
	}

	public String getColumnTitle() {
		return entity instanceof LibraryEntity.NullColumns ? ((LibraryEntity.NullColumns)entity).getTitleColumn() : "title_tag";
	}

	public String getColumnArtist() {
		if (entity instanceof LibraryEntity.NullColumns) {
			String column = ((LibraryEntity.NullColumns)entity).getSubtitleColumn();
			return column != null ? column : "NULL";
		}
		return hasTracks() ? "artist" : "NULL";
	}

	public String getColumnAlbum() {
		return hasTracks() ? "album" : "NULL";
	}

	public String getColumnAlbumArt() {
		return hasTracks() ? "folder_files.album_id" : getColumnId();
	}
}
