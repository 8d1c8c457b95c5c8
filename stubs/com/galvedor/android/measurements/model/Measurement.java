// Stand-in for the measurements model library, which can't be had here.
package com.galvedor.android.measurements.model;

import org.joda.time.YearMonth;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A measurement of a ministry for a month, as the server answers it:
 * {"perm_link_stub", "personal": value}. The personal part is never null.
 */
public class Measurement {
    private final PersonalMeasurement personalMeasurement;

    private Measurement(final PersonalMeasurement personalMeasurement) {
        this.personalMeasurement = personalMeasurement;
    }

    public static Measurement fromJson(final JSONObject json, final String personGuid, final String ministryId,
                                       final Ministry.Mcc mcc, final YearMonth period) throws JSONException {
        final PersonalMeasurement personal =
                new PersonalMeasurement(personGuid, ministryId, mcc, json.getString("perm_link_stub"), period);
        personal.setValue(json.optInt("personal", 0));
        return new Measurement(personal);
    }

    public PersonalMeasurement getPersonalMeasurement() {
        return personalMeasurement;
    }
}
