/*
 * Splits five custom events by a byte limit that fits two of them, then checks that there are
 * three batches, that each batch's JSON body, without its brackets, stays within the limit, and
 * that the batches hold five events in all.
 */
package ru.pelraro.mrgservice.tracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TrackerTest {

    @Test
    public void batchesAreSplitSoEachBodyStaysUnderTheLimit() throws Exception {
        List<MRGSTrackerEvent> events = new ArrayList<>();
        for (int i = 0; i < 5; i++) {
            events.add(new MRGSTrackerEvents.CustomEvent("event_" + i));
        }
        int size = TrackerUtils.getEventSize(events.get(0));
        // Two events and the comma between them fit; a third does not.
        int limit = 2 * size + 1;

        List<List<MRGSTrackerEvent>> parts = new Tracker().separateEventsByBytes(events, limit);

        // At two events per batch, five events make batches of 2, 2 and 1.
        assertEquals(3, parts.size());
        int sent = 0;
        for (List<MRGSTrackerEvent> part : parts) {
            JSONArray body = new JSONArray();
            for (MRGSTrackerEvent event : part) {
                body.put(event.toJson());
            }
            // Taking 2 off drops the array's brackets, so the length counts only the events and
            // the commas between them, as the limit does.
            assertTrue(body.toString().length() - 2 <= limit);
            sent += part.size();
        }
        assertEquals(5, sent);
    }
}
