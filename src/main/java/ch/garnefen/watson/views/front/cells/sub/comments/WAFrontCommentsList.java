/*
 * A vertical list that, on every setComments call, discards its rows and builds one WAFrontComment
 * per comment, all sharing the same delegate. It sits on a 90 % opaque white background with 10 dp
 * of top padding and a 10 dp margin under each row.
 */
package ch.garnefen.watson.views.front.cells.sub.comments;

import android.content.Context;
import android.graphics.Color;
import android.widget.LinearLayout;

import ch.garnefen.watson.model.vo.WAVoCommentHighlighted;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

import java.util.ArrayList;
import java.util.List;

public class WAFrontCommentsList extends LinearLayout {
  
  private Context _context;
  
  private List<WAFrontComment> _commentViews;

  public WAFrontCommentsList(Context context) {
    super(context);
    setOrientation(LinearLayout.VERTICAL);
    _context = context;
  }
  
  public void setComments(List<WAVoCommentHighlighted> comments, WACellTouchDelegate delegate) {
    // Rebuilt from scratch together with removeAllViews, so old rows are never reused.
    _commentViews = new ArrayList<WAFrontComment>();
    removeAllViews();
    setPadding(0, DDUtils.dpToPxRounded(10), 0, 0);
    // Alpha is floor(0.9 × 255) = floor(229.5) = 229.
    setBackgroundColor(Color.argb((int)(Math.floor(0.9 * 255)), 255, 255, 255));

    // An empty list leaves only the padding and background; a null list throws in the for-each.
    for(WAVoCommentHighlighted commentData : comments) {
      WAFrontComment commentView = new WAFrontComment(_context);
      commentView.setId(DDUtils.generateViewId());
      commentView.setData(commentData, delegate);
      LinearLayout.LayoutParams padding = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
      padding.setMargins(0, 0, 0, DDUtils.dpToPxRounded(10));
      commentView.setLayoutParams(padding);
      addView(commentView);
      _commentViews.add(commentView);
    }

    // Lets rows draw outside this view, such as avatars whose boxes are pulled out by negative
    // margins.
    setClipChildren(false);
    requestLayout();
  }
}
