package com.renlara.library.json;

import com.google.gson.ExclusionStrategy;
import com.google.gson.FieldAttributes;
import com.google.gson.FieldNamingStrategy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Type;

/**
 * Maps objects to JSON and back by the name() of their field annotation (JsonColunm unless
 * another annotation with a name() is given); fields without it are left out.
 */
public class JsonBuilder {

	private final Gson mGson;

	public JsonBuilder() {
		this(JsonColunm.class);
	}

	public JsonBuilder(final Class<? extends Annotation> annotation) {
		mGson = new GsonBuilder().setFieldNamingStrategy(new FieldNamingStrategy() {
			@Override
			public String translateName(Field f) {
				try {
					return (String) annotation.getMethod("name").invoke(f.getAnnotation(annotation));
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			}
		}).setExclusionStrategies(new ExclusionStrategy() {
			@Override
			public boolean shouldSkipField(FieldAttributes f) {
				return f.getAnnotation(annotation) == null;
			}

			@Override
			public boolean shouldSkipClass(Class<?> clazz) {
				return false;
			}
		}).create();
	}

	public String toJson(Object object) {
		return mGson.toJson(object);
	}

	public <T> T fromJson(String json, Class<T> clazz) {
		return mGson.fromJson(json, clazz);
	}

	public <T> T fromJson(String json, Type type) {
		return mGson.fromJson(json, type);
	}
}
