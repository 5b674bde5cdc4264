/*
 * Tests the front's two card cells, the swipeable stack and the paging stripe, against a local
 * StandInServer. Each cell shows its first cards, asks the API for more as the reader moves on,
 * records a page-view pixel and opens a story when a card is tapped. One server is shared by the
 * class, and each test starts its own front. One test stops the front while cards are still
 * loading, to show that the extra cards still reach the stack's element.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.view.View;
import android.widget.ListAdapter;

import ch.garnefen.watson.R;
import ch.garnefen.watson.model.vo.WAVoCluster;
import ch.garnefen.watson.model.vo.WAVoElementStack;
import ch.garnefen.watson.views.front.WAStickyListView;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.front.cells.sub.stack.WAFrontSubCellStack;
import ch.garnefen.watson.views.front.cells.sub.stack.WAStack;
import ch.garnefen.watson.views.front.cells.sub.stripe.WAFrontSubCellStripe;
import ch.garnefen.watson.views.front.cells.sub.stripe.WAPagingRecyclerView;
import ch.garnefen.watson.views.front.cells.sub.stripe.WAStripeLayoutManager;
import ch.garnefen.watson.views.story.WAViewControllerStory;

import backend.AppApi;
import backend.StandInServer;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import static ch.garnefen.watson.AppTestSupport.waitFor;
import static ch.garnefen.watson.views.front.cells.sub.FrontCells.*;
import static org.junit.Assert.assertEquals;

/** The stack (swipe cards, more cards from the API) and the stripe (paging cards, more from the API). */
@RunWith(RobolectricTestRunner.class)
public class WAFrontCellsCardsTest {
    private static StandInServer _server;
    private ActivityController<WAViewControllerFront> _front;

    @BeforeClass
    public static void startServer() throws Exception {
        _server = StandInServer.start(StandInServer.PORT);
    }

    @AfterClass
    public static void stopServer() {
        _server.stop();
    }

    @Before
    public void startTheFront() {
        _front = startFrontController();
    }

    @Test
    public void stackSwipesToTheNextCardAndLoadsMoreFromTheApi() {
        WAFrontSubCellStack cell = cell(_front.get(), WAFrontSubCellStack.class, v -> true);
        WAStack stack = find(cell, WAStack.class, v -> true);
        // The stack starts with two cards; one swipe moves it to index 1, and the cards loaded
        // from the API grow the adapter to three.
        assertEquals(2, stack.getAdapter().getCount());
        // Pixel hits are counted before the swipe so that the wait below sees a new hit caused by
        // it.
        int pixels = AppApi.pixelHits().size();
        swipe(stack, 0.9f, 0.1f, 400);
        waitFor("the next card", () -> stack.getCardIndex() == 1);
        waitFor("more cards from the API", () -> stack.getAdapter().getCount() == 3);
        waitFor("the WEMF pixel", () -> AppApi.pixelHits().size() > pixels);
        // The top card is the last child, since a view group draws later children above earlier
        // ones.
        tap(topCard(stack));
        nextStarted(WAViewControllerStory.class);
    }

    @Test
    public void stackTakesItsMoreCardsAfterTheFrontWasLeft() {
        WAStack stack = find(cell(_front.get(), WAFrontSubCellStack.class, v -> true), WAStack.class, v -> true);
        // Taken from the adapter's clusters before the front stops, because the loaded cards are
        // checked on the element rather than on views.
        WAVoElementStack cards = stackOf(_front.get());
        // Unlike swipe, drag does not run the main looper afterwards, so the API answer arrives
        // only after the front has been stopped.
        drag(stack, 0.9f, 0.1f, 400);
        // a card tap opens a story and stops the front while the API still loads the cards
        _front.pause().stop();
        waitFor("more cards from the API", () -> cards.countIndices() == 3);
    }

    @Test
    public void stripePagesItsCardsAndLoadsMoreFromTheApi() {
        WAFrontSubCellStripe cell = cell(_front.get(), WAFrontSubCellStripe.class, v -> true);
        WAPagingRecyclerView stripe = find(cell, WAPagingRecyclerView.class, v -> true);
        // The stripe's adapter reaches four items only once the extra cards from the API have
        // arrived.
        waitFor("more cards from the API", () -> stripe.getAdapter().getItemCount() == 4);
        int pixels = AppApi.pixelHits().size();
        // A quick 40 ms move from 80% to 20% of the width pages forward by one card.
        swipe(stripe, 0.8f, 0.2f, 40);
        waitFor("the WEMF pixel of the page change", () -> AppApi.pixelHits().size() > pixels);
        WAStripeLayoutManager pages = (WAStripeLayoutManager) stripe.getLayoutManager();
        // A center position of 1 means the second card is centred; tapping it must start a story.
        waitFor("the second card", () -> pages.getCenterPosition() == 1);
        tap(pages.findViewByPosition(1));
        nextStarted(WAViewControllerStory.class);
    }

    /**
     * Walks the front's clusters in list order and returns the first stack element found in any
     * cluster's data, failing the test when there is none.
     */
    private static WAVoElementStack stackOf(WAViewControllerFront front) {
        ListAdapter clusters = ((WAStickyListView) front.findViewById(R.id.front_table_view)).getAdapter();
        for (int i = 0; i < clusters.getCount(); i++) {
            for (Object element : ((WAVoCluster) clusters.getItem(i)).data) {
                if (element instanceof WAVoElementStack) {
                    return (WAVoElementStack) element;
                }
            }
        }
        throw new AssertionError("no stack on the front");
    }

    private static View topCard(WAStack stack) {
        return stack.getChildAt(stack.getChildCount() - 1);
    }
}
