package uk.co.senab.actionbarpulltorefresh.library;

import android.app.Activity;

import java.util.LinkedHashMap;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Replacement for the ActionBar-PullToRefresh library's setup builder (not served by any
 * registry). Collects which children are pullable, the view delegates per child class and the
 * refresh listener, and hands them to a PullToRefreshLayout in setup.
 */
public class ActionBarPullToRefresh {

    /**
     * The activity is not needed: the progress shows in the layout itself, not in an action bar.
     */
    public static Builder from(Activity activity) {
        return new Builder();
    }

    public static class Builder {
        private boolean _allChildrenArePullable = false;
        private final LinkedHashMap<Class<?>, ViewDelegate> _viewDelegates = new LinkedHashMap<Class<?>, ViewDelegate>();
        private OnRefreshListener _listener;

        public Builder allChildrenArePullable() {
            _allChildrenArePullable = true;
            return this;
        }

        public Builder useViewDelegate(Class<?> viewClass, ViewDelegate delegate) {
            _viewDelegates.put(viewClass, delegate);
            return this;
        }

        public Builder listener(OnRefreshListener listener) {
            _listener = listener;
            return this;
        }

        public void setup(PullToRefreshLayout layout) {
            layout.setup(_allChildrenArePullable, _viewDelegates, _listener);
        }
    }
}
