/*
 * Hosts one DoubleClick publisher banner inside a front cell. setData stores the element and
 * setVoClusterCell records the cell size; an ad is built only once a non-zero width is known,
 * because the width picks the ad sizes to request. loadAd first tears down any earlier banner,
 * then adds a hidden banner, links it into the element so the front can pause, resume and destroy
 * it, and waits for the advertising identifier before sending a targeted request. The listener
 * shows the banner only after an ad loads, and unsetData destroys it.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.View;
import android.view.WindowManager;
import android.widget.RelativeLayout;

import ch.dordario.apgconnect.APGSDKManager;
import ch.dordario.apgconnect.ad.AdManager;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementDoubleClick;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@SuppressLint("ViewConstructor")
public class WAFrontSubCellDoubleClick extends RelativeLayout implements WAFrontCell.WAICell {
	private Activity _activity;
	private WAVoClusterCell _cell;
	private int _width;
	private int _height;
	private WAVoElementDoubleClick _voDoubleClick;
	/**
	 * This is the last object passed to setData, kept so that a later size change can reload the
	 * ad for it.
	 */
	private Object data;
	/**
	 * This is the banner currently in the cell, or null. The identifier callback compares against
	 * it to notice that a newer load or unsetData has replaced its view.
	 */
	private PublisherAdView _activeAdsView;
	AdManager _adManager;
	
	public WAFrontSubCellDoubleClick(Activity activity) {
		super(activity);
		_activity = activity;
		_adManager = new AdManager(activity);
	}
	
	private void loadAd(Object data) {
		// The old banner is destroyed before anything else, so a reload never leaves an earlier
		// banner attached or linked to its element.
		if (_activeAdsView != null) {
			removeAdsView();
		}
		if (data != null) {
			if (data instanceof WAVoElementDoubleClick) {
				_voDoubleClick = (WAVoElementDoubleClick)data;
				// When no size fits this width, nothing is added and the cell stays empty.
				AdSize[] adSizes = _voDoubleClick.getAdSizesForScreenWidth(_width);
				if (adSizes.length != 0) {
					removeAllViews();
					_activeAdsView = new PublisherAdView(_activity);
					// A height of zero keeps the hidden banner from taking space until onAdLoaded
					// switches it to wrap content.
					LayoutParams lp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, 0);
					lp.addRule(RelativeLayout.CENTER_HORIZONTAL);
					_activeAdsView.setId(DDUtils.generateViewId());
					_activeAdsView.setLayoutParams(lp);
	
					_activeAdsView.setAdListener(new AdListener() {
						@Override
						public void onAdLoaded() {
							if (_activeAdsView != null) {
								// resize height
								_activeAdsView.getLayoutParams().height = WindowManager.LayoutParams.WRAP_CONTENT;
								_activeAdsView.setVisibility(View.VISIBLE);
								_activeAdsView.requestLayout();
							}
						}
						
						@Override
						public void onAdFailedToLoad(int errorCode) {
							// A failure only hides the banner; it stays attached until the next
							// load or unsetData removes it.
							if (_activeAdsView != null) {
								_activeAdsView.setVisibility(View.INVISIBLE);
							}
						}
					});
					_activeAdsView.setVisibility(View.INVISIBLE);
					_activeAdsView.setAdUnitId(_voDoubleClick.adUnitId);
					_activeAdsView.setAdSizes(adSizes);
					addView(_activeAdsView);
					// The element holds the view, so the front's pause, resume and destroy reach it.
					_voDoubleClick.adsView = _activeAdsView;
					_voDoubleClick.adsViewHolder = this;
					// These finals let the callback check the view it was created for, not
					// whichever banner is active when the identifier arrives.
					final PublisherAdView adView = _activeAdsView;
					final WAVoElementDoubleClick voDoubleClick = _voDoubleClick;
					APGSDKManager.getAdvertisingIdentifier(_activity.getApplicationContext(), new APGSDKManager.IAdvertisingIdentifierCallback(){

						@Override
						public void onAdvertisingIdentifierReceived(String adIDFA) {
							PublisherAdRequest adRequest;
							// If the cell was reloaded or cleared in the meantime, _activeAdsView
							// no longer equals adView and the request is dropped.
							if (voDoubleClick != null && adView != null && _activeAdsView == adView && _adManager != null && _activity != null) {
								PublisherAdRequest.Builder adRequestBuilder = new PublisherAdRequest.Builder();

								// The element's profile targeting is added first, then the fixed
								// keys below.
								for (Map.Entry<String, String> entry : voDoubleClick.profileTargeting.entrySet()) {
									adRequestBuilder.addCustomTargeting(entry.getKey(), entry.getValue());
								}

								// testing adspreview.
								String customAdTarget = WAVoElementDoubleClick.testingAdTarget;
								// The preview key is added only when a testing target has been set
								// on the element class.
								if(customAdTarget != null) {
									adRequestBuilder.addCustomTargeting("adspreview", customAdTarget);
								}
								
								List<String> keywords = new ArrayList<String>();
								keywords.addAll(_adManager.getKeywords());
								
								adRequestBuilder.addCustomTargeting("api_token", APGSDKManager.getAPIToken());
								adRequestBuilder.addCustomTargeting("user_id", APGSDKManager.getUserID(_activity.getApplicationContext()));
								adRequestBuilder.addCustomTargeting("session_id", APGSDKManager.getSessionID());
								adRequestBuilder.addCustomTargeting("idfa", adIDFA);
								adRequestBuilder.addCustomTargeting("apg_keywords", keywords);
								
								adRequest = adRequestBuilder.build();
		
								adView.loadAd(adRequest);	
							}
						}
						
					});
				}
			}
		}
	}
	
	private void removeAdsView() {
		// The element lets go of the view destroyed here, so its pause, resume and destroy skip it.
		if (_voDoubleClick != null && _voDoubleClick.adsView == _activeAdsView) {
			_voDoubleClick.adsView = null;
		}
		_voDoubleClick = null;
		
		removeAllViews();
		
		if (_activeAdsView != null) {
			_activeAdsView.destroy();
			_activeAdsView = null;
		}
	}
	
	//#########################################
	//########## WAICell -> START #############
	//#########################################
	@Override
	public void setData(Object data, WACellTouchDelegate delegate) {
		this.data = data;
		
		// Without a width the ad sizes cannot be chosen; setVoClusterCell starts the load with the
		// stored data once the size is known.
		if (_width != 0) {
			loadAd(data);
		}
	}

	@Override
	public void unsetData() {
		removeAdsView();
	}

	@Override
	public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
		// The layout params are updated on every call, but the ad is reloaded only when the cell
		// or size changes, so repeated layout passes do not fetch it again.
		getLayoutParams().width = width;
		getLayoutParams().height = height;
		
		if (cell != _cell || width != _width || height != _height) {
			_cell = cell;
			_width = width;
			_height = height;

			loadAd(data);
		}
	}
	//#########################################
	//########## WAICell -> END ###############
	//#########################################
}
