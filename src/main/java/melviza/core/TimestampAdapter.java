package melviza.core;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.sql.Timestamp;
import java.util.Date;

public final class TimestampAdapter extends TypeAdapter2 {
  public static final NullHolder factory = new NullHolder();
  public final TypeAdapter2 dateAdapter;

  public TimestampAdapter(TypeAdapter2 typeAdapter2) {
    this.dateAdapter = typeAdapter2;
  }

  @Override
  public final Object read(JsonReader jsonReader) {
    Date date = (Date) this.dateAdapter.read(jsonReader);
    if (date != null) {
      return new Timestamp(date.getTime());
    }
    return null;
  }

  @Override
  public final void write(JsonWriter jsonWriter, Object obj) {
    Timestamp timestamp = (Timestamp) obj;
    this.dateAdapter.write(jsonWriter, timestamp);
  }
}
