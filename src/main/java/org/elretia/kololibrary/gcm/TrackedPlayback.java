/*
 * A snapshot of one playback entry: reference id, title, icon Uri, the time it was presented and
 * optional coordinates, built from a database Cursor row or from a Parcel. The Cursor constructor
 * needs the refId, title, iconUri and timePresented columns and reads a location only if both
 * coordinate columns exist. The Parcel constructor reads fields in exactly the order writeToParcel
 * writes them.
 */
package org.elretia.kololibrary.gcm;

import android.database.Cursor;
import android.location.Location;
import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

import org.apache.commons.lang3.ObjectUtils;
import org.joda.time.DateTime;

public class TrackedPlayback implements Parcelable {
    private String refId;
    private Uri iconUri;
    private Location location;
    private DateTime timePresented;
    private String title;


    public TrackedPlayback() { }

    public TrackedPlayback(Cursor cursor) {
        refId = cursor.getString(cursor.getColumnIndexOrThrow("refId"));
        title = cursor.getString(cursor.getColumnIndexOrThrow("title"));
        iconUri = Uri.parse(cursor.getString(cursor.getColumnIndexOrThrow("iconUri")));
        int timeIndex = cursor.getColumnIndexOrThrow("timePresented");
        // The timePresented column holds epoch milliseconds.
        timePresented = new DateTime(cursor.getLong(timeIndex));

        int locIndexLat = cursor.getColumnIndex("locationLat");
        int locIndexLng = cursor.getColumnIndex("locationLng");
        // getColumnIndex returns -1 for a missing column, so location stays null unless both the
        // latitude and longitude columns are present.
        if (!(locIndexLat == -1 || locIndexLng == -1)) {
            location = new Location("");
            location.setLatitude(cursor.getDouble(locIndexLat));
            location.setLongitude((cursor.getDouble(locIndexLng)));
        }
    }

    public String getTitle() {
        return title;
    }

    public Uri getIconUri() {
        return iconUri;
    }

    public Location getLocation() {
        return location;
    }

    public DateTime getTimePresented() {
        return timePresented;
    }

    public void setTimePresented(DateTime timePresented) {
        this.timePresented = timePresented;
    }

    @Override
    public boolean equals(Object o) {
        // Equality uses only title, icon and presentation time; refId and location take no part.
        if (o != null && o instanceof  TrackedPlayback) {
            TrackedPlayback tp = (TrackedPlayback)o;
            return ObjectUtils.equals(this.title, tp.title)&&
                    ObjectUtils.equals(this.iconUri, tp.iconUri) &&
                    ObjectUtils.equals(this.timePresented, tp.getTimePresented());
        }

        return false;
    }


    ////////////
    // PARCELABLE IMPLEMENTATION
    ////////////

    protected TrackedPlayback(Parcel in) {
        // The read order must mirror writeToParcel: refId, title, icon text, millis, latitude,
        // longitude.
        refId = in.readString();
        title = in.readString();
        iconUri = Uri.parse(in.readString());
        timePresented = new DateTime(in.readLong());

        location = new Location("");
        location.setLatitude(in.readDouble());
        location.setLongitude(in.readDouble());
        // Coordinates 0,0 mark a missing location, so a real location at exactly 0,0 also comes
        // back as null.
        if (location.getLatitude() == 0 && location.getLongitude() == 0) {
            location = null;
        }
    }

    public static final Creator<TrackedPlayback> CREATOR = new Creator<TrackedPlayback>() {
        @Override
        public TrackedPlayback createFromParcel(Parcel in) {
            return new TrackedPlayback(in);
        }

        @Override
        public TrackedPlayback[] newArray(int size) {
            return new TrackedPlayback[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(refId);
        dest.writeString(title);
        // iconUri and timePresented must be non-null here, because both are dereferenced.
        dest.writeString(iconUri.toString());
        dest.writeLong(timePresented.getMillis());
        // A missing location is written as 0,0
        if (location != null) {
            dest.writeDouble(location.getLatitude());
            dest.writeDouble(location.getLongitude());
        }
        else {
            dest.writeDouble(0);
            dest.writeDouble(0);
        }
    }
}
