// Stand-in for the measurements model library, which can't be had here.
package com.galvedor.android.measurements.model;

import org.joda.time.YearMonth;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A person's own value of a measurement; adds "person_id", "ministry_id" and "assignment_id".
 */
public class PersonalMeasurement extends MeasurementValue {
    private final String personGuid;
    private final String ministryId;
    private MeasurementType type;
    private Assignment assignment;

    public PersonalMeasurement(final String personGuid, final String ministryId, final Ministry.Mcc mcc,
                               final String permLinkStub, final YearMonth period) {
        super(mcc, permLinkStub, period);
        this.personGuid = personGuid;
        this.ministryId = ministryId;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        final JSONObject json = super.toJson();
        json.put("person_id", personGuid);
        json.put("ministry_id", ministryId);
        if (assignment != null) {
            json.put("assignment_id", assignment.id);
        }
        return json;
    }

    public void setType(final MeasurementType type) {
        this.type = type;
    }

    public void setAssignment(final Assignment assignment) {
        this.assignment = assignment;
    }
}
