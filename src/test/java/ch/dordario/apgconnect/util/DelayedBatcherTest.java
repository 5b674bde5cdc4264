/*
 * Drives a DelayedBatcher on the main looper under Robolectric's paused clock to show that the
 * delay runs from the first item of an open batch, not from the latest one. Items added within
 * that window go out together, and anything added later starts the next batch.
 */
package ch.dordario.apgconnect.util;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DelayedBatcherTest {

    @Test
    public void itemsAddedWithinTheDelayGoOutAsOneBatchAndLaterOnesInTheNext() {
        List<List<String>> batches = new ArrayList<>();
        DelayedBatcher<String> batcher = new DelayedBatcher.Builder<String>()
                .setHandler(new Handler(Looper.getMainLooper()))
                .setDelay(TimeUnit.SECONDS, 1L)
                .setConsumer(batches::add)
                .build();

        // Timeline: a and b at 0 ms and c at 500 ms join one batch that closes at 1000 ms. d and e
        // are added at 1000 ms and close at 2000 ms. If each add restarted the delay, the first
        // batch would close at 1500 ms and would include d and e.
        batcher.add(List.of("a", "b"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        batcher.add(List.of("c"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        batcher.add(List.of("d", "e"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        assertEquals(List.of(List.of("a", "b", "c"), List.of("d", "e")), batches);
    }
}
