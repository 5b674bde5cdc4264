/*
 * Holds a story's HTML content as a single public string.
 */
package ch.garnefen.watson.model.vo;

public class WAVoStory {

	
	public String html;
	
}
