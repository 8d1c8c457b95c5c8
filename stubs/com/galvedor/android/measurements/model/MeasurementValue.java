// Stand-in for the measurements model library, which can't be had here.
package com.galvedor.android.measurements.model;

import org.joda.time.YearMonth;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One value of a measurement for a month: {"mcc", "period", "perm_link_stub", "value"}.
 */
public class MeasurementValue {
    private final Ministry.Mcc mcc;
    private final String permLinkStub;
    private final YearMonth period;
    private int value;

    protected MeasurementValue(final Ministry.Mcc mcc, final String permLinkStub, final YearMonth period) {
        this.mcc = mcc;
        this.permLinkStub = permLinkStub;
        this.period = period;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("mcc", WireEnums.toWire(mcc));
        json.put("period", period.toString());
        json.put("perm_link_stub", permLinkStub);
        json.put("value", value);
        return json;
    }

    public Ministry.Mcc getMcc() {
        return mcc;
    }

    public YearMonth getPeriod() {
        return period;
    }

    public String getPermLinkStub() {
        return permLinkStub;
    }

    public int getValue() {
        return value;
    }

    public void setValue(final int value) {
        this.value = value;
    }
}
