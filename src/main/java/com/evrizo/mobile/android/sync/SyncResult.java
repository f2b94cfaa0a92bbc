/*
 * Holds the outcome of a sync, two flags plus a SyncStats, as a Parcelable so it can be written to
 * and read from a Parcel.
 */
package com.evrizo.mobile.android.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncResult implements Parcelable {
    public boolean tooManyRetries;
    public boolean syncAlreadyInProgress;
    public SyncStats stats;

    public static final Parcelable.Creator<SyncResult> CREATOR =
            new Parcelable.Creator<SyncResult>() {
                @Override
                public SyncResult createFromParcel(Parcel in) {
                    return new SyncResult(in);
                }

                @Override
                public SyncResult[] newArray(int size) {
                    return new SyncResult[size];
                }
            };

    public SyncResult() {
        stats = new SyncStats();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the private constructor: stats, then tooManyRetries, then
        // syncAlreadyInProgress, with each boolean written as 1 or 0.
        dest.writeParcelable(stats, flags);
        dest.writeInt(tooManyRetries ? 1 : 0);
        dest.writeInt(syncAlreadyInProgress ? 1 : 0);
    }

        private SyncResult(Parcel in) {
            stats = in.readParcelable(SyncStats.class.getClassLoader());
            tooManyRetries = in.readInt() != 0;
            syncAlreadyInProgress = in.readInt() != 0;
        }
    /**
     * Replaces stats with zeroed counters; the two flags keep their values.
     */
    public void clear () {
       stats = new SyncStats();
    }
}
