/*
 * Pins how Request parses "Key=Value" pairs joined by '|', built from an action plus an argument
 * string or from the argument string alone, and how getInt falls back to a default.
 */
package com.obdero.platform.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestTest {
    @Test
    public void parsesPairsLikeGetMap() {
        Request r = new Request("Event", "Id=E1|=x|NoValue=|Plain|Handled=1|Url=a=b");
        assertEquals("Event", r.getAction());
        assertEquals("E1", r.get("Id"));
        // A pair with an empty key or an empty value, and an item with no '=', is not stored, so
        // get returns null for each.
        assertNull(r.get(""));
        assertNull(r.get("NoValue"));
        assertNull(r.get("Plain"));
        assertEquals(1, r.getInt("Handled", 0));
        // Text after a second '=' is dropped, as getMap does.
        assertEquals("a", r.get("Url"));
    }

    @Test
    public void getIntFallsBackToDefault() {
        Request r = new Request("Handled=yes");
        // A value that is not a number gives the default, as do a missing key, a null string and
        // an empty string.
        assertEquals(0, r.getInt("Handled", 0));
        assertEquals(7, r.getInt("Missing", 7));
        assertEquals(0, new Request(null).getInt("Handled", 0));
        assertEquals(0, new Request("").getInt("Handled", 0));
    }
}
