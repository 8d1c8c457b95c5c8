/*
 * Describes a country in two JSON forms. Configuration JSON builds it from CountryId and enabled
 * languages through the two-argument constructor. A country list document has the form
 * {"countries":[{"country":{...}}]} and is handled by Gson with KoloCountrySerializer. Utils
 * parses and writes the list form, and countryListToJson produces what getCountryListFromJSON
 * reads back. The serializer writes the summary fields and leaves enabledLanguages out, so the
 * list form never carries languages.
 */
package org.elretia.kololibrary.configuration;

import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.gartatix.common.Util;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

public class KoloCountry {
    public String countryId;
    public String name;
    public String continentName = null;
    /**
     * Boxed types so that a count or coordinate left unset stays null, not zero.
     */
    public Integer languageCount = null;
    public Integer languageCountHavingMedia = null;
    public Float countryLongitude = null;
    public Float countryLatitude = null;
    public KoloLanguage[] enabledLanguages;

    public KoloCountry(){

    }

    public KoloCountry(String countryId, KoloLanguage[] enabledLanguages) {
        this.countryId = countryId;
        this.enabledLanguages = enabledLanguages;
    }

    public static class Utils {
        public static ArrayList<KoloCountry> getCountryListFromJSON(String jsonDoc) throws ParseException{
            // Throws ParseException for invalid JSON, and ClassCastException if the top level is
            // not an object.
            return getCountryListFromJSON((JSONObject) new JSONParser().parse(jsonDoc));
        }
        /**
         * Each list entry must be an object whose "country" member is an object. That member is
         * written back to text with json-simple and read again by Gson through
         * KoloCountrySerializer. A missing "countries" array makes the loop fail with a
         * NullPointerException.
         */
        public static ArrayList<KoloCountry> getCountryListFromJSON( JSONObject jsonObject){
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(KoloCountry.class, new KoloCountrySerializer());
            Gson gson = gsonBuilder.create();
            JSONArray jsonCountriesArray = (JSONArray) jsonObject.get("countries");
            ArrayList<KoloCountry> countries = new ArrayList<>();
            for(Iterator iterator = jsonCountriesArray.listIterator(); iterator.hasNext();)
            {
                JSONObject jsonCountryObject = (JSONObject) iterator.next();
                KoloCountry tempCountry = gson.fromJson(((JSONObject) jsonCountryObject.get("country")).toJSONString(), KoloCountry.class);
                countries.add(tempCountry);
            }
            return countries;
        }

        public static String countryListToJson(List<KoloCountry> countries){
            GsonBuilder gsonBuilder = new GsonBuilder();
            gsonBuilder.registerTypeAdapter(KoloCountry.class, new KoloCountrySerializer());
            Gson gson = gsonBuilder.create();

            JsonObject jsonTree = new JsonObject();
            // The array is added first and then fetched back by name, so the loop appends to the
            // array that is part of the tree.
            jsonTree.add("countries",new JsonArray());
            JsonArray treeArray = jsonTree.getAsJsonArray("countries");
            for(KoloCountry country : countries){
                JsonObject jsonObject = new JsonObject();
                jsonObject.add("country",gson.toJsonTree(country));
                treeArray.add(jsonObject);
            }
            return jsonTree.toString();
        }

        /**
         * Orders countries by name with case-sensitive String.compareTo, so "Zambia" sorts before
         * "angola"; every name must be non-null.
         */
        public static class CountriesComparator implements Comparator<KoloCountry> {
            @Override
            public int compare(KoloCountry lhs, KoloCountry rhs) {
                return lhs.name.compareTo(rhs.name);
            }
        }

    }



    public static class KoloCountrySerializer implements JsonDeserializer<KoloCountry>, JsonSerializer<KoloCountry>{

        @Override
        public JsonElement serialize(KoloCountry src, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jsonObject = new JsonObject();
            // countryId is written under "countryCode", which is the key deserialize reads it
            // from.
            jsonObject.addProperty("countryCode",src.countryId);
            jsonObject.addProperty("name",src.name);
            jsonObject.addProperty("continentName",src.continentName);
            jsonObject.addProperty("languageCount",src.languageCount);
            jsonObject.addProperty("languageCountHavingMedia",src.languageCountHavingMedia);
            jsonObject.addProperty("countryLongitude",src.countryLongitude);
            jsonObject.addProperty("countryLatitude",src.countryLatitude);
            return jsonObject;
        }

        @Override
        public KoloCountry deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            KoloCountry countryResult = null;
            try {
                countryResult = new KoloCountry();
                JsonObject jsonObject = json.getAsJsonObject();

                countryResult.countryId = Util.jsonGetAsStringOrNull(jsonObject, "countryCode");
                countryResult.name = Util.jsonGetAsStringOrNull(jsonObject, "name");
                countryResult.continentName = Util.jsonGetAsStringOrNull(jsonObject,"continentName");
                countryResult.languageCount = Integer.valueOf(Util.jsonGetAsStringOrNull(jsonObject,"languageCount"));
                countryResult.languageCountHavingMedia = Integer.valueOf(Util.jsonGetAsStringOrNull(jsonObject,"languageCountHavingMedia"));
                countryResult.countryLongitude = Float.valueOf(Util.jsonGetAsStringOrNull(jsonObject,"countryLongitude"));
                countryResult.countryLatitude = Float.valueOf(Util.jsonGetAsStringOrNull(jsonObject,"countryLatitude"));
            }catch(Exception e){
                Log.e("Kolo", "Caught exception decoding KoloCountry: " + e.getMessage());
                e.printStackTrace();
            }
            return countryResult;
        }

    }
}
