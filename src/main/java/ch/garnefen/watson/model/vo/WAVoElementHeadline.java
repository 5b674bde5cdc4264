/*
 * A teaser that adds a per-display-mode "hasline" flag. The WAVoElementTeaser constructor runs
 * first and fills the customData objects. The flags are read from those objects, and hasLine picks
 * the one matching the display mode.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;

import org.json.JSONObject;

public class WAVoElementHeadline extends WAVoElementTeaser {
	private boolean _hasLinePhone;
	private boolean _hasLineTablet;
	private boolean _hasLineDesktop;

	public static WAVoElementHeadline jsonToVo(JSONObject jsonObject, int elementIndex, WAVoCluster voCluster) {
		if (null == jsonObject) { return null; }
		return new WAVoElementHeadline(jsonObject, elementIndex, voCluster);
	}

	public WAVoElementHeadline(JSONObject jsonObject, int elementIndex, WAVoCluster voCluster) {
		super(jsonObject, elementIndex, voCluster);
		
		// Each flag is read only when the superclass produced custom data for that device;
		// otherwise it keeps its default of false.
		if (null != customDataPhone) { _hasLinePhone = DDUtils.getBooleanValue(customDataPhone, "hasline"); }
		if (null != customDataTablet) { _hasLineTablet = DDUtils.getBooleanValue(customDataTablet, "hasline"); }
		if (null != customDataDesktop) { _hasLineDesktop = DDUtils.getBooleanValue(customDataDesktop, "hasline"); }
	}

	public String getPosition()
	{
		// Converts the zero-based elementIndex to a one-based label, so index 0 gives "1".
		return String.valueOf(elementIndex + 1);
	}

	public boolean hasLine(DDUtils.WA_DISPLAY_MODE displayMode) {
		// Any mode other than desktop or tablet uses the phone flag.
		return (displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_DESKTOP ? _hasLineDesktop : (displayMode == DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_TABLET ? _hasLineTablet : _hasLinePhone));
	}
}
