package org.elretia.kololibrary.gcm;

public class KoloMeasurement {
    /**
     *
     * The ids must match MeasurementType perm link stubs
     */
    public String id;
    /**
     * String resource describing this measurement.
     */
    public int descriptionRes;

    public KoloMeasurement(String id, int descriptionRes){
        this.id = id;
        this.descriptionRes = descriptionRes;
    }
}
