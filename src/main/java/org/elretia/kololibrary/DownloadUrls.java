/*
 * Holds two download URLs: the one returned as the default download URL and a 3gp URL. The values
 * travel between Android components as a Parcelable. The nested Serializer converts them to and
 * from JSON objects keyed "low" and "3gp".
 */
package org.elretia.kololibrary;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class DownloadUrls implements Parcelable {
    @SuppressWarnings("unused")
    public static final Parcelable.Creator<DownloadUrls> CREATOR = new Parcelable.Creator<DownloadUrls>() {
        @Override
        public DownloadUrls createFromParcel(Parcel source) {
            return new DownloadUrls(source);
        }

        @Override
        public DownloadUrls[] newArray(int size) {
            return new DownloadUrls[size];
        }
    };
    private String lowUrl;
    private String threeGpUrl;

    public DownloadUrls(String lowUrl, String threeGpUrl) {
        this.lowUrl = lowUrl;
        this.threeGpUrl = threeGpUrl;
    }

    /**
     * Reads in the same order writeToParcel writes, low URL first and then 3gp. Changing the order
     * in one place means changing it in the other.
     */
    public DownloadUrls(Parcel source) {
        this.lowUrl = source.readString();
        this.threeGpUrl = source.readString();
    }

    /**
     * This is the low URL. It is null when the JSON lacked a "low" key.
     */
    public String getDefaultDownloadUrl() {
        return lowUrl;
    }

    public String get3gpUrl() {
        return threeGpUrl;
    }

    /**
     * Returns a new Serializer each time. It holds no state, so instances are interchangeable.
     */
    public JsonSerializer getSerializer() {
        return new Serializer();
    }

    public void setLowUrl(String lowUrl) {
        this.lowUrl = lowUrl;
    }

    public void setThreeGpUrl(String threeGpUrl) {
        this.threeGpUrl = threeGpUrl;
    }

    public boolean isEmpty() {
        return false;
    }

    @Override
    public int describeContents() {
        // Returns 0 because the parcel holds only strings and no file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.lowUrl);
        dest.writeString(this.threeGpUrl);
    }

    public static class Serializer implements JsonDeserializer<DownloadUrls>, JsonSerializer<DownloadUrls> {
        @Override
        public JsonElement serialize(DownloadUrls downloadUrls, Type type, JsonSerializationContext jsonSerializationContext) {
            JsonObject jsonObject = new JsonObject();

            // Null and empty URLs are both left out, so an empty string read back through
            // deserialize becomes null.
            if (downloadUrls.lowUrl != null && !downloadUrls.lowUrl.isEmpty()) {
                jsonObject.addProperty("low", downloadUrls.lowUrl);
            }

            if (downloadUrls.threeGpUrl != null && !downloadUrls.threeGpUrl.isEmpty()) {
                jsonObject.addProperty("3gp", downloadUrls.threeGpUrl);
            }

            return jsonObject;
        }

        @Override
        public DownloadUrls deserialize(JsonElement jsonElement, Type type, JsonDeserializationContext jsonDeserializationContext) throws JsonParseException {
            // Gson's getAsJsonObject throws IllegalStateException when the element is not a JSON
            // object.
            JsonObject jsonObject = jsonElement.getAsJsonObject();

            // A missing key gives null, and the constructor accepts null for either URL.
            String lowUrl = jsonObject.has("low") ? jsonObject.get("low").getAsString() : null;
            String threeGpUrl = jsonObject.has("3gp") ? jsonObject.get("3gp").getAsString() : null;

            return new DownloadUrls(lowUrl, threeGpUrl);
        }
    }
}
