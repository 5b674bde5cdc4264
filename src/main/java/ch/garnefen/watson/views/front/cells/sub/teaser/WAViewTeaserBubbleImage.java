/*
 * Shows a teaser bubble as a plain image of fixed height whose animation calls do nothing, so
 * containers can treat it like any other bubble.
 */
package ch.garnefen.watson.views.front.cells.sub.teaser;

import android.annotation.SuppressLint;
import android.content.Context;
import android.widget.ImageView;

import ch.garnefen.watson.model.vo.WAVoElementTeaserBubbles;
import ch.garnefen.watson.util.DDUtils;

@SuppressLint("ViewConstructor")
public class WAViewTeaserBubbleImage extends ImageView implements WAViewTeaserBubble {

    public void startAnimation() {
        // do nothing
    }

    public void stopAnimation() {
        // do nothing
    }

    private WAVoElementTeaserBubbles.TeaserBubbleType _type;

    public WAViewTeaserBubbleImage(Context context, WAVoElementTeaserBubbles.TeaserBubbleType _type) {
        super(context);
        this._type = _type;
        this.setId(DDUtils.generateViewId());
    }

    @Override
    public int getBubbleHeight() {
        // 49 dp normally and 63 dp on a pad, passed through DDUtils.dpToPxRounded.
        int size = 49;
        if (DDUtils.isPad()) {
            size = 63;
        }
        return DDUtils.dpToPxRounded(size);
    }

    @Override
    public void setHidden(boolean isHidden) {
        // GONE, not INVISIBLE, so a hidden bubble also gives up its space in the layout.
        setVisibility(isHidden ? GONE : VISIBLE);
    }

    @Override
    public WAVoElementTeaserBubbles.TeaserBubbleType type() {
        return this._type;
    }

    public void setBubbleImage(int resourceId) {
        setImageResource(resourceId);
    }
}
