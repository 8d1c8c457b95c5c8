/*
 * Story subclass that adds a video URL and puts the image and video URLs into the JSON it
 * produces.
 */
package org.elretia.kololibrary.gcm;

import com.galvedor.android.measurements.model.Story;

import org.json.JSONException;
import org.json.JSONObject;

public final class KoloStory extends Story {
    private String videoUrl = null;

    public KoloStory(){
    }
    /**
     * Copies each inherited field through its setter and then the video URL; a field added to
     * Story needs its own line here to be copied.
     */
    public KoloStory(KoloStory story){
        this.setLatitude(story.getLatitude());
        this.setLongitude(story.getLongitude());
        this.setMcc(story.getMcc());
        this.setState(story.getState());
        this.setPrivacy(story.getPrivacy());
        this.setContent(story.getContent());
        this.setTitle(story.getTitle());
        this.setCreated(story.getCreated());
        this.setCreatedBy(story.getCreatedBy());
        this.setDeleted(story.isDeleted());
        this.setDirty(story.getDirty());
        this.setId(story.getId());
        this.setMinistryId(story.getMinistryId());
        this.setNew(story.isNew());
        this.setPendingImage(story.getPendingImage());
        this.setImageUrl(story.getImageUrl());
        this.setVideoUrl(story.getVideoUrl());
    }

    /**
     * Starts from the parent JSON and adds image_url and video_url only when they are non-null and
     * non-empty, so an empty value leaves its key out entirely.
     */
    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject jsonObj = super.toJson();
        if (getImageUrl() != null && !getImageUrl().equals("")) {
            jsonObj.put("image_url", getImageUrl());
        }
        if (videoUrl != null && !videoUrl.equals("")) {
            jsonObj.put("video_url", videoUrl);
        }
        return jsonObj;
    }

    public String getVideoUrl() {
        return videoUrl;
    }

    public void setVideoUrl(String videoUrl) {
        this.videoUrl = videoUrl;
    }
}
