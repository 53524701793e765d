package me.caldetor.android.utilities.generalUtilities;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

@SuppressWarnings("UnusedReturnValue")
public class Compression {

    /**
     * @param zipFile    input zip file
     * @param output zip file output folder
     */
    public static void DecompressZip(final String zipFile, final String output) throws IOException {
        try (ZipInputStream zipInputStream = new ZipInputStream(new FileInputStream(zipFile))) {
            final byte[] buffer = new byte[8192];
            ZipEntry entry;
            // The trailing separator makes the prefix check exact. With output /data/out, an entry
            // resolving to /data/outside would otherwise pass startsWith.
            final String outputRoot = new File(output).getCanonicalPath() + File.separator;

            // Loop over all zip file's entries and extract it
            while ((entry = zipInputStream.getNextEntry()) != null) {
                // Directory entries are skipped; folders are created from each file's parent path
                // instead.
                if (!entry.isDirectory()) {
                    File entryFile = new File(output, entry.getName());
                    // Refuse entries that would land outside the output folder
                    if (!entryFile.getCanonicalPath().startsWith(outputRoot)) {
                        throw new IOException("Entry outside of output folder: " + entry.getName());
                    }
                    // Inside this branch the entry is never a directory, so this is always the
                    // parent folder.
                    File directory = entry.isDirectory() ?
                            entryFile : entryFile.getParentFile();

                    // Ensure directory existence, but
                    // don't worry if the directory is already there
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        throw new FileNotFoundException("Failed to ensure directory: " + directory.getAbsolutePath());
                    }

                    OutputStream os = new FileOutputStream(entryFile);
                    try {
                        for (; ; ) {
                            // read returns -1 at the end of the current entry, not of the whole
                            // archive. Each file therefore gets only its own bytes.
                            int readLen = zipInputStream.read(buffer);
                            if (readLen == -1) {
                                break;
                            }
                            os.write(buffer, 0, readLen);
                        }
                    } finally {
                        os.close();
                    }
                }
            }
        }
    }

    /**
     * @param zipFile    input zip file
     * @param output zip file output folder
     */
    public static void DecompressZip(final File zipFile, final File output) throws IOException {
        DecompressZip(zipFile.getAbsolutePath(), output.getAbsolutePath());
    }
}
