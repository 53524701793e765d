/*
 * Computes MD5 digests of a string or of a file's contents and returns them as 32 lowercase hex
 * characters. The string version hashes input.getBytes(), so its result depends on the platform
 * default charset.
 */
package me.caldetor.android.utilities.generalUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Hashing {
    public static String MD5(String input) throws NoSuchAlgorithmException {
        MessageDigest mdEnc = MessageDigest.getInstance("MD5"); // Hash algorithm
        mdEnc.update(input.getBytes());
        final byte[] InBytes = mdEnc.digest();
        final StringBuilder stringBuilder = new StringBuilder();
        for (final byte b : InBytes) {
            // b & 0xFF turns a signed byte into 0..255, so -1 gives "ff" instead of "ffffffff".
            String val = Integer.toHexString(b & 0xFF);

            // make a leading zero/s if needed
            while (val.length() < 2) {
                // Pads single digits, so 10 gives "a" and then "0a"; every byte adds exactly two
                // characters.
                val = "0" + val;
            }

            stringBuilder.append(val);
        }

        return stringBuilder.toString();
    }

    public static String MD5(File input) throws NoSuchAlgorithmException, IOException {
        MessageDigest mdEnc = MessageDigest.getInstance("MD5"); // Hash algorithm
        try (InputStream is = new FileInputStream(input)) {
            byte[] buffer = new byte[8192];
            int read;
            // Streams the file in 8192-byte chunks so that large files are never loaded whole.
            while ((read = is.read(buffer)) > 0) {
                mdEnc.update(buffer, 0, read);
            }
        }
        final byte[] InBytes = mdEnc.digest();
        final StringBuilder stringBuilder = new StringBuilder();
        for (final byte b : InBytes) {
            String val = Integer.toHexString(b & 0xFF);

            // make a leading zero/s if needed
            while (val.length() < 2) {
                val = "0" + val;
            }

            stringBuilder.append(val);
        }

        return stringBuilder.toString();
    }
}
