/*
 * Wraps the platform's streaming JSON writer and forwards each call unchanged. Every write method
 * returns this writer so calls chain, as in beginObject().name("id").value(5L).endObject(). Inside
 * an object, names and values must alternate as the platform writer requires, and close also
 * closes the underlying Writer.
 */
package org.dratevan.android_extract;

import java.io.Closeable;
import java.io.IOException;
import java.io.Writer;

/**
 * Writes a JSON stream through {@link android.util.JsonWriter}.
 */
public final class JsonWriter implements Closeable {

  private final android.util.JsonWriter writer;

  public JsonWriter(Writer out) {
    writer = new android.util.JsonWriter(out);
  }

  public JsonWriter beginObject() throws IOException { writer.beginObject(); return this; }

  public JsonWriter endObject() throws IOException { writer.endObject(); return this; }

  public JsonWriter name(String name) throws IOException { writer.name(name); return this; }

  public JsonWriter value(String value) throws IOException { writer.value(value); return this; }

  public JsonWriter value(boolean value) throws IOException { writer.value(value); return this; }

  public JsonWriter value(double value) throws IOException { writer.value(value); return this; }

  /**
   * An int argument picks this overload rather than value(double), because long is the more
   * specific primitive type.
   */
  public JsonWriter value(long value) throws IOException { writer.value(value); return this; }

  public JsonWriter nullValue() throws IOException { writer.nullValue(); return this; }

  @Override
  public void close() throws IOException { writer.close(); }
}
