// Stand-in for json-simple's parser (the served jar is replaced by this package): gson reads the text, which comes back as JSONObject, JSONArray, String, Long, Double, Boolean or null.
package org.json.simple.parser;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.MalformedJsonException;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.EOFException;
import java.io.IOException;
import java.io.Reader;
import java.io.StringReader;
import java.util.Map;

/**
 * Unlike json-simple's parser, this class has no reset, no getPosition and no ContainerFactory or
 * ContentHandler overloads of parse. Only the two plain parse methods exist.
 */
public class JSONParser {
    private static final Gson GSON = new Gson();

    public Object parse(String text) throws ParseException {
        try {
            return parse(new StringReader(text));
        } catch (IOException e) {
            throw new ParseException(e);
        }
    }

    public Object parse(Reader in) throws IOException, ParseException {
        JsonReader reader = new JsonReader(in);
        try {
            JsonElement element = GSON.getAdapter(JsonElement.class).read(reader);
            if (reader.peek() != JsonToken.END_DOCUMENT) {
                throw new ParseException("unexpected text after the JSON value");
            }
            return convert(element);
        } catch (MalformedJsonException | EOFException | IllegalStateException | NumberFormatException e) {
            // A failure comes back as a wrapped cause, without the error type and position that
            // json-simple's ParseException carries.
            throw new ParseException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static Object convert(JsonElement element) {
        if (element.isJsonObject()) {
            JSONObject object = new JSONObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                object.put(entry.getKey(), convert(entry.getValue()));
            }
            return object;
        }
        if (element.isJsonArray()) {
            JSONArray array = new JSONArray();
            for (JsonElement item : element.getAsJsonArray()) {
                array.add(convert(item));
            }
            return array;
        }
        if (element.isJsonNull()) {
            return null;
        }
        JsonPrimitive primitive = element.getAsJsonPrimitive();
        if (primitive.isBoolean()) {
            return primitive.getAsBoolean();
        }
        if (primitive.isString()) {
            return primitive.getAsString();
        }
        String number = primitive.getAsString();
        return number.contains(".") || number.contains("e") || number.contains("E")
                ? (Object) Double.valueOf(number) : (Object) Long.valueOf(number);
    }
}
