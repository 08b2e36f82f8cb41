/*
 * Reads each parcel field by field in a fixed order, so the writer must write the same fields in
 * the same order or every later value shifts. Booleans arrive as ints, where only 1 means true.
 * Each array is preceded by a count and is read only when that count is positive.
 */
package app.layout;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

import androidx.recyclerview.widget.LinearLayoutManager.SavedState;
import androidx.versionedparcelable.ParcelImpl;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.Intrinsics;

/**
 * Parcelable creator for the saved layout states, {@link ParcelImpl} and
 * result parcels, chosen by {@link #kind}.
 */
public final class SavedStateCreator implements Parcelable.Creator {

    public final int kind;

    public SavedStateCreator(int kind) {
        this.kind = kind;
    }

    @Override
    public final Object createFromParcel(Parcel in) {

        switch (kind) {
        case 0: {
                SavedState state = new SavedState();
                state.position = in.readInt();
                state.offset = in.readInt();
                // Any value other than 1 reads as false.
                state.restored = in.readInt() == 1;
                return state;
            }
        case 1: {
                SavedGridState state = new SavedGridState();
                state.position = in.readInt();
                state.offset = in.readInt();
                state.reverse = in.readInt() == 1;
                // A count of 0 or less leaves spanIndexes null. With 3, a three-element array is
                // filled, and readIntArray checks the length it reads from the parcel against that
                // size.
                int spanCount = in.readInt();
                if (spanCount > 0) {
                    state.spanIndexes = new int[spanCount];
                    in.readIntArray(state.spanIndexes);
                }
                return state;
            }
        case 2: {
                SavedLinearState state = new SavedLinearState();
                state.position = in.readInt();
                state.offset = in.readInt();
                // The anchor and offset arrays follow the same count-then-array pattern, one after
                // the other.
                state.anchorCount = in.readInt();
                if (state.anchorCount > 0) {
                    state.anchors = new int[state.anchorCount];
                    in.readIntArray(state.anchors);
                }
                state.offsetCount = in.readInt();
                if (state.offsetCount > 0) {
                    state.offsets = new int[state.offsetCount];
                    in.readIntArray(state.offsets);
                }
                state.reverseLayout = in.readInt() == 1;
                state.stackFromEnd = in.readInt() == 1;
                state.anchorValid = in.readInt() == 1;
                // The list is read with SavedGridState's class loader.
                state.scrapItems =
                        in.readArrayList(SavedGridState.class.getClassLoader());
                return state;
            }
        case 3: {
                return new ParcelImpl(in);
            }
        default: {
			// A null parcel throws here before anything is read.
			Intrinsics.checkNotNullParameter(in, "parcel");
			int resultCode = in.readInt();
			// A flag of 0 means there is no Intent; any other value means an Intent follows in the
			// parcel.
			Intent data = in.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(in);
			return new ActivityResult(resultCode, data);
		}
        }
    }

    @Override
    public final Object[] newArray(int size) {
        // The array types mirror createFromParcel, and any kind above 3 yields ActivityResult.
        switch (kind) {
        case 0: return new SavedState[size];
        case 1: return new SavedGridState[size];
        case 2: return new SavedLinearState[size];
        case 3: return new ParcelImpl[size];
        default: return new ActivityResult[size];
        }
    }
}
