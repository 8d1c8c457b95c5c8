package com.gartatix.common.dratevan;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Supplies new instances and per-resource overrides to Translator.parseDratevanJson.
 */
public interface SubTranslator<T> {
  public T newObject();
  
  /**
   * Used to do any special casing.  In other words, where the member field name doesn't match the 
   * JSON field name or the fields don't match up one to one.  Should return true when this is 
   * being done, in that case, the standard code to handle the standard translations should be
   * skipped.
   * 
   * @param resource
   * @param jsonObj
   * @param newObj
   * @param fieldName
   * @return
   * @throws JSONException
   */
  public boolean translateSpecialCaseField(String resource, JSONObject jsonObj, T newObj, String fieldName) throws JSONException;

  /**
   * Called once per item after its fields have been set, for any translation the fields don't cover.
   */
  public boolean translateSpecialCaseItem(String resource, T newObj, JSONObject item) throws JSONException;
}
