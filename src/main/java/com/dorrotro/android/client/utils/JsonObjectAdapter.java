/*
 * Creates a GsonBuilder that passes JsonObject values through unchanged in both directions, turns
 * off HTML escaping, and includes only fields marked with @Expose.
 */
package com.dorrotro.android.client.utils;

import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;

public class JsonObjectAdapter {

    public static GsonBuilder GsonBuilder() {
        GsonBuilder builder = new GsonBuilder();
        builder.registerTypeAdapter(JsonObject.class, new JsonDeserializer<JsonObject>() {
            @Override
            public JsonObject deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) {
                return (JsonObject)json;
            }
        });

        builder.registerTypeAdapter(JsonObject.class, new JsonSerializer<JsonObject>() {
            @Override
            public JsonElement serialize(JsonObject src, Type typeOfSrc, JsonSerializationContext context) {
                return (JsonObject)src;
            }
        });
        builder.disableHtmlEscaping().excludeFieldsWithoutExposeAnnotation();

        return builder;
    }
}
