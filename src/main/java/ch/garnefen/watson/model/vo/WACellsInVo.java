/*
 * Contract for a container that collects teaser pages and tag ids and can report whether it holds
 * a given story id.
 */
package ch.garnefen.watson.model.vo;

import java.util.List;

public interface WACellsInVo
{
	public void addTeaserVo(WAVoElementTeaser teaser);
	
	public List<WAVoElementTeaser> pages();

	public int countIndices();

	public void setTagIds(List<Integer> tagIds);

	public List<Integer> tagIds();

	boolean hasStoryId(int storyId);
}
