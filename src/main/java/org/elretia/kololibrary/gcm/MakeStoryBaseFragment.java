package org.elretia.kololibrary.gcm;

import android.support.v4.app.Fragment;

import java.util.Map;
import java.util.Set;

/**
 * Base for one story screen. It reports entered values as string pairs and asks the host activity
 * to advance.
 */
public abstract class MakeStoryBaseFragment extends Fragment {

    public interface Callbacks {
        void onNextClicked(int offset);
    }

    /**
     * Stays null until the host sets it. Clicks before then are dropped.
     */
    private Callbacks callbacks;

    /**
     * Notifies the activity, via abstract communication implied by the Callbacks interface, that
     * the next screen should be shown
     */
    protected void onNextClicked() {
        if(callbacks != null) {
            callbacks.onNextClicked(0);
        }
    }

    /**
     * Notifies the activity, via abstract communication implied by the Callbacks interface, that
     * the next screen should be shown
     * @param fragmentOffset Number of fragments to skip
     */
    protected void onNextClicked(int fragmentOffset) {
        if(callbacks != null) {
            callbacks.onNextClicked(fragmentOffset);
        }
    }

    /**
     * Sets the callbacks object to the fragment
     * @param callbacks Object implementing Callbacks interface
     */
    public void setCallbacks(Callbacks callbacks) {
        this.callbacks = callbacks;
    }

    /**
     * Reads the entered data from this fragment input elements and returns them as a map;
     * Map keys will vary depending of the type of fragment ( A List of valid values is defined at
     * the MakeStoryActivity class following the prefix STORY_* )
     * @return Map of the entered story data
     */
    public abstract Map<String,String> getEnteredStoryData();

    /**
     * List of keys to pop from the current data saved for the story.
     * By default this method will return null
     * @return List of keys to be removed from the story data
     */
    public Set<String> storyDataToClear() {
        return null;
    }

}
