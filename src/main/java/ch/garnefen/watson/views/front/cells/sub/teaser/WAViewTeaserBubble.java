/*
 * Contract for teaser bubble views: start and stop animation, report height, hide, and return the
 * bubble type each stands for.
 */
package ch.garnefen.watson.views.front.cells.sub.teaser;

import ch.garnefen.watson.model.vo.WAVoElementTeaserBubbles;

public interface WAViewTeaserBubble {
    void startAnimation();
    void stopAnimation();
    int getBubbleHeight();
    void setHidden(boolean isHidden);
    WAVoElementTeaserBubbles.TeaserBubbleType type();
}
