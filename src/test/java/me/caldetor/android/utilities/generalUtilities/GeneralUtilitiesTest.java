/*
 * Works on files in the application's cache directory, using small helpers that write text, read
 * it back and pack name/text pairs into a zip. Each test covers one utility class with ordinary
 * input plus the edge it must handle. These edges are a zip entry escaping its target folder,
 * overwriting on copy, instance versus static fields, and primes beyond the int range.
 */
package me.caldetor.android.utilities.generalUtilities;

import static org.junit.Assert.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

import java.io.*;
import java.nio.file.Files;
import java.util.*;
import java.util.zip.*;

import me.caldetor.android.utilities.SettingsKeys.GPS;
import me.caldetor.android.utilities.webUtils.googleStaticMaps.*;

/** Compression, FileUtils, GetFields, Hashing and MathUtils. */
@RunWith(RobolectricTestRunner.class)
public class GeneralUtilitiesTest {
    private final File dir = RuntimeEnvironment.getApplication().getCacheDir();

    private static File write(File file, String text) throws IOException {
        return Files.write(file.toPath(), text.getBytes()).toFile();
    }

    private static String read(File file) throws IOException {
        return new String(Files.readAllBytes(file.toPath()));
    }

    /**
     * Arguments alternate entry name and content, so zip("a.txt", "A") makes one entry. Every call
     * writes test.zip, replacing the previous archive.
     */
    private File zip(String... namesAndTexts) throws IOException {
        File zip = new File(dir, "test.zip");
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            for (int i = 0; i < namesAndTexts.length; i += 2) {
                out.putNextEntry(new ZipEntry(namesAndTexts[i]));
                out.write(namesAndTexts[i + 1].getBytes());
            }
        }
        return zip;
    }

    @Test
    public void compressionUnpacksEntriesAndRefusesOnesOutsideTheFolder() throws IOException {
        File out = new File(dir, "out");
        // "sub/" with empty content is a directory entry, so extraction must create a folder for
        // it rather than a file.
        Compression.DecompressZip(zip("a.txt", "A", "sub/", "", "sub/b.txt", "B"), out);
        assertEquals("A", read(new File(out, "a.txt")));
        assertEquals("B", read(new File(out, "sub/b.txt")));
        // lands next to the folder, in a name that starts with the folder's
        File outside = zip("../out-side.txt", "X");
        assertThrows(IOException.class, () -> Compression.DecompressZip(outside, out));
        // The refusal must happen before anything is written.
        assertFalse(new File(dir, "out-side.txt").exists());
    }

    @Test
    public void fileUtilsCopiesMovesAndDeletes() throws IOException {
        // The target's parent folders a/b don't exist yet, so copy must create them.
        File source = write(new File(dir, "source.txt"), "data"), copy = new File(dir, "a/b/copy.txt");
        FileUtils.copy(source, copy);
        assertEquals("data", read(copy));
        // write returns the same source file, now holding "new"; copying onto the existing target
        // must replace its content.
        FileUtils.copy(write(source, "new"), copy);
        assertEquals("new", read(copy));
        File moved = new File(dir, "c/moved.txt");
        // move takes path strings and reports success as a boolean; the folder c is created on the
        // way.
        assertTrue(FileUtils.move(copy.getPath(), moved.getPath()));
        assertEquals("new", read(moved));
        assertFalse(copy.exists());
        // "a" still contains the folder b, so delete must remove a directory that is not empty.
        FileUtils.delete(new File(dir, "a").getPath());
        assertFalse(new File(dir, "a").exists());
    }

    @Test
    public void getFieldsReadsPublicStaticValuesAndNames() throws Exception {
        // The three GPS constants are the String-typed public static values both methods must
        // return.
        HashSet<String> values = new HashSet<>(Arrays.asList(GPS.FASTEST_UPDATE_INTERVAL, GPS.GPS_MODAL_INTERVAL, GPS.UPDATE_INTERVAL));
        assertEquals(values, new HashSet<>(GetFields.getPublicStaticFieldsValues(GPS.class, String.class)));
        assertEquals(values, new HashSet<>(GetFields.getPublicFieldsValues(GPS.class, String.class)));
        // Marker's Size is an instance field: a Class holds no value for it
        assertTrue(GetFields.getPublicFieldsValues(Marker.class, MarkerSize.class).isEmpty());
        // Asking for Integer-typed values from GPS gives an empty list.
        assertTrue(GetFields.getPublicStaticFieldsValues(GPS.class, Integer.class).isEmpty());
        // containsAll allows further names besides GPSClassKey and UPDATE_INTERVAL.
        assertTrue(GetFields.getAllFieldNames(GPS.class).containsAll(Arrays.asList("GPSClassKey", "UPDATE_INTERVAL")));
        // The enum names must come back in exactly this order.
        assertEquals(Arrays.asList("tiny", "small", "mid", "normal"), Arrays.asList(GetFields.getEnumNameValues(MarkerSize.class)));
    }

    @Test
    public void hashingGivesTheMd5OfTextAndFiles() throws Exception {
        // A string and a file holding the same bytes give the same digest, as 32 lowercase hex
        // characters.
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashing.MD5("abc"));
        assertEquals("900150983cd24fb0d6963f7d28e17f72", Hashing.MD5(write(new File(dir, "abc.txt"), "abc")));
    }

    @Test
    public void mathUtilsTellsPrimes() {
        for (long n : new long[]{2, 3, 97, 7919})
            assertTrue(MathUtils.isPrime(n));
        // Negatives, 0 and 1 are not prime. 4, 9 and 25 are prime squares, which catch a loop that
        // stops below the square root, and 7917 = 3 × 7 × 13 × 29.
        for (long n : new long[]{-7, 0, 1, 4, 9, 25, 7917})
            assertFalse(MathUtils.isPrime(n));
        // 2^62 + 135 is prime; its trial divisors run past Integer.MAX_VALUE
        assertTrue(MathUtils.isPrime(4611686018427388039L));
    }
}
