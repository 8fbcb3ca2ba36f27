/*
 * Builds the parameters of a request from the annotated fields of a schema object by reflection.
 * Only fields whose RequestParameter annotation matches the requested type are kept. They come
 * back as a map sorted by serialized name, with nested schemas turned into nested maps.
 */
package com.dalvelia.core;

import android.util.Log;

import com.dalvelia.core.annotations.RequestParameter;

import java.lang.reflect.Field;
import java.util.Collection;
import java.util.LinkedList;
import java.util.SortedMap;
import java.util.TreeMap;

/**
 * Схема запроса ядра.
 */
public abstract class RequestSchema extends Schema {
    public RequestSchema() {

    }

    /**
     * Scans getFields() of Schema and keeps, in that order, the fields whose annotation value
     * equals t; fields without the annotation are skipped.
     */
    public Collection<Field> getRequestFieldsOfType(RequestParameter.Type t) {
        LinkedList<Field> fields = new LinkedList<>();
        for (Field f : getFields()) {
            RequestParameter requestParameterAnnotation = f.getAnnotation(RequestParameter.class);
            if (requestParameterAnnotation != null && requestParameterAnnotation.value() == t)
                fields.add(f);
        }

        return fields;
    }

    public SortedMap<String, Object> getRequestParametersOfType(RequestParameter.Type t) {
        // A TreeMap keeps keys in ascending serialized-name order, so the same field values always
        // give the same parameter order.
        TreeMap<String, Object> map = new TreeMap<>();
        Class<? extends Schema> schemaClazz = getClass();
        for (Field field : getRequestFieldsOfType(t)) {
            RequestParameter requestParameterAnnotation = field.getAnnotation(RequestParameter.class);
            if (requestParameterAnnotation != null && requestParameterAnnotation.value() == t) {
                // serializedNameForField gives the map key; a null field value is stored as null
                // under it.
                String serializedKey = serializedNameForField(field);
                Object serializedValue;
                try {
                    serializedValue = field.get(this);
                } catch (IllegalAccessException e) {
                    Log.w(
                            Schema.class.getSimpleName(),
                            "Field \"" + field.getName() + "\" in class \"" + schemaClazz.getName() + "\" is inaccessible and will be ignored during serialization");
                    // An unreadable field is only logged and left out, so the remaining parameters
                    // are still returned.
                    continue;
                }

                // A nested schema is replaced by its own parameters of the same type t, giving a
                // map inside the map.
                if (serializedValue instanceof Schema)
                    serializedValue = ((RequestSchema)serializedValue).getRequestParametersOfType(t);

                map.put(serializedKey, serializedValue);
            }
        }
        return map;
    }
}
