/*
 * Spells out DynamicVar's input rules as the tests assert them. Keys keep at most 50 characters
 * and string values at most 255. Long values are clamped to 0 to 4294967295. A null or empty key
 * or string value becomes "cs-empty". Each input that is changed logs one line under the tag
 * DynamicVar, while input within the limits is kept as given with no line.
 */
package com.solraren.android.api.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class DynamicVarTest {
    static String repeat(char c, int n) {
        return String.valueOf(c).repeat(n);
    }

    /**
     * This counts the lines logged so far under the tag DynamicVar.
     */
    static int warnings() {
        return ShadowLog.getLogsForTag("DynamicVar").size();
    }

    @Test
    public void validInputStaysAsGivenWithoutWarning() {
        DynamicVar text = new DynamicVar("plan", "gold");
        // 50 characters is exactly the key limit and 4294967295 is the top of the range, so both
        // are kept unchanged.
        DynamicVar number = new DynamicVar(repeat('k', 50), 4294967295L);
        assertEquals("plan", text.getKey());
        assertEquals("gold", text.getStringValue());
        // A string variable reads 0 as its long value, and a number variable reads null as its
        // string value.
        assertEquals(0, text.getLongValue());
        assertEquals(repeat('k', 50), number.getKey());
        assertEquals(4294967295L, number.getLongValue());
        assertNull(number.getStringValue());
        assertEquals(0, warnings());
    }

    @Test
    public void emptyKeysAndValuesBecomeCsEmptyWithAWarning() {
        assertEquals("cs-empty", new DynamicVar(null, 1).getKey());
        assertEquals("cs-empty", new DynamicVar("", 1).getKey());
        // The cast picks the String constructor for the null value.
        assertEquals("cs-empty", new DynamicVar("k", (String) null).getStringValue());
        assertEquals("cs-empty", new DynamicVar("k", "").getStringValue());
        assertEquals(4, warnings());
    }

    @Test
    public void longKeysAndValuesAreCutWithAWarning() {
        assertEquals(repeat('k', 50), new DynamicVar(repeat('k', 60), 1).getKey());
        assertEquals(repeat('v', 255), new DynamicVar("k", repeat('v', 300)).getStringValue());
        // A value of exactly 255 characters is kept and logs nothing, so only the 60- and
        // 300-character inputs add warnings.
        assertEquals(repeat('v', 255), new DynamicVar("k", repeat('v', 255)).getStringValue());
        assertEquals(2, warnings());
    }

    @Test
    public void longValuesAreClampedWithAWarning() {
        assertEquals(0, new DynamicVar("k", -5).getLongValue());
        assertEquals(4294967295L, new DynamicVar("k", 5000000000L).getLongValue());
        // 0 is inside the range, so only -5 and 5000000000 warn.
        assertEquals(0, new DynamicVar("k", 0).getLongValue());
        assertEquals(2, warnings());
    }
}
