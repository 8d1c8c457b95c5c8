/*
 * Lets a FileObjectQueue store objects as JSON bytes. toStream serializes an object with Gson into
 * the queue's stream, and from parses the bytes back into the type given at construction. Reading
 * and writing both use the platform default charset.
 */
package com.squareup.tape.sample;

import com.google.gson.Gson;
import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.lang.reflect.Type;

/**
 * Convert objects to and from JSON using Gson.
 */
public class GsonConverter<T> implements FileObjectQueue.Converter<T> {
  private final Gson gson;
  private final Type type;

  public GsonConverter(Gson gson, Type type) {
    this.gson = gson;
    this.type = type;
  }

  @Override public T from(byte[] bytes) {
    InputStreamReader reader = new InputStreamReader(new ByteArrayInputStream(bytes));
    // The given Type, not T, picks what Gson builds, so generic element types such as a list of
    // entries survive.
    return gson.fromJson(reader, type);
  }

  @Override public void toStream(T object, OutputStream bytes) throws IOException {
    Writer writer = new OutputStreamWriter(bytes);
    gson.toJson(object, writer);
    // Closing flushes the writer's buffered characters into the stream and closes the stream as
    // well.
    writer.close();
  }
}
