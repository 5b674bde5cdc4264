/*
 * Abstract base for the ticker header views: a RelativeLayout that leaves setData, from the
 * data-receiver interface, to its subclasses, while its constructors only pass their arguments on
 * to RelativeLayout.
 */
package ch.garnefen.watson.views.front.cells.sub.ticker.subviews;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public abstract class WAFrontHeaderView extends RelativeLayout implements WAFrontTickerDataReceiverInterface {

    public WAFrontHeaderView(Context context) {
        super(context);
    }

    public WAFrontHeaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public WAFrontHeaderView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
