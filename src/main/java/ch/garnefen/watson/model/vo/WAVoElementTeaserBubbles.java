/*
 * Records which icon bubbles a teaser shows, keyed by TeaserBubbleType in a map that setEnabled
 * fills one type at a time.
 */
package ch.garnefen.watson.model.vo;

import java.util.HashMap;

public class WAVoElementTeaserBubbles {
	
	public enum TeaserBubbleType {
		videoIcon,
		gifIcon,
		liveIcon,
		updateIcon,
		chartIcon,
		sliderIcon,
		flowchartIcon
	}
	private HashMap<TeaserBubbleType, Boolean> _bubbles = new HashMap<TeaserBubbleType, Boolean>();
	
	public boolean isShown(TeaserBubbleType type) {
		// A type that was never set counts as hidden, so an empty map yields false for every type.
		return !_bubbles.containsKey(type) ? false : _bubbles.get(type);
	}
	
	/**
	 * True as soon as one stored flag is true; entries set with false leave the result false.
	 */
	public boolean isShownAny() {
		for(Boolean bubbleShown: _bubbles.values()) {
			if (bubbleShown) 
				return true;
		}
		return false;
	}
	
	public void setEnabled(boolean enabled, TeaserBubbleType type) {
		_bubbles.put(type, enabled);
	}
}
