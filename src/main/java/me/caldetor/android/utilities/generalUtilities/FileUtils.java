/*
 * Filesystem helpers for copying, recursive deletion and moving, with String overloads that
 * delegate to the File versions. copy and move create missing parent directories first; copy and
 * delete throw IOException when a create or delete fails, while move reports a failed rename as
 * false.
 */
package me.caldetor.android.utilities.generalUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtils {
    public static void copy(File from, File to) throws IOException {
        copy(from.getAbsolutePath(), to.getAbsolutePath());
    }

    public static void copy(String from, String to) throws IOException {
        try (InputStream in = new FileInputStream(from)) {
            // Creating the target first lets missing parents be made; an existing target is
            // overwritten, since FileOutputStream truncates it.
            if (!new File(to).exists()) {
                File file = new File(to);
                if (!file.getParentFile().exists()) {
                    if (!file.getParentFile().mkdirs()) {
                        throw new IOException("Couldn't create parent directories.");
                    }
                }
                if (!file.createNewFile()) {
                    throw new IOException("Couldn't create file.");
                }
            }

            try (OutputStream out = new FileOutputStream(to)) {

                byte[] buf = new byte[4096];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
        }
    }

    /**
     * Files inside are deleted before the directory itself; the first failure throws, and whatever
     * was already removed stays gone. A null or missing path does nothing.
     */
    public static void delete(File file) throws IOException {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                for (File child : file.listFiles()) {
                    if (child.isDirectory()) {
                        delete(child);
                    } else {
                        if (!child.delete()) {
                            throw new IOException("Failed to delete file: " + child.getAbsolutePath());
                        }
                    }
                }
            }
            if (!file.delete()) {
                throw new IOException("Failed to delete file: " + file.getAbsolutePath());
            }
        }
    }

    public static void delete(String path) throws IOException {
        File file = new File(path);
        delete(file);
    }

    public static boolean move(File from, File to) throws IOException {
        if (!to.getParentFile().exists()) {
            if (!to.getParentFile().mkdirs()) {
                throw new IOException("Couldn't create parent directory.");
            }
        }
        // renameTo returns false rather than throwing, and can fail when source and target are on
        // different filesystems.
        return from.renameTo(to);
    }

    public static boolean move(String from, String to) throws IOException {
        return move(new File(from), new File(to));
    }
}
