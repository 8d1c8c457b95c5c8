/*
 * Describes one language (id, names, ISO code, speaker count, preview audio) and carries it across
 * Android Parcels. Fallback languages are looked up lazily: the first call to hasFallbackLanguages
 * or getFallbackLanguageIDs reads the associatedLanguages.json asset and caches the result, unless
 * setHasFallbackLanguages has already marked the lookup as done. The fallback fields are not
 * parcelled, so an unparcelled copy repeats the asset lookup. SpeakersComparator orders languages
 * by speaker count, largest first.
 */
package org.elretia.kololibrary.configuration;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;
import android.util.Log;

import java.io.IOException;
import java.util.Comparator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.elretia.kololibrary.GlobalResources;

public class KoloLanguage implements Parcelable
{
    public int languageId;
    public String name;
    public String nameNative;
    public String isoCode;
    public String description;
    public Integer speakers;
    public String audioPreviewUrl;

    /**
     * Filled by checkFallbackLanguages or setHasFallbackLanguages; both stay at their defaults
     * (false and null) until one of them runs.
     */
    private boolean hasFallbackLanguages;
    private int[] fallbackLanguageIds;

    /**
     * Once true, checkFallbackLanguages no longer reads the asset.
     */
    private boolean checkedFallbackLanguages = false;

    /**
     * languageId is left at 0 here; the int constructor sets it.
     */
    public KoloLanguage()
    {
        name         = null;
        nameNative   = null;
        isoCode      = null;
        description  = null;
        speakers     = null;
        audioPreviewUrl = null;
        checkedFallbackLanguages = false;
    }

    public KoloLanguage(int languageId)
    {
        this();
        this.languageId = languageId;
    }

    /**
     * Reads in the same order writeToParcel writes; the fallback fields are not in the parcel, so
     * this copy starts with the lookup not done.
     */
    private KoloLanguage(Parcel parcel)
    {
        this.languageId = parcel.readInt();
        this.name = parcel.readString();
        this.nameNative = parcel.readString();
        this.isoCode = parcel.readString();
        this.description = parcel.readString();
        // readValue pairs with writeValue so a null speaker count survives the round trip.
        this.speakers = (Integer)parcel.readValue(Integer.class.getClassLoader());
        this.audioPreviewUrl = parcel.readString();
    }

    public static final Parcelable.Creator<KoloLanguage> CREATOR = new Parcelable.Creator<KoloLanguage>()
    {
        public KoloLanguage createFromParcel(Parcel in)
        {
            return new KoloLanguage(in);
        }

        public KoloLanguage[] newArray(int size)
        {
            return new KoloLanguage[size];
        }
    };

    public int describeContents() { return 0; }

    /**
     * Sorts descending: with a.speakers 100 and b.speakers 500 the result is 400, so a comes after
     * b.
     */
    public static class SpeakersComparator implements Comparator<KoloLanguage>
    {
        @Override
        public int compare(KoloLanguage a, KoloLanguage b)
        {
            return b.speakers - a.speakers;
        }
    }

    /**
     * Marks the lookup as done without reading the asset, so fallbackLanguageIds keeps whatever it
     * held before (null if never loaded).
     */
    public void setHasFallbackLanguages(boolean value)
    {
        checkedFallbackLanguages = true;
        hasFallbackLanguages = value;
    }

    public boolean hasFallbackLanguages(Context context)
    {
        checkFallbackLanguages(context);
        return hasFallbackLanguages;
    }
    public int[] getFallbackLanguageIDs(Context context)
    {
        checkFallbackLanguages(context);
        return fallbackLanguageIds;
    }

    /**
     * For languageId 42 and an asset of {"associatedLanguages":{"42":[7,9]}}, this sets
     * hasFallbackLanguages to true and fallbackLanguageIds to [7, 9]. If the id has no key, both
     * fields keep their current values. On a read or parse error the flag stays false, so the next
     * call tries the asset again.
     */
    private void checkFallbackLanguages(Context context)
    {
        if (!checkedFallbackLanguages)
        {
            context.getAssets();
            try
            {
                String associatedLanguagesAsset = GlobalResources.loadTextAsset(context, "files/associatedLanguages.json");
                JSONObject languageObject = new JSONObject(associatedLanguagesAsset);
                JSONObject associatedLanguages = languageObject.getJSONObject("associatedLanguages");
                if (associatedLanguages.has(String.valueOf(this.languageId)))
                {
                    hasFallbackLanguages = true;
                    JSONArray languageArray = associatedLanguages.getJSONArray(String.valueOf(this.languageId));
                    fallbackLanguageIds = new int[languageArray.length()];
                    for (int i = 0; i < fallbackLanguageIds.length; i++)
                    {
                        fallbackLanguageIds[i] = languageArray.getInt(i);
                    }
                }
                checkedFallbackLanguages = true;
            }
            catch (IOException e)
            {
                Log.e("Kolo", "Error reading associated languages file", e);
            }
            catch (JSONException e)
            {
                Log.e("Kolo", "Couldn't parse associated languages json", e);
            }
        }
    }
    
    /**
     * Two languages match when their languageId values are equal; no other field is compared.
     */
    public boolean equals(KoloLanguage otherLanguage)
    {
        return otherLanguage.languageId == this.languageId;
    }

    public String toString()
    {
        return name;
    }

    @Override
    public void writeToParcel(Parcel dest, int f)
    {
        dest.writeInt(languageId);
        dest.writeString(name);
        dest.writeString(nameNative);
        dest.writeString(isoCode);
        dest.writeString(description);
        // writeValue is used because speakers is a nullable Integer.
        dest.writeValue(speakers);
        dest.writeString(audioPreviewUrl);
    }
}
