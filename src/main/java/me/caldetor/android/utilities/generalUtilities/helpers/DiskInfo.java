/*
 * Captures block and byte counts through StatFs for two places: the system root directory and the
 * external storage directory. Both are measured once in the constructor and then exposed as final
 * fields.
 */
package me.caldetor.android.utilities.generalUtilities.helpers;

import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.util.Locale;

@SuppressWarnings("ALL")
public class DiskInfo {

    public final DiskSpace Internal;

    public final DiskSpace External;

    public DiskInfo() {

        Internal = new DiskSpace(Environment.getRootDirectory().getAbsolutePath());

        External = new DiskSpace(Environment.getExternalStorageDirectory().getAbsolutePath());

    }

    /**
     * An inner, non-static class whose values are fixed when it is constructed.
     */
    public class DiskSpace {

        public final long AvailableBlocks;

        public final long TotalBlocks;

        public final long BlockSize;

        public final long AvailableBytes;

        public final long TotalBytes;

        DiskSpace(String path) {

            StatFs s = new StatFs(path);

            // The long-returning StatFs getters exist from API 18 (JELLY_BEAN_MR2) on; older
            // versions fall back to the int getters.
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {

                AvailableBlocks = s.getAvailableBlocksLong();

                TotalBlocks = s.getBlockCountLong();

                BlockSize = s.getBlockSizeLong();

                AvailableBytes = s.getAvailableBytes();

                TotalBytes = s.getTotalBytes();

            } else {

                AvailableBlocks = s.getAvailableBlocks();

                TotalBlocks = s.getBlockCount();

                BlockSize = s.getBlockSize();

                // BlockSize is a long, so the product is computed in long. For example, 4096 ×
                // 1000 available blocks gives 4096000 bytes.
                AvailableBytes = BlockSize * AvailableBlocks;

                TotalBytes = BlockSize * TotalBlocks;

            }

        }

        @Override
        public String toString() {

            return String.format(Locale.getDefault(), "A.Blocks: %d, T.Blocks: %d, BlockSize %d, A.Bytes: %d, T.Bytes: %d", AvailableBlocks, TotalBlocks, BlockSize, AvailableBytes, TotalBytes);

        }

    }

}
