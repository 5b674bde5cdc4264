package uk.co.senab.actionbarpulltorefresh.library.listeners;

import android.view.View;

/**
 * Replacement for the ActionBar-PullToRefresh library's refresh listener (not served by any
 * registry). Told when a pull on a pullable child started a refresh.
 */
public interface OnRefreshListener {

    void onRefreshStarted(View view);
}
