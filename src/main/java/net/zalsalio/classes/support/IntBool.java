/*
 * Integer-backed flag in which any value above zero reads as true, with a Gson serializer that
 * writes the raw integer and reads it back.
 */
package net.zalsalio.classes.support;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class IntBool {
    /**
     * The boolean paths set this to 0 or 1, but the int constructor and setter store any number as
     * given.
     */
    public int value = 0;

    public IntBool() {

    }

    public IntBool(int value) {
        this.value = value;
    }

    public IntBool(boolean value) {
        this.value = value ? 1 : 0;
    }

    /**
     * Accepts true or false in any case, or else an integer, where a value above zero means true;
     * anything else, including null, leaves 0. For example, "TRUE" and "5" give 1, while "-3" and
     * "yes" give 0.
     */
    public static IntBool parse(String what) {
        IntBool result = new IntBool();
        Boolean b = null;
        try {
            // only literal booleans here, anything else falls through to the integer parse
            if ("true".equalsIgnoreCase(what) || "false".equalsIgnoreCase(what)) {
                b = Boolean.parseBoolean(what);
            }
        } catch (Exception e) {
        }
        if (b == null) {
            try {
                Integer i = Integer.parseInt(what);
                b = i > 0;
            } catch (NumberFormatException e) {
            }
        }
        if (b != null) {
            result.setValue(b);
        }
        return result;
    }

    public boolean getValue() {
        return value > 0;
    }

    public void setValue(int value) {
        this.value = value;
    }

    public void setValue(boolean value) {
        this.value = value ? 1 : 0;
    }

    public static class Serializer
            implements JsonSerializer<IntBool>, JsonDeserializer<IntBool> {

        @Override
        public JsonElement serialize(IntBool src, Type typeOfSrc, JsonSerializationContext context) {
            return new JsonPrimitive(src.value);
        }

        @Override
        public IntBool deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context)
                throws JsonParseException {
            // JSON null becomes 0; any other value is read as text and parsed as an integer, so a
            // JSON boolean makes Integer.valueOf throw NumberFormatException.
            return new IntBool(json.isJsonNull() ? 0 : Integer.valueOf(json.getAsString()));
        }
    }
}
