// Stand-in for Cloud Firestore: a copy of one document's fields at one moment.
package com.google.firebase.firestore;

import com.google.firebase.Timestamp;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Date;
import java.util.Map;

public class DocumentSnapshot {

    private final String id;
    // The snapshot's own copy of the fields; null when the document does not exist.
    final Map<String, Object> data;

    DocumentSnapshot(String id, Map<String, Object> data) {
        this.id = id;
        this.data = data;
    }

    public boolean exists() {
        return data != null;
    }

    public String getId() {
        return id;
    }

    public Object get(String field) {
        // Field names are plain keys; Firestore reads a dotted name such as a.b as a path into
        // nested maps.
        return data == null ? null : data.get(field);
    }

    public String getString(String field) {
        return (String) typed(field, String.class);
    }

    public Long getLong(String field) {
        Number n = (Number) typed(field, Number.class);
        return n == null ? null : n.longValue();
    }

    public Boolean getBoolean(String field) {
        return (Boolean) typed(field, Boolean.class);
    }

    private Object typed(String field, Class<?> type) {
        Object value = get(field);
        if (value != null && !type.isInstance(value)) {
            throw new RuntimeException("Field '" + field + "' is not a " + type.getName());
        }
        return value;
    }

    public <T> T toObject(Class<T> type) {
        if (data == null) {
            return null;
        }
        T object;
        try {
            object = type.getConstructor().newInstance();
        } catch (Exception e) {
            throw new RuntimeException("Class " + type.getName() + " needs a public no-argument constructor", e);
        }
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            try {
                Method setter = setter(type, "set" + Character.toUpperCase(key.charAt(0)) + key.substring(1));
                if (setter != null) {
                    Class<?> target = setter.getParameterTypes()[0];
                    if (value != null || !target.isPrimitive()) {
                        setter.invoke(object, convert(value, target, key));
                    }
                    continue;
                }
                Field field = publicField(type, key);
                // A key with no setter or public field is skipped silently; Firestore's mapper
                // logs a warning for it.
                if (field != null && (value != null || !field.getType().isPrimitive())) {
                    field.set(object, convert(value, field.getType(), key));
                }
            } catch (RuntimeException e) {
                throw e;
            } catch (Exception e) {
                throw new RuntimeException("Could not set field '" + key + "' of " + type.getName(), e);
            }
        }
        return object;
    }

    private static Method setter(Class<?> type, String name) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == 1 && !Modifier.isStatic(m.getModifiers())) {
                return m;
            }
        }
        return null;
    }

    private static Field publicField(Class<?> type, String name) {
        try {
            Field f = type.getField(name);
            int mod = f.getModifiers();
            return Modifier.isStatic(mod) || Modifier.isFinal(mod) ? null : f;
        } catch (NoSuchFieldException e) {
            return null;
        }
    }

    private static Object convert(Object value, Class<?> type, String key) {
        if (value == null) {
            return null;
        }
        if (value instanceof Number) {
            Number n = (Number) value;
            if (type == int.class || type == Integer.class) {
                // intValue truncates silently; Firestore's mapper throws for a value outside the
                // int range.
                return n.intValue();
            }
            if (type == long.class || type == Long.class) {
                return n.longValue();
            }
            if (type == double.class || type == Double.class) {
                return n.doubleValue();
            }
            if (type == float.class || type == Float.class) {
                return n.floatValue();
            }
        }
        if (value instanceof Boolean && type == boolean.class) {
            return value;
        }
        if (value instanceof Timestamp && type == Date.class) {
            return ((Timestamp) value).toDate();
        }
        if (type.isInstance(value)) {
            return value;
        }
        // Maps and strings are not turned into nested classes or enums here, as Firestore's mapper
        // does; they throw instead.
        throw new RuntimeException("Failed to convert value of type " + value.getClass().getName()
                + " to " + type.getSimpleName() + " (found in field '" + key + "')");
    }
}
