/*
 * Shows one input per measurement in the group whose id arrives as the
 * "story_measurement_group_id" argument, and enables the submit button only while every input is
 * non-empty. UpdateListener gives each EditText a fixed index in a list of validity flags and
 * stores non-empty text under "measurement_" plus the measurement id. It calls ValidityCallback
 * only when the all-filled state flips. getEnteredStoryData hands out the live map that these
 * watchers fill.
 */
package org.elretia.kololibrary.gcm;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.elretia.kololibrary.R;

public class MakeStoryMeasurementsFragment extends MakeStoryBaseFragment {
    private KoloMeasurementGroup measurementGroup;
    private Map<String, String> measurementValues;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle args = getArguments();
        // The arguments must exist and name a group that getMeasurementGroupById resolves; a null
        // group makes the next line throw.
        String measurementGroupId = args.getString("story_measurement_group_id");
        measurementGroup = KoloMeasurements.getMeasurementGroupById(measurementGroupId);
        // The group's size only pre-sizes the map.
        measurementValues = new HashMap<>(measurementGroup.size());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.make_story_measurements, container, false);
        final View doneButton = root.findViewById(R.id.make_story_measurements_submit);
        // The callback is the only place that enables or disables the submit button.
        UpdateListener updateListener = new UpdateListener(new ValidityCallback() {
            @Override
            public void onValidityChanged(boolean isValid) {
                doneButton.setEnabled(isValid);
            }
        });
        ViewGroup listHolder = (ViewGroup) root.findViewById(R.id.make_story_measurements_holder);
        for (KoloMeasurement measurement : measurementGroup) {
            ViewGroup item = (ViewGroup) inflater.inflate(R.layout.make_story_measurement_item, listHolder, false);
            EditText editText = (EditText) item.findViewById(R.id.measurement_item_amount);
            // The first add flips the overall state from true to false and disables the button;
            // with an empty group no add runs and the button keeps its layout state.
            updateListener.add(measurement, editText);
            TextView descriptionView = (TextView) item.findViewById(R.id.measurement_item_description);
            descriptionView.setText(measurement.descriptionRes);
            listHolder.addView(item);
        }
        doneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onNextClicked();
            }
        });
        return root;
    }

    @Override
    public Map<String, String> getEnteredStoryData() {
        // The map is the live one, not a copy. A field emptied after typing keeps its last
        // non-empty value here, although the button is then disabled.
        return measurementValues;
    }

    /**
     * Tracks one validity flag per registered EditText and reports the combined state only when it
     * changes.
     */
    private class UpdateListener {
        private List<Boolean> textValidities = new ArrayList<>();
        /**
         * Starting at true makes the first false flag from add count as a change, so the button
         * starts disabled.
         */
        private boolean lastValidity = true;
        private ValidityCallback callbacks;

        public UpdateListener(ValidityCallback callbacks) {
            this.callbacks = callbacks;
        }
        public void add(final KoloMeasurement measurement, EditText editText) {
            // The index is the field's position in textValidities and stays fixed for this
            // watcher.
            final int index = textValidities.size();
            textValidities.add(false);
            editText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}

                @Override
                public void onTextChanged(CharSequence chars, int i, int i1, int i2) {
                    boolean isValid = chars.length() > 0;
                    if (isValid) {
                        measurementValues.put("measurement_" + measurement.id, String.valueOf(chars));
                    }
                    textValidities.set(index, isValid);

                    // The check only runs when this field differs from the overall state. A field
                    // turning valid while the overall state is false triggers it, and so does one
                    // turning invalid while it is true; other changes cannot alter the result.
                    if (isValid != lastValidity) {
                        updateValidity();
                    }
                }

                @Override
                public void afterTextChanged(Editable editable) {}
            });
            updateValidity();
        }

        /**
         * The state is valid only if every flag is true; an empty list counts as valid. The
         * callback fires only on a real flip in either direction.
         */
        private void updateValidity() {
            boolean isValid = true;
            for (boolean textValid : textValidities) {
                if (textValid) {
                    continue;
                }
                isValid = false;
                break;
            }
            if (lastValidity && !isValid) {
                lastValidity = false;
                callbacks.onValidityChanged(false);
            } else if (!lastValidity && isValid){
                lastValidity = true;
                callbacks.onValidityChanged(true);
            }
        }
    }

    private interface ValidityCallback {
        void onValidityChanged(boolean isValid);
    }
}
