package androidx.versionedparcelable;

import android.os.Parcel;
import android.os.Parcelable;

import app.layout.SavedStateCreator;

/**
 * Stand-in for androidx.versionedparcelable's ParcelImpl, the Parcelable wrapper that carries a
 * versioned parcelable through a Parcel. This one carries the wrapped object's parcelled bytes
 * unchanged: it reads them as one byte array and writes them back the same way.
 */
public class ParcelImpl implements Parcelable {

    public static final Parcelable.Creator<ParcelImpl> CREATOR = new SavedStateCreator(3);

    private final byte[] bytes;

    public ParcelImpl(Parcel in) {
        bytes = in.createByteArray();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeByteArray(bytes);
    }
}
