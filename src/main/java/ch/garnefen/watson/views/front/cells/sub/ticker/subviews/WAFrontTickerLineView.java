/*
 * Shows one ticker entry as a bold title with regular-weight text underneath, on 90% opaque white.
 * The delegate is given at construction and held weakly. layoutSubviews asks it for the display
 * mode to size both labels, and falls back to the mobile size when the delegate is gone. Until
 * layoutSubviews is called, the labels keep the TextView default size. setText shortens long text
 * and hides the text label when the text is empty.
 */
package ch.garnefen.watson.views.front.cells.sub.ticker.subviews;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.sub.ticker.WAFrontTicker;

import java.lang.ref.WeakReference;

public class WAFrontTickerLineView  extends RelativeLayout {

    private WeakReference<WACellTouchDelegate> weakDelegate;
    private final TextView _titleLabel, _textLabel;



    public WAFrontTickerLineView(Context context, WACellTouchDelegate delegate){
        super(context);
        // Held weakly, so this view does not keep the delegate alive; once it is collected,
        // layoutSubviews uses the mobile size.
        this.weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
        this.setBackgroundColor(Color.argb((int) Math.floor(255 * 0.9), 255, 255, 255));
        int leftPadding = DDUtils.dpToPxRounded(15);
        int padding = DDUtils.dpToPxRounded(6);
        this.setPadding(leftPadding, -padding, padding, padding);

        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, padding);

        this._titleLabel = new TextView(this.getContext());

        this._titleLabel.setId(DDUtils.generateViewId());
        this._titleLabel.setLayoutParams(lp);
        this._titleLabel.setTypeface(Skin.FontOpenSansBold());
        this._titleLabel.setTextColor(0xff222222);
        this.addView(this._titleLabel);


        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.topMargin = WAFrontTicker.PADDING;
        // The text stacks under the title with 6dp above and below it, plus WAFrontTicker.PADDING
        // of inner bottom padding.
        lp1.addRule(RelativeLayout.BELOW, this._titleLabel.getId());
        lp1.setMargins(0, padding, 0, padding);
        this._textLabel = new TextView(this.getContext());
        this._textLabel.setId(DDUtils.generateViewId());
        this._textLabel.setLayoutParams(lp1);
        this._textLabel.setPadding(0, 0, 0, WAFrontTicker.PADDING);
        this._textLabel.setTypeface(Skin.FontOpenSans());
        this._textLabel.setTextColor(0xff222222);
        this.addView(this._textLabel);

    }

    /* --- Other public Instance Methods ---------------------------------------------------- */
    public void setTitle(String title) {
        this._titleLabel.setText(title);
    }

    public void setText(String text) {
        // Text longer than 100 characters keeps its first 100 plus "...", so a 150-character entry
        // shows as 103; text must not be null, since its length is read.
        if (text.length() > 100) {
            text = text.substring(0,100) + "...";
        }
        this._textLabel.setText(text);
        // Empty text makes the label GONE, so no blank line remains under the title.
        this._textLabel.setVisibility(text.length() > 0 ? View.VISIBLE : View.GONE);
    }

    public void layoutSubviews(){
        final DDUtils.WA_DISPLAY_MODE displayMode;
        {
            final WACellTouchDelegate tmpDelegate = this.getDelegate();
            // Falls back to mobile when the delegate has been collected.
            displayMode = tmpDelegate != null
                    ? tmpDelegate.getDisplayMode()
                    : DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
        }

        final int textSize;
        // Mobile uses 11sp, and tablet and desktop use 14sp; any other mode is logged as an error
        // and treated like tablet.
        switch (displayMode) {
            case WA_DISPLAY_MODE_MOBILE:
                textSize = 11;
                break;
            case WA_DISPLAY_MODE_TABLET:
            case WA_DISPLAY_MODE_DESKTOP:
                textSize = 14;
                break;

            default:
                L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
                textSize = 14;
                break;
        }

        // Title and text always share one size, given in sp.
        this._titleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
        this._textLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }

    /**
     * Null once the weakly held delegate has been collected.
     */
    private WACellTouchDelegate getDelegate() {
        return this.weakDelegate != null ? this.weakDelegate.get() : null;
    }
}
