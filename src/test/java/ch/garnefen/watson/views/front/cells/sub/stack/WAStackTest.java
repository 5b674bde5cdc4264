/*
 * Checks how WAStack deals a twelve-card adapter in groups of ten. The test drives the stack
 * through Robolectric: it lays the stack out, swipes it, jumps to a card index and opens the next
 * group. A listener records every event as a string, so the test can compare the exact order of
 * card changes and end-of-group signals. The adapter at the bottom of the file builds each card as
 * a TextView that shows its own position.
 */
package ch.garnefen.watson.views.front.cells.sub.stack;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import static ch.garnefen.watson.views.front.cells.sub.FrontCells.swipe;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/** The stack's card rules: three cards on the pile, a swipe stops at the end of a group of ten, "more" opens the next group. */
@RunWith(RobolectricTestRunner.class)
public class WAStackTest {

    @Test
    public void swipingPastTheLastCardOfAGroupWaitsForTheNextGroup() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        WAStack stack = new WAStack(activity);
        List<String> events = new ArrayList<>();
        stack.setListener(new WAStack.Listener() {
            @Override
            public void onCardIndexChanged(int position) {
                events.add("card " + position);
            }

            @Override
            public void onEndOfStack(int stacksLeft) {
                events.add("end " + stacksLeft);
            }

            @Override
            public void onRecycleView(View view) {
            }
        });
        // Ten cards per group with twelve cards gives groups 0–9 and 10–11, which is why one group
        // is left.
        stack.setCardsPerStack(10);
        stack.setAdapter(new Cards(12));
        activity.setContentView(stack, new ViewGroup.LayoutParams(300, 300));
        shadowOf(Looper.getMainLooper()).idle();
        // Only three cards are on the pile after layout, even though the adapter has twelve.
        assertEquals(3, stack.getChildCount());
        assertEquals(1, stack.getStacksLeft());

        // A swipe from 90% to 10% of the width moves on by one card, and the pile refills to
        // three.
        swipe(stack, 0.9f, 0.1f, 400);
        assertEquals(List.of("card 1"), events);
        assertEquals(3, stack.getChildCount());

        // Card 9 is the last card of the first group, so only that one card is left on the pile.
        stack.setCardIndex(9);
        assertEquals(1, stack.getChildCount());
        // A swipe the other way also moves on: it reports card 10, then the end of the group with
        // no groups left.
        swipe(stack, 0.1f, 0.9f, 400);
        assertEquals(List.of("card 1", "card 10", "end 0"), events);
        assertEquals(0, stack.getChildCount());

        // Opening the next group deals cards 10 and 11, and the current card sits at the higher
        // child index.
        stack.advanceToNextStack();
        assertEquals(2, stack.getChildCount());
        assertEquals("card 10", ((TextView) stack.getChildAt(1)).getText());
    }

    /**
     * Builds a card for each position in 0..count-1; the item and the id are the position itself.
     */
    private static final class Cards extends WAStack.Adapter {
        private final int _count;

        Cards(int count) {
            _count = count;
        }

        @Override
        public int getCount() {
            return _count;
        }

        @Override
        public Object getItem(int position) {
            return position;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses the recycled view when the stack passes one in, and sets only its text.
            TextView card = convertView != null ? (TextView) convertView : new TextView(parent.getContext());
            card.setText("card " + position);
            return card;
        }
    }
}
