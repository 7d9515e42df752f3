/*
 * Wraps one reflected field and makes it accessible, so private fields work as well. A missing
 * class or field is logged and leaves field null, after which get returns null and set does
 * nothing.
 */
package core;

import java.lang.reflect.Field;

/**
 * 通过反射读写某个类的字段，类或字段不存在时读到null
 */
public final class FieldAccessor {
    private Field field;

    public FieldAccessor(String className, String fieldName) {
        try {
            field = Class.forName(className).getDeclaredField(fieldName);
            field.setAccessible(true);
        } catch (ClassNotFoundException | NoSuchFieldException e) {
            Log.print("no field " + className + "." + fieldName);
        }
    }

    public final Object get(Object target) {
        try {
            // A null result can mean a missing field or a field that holds null. target may be
            // null for a static field.
            return field == null ? null : field.get(target);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static void set(String className, String fieldName, Object target, Object value) {
        // Each call looks the field up again, because no accessor is cached.
        FieldAccessor accessor = new FieldAccessor(className, fieldName);
        try {
            if (accessor.field != null) {
                accessor.field.set(target, value);
            }
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
