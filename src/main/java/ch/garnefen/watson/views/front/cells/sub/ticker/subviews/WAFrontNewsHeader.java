/*
 * Shows a compact "Live" label followed by a small cyan dot that pulses while a game is still
 * running. setData stores the delegate weakly and sizes the label and dot for the delegate's
 * display mode through layoutSubviews. It then cancels any pending start and hides the dot. For an
 * unfinished game, a Handler posts the pulse one second later; a finished game keeps the dot
 * hidden. The Handler queue and the dot's visibility are the state shared between a binding and
 * its delayed start, so each new binding resets both first.
 */
package ch.garnefen.watson.views.front.cells.sub.ticker.subviews;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.L;
import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoTicker;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;

import java.lang.ref.WeakReference;

public class WAFrontNewsHeader extends WAFrontHeaderView {

    /* --- Instance variables. ---------------------------------------------------- */
    private WeakReference<WACellTouchDelegate> weakDelegate;
    private TextView _upperTitle;
    private View _dot;
    /**
     * Bound to the looper of the thread that constructs the view; setData clears all of its
     * pending posts, so only the latest binding's delayed start can run.
     */
    final Handler handler = new Handler();


    public WAFrontNewsHeader(Context context) {
        super(context);
        setId(DDUtils.generateViewId());
        int leftPadding = DDUtils.dpToPxRounded(15);
        int padding = DDUtils.dpToPxRounded(6);
        // 90% opaque white: floor(255 * 0.9) = floor(229.5) = 229 as alpha.
        this.setBackgroundColor(Color.argb((int) Math.floor(255 * 0.9), 255, 255, 255));
        // 15dp inset on the left, 6dp above and below, none on the right.
        this.setPadding(leftPadding, padding, 0, padding);
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        this._upperTitle = new TextView(this.getContext());

        this._upperTitle.setId(DDUtils.generateViewId());
        this._upperTitle.setLayoutParams(lp);
        this._upperTitle.setTypeface(Skin.FontOpenSansBold());
        this._upperTitle.setTextColor(0xff222222);
        this._upperTitle.setText("Live");
        this.addView(_upperTitle);


        RelativeLayout.LayoutParams lp1 = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp1.leftMargin = padding;
        lp1.addRule(RelativeLayout.CENTER_VERTICAL);
        // Puts the dot just after the label and centres it vertically; its width and height are
        // set later by layoutSubviews, which edits these same params.
        lp1.addRule(RelativeLayout.RIGHT_OF, _upperTitle.getId());

        this._dot = new View(this.getContext());
        this._dot.setId(DDUtils.generateViewId());
        this._dot.setBackgroundResource(R.drawable.circle_cyan);
        this._dot.setLayoutParams(lp1);
        this.addView(_dot);


    }

    /* --- Other public Instance Methods (incl. Listener Interface Methods)----------- */

    public void setData(WAVoTicker data, WACellTouchDelegate delegate) {
        // Assigned before layoutSubviews runs, because that method reads the display mode through
        // this delegate.
        this.weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);
        this.layoutSubviews();
        // Cancels a delayed start left from an earlier binding and resets the dot, so a reused
        // view never pulses for a finished game, and startAnimation finds the dot INVISIBLE as its
        // guard needs.
        handler.removeCallbacksAndMessages(null);
        this._dot.clearAnimation();
        this._dot.setVisibility(View.INVISIBLE);
        // Finished games keep the dot hidden; running games start the pulse after 1000ms.
        if(data.gameFinished){
           stopanimation();
        } else {
            startAnimationAfterDelay();

        }
    }


    /* --- Internal Methods -------------------------------------------------------------------- */

    public void layoutSubviews() {
        final DDUtils.WA_DISPLAY_MODE displayMode;
        {
            // A delegate that was never set or has been collected falls back to the mobile sizes.
            final WACellTouchDelegate tmpDelegate = this.getDelegate();
            displayMode = tmpDelegate != null
                    ? tmpDelegate.getDisplayMode()
                    : DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
        }

        final int textSize, dotSizeDimension;
        // Mobile gets 10sp text and a 6dp dot; tablet and desktop get 13sp and 8dp; any other mode
        // is logged as an error and sized like tablet.
        switch (displayMode) {
            case WA_DISPLAY_MODE_MOBILE:
                textSize = 10;
                dotSizeDimension = DDUtils.dpToPxRounded(6);
                break;
            case WA_DISPLAY_MODE_TABLET:
            case WA_DISPLAY_MODE_DESKTOP:
                textSize = 13;
                dotSizeDimension = DDUtils.dpToPxRounded(8);
                break;

            default:
                L.e(String.format("ERROR: unsupported display mode: %s", displayMode));
                textSize = 13;
                dotSizeDimension =  DDUtils.dpToPxRounded(8);
                break;
        }

        {
            // Edited in place, so the RIGHT_OF and CENTER_VERTICAL rules from the constructor are
            // kept.
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)this._dot.getLayoutParams();
            layoutParams.height = dotSizeDimension;
            layoutParams.width = dotSizeDimension;

        }
        this._upperTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }


    private void startAnimationAfterDelay() {
        // The pulse begins one second after binding; the post is dropped if setData runs again
        // before then.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                startAnimation();
            }
        }, 1000);
    }

    private void startAnimation() {
        // The guard keeps a second call from restarting a pulse that is already running.
        if (this._dot.getVisibility() == View.INVISIBLE) {
            // Alpha goes from 0 to 1 over 900ms, then reverses, repeating forever, so one fade in
            // plus fade out takes 1800ms.
            AlphaAnimation _animation = new AlphaAnimation(0.0f, 1.0f);
            _animation.setInterpolator(new LinearInterpolator());
            _animation.setDuration(900);
            _animation.setRepeatCount(Animation.INFINITE);
            _animation.setRepeatMode(Animation.REVERSE);
            this._dot.setVisibility(View.VISIBLE);
            this._dot.startAnimation(_animation);
        }
    }

    private void stopanimation() {
        // Acts only when the dot is showing; clearing the endless animation first stops it from
        // running on the hidden view.
        if(this._dot.getVisibility() == View.VISIBLE){
            this._dot.clearAnimation();
            this._dot.setVisibility(View.INVISIBLE);
        }
    }



    private WACellTouchDelegate getDelegate() {
        return this.weakDelegate != null ? this.weakDelegate.get() : null;
    }

}
