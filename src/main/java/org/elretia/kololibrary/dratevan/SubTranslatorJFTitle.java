/*
 * Gives the Dratevan translator a factory for empty JFTitles and handles the fields that need more
 * than copying one JSON string. translateSpecialCaseField answers true for each field it has
 * filled and false for the rest. The language name passed to the constructor is the fallback when
 * an item carries an empty one. No item as a whole gets special handling.
 */
package org.elretia.kololibrary.dratevan;

import android.content.Context;

import com.gartatix.common.dratevan.PlayerCodeSelector;
import com.gartatix.common.dratevan.SubTranslator;
import com.gartatix.common.dratevan.TranslatorUtilities;

import org.elretia.kololibrary.DownloadUrls;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds JFTitles for Translator.parseDratevanJson and fills the fields that are not plain JSON
 * strings: downloadUrls ({"low", "3gp"}), playerCodes, thumbnailUrl and languageName.
 */
public class SubTranslatorJFTitle implements SubTranslator<JFTitle> {

    /**
     * Fallback language name, used only when an item's own languageName is empty.
     */
    private final String languageName;

    public SubTranslatorJFTitle(Context context, String languageName, int languageId) {
        this.languageName = languageName;
    }

    @Override
    public JFTitle newObject() {
        return new JFTitle();
    }

    @Override
    public boolean translateSpecialCaseField(String resource, JSONObject item, JFTitle title, String fieldName) throws JSONException {
        // Without a downloadUrls object the title still gets a DownloadUrls, with low "" and 3gp
        // null.
        if (fieldName.equals("downloadUrls")) {
            JSONObject urls = item.optJSONObject("downloadUrls");
            String low = urls != null ? TranslatorUtilities.getString(urls, "low") : "";
            // An absent or JSON-null "3gp" member becomes Java null rather than being read as a
            // string.
            String threeGp = urls != null && !urls.isNull("3gp") ? urls.getString("3gp") : null;
            title.downloadUrls = new DownloadUrls(low, threeGp);
            return true;
        } else if (fieldName.equals("playerCodes")) {
            title.playerCodes = PlayerCodeSelector.getPlayerCodes(item);
            return true;
        } else if (fieldName.equals("thumbnailUrl")) {
            title.thumbnailUrl = getThumbnailUrl(item);
            return true;
        } else if (fieldName.equals("languageName")) {
            String name = TranslatorUtilities.getString(item, "languageName");
            title.languageName = name.isEmpty() ? languageName : name;
            return true;
        }
        // Any other field name answers false and is left to the caller.
        return false;
    }

    @Override
    public boolean translateSpecialCaseItem(String resource, JFTitle title, JSONObject item) throws JSONException {
        return false;
    }

    /**
     * The "Mobile cinematic high" box art, else the low one (all that offline titles carry), else "".
     */
    private static String getThumbnailUrl(JSONObject item) throws JSONException {
        // Without a boxArtUrls array the title gets "" and no box art is examined.
        JSONArray boxArtUrls = item.optJSONArray("boxArtUrls");
        if (boxArtUrls == null) {
            return "";
        }
        String url = TranslatorUtilities.getBoxArtUrlHigh(item);
        // The loop runs only while no URL has been found, so the high art wins, and among low
        // entries the first whose type matches case-insensitively is taken; an entry without a
        // "url" object throws JSONException to the caller.
        for (int i = 0; i < boxArtUrls.length() && url.isEmpty(); i++) {
            JSONObject boxArt = boxArtUrls.getJSONObject(i).getJSONObject("url");
            if (TranslatorUtilities.getString(boxArt, "type").equalsIgnoreCase("Mobile cinematic low")) {
                url = TranslatorUtilities.getString(boxArt, "uri");
            }
        }
        return url;
    }
}
