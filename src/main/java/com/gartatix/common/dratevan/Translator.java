/*
 * Turns a JSON document into a list of objects by reflection. Each array element is unwrapped by
 * resourceName, and each public field of an object from the SubTranslator gets the member of the
 * same name as a string, converted to int or boolean when the field type needs it. The
 * SubTranslator can take over any field and gets one last call per item.
 */
package com.gartatix.common.dratevan;

import com.gartatix.common.Util;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Fills objects from Dratevan JSON by matching public field names to JSON member names.
 */
public class Translator {
    static final Logger logger = LoggerFactory.getLogger(Translator.class);

    /**
     * Convert the Dratevan JSON data into a list of objects created by the SubTranslator,
     * filling their public fields from the matching JSON fields.
     *
     * @param contentKey The JSON data
     * @return List<T>
     * @throws JSONException
     */
    public static <T> List<T> parseDratevanJson(SubTranslator<T> st, String resource, String contentKey, String arrayName, String resourceName) throws JSONException {
        JSONArray jsonArray;

        JSONObject jsonRoot = new JSONObject(contentKey);
        jsonArray = jsonRoot.getJSONArray(arrayName);

        List<T> items = new ArrayList<T>();
        JSONObject item;
        T newObj;
        for (int i = 0; i < jsonArray.length(); i++) {
            // Each element is read as a string and parsed again, so each element must be a JSON
            // object.
            String objectString = jsonArray.getString(i);
            JSONObject rootItemArrayContent = new JSONObject(objectString);
            item = rootItemArrayContent.optJSONObject(resourceName);
            // Elements without that object member are logged and skipped, so the list can be
            // shorter than the array.
            if (item == null) {
                logger.error("parseDratevanJson Resource: {}, JSON: {}", resource, objectString);
            } else {
                newObj = st.newObject();
                items.add(newObj);

                Field[] fields = newObj.getClass().getFields();
                for (Field f : fields) {
                    String fieldName = f.getName();
                    Object fieldObject;
                    try {
                        // Fields whose JSON name differs from the member name
                        String nameToTranslate = fieldName;
                        if (fieldName.equals("titleName")) {
                            nameToTranslate = "name";
                        } else if (resource.equals("getLanguagesRefidsByTitle") && fieldName.equals("refId")) {
                            nameToTranslate = "refid";
                        }
                        // A missing or null member gives "", which the conversions below turn into
                        // 0 or false.
                        fieldObject = TranslatorUtilities.getString(item, nameToTranslate);
                        // A long field gets a boxed Integer, which Field.set widens; for example
                        // "42" sets 42 and "abc" sets 0.
                        if (f.getType().equals(int.class) || f.getType().equals(long.class)) {
                            fieldObject = Util.toInteger((String) fieldObject);
                        } else if (f.getType().equals(boolean.class)) {
                            fieldObject = Util.toBoolean((String) fieldObject);
                        }

                        // Returning true skips the reflective set, so the hook must assign the
                        // field itself.
                        if (!st.translateSpecialCaseField(resource, item, newObj, fieldName)) {
                            f.set(newObj, fieldObject);
                        }
                    } catch (SecurityException e) {
                        // Only these three are caught per field; a JSONException from the hook
                        // ends the whole parse.
                        logger.warn("Unable to set field {} for getTitlesByKeyword.", fieldName, e);
                    } catch (IllegalArgumentException e) {
                        logger.warn("Unable to set field {} for getTitlesByKeyword.", fieldName, e);
                    } catch (IllegalAccessException e) {
                        logger.warn("Unable to set field {} for getTitlesByKeyword.", fieldName, e);
                    }
                }
                // Its boolean result is ignored.
                st.translateSpecialCaseItem(resource, newObj, item);
            }
        }

        return items;
    }
}
