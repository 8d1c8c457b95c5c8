// Stand-in for the measurements model library, which can't be had here.
package com.galvedor.android.measurements.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A ministry of the measurements server: {"ministry_id", "name"}.
 */
public class Ministry {
    /** Mission-critical component a measurement or story is counted under. */
    public enum Mcc {
        GCM
    }

    private final String ministryId;
    private String name;

    Ministry(final String ministryId, final String name) {
        this.ministryId = ministryId;
        this.name = name;
    }

    public static Ministry fromJson(final JSONObject json) throws JSONException {
        return new Ministry(json.getString("ministry_id"), json.optString("name", ""));
    }

    public String getMinistryId() {
        return ministryId;
    }

    public String getName() {
        return name;
    }

    public void setName(final String name) {
        this.name = name;
    }
}
