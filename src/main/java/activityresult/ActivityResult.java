/*
 * Carries an activity's result code and optional result Intent, and flattens them into a Parcel so
 * the registry can keep undelivered results in a Bundle. The Parcel constructor reads the fields
 * in exactly the order writeToParcel writes them.
 */
package activityresult;

import android.content.Intent;
import android.os.Parcel;
import android.os.Parcelable;

public final class ActivityResult implements Parcelable {
    /**
     * Rebuilds instances through the Parcel constructor, which Bundle.getParcelable needs to
     * restore saved results.
     */
    public static final Parcelable.Creator<ActivityResult> CREATOR = new Parcelable.Creator<ActivityResult>() {
        @Override
        public ActivityResult createFromParcel(Parcel parcel) {
            return new ActivityResult(parcel);
        }

        @Override
        public ActivityResult[] newArray(int size) {
            return new ActivityResult[size];
        }
    };
    public final Intent data;
    public final int resultCode;

    public ActivityResult(Intent intent, int resultCode) {
        this.resultCode = resultCode;
        this.data = intent;
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final String toString() {
        String codeName;
        StringBuilder sb = new StringBuilder("ActivityResult{resultCode=");
        int code = this.resultCode;
        // Only -1 and 0 print by name; any other code prints as its number, e.g. 5 with no Intent
        // gives "ActivityResult{resultCode=5, data=null}".
        if (code == -1) {
            codeName = "RESULT_OK";
        } else if (code != 0) {
            codeName = String.valueOf(code);
        } else {
            codeName = "RESULT_CANCELED";
        }
        sb.append(codeName);
        sb.append(", data=");
        sb.append(this.data);
        sb.append('}');
        return sb.toString();
    }

    @Override
    public final void writeToParcel(Parcel parcel, int flags) {
        parcel.writeInt(this.resultCode);
        Intent intent = this.data;
        // A 0/1 presence flag goes before the Intent because writeToParcel cannot be called on a
        // null Intent. The reader checks this flag to know whether an Intent follows.
        parcel.writeInt(intent == null ? 0 : 1);
        if (intent != null) {
            intent.writeToParcel(parcel, flags);
        }
    }

    public ActivityResult(Parcel parcel) {
        this.resultCode = parcel.readInt();
        this.data = parcel.readInt() == 0 ? null : Intent.CREATOR.createFromParcel(parcel);
    }
}
