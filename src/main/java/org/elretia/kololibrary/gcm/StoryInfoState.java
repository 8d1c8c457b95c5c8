/*
 * Tracks how far one story has got through uploading, stored as one row of the story_queue table
 * through ORMLite. The row holds flags for the story, measurement and image uploads and two
 * pending shares, plus the story id received on upload and the story itself. The StoryInfo is not
 * mapped column by column. StoryInfoPersistor turns it into a single JSON text column using a Gson
 * instance with adapters for Joda dates, Uri and Location. Callers set the flags as each step
 * finishes, and isSyncComplete reports true only once every step is recorded as done.
 */
package org.elretia.kololibrary.gcm;

import android.location.Location;
import android.net.Uri;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.FieldType;
import com.j256.ormlite.field.SqlType;
import com.j256.ormlite.field.types.StringType;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;

import org.joda.time.DateTime;
import org.joda.time.LocalDate;
import org.joda.time.YearMonth;
import org.joda.time.format.ISODateTimeFormat;

@DatabaseTable(tableName = "story_queue")
public final class StoryInfoState {

    /**
     * Row key that ORMLite fills in on insert and getDatabaseId reads; it stays 0 on an object
     * that was never saved.
     */
    @DatabaseField(generatedId = true)
    private int id;

    @DatabaseField
    private boolean areMeasurementsUploaded;

    @DatabaseField
    private boolean isStoryUploaded;

    /**
     * Id of the uploaded story; the story constructor sets it to -1 until setUploadedStoryId
     * records a real one.
     */
    @DatabaseField
    private long storyId;

    @DatabaseField
    private boolean isImageUploaded;

    @DatabaseField
    private boolean needsToShareToFacebook;

    @DatabaseField
    private boolean needsToShareToWhatsApp;

    /**
     * Kept as one JSON text column by StoryInfoPersistor rather than as separate columns.
     */
    @DatabaseField(persisterClass = StoryInfoPersistor.class)
    private StoryInfo storyInfo;

    /**
     * No-argument constructor for ORMLite, which creates the object before filling its fields from
     * a row; fields keep Java defaults here, so storyId starts at 0, not -1.
     */
    public StoryInfoState() {}

    /**
     * Starts a queue entry with nothing uploaded and no share requested; the share flags must be
     * set afterwards through the setters.
     */
    public StoryInfoState(final StoryInfo storyInfo) {
        areMeasurementsUploaded = false;
        isStoryUploaded = false;
        storyId = -1;
        isImageUploaded = false;
        needsToShareToFacebook = false;
        needsToShareToWhatsApp = false;
        this.storyInfo = storyInfo;
    }

    public final boolean areMeasurementsUploaded() {
        return areMeasurementsUploaded;
    }

    public final long getUploadedStoryId() { return storyId; }

    public final StoryInfo getStoryInfo() {
        return storyInfo;
    }

    public final boolean needsToShareToFacebook() {
        return needsToShareToFacebook;
    }

    public final boolean needsToShareToWhatsApp() {
        return needsToShareToWhatsApp;
    }

    public final boolean isStoryUploaded() {
        return isStoryUploaded;
    }

    public final boolean isImageUploaded() {
        // A story with no pending image counts as having its image uploaded, so such stories never
        // wait on an image step; storyInfo must be non-null here.
        return isImageUploaded || storyInfo.getStoryPendingImage() == null;
    }

    /**
     * For example, story and measurements uploaded and no pending image, but a Facebook share
     * still needed, gives false until setNeedsToShareToFacebook(false) is called.
     */
    public final boolean isSyncComplete() {
        return isStoryUploaded() &&
                areMeasurementsUploaded() &&
                isImageUploaded() &&
                !needsToShareToFacebook() &&
                !needsToShareToWhatsApp();
    }

    public final void setAreMeasurementsUploaded(final boolean areMeasurementsUploaded) {
        this.areMeasurementsUploaded = areMeasurementsUploaded;
    }

    public final void setNeedsToShareToFacebook(final boolean needsToShareToFacebook) {
        this.needsToShareToFacebook = needsToShareToFacebook;
    }

    public final void setNeedsToShareToWhatsApp(final boolean needsToShareToWhatsApp) {
        this.needsToShareToWhatsApp = needsToShareToWhatsApp;
    }

    public final void setIsStoryUploaded(final boolean isStoryUploaded) {
        this.isStoryUploaded = isStoryUploaded;
    }

    public final void setIsImageUploaded(final boolean isImageUploaded) {
        this.isImageUploaded = isImageUploaded;
    }

    public final void setUploadedStoryId(final long storyId) {
        this.storyId = storyId;
    }

    public int getDatabaseId() { return id; }


    public static class StoryInfoPersistor extends StringType {

        /**
         * Instance returned by getSingleton, which ORMLite calls to get the persister named in
         * persisterClass.
         */
        private static final StoryInfoPersistor singleton = new StoryInfoPersistor();
        /**
         * Shared by both conversion directions. Each registered type gets an adapter that writes a
         * single string value and parses it back, so Gson does not walk the internal fields of
         * these classes by reflection.
         */
        private static Gson gson = new GsonBuilder()
                .registerTypeAdapter(YearMonth.class, new TypeAdapter<YearMonth>() {
                    @Override
                    public void write(final JsonWriter out, final YearMonth value) throws IOException {
                        // Written in ISO year-month form, which YearMonth.parse reads back.
                        out.value(ISODateTimeFormat.yearMonth().print(value));
                    }

                    @Override
                    public YearMonth read(final JsonReader in) throws IOException {
                        return YearMonth.parse(in.nextString());
                    }
                })
                .registerTypeAdapter(LocalDate.class, new TypeAdapter<LocalDate>() {
                    @Override
                    public void write(final JsonWriter out, final LocalDate value) throws IOException {
                        // LocalDate.toString gives the ISO date form that LocalDate.parse accepts.
                        out.value(value.toString());
                    }

                    @Override
                    public LocalDate read(final JsonReader in) throws IOException {
                        return LocalDate.parse(in.nextString());
                    }
                })
                .registerTypeAdapter(DateTime.class, new TypeAdapter<DateTime>() {
                    @Override
                    public void write(final JsonWriter out, final DateTime value) throws IOException {
                        // ISO text with an offset, which DateTime.parse accepts; the zone comes
                        // back as a fixed offset.
                        out.value(value.toString());
                    }

                    @Override
                    public DateTime read(final JsonReader in) throws IOException {
                        return DateTime.parse(in.nextString());
                    }
                }).registerTypeAdapter(Uri.class, new TypeAdapter<Uri>() {
                    @Override
                    public void write(final JsonWriter out, final Uri value) throws IOException {
                        out.value(value.toString());
                    }

                    @Override
                    public Uri read(final JsonReader in) throws IOException {
                        return Uri.parse(in.nextString());
                    }
                }).registerTypeAdapter(Location.class, new TypeAdapter<Location>() {
                    // only the coordinates are kept: a Location's own fields are not for reflection
                    @Override
                    public void write(final JsonWriter out, final Location value) throws IOException {
                        // For example, latitude 12.5 and longitude -3.25 become "12.5,-3.25";
                        // altitude, time and accuracy are not kept.
                        out.value(value.getLatitude() + "," + value.getLongitude());
                    }

                    @Override
                    public Location read(final JsonReader in) throws IOException {
                        // The nullSafe() wrapper deals with JSON null before this runs, so a null
                        // Location round-trips as null; the split relies on latitude coming before
                        // the comma.
                        final String[] latLng = in.nextString().split(",");
                        // The provider name is left empty; only the coordinates are restored.
                        final Location location = new Location("");
                        location.setLatitude(Double.parseDouble(latLng[0]));
                        location.setLongitude(Double.parseDouble(latLng[1]));
                        return location;
                    }
                }.nullSafe()).create();

        /**
         * Singleton style accessor/constructor.
         */
        public static StoryInfoPersistor getSingleton() {
            return singleton;
        }

        public StoryInfoPersistor() {
            // Declares StoryInfo as the Java class this persister maps to a STRING SQL column.
            super(SqlType.STRING, new Class[]{StoryInfo.class});
        }

        @Override
        public Object javaToSqlArg(final FieldType fieldType, final Object javaObject) throws SQLException {
            // Serialises the whole StoryInfo to JSON text for the column.
            return gson.toJson(javaObject);
        }

        @Override
        public Object sqlArgToJava(final FieldType fieldType, final Object sqlArg, final int columnPos) throws SQLException {
            // Rebuilds the StoryInfo from the stored JSON, so any change to StoryInfo's fields or
            // to the adapters above changes how rows written earlier are parsed.
            return gson.fromJson((String) sqlArg, StoryInfo.class);
        }
    }

}
