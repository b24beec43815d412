/*
 * Each test starts from one JSON text holding a string, an int, a double, a JSON null and a nested
 * object with a mixed list. From it the tests check MRGSMap and MRGSJson lookups, the JSON round
 * trip, MRGS.encode and decode with a key, and MRGSArchive. Failure is expected to show as a null
 * return, not an exception, for a wrong shape, bad text, a wrong key or foreign data.
 */
package ru.pelraro.mrgservice;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The map, JSON, archive and storage-encoding rules the SDK rests on.
 */
@RunWith(RobolectricTestRunner.class)
public class MRGSDataTest {

    private static final String JSON = "{\"action\":\"config\",\"status\":0,\"amount\":4.99,\"none\":null,"
            + "\"response\":{\"list\":[1,\"a\",{\"b\":true}]}}";

    @Test
    public void mapPathsAndTypedDefaults() {
        MRGSMap map = MRGSJson.mapWithString(JSON);

        // getFromPath walks nested maps key by key; a missing key, or a step that is not a map
        // (action holds a string), ends in null.
        assertTrue(map.getFromPath("response", "list") instanceof MRGSList);
        assertNull(map.getFromPath("response", "missing", "deeper"));
        assertNull(map.getFromPath("action", "notAMap"));
        // The typed get returns the default only when the key is absent or holds JSON null; status
        // holds 0, so 0 comes back, not -1.
        int status = map.get("status", -1);
        assertEquals(0, status);
        assertEquals(-1, (int) map.get("absent", -1));
        assertEquals(-1, (int) map.get("none", -1));
        // The value keeps its own type: a price is not cut to the default's int.
        assertEquals((Object) 4.99, map.get("amount", 0));
    }

    @Test
    public void jsonToMapAndListAndBack() throws Exception {
        MRGSMap map = MRGSJson.mapWithString(JSON);
        MRGSList list = (MRGSList) map.getFromPath("response", "list");
        assertEquals(1, list.get(0));
        assertEquals(true, ((MRGSMap) list.get(2)).get("b"));
        // JSON null is kept as a key with a null value, not dropped.
        assertTrue(map.containsKey("none"));
        assertNull(map.get("none"));

        // Maps compare by content, so the map re-parsed from its own JSON text equals the first.
        assertEquals(map, MRGSJson.mapWithString(map.asJsonString()));
        assertEquals(3, MRGSJson.listWithString("[1,2,3]").size());

        // Each parser accepts only its own shape: an array given for a map, or an object given for
        // a list, yields null.
        assertNull(MRGSJson.mapWithString("[1]"));
        assertNull(MRGSJson.mapWithString("not json"));
        assertNull(MRGSJson.listWithString("{}"));
        // optString gives an empty string for a JSON null as well as for a missing key.
        assertEquals("", MRGSJson.optString(new JSONObject(JSON), "none"));
        assertEquals("", MRGSJson.optString(new JSONObject(JSON), "absent"));
    }

    @Test
    public void encodeDecodeRoundTripOnlyWithTheSameKey() {
        // Any fixed byte key works here; the round trip only needs the same key on both sides.
        byte[] key = MRGSDefine.show_encript_string(MRGSDefine.PASTEBOARD_ENCRYPT_APPLICATIONS).getBytes();
        byte[] data = "stored requests".getBytes(StandardCharsets.UTF_8);

        byte[] encoded = MRGS.encode(data, key);

        assertArrayEquals(data, MRGS.decode(encoded, key));
        // The three-argument decode with false gives back the same bytes for this data.
        assertArrayEquals(data, MRGS.decode(encoded, key, false));
        assertNull(MRGS.decode(encoded, "another key".getBytes()));
        // Bytes that encode did not produce yield null, as a wrong key does.
        assertNull(MRGS.decode(new byte[3], key));
    }

    @Test
    public void archiveRoundTrip() throws Exception {
        MRGSMap map = MRGSJson.mapWithString(JSON);

        assertEquals(map, MRGSArchive.unarchiveObjectWithData(MRGSArchive.archivedDataWithRootObject(map)));
        // Bytes that are not an archive, and null, both yield null.
        assertNull(MRGSArchive.unarchiveObjectWithData(new byte[]{1, 2, 3}));
        assertNull(MRGSArchive.unarchiveObjectWithData(null));
    }
}
