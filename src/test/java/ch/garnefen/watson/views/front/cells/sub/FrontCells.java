package ch.garnefen.watson.views.front.cells.sub;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.views.front.WAStickyListView;
import ch.garnefen.watson.views.front.WAViewControllerFront;
import ch.garnefen.watson.views.loadingScreen.WAViewControllerLoadingScreen;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.function.Predicate;

import static ch.garnefen.watson.AppTestSupport.*;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** The front cell tests' way through the app: start the front, find a cell in its list, tap it. */
public final class FrontCells {
    private FrontCells() {
    }

    /** Starts the app as a returning user and waits for the home front from the stand-in. */
    static WAViewControllerFront startFront() {
        return startFrontController().get();
    }

    static ActivityController<WAViewControllerFront> startFrontController() {
        // A header message box that an earlier test left on screen would hold back this test's.
        newProcess();
        prepareDevice();
        returningUser();
        start(WAViewControllerLoadingScreen.class, null);
        ActivityController<WAViewControllerFront> front = start(WAViewControllerFront.class, shadowOf(app()).getNextStartedActivity());
        WAStickyListView list = front.get().findViewById(R.id.front_table_view);
        waitFor("the front", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
        return front;
    }

    /** Scrolls the front's list row by row until a row holds a sub cell of the type that matches. */
    static <T extends View> T cell(WAViewControllerFront front, Class<T> type, Predicate<View> matches) {
        WAStickyListView list = front.findViewById(R.id.front_table_view);
        ListView listView = list.getListView();
        for (int position = 0; position < list.getAdapter().getCount(); position++) {
            final int wanted = position;
            list.setSelection(position);
            waitFor("row " + position, () -> listView.getChildCount() > 0 && listView.getFirstVisiblePosition() <= wanted
                    && wanted <= listView.getLastVisiblePosition());
            for (int i = 0; i < listView.getChildCount(); i++) {
                T found = find(listView.getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        fail("no " + type.getSimpleName() + " on the front");
        return null;
    }

    static <T extends View> T find(View view, Class<T> type, Predicate<View> matches) {
        if (type.isInstance(view) && matches.test(view)) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, matches);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The view under the text that takes its clicks (the text itself or a parent). */
    static View clickableWithText(View root, String text) {
        View view = find(root, android.widget.TextView.class, v -> text.equals(((android.widget.TextView) v).getText().toString()));
        while (view != null && !view.hasOnClickListeners()) {
            view = (View) view.getParent();
        }
        if (view == null) {
            fail("nothing clickable shows " + text);
        }
        return view;
    }

    /** A finger tap on the middle of the view, then the wait that tells a single tap from a double tap. */
    static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    /** A horizontal finger move across the view, from and to the given fractions of its width. */
    public static void swipe(View view, float from, float to, long millis) {
        drag(view, from, to, millis);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
    }

    /** The finger move of swipe, without waiting for what it started. */
    static void drag(View view, float from, float to, long millis) {
        long start = SystemClock.uptimeMillis();
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, view.getWidth() * from, y, 0));
        for (int step = 1; step <= 10; step++) {
            float x = view.getWidth() * (from + (to - from) * step / 10f);
            view.dispatchTouchEvent(MotionEvent.obtain(start, start + millis * step / 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(start, start + millis, MotionEvent.ACTION_UP, view.getWidth() * to, y, 0));
    }

    /** The next Activity start the app asked for with the given class; other starts before it are skipped. */
    static Intent nextStarted(Class<?> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        while (next != null && (next.getComponent() == null || !expected.getName().equals(next.getComponent().getClassName()))) {
            next = shadowOf(app()).getNextStartedActivity();
        }
        if (next == null) {
            fail("expected " + expected.getSimpleName() + " to be started");
        }
        return next;
    }

    /** The next Activity start the app asked for, whatever it is. */
    static Intent nextStarted() {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null) {
            fail("expected an Activity to be started");
        }
        return next;
    }
}
