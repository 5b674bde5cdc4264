package uk.co.senab.actionbarpulltorefresh.library.viewdelegates;

import android.view.View;

/**
 * Replacement for the ActionBar-PullToRefresh library's view delegate (not served by any
 * registry). Tells the PullToRefreshLayout whether a child of a given class is scrolled to its
 * top, so that a downward drag at (x, y) pulls to refresh instead of scrolling it.
 */
public interface ViewDelegate {

    boolean isReadyForPull(View view, float x, float y);
}
