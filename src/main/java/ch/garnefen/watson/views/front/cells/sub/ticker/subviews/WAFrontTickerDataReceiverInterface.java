/*
 * Contract for views that display a ticker value object; setData also passes the cell's delegate,
 * which the shown views query for the display mode.
 */
package ch.garnefen.watson.views.front.cells.sub.ticker.subviews;

import ch.garnefen.watson.model.vo.WAVoTicker;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

public interface WAFrontTickerDataReceiverInterface {
    /* --- Public Instance Methods -------------------------------------------------------------- */
    void setData(WAVoTicker data, WACellTouchDelegate delegate);
}
