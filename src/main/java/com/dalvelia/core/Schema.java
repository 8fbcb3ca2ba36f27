package com.dalvelia.core;

import com.google.gson.annotations.SerializedName;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Базовая схема ядра: описывает поля, которые переносятся в JSON.
 */
public abstract class Schema {

    /**
     * Fields of this schema and of its parents (the parent's first), without static, transient
     * and synthetic ones.
     */
    public Collection<Field> getFields() {
        // Walking up and inserting at index 0 puts parents first: for B extends A extends Schema,
        // the order is Schema, A, B. The walk stops before Object.
        List<Class<?>> hierarchy = new ArrayList<>();
        for (Class<?> c = getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            hierarchy.add(0, c);
        }
        List<Field> fields = new ArrayList<>();
        for (Class<?> c : hierarchy) {
            for (Field f : c.getDeclaredFields()) {
                int modifiers = f.getModifiers();
                // Only instance fields are serialized. Constants, transient state and
                // compiler-added fields never reach JSON.
                if (Modifier.isStatic(modifiers) || Modifier.isTransient(modifiers) || f.isSynthetic()) {
                    continue;
                }
                // Subclass fields are private, so access is opened before they are read or
                // written.
                f.setAccessible(true);
                fields.add(f);
            }
        }
        return fields;
    }

    /**
     * The JSON name of a field: its @SerializedName value, else the field's own name.
     */
    public String serializedNameForField(Field field) {
        SerializedName name = field.getAnnotation(SerializedName.class);
        return name != null ? name.value() : field.getName();
    }
}
