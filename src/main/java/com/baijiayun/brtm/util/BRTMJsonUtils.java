/*
 * Holds one Gson that uses a lenient Boolean adapter and no HTML escaping, plus thin wrappers that
 * turn strings, objects and lists into JSON trees or text and back. Every method except
 * toJsonObject(String) goes through that Gson. The Boolean rules therefore apply wherever these
 * helpers parse models, including the web server's replies.
 */
package com.baijiayun.brtm.util;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.List;

/** The SDK's one Gson and its JSON helpers. */
public class BRTMJsonUtils {
    /** Lenient parser: accepts unquoted keys such as {cache: true}. */
    @SuppressWarnings("deprecation")
    public static JsonParser jsonParser = new JsonParser();

    // Booleans also come as numbers (non-zero is true) or the strings "true" / "1".
    private static final TypeAdapter<Boolean> BOOLEAN = new TypeAdapter<Boolean>() {
        @Override
        public void write(JsonWriter out, Boolean value) throws IOException {
            // JsonWriter writes JSON null for a null Boolean, so null values survive a round trip.
            out.value(value);
        }

        @Override
        public Boolean read(JsonReader in) throws IOException {
            // Peeks without consuming, so the token type decides how to read. For example, 2 or
            // 0.5 read as true, 0 as false, "TRUE" as true and "yes" as false.
            JsonToken token = in.peek();
            if (token == JsonToken.NULL) {
                in.nextNull();
                return null;
            } else if (token == JsonToken.NUMBER) {
                return in.nextDouble() != 0;
            } else if (token == JsonToken.STRING) {
                String s = in.nextString();
                return "true".equalsIgnoreCase(s) || "1".equals(s);
            }
            // Any other token must be a JSON boolean, or nextBoolean throws.
            return in.nextBoolean();
        }
    };

    /**
     * Registered for both the primitive and the boxed type so fields declared either way use the
     * adapter. disableHtmlEscaping keeps characters such as < and = literal in the output instead
     * of writing unicode escapes.
     */
    private static final Gson gson = new GsonBuilder()
            .registerTypeAdapter(boolean.class, BOOLEAN)
            .registerTypeAdapter(Boolean.class, BOOLEAN)
            .disableHtmlEscaping()
            .create();

    public static JsonObject toJsonObject(String json) {
        // Uses the static JsonParser.parseString, not the jsonParser field. Text that is not a
        // JSON object throws.
        return json == null ? null : JsonParser.parseString(json).getAsJsonObject();
    }

    public static JsonObject toJsonObject(Object object) {
        // An object that serializes to something other than a JSON object, such as a string,
        // throws here.
        return object == null ? null : gson.toJsonTree(object).getAsJsonObject();
    }

    public static JsonArray toJsonArray(List<?> list) {
        return gson.toJsonTree(list).getAsJsonArray();
    }

    public static String toString(Object object) {
        return gson.toJson(object);
    }

    public static <T> T parseString(String json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }

    public static <T> T parseJsonObject(JsonObject json, Class<T> clazz) {
        return gson.fromJson(json, clazz);
    }
}
