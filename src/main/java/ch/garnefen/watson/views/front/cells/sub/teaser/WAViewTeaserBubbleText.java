/*
 * Builds a text bubble: a 20 dp tall dark label with a small cyan dot at its right end that pulses
 * while the bubble is visible. setHidden ties visibility to the pulse, stopping it when hiding and
 * starting it again when showing. A freshly built bubble does not pulse until startAnimation is
 * called. getId reports the inner label's id rather than the layout's own.
 */
package ch.garnefen.watson.views.front.cells.sub.teaser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.RelativeLayout;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.model.vo.WAVoElementTeaserBubbles;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.customViews.WATextView;

@SuppressLint("ViewConstructor")
public class WAViewTeaserBubbleText extends RelativeLayout implements WAViewTeaserBubble {

    private WAVoElementTeaserBubbles.TeaserBubbleType _type;
    private WATextView _updateBubble;
    private View _updateBubbleIcon;
    private final int height;

    public WAViewTeaserBubbleText(WAVoElementTeaserBubbles.TeaserBubbleType type, Context activity) {
        super(activity);
        this._type = type;
        this.setId(DDUtils.generateViewId());

        // Kept in a field so getBubbleHeight can add its 8 dp on top of the label height.
        height = DDUtils.dpToPxRounded(20);
        RelativeLayout.LayoutParams lpUpdateBubble = new LayoutParams(LayoutParams.WRAP_CONTENT, height);

        this._updateBubble = new WATextView(activity);
        this._updateBubble.setId(DDUtils.generateViewId());
        this._updateBubble.setLayoutParams(lpUpdateBubble);

        this._updateBubble.setBackgroundColor(0xCC000000);
        this._updateBubble.setCornerRadius(DDUtils.dpToPxRounded(2.0f));
        this._updateBubble.setLines(1);
        this._updateBubble.setTextColor(0xFFFFFFFF);
        // The 20 dp right padding leaves room for the 6 dp dot and its 7 dp right margin, 13 dp in
        // total, so the text does not run under the dot.
        this._updateBubble.setPadding(DDUtils.dpToPxRounded(8), 0, DDUtils.dpToPxRounded(20), 0);
        this._updateBubble.setTypeface(Skin.FontGudeaBold());
        this._updateBubble.setGravity(Gravity.CENTER_VERTICAL);
        this._updateBubble.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12);
        this.addView(this._updateBubble);

        // icon
        RelativeLayout.LayoutParams lp = new LayoutParams(DDUtils.dpToPxRounded(6), DDUtils.dpToPxRounded(6));
        lp.addRule(RelativeLayout.ALIGN_RIGHT, this._updateBubble.getId());
        // With a 20 dp label, 7 dp above plus the 6 dp dot plus 7 dp below fill the height
        // exactly, which centres the dot vertically; the right margin sets it 7 dp in from the
        // label's right edge.
        lp.setMargins(DDUtils.dpToPxRounded(7), DDUtils.dpToPxRounded(7), DDUtils.dpToPxRounded(7),
                DDUtils.dpToPxRounded(7));

        this._updateBubbleIcon = new View(activity);
        this._updateBubbleIcon.setId(DDUtils.generateViewId());
        this._updateBubbleIcon.setLayoutParams(lp);
        this._updateBubbleIcon.setBackgroundResource(R.drawable.circle_cyan);
        this.addView(this._updateBubbleIcon);
    }

    @Override
    public void startAnimation() {
        // Only a visible bubble pulses; a hidden one starts again when setHidden(false) is
        // called.
        if (this.getVisibility() == VISIBLE) {
            // Fades from opaque to clear over 1000 ms, then back in reverse, repeating until
            // clearAnimation runs in stopAnimation.
            Animation animation = new AlphaAnimation(1.0f, 0.0f);
            animation.setInterpolator(new DecelerateInterpolator(0.8f));
            animation.setDuration(1000);
            animation.setRepeatCount(Animation.INFINITE);
            animation.setRepeatMode(Animation.REVERSE);
            this._updateBubbleIcon.startAnimation(animation);
        }
    }

    @Override
    public void stopAnimation() {
        this._updateBubbleIcon.clearAnimation();
    }

    @Override
    public int getBubbleHeight() {
        return height + DDUtils.dpToPxRounded(8);
    }

    @Override
    public void setHidden(boolean isHidden) {
        setVisibility(isHidden ? GONE : VISIBLE);
        if(isHidden) stopAnimation();
        else startAnimation();
    }

    @Override
    public WAVoElementTeaserBubbles.TeaserBubbleType type() {
        return this._type;
    }

    /**
     * Returns the label's id, so setId calls on this layout do not change what getId reports.
     */
    @Override
    public int getId() {
        return this._updateBubble.getId();
    }

    public void setLabel(String text) {
        this._updateBubble.setText(text);
    }
}
