package me.caldetor.android.utilities.generalUtilities;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;

@SuppressWarnings("unchecked")
public class GetFields {
    public static ArrayList getPublicStaticFieldsValues(Class c, Class T) throws IllegalAccessException {
        ArrayList arrayList = new ArrayList();
        // Loop over all fields
        for (Field f : c.getDeclaredFields()) {
            // Verify field modifiers (public & static)
            if (Modifier.isStatic(f.getModifiers()) && Modifier.isPublic(f.getModifiers()) && f.getType().isAssignableFrom(T)) {
                // For a static field the argument passed to get is ignored.
                arrayList.add(f.get(c));
            }
        }
        return arrayList;
    }

    public static ArrayList getPublicFieldsValues(Class c, Class T) throws IllegalAccessException {
        ArrayList arrayList = new ArrayList();
        // Loop over all fields
        for (Field f : c.getDeclaredFields()) {
            // Verify field modifiers (public). Given a Class and no instance, only the static
            // fields hold a value to read; instance fields are skipped.
            if (Modifier.isPublic(f.getModifiers()) && Modifier.isStatic(f.getModifiers()) && f.getType().isAssignableFrom(T)) {
                arrayList.add(f.get(c));
            }
        }
        return arrayList;
    }

    public static String[] getEnumNameValues(Class eEnum) {
        // Relies on the "[A, B]" form of Arrays.toString. The regex strips the brackets, then the
        // split is on ", ". A constant whose toString contains ", " is split apart.
        return Arrays.toString(eEnum.getEnumConstants()).replaceAll("^.|.$", "").split(", ");
    }

    public static ArrayList<String> getAllFieldNames(Class c) throws IllegalAccessException {
        final ArrayList<String> names = new ArrayList<>();

        // Loop over all declared fields
        for (Field f : c.getDeclaredFields()) {
            names.add(f.getName());
        }
        return names;
    }
}
