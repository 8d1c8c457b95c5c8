/*
 * Describes one playable or downloadable media item: its name and id, a media type, the service it
 * came from, per-service details (a KoloDbt or KoloDratevan), download and stream URLs, a session
 * id and an authorization setting. It can be built from asset details, from a JFTitle, from a
 * Parcel or by copying another item. It is converted to and from Parcels and to and from JSON
 * through KoloMediaSerializer, which uses the static helpers to map the type, service and
 * authorization codes to strings and back. Codes that are not recognized become the UNKNOWN or
 * OTHER values.
 */
package org.elretia.kololibrary.configuration;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.gartatix.common.Util;
import com.gartatix.common.dratevan.TranslatorUtilities;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.elretia.kololibrary.DownloadUrls;
import org.elretia.kololibrary.GlobalResources;
import org.elretia.kololibrary.dratevan.JFTitle;

public class KoloMedia implements Parcelable
{

    /**
     * Service codes that appear as strings in JSON; the constructors also use -1 for a service
     * that was never set, and that value serializes as "unknown".
     */
    public static final int SERVICE_UNKNOWN = 0;
    public static final int SERVICE_DRATEVAN = 1;
    public static final int SERVICE_DBT = 2;

    /**
     * Media type codes; -1, like TYPE_UNKNOWN, is written to JSON as "unknown".
     */
    public static final int TYPE_UNKNOWN = 0;
    public static final int TYPE_AUDIO = 1;
    public static final int TYPE_VIDEO = 2;
    public static final int TYPE_DOCUMENT = 3;
    public static final int TYPE_HTML = 4;

    /**
     * Authorization codes, parsed case-insensitively by authorizationTypeFromString.
     */
    public static final int AUTHORIZATION_TYPE_OTHER = 0;
    public static final int AUTHORIZATION_TYPE_NONE = 1;
    public static final int AUTHORIZATION_TYPE_HIDDEN_UNLESS_ACTIVATED = 2;

    public String name;
    public String id;
    public int mediaType;
    public int service;
    public String languageName;
    public KoloDbt dbt;
    public KoloDratevan dratevan;
    public DownloadUrls downloadUrls;
    public List<String> streamUrls;
    public String thumbnailUrl;
    /**
     * Read and written only through getSessionId and setSessionId outside the constructors.
     */
    private String mSessionId;
    public int authorizationType;
    public String authorizationKey;

    /**
     * mediaType and service start at -1, not at the UNKNOWN constants; both are written to JSON as
     * "unknown" and read back as 0.
     */
    public KoloMedia()
    {
        name         = null;
        id           = null;
        mediaType    = -1;
        service      = -1;
        languageName = null;
        dbt          = null;
        dratevan     = null;
        downloadUrls = null;
        streamUrls = null;
        thumbnailUrl = null;
        mSessionId = null;
        authorizationType = AUTHORIZATION_TYPE_OTHER;
        authorizationKey = null;
    }

    /**
     * Field order must mirror writeToParcel. The list is created first because readStringList
     * fills an existing list.
     */
    public KoloMedia(Parcel parcel)
    {
        this.name = parcel.readString();
        this.id = parcel.readString();
        this.mediaType =parcel.readInt();
        this.service =parcel.readInt();
        this.languageName = parcel.readString();
        this.dbt = parcel.readParcelable(KoloDbt.class.getClassLoader());
        this.dratevan = parcel.readParcelable(KoloDratevan.class.getClassLoader());
        this.downloadUrls = parcel.readParcelable(DownloadUrls.class.getClassLoader());
        this.streamUrls = new ArrayList<>();
        parcel.readStringList(this.streamUrls);
        this.thumbnailUrl = parcel.readString();
        this.mSessionId = parcel.readString();
        this.authorizationType = parcel.readInt();
        this.authorizationKey = parcel.readString();
    }

    /**
     * The thumbnail comes from the asset's mobileCinematicHighUrl; streamUrls stays null and the
     * authorization type stays OTHER.
     */
    public KoloMedia(GlobalResources.AssetDetails details, int mediaType,
            int service, KoloDbt dbt, KoloDratevan dratevan)
    {
        this();
        this.name = details.name;
        this.id = details.refId;
        this.mediaType = mediaType;
        this.service = service;
        this.languageName = details.languageName;
        this.dbt = dbt;
        this.dratevan = dratevan;
        this.downloadUrls = details.downloadUrls;
        this.thumbnailUrl = details.mobileCinematicHighUrl;
        this.mSessionId = details.sessionId;
    }

    /**
     * Any title type other than document, audio or html becomes TYPE_VIDEO here, while
     * typeIntFromString would give TYPE_UNKNOWN for the same string.
     */
    public KoloMedia(JFTitle title)
    {
        this();
        this.name = title.titleName;
        this.id = title.refId;
        if (title.type.equals("document"))
        {
            this.mediaType = TYPE_DOCUMENT;
        }
        else if (title.type.equals("audio"))
        {
            this.mediaType = TYPE_AUDIO;
        }
        else if (title.type.equals("html"))
        {
            this.mediaType = TYPE_HTML;
        }
        else
        {
            this.mediaType = TYPE_VIDEO;
        }
        // Kept at -1 even though dratevan is filled, so JSON records the service as "unknown".
        this.service = -1;
        this.languageName = title.languageName;
        this.dbt = null;
        // The session id is taken from the default download URL; without download URLs it stays
        // null.
        if (title.downloadUrls != null)
        {
            this.mSessionId = TranslatorUtilities.getSessionId(title.downloadUrls.getDefaultDownloadUrl());
        }
        this.dratevan = new KoloDratevan(title);
        this.downloadUrls = title.downloadUrls;
        this.streamUrls = title.playerCodes;
        this.thumbnailUrl = title.thumbnailUrl;
        this.authorizationType = authorizationTypeFromString(title.authorizationType);
        this.authorizationKey = title.authorizationKey;
    }

    /**
     * Shallow copy: dbt, dratevan, downloadUrls and streamUrls are shared with other, not
     * duplicated.
     */
    public KoloMedia(KoloMedia other)
    {
        this.name = other.name;
        this.id = other.id;
        this.mediaType = other.mediaType;
        this.service = other.service;
        this.languageName = other.languageName;
        this.dbt = other.dbt;
        this.dratevan = other.dratevan;
        this.downloadUrls = other.downloadUrls;
        this.streamUrls = other.streamUrls;
        this.thumbnailUrl = other.thumbnailUrl;
        this.setSessionId(other.getSessionId());
        this.authorizationType = other.authorizationType;
        this.authorizationKey = other.authorizationKey;
    }

    @Override
    public String toString()
    {
        Parcel parcel = Parcel.obtain();
        writeToParcel(parcel, 0);
        // Only the scalar fields and the default download URL appear in the text; the service
        // details, stream URLs, session id and authorization are left out.
        return String.format(
                "Name: %s, id: %s, mediaType: %d, service: %d, languageName: %s, default downloadUrl: %s, thumbnail: %s",
                name, id, mediaType, service, languageName, downloadUrls != null ? downloadUrls.getDefaultDownloadUrl() : null, thumbnailUrl);
    }

    /**
     * Nested parcelables are written with flags 0 and may be null; the parcel constructor reads
     * the fields back in this same order.
     */
    @Override
    public void writeToParcel(Parcel dest, int f)
    {
        dest.writeString(this.name);
        dest.writeString(this.id);
        dest.writeInt(this.mediaType);
        dest.writeInt(this.service);
        dest.writeString(this.languageName);
        dest.writeParcelable(this.dbt, 0);
        dest.writeParcelable(this.dratevan, 0);
        dest.writeParcelable(this.downloadUrls, 0);
        dest.writeStringList(this.streamUrls);
        dest.writeString(this.thumbnailUrl);
        dest.writeString(this.mSessionId);
        dest.writeInt(this.authorizationType);
        dest.writeString(this.authorizationKey);
    }

    public int describeContents()
    {
        return 0;
    }

    public static final Parcelable.Creator<KoloMedia> CREATOR = new Parcelable.Creator<KoloMedia>()
    {
        public KoloMedia createFromParcel(Parcel in)
        {
            return new KoloMedia(in);
        }

        public KoloMedia[] newArray(int size)
        {
            return new KoloMedia[size];
        }
    };

    /**
     * Only HTML media are excluded, so unknown and unset types count as downloadable.
     */
    public boolean isDownloadable()
    {
        return mediaType != TYPE_HTML;
    }

    /**
     * Maps KoloMedia to a JSON object with snake_case keys and back. The authorization type and
     * key are not written, so a deserialized item gets the defaults OTHER and null.
     */
    public static class KoloMediaSerializer implements JsonDeserializer<KoloMedia>, JsonSerializer<KoloMedia>
    {
        @Override
        public JsonElement serialize(KoloMedia koloMedia, Type typeOfSrc, JsonSerializationContext context)
        {
            JsonObject o = new JsonObject();

            o.addProperty("name", koloMedia.name);
            o.addProperty("id", koloMedia.id);
            o.addProperty("media_type", KoloMedia.typeStringFromInt(koloMedia.mediaType));
            o.addProperty("service", KoloMedia.serviceStringFromInt(koloMedia.service));
            o.addProperty("language", koloMedia.languageName);

            // The key is left out when there are no URLs; deserialize then tries the single
            // "download_url" key.
            if (koloMedia.downloadUrls != null && !koloMedia.downloadUrls.isEmpty())
            {
                JsonElement downloadUrlsElement = koloMedia.downloadUrls.getSerializer().serialize(koloMedia.downloadUrls, koloMedia.downloadUrls.getClass(), context);
                o.add("download_urls", downloadUrlsElement);
            }
            // Always added, even when streamUrls is null.
            JsonElement streamUrlsElement = context.serialize(koloMedia.streamUrls);
            o.add("stream_urls", streamUrlsElement);
            o.addProperty("thumbnail_url", koloMedia.thumbnailUrl);

            o.addProperty("session_id", koloMedia.getSessionId());

            o.add("dbt", context.serialize(koloMedia.dbt, KoloDbt.class));
            o.add("dratevan", context.serialize(koloMedia.dratevan, KoloDratevan.class));

            return o;
        }

        @Override
        public KoloMedia deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException
        {
            // The object is created before anything is parsed, so after an exception the partly
            // filled item is returned rather than null.
            KoloMedia koloMedia = null;
            try
            {
                koloMedia = new KoloMedia();
                JsonObject obj = json.getAsJsonObject();

                koloMedia.name = Util.jsonGetAsStringOrNull(obj, "name");
                try
                {
                    koloMedia.id = Util.jsonGetAsStringOrNull(obj, "id");
                }
                catch (UnsupportedOperationException e)
                {
                    // id is not a plain string; leave it unset
                }
                // Missing or invalid values give TYPE_UNKNOWN and SERVICE_UNKNOWN (0), so an item
                // written with -1 reads back as 0.
                koloMedia.mediaType = KoloMedia.typeIntFromString(obj.get("media_type"));
                koloMedia.service = KoloMedia.serviceIntFromString(obj.get("service"));
                koloMedia.languageName = Util.jsonGetAsStringOrNull(obj, "language");
                koloMedia.thumbnailUrl = Util.jsonGetAsStringOrNull(obj, "thumbnail_url");
                if (obj.has("download_urls"))
                {
                    DownloadUrls.Serializer serializer = new DownloadUrls.Serializer();
                    koloMedia.downloadUrls = serializer.deserialize(obj.get("download_urls"), DownloadUrls.class, context);
                }
                else
                {
                    // A single URL under "download_url" becomes a DownloadUrls with a null second
                    // argument; an empty string leaves downloadUrls null.
                    String downloadUrl = Util.jsonGetAsStringOrNull(obj, "download_url");
                    if(downloadUrl != null && !downloadUrl.isEmpty())
                    {
                        koloMedia.downloadUrls = new DownloadUrls(downloadUrl, null);
                    }
                }

                if (obj.has("stream_urls")) {
                    // Deserialized as a raw ArrayList, so the element types come from Gson's
                    // default handling.
                    koloMedia.streamUrls = context.deserialize(obj.get("stream_urls"), ArrayList.class);
                }

                koloMedia.setSessionId(Util.jsonGetAsStringOrNull(obj, "session_id"));

                koloMedia.dbt = (KoloDbt) Util.jsonGetAsObjectOrNull(obj, "dbt", KoloDbt.class, context);
                koloMedia.dratevan = (KoloDratevan) Util.jsonGetAsObjectOrNull(obj, "dratevan", KoloDratevan.class, context);
            }
            catch (Exception e)
            {
                Log.e("Kolo", "Caught exception decoding KoloMedia: " +
                        ((koloMedia != null && koloMedia.name != null) ? koloMedia.name : "") + e.getMessage());
                e.printStackTrace();
            }
            return koloMedia;
        }
    }
    
    /**
     * Returns TYPE_UNKNOWN when Util.isValid rejects the element; otherwise it reads the element
     * as a string and uses the String overload.
     */
    public static int typeIntFromString(JsonElement je)
    {
        if (Util.isValid(je))
        {
            String s = je.getAsString();
            return typeIntFromString(s);
        }
        else
        {
            return TYPE_UNKNOWN;
        }
    }

    /**
     * Matching ignores case, so "HIDDENUNLESSACTIVATED" gives 2. Other text gives OTHER, while a
     * string that Util.isValid rejects gives NONE.
     */
    public static int authorizationTypeFromString(String authorizationType)
    {
        if (Util.isValid(authorizationType))
        {
            switch (authorizationType.toLowerCase(Locale.US))
            {
                case "hiddenunlessactivated":
                    return AUTHORIZATION_TYPE_HIDDEN_UNLESS_ACTIVATED;
                case "none":
                    return AUTHORIZATION_TYPE_NONE;
                default:
                    return AUTHORIZATION_TYPE_OTHER;
            }
        }
        return AUTHORIZATION_TYPE_NONE;
    }

    /**
     * Matching is exact and case-sensitive: "Audio" is logged and gives TYPE_UNKNOWN, because the
     * default branch falls through to the final return.
     */
    public static int typeIntFromString(String s)
    {
        if (Util.isValid(s))
        {
            switch (s)
            {
                case "audio":
                    return TYPE_AUDIO;
                case "video":
                    return TYPE_VIDEO;
                case "document":
                    return TYPE_DOCUMENT;
                case "html":
                    return TYPE_HTML;
                default:
                    Log.e("KoloMedia", "typeIntFromString Unknown: " + s);
            }
        }
        return TYPE_UNKNOWN;
    }

    /**
     * Inverse of typeIntFromString; any other code, including -1, is logged and gives "unknown".
     */
    public static String typeStringFromInt(int m) {
        switch (m)
        {
            case TYPE_AUDIO:
                return "audio";
            case TYPE_VIDEO:
                return "video";
            case TYPE_DOCUMENT:
                return "document";
            case TYPE_HTML:
                return "html";
            default:
                Log.e("KoloMedia", "typeStringFromInt Unknown: " + m);
                return "unknown";
        }
    }

    /**
     * Each pattern is a plain word, so matches acts as a whole-string comparison: "dbt" gives 2,
     * while "dbt2" or "DBT" give SERVICE_UNKNOWN.
     */
    public static int serviceIntFromString(JsonElement je) {

        if (Util.isValid(je)) {
            String s = je.getAsString();
            if (Util.isValid(s)) {
                if (s.matches("dratevan")) {
                    return SERVICE_DRATEVAN;
                }
                else if (s.matches("dbt")) {
                    return SERVICE_DBT;
                }
            }
        }

        return SERVICE_UNKNOWN;
    }

    /**
     * Any code other than the two known services, including -1 and 0, gives "unknown".
     */
    public static String serviceStringFromInt(int s) {

        String result;

        switch (s) {

            case SERVICE_DRATEVAN:

                result = "dratevan";
                break;

            case SERVICE_DBT:

                result = "dbt";
                break;

            default:

                result = "unknown";
                break;
        }

        return result;
    }

    /**
     * Produces strings that authorizationTypeFromString maps back to the same code, because it
     * ignores case.
     */
    public static String authorizationTypeStringFromInt(int t)
    {
        String result;

        switch (t) {

            case AUTHORIZATION_TYPE_HIDDEN_UNLESS_ACTIVATED:

                result = "HiddenUnlessActivated";
                break;

            case AUTHORIZATION_TYPE_NONE:

                result = "None";
                break;

            default:

                result = "Other";
                break;
        }

        return result;
    }

    /**
     * Final, so a subclass cannot change what the copy constructor runs when it calls this.
     */
    public final void setSessionId(String sessionId)
    {
        mSessionId = sessionId;
    }

    public final String getSessionId()
    {
        return mSessionId;
    }
}
