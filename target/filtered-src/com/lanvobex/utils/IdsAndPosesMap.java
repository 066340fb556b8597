package com.lanvobex.utils;

import internal.ParcelCreator;

import android.os.Parcel;
import android.os.Parcelable;

public class IdsAndPosesMap implements Parcelable {
	public static final Creator CREATOR=new ParcelCreator(7);

	/**
	 * Indexed by position: ids[pos] is the id at pos.
	 */
	public final long[] ids; // id by pos.

	public IdsAndPosesMap(long[] ids) {
		this.ids=ids;
	}

	@Override
	public final String toString() {
		// Only posToId.size reflects data. The other two fields print fixed values.
		return new StringBuilder("IdsAndPosesMap").
			append(Integer.toHexString(hashCode())).
			append("{idColumn="+0).
			append(", idToPosMap.size="+null).
			append(", posToId.size=").append(ids.length).
			append("}").
			toString();
	}

	@Override
	public final int describeContents() {
		return 0;
	}

	@Override
	public final void writeToParcel(Parcel out, int flags) {
	}
}
