/*
 * Static catalogue of measurement groups built once at class load: a gospel presentation group
 * with two measurements and a Holy Spirit presentation group with one. The ID constants equal the
 * perm link stubs GcmSyncAdapter creates on the server, and lookups go by group id through
 * getMeasurementGroupById.
 */
package org.elretia.kololibrary.gcm;

import java.util.ArrayList;
import java.util.List;

import org.elretia.kololibrary.R;

public class KoloMeasurements {
    public final static List<KoloMeasurementGroup> measurementGroups;
    public static final String ID_PEOPLE_AT_HOLY_SPIRIT_PRESENTATION = "build_holyspirit";
    public static final String ID_PEOPLE_AT_GOSPEL_PRESENTATION = "win_conversation";
    public static final String ID_NEW_BELIEVERS = "win_indivdecision";
    public final static KoloMeasurementGroup GospelPresentation;
    public final static KoloMeasurementGroup HolySpiritPresentation;
    static {
        GospelPresentation = new KoloMeasurementGroup();
        GospelPresentation.id = "gospel_presentation";
        GospelPresentation.titleRes = R.string.measurement_group_gospel_presentation;
        GospelPresentation.iconRes = R.drawable.gcm_gospel_presentation;
        GospelPresentation.add(new KoloMeasurement(ID_PEOPLE_AT_GOSPEL_PRESENTATION, R.string.measurement_people_at_presentation));
        GospelPresentation.add(new KoloMeasurement(ID_NEW_BELIEVERS, R.string.measurement_new_believers));

        HolySpiritPresentation = new KoloMeasurementGroup();
        HolySpiritPresentation.id = "holy_spirit_presentation";
        HolySpiritPresentation.titleRes = R.string.measurement_group_holy_spirit_presentation;
        HolySpiritPresentation.iconRes = R.drawable.gcm_holy_spirit_presentation;
        HolySpiritPresentation.add(new KoloMeasurement(ID_PEOPLE_AT_HOLY_SPIRIT_PRESENTATION, R.string.measurement_people_at_presentation));

        measurementGroups = new ArrayList<>();
        // Callers iterating measurementGroups see the gospel group first, then the Holy Spirit
        // group.
        measurementGroups.add(GospelPresentation);
        measurementGroups.add(HolySpiritPresentation);
    }

    /**
     * Linear search by group id, such as "gospel_presentation". Returns null when nothing matches,
     * and a null id throws NullPointerException because equals is called on it.
     */
    public static KoloMeasurementGroup getMeasurementGroupById(String id){
        for (KoloMeasurementGroup g: measurementGroups){
            if (id.equals(g.id)){
                return g;
            }
        }
        return null;
    }

}
