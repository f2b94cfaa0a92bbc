/*
 * A parcelable id-and-name pair. writeToParcel writes id then name, and CREATOR reads them back in
 * that same order, so the two must change together.
 */
package com.evrizo.mobile.android;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * A role of the user config.
 */
public class Role implements Parcelable {
    private String id;
    private String name;

    /**
     * Leaves both fields null until setId is called; name has no setter, so it stays null here.
     */
    public Role() {
    }

    public Role(String id, String name) {
        this.id = id;
        this.name = name;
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

    public int describeContents() {
        // 0 means the parcel carries no file descriptors.
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(id);
        dest.writeString(name);
    }

    public static final Parcelable.Creator<Role> CREATOR = new Parcelable.Creator<Role>() {
        public Role createFromParcel(Parcel in) {
            return new Role(in.readString(), in.readString());
        }

        public Role[] newArray(int size) {
            return new Role[size];
        }
    };
}
