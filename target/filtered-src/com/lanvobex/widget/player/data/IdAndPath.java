package com.lanvobex.widget.player.data;

import android.os.Parcel;
import android.os.Parcelable;

import org.eclipse.jdt.annotation.Nullable;

import proguard.annotation.Keep;

@Keep
public class IdAndPath implements Parcelable {
	@Nullable public String path;
	public final long id;

	public IdAndPath(long id, @Nullable String path) {
		this.id = id;
		this.path = path;
	}

	@Override
	public int describeContents() {return 0;}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// This write order must match createFromParcel: the id first, then the path, which may be
		// null.
		dest.writeLong(id);
		dest.writeString(path);
	}

	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() {
		@Override public final Object createFromParcel(Parcel source) {
			long id = source.readLong();
			String path = source.readString();
			return new IdAndPath(id, path);
		}

		@Override public final Object[] newArray(int size) {
			return new IdAndPath[size];
		}
	};
}
