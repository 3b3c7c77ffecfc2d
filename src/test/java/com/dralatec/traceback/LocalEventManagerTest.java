/*
 * Checks that a post through the static LocalEventManager reaches every LocalEvent registered
 * under the posted name, carrying the same data object and the extra params in their order, and
 * reaches nothing registered under another name. Recorder keeps what each onEvent call received,
 * so the test can compare those values by identity.
 */
package com.dralatec.traceback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class LocalEventManagerTest {

    private static final class Recorder extends LocalEvent {
        /**
         * Each entry is the varargs array of one onEvent call, so its size counts deliveries.
         */
        final List<Object[]> received = new ArrayList<>();
        final List<JSONObject> data = new ArrayList<>();

        @Override
        public void onEvent(JSONObject eventData, Object... params) {
            data.add(eventData);
            received.add(params);
        }
    }

    @Test
    public void postReachesEveryEventOfItsNameWithItsParams() {
        Recorder first = new Recorder();
        Recorder second = new Recorder();
        Recorder other = new Recorder();
        LocalEventManager.register("lem_shown", first);
        LocalEventManager.register("lem_shown", second);
        LocalEventManager.register("lem_other", other);
        JSONObject data = new JSONObject();
        Object activity = new Object();

        // The event gets "view" at index 0 and the activity at index 1 of its params array.
        LocalEventManager.post("lem_shown", data, "view", activity);

        for (Recorder recorder : new Recorder[] {first, second}) {
            assertEquals(1, recorder.received.size());
            assertSame(data, recorder.data.get(0));
            assertSame(activity, LocalEvent.getParam(1, recorder.received.get(0)));
            // Index 2 is past the two params posted, and getParam gives null there instead of
            // throwing.
            assertNull(LocalEvent.getParam(2, recorder.received.get(0)));
        }
        // The recorder under the other name must get nothing.
        assertEquals(0, other.received.size());
    }
}
