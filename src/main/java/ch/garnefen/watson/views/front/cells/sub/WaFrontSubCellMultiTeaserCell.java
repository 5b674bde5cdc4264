/*
 * A story teaser row inside a multi-teaser shows a dotted line on top, then the date, an upper
 * title in capitals and the title, stacked with RelativeLayout BELOW rules. setData fills the
 * texts and one colour from a WAVoElementMultiTeaserStory and keeps the delegate weakly. A tap
 * anywhere on the row passes the story id and link to that delegate.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoElementMultiTeaserStory;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.customViews.WADottedLine;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

import java.lang.ref.WeakReference;

public class WaFrontSubCellMultiTeaserCell  extends RelativeLayout implements View.OnClickListener {

    /**
     * Weak, so the row doesn't keep the delegate alive; once it is cleared, taps do nothing.
     */
    private WeakReference<WACellTouchDelegate> weakDelegate;

    private TextView _txtTitle;
    private TextView _txtAuthor;
    private TextView _txtDate;
    private WADottedLine _line;
    /**
     * Null until setData receives a WAVoElementMultiTeaserStory.
     */
    private WAVoElementMultiTeaserStory _vo;


    public WaFrontSubCellMultiTeaserCell(Activity context) {
        super(context);

        // 10 dp serves as both the row's bottom padding and the gap under the line; the line
        // itself is 2 dp high.
        final int padding = DDUtils.dpToPxRounded(10);
        final int height = DDUtils.dpToPxRounded(2);

        ViewGroup.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        this.setLayoutParams(params);
        this.setPadding(0,0,0,padding);

        // Line
        {
            ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height);
            ((RelativeLayout.LayoutParams)layoutParams).setMargins(0,0,0,padding);
            _line = new WADottedLine(context);
            // Generated ids let each following view's BELOW rule point at the one before it, so
            // the views must be created in this order.
            _line.setId(DDUtils.generateViewId());
            _line.setLayoutParams(layoutParams);
            this.addView(_line);
        }

        // Date
        {
            // Date sits under the line with a 3 dp gap before the upper title.
            ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams)layoutParams).addRule(RelativeLayout.BELOW, _line.getId());
            ((RelativeLayout.LayoutParams)layoutParams).setMargins(0,0,0,DDUtils.dpToPxRounded(3));

            _txtDate = new TextView(context);
            _txtDate.setId(DDUtils.generateViewId());
            _txtDate.setLayoutParams(layoutParams);
            _txtDate.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            _txtDate.setTypeface(Skin.FontGudeaBold());
            this.addView(_txtDate);
        }

        // Upper title
        {
            ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams)layoutParams).addRule(RelativeLayout.BELOW, _txtDate.getId());

            _txtAuthor = new TextView(context);
            _txtAuthor.setId(DDUtils.generateViewId());
            _txtAuthor.setLayoutParams(layoutParams);
            _txtAuthor.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
            _txtAuthor.setTypeface(Skin.FontGudea());
            this.addView(_txtAuthor);
        }

        // Title
        {
            ViewGroup.LayoutParams layoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            ((RelativeLayout.LayoutParams)layoutParams).addRule(RelativeLayout.BELOW, _txtAuthor.getId());

            _txtTitle = new TextView(context);
            _txtTitle.setId(DDUtils.generateViewId());
            _txtTitle.setLayoutParams(layoutParams);
            // Titles are larger on tablets: 18 dp instead of 14 dp.
            if(DDUtils.isPad()){
                _txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            }else{
                _txtTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            }
            _txtTitle.setTypeface(Skin.FontGudeaBold());
            this.addView(_txtTitle);
        }

        this.setOnClickListener(this);
    }

    private void gotoStory(){
        WACellTouchDelegate delegate = getDelegate();
        if(delegate != null) {
            // The delegate gets both the story id and the link.
            delegate.gotoStoryById(_vo.storyId, _vo.link);
        }
    }

    public void setData(Object data, WACellTouchDelegate delegate) {
        // Other data types leave the texts as they were, but the delegate below is still replaced.
        if(data instanceof WAVoElementMultiTeaserStory) {
            _vo = (WAVoElementMultiTeaserStory) data;

            // One vo colour tints the line and all three texts.
            _line.setLineColor(_vo.textColor);

            _txtDate.setTextColor(_vo.textColor);
            _txtDate.setText(DDUtils.formattedStringWatson(_vo.publishDate));

            _txtAuthor.setTextColor(_vo.textColor);
            // toUpperCase() without arguments uses the default locale.
            _txtAuthor.setText(_vo.upperTitle.toUpperCase());

            _txtTitle.setTextColor(_vo.textColor);
            _txtTitle.setText(_vo.title);
        }
        // Replaced on every call, so a null delegate turns taps into no-ops.
        this.weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
    }

    @Override
    public void onClick(View view){
        gotoStory();
    }

    private WACellTouchDelegate getDelegate() {
        return this.weakDelegate != null ? this.weakDelegate.get() : null;
    }
}
