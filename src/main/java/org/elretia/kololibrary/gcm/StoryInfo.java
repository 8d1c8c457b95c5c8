/*
 * Holds a story together with its tracked playbacks, measurement pairs of stub and value, and an
 * Mcc. It turns these into uploadable objects. One method builds PersonalMeasurement objects for a
 * person and assignment. Another returns a public, published copy of the story, with a sentence
 * listing the playback titles added to its content.
 */
package org.elretia.kololibrary.gcm;

import android.util.Pair;

import com.galvedor.android.measurements.model.Assignment;
import com.galvedor.android.measurements.model.MeasurementType;
import com.galvedor.android.measurements.model.MeasurementValue;
import com.galvedor.android.measurements.model.Ministry;
import com.galvedor.android.measurements.model.PersonalMeasurement;
import com.galvedor.android.measurements.model.Story;

import java.io.File;
import java.util.List;

import org.joda.time.YearMonth;

public final class StoryInfo {
    private KoloStory story;
    private List<Pair<String, Integer>> measurementValues;
    private TrackedPlayback[] trackedPlaybacks;
    private Ministry.Mcc mcc;

    public StoryInfo(KoloStory story, TrackedPlayback[] trackedPlaybacks, List<Pair<String, Integer>> measurementValues, Ministry.Mcc mcc) {
        this.measurementValues = measurementValues;
        this.story = story;
        this.trackedPlaybacks = trackedPlaybacks;
        this.mcc = mcc;
    }

    /**
     * The result has one entry per measurement pair, in order. An empty list gives an empty array
     * and never touches the playbacks. The month comes from the middle playback: with 4 playbacks,
     * index 2.
     */
    public final MeasurementValue[] getMeasurementValues(String personId, List<MeasurementType> measurementTypes, Assignment assignment) {
        MeasurementValue[] personalMeasurements = new MeasurementValue[measurementValues.size()];

        if (personalMeasurements.length > 0) {
            TrackedPlayback[] trackedPlaybacks = getTrackedPlaybacks();
            YearMonth yearMonth = new YearMonth(trackedPlaybacks[trackedPlaybacks.length / 2].getTimePresented());

            for (int i = 0; i < personalMeasurements.length; i++) {
                String measurementStub = measurementValues.get(i).first;
                PersonalMeasurement m = new PersonalMeasurement(personId, assignment.getMinistryId(), mcc, measurementStub, yearMonth);
                m.setValue(measurementValues.get(i).second);
                // The type is null when no MeasurementType stub matches, as getTypeFromString
                // returns null then.
                m.setType(getTypeFromString(measurementTypes, measurementStub));
                m.setAssignment(assignment);
                personalMeasurements[i] = m;
            }
        }

        return personalMeasurements;
    }

    private final MeasurementType getTypeFromString(List<MeasurementType> measurementTypes, String type) {
        for (MeasurementType t : measurementTypes) {
            // The stub is compared ignoring case.
            if (t.getPermLinkStub().equalsIgnoreCase(type)) {
                return t;
            }
        }
        return null;
    }

    public final Story getStory(String ministryId) {
        // Every change below is made to the new KoloStory built from the stored story.
        Story copy = new KoloStory(story);

        copy.setNew(true);
        copy.setMinistryId(ministryId);
        copy.setMcc(mcc);
        copy.setPrivacy(Story.Privacy.PUBLIC);
        copy.setState(Story.State.PUBLISHED);

        String updatedContent = "" + copy.getContent().trim();
        // Blank content gets no resources sentence, so the copy's content becomes the empty
        // string.
        if (!updatedContent.isEmpty()) {
            updatedContent += "  ";
            updatedContent += "Resources used: ";
            // Traced: one title gives "A"; two give "A and B" (no comma, a space added before
            // "and"); three give "A, B, and C", with commas only when there are more than two
            // titles.
            for (int i = 0; i < trackedPlaybacks.length; i++) {
                updatedContent += trackedPlaybacks[i].getTitle();
                if (i < trackedPlaybacks.length - 1 && trackedPlaybacks.length > 2)
                    updatedContent += ", ";
                if (i == trackedPlaybacks.length - 2) {
                    if (trackedPlaybacks.length <= 2) updatedContent += " ";
                    updatedContent += "and ";
                }
            }
        }
        copy.setContent(updatedContent);
        return copy;
    }

    public final TrackedPlayback[] getTrackedPlaybacks() {
        return trackedPlaybacks;
    }

    public final Ministry.Mcc getMcc() {
        return mcc;
    }

    public File getStoryPendingImage() {
        return story.getPendingImage();
    }

    public String getStoryContent() {
        return story.getContent();
    }
}
