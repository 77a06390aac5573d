package melviza.core;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

/** Converts a value from and to JSON. */
public abstract class TypeAdapter2 {
    public abstract Object read(JsonReader reader);

    public abstract void write(JsonWriter writer, Object value);
}
