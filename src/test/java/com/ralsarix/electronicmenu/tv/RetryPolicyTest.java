/*
 * Checks RetryPolicy.delayMillis: 5 seconds, doubling with each failure, capped at one minute,
 * with a negative count treated like zero.
 */
package com.ralsarix.electronicmenu.tv;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class RetryPolicyTest {
    @Test
    public void delayStartsAtFiveSecondsDoublesAndCapsAtOneMinute() {
        // Count 4 would double to 80,000 ms but is capped at 60,000.
        long[] expected = {5_000, 10_000, 20_000, 40_000, 60_000, 60_000};
        for (int count = 0; count < expected.length; count++) {
            assertEquals(expected[count], RetryPolicy.delayMillis(count));
        }
        assertEquals(5_000, RetryPolicy.delayMillis(-1));
    }
}
