/*
 * Converts objects to and from JSON through one shared JsonBuilder keyed on JsonField, so only
 * fields carrying that annotation are written or read, under its name.
 */
package com.renlara.commonservice.other;

import com.renlara.library.json.JsonBuilder;

import java.lang.reflect.Type;

/**
 * JSON by @JsonField names; hands on to JsonBuilder.
 */
public class JsonUtils {
    private static final JsonBuilder BUILDER = new JsonBuilder(JsonField.class);

    public static String toJson(Object object) {
        return BUILDER.toJson(object);
    }

    public static <T> T fromJson(String json, Class<T> clazz) {
        return BUILDER.fromJson(json, clazz);
    }

    public static <T> T fromJson(String json, Type type) {
        return BUILDER.fromJson(json, type);
    }
}
