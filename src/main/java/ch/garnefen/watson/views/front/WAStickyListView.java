package ch.garnefen.watson.views.front;

import android.content.Context;
import android.widget.ListView;

import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * The front's list with sticky section headers. It wraps a plain ListView, which getListView hands
 * out for reading the rows and setting their padding.
 */
public class WAStickyListView extends StickyListHeadersListView {

  public WAStickyListView(Context context) {
    // No attributes and no default style: the list is built in code, and the build makes no R
    // class for the library's own style attribute, which the one-argument constructor reads.
    super(context, null, 0);
  }

  public ListView getListView() {
    return getWrappedList();
  }
}
