/*
 * Shows a headline teaser as a fixed-size row: a square number box on the left, sized to the row
 * height, and a title of up to three lines beside it. setData only stores the element and a weak
 * reference to the touch delegate. The views are filled when setVoClusterCell applies the size and
 * calls populateView, which only does work while _needsUpdate is set by a new element, cell or
 * size. Font sizes depend on the display mode taken from the delegate, and a click anywhere on the
 * row hands the element to the delegate's gotoStory.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementHeadline;
import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

@SuppressLint("ViewConstructor")
public class WAFrontSubCellHeadline extends RelativeLayout implements WAFrontCell.WAICell, View.OnClickListener {
   /**
    * The delegate is held weakly. Once it is gone, getDelegate returns null, clicks do nothing and
    * the display mode is no longer updated.
    */
   private WeakReference<WACellTouchDelegate> weakDelegate;
   /**
    * Starts as true so the first populateView call fills the views.
    */
   private boolean _needsUpdate = true;
   private int _width = 0;
   private int _height = 0;

   private WAVoClusterCell _cell;
   private WAVoElementHeadline _vo;
   private DDUtils.WA_DISPLAY_MODE _displayMode;

   private TextView _number;
   private TextView _title;

   public WAFrontSubCellHeadline(Activity activity) {
      super(activity);
      setClipChildren(true);

      final int _marging = DDUtils.dpToPxRounded(5);

      setBackgroundColor(Color.WHITE);

      // The 20 dp width is only a starting value; populateView replaces it with the row height.
      LayoutParams lp = new LayoutParams(DDUtils.dpToPxRounded(20), LayoutParams.MATCH_PARENT);
      _number = new TextView(activity);
      _number.setId(DDUtils.generateViewId());
      _number.setLayoutParams(lp);
      _number.setTypeface(Skin.FontGudeaBold());
      _number.setGravity(Gravity.CENTER);
      addView(_number);

      LayoutParams lp1 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
      lp1.leftMargin = DDUtils.dpToPxRounded(8);
      lp1.rightMargin = _marging;
      // The title sits right of the number, which is why the number's id must be set before this
      // rule is added.
      lp1.addRule(RelativeLayout.RIGHT_OF, _number.getId());
      _title = new TextView(activity);
      _title.setId(DDUtils.generateViewId());
      _title.setLayoutParams(lp1);
      _title.setTypeface(Skin.FontHelvetica());
      _title.setTextColor(0xFF222222);
      _title.setMaxLines(3);
      _title.setEllipsize(TextUtils.TruncateAt.END);
      _title.setGravity(Gravity.CENTER_VERTICAL);
      _title.setLineSpacing(0, 0.8f);

      addView(_title);

      setOnClickListener(this);
   }

   public WAVoElementTeaser getVo() {
      return _vo;
   }

   @Override
   public void onClick(View v) {
      gotoStory();
   }

   @Override
   public void setData(Object data, WACellTouchDelegate delegate) {
      // Data that is not a headline leaves the previous element in place, yet the delegate below
      // is replaced on every call.
      if (data != null && data instanceof WAVoElementHeadline) {
         if (data != _vo) {
            _needsUpdate = true;
            _vo = (WAVoElementHeadline)data;
         }
      }

      weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
   }

   @Override
   public void unsetData() {

   }

   @Override
   public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
      // The size is written into the layout params before the comparison, so it is applied even
      // when nothing else changed. Layout params must already exist at this point.
      getLayoutParams().width = width;
      getLayoutParams().height = height;
      if (cell != _cell || width != _width || height != _height) {
         _needsUpdate = true;
         _cell = cell;
         _width = width;
         _height = height;
      }

      // populateView returns at once unless something was flagged, so repeated calls with the same
      // cell and size are cheap.
      populateView();
   }

   private void populateView() {
      if (_needsUpdate) {
         // The flag is cleared before any work is done, so a missing element still consumes the
         // update.
         _needsUpdate = false;

         WACellTouchDelegate delegate = getDelegate();
         if (delegate != null) {
            // When no delegate is available, the previous display mode is kept; before any
            // delegate has been seen it is null.
            _displayMode = delegate.getDisplayMode();
         }

         if (_vo != null) {

            // The number box is made square from the row height. Example: a height of 60 px gives
            // a 60 x 60 box.
            int viewHeight = getLayoutParams().height;
            _number.getLayoutParams().width = viewHeight;
            _number.getLayoutParams().height = viewHeight;
            _number.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _vo.getUpperTitleFontSize(_displayMode));
            _number.setText(_vo.getPosition());

            _number.setTextColor(_vo.titleColor);
            _number.setBackgroundColor(_vo.backgroundColor);

            // A layout pass is requested because the layout params were changed directly rather
            // than set again.
            _number.requestLayout();

            _title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, _vo.getTitleFontSize(_displayMode));
            _title.setText(_vo.title);

            this.invalidate();
         }
      }
   }

   private WACellTouchDelegate getDelegate() {
      return weakDelegate != null ? weakDelegate.get() : null;
   }

   private void gotoStory() {
      WACellTouchDelegate delegate = getDelegate();
      if (delegate != null) {
         delegate.gotoStory(_vo);
      }
   }
}
