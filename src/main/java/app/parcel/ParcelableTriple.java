/*
 * Holds three strings that can be written to a Parcel, rebuilt from one, and compared by value.
 * writeToParcel and the private parcel constructor must use the same order (key, value, extra),
 * and CREATOR is how the framework reaches that constructor. equals and hashCode both treat a null
 * field as matching only null, so equal objects hash alike and the class can serve as a map key.
 */
package app.parcel;

import android.os.Parcel;
import android.os.Parcelable;

public final class ParcelableTriple implements Parcelable {
    public static final Parcelable.Creator<ParcelableTriple> CREATOR = new Parcelable.Creator<ParcelableTriple>() {
        @Override
        public ParcelableTriple createFromParcel(Parcel parcel) {
            return new ParcelableTriple(parcel);
        }

        @Override
        public ParcelableTriple[] newArray(int size) {
            return new ParcelableTriple[size];
        }
    };

    private String key;
    private String extra;
    private String value;

    /**
     * Reads in the order writeToParcel writes, key then value then extra; reordering only one side
     * would silently exchange value and extra.
     */
    private ParcelableTriple(Parcel parcel) {
        key = parcel.readString();
        value = parcel.readString();
        extra = parcel.readString();
    }

    public ParcelableTriple(String k, String v, String e) {
        key = k;
        value = v;
        extra = e;
    }

    public String getKey() {
        return key;
    }

    /**
     * There are no special contents such as file descriptors, so this returns zero.
     */
    public int describeContents() {
        return 0;
    }

    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null || getClass() != obj.getClass()) {
            return false;
        } else {
            ParcelableTriple t = (ParcelableTriple)obj;
            // Each field is compared null-safely: two nulls match, but null against non-null does
            // not.
            if (key == null ? t.key != null : !key.equals(t.key)) {
                return false;
            }
            if (value == null ? t.value != null : !value.equals(t.value)) {
                return false;
            }
            if (extra == null ? t.extra != null : !extra.equals(t.extra)) {
                return false;
            }
            return true;
        }
    }

    public int hashCode() {
        // A null field contributes 0. The parts combine as (k*31 + v)*31 + e, so field hashes 1, 2
        // and 3 give (31+2)*31+3 = 1026.
        int k = key != null ? key.hashCode() : 0;
        int v = value != null ? value.hashCode() : 0;
        int e = extra != null ? extra.hashCode() : 0;
        return (k * 31 + v) * 31 + e;
    }

    public void writeToParcel(Parcel parcel, int flags) {
        parcel.writeString(key);
        parcel.writeString(value);
        parcel.writeString(extra);
    }
}
