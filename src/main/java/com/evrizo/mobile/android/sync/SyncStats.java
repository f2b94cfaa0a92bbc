/*
 * Holds five long counters for a sync run, all starting at 0, and writes them to and reads them
 * back from a Parcel.
 */
package com.evrizo.mobile.android.sync;

import android.os.Parcel;
import android.os.Parcelable;

public class SyncStats implements Parcelable {

    public long numUpdates;
    public long numParseExceptions;
    public long numIoExceptions;
    public long numDeletes;
    public long numInserts;

    /**
     * CREATOR rebuilds an instance through the private Parcel constructor.
     */
    public static final Parcelable.Creator<SyncStats> CREATOR =
            new Parcelable.Creator<SyncStats>() {
                @Override
                public SyncStats createFromParcel(Parcel in) {
                    return new SyncStats(in);
                }

                @Override
                public SyncStats[] newArray(int size) {
                    return new SyncStats[size];
                }
            };
    public SyncStats() {
        numUpdates = 0;
        numParseExceptions = 0;
        numIoExceptions = 0;
        numDeletes = 0;
        numInserts = 0;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The private constructor reads in this same order: updates, parse exceptions, I/O
        // exceptions, deletes, inserts. Parcel values carry no names, so reordering only one side
        // would shift every counter.
        dest.writeLong(numUpdates);
        dest.writeLong(numParseExceptions);
        dest.writeLong(numIoExceptions);
        dest.writeLong(numDeletes);
        dest.writeLong(numInserts);
    }

    private SyncStats(Parcel in) {
        numUpdates = in.readLong();
        numParseExceptions = in.readLong();
        numIoExceptions = in.readLong();
        numDeletes = in.readLong();
        numInserts = in.readLong();
    }
}
