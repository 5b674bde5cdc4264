/*
 * Holds the configuration of one ad slot parsed from JSON (ad tag, network id, banner size and
 * targeting pairs), together with the AditionView showing it and the sub-cell view hosting it. The
 * lifecycle methods keep the view's viewable flag in step with its attachment. Detaching or
 * pausing clears the flag, resuming sets it only while a holder is attached, and destroying also
 * drops the view.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellAddition;

import com.velrolia.android.sdk.AditionView;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public class WAVoElementAdition
{
	public AditionView				adsView;
	public WAFrontSubCellAddition	adsViewHolder;

	public WAVoElementAdition()
	{

	}
	
	public int adSpaceWidth;
	public int adSpaceHeight;

	public String					contentUnitId;
	public String					networkId;
	public HashMap<String, String>	profileTargeting;

	public static WAVoElementAdition jsonToVo(JSONObject jso)
	{
		WAVoElementAdition vo = null;
		if (jso != null)
		{
			vo = new WAVoElementAdition();
			vo.contentUnitId = DDUtils.getStringParam(jso, "adtag");
			vo.networkId = DDUtils.getStringParam(jso, "network_id");
			// A missing size reads as 0, which makes hasDefinedBannerSpace false.
			vo.adSpaceWidth = jso.optInt("ad_space_width", 0);
			vo.adSpaceHeight = jso.optInt("ad_space_height", 0);

			HashMap<String, String> profileTargetings = new HashMap<String, String>();
			JSONObject aditionJso = jso.optJSONObject("spamload");
			if (aditionJso != null)
			{
				@SuppressWarnings("unchecked")
				Iterator<String> keys = aditionJso.keys();
				while (keys.hasNext())
				{
					String key = keys.next();
					String content = aditionJso.optString(key);
					// Only pairs whose key and value both have content enter the targeting map. A
					// missing "spamload" object leaves the map empty but non-null.
					if (DDUtils.hasContent(key) == true && DDUtils.hasContent(content) == true)
					{
						profileTargetings.put(key, content);
					}
				}
			}
			vo.profileTargeting = profileTargetings;
		}
		return vo;
	}
	
	public boolean hasDefinedBannerSpace()
	{
		return (adSpaceWidth>0 && adSpaceHeight>0);
	}

	public boolean equalsTo(WAVoElementAdition vo)
	{
		boolean res = false;
		try
		{
			// Any exception, such as one from a null argument or a null contentUnitId, is caught,
			// and the result stays false.
			res = (this.contentUnitId.equals(vo.contentUnitId) && this.profileTargeting == vo.profileTargeting && this.networkId.equals(vo.networkId));
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return res;
	}

	/**
	 * Detaches the view from its holder and removes the observer link but keeps adsView, so the
	 * view can be attached again. destroyAdsView also drops the view itself.
	 */
	public void removeAdsViewFromSuperView()
	{
		if(this.adsView != null)
		{
			this.adsView.setViewable(false);
			if(adsViewHolder != null)
			{
				adsView.setViewable(false);
				adsView.deleteConnectionObserver(adsViewHolder);
				adsViewHolder.removeView(this.adsView);
				this.adsViewHolder = null;
			}
		}
	}
	
	public WAFrontSubCellAddition getSuperView()
	{
		return adsViewHolder;
	}

	public void destroyAdsView()
	{
		if(this.adsView != null)
		{
			this.adsView.setViewable(false);
			if(adsViewHolder != null)
			{
				adsView.deleteConnectionObserver(adsViewHolder);
				adsViewHolder.removeView(this.adsView);
				this.adsViewHolder = null;
			}
			this.adsView = null;
		}
	}

	public void onPause()
	{

		if(adsView != null)
		{
			adsView.setViewable(false);
		}
	}


	public void onResume()
	{
		// Becoming viewable requires an attached holder, so a detached view stays hidden after
		// resume.
		if(adsView != null && adsViewHolder != null)
		{
			adsView.setViewable(true);
		}
	}
}
