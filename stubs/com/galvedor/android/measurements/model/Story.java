// Stand-in for the measurements model library, which can't be had here.
package com.galvedor.android.measurements.model;

import org.joda.time.LocalDate;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;

/**
 * A ministry story. Its JSON: {"id", "title", "content", "ministry_id", "mcc", "latitude",
 * "longitude", "privacy", "state", "created", "created_by", "image_url"}. A new story is created
 * today. The pending image is kept as a path, so that Gson can persist the story.
 */
public class Story {
    public enum State {
        PUBLISHED
    }

    public enum Privacy {
        PUBLIC
    }

    private long id;
    private String title;
    private String content;
    private String ministryId;
    private Ministry.Mcc mcc;
    private double latitude;
    private double longitude;
    private Privacy privacy;
    private State state;
    private LocalDate created = LocalDate.now();
    private String createdBy;
    private String imageUrl;
    private String pendingImage;
    private boolean dirty;
    private boolean deleted;
    private boolean isNew;

    public Story() {
    }

    public static Story fromJson(final JSONObject json) throws JSONException {
        final Story story = new Story();
        story.id = json.getLong("id");
        story.title = json.optString("title", null);
        story.content = json.optString("content", null);
        story.ministryId = json.optString("ministry_id", null);
        story.mcc = WireEnums.fromWire(Ministry.Mcc.class, json.optString("mcc"), null);
        story.latitude = json.optDouble("latitude", 0);
        story.longitude = json.optDouble("longitude", 0);
        story.privacy = WireEnums.fromWire(Privacy.class, json.optString("privacy"), null);
        story.state = WireEnums.fromWire(State.class, json.optString("state"), null);
        if (json.has("created")) {
            story.created = LocalDate.parse(json.getString("created"));
        }
        story.createdBy = json.optString("created_by", null);
        story.imageUrl = json.optString("image_url", null);
        return story;
    }

    public JSONObject toJson() throws JSONException {
        final JSONObject json = new JSONObject();
        json.put("title", title);
        json.put("content", content);
        json.put("ministry_id", ministryId);
        json.put("mcc", WireEnums.toWire(mcc));
        json.put("latitude", latitude);
        json.put("longitude", longitude);
        json.put("privacy", WireEnums.toWire(privacy));
        json.put("state", WireEnums.toWire(state));
        json.put("created", created.toString());
        json.put("created_by", createdBy);
        return json;
    }

    public long getId() {
        return id;
    }

    public void setId(final long id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(final String title) {
        this.title = title;
    }

    public String getContent() {
        return content;
    }

    public void setContent(final String content) {
        this.content = content;
    }

    public String getMinistryId() {
        return ministryId;
    }

    public void setMinistryId(final String ministryId) {
        this.ministryId = ministryId;
    }

    public Ministry.Mcc getMcc() {
        return mcc;
    }

    public void setMcc(final Ministry.Mcc mcc) {
        this.mcc = mcc;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(final double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(final double longitude) {
        this.longitude = longitude;
    }

    public Privacy getPrivacy() {
        return privacy;
    }

    public void setPrivacy(final Privacy privacy) {
        this.privacy = privacy;
    }

    public State getState() {
        return state;
    }

    public void setState(final State state) {
        this.state = state;
    }

    public LocalDate getCreated() {
        return created;
    }

    public void setCreated(final LocalDate created) {
        this.created = created;
    }

    public String getCreatedBy() {
        return createdBy;
    }

    public void setCreatedBy(final String createdBy) {
        this.createdBy = createdBy;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public void setImageUrl(final String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public File getPendingImage() {
        return pendingImage == null ? null : new File(pendingImage);
    }

    public void setPendingImage(final File pendingImage) {
        this.pendingImage = pendingImage == null ? null : pendingImage.getPath();
    }

    public boolean getDirty() {
        return dirty;
    }

    public void setDirty(final boolean dirty) {
        this.dirty = dirty;
    }

    public boolean isDeleted() {
        return deleted;
    }

    public void setDeleted(final boolean deleted) {
        this.deleted = deleted;
    }

    public boolean isNew() {
        return isNew;
    }

    public void setNew(final boolean isNew) {
        this.isNew = isNew;
    }
}
