/*
 * Builds a serializable image gallery from one of two JSON layouts and tracks paging. jsonToVo4API
 * reads "Slide" and "SlideImage"; jsonToVo reads a "data" object with an "elements" array. Both
 * keep only "img" entries and number them consecutively. setPageIndexAndTrackWemf records page
 * changes and reports each change to WEMF and Google Analytics.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.util.WATrackerWEMF;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAVoElementGallery implements Serializable {
    private static final long serialVersionUID = 0L;
    public ArrayList<WAVoGalleryItem> items;
    public String lead, title;
    public int slideshowId;
    public Boolean showPeekPreview;
    public int pageIndex;
    
	/**
	 * Tracking happens only when the index really changes. For example, with pageIndex 2, passing
	 * 2 returns false and sends nothing, while passing 3 fires WEMF and one "Slideshow" event,
	 * then returns true.
	 */
	public boolean setPageIndexAndTrackWemf(int pageIndex, boolean isFullScreenGallery, boolean isOpenedFromFront) {
		boolean pageIndexWasChanged = false;

		if (this.pageIndex != pageIndex) {
			pageIndexWasChanged = true;
			WATrackerWEMF.trackWemf();
			String container;
			// The event label depends on where the gallery is shown: full screen from a front
			// gives "front-fullscreen", full screen from elsewhere gives "story-fullscreen", and
			// any non-fullscreen use gives "front".
			if (isFullScreenGallery) {
				if (isOpenedFromFront) {
					container = "front-fullscreen";
				} else {
					container = "story-fullscreen";
				}
			} else {
				container = "front";
			}
			if (DDUtils.hasContent(container))
				WAGoogleAnalytics.sendEvent("Slideshow", container, String.valueOf(this.slideshowId));
		}

		this.pageIndex = pageIndex;
		
		return pageIndexWasChanged;
	}

	private boolean _firstUserInteraction;
	/**
	 * Returns true on the first call only. Every later call on the same instance returns false,
	 * because the flag is set on each call.
	 */
	public boolean isFirstUserInteraction() {
		boolean isFirst = !_firstUserInteraction;
		_firstUserInteraction = true;
		return isFirst;
	}
	
	/**
	 * Returns null unless both the "SlideImage" array and the "Slide" object are present, so a
	 * partial payload yields no gallery.
	 */
	public static WAVoElementGallery jsonToVo4API(JSONObject jsonObject) {
		if (null == jsonObject) { return null; }
		JSONArray slideImage = jsonObject.optJSONArray("SlideImage");
		if (slideImage == null) { return null; }
		JSONObject slide = jsonObject.optJSONObject("Slide");
		if (slide == null) { return null; }
		WAVoElementGallery vo = new WAVoElementGallery();

		vo.slideshowId = slide.optInt("id");
		vo.lead = DDUtils.getStringParam(slide, "lead", "");
		vo.title = DDUtils.getStringParam(slide, "title", "");
		vo.showPeekPreview = DDUtils.getBooleanValue(slide, "images_full");
		vo.items = new ArrayList<WAVoGalleryItem>();

		int imageIndex = 0;
		JSONObject elementJson;
		String elementType;
		for (int ii = 0; ii < slideImage.length(); ii ++) {
			elementJson = slideImage.optJSONObject(ii);
			// Array entries that are not JSON objects are skipped without consuming an index.
			if (null == elementJson) { continue; }
			elementType = DDUtils.getStringParam(elementJson, "type", "");
			if ("img".equals(elementType)) {
				vo.items.add(WAVoGalleryImage.jsonToVo(elementJson, imageIndex, vo));
				// imageIndex counts images only. For example, entries [img, video, img] give the
				// images indexes 0 and 1.
				imageIndex ++;
			}
		}
		// totalPages can only be set after the loop, once the number of images is known; in the
		// example above every item gets 2.
		for (WAVoGalleryItem item : vo.items) {
			item.totalPages = imageIndex;
		}
		return vo;
	}

	public static WAVoElementGallery jsonToVo(JSONObject jsonObject) {
		if (null == jsonObject) { return null; }
		JSONObject data = jsonObject.optJSONObject("data");
		// Without a "data" object the result is null. A missing "elements" array still yields a
		// gallery with an empty item list.
		if (data == null) { return null; }
		WAVoElementGallery vo = new WAVoElementGallery();

		vo.pageIndex = 0;
		vo.slideshowId = data.optInt("id");
		vo.lead = DDUtils.getStringParam(data, "lead", "");
		vo.title = DDUtils.getStringParam(data, "title", "");
		vo.showPeekPreview = DDUtils.getBooleanValue(data, "images_full");
		vo.items = new ArrayList<WAVoGalleryItem>();

		JSONArray elements = data.optJSONArray("elements");
		if (elements != null) {
			int imageIndex = 0;
			JSONObject elementJson;
			String elementType;
			for (int ii = 0; ii < elements.length(); ii ++) {
				elementJson = elements.optJSONObject(ii);
				if (null == elementJson) { continue; }
				elementType = DDUtils.getStringParam(elementJson, "type", "");
				if ("img".equals(elementType)) {
					vo.items.add(WAVoGalleryImage.jsonToVo(elementJson, imageIndex, vo));
					imageIndex ++;
				}
			}
			for (WAVoGalleryItem item : vo.items) {
				item.totalPages = imageIndex;
			}
		}
		return vo;
	}

    public int getTotalPages() {
        return (items != null) ? items.size() : 0;
    }
}
