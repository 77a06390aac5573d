/*
 * A Parcelable value holding four int insets, compared field by field. The parcel layout is left,
 * top, right, bottom, and writeToParcel and CREATOR must keep that order in step.
 */
package melviza.core;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Arrays;

public class PaddingValues implements Parcelable {
    public static final Parcelable.Creator<PaddingValues> CREATOR =
            new Parcelable.Creator() {
                @Override
                public final Object createFromParcel(Parcel parcel) {
                    // Java evaluates arguments left to right, so the four reads fill left, top,
                    // right and bottom in the order writeToParcel wrote them.
                    return new PaddingValues(parcel.readInt(), parcel.readInt(), parcel.readInt(), parcel.readInt());
                }

                @Override
                public final Object[] newArray(int size) {
                    return new PaddingValues[size];
                }
            };
    public final int bottom;
    public final int left;
    public final int right;
    public final int top;

    /**
     * The default gives a right inset of 10 and zero on the other sides.
     */
    public PaddingValues() {
        this(0, 0, 10, 0);
    }

    public PaddingValues(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    @Override
    public final int describeContents() {
        // 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof PaddingValues)) {
            return false;
        }
        PaddingValues paddingValues = (PaddingValues) obj;
        return this.left == paddingValues.left && this.top == paddingValues.top && this.bottom == paddingValues.bottom && this.right == paddingValues.right;
    }

    @Override
    public final int hashCode() {
        // The hash lists the fields in a different order than equals, but objects that are equal
        // still hash the same because the same four values are used.
        return Arrays.hashCode(new Object[]{Integer.valueOf(this.bottom), Integer.valueOf(this.left),
                Integer.valueOf(this.top), Integer.valueOf(this.right)});
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        // Reordering these writes without changing createFromParcel would swap sides when the
        // value is read back.
        parcel.writeInt(this.left);
        parcel.writeInt(this.top);
        parcel.writeInt(this.right);
        parcel.writeInt(this.bottom);
    }
}
