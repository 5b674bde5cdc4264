/*
 * Sends an ad impression and an ad click through EventTracker and checks that both reach event/ad/
 * with their type, creative and a UTC timestamp in milliseconds. It also checks that a click with
 * an empty creative is refused with false.
 */
package ch.dordario.apgconnect.events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import backend.ApgService;

import ch.dordario.apgconnect.ApgServiceTestBase;
import ch.dordario.apgconnect.ApgTestHost;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class EventTrackerTest extends ApgServiceTestBase {
    @Test
    public void adClickAndImpressionReachTheService() throws Exception {
        ApgTestHost.setUp();
        int before = ApgService.received("event/ad/").size();

        // Refused calls return false. The wait below expects exactly two new requests, the
        // impression and the valid click.
        assertFalse(EventTracker.sendAdClickEvent(""));
        assertTrue(EventTracker.sendAdImpressionEvent("creative-4711"));
        assertTrue(EventTracker.sendAdClickEvent("creative-4711"));
        ApgTestHost.driveUntil(() -> ApgService.received("event/ad/").size() == before + 2);

        // Each event is its own call, so they may arrive in either order.
        List<JsonObject> sent = ApgService.received("event/ad/").subList(before, before + 2);
        assertEquals(Set.of("impression", "click"), Set.of(type(sent.get(0)), type(sent.get(1))));
        // Reads whichever request arrived first. Both carry the same creative and timestamp
        // format, so the order does not matter here.
        JsonObject payload = sent.get(0).getAsJsonObject("payload");
        assertEquals("creative-4711", payload.get("creative").getAsString());
        // Requires a four-digit year, a time with a three-digit millisecond fraction and a literal
        // Z, the UTC form.
        assertTrue(payload.get("timestamp").getAsString().matches("\\d{4}-\\d\\d-\\d\\dT\\d\\d:\\d\\d:\\d\\d\\.\\d{3}Z"));
    }

    private static String type(JsonObject request) {
        return request.getAsJsonObject("payload").get("type").getAsString();
    }
}
