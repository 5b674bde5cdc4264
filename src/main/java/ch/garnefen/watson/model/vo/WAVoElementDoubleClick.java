/*
 * Holds one ad slot: its unit id, the sizes it may show and optional key/value targeting, all
 * parsed from JSON. After parsing, the caller attaches a PublisherAdView and the
 * WAFrontSubCellDoubleClick that contains it. The lifecycle methods then act on that pair. pause
 * and resume are forwarded to the view, and the view can be detached alone or detached and
 * destroyed. getAdSizesForScreenWidth filters the parsed sizes against the current screen width.
 */
package ch.garnefen.watson.model.vo;

import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.sub.WAFrontSubCellDoubleClick;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class WAVoElementDoubleClick {
    public String adUnitId;
    public PublisherAdView adsView;
    public WAFrontSubCellDoubleClick adsViewHolder;
    /**
     * Static, so one value is shared by every instance.
     */
    public static String testingAdTarget;
    public HashMap<String, String> profileTargeting;
    /**
     * Filled only by jsonToVo, so getAdSizesForScreenWidth relies on the instance having been
     * created there.
     */
    private ArrayList<AdSize> adSizes;

    public static WAVoElementDoubleClick jsonToVo(JSONObject jsonObject) {
        if (null == jsonObject) {
            return null;
        }
        WAVoElementDoubleClick vo = new WAVoElementDoubleClick();
        vo.adUnitId = DDUtils.getStringParam(jsonObject, "ad_unit_id");

        JSONArray appearance = jsonObject.optJSONArray("appearance");
        vo.adSizes = new ArrayList<AdSize>();
        if (appearance != null) {
            for (int ii = 0; ii < appearance.length(); ++ii) {
                JSONObject sizeVO = appearance.optJSONObject(ii);
                // A size is kept only when both dimensions are positive, so an entry missing
                // "width" or "height" (optInt gives 0) is skipped.
                int width = sizeVO.optInt("width");
                int height = sizeVO.optInt("height");
                if (width > 0 && height > 0){
                    vo.adSizes.add(new AdSize(width, height));
                }
            }
        }

        // spamload node and it's contents are optional
        HashMap<String, String> spamload = new HashMap<String, String>();
        JSONObject spamloadVO = jsonObject.optJSONObject("spamload");
        if (null != spamloadVO) {
            Iterator<String> allKeys = spamloadVO.keys();
            while (allKeys.hasNext()) {
                String key = allKeys.next();
                String value = spamloadVO.optString(key);
                // A pair is stored only if DDUtils.hasContent accepts both the key and its string
                // value. A missing node leaves profileTargeting as an empty map, not null.
                if (DDUtils.hasContent(key) && DDUtils.hasContent(value)) {
                    spamload.put(key, value);
                }
            }
        }
        vo.profileTargeting = spamload;

        return vo;
    }

    /**
     * Only detaches the view from its holder and clears the holder reference. The view itself
     * stays alive in adsView, so it can be attached to another holder.
     */
    public void removeAdsViewFromSuperView() {
        if ((adsView != null) && (adsViewHolder != null)) {
            adsViewHolder.removeView(adsView);
            adsViewHolder = null;
        }
    }

    public WAFrontSubCellDoubleClick getSuperView() {
        return adsViewHolder;
    }

    /**
     * The view is removed from its holder before destroy() is called, and both references are
     * cleared afterwards, so a second call does nothing.
     */
    public void destroyAdsView() {
        if (adsView != null) {
            if (adsViewHolder != null) {
                adsViewHolder.removeView(adsView);
                adsViewHolder = null;
            }
            adsView.destroy();
            adsView = null;
        }
    }

    public void onPause() {
        if (adsView != null) {
            adsView.pause();
        }
    }

    public void onResume() {
        if (adsView != null) {
            adsView.resume();
        }
    }

    /**
     * The pixel width is converted with DDUtils.pxToDp and compared strictly. For example, if the
     * converted width is 320, a 300-wide size is kept and a 320-wide size is dropped. The result
     * can be an empty array.
     */
    public AdSize[] getAdSizesForScreenWidth(int screenWidth) {
        float screenWidthDp = DDUtils.pxToDp(screenWidth);
        ArrayList<AdSize> possibleAdSizes = new ArrayList<AdSize>();
        for (AdSize adSize : adSizes) {
            if (adSize.getWidth() < screenWidthDp) {
                possibleAdSizes.add(adSize);
            }
        }
        return possibleAdSizes.toArray(new AdSize[possibleAdSizes.size()]);
    }
}
