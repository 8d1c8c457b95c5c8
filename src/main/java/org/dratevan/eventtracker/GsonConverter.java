/*
 * Turns queue items into UTF-8 JSON bytes for the file-backed event queue and rebuilds them from
 * those bytes. toStream writes an object with optional "eventReport" and "what" keys. The report
 * object holds "resource" plus "fields" and "customFields" objects whose values are strings,
 * longs, doubles or booleans. from parses the same shape back through the read helpers, skipping
 * unknown keys and nulls. It returns null when reading fails.
 */
package org.dratevan.eventtracker;

import com.squareup.tape.FileObjectQueue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.HashMap;
import java.util.Map;

import org.dratevan.android_extract.JsonReader;
import org.dratevan.android_extract.JsonToken;
import org.dratevan.android_extract.JsonWriter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GsonConverter implements FileObjectQueue.Converter<EventTrackerService.EventReportHolder> {

    static final Logger logger = LoggerFactory.getLogger(GsonConverter.class);

    @Override
    public EventTrackerService.EventReportHolder from(byte[] bytes) {
        ByteArrayInputStream inputStream = new ByteArrayInputStream(bytes);
        try {
            return readJsonStream(inputStream);
        } catch (IOException e) {
            logger.error("Error reading JSON",e);
        }
        // Read failures are only logged, so callers of from get null instead of a holder.
        return null;
    }

    @Override
    public void toStream(EventTrackerService.EventReportHolder eventReportHolder, OutputStream outputStream) throws IOException {
        writeJsonStream(outputStream, eventReportHolder);
    }

    public EventTrackerService.EventReportHolder readJsonStream(InputStream in) throws IOException {
        // UTF-8 matches the encoding writeJsonStream uses, so stored bytes read back unchanged.
        JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
        try {
            return readEventReportHolder(reader);
        } finally {
            reader.close();
        }
    }

    public EventTrackerService.EventReportHolder readEventReportHolder(JsonReader reader) throws IOException {
        EventTrackerService.EventReportHolder holder = new EventTrackerService.EventReportHolder();

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            // Keys may arrive in any order; a null or unknown key is skipped and leaves that
            // member null. A name that is not an EventType constant makes valueOf throw
            // IllegalArgumentException, which from does not catch.
            if (name.equals("what") && reader.peek() != JsonToken.NULL) {
                holder.what = EventTrackerService.EventType.valueOf(reader.nextString());
            } else if (name.equals("eventReport") && reader.peek() != JsonToken.NULL) {
                holder.eventReport = readEventReport(reader);
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return holder;
    }

    private EventReport readEventReport(JsonReader reader) throws IOException {
        // Starts with an empty resource, so a missing "resource" key leaves "". Parsed fields go
        // into the maps returned by getFields and getCustomFields.
        EventReport eventReport = new EventReport("");

        reader.beginObject();
        while (reader.hasNext()) {
            String name = reader.nextName();
            if (name.equals("resource") && reader.peek() != JsonToken.NULL) {
                eventReport.setResource(reader.nextString());
            } else if (name.equals("fields") && reader.peek() != JsonToken.NULL) {
                // readFields reads only the entries, so the enclosing braces are consumed here.
                reader.beginObject();
                readFields(reader, eventReport.getFields());
                reader.endObject();
            } else if (name.equals("customFields") && reader.peek() != JsonToken.NULL) {
                reader.beginObject();
                readFields(reader, eventReport.getCustomFields());
                reader.endObject();
            } else {
                reader.skipValue();
            }
        }
        reader.endObject();
        return eventReport;
    }

    private void readFields(JsonReader reader, HashMap<String, Object> fields) throws IOException {
        // read the elements of a HashMap of field,value pairs
        while (reader.hasNext()) {
            // get key
            String key = reader.nextName();
            // The value type follows the next token. Arrays, nested objects and nulls are skipped,
            // so such entries are dropped.
            JsonToken nextJsonToken = reader.peek();
            if (nextJsonToken == JsonToken.STRING) {
                fields.put(key,reader.nextString());
            } else if (nextJsonToken == JsonToken.NUMBER) {
                // convert to long or double
                try {
                    // For example, 42 is stored as a Long, while 1.5 makes nextLong throw
                    // NumberFormatException and is stored as a Double. The retry relies on the
                    // failed nextLong leaving the number unread.
                    fields.put(key,reader.nextLong());
                }
                catch (NumberFormatException e) {
                    fields.put(key,reader.nextDouble());
                }
            } else if (nextJsonToken == JsonToken.BOOLEAN) {
                fields.put(key,reader.nextBoolean());
            } else {
                reader.skipValue();
            }
        }
    }

    public void writeJsonStream(OutputStream out, EventTrackerService.EventReportHolder eventReportHolder) throws IOException {
        JsonWriter writer = new JsonWriter(new OutputStreamWriter(out, "UTF-8"));
        writeEventReportHolder(writer, eventReportHolder);
        // Closing flushes the buffered OutputStreamWriter; without it the JSON may never reach
        // out.
        writer.close();
    }

    private void writeEventReportHolder(JsonWriter writer, EventTrackerService.EventReportHolder holder) throws IOException {
        writer.beginObject();
        // Null members are left out rather than written as null, so the reader leaves them null.
        // An UNBIND holder from onUnbind becomes {"what":"UNBIND"}.
        if (holder.eventReport != null) {
            writer.name("eventReport");
            writeEventReport(writer, holder.eventReport);
        }

        if (holder.what != null) {
            writer.name("what");
            writer.value(holder.what.toString());
        }
        writer.endObject();
    }

    private void writeEventReport(JsonWriter writer, EventReport eventReport) throws IOException {
        writer.beginObject();
        writer.name("resource");
        writer.value(eventReport.getResource());

        writer.name("fields");
        writer.beginObject();
        writeFields(writer, eventReport.getFields());
        writer.endObject();

        writer.name("customFields");
        writer.beginObject();
        writeFields(writer, eventReport.getCustomFields());
        writer.endObject();

        writer.endObject();
    }

    private void writeFields(JsonWriter writer, HashMap<String,Object> fields) throws IOException {
        // HashMap order is unspecified, so key order in the output can vary; readFields does not
        // depend on it.
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            writer.name(field.getKey());
            Object value = field.getValue();
            // Only String, Long, Double and Boolean values keep their value. Any other type, such
            // as an Integer, is written as JSON null, which readFields skips, so that key is
            // absent after reading.
            if (value instanceof String) {
                writer.value((String)value);
            } else if (value instanceof Long) {
                writer.value((Long)value);
            } else if (value instanceof Double) {
                writer.value((Double)value);
            } else if (value instanceof Boolean) {
                writer.value(((Boolean)value).booleanValue());
            } else {
                writer.nullValue();
            }
        }
    }
}
