package ru.rustore.sdk.billingclient.model.availability;

import common.Checks;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Base for the two availability outcomes; each subclass writes its own Parcel format and has its
 * own CREATOR.
 */
public abstract class PurchaseAvailabilityResult implements Parcelable {

    private PurchaseAvailabilityResult() {
    }

    /**
     * The int argument is ignored; the nested subclasses call this with 0 to reach the private
     * constructor.
     */
    public PurchaseAvailabilityResult(int i) {
        this();
    }

    public static final class Available extends PurchaseAvailabilityResult {
        public static final Parcelable.Creator CREATOR = new AvailableCreator();

        public final Long userId;

        public Available(Long l) {
            super(0);
            this.userId = l;
        }

        @Override // android.os.Parcelable
        public final int describeContents() {
            return 0;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Available)) {
                return false;
            }
            return Checks.areEqual(this.userId, ((Available) obj).userId);
        }

        /**
         * A null userId hashes to 0, matching equals, which treats two null ids as equal.
         */
        public final int hashCode() {
            Long l = this.userId;
            if (l == null) {
                return 0;
            }
            return l.hashCode();
        }

        public final String toString() {
            return "Available(userId=" + this.userId + ")";
        }

        @Override // android.os.Parcelable
        public final void writeToParcel(Parcel parcel, int i) {
            // Parcel format is a presence int, 0 for a null userId or 1 followed by the long, so a
            // reader must check the flag before reading the long.
            Checks.checkNotNullParameter("out", parcel);
            Long l = this.userId;
            if (l == null) {
                parcel.writeInt(0);
                return;
            }
            parcel.writeInt(1);
            parcel.writeLong(l.longValue());
        }
    }

    public static final class Unavailable extends PurchaseAvailabilityResult {
        public static final Parcelable.Creator CREATOR = new UnavailableCreator();

        public final Throwable cause;

        public Unavailable(Throwable th) {
            super(0);
            // The cause is never null, so hashCode can call it directly.
            Checks.checkNotNullParameter("cause", th);
            this.cause = th;
        }

        @Override // android.os.Parcelable
        public final int describeContents() {
            return 0;
        }

        public final boolean equals(Object obj) {
            if (this == obj) {
                return true;
            }
            if (!(obj instanceof Unavailable)) {
                return false;
            }
            // Equality is delegated to the cause, so it compares instances unless the cause type
            // overrides equals.
            return Checks.areEqual(this.cause, ((Unavailable) obj).cause);
        }

        public final int hashCode() {
            return this.cause.hashCode();
        }

        public final String toString() {
            return "Unavailable(cause=" + this.cause + ")";
        }

        @Override // android.os.Parcelable
        public final void writeToParcel(Parcel parcel, int i) {
            Checks.checkNotNullParameter("out", parcel);
            // The cause goes through Java serialization, so it and everything it references must
            // be serializable.
            parcel.writeSerializable(this.cause);
        }
    }
}
