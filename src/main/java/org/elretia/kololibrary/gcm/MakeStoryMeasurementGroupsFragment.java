/*
 * Shows each measurement group as a tappable row, followed by a final "story only" row, and
 * advances the flow as soon as one is tapped. A group row stores that group so getEnteredStoryData
 * can report its id. "Story only" stores null, calls onNextClicked(1) instead of the no-argument
 * form, and makes storyDataToClear ask to drop any earlier group id. The list is copied from
 * KoloMeasurements.measurementGroups into this instance.
 */
package org.elretia.kololibrary.gcm;

import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.elretia.kololibrary.R;

public class MakeStoryMeasurementGroupsFragment extends MakeStoryBaseFragment {
    private KoloMeasurementGroup selectedGroup;
    private List<KoloMeasurementGroup> measurementGroups = new ArrayList<>();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The guard keeps a repeated onCreate on the same instance from adding every group a
        // second time.
        if (measurementGroups.isEmpty()) {
            measurementGroups.addAll(KoloMeasurements.measurementGroups);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.make_story_measurement_groups, container, false);
        ViewGroup listHolder = (ViewGroup) root.findViewById(R.id.measurement_groups_holder);
        // Rows are built in list order into a freshly inflated holder each time the view is
        // created.
        for (KoloMeasurementGroup group : measurementGroups) {
            TextView item = makeTextView(inflater, listHolder, group.titleRes, group.iconRes);
            item.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    selectedGroup = group;
                    onNextClicked();
                }
            });
            listHolder.addView(item);
        }
        TextView storyOnly =
                makeTextView(inflater, listHolder, R.string.story_only, R.drawable.ic_make_story_discussion);
        storyOnly.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                selectedGroup = null;
                onNextClicked(1);
            }
        });
        listHolder.addView(storyOnly);
        return root;
    }
    
    /**
     * An iconRes of 0 means no icon; from API 17 the icon goes on the start side, which is the
     * right side in right-to-left layouts.
     */
    private TextView makeTextView(LayoutInflater inflater, ViewGroup parent, int titleRes, int iconRes) {
        TextView view = (TextView) inflater.inflate(R.layout.make_story_measurement_group_item, parent, false);
        view.setText(titleRes);
        if (iconRes != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                view.setCompoundDrawablesRelativeWithIntrinsicBounds(iconRes, 0, 0, 0);
            } else {
                view.setCompoundDrawablesWithIntrinsicBounds(iconRes, 0, 0, 0);
            }
        }
        return view;
    }

    @Override
    public Map<String, String> getEnteredStoryData() {
        Map<String, String> data = new HashMap<>();
        // With no group chosen the map stays empty.
        if (selectedGroup != null) {
            data.put("story_measurement_group_id", selectedGroup.id);
        }
        return data;
    }

    @Override
    public Set<String> storyDataToClear() {
        if (selectedGroup == null) {
            // "Story only" chosen: remove the measurement group id if it exists
            return Collections.singleton("story_measurement_group_id");
        }
        // A chosen group defers to the base class's choice of keys to clear.
        return super.storyDataToClear();
    }
}
