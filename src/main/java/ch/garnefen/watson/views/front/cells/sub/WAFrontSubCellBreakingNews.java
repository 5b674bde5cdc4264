/*
 * Shows a single breaking-news line as a full-width label on a coloured background. setData binds
 * each distinct value object once and applies its colours, text and a title size chosen by the
 * delegate's display mode. unsetData only forgets the object, so the same instance can be applied
 * again later, and cell size changes are ignored.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementBreakingNews;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

@SuppressLint("ViewConstructor")
public class WAFrontSubCellBreakingNews extends RelativeLayout implements WAFrontCell.WAICell {
    private WAVoElementBreakingNews    _vo;
    private TextView 				   _label;
    
	public WAFrontSubCellBreakingNews(Activity context) {
        super(context);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        
        _label = new TextView(context);
        _label.setId(DDUtils.generateViewId());
        _label.setLayoutParams(lp);
        // The padding is given in raw pixels, not converted from dp.
        _label.setPadding(15, 10, 15, 10);
        _label.setTypeface(Skin.FontGudeaBold());
        addView(_label);
    }
    
    @Override
    public void setData(Object data, WACellTouchDelegate delegate) {
        // The same identity guard as other cells: rebinding the identical object does not restyle
        // the label.
        if (data == null || false == data instanceof WAVoElementBreakingNews || data == _vo) return;
        
        _vo = (WAVoElementBreakingNews)data;
        
        // Without a delegate the title falls back to 18sp, because no display mode is available to
        // choose a size.
        float titleFontSize = 18;
        if (delegate != null) {
            DDUtils.WA_DISPLAY_MODE displayMode = delegate.getDisplayMode();
            titleFontSize = _vo.getTitleFontSize(displayMode);
        }
        setBackgroundColor(_vo.backgroundColor);
        _label.setTextColor(_vo.fontColor);
        _label.setTextSize(TypedValue.COMPLEX_UNIT_SP, titleFontSize);
        _label.setText(_vo.text);
    }

    @Override
    public void unsetData() {
        // The label keeps its old text and colours until the next setData replaces them.
        _vo = null;
    }

    @Override
    public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
    }
}
