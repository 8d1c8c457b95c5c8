/*
 * Keeps one process-wide map from text to its translation, built from the "translations"
 * string-array resource whose entries hold a key and a value separated by "||". init builds the
 * instance only on the first call, reinit always rebuilds it, and getInstance returns null until
 * one of them has run. translate returns the mapped value, or the input itself when there is no
 * entry.
 */
package org.elretia.kololibrary;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class TextTranslator {
    private static final String translationTextSeparator = "\\|\\|";
    Context context;
    Map<String, String> textToTranslationMap = null;

    private static TextTranslator instance;

    private TextTranslator(Context context) {
        this.context = context;
        loadTranslation();
    }

    private void loadTranslation() {
        String[] translationArray = context.getResources().getStringArray(R.array.translations);
        if (translationArray != null) {
            textToTranslationMap = Utils.getKeyValuePairsFromStringArray(translationArray);
        } else {
            textToTranslationMap = new HashMap<>();
        }
    }

    public static void init(Context context) {
        if (instance == null) {
            reinit(context);
        }
    }

    public static void reinit(Context context) {
        // The application context is kept, so the singleton does not hold on to an activity passed
        // in by the caller.
        instance = new TextTranslator(context.getApplicationContext());
    }

    public static TextTranslator getInstance() {
        return instance;
    }

    public String translate(String text) {
        // Throws if called before init or reinit, because the instance and its map only exist
        // after construction.
        String translation = textToTranslationMap.get(text);
        if (translation != null) {
            return translation;
        } else {
            return text;
        }
    }
}
