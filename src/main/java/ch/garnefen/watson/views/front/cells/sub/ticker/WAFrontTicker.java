/*
 * Builds a ticker block: a header chosen by the protagonists flag, with ticker lines stacked
 * beneath it. setData fills the header, rebuilds the line list and calls layoutSubviews, which
 * removes every child and re-adds the header and then the lines in order. setHasProtagonists swaps
 * the header type only when it does not match the flag. The new header is neither filled nor
 * attached until the next setData.
 */
package ch.garnefen.watson.views.front.cells.sub.ticker;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.RelativeLayout;

import ch.garnefen.watson.model.vo.WAVoTicker;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.sub.ticker.subviews.WAFrontHeaderView;
import ch.garnefen.watson.views.front.cells.sub.ticker.subviews.WAFrontNewsHeader;
import ch.garnefen.watson.views.front.cells.sub.ticker.subviews.WAFrontProtagonistView;
import ch.garnefen.watson.views.front.cells.sub.ticker.subviews.WAFrontTickerLineView;

import java.util.ArrayList;
import java.util.List;

public class WAFrontTicker extends RelativeLayout {

    /**
     * Alpha is floor(0.8 × 255) = 204, giving 80 % opaque black.
     */
    public static int BACKGROUND_COLOR = Color.argb((int) Math.floor(0.8 * 255), 0, 0, 0);
    public static int PADDING = DDUtils.dpToPxRounded(6);
    private boolean hasProtagonists;
    private Context context;
    private WAFrontHeaderView _header;
    private int _tickerLineMargin;
    private List<WAFrontTickerLineView> _tickerLines;

    public WAFrontTicker(Context context, boolean hasProtagonists) {
        super(context);
        this._tickerLines = new ArrayList<WAFrontTickerLineView>();
        this.context = context;

        this.hasProtagonists = hasProtagonists;
        if(hasProtagonists)
            _header = new WAFrontProtagonistView(context);
        else
            _header = new WAFrontNewsHeader(context);

        this._tickerLineMargin = 0;

        // Lets children draw outside this layout's bounds.
        this.setClipChildren(false);
    }
	public WAFrontTicker(Context context) {
		this(context, false);
	}
    
    public void setTickerLineMargin(int tickerLineMargin) {
        this._tickerLineMargin = tickerLineMargin;
    }

    public void setHasProtagonists(boolean hasProtagonists) {
        this.hasProtagonists = hasProtagonists;
        if(_header instanceof  WAFrontNewsHeader && hasProtagonists)
            _header = new WAFrontProtagonistView(this.context);
        else if(_header instanceof  WAFrontProtagonistView && !hasProtagonists)
            _header = new WAFrontNewsHeader(this.context);
    }

    public void setData(WAVoTicker ticker, WACellTouchDelegate cellDelegate) {

        this._header.setData(ticker, cellDelegate);
        this._tickerLines.clear();
        // The data's own hasProtagonists flag decides whether lines are built; the view's flag
        // only affects modifyTickerLine.
        if (!ticker.hasProtagonists) {

            // only the first entry with a title gets a ticker line
            for (WAVoTicker.TickerEntry entry : ticker.entries) {
                String title = entry.title;
                String text = entry.text;
                // Each entry needs a non-null title, since its length is read; entries with empty
                // titles are skipped.
                if (title.length() > 0) {
                    WAFrontTickerLineView tickerLine = new WAFrontTickerLineView(this.getContext(), cellDelegate);
                    tickerLine.setId(DDUtils.generateViewId());
                    tickerLine.setTitle(title);
                    tickerLine.setText(text);
                    this._tickerLines.add(tickerLine);
                    break;
                }
            }
        }
        this.layoutSubviews();
    }

    private void layoutSubviews() {
        this.removeAllViews();
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        this._header.setLayoutParams(lp);
        // Each pass gives the header a new id before any line refers to it in a BELOW rule.
        this._header.setId(DDUtils.generateViewId());
        this.addView(this._header);
        View previousView = _header;
        for (WAFrontTickerLineView tickerLine : _tickerLines) {
            this.modifyTickerLine(tickerLine);

            tickerLine.setId(DDUtils.generateViewId());
            LayoutParams lp2 = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
            lp2.topMargin = this._tickerLineMargin;
            // Chains each line under the previous view, the first line under the header, with the
            // set margin above it.
            lp2.addRule(RelativeLayout.BELOW, previousView.getId());
            tickerLine.setLayoutParams(lp2);

            this.addView(tickerLine);
            tickerLine.layoutSubviews();
            previousView = tickerLine;
        }

        this.invalidate();
    }
    
    /**
     * Called on each line before that line lays itself out, and subclasses can override it.
     */
    protected void modifyTickerLine(WAFrontTickerLineView line) {
    	if (!this.hasProtagonists) {
    		// Without protagonists the text is blanked, so an entry titled A with text B shows
    		// title A and no text.
    		line.setText("");
    	}
    }
}
