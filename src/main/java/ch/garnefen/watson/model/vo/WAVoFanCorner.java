/*
 * Describes one fan corner menu row: its label, icon and accessory resources, the action it
 * triggers, whether it is expanded and the cell showing it.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.views.menu.fancorner.cells.WAFanCornerCell;

public class WAVoFanCorner {

	public static enum WAFanCornerAction{
		WAFanCornerActionRateApp,
		WAFanCornerActionSendFeedback,
		WAFanCornerActionLikeOnFacebook,
		WAFanCornerActionGetNewsletter
	};
	
	public String label;
	/**
	 * Both resource ids start at -1 until a row is given one.
	 */
	public int iconResource = -1;
	public int accessoryResource= -1;
	public WAFanCornerAction action;
	public boolean expanded;
	public WAFanCornerCell cell;
}
