/*
 * Wraps the platform's streaming JSON reader and forwards every call unchanged, so callers use
 * this package's JsonReader and JsonToken instead of the android.util types. Reading goes forward
 * only: beginObject, hasNext, nextName and the value methods must be called in the order the
 * stream holds them.
 */
package org.dratevan.android_extract;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;

/**
 * Reads a JSON stream through {@link android.util.JsonReader}, with tokens of this package.
 */
public final class JsonReader implements Closeable {

  private final android.util.JsonReader reader;

  public JsonReader(Reader in) {
    reader = new android.util.JsonReader(in);
  }

  public JsonToken peek() throws IOException {
    // Maps the platform token to this package's enum by constant name; valueOf throws
    // IllegalArgumentException when no constant of that name exists.
    return JsonToken.valueOf(reader.peek().name());
  }

  public void beginObject() throws IOException { reader.beginObject(); }

  public void endObject() throws IOException { reader.endObject(); }

  public boolean hasNext() throws IOException { return reader.hasNext(); }

  public String nextName() throws IOException { return reader.nextName(); }

  public String nextString() throws IOException { return reader.nextString(); }

  public long nextLong() throws IOException { return reader.nextLong(); }

  public double nextDouble() throws IOException { return reader.nextDouble(); }

  public boolean nextBoolean() throws IOException { return reader.nextBoolean(); }

  public void skipValue() throws IOException { reader.skipValue(); }

  @Override
  public void close() throws IOException { reader.close(); }
}
