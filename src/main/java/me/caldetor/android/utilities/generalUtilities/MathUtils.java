/*
 * Trial division: handles 2, rejects values below 2 and evens, then tests odd divisors up to the
 * square root.
 */
package me.caldetor.android.utilities.generalUtilities;

public class MathUtils {
    public static boolean isPrime(long n) {
        if (n == 2) return true;
        if (n <= 1 || n % 2 == 0) return false;
        long q = (long) Math.sqrt(n);
        for (long i = 3; i <= q; i += 2) {
            if (n % i == 0) return false;
        }
        return true;
    }
}
