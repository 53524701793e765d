/*
 * Holds RAM and swap figures, which toString labels as kilobytes. Callers fill in the mutable
 * fields, since this class reads nothing itself. The percentage getters divide each field by its
 * Total.
 */
package me.caldetor.android.utilities.generalUtilities.helpers;

import java.util.Locale;

public class MemInfo {

    /**
     * The field shares its type's name; Java resolves RAM as a type or a field by context.
     */
    public final RAM RAM;

    public final Swap Swap;

    public class RAM {

        public long Total;

        public long Free;

        public long Used;

        public long Available;

        public long Buffers;

        public long Cached;

        @Override
        public String toString() {

            return String.format(Locale.getDefault(), "T: %d KBs, F: %d KBs (%.2f%%), U: %d KBs (%.2f%%), A: %d KBs (%.2f%%), B: %d KBs (%.2f%%), C: %d KBs (%.2f%%)", Total, Free, getPercentFree(), Used, getPercentUsed(), Available, getPercentAvailable(), Buffers, getPercentBuffers(), Cached, getPercentCached());

        }

        public float getPercentFree() {

            // Casting to float before dividing avoids integer truncation: Free 2048 of Total 8192
            // gives 25.0. While Total is still 0, the result is NaN or Infinity, and the other
            // getters behave the same way.
            return (float) Free / Total * 100;

        }

        public float getPercentUsed() {

            return (float) Used / Total * 100;

        }

        public float getPercentAvailable() {

            return (float) Available / Total * 100;

        }

        public float getPercentBuffers() {

            return (float) Buffers / Total * 100;

        }

        public float getPercentCached() {

            return (float) Cached / Total * 100;

        }

    }

    public class Swap {

        public long Total;

        public long Cached;

        public long Free;

        /**
         * Waiting is printed as a raw value with no percentage.
         */
        public long Waiting;

        public float getPercentFree() {

            return (float) Free / Total * 100;

        }

        public float getPercentCached() {

            return (float) Cached / Total * 100;

        }

        @Override
        public String toString() {

            return String.format(Locale.getDefault(), "T: %d KBs, F: %d KBs (%.2f%%), C: %d KBs (%.2f%%), W: %d KBs", Total, Free, getPercentFree(), Cached, getPercentCached(), Waiting);

        }

    }

    /**
     * Both parts start with every field at 0 until a caller sets them.
     */
    public MemInfo() {

        this.RAM = new RAM();

        this.Swap = new Swap();

    }

}
