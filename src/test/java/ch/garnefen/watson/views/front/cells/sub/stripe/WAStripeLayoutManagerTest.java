/*
 * Checks that WAStripeLayoutManager clamps horizontal scrolling to its content. A RecyclerView
 * with three blank items is laid out, and a scroll listener records each dx that is actually
 * applied. Because RecyclerView reports only scrolls that moved something, the list of dx values
 * shows where the layout manager refused to move.
 */
package ch.garnefen.watson.views.front.cells.sub.stripe;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The stripe's scrolling stops at its first and last card. */
@RunWith(RobolectricTestRunner.class)
public class WAStripeLayoutManagerTest {

    @Test
    public void scrollingPastTheFirstCardMovesNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView stripe = new RecyclerView(activity);
        WAStripeLayoutManager layoutManager = new WAStripeLayoutManager();
        stripe.setLayoutManager(layoutManager);
        stripe.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                return 3;
            }
        });
        // The stripe is laid out at 320×200 before the main looper idles, so the items exist
        // before any scroll.
        activity.setContentView(stripe, new ViewGroup.LayoutParams(320, 200));
        shadowOf(Looper.getMainLooper()).idle();
        List<Integer> scrolled = new ArrayList<>();
        stripe.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                scrolled.add(dx);
            }
        });

        // At the start, a scroll to the left is refused, so no scroll event is recorded.
        stripe.scrollBy(-40, 0);
        assertEquals(List.of(), scrolled);
        stripe.scrollBy(40, 0);
        assertEquals(List.of(40), scrolled);
        // A very large scroll is clamped at the last card and records one event. The extra 40
        // after it moves nothing, which leaves two entries.
        stripe.scrollBy(10000, 0);
        stripe.scrollBy(40, 0);
        assertEquals(2, scrolled.size());
    }
}
