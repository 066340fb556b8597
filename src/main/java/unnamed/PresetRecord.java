/*
 * Holds one preset record in final fields: an id, its URI as a string and parsed, container
 * details, naming, a rating, and position and ordering numbers. equals compares every field except
 * parsedUri. hashCode mixes only id, uri, name, pos, order and version, a subset of those fields,
 * so equal records always hash alike.
 */
package unnamed;

import android.net.Uri;
import android.text.TextUtils;

import org.eclipse.jdt.annotation.NonNull;

public final class PresetRecord {
	public final long		id;
	@NonNull public final Uri	parsedUri;
	@NonNull public final String	uri;
	public final String		containerName;
	public final int		containerType;
	public final String		fragment;
	public final String		author;
	@NonNull public final String	name;
	public final int		rating;
	public final int		npSerial;
	public final int		pos;
	public final int		order;
	public final int		sort;
	public final int		version;

	public PresetRecord( long id, @NonNull Uri parsedUri, @NonNull String uri, String containerName, int containerType, String fragment, String author, @NonNull String name, int rating, int npSerial, int pos, int order, int sort, int version ) {
		this.id            = id;
		this.parsedUri     = parsedUri;
		this.uri           = uri;
		this.containerName = containerName;
		this.containerType = containerType;
		this.fragment      = fragment;
		this.author        = author;
		this.name          = name;
		this.rating        = rating;
		this.npSerial      = npSerial;
		this.pos           = pos;
		this.order         = order;
		this.sort          = sort;
		this.version       = version;
	}

	/**
	 * The text omits parsedUri, order and version and follows Object's class@hash prefix.
	 */
	@Override public final String toString() {
		return super.toString()
				+ " id=" + id
				+ " uri=" + uri
				+ " containerName=" + containerName
				+ " containerType=" + containerType
				+ " fragment=" + fragment
				+ " author=" + author
				+ " name=" + name
				+ " rating=" + rating
				+ " npSerial=" + npSerial
				+ " pos=" + pos
				+ " sort=" + sort
				;
	}

	@Override public final boolean equals( Object o ) {
		// instanceof also rejects null. Because the class is final, no subclass can make equality
		// one-sided.
		if( !(o instanceof PresetRecord) ) return false;
		PresetRecord r = (PresetRecord)o;
		// TextUtils.equals treats two nulls as equal, so a null fragment, author or container name
		// compares without a separate check.
		return r.pos == pos && r.id == id && r.order == order && r.npSerial == npSerial && r.sort == sort && r.version == version &&
				TextUtils.equals( r.uri, uri ) && r.rating == rating && r.containerType == containerType
				&& TextUtils.equals( r.fragment, fragment )
				&& TextUtils.equals( r.containerName, containerName )
				&& TextUtils.equals( r.name, name )
				&& TextUtils.equals( r.author, author );
	}

	@Override public final int hashCode() {
		// Folds the 64-bit id into 32 bits by XORing its halves. For example, id (1L<<32)|5
		// becomes (1<<32)|4, which casts to 4.
		int h = (int)(id ^ (id >>> 32));
		// uri and name are declared non-null, but these checks keep hashing from throwing if a
		// null gets in anyway.
		h = 31 * h + (uri == null ? 0 : uri.hashCode());
		h = 31 * h + (name == null ? 0 : name.hashCode());
		h = 31 * h + pos;
		h = 31 * h + order;
		h = 31 * h + version;
		return h;
	}
}
