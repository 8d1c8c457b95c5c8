/*
 * Holds one analytics event as a target resource path plus two insertion-ordered maps, standard
 * fields and custom fields, filled through the typed add and addCustom overloads. The network
 * layer later reads both maps by reference to build the posted JSON, with the custom map nested
 * under its own key.
 */
package org.dratevan.eventtracker;

import java.util.HashMap;
import java.util.LinkedHashMap;

class EventReport
{
    private String resource;
    private LinkedHashMap<String, Object> fields;
    private LinkedHashMap<String, Object> customFields;

    EventReport(String resource)
    {
        this.resource = resource;

        fields = new LinkedHashMap<String, Object>();
        customFields = new LinkedHashMap<String, Object>();
    }

    /**
     * Two reports are equal when their standard field maps are equal; the resource and the custom
     * fields are not compared.
     */
    @Override
    public boolean equals(Object object)
    {
        boolean ret = false;

        if(object instanceof EventReport)
        {
            EventReport other = (EventReport)object;

            if((this.fields == null && other.fields == null)
                    || ((this.fields != null && other.fields != null) && (other.fields.equals(this.fields) == true)))
            {
                ret = true;
            }
        }

        return ret;
    }

    @Override
    public String toString()
    {
        String ret = "EventReport - fields: " + fields;

        return ret;
    }

    /**
     * Putting an existing key replaces its value, so the last add for a key wins.
     */
    void add(String key, String value)
    {
        fields.put(key, value);
    }

    void add(String key, long value)
    {
        fields.put(key, value);
    }

    void add(String key, double value)
    {
        fields.put(key, value);
    }

    void add(String key, boolean value)
    {
        fields.put(key, value);
    }

    void addCustom(String key, String value)
    {
        customFields.put(key, value);
    }

    void addCustom(String key, long value)
    {
        customFields.put(key, value);
    }

    void addCustom(String key, double value)
    {
        customFields.put(key, value);
    }

    void addCustom(String key, boolean value)
    {
        customFields.put(key, value);
    }

    // Getters
    final HashMap<String, Object> getFields()
    {
        // Returns the live map, not a copy, so changes made by the caller show up in the report.
        return fields;
    }

    final HashMap<String, Object> getCustomFields()
    {
        return customFields;
    }

    public String getResource()
    {
        return resource;
    }

    public void setResource(String resource)
    {
        this.resource = resource;
    }
}
