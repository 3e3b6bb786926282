/*
 * Computes a doubling retry delay from a failure count, capped at one minute.
 */
package com.ralsarix.electronicmenu.tv;

final class RetryPolicy {
    static long delayMillis(int failureCount) {
        int capped = Math.max(0, Math.min(4, failureCount));
        // Counts 0 to 4 give 5000, 10000, 20000, 40000, then 80000 clipped to 60000.
        return Math.min(60_000L, 5_000L << capped);
    }
}
