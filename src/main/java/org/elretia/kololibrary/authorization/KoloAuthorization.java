/*
 * Holds one authorization, a name and a key. It can be read from JSON with a shared Gson instance,
 * written back to JSON, or built from a database cursor row. equals and hashCode both compare the
 * same two fields.
 */
package org.elretia.kololibrary.authorization;

import android.database.Cursor;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;

public class KoloAuthorization
{
    /**
     * Built once for the class and shared by every call; Gson instances can be used from several
     * threads. Pretty printing only changes the layout of what toJson writes.
     */
    private static final Gson gson;
    static
    {
        final GsonBuilder jbuilder = new GsonBuilder();
        jbuilder.setPrettyPrinting();
        gson = jbuilder.create();
    }

    public String name;
    public String key;

    /**
     * Package-private no-argument constructor; both fields start null until they are filled in.
     */
    KoloAuthorization()
    {
        name = null;
        key = null;
    }

    /**
     * The cursor must already sit on a row with "name" and "key" columns; if either is missing,
     * getColumnIndexOrThrow throws IllegalArgumentException.
     */
    public KoloAuthorization(Cursor cursor) {
    	name = cursor.getString(cursor.getColumnIndexOrThrow("name"));
    	key = cursor.getString(cursor.getColumnIndexOrThrow("key"));
    }

    public static KoloAuthorization fromJson(final String json)
    {
        // Fields are matched by their JSON names, "name" and "key"; a syntax error comes back as
        // JsonSyntaxException, which AuthorizationActivity catches.
        return gson.fromJson(json, KoloAuthorization.class);
    }
    public String toJson() throws IOException
    {
        return gson.toJson(this);
    }

    @Override
    public boolean equals(Object obj)
    {
        if (obj == null) { return false;}
        if (getClass() != obj.getClass()) { return false;}
        final KoloAuthorization other = (KoloAuthorization)(obj);

        // Objects.equal treats two nulls as equal, so two empty authorizations compare equal and
        // hash the same way.
        return Objects.equal(name, other.name)
        && Objects.equal(key, other.key);
    }
    @Override
    public String toString()
    {
        return MoreObjects.toStringHelper(this)
                .add("name", name)
                .add("key", key)
                .toString();
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(name, key);
    }
}
