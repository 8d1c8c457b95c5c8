// Stand-in for the measurements model library, which can't be had here.
package com.galvedor.android.measurements.model;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A user's membership of a ministry: {"id", "ministry_id", "team_role", "ministry": {...}}.
 */
public class Assignment {
    public enum Role {
        ADMIN, LEADER, INHERITED_ADMIN, INHERITED_LEADER, MEMBER, SELF_ASSIGNED, BLOCKED,
        FORMER_MEMBER, UNKNOWN
    }

    final String id;
    private final String ministryId;
    private final Role role;
    private final Ministry ministry;

    private Assignment(final String id, final String ministryId, final Role role, final Ministry ministry) {
        this.id = id;
        this.ministryId = ministryId;
        this.role = role;
        this.ministry = ministry;
    }

    /**
     * The ministry is never null: without a "ministry" object it is built from ministry_id.
     */
    public static Assignment fromJson(final JSONObject json) throws JSONException {
        final String ministryId = json.getString("ministry_id");
        final JSONObject ministry = json.optJSONObject("ministry");
        return new Assignment(json.optString("id", null), ministryId,
                WireEnums.fromWire(Role.class, json.optString("team_role"), Role.UNKNOWN),
                ministry != null ? Ministry.fromJson(ministry) : new Ministry(ministryId, ""));
    }

    public String getMinistryId() {
        return ministryId;
    }

    public Ministry getMinistry() {
        return ministry;
    }

    public Role getRole() {
        return role;
    }

    @Override
    public String toString() {
        return "Assignment{id=" + id + ", ministryId=" + ministryId + ", role=" + role + "}";
    }
}
