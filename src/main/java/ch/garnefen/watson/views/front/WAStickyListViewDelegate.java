package ch.garnefen.watson.views.front;

import android.view.View;
import android.widget.ListView;

import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.ViewDelegate;

/**
 * Tells the pull-to-refresh layout when the front's sticky list can be pulled: only when its
 * wrapped list shows the first row with that row's top not above the list's top padding.
 */
public class WAStickyListViewDelegate implements ViewDelegate {

  @Override
  public boolean isReadyForPull(View view, float x, float y) {
    ListView listView = ((WAStickyListView) view).getListView();
    if (listView.getChildCount() == 0) {
      return true;
    }
    return listView.getFirstVisiblePosition() == 0 && listView.getChildAt(0).getTop() >= listView.getPaddingTop();
  }
}
