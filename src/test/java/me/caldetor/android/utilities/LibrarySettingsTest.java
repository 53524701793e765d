/*
 * Checks that LibrarySettings' static getters return fixed fallbacks before any instance exists
 * and for keys never stored. They must return the stored values once these are set through the
 * instance. Reflection clears the singleton first, so the before-set-up case is really reached.
 */
package me.caldetor.android.utilities;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.lang.reflect.Field;

@RunWith(RobolectricTestRunner.class)
public class LibrarySettingsTest {
    @Test
    public void storesValuesAndFallsBackBeforeSetUpAndForMissingKeys() throws Exception {
        // The instance is static and outlives a test in Robolectric's shared class loader.
        Field instance = LibrarySettings.class.getDeclaredField("Instance");
        instance.setAccessible(true);
        // Passing null as the target works because the field is static; after this the getters
        // find no instance.
        instance.set(null, null);
        // The fallbacks are Integer.MIN_VALUE for ints, Float.MIN_VALUE (the smallest positive
        // float, not the most negative) for floats, and null for strings.
        assertEquals(Integer.MIN_VALUE, LibrarySettings.getInt("test.int"));
        assertEquals(Float.MIN_VALUE, LibrarySettings.getFloat("test.float"), 0f);
        assertNull(LibrarySettings.getString("test.string"));

        LibrarySettings settings = LibrarySettings.getInstance(RuntimeEnvironment.getApplication());
        // After set-up, a key that was never stored still gives a fallback.
        assertEquals(Integer.MIN_VALUE, LibrarySettings.getInt("test.int"));
        assertEquals(Integer.MIN_VALUE, LibrarySettings.getFloat("test.float"), 0f);
        assertNull(LibrarySettings.getString("test.string"));

        // Values are written through the instance but read back through the static getters, so
        // both paths must share one store.
        settings.setInt("test.int", 7);
        settings.setFloat("test.float", 2.5f);
        settings.setString("test.string", "value");
        assertEquals(7, LibrarySettings.getInt("test.int"));
        assertEquals(2.5f, LibrarySettings.getFloat("test.float"), 0f);
        assertEquals("value", LibrarySettings.getString("test.string"));
    }
}
