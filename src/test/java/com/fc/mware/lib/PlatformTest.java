/*
 * Tests that the platform flags follow system properties and that data-type lookup maps a known
 * code to its constant, with unknown or null codes giving UNKNOWN.
 */
package com.fc.mware.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemProperties;

@RunWith(RobolectricTestRunner.class)
public class PlatformTest {

    @Test
    public void platformFlagsComeFromSystemProperties() {
        // The defaults are checked before the overrides, so both flags read false while the
        // properties are unset.
        assertFalse(PlatformUtil.isDVB());
        assertFalse(PlatformUtil.isYunOS());
        ShadowSystemProperties.override("fc.platform.type", "dvb");
        ShadowSystemProperties.override("persist.sys.yunosflag", "1");
        assertTrue(PlatformUtil.isDVB());
        assertTrue(PlatformUtil.isYunOS());
    }

    @Test
    public void parseTypeFallsBackToUnknown() {
        assertEquals(DataType.T_LIVE_WATCH, DataType.parseType("003001"));
        assertEquals(DataType.UNKNOWN, DataType.parseType("123456"));
        // A null code returns UNKNOWN rather than throwing.
        assertEquals(DataType.UNKNOWN, DataType.parseType(null));
    }
}
