package peldedor.util;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/** Field look-ups on game classes whose field names differ between mappings. */
public final class ReflectUtil {

    private ReflectUtil() {
    }

    /**
     * The first instance field of exactly {@code type} named one of {@code names}, in
     * {@code owner} or a superclass, made accessible; {@code null} when there is none.
     */
    public static Field locateField(Class<?> owner, Class<?> type, String[] names) {
        List<String> wanted = Arrays.asList(names);
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == type
                        && wanted.contains(field.getName())) {
                    try {
                        field.setAccessible(true);
                        return field;
                    } catch (RuntimeException e) {
                        return null;
                    }
                }
            }
        }
        return null;
    }

    /** The names of the instance {@code int} fields of {@code owner} and its superclasses. */
    public static List<String> listInstanceIntFields(Class<?> owner) {
        List<String> names = new ArrayList<>();
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers()) && field.getType() == int.class) {
                    names.add(c.getSimpleName() + "." + field.getName());
                }
            }
        }
        return names;
    }
}
