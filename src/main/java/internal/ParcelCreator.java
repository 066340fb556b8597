package internal;

import android.os.Parcel;
import android.os.Parcelable;

import com.lanvobex.utils.IdsAndPosesMap;

/**
 * The Parcelable.Creator of the parcelable classes, chosen by kind: 7 is IdsAndPosesMap, which writes nothing.
 */
public final class ParcelCreator implements Parcelable.Creator<Object> {
	private final int kind;

	public ParcelCreator(int kind) {
		this.kind = kind;
	}

	@Override public Object createFromParcel(Parcel in) {
		if (kind == 7) return new IdsAndPosesMap(new long[0]);
		throw new IllegalArgumentException("kind=" + kind);
	}

	@Override public Object[] newArray(int size) {
		if (kind == 7) return new IdsAndPosesMap[size];
		throw new IllegalArgumentException("kind=" + kind);
	}
}
