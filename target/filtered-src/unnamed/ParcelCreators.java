package unnamed;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelCreators {
    public static Parcelable.Creator createCreator(ParcelReader parcelReader) {
        // API 13 and newer get ParcelCreatorV13; older releases use the plain adapter below.
        if (Build.VERSION.SDK_INT >= 13)
            return new ParcelCreatorV13(parcelReader);
        else
            return new CreatorAdapter(parcelReader);
    }

    static final class CreatorAdapter implements Parcelable.Creator {
        final ParcelReader parcelReader;

        public CreatorAdapter(ParcelReader parcelReader) {
            this.parcelReader = parcelReader;
        }

        @Override public final Object createFromParcel(Parcel in) {
            // The older Creator interface supplies only the parcel, so null fills the second
            // argument.
            return parcelReader.readFromParcel(in, null);
        }

        @Override public final Object[] newArray(int size) {
            return parcelReader.createArray(size);
        }
    }
}
