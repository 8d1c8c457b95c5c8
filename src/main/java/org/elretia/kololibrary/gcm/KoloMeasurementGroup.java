/*
 * Named, icon-bearing list of KoloMeasurement entries, filled and grouped in KoloMeasurements.
 */
package org.elretia.kololibrary.gcm;

import java.util.ArrayList;

public class KoloMeasurementGroup extends ArrayList<KoloMeasurement> {
    public String id;
    public int titleRes;
    public int iconRes;

}
