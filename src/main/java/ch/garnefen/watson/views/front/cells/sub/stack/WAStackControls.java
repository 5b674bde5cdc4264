/*
 * Builds a pair of overlapping image buttons centred in this layout and forwards their clicks to
 * an optional Listener. The reset button sits at the top of a holder layout and the more-cards
 * button is placed below it. The reset button is then shifted down by overlap dp so that it covers
 * the top of the other, and it is brought to the front so that it is drawn over it.
 * showMoreCardsButton hides or shows only the lower button.
 */
package ch.garnefen.watson.views.front.cells.sub.stack;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.util.DDUtils;

public class WAStackControls extends RelativeLayout {

    /**
     * Overlap between the two buttons, in dp, applied as a downward translation of the reset
     * button.
     */
    private int overlap = 8;

    private RelativeLayout _buttonHolder;
    private ImageView _resetToBeginningButton;
    private ImageView _moreCardsButton;
    private Listener _listener;

    public WAStackControls(Context context) {
        super(context);

        createButtons(context);

        int padding = DDUtils.dpToPxRounded(2);
        RelativeLayout.LayoutParams iip = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        iip.addRule(ALIGN_PARENT_LEFT);
        iip.addRule(CENTER_VERTICAL);
        iip.setMargins(padding, padding, padding, padding);

        RelativeLayout.LayoutParams prlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        prlp.addRule(ALIGN_PARENT_RIGHT);
        prlp.addRule(CENTER_VERTICAL);
        prlp.setMargins(padding, padding, padding, padding);
    }

    private void createButtons(Context context) {

        // centered holder for the two stacked buttons
        RelativeLayout.LayoutParams buttonHolderLp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        buttonHolderLp.addRule(CENTER_IN_PARENT);
        _buttonHolder = new RelativeLayout(context);
        _buttonHolder.setLayoutParams(buttonHolderLp);
        addView(_buttonHolder);

        // configure the top overlapping button
        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp1.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        lp1.addRule(RelativeLayout.CENTER_HORIZONTAL);

        _resetToBeginningButton = new ImageView(context);
        // A unique id is needed because lp2 places the other button BELOW this one by id.
        _resetToBeginningButton.setId(DDUtils.generateViewId());
        _resetToBeginningButton.setImageResource(R.drawable.stack_zum_anfang);
        _resetToBeginningButton.setBackgroundColor(Color.TRANSPARENT);
        _resetToBeginningButton.setLayoutParams(lp1);
        _resetToBeginningButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                // A click with no listener set is ignored.
                if (_listener != null) {
                    _listener.onResetButtonClick();
                }
            }
        });
        // Translation moves only the drawing, not the layout, so the more-cards button still sits
        // just below the unshifted position and the two buttons overlap by overlap dp.
        _resetToBeginningButton.setTranslationY(DDUtils.dpToPx(overlap));
        _buttonHolder.addView(_resetToBeginningButton);

        // configure the bottom overlapping button
        RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        lp2.addRule(RelativeLayout.CENTER_HORIZONTAL);
        lp2.addRule(RelativeLayout.BELOW, _resetToBeginningButton.getId());

        _moreCardsButton = new ImageView(context);
        _moreCardsButton.setId(DDUtils.generateViewId());
        _moreCardsButton.setImageResource(R.drawable.stack_mehr_anzeigen);
        _moreCardsButton.setBackgroundColor(Color.TRANSPARENT);
        _moreCardsButton.setLayoutParams(lp2);
        _moreCardsButton.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (_listener != null) {
                    _listener.onMoreCardsButtonClick();
                }
            }
        });
        _buttonHolder.addView(_moreCardsButton);

        // keep the reset button drawn above the more-cards button it overlaps
        _buttonHolder.bringChildToFront(_resetToBeginningButton);
    }

    public void showMoreCardsButton(boolean show) {
        // INVISIBLE rather than GONE keeps the button's space, so the holder's size and the reset
        // button's position stay the same.
        _moreCardsButton.setVisibility(show ? VISIBLE : INVISIBLE);
    }

    public Listener getListener() {
        return _listener;
    }

    /**
     * Replaces any earlier listener; null turns click forwarding off.
     */
    public void setListener(Listener listener) {
        _listener = listener;
    }

    /**
     * Listener for WAStackControls button clicks
     */
    public static abstract class Listener {

        /**
         * Called when the reset button is pressed
         */
        public abstract void onResetButtonClick();

        /**
         * Called when the more-cards button is pressed
         */
        public abstract void onMoreCardsButtonClick();
    }
}
