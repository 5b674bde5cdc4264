/*
 * Builds a dark strip that prompts the reader to follow a tag. It shows a bold reminder line, then
 * a caption followed by the upper-cased tag name in a highlight colour, then a subscribe button
 * whose text, colours and icon show whether the user already follows the tag. setData and
 * setVoClusterCell set _needsUpdate and call populateView, which runs doMeasuring once per change
 * to restyle the button and lay the pieces out for the display mode the delegate reports. A tap on
 * the tag name opens that tag's front through the delegate. A tap on the button toggles following
 * through the controller, and the view is repainted when the controller's completion reports back.
 */
package ch.garnefen.watson.views.front.cells.sub;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.garnefen.watson.R;
import ch.garnefen.watson.controller.Skin;
import ch.garnefen.watson.controller.WAController;
import ch.garnefen.watson.controller.WAControllerCompletionBlock;
import ch.garnefen.watson.model.vo.WAVoClusterCell;
import ch.garnefen.watson.model.vo.WAVoElementAboTeaser;
import ch.garnefen.watson.model.vo.WAVoValidateResult;
import ch.garnefen.watson.util.DDUtils;
import ch.garnefen.watson.util.DDViewController;
import ch.garnefen.watson.util.Translate;
import ch.garnefen.watson.util.WAGoogleAnalytics;
import ch.garnefen.watson.views.front.cells.WACellTouchDelegate;
import ch.garnefen.watson.views.front.cells.WAFrontCell;

import java.lang.ref.WeakReference;

/**
 * The child views are created once in the constructor. Later calls only change their text, styling
 * and layout params, so the same instance can be rebound to other teasers.
 */
public class WAFrontSubCellAboTeaser extends RelativeLayout implements WAFrontCell.WAICell, View.OnClickListener {
        
        /**
         * _cell, _width and _height are kept only so setVoClusterCell can tell whether it received
         * anything new.
         */
        private WAVoClusterCell _cell;

        /**
         * Dirty flag read by populateView; it starts true so the first populateView call lays the
         * view out.
         */
        private boolean _needsUpdate = true;
        private int _width = 0;
        private int _height = 0;
        /**
         * Teaser currently shown; clickedSubscribe flips its isUserFollowing flag in place.
         */
        private WAVoElementAboTeaser _vo;

        private  LinearLayout _textContainer;
        private  TextView _dontForgetLabel;
        private  LinearLayout _tagContainer;
        private  TextView _subscribeLabel;
        private  TextView _tagButton;
        private TextView _subscribeButton;
        
        /**
         * Stays null when the hosting Activity is not a DDViewController, and in that case the
         * subscribe button does nothing.
         */
        private WAController _controller;
        
        private Activity _activity;
        private int _textColor;
        private int _highlightColor;
        
        /**
         * Held weakly so the cell does not keep its delegate alive; it is null until setData has
         * run.
         */
        private WeakReference<WACellTouchDelegate> weakDelegate;
        
        public WAFrontSubCellAboTeaser(Activity activity) {
                super(activity);
                _activity = activity;
                
                if(_activity instanceof DDViewController) {
                        _controller = ((DDViewController) _activity).getController();
                }

                _textColor = Color.WHITE;
                // The highlight colour is used for the tag name and for the button while the user
                // follows the tag; white is the plain text colour.
                _highlightColor = DDUtils.hexStringToUiColor("#0fb4f4", -1.0F, 0);
                
                // The same dark background is set on the strip and on both labels so they blend
                // into it.
                final int bgColor = DDUtils.hexStringToUiColor("#222222", -1.0F, 0);
                
                // the abotag view
                this.setBackgroundColor(bgColor);

                // the text container
                _textContainer = new LinearLayout(activity);
                // Ids are generated so RelativeLayout rules such as BELOW can refer to the text
                // container and onClick can tell the two tappable views apart.
                _textContainer.setId(DDUtils.generateViewId());
                _textContainer.setOrientation(LinearLayout.VERTICAL);
                _textContainer.setPadding(0, 0, 0, 0);
                addView(_textContainer);

                // the dontforget label
                _dontForgetLabel = new TextView(activity);
                _dontForgetLabel.setId(DDUtils.generateViewId());
                _dontForgetLabel.setText(Translate.translate("tag_teaser_dont_forget"));
                _dontForgetLabel.setTextColor(_textColor);
                _dontForgetLabel.setBackgroundColor(bgColor);
                _dontForgetLabel.setTypeface(Skin.FontGudeaBold());
                _dontForgetLabel.setTextSize(20);
                // The vertical text container stacks the reminder line above the tag row.
                _textContainer.addView(_dontForgetLabel, new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                                                
                // the tag container
                _tagContainer = new LinearLayout(activity);
                _tagContainer.setId(DDUtils.generateViewId());
                _tagContainer.setPadding(0, 0, 0, 0);
                // The tag row keeps LinearLayout's default horizontal orientation, so the caption
                // and the tag name sit side by side.
                _textContainer.addView(_tagContainer, new LinearLayout.LayoutParams(
                                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
                
                // the subscribe label
                _subscribeLabel = new TextView(activity);
                _subscribeLabel.setId(DDUtils.generateViewId());
                _subscribeLabel.setText(Translate.translate("tag_teaser_subscribe_tag"));
                _subscribeLabel.setTextColor(_textColor);
                _subscribeLabel.setTypeface(Skin.FontGudea());
                _subscribeLabel.setTextSize(14);
                _subscribeLabel.setBackgroundColor(bgColor);
                _tagContainer.addView(_subscribeLabel);
                                
                // the tag
                _tagButton = new TextView(activity);
                _tagButton.setId(DDUtils.generateViewId());
                _tagButton.setTextColor(_highlightColor);
                _tagButton.setTypeface(Skin.FontGudeaBold());
                _tagButton.setTextSize(14);
                // Font padding and view padding are removed so the tag name lines up with the
                // caption beside it.
                _tagButton.setIncludeFontPadding(false);
                _tagButton.setPadding(0, 0, 0, 0);   
                _tagButton.setOnClickListener(this);
                
                _tagContainer.addView(_tagButton);
                
                // the subscribe button
                _subscribeButton = new TextView(activity);
                _subscribeButton.setId(DDUtils.generateViewId());
                // Text, drawables and padding of the button stay unset here; updateSubscribeButton
                // fills them once data arrives.
                _subscribeButton.setOnClickListener(this);
                addView(_subscribeButton);
                }
        
        @Override
        public void setData(Object data, WACellTouchDelegate delegate) {
                if (data != null && data instanceof WAVoElementAboTeaser) {
                        if (data != _vo) {
                                _needsUpdate = true;
                                _vo = (WAVoElementAboTeaser) data;
                                _tagButton.setText(_vo.tagName.toUpperCase());
                                updateSubscribeButton();
                                _needsUpdate = true;
                                populateView();
                        }
                }
                weakDelegate = new WeakReference<WACellTouchDelegate>(delegate);


        }

        /**
         * Picks one of two looks from _vo.isUserFollowing. Following shows the unsubscribe text in
         * the highlight colour with a tick icon and 92 px right padding. Otherwise the button
         * shows the subscribe text in the plain colour with a star icon and 60 px on both sides. A
         * null _vo gets the subscribe look.
         */
        private void updateSubscribeButton() {
                final int padY = 20;
                if (_vo != null && _vo.isUserFollowing) {
                        _subscribeButton.setText(Translate.translate("tag_teaser_unsubscribe"));
                        _subscribeButton.setTextColor(_highlightColor);
                        _subscribeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_teaser_unsubscribe_button));
                        _subscribeButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.abo_tick), null, null, null);
                        _subscribeButton.setCompoundDrawablePadding(15);
                        _subscribeButton.setPadding(60, padY, 92, padY);
                }
                else
                {
                        _subscribeButton.setText(Translate.translate("tag_teaser_subscribe"));
                        _subscribeButton.setTextColor(_textColor);
                        _subscribeButton.setBackgroundDrawable(getResources().getDrawable(R.drawable.tag_teaser_subscribe_button));
                        _subscribeButton.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.abo_star_light), null, null, null);
                        _subscribeButton.setCompoundDrawablePadding(15);
                        _subscribeButton.setPadding(60, padY, 60, padY);
                }
                
        }

        @Override
        public void unsetData() {}
        
        @Override
        public void setVoClusterCell(WAVoClusterCell cell, int width, int height) {
                if (cell != _cell || width != _width || height != _height) {
                        _needsUpdate = true;
                        _cell = cell;
                        _width = width;
                        _height = height;
                }
                populateView();
        }

        /**
         * Opens the tag front for the shown tag name; ignored when no teaser is bound or the
         * delegate has been collected.
         */
        private void clickedTag() {
                if (_vo != null && getDelegate() != null) {
                        getDelegate().openTagFrontByTagNameCell(_vo.tagName);
                }
        }

        /**
         * There are three outcomes. Try-out users get an alert, and logged-out users are sent to
         * the dashboard with a follow prompt. Logged-in users flip the follow flag at once and ask
         * the controller to follow or unfollow the tag with that new value.
         */
        private void clickedSubscribe() {
                if (_controller != null) {
                        if(_controller.isTryOutUser()){
                                DDUtils.makeAlert(_activity, Translate.translate("tryout phase alert"));
                        } else if(!_controller.isLoggedIn()){
                                WACellTouchDelegate d = weakDelegate.get();
                                if (d != null)
                                {
                                        d.openDashBoard(Translate.translate("session_fallback_txt_follow"));
                                }
                        } else {               
                                // The request holds the view only weakly, so a view discarded
                                // while the request is pending is not kept alive and is simply not
                                // updated.
                                final WeakReference<WAFrontSubCellAboTeaser> weakSelf = new WeakReference<WAFrontSubCellAboTeaser>(
                                                this);
                                // Captured so the completion reverts the flag on the object that
                                // was toggled, even if setData has bound another teaser in the
                                // meantime.
                                final WAVoElementAboTeaser vo = _vo;
                                // Flipped before the request so the value sent is the desired new
                                // state; the button itself is only restyled once the result comes
                                // back.
                                _vo.isUserFollowing = !_vo.isUserFollowing;
                                _controller.followTag(_vo.isUserFollowing, _vo.tagId,
                                                new WAControllerCompletionBlock() {
                                                        @Override
                                                        public void run() {
                                                                WAFrontSubCellAboTeaser waFrontSubCellAboTeaser = weakSelf
                                                                                .get();
                                                                // Anything other than a WAVoValidateResult, or
                                                                // error code 2003, restores the flag so it matches
                                                                // the current button look.
                                                                if (!(customData instanceof WAVoValidateResult)
                                                                                || ((WAVoValidateResult) customData).errorCode == WAController.WA_ERROR_CODE_NOT_AUTHENTICATED) {
                                                                        vo.isUserFollowing = !vo.isUserFollowing;
                                                                }
                                                                // Only a WAVoValidateResult reaches
                                                                // onSubscribeResult; any other customData ends with
                                                                // just the reverted flag.
                                                                if (waFrontSubCellAboTeaser != null
                                                                                && customData != null
                                                                                && customData instanceof WAVoValidateResult) {
                                                                        waFrontSubCellAboTeaser
                                                                                        .onSubscribeResult((WAVoValidateResult) customData);
                                                                }
                                                        }
                                                });
                        }
                }
        }

        /**
         * When the session is not authenticated, the delegate opens the dashboard and the button
         * keeps its look. Any other result is tracked in analytics with the new follow state and
         * forces a relayout, which restyles the button from the flag.
         */
        private void onSubscribeResult(WAVoValidateResult validateResult) {
                if (validateResult.errorCode == WAController.WA_ERROR_CODE_NOT_AUTHENTICATED) {
                        final WACellTouchDelegate d = weakDelegate.get();
                        if (d != null) {
                                d.openDashBoard(Translate.translate("session_fallback_txt_follow"));
                        }
                } else {
                        WAGoogleAnalytics.trackTagSubscription(_vo.isUserFollowing, _vo.tagName);
                        
                        _needsUpdate = true;
                        populateView();
                }
        }
        
        /**
         * Clears the flag before doMeasuring, so repeated calls with unchanged input do no work.
         */
        private void populateView() {
                if (_needsUpdate) {
                        _needsUpdate = false;
                        
                        doMeasuring();
                }

        }
        
        /**
         * Restyles the button, then sets layout params per display mode. Mobile centres the text
         * block and places the button below it. Tablet and desktop keep the text block at the left
         * with a margin of twice 15 dp and pin the button to the right edge, vertically centred
         * and 15 dp in. Any other mode keeps the previous layout params.
         */
        private void doMeasuring() {
                
                updateSubscribeButton();
                
                DDUtils.WA_DISPLAY_MODE displayMode = getDisplayMode(getDelegate());
                switch (displayMode) {
                case WA_DISPLAY_MODE_MOBILE:
                        this.setGravity(Gravity.CENTER);
                        RelativeLayout.LayoutParams textContainerParams = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        textContainerParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        _textContainer.setLayoutParams(textContainerParams);
                        _textContainer.setGravity(Gravity.CENTER);
                        
                        // Mobile spacing is in dp: 2 dp under the reminder line, plus 5 dp to the
                        // right of and 10 dp below the caption.
                        _dontForgetLabel.setPadding(0, 0, 0, DDUtils.dpToPxRounded(2));
                        _subscribeLabel.setPadding(0, 0, DDUtils.dpToPxRounded(5), DDUtils.dpToPxRounded(10));
                        RelativeLayout.LayoutParams abobuttonparams = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        abobuttonparams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                        // BELOW relies on the container id generated in the constructor.
                        abobuttonparams.addRule(RelativeLayout.BELOW, _textContainer.getId());
                        _subscribeButton.setLayoutParams(abobuttonparams); 
                        break;
                case WA_DISPLAY_MODE_TABLET:
                case WA_DISPLAY_MODE_DESKTOP:
                        this.setGravity(Gravity.CENTER_VERTICAL);
                        textContainerParams = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
                        textContainerParams.addRule(RelativeLayout.CENTER_VERTICAL);
                        textContainerParams.setMargins(DDUtils.dpToPxRounded(15)*2, 0, 0, 0);
                        _textContainer.setLayoutParams(textContainerParams);
                        _textContainer.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
                        
                        _dontForgetLabel.setPadding(0, 0, 0, 0);
                        // In this mode the gaps are given in raw pixels: none under the reminder
                        // line and 5 px between caption and tag name.
                        _subscribeLabel.setPadding(0, 0, 5, 0); 
                        RelativeLayout.LayoutParams abobuttonparams2 = new RelativeLayout.LayoutParams(
                                        LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                        abobuttonparams2.addRule(RelativeLayout.CENTER_VERTICAL);
                        abobuttonparams2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                        abobuttonparams2.setMargins(0, 0, DDUtils.dpToPxRounded(15), 0);
                        _subscribeButton.setLayoutParams(abobuttonparams2); 
                        
                        break;
                default:
                        break;                        
                }
        }
        
        /**
         * Falls back to the mobile layout while no delegate is set or after it has been collected,
         * for example before the first setData.
         */
        private DDUtils.WA_DISPLAY_MODE getDisplayMode(WACellTouchDelegate delegate) {
                DDUtils.WA_DISPLAY_MODE displayMode = DDUtils.WA_DISPLAY_MODE.WA_DISPLAY_MODE_MOBILE;
                if (delegate != null) {
                        displayMode = delegate.getDisplayMode();
                }
                return displayMode;
        }
        
        /**
         * Returns null both before setData has stored a reference and after the delegate has been
         * garbage-collected.
         */
        private WACellTouchDelegate getDelegate() {
                return weakDelegate != null ? weakDelegate.get() : null;
        }

        @Override
        public void onClick(View view) {
                if (view.getId() == _tagButton.getId()) {
                        clickedTag();
                }
                else if (view.getId() == _subscribeButton.getId()) {
                        clickedSubscribe();
                }
        }

}
