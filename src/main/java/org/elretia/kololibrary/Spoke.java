/*
 * Carries one spoke's display data and travels between Android components as a Parcelable. It is
 * built from explicit values, from one JSON object of the spokes list, or from a Parcel.
 * writeToParcel and the Parcel constructor must read and write the same fields in the same order.
 * A JSON spoke starts disabled and becomes enabled when its language list contains the given
 * language id.
 */
package org.elretia.kololibrary;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

/**
 * One row of the spoke selection screen: a built-in spoke (audio Bible, Jesus film) or a dynamic
 * spoke from the spokes list, {"name", "url", "thumbnails": {"mdpi": url, ...}, "languages": [ids]}.
 */
public class Spoke implements Parcelable {

    private String name;
    private int iconDrawable;
    private boolean enabled;
    private int hardCodedId;
    private String url;
    /**
     * Created with the object, so every constructor, the Parcel one included, can fill it; spokes
     * built from explicit values keep it empty and getThumbnailURL answers null for them.
     */
    private HashMap<String, String> thumbnails = new HashMap<String, String>();

    public Spoke(String name, int iconDrawable, boolean enabled, int hardCodedId, String url) {
        this.name = name;
        this.iconDrawable = iconDrawable;
        this.enabled = enabled;
        this.hardCodedId = hardCodedId;
        this.url = url;
    }

    /**
     * A dynamic spoke: no built-in icon, id 0, enabled only when it lists languageId.
     */
    public Spoke(JSONObject o, int languageId) {
        // Icon -1 and id 0 mark a dynamic spoke, and it starts disabled until the language loop
        // below finds a match.
        this((String) o.get("name"), -1, false, 0, (String) o.get("url"));
        JSONObject thumbs = (JSONObject) o.get("thumbnails");
        if (thumbs != null) {
            for (Object key : thumbs.keySet()) {
                // Keys and values are stored as their text form, whatever JSON type they had.
                thumbnails.put(String.valueOf(key), String.valueOf(thumbs.get(key)));
            }
        }
        JSONArray languages = (JSONArray) o.get("languages");
        if (languages != null) {
            for (Object id : languages) {
                // Ids are compared as text, so a Long parsed from the JSON such as 529 matches the
                // int 529; duplicates or a later match just set enabled again.
                if (String.valueOf(id).equals(String.valueOf(languageId))) {
                    enabled = true;
                }
            }
        }
    }

    private Spoke(Parcel in) {
        // Java evaluates the arguments left to right, so the reads follow writeToParcel's order:
        // name, icon, enabled as an int, id, url.
        this(in.readString(), in.readInt(), in.readInt() != 0, in.readInt(), in.readString());
        // The map is read last, into the thumbnails map the constructor call above has already
        // created.
        in.readMap(thumbnails, String.class.getClassLoader());
    }

    public String getName() {
        return name;
    }

    public int getIconDrawable() {
        return iconDrawable;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public int getHardCodedID() {
        return hardCodedId;
    }

    public String getURL() {
        return url;
    }

    /** The thumbnail for a density bucket (ldpi ... xxxhdpi), or null. */
    public String getThumbnailURL(String density) {
        return thumbnails.get(density);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeInt(iconDrawable);
        // Stored as 1 or 0 and read back as != 0.
        dest.writeInt(enabled ? 1 : 0);
        dest.writeInt(hardCodedId);
        dest.writeString(url);
        dest.writeMap(thumbnails);
    }

    public static final Parcelable.Creator<Spoke> CREATOR = new Parcelable.Creator<Spoke>() {
        public Spoke createFromParcel(Parcel in) {
            return new Spoke(in);
        }

        public Spoke[] newArray(int size) {
            return new Spoke[size];
        }
    };
}
