/*
 * Checks KeevaStore's put, get, remove and its pattern queries, where % matches any run of
 * characters. Each test starts from four entries: three keys under ev_ and one under other_.
 */
package com.dralatec.traceback.attribution;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class KeevaStoreTest {
    private KeevaStore store;

    @Before
    public void setUp() throws Exception {
        CoreReset.reset();
        store = new KeevaStore("keeva_test", null);
        store.put("ev_1", "one");
        store.put("ev_2", "two");
        store.put("ev_3", "three");
        store.put("other_1", "else");
    }

    @Test
    public void putGetAndRemove() {
        // Putting an existing key replaces its value instead of adding an entry, so after the
        // remove two ev_ keys are left.
        store.put("ev_2", "again");
        assertEquals("again", store.get("ev_2"));
        store.remove("ev_2");
        assertNull(store.get("ev_2"));
        assertEquals(2, store.count("ev_%"));
    }

    @Test
    public void queriesMatchTheLikePattern() {
        assertEquals(3, store.count("ev_%"));
        HashMap<String, String> all = store.queryAll("ev_%");
        assertEquals(3, all.size());
        assertEquals("three", all.get("ev_3"));
        // queryPage caps the result at the given count. The test does not fix which two of the
        // three come back, so it only checks that they are a subset.
        HashMap<String, String> page = store.queryPage("ev_%", 2);
        assertEquals(2, page.size());
        assertTrue(all.keySet().containsAll(page.keySet()));
        // The other% pattern matches only other_1, not the ev_ keys.
        assertEquals(1, store.queryAll("other%").size());
    }
}
