/*
 * Base for gallery entries, carrying the item's position and page count, and Serializable for its
 * subclasses.
 */
package ch.garnefen.watson.model.vo;

import java.io.Serializable;

public class WAVoGalleryItem implements Serializable {

	private static final long serialVersionUID = 0L;
	public int index;
	public int totalPages;
}
