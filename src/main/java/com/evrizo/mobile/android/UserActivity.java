/*
 * A parcelable id, name and availability flag. writeToParcel writes two strings then the flag as
 * an int, and CREATOR reads them back in that same order, so the two must change together.
 */
package com.evrizo.mobile.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A presence activity of the user config, such as Available or Meeting.
 */
public class UserActivity implements Parcelable {
    private String id;
    private String name;
    private boolean available;

    /**
     * Leaves id and name null and the flag false until setId is called; name and the flag have no
     * setters.
     */
    public UserActivity() {
    }

    public UserActivity(String id, String name, boolean available) {
        this.id = id;
        this.name = name;
        this.available = available;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    /** True when the activity means the user can be reached. */
    public boolean getAvailability() {
        return available;
    }

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
        // The flag travels as 1 or 0. createFromParcel counts only 1 as true, so any other int
        // reads back as false.
        dest.writeInt(available ? 1 : 0);
    }

    public static final Parcelable.Creator<UserActivity> CREATOR = new Parcelable.Creator<UserActivity>() {
        public UserActivity createFromParcel(Parcel in) {
            return new UserActivity(in.readString(), in.readString(), in.readInt() == 1);
        }

        public UserActivity[] newArray(int size) {
            return new UserActivity[size];
        }
    };
}
