/*
 * Hosts one ad view per list cell and moves ad views between cells as rows are reused. setData
 * binds a WAVoElementAdition and either reattaches its cached ad view here or builds a new one,
 * targets it, stores it back on the element and starts it. The cell observes the ad view's
 * connection and sizes it to the ad's reported dimensions on each notification. unsetData detaches
 * the view again.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.widget.RelativeLayout;

import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementAdition;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import com.velrolia.android.sdk.AditionView;
import com.velrolia.android.sdk.InternalStateException;

import java.util.Map;
import java.util.Observable;
import java.util.Observer;

/**
 * There is no XML-style constructor, so this cell can only be created in code; the lint warning
 * about that is suppressed.
 */
@SuppressLint("ViewConstructor")
public class WAFrontSubCellAddition extends RelativeLayout implements WAFrontCell.WAICell, Observer {
        
        /**
         * Ad view currently placed in this cell; it is also stored on the element in _voAdition,
         * which keeps it across rebinds.
         */
        private AditionView _activeAdsView;
        private WAVoElementAdition _voAdition;
        private Activity _activity;
        
        public WAFrontSubCellAddition(Activity activity) {
                super(activity);
                _activity = activity;
        }
        
        /**
         * Any previous ad is released first. A cached view is added here directly. Otherwise a new
         * view starts with zero height, so nothing shows until update reports a size. Storing it
         * on the element lets a later bind reuse it instead of loading a second ad.
         */
        private void loadAd(Object data) {
                
                if (_activeAdsView != null){
                        removeAdsView();
                }
                
                if (data != null && data instanceof WAVoElementAdition) {                        
                        _voAdition = (WAVoElementAdition) data;
                        // Called before addView, which throws if the view still has another
                        // parent.
                        _voAdition.removeAdsViewFromSuperView();
                        
                        if (_voAdition.adsView != null){
                                _activeAdsView = _voAdition.adsView;                      
                                _activeAdsView.addConnectionObserver(this);
                                addView(_activeAdsView);
                                
                                _voAdition.adsViewHolder = this;
                                _activeAdsView.setViewable(true);
                                _activeAdsView.invalidate();
                        }
                        else {
                                try {
                                        final RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, 0);
                                        layoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                                        
                                        _activeAdsView = new AditionView(_activity, _voAdition.contentUnitId, _voAdition.networkId, true);
                                        _activeAdsView.setId(DDUtils.generateViewId());
                                        _activeAdsView.setLayoutParams(layoutParams);                                
                                        _activeAdsView.addConnectionObserver(this);
                                        addView(_activeAdsView);
                                        
                                        _voAdition.adsViewHolder = this;
                                        
                                        if (_voAdition.profileTargeting != null){
                                                for (Map.Entry<String, String> entry : _voAdition.profileTargeting.entrySet()){
                                                        _activeAdsView.addProfileTargetingKey(entry.getKey(), entry.getValue());
                                                }
                                        }
                                        _voAdition.adsView = _activeAdsView;
                                        _activeAdsView.execute();
                                
                                } catch (Exception e) {
                                        e.printStackTrace();
                                }
                        }
                }
        }
        
        private void removeAdsView() {
                // Detaches only while the element's view still sits in this cell, so a view
                // another cell has since taken over stays where it is.
                if (_voAdition != null && _voAdition.getSuperView() == this){
                        _voAdition.removeAdsViewFromSuperView();
                        _voAdition = null;
                }
                
                if (_activeAdsView != null){
                        _activeAdsView = null;
                }
        }

        @Override
		public void setData(Object data, WACellTouchDelegate delegate) {
                loadAd(data);
        }
        
        @Override
		public void unsetData() {
                removeAdsView();
        }
        
        /**
         * Ignored; the ad view's size comes from the ad itself in update.
         */
        @Override
		public void setVoClusterCell(WAVoClusterCell cell, int maxWidth, int maxHeight) {}
        
        @Override
		public void update(Observable observable, Object data) {

                if (_activeAdsView != null){
                        int width = 0;
                        int height = 0;
                        try {
                                width = _activeAdsView.getAdWidth();
                                height = _activeAdsView.getAdHeight();
                        } catch (InternalStateException e) {
                                e.printStackTrace();
                        }

                        if (height <= 5){
                                width = height = 0;
                        }
                        
                        // Reuses the existing params so rules set earlier, such as
                        // CENTER_HORIZONTAL from loadAd, are kept.
                        final RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) _activeAdsView.getLayoutParams();
                        layoutParams.width = DDUtils.dpToPxRounded(width);
                        layoutParams.height = DDUtils.dpToPxRounded(height);

                        _activeAdsView.setLayoutParams(layoutParams);
                        _activeAdsView.invalidate();
                }
        }
}
