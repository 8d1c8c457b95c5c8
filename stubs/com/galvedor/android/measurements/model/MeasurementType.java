// Stand-in for the measurements model library, which can't be had here.
package com.galvedor.android.measurements.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A kind of measurement of a ministry:
 * {"perm_link_stub", "name", "description", "section", "column", "sort_order"}.
 */
public class MeasurementType {
    public enum Section {
        BUILD, WIN, OTHER
    }

    public enum Column {
        FAITH, OTHER
    }

    private String permLinkStub;
    private String name;
    private String description;
    private Section section;
    private Column column;
    private int sortOrder;
    private String ministryId;

    public static MeasurementType fromJson(final JSONObject json, final String ministryId) throws JSONException {
        final MeasurementType type = new MeasurementType();
        type.permLinkStub = json.getString("perm_link_stub");
        type.name = json.optString("name", "");
        type.description = json.optString("description", "");
        type.section = WireEnums.fromWire(Section.class, json.optString("section"), Section.OTHER);
        type.column = WireEnums.fromWire(Column.class, json.optString("column"), Column.OTHER);
        type.sortOrder = json.optInt("sort_order");
        type.ministryId = ministryId;
        return type;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("perm_link_stub", permLinkStub);
        json.put("name", name);
        json.put("description", description);
        json.put("section", WireEnums.toWire(section));
        json.put("column", WireEnums.toWire(column));
        json.put("sort_order", sortOrder);
        json.put("ministry_id", ministryId);
        return json;
    }

    public String getPermLinkStub() {
        return permLinkStub;
    }
}
