/*
 * Checks that TimeUtils formats millisecond durations by truncating: 611999 ms gives "10:11" and
 * 59999 ms gives "0 min", with seconds zero-padded to two digits.
 */
package com.tormemex.sensatepebble.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class TimeUtilsTest {

    @Test
    public void durationsRoundDownToWholeMinutesOrSeconds() {
        assertEquals("10 min", TimeUtils.durationMins(611000));
        assertEquals("0 min", TimeUtils.durationMins(59999));
        assertEquals("10:11", TimeUtils.durationMMSS(611999));
        assertEquals("0:05", TimeUtils.durationMMSS(5000));
        assertEquals("30:00", TimeUtils.durationMMSS(1800000));
    }
}
