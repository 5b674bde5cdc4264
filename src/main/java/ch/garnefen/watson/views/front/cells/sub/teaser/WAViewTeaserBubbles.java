/*
 * Lays out the update and live text bubbles in a row and keeps at most one bubble per type in a
 * map. A bubble is created the first time its type is shown and is afterwards only hidden or shown
 * again. setBubbles must run before setBubble, since setBubble reads the value object that
 * setBubbles stores. Animation calls are forwarded to every bubble in the map.
 */
package ch.garnefen.watson.views.front.cells.sub.teaser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import ch.garnefen.watson.model.vo.WAVoElementTeaserBubbles;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.Translate;

import java.util.HashMap;

@SuppressLint("ViewConstructor")
public class WAViewTeaserBubbles extends LinearLayout {

    private WAVoElementTeaserBubbles _voElementTeaserBubbles;
    private HashMap<WAVoElementTeaserBubbles.TeaserBubbleType, WAViewTeaserBubble> _bubbles;
    private int _paddingHorizontal;

    public void startAnimation() {
        for(WAViewTeaserBubble b : _bubbles.values()) {
            b.startAnimation();
        }
    }

    public void stopAnimation() {
        for(WAViewTeaserBubble b : _bubbles.values()) {
            b.stopAnimation();
        }
    }

    public WAViewTeaserBubbles(Context context, int paddingH) {
        super(context);
        this._paddingHorizontal = paddingH;
        this.setId(DDUtils.generateViewId());
        _bubbles = new HashMap<>();
    }

    /**
     * Assumes the layout params, when set, are RelativeLayout.LayoutParams; a hidden container
     * shrinks to zero size with no margins.
     */
    public void setHidden(boolean isHidden) {
        this.setVisibility(isHidden ? View.INVISIBLE : View.VISIBLE);
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.getLayoutParams();
        if (isHidden) {
            this.setVisibility(View.INVISIBLE);
            if (layoutParams != null) {
                layoutParams.height = 0;
                layoutParams.width = 0;
                layoutParams.bottomMargin = 0;
                layoutParams.rightMargin = 0;
            }
        } else {
            this.setVisibility(View.VISIBLE);
            if (layoutParams != null) {
                layoutParams.height = LayoutParams.WRAP_CONTENT;
                layoutParams.width = LayoutParams.WRAP_CONTENT;
                layoutParams.bottomMargin = _paddingHorizontal;
                // The negative right margin matches each bubble's trailing margin from setBubble,
                // for example 12 px against -12, so the last bubble's gap extends past the
                // container's right edge.
                layoutParams.rightMargin = -_paddingHorizontal;
            }
        }
    }

    public void setBubbles(WAVoElementTeaserBubbles bubbles) {
        this._voElementTeaserBubbles = bubbles;

        // The update bubble is handled before the live one, so when both are first created in one
        // call, the update bubble is added to the row first.
        setBubble(Translate.translate("update follows"), WAVoElementTeaserBubbles.TeaserBubbleType.updateIcon);

        setBubble(Translate.translate("live"), WAVoElementTeaserBubbles.TeaserBubbleType.liveIcon);
    }

    private void setBubble(String label, WAVoElementTeaserBubbles.TeaserBubbleType bubbleType) {
        WAViewTeaserBubbleText bubble = null;
        // The cast holds because this private method is the only place that puts into the map, and
        // it stores only WAViewTeaserBubbleText.
        if (this._bubbles.containsKey(bubbleType)) {
            bubble = (WAViewTeaserBubbleText) this._bubbles.get(bubbleType);
        }

        if (this._voElementTeaserBubbles.isShown(bubbleType)) {
            if (bubble == null) {
                bubble = new WAViewTeaserBubbleText(bubbleType, this.getContext());
                bubble.setId(DDUtils.generateViewId());
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                        LayoutParams.WRAP_CONTENT);
                layoutParams.gravity = Gravity.BOTTOM;
                layoutParams.setMargins(0, 0, _paddingHorizontal, 0);
                // A new bubble is visible but does not pulse until startAnimation is called on
                // this container.
                this.addView(bubble, layoutParams);
                this._bubbles.put(bubbleType, bubble);
            } else {
                // Showing an existing bubble again also restarts its pulse through
                // WAViewTeaserBubbleText.setHidden.
                bubble.setHidden(false);
            }
            bubble.setLabel(label);
        } else {
            if (bubble != null) {
                bubble.setHidden(true);
            }
        }
    }
}
