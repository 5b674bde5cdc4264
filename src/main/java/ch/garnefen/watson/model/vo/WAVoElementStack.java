/*
 * Groups teasers into a stack of cards and exposes them through WACellsInVo as pages. It also
 * holds the index of the current card and a flag recording whether the cards came from the API.
 */
package ch.garnefen.watson.model.vo;

import java.util.ArrayList;
import java.util.List;

public class WAVoElementStack implements WACellsInVo {

	private List<Integer> _tagIds;

	//List of all cards belonging to the current stack
	private List<WAVoElementTeaser> _teasers = new ArrayList<WAVoElementTeaser>();

	public int currentCardIndex = 0;
	public boolean areCardsLoadedFromApi = false;

	public void addTeaserVo(WAVoElementTeaser vo) {
		_teasers.add(vo);

	}

	/**
	 * Linear scan comparing story_id; returns false for an empty stack.
	 */
	public boolean hasStoryId(int storyId) {
		for (WAVoElementTeaser teaser : _teasers) {
			if (teaser.story_id == storyId) {
				return true;
			}
		}
		return false;
	}


	@Override
	public void setTagIds(List<Integer> array) {
		// Stores the caller's list itself, so later changes to it are seen through tagIds().
		_tagIds = array;
	}
	@Override
	public int countIndices() { return _teasers.size(); }
	/**
	 * Returns the internal list itself, so changes made by the caller alter the stack.
	 */
	@Override
	public List<WAVoElementTeaser> pages() { return _teasers; }
	@Override
	public List<Integer> tagIds() { return _tagIds; }
}
