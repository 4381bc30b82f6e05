/*
 * Checks the URL, map and SharedPreferences helpers on fixed inputs. StandInServer is started
 * before each test.
 */
package com.bralatia.lianlian.iqiyi.utils;

import android.content.Context;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;

import standin.StandInServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {
    @Before
    public void setUp() {
        StandInServer.start();
    }

    @Test
    public void urlRules() {
        assertEquals("https://a.example/p?from=qq", Utils.getParamsUrl("https://a.example/p", "qq"));
        // The from parameter is joined with "?" when there is no query yet and with "&" after an
        // existing one.
        assertEquals("https://a.example/p?x=1&from=qq", Utils.getParamsUrl("https://a.example/p?x=1", "qq"));
        // An ftp URL comes back unchanged.
        assertEquals("ftp://a.example/p", Utils.getParamsUrl("ftp://a.example/p", "qq"));
        assertEquals("https://a.example/p?k=v", Utils.getWithParamUrl("https://a.example/p", "k", "v"));
        assertEquals("https://a.example/p?x=1&k=v", Utils.getWithParamUrl("https://a.example/p?x=1", "k", "v"));
        // An empty value leaves the URL as it was.
        assertEquals("https://a.example/p", Utils.getWithParamUrl("https://a.example/p", "k", ""));

        // An empty map gives an empty string, not the base URL.
        assertEquals("", Utils.format("https://a.example/p", new HashMap<String, String>(), "UTF-8"));
        HashMap<String, String> params = new HashMap<>();
        params.put("q", "a b&c");
        // Form encoding turns the space into "+" and "&" into "%26". A null charset is accepted.
        assertEquals("https://a.example/p?q=a+b%26c", Utils.format("https://a.example/p", params, null));

        assertEquals("2", Utils.getParam("https://a.example/p?id=1&page=2", "page"));
        // The name must match whole: "homepage" does not count as "page".
        assertEquals("2", Utils.getParam("https://a.example/p?homepage=1&page=2", "page"));
        // With no query at all, the result is null.
        assertNull(Utils.getParam("https://a.example/p", "page"));
    }

    @Test
    public void mapRules() {
        // Parses Map.toString form, so "{a=1, b=2}" gives string values "1" and "2".
        Map map = MapUtils.stringToMap("{a=1, b=2}");
        assertEquals("1", map.get("a"));
        assertEquals("2", map.get("b"));
        assertTrue(MapUtils.stringToMap(new HashMap().toString()).isEmpty());

        Map<String, String> aim = new HashMap<>();
        // An empty value is not stored.
        MapUtils.putNoEmptyValue(aim, "k", "");
        assertTrue(MapUtils.isEmpty(aim));
        // A null map gives null back.
        assertNull(MapUtils.putNoEmptyValue(null, "k", "v"));
        assertEquals("d", MapUtils.getValueFromMap(aim, "k", "d"));
        aim.put("k", "v");
        // The default "d" was returned for the empty map. Once the map holds an entry, a missing
        // key gives null instead.
        assertNull(MapUtils.getValueFromMap(aim, "missing", "d"));
    }

    @Test
    public void spHelperRules() {
        Context context = RuntimeEnvironment.getApplication();
        SpHelper sp = SpHelper.getInstance(context, "test_sp");
        // A key never saved counts as another day. After saveTimeAndUID on the same day, it no
        // longer does.
        assertTrue(sp.isAnotherDay(context, "day"));
        sp.saveTimeAndUID(context, "day");
        assertFalse(sp.isAnotherDay(context, "day"));

        sp.putStringValue("name", "v");
        // A second getInstance with the same name reads the stored value.
        assertEquals("v", SpHelper.getInstance(context, "test_sp").getStringValue("name"));
        assertNull(sp.getStringValue(""));
        // An empty key gives null, and a missing int key gives 0.
        assertEquals(0, sp.getIntValue("none"));
    }
}
