/*
 * Reads and writes Timestamp values through a Date adapter. read turns the Date into a Timestamp
 * with the same millisecond time and keeps null as null. write passes the Timestamp straight to
 * the Date adapter, since a Timestamp is a Date.
 */
package melviza.core;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.Date;

public final class TimestampAdapter extends TypeAdapter {
  public static final NullHolder factory = new NullHolder();
  public final TypeAdapter dateAdapter;

  public TimestampAdapter(TypeAdapter dateAdapter) {
    this.dateAdapter = dateAdapter;
  }

  @Override
  public final Object read(JsonReader jsonReader) throws IOException {
    Date date = (Date) this.dateAdapter.read(jsonReader);
    if (date != null) {
      return new Timestamp(date.getTime());
    }
    return null;
  }

  @Override
  public final void write(JsonWriter jsonWriter, Object obj) throws IOException {
    Timestamp timestamp = (Timestamp) obj;
    // No conversion is needed here because Timestamp extends Date.
    this.dateAdapter.write(jsonWriter, timestamp);
  }
}
