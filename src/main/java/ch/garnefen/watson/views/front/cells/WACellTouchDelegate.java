/*
 * Callbacks handed to each sub cell through WAICell.setData: one reports the display mode, the
 * other four take a teaser, a page type and id, or a tag name.
 */
package ch.garnefen.watson.views.front.cells;

import ch.garnefen.watson.model.vo.WAVoElementTeaser;
import ch.garnefen.watson.util.DDUtils;

public interface WACellTouchDelegate {

    public DDUtils.WA_DISPLAY_MODE getDisplayMode();

    public void gotoStory(WAVoElementTeaser teaser);

    public void gotoStoryById(int pageType, String pageId);

    public void openTagFrontByTagNameCell(String tagName);

    public void openDashBoard(String tagName);
}
